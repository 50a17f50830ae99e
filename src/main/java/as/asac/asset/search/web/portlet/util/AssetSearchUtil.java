/*
 * Helpers for the asset search portlet's requests. One checks whether a request carries any search
 * criteria. Another resolves a vocabulary by UUID, looking first in the current scope group and
 * then in the company group. A third turns a requested month and year into a JSON object holding
 * that month's first and last day as dd/MM/yyyy. The methods share only a logger and can be called
 * in any order.
 */
package as.asac.asset.search.web.portlet.util;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.portlet.PortletRequest;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

/**
 * 
 * Search Util
 * 
 *
 */
public class AssetSearchUtil {

	/**
	 * Only getDates writes to this logger, and only at debug level.
	 */
	private static Log _log = LogFactoryUtil.getLog(AssetSearchUtil.class);

	/**
	 * 
	 * Validate if search.
	 * 
	 * @param request the portlet request
	 * @return true if it's search parameters.
	 */
	public static boolean isSearch(PortletRequest request) {
		// Dates are read with a day/month/year pattern, and a value that cannot be read falls back
		// to the null default given below.
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy");

		// The id parameters may repeat, and each value is converted to a long.
		long[] categoryIds = GetterUtil.getLongValues(ParamUtil.getParameterValues(request, "categoryIds"));
		long[] anyCategoryIds = GetterUtil.getLongValues(ParamUtil.getParameterValues(request, "anyCategoryIds"));
		String searchText = ParamUtil.getString(request, "searchText");
		// A non-empty searchCmd marks the request as a search even when no other criteria are
		// given.
		String searchCmd = ParamUtil.getString(request, "searchCmd");
		// A date range counts as a criterion only if both ends are present, so a start date on its
		// own does not make the request a search.
		Date startDate = ParamUtil.get(request, "startDate", dateFormat, null);
		Date endDate = ParamUtil.get(request, "endDate", dateFormat, null);

		// Validate search searchParams
		return (Validator.isNotNull(searchText)) || (!ArrayUtil.isEmpty(categoryIds))
				|| (Validator.isNotNull(startDate) && Validator.isNotNull(endDate)) || (!ArrayUtil.isEmpty(anyCategoryIds))
				|| Validator.isNotNull(searchCmd);
	}

	/**
	 * 
	 * Get Asset Vocabulary.
	 * 
	 * @param uuid Vocabulary UUID
	 * @param themeDisplay the themeDisplay
	 * @return The Asset Vocabulary
	 */
	public static AssetVocabulary getVocabulary(String uuid, ThemeDisplay themeDisplay) {

		AssetVocabulary assetVocabulary = null;

		// The scope group is tried first, so a site's own vocabulary wins over a company-group one
		// with the same UUID.
		assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabularyByUuidAndGroupId(uuid,
				themeDisplay.getScopeGroupId());

		// The company group is searched only when the scope group has no match, and null is
		// returned if neither has one.
		if (Validator.isNull(assetVocabulary)) {
			assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabularyByUuidAndGroupId(uuid,
					themeDisplay.getCompanyGroupId());
		}

		return assetVocabulary;
	}

	/**
	 * 
	 * Get Dates to search.
	 * 
	 * @param resourceRequest the resourceRequest
	 * @param resourceResponse the resourceResponse
	 * @return The Dates to search the agenda
	 */
	public static JSONObject getDates(ResourceRequest resourceRequest, ResourceResponse resourceResponse) {

		// Locale and time zone come from the theme display, so month boundaries are computed and
		// formatted in the user's time zone.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		// defaultDate is the current moment, and it is used only when no month is requested.
		Date defaultDate = CalendarFactoryUtil.getCalendar(timeZone, locale).getTime();

		Calendar startCal = CalendarFactoryUtil.getCalendar(timeZone, locale);
		Calendar endCal = CalendarFactoryUtil.getCalendar(timeZone, locale);
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy", locale, timeZone);

		int beginMonth = ParamUtil.getInteger(resourceRequest, "beginMonth");
		int beginYear = ParamUtil.getInteger(resourceRequest, "beginYear");

		if (_log.isDebugEnabled()) {
			_log.debug("beginMonth: " + beginMonth);
			_log.debug("beginYear: " + beginYear);
		}

		// ParamUtil.getInteger returns zero for a missing or non-numeric value, and zero in either
		// field falls back to the current month.
		if ((beginMonth != 0) && (beginYear != 0)) {
			// Calendar months are zero-based, so a request with beginMonth=3 sets index 2, which
			// is March.
			beginMonth--;

			startCal.set(Calendar.DATE, 1);
			startCal.set(Calendar.MONTH, beginMonth);
			startCal.set(Calendar.YEAR, beginYear);
			startCal.set(Calendar.HOUR_OF_DAY, 0);
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.SECOND, 0);
			startCal.set(Calendar.MILLISECOND, 0);

			// Ending date
			endCal.set(Calendar.DATE, 1);
			endCal.set(Calendar.MONTH, beginMonth);
			endCal.set(Calendar.YEAR, beginYear);
			// The month length is read only after day 1 and the target month and year are set.
			// Because of this, a current day of 31 cannot roll the calendar into the next month
			// before the length is measured. For February of a leap year it gives 29.
			endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
			endCal.set(Calendar.HOUR_OF_DAY, 0);
			endCal.set(Calendar.MINUTE, 0);
			endCal.set(Calendar.SECOND, 0);
			endCal.set(Calendar.MILLISECOND, 0);

			// Move to the last millisecond of the month
			endCal.add(Calendar.DAY_OF_MONTH, 1);
			// Adding one day to midnight of the last day and then subtracting one millisecond
			// lands on 23:59:59.999 of the last day of the month.
			endCal.add(Calendar.MILLISECOND, -1);
		} else {
			// With beginMonth or beginYear at zero, the range is the current month, built the same
			// way: midnight of day 1 through the last millisecond of the month.
			startCal.setTime(defaultDate);
			startCal.set(Calendar.HOUR_OF_DAY, 0);
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.SECOND, 0);
			startCal.set(Calendar.MILLISECOND, 0);
			startCal.set(Calendar.DATE, 1);

			endCal.setTime(defaultDate);
			endCal.set(Calendar.HOUR_OF_DAY, 0);
			endCal.set(Calendar.MINUTE, 0);
			endCal.set(Calendar.SECOND, 0);
			endCal.set(Calendar.MILLISECOND, 0);
			// Here the maximum is read after setTime on today's date, and today's day always
			// exists in its own month, so no rollover can occur.
			endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));

			endCal.add(Calendar.DAY_OF_MONTH, 1);
			endCal.add(Calendar.MILLISECOND, -1);
		}

		Date startDate = startCal.getTime();
		Date endDate = endCal.getTime();

		if (_log.isDebugEnabled()) {
			_log.debug("startDate: " + dateFormat.format(startDate));
			_log.debug("endDate: " + dateFormat.format(endDate));
		}

		JSONObject resultJsonObject = JSONFactoryUtil.createJSONObject();

		// The dd/MM/yyyy format drops the time of day. For beginMonth=2 in a leap year, the JSON
		// therefore carries day 01 and day 29 of February.
		resultJsonObject.put("startDate", dateFormat.format(startDate));
		resultJsonObject.put("endDate", dateFormat.format(endDate));

		return resultJsonObject;
	}
}
