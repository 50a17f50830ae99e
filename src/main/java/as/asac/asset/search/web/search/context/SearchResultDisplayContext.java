/*
 * Builds the search container that the results view renders. The constructor keeps the render
 * request and response and the JournalArticleSearch handed in by the caller. getSearchContainer
 * creates a container over a fresh render URL and then fills it through _populateResults. That
 * method queries approved journal articles whose display date falls in the month of the requested
 * startDate, or in the current month when none is given. The structure key comes from the portlet
 * preferences, and results and total are set together from a single search result.
 */
package as.asac.asset.search.web.search.context;

import as.asac.lportal.tools.search.JournalArticleSearch;

import com.liferay.journal.constants.JournalArticleConstants;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.search.BaseModelSearchResult;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Handles the view context for the results.
 * 
 *
 */
public class SearchResultDisplayContext {
	/**
	 * Exposes the search context to the presentation layer
	 * @param renderRequest the renderRequest
	 * @param renderResponse the renderResponse
	 * @param journalArticleSearch the journalArticleSearch
	 */
	public SearchResultDisplayContext(RenderRequest renderRequest, RenderResponse renderResponse, JournalArticleSearch journalArticleSearch) {
		this._renderRequest = renderRequest;
		this._renderResponse = renderResponse;
		// The portal preferences and the servlet request are looked up once here and kept in final
		// fields for the life of this context.
		this._portalPreferences = PortletPreferencesFactoryUtil.getPortalPreferences(renderRequest);
		this._httpServletRequest = PortalUtil.getHttpServletRequest(_renderRequest);
		_journalArticleSearch = journalArticleSearch;
		
	}
	
	/**
	 * Get Search Container
	 * @return the JournalArticle SearchContainer
	 * @throws PortletException
	 * @throws PortalException
	 */
	public SearchContainer<JournalArticle> getSearchContainer() throws PortletException,PortalException {
		// The container gets a clone of a fresh render URL, so changes made through the container
		// do not touch portletURL itself.
		PortletURL portletURL = _renderResponse.createRenderURL();
		// no-entries-were-found is the message key the container uses when the search returns
		// nothing.
		SearchContainer<JournalArticle> entriesSearchContainer = new SearchContainer<JournalArticle>(_renderRequest,
				PortletURLUtil.clone(portletURL, _renderResponse), null, "no-entries-were-found");

		// The results and total are filled before the container is returned, so callers always
		// receive a populated container.
		this._populateResults(entriesSearchContainer);
		
		_log.debug(entriesSearchContainer.getIteratorURL());
		_log.debug("CurrentSearch:"+entriesSearchContainer.getResults()+"\nTotal: "+entriesSearchContainer.getTotal());
		return entriesSearchContainer;
	}

	/**
	 * Requires the theme display attribute on the render request, because company, scope group,
	 * locale and time zone all come from it.
	 */
	public void _populateResults(SearchContainer<JournalArticle> searchContainer) {

		PortletPreferences portletPreferences = _renderRequest.getPreferences();

		ThemeDisplay themeDisplay = (ThemeDisplay) _renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		
		List<Long> folderIds = Collections.<Long>emptyList();
		String keywords = "";
		Double version = null;
		
		String ddmTemplateKey = "";
		// Only approved articles are requested.
		int status = WorkflowConstants.STATUS_APPROVED;
		Date reviewDate = null;
		long classNameId = JournalArticleConstants.CLASS_NAME_ID_DEFAULT;

		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy", locale, timeZone);
		// The range is derived from startDate alone: the month it falls in defines both the lower
		// and the upper bound.
		String startDate = _renderRequest.getParameter("startDate");
		String endDate = _renderRequest.getParameter("endDate");
		// selCal starts at the current moment in the user's time zone, so a missing startDate
		// selects the current month.
		Calendar selCal = CalendarFactoryUtil.getCalendar(timeZone, locale);

		if (Validator.isNotNull(startDate)) {
			try {
				selCal.setTime(dateFormat.parse(startDate));
			} catch (ParseException e) {
				// If startDate cannot be parsed, the error is logged and selCal keeps the current
				// moment, so the current month is searched instead.
				_log.error(e);
			}
		}

		// Both bounds are cloned from the parsed date before selCal is moved to day 1, and each
		// bound then sets its own day and time below.
		Calendar startMonth = (Calendar) selCal.clone();
		Calendar endMonth = (Calendar) selCal.clone();

		selCal.set(Calendar.DAY_OF_MONTH, 1);
		selCal.setFirstDayOfWeek(Calendar.MONDAY);
		// startDate
		startMonth.set(Calendar.DATE, 1);
		startMonth.set(Calendar.HOUR_OF_DAY, 0);
		startMonth.set(Calendar.MINUTE, 0);
		startMonth.set(Calendar.SECOND, 0);
		startMonth.set(Calendar.MILLISECOND, 0);

		// endDate
		endMonth.set(Calendar.DAY_OF_MONTH, startMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The upper bound ends at 23:59:00.000 on the month's last day. The month length is taken
		// from startMonth, which sits on day 1 of the same month; for April it gives 30.
		endMonth.set(Calendar.HOUR_OF_DAY, 23);
		endMonth.set(Calendar.MINUTE, 59);
		endMonth.set(Calendar.SECOND, 00);
		endMonth.set(Calendar.MILLISECOND, 0);

		// These two dates become the display-date bounds passed to the search.
		Date displayDateGT = startMonth.getTime();
		Date displayDateLT = endMonth.getTime();
		
		// QueryUtil.ALL_POS for both start and end requests the whole result set without paging.
		int start = QueryUtil.ALL_POS;
		int end = QueryUtil.ALL_POS;
		// structureKey is read from this portlet's preferences, and an unset preference gives an
		// empty key.
		String ddmStructureKey = portletPreferences.getValue("structureKey", "");

		if (_log.isDebugEnabled()) {
			_log.debug("companyId: " + companyId);
			_log.debug("groupId: " + groupId);
			_log.debug("folderIds: " + folderIds);
			_log.debug("classNameId: " + classNameId);
			_log.debug("keywords: " + keywords);
			_log.debug("version: " + version);
			_log.debug("ddmStructureKey: " + ddmStructureKey);
			_log.debug("ddmTemplateKey: " + ddmTemplateKey);
			_log.debug("displayDateGT: " + displayDateGT);
			_log.debug("displayDateLT: " + displayDateLT);
			_log.debug("status: " + status);
			_log.debug("reviewDate: " + reviewDate);
			_log.debug("start: " + start);
			_log.debug("end: " + end);
		}
		
		// The argument order must match searchJournalArticles: keywords, company, group, structure
		// key, class name id, lower and upper display date, status, start, end, template key.
		BaseModelSearchResult<JournalArticle> journalArticlesBaseModelSearchResult = _journalArticleSearch.searchJournalArticles(keywords, companyId, groupId, ddmStructureKey, classNameId, displayDateGT, displayDateLT, status, start, end, ddmTemplateKey);
		// Results and total are both taken from the same search result, so the count matches the
		// listed articles.
		searchContainer.setResultsAndTotal(journalArticlesBaseModelSearchResult);

	}

	/* private fields */
	private final HttpServletRequest _httpServletRequest;
	private final RenderRequest _renderRequest;
	private final RenderResponse _renderResponse;
	private final PortalPreferences _portalPreferences;
	/**
	 * The query is run by the search object passed in by the caller; this class only assembles its
	 * arguments.
	 */
	private final JournalArticleSearch _journalArticleSearch;
	private static final Log _log = LogFactoryUtil.getLog(SearchResultDisplayContext.class);
}
