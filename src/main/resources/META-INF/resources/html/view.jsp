<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %>

<%@ page import="as.asac.asset.search.web.comparators.AssetCategoryOrderByPriority" %>
<%@ page import="as.asac.asset.search.web.constants.AssetSearchWebPortletKeys" %>
<%@ page import="as.asac.asset.search.web.portlet.util.AssetSearchUtil" %>
<%@ page import="as.asac.asset.search.web.portlet.util.JournalArticleUtil" %>
<%@ page import="as.asac.asset.search.web.portlet.util.ParameterUtil" %>
<%@ page import="as.asac.asset.search.web.search.context.SearchResultDisplayContext" %>
<%@ page import="as.asac.lportal.tools.search.JournalArticleSearch" %>
<%@ page import="com.liferay.asset.kernel.model.AssetCategory" %>
<%@ page import="com.liferay.asset.kernel.model.AssetVocabulary" %>
<%@ page import="com.liferay.journal.model.JournalArticle" %>
<%@ page import="com.liferay.portal.kernel.dao.search.SearchContainer" %>
<%@ page import="com.liferay.portal.kernel.language.LanguageUtil" %>
<%@ page import="com.liferay.portal.kernel.portlet.LiferayPortletURL" %>
<%@ page import="com.liferay.portal.kernel.util.ArrayUtil" %>
<%@ page import="com.liferay.portal.kernel.util.CalendarFactoryUtil" %>
<%@ page import="com.liferay.portal.kernel.util.DateFormatFactoryUtil" %>
<%@ page import="com.liferay.portal.kernel.util.GetterUtil" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.ListUtil" %>
<%@ page import="com.liferay.portal.kernel.util.LocalizationUtil" %>
<%@ page import="com.liferay.portal.kernel.util.PortalUtil" %>
<%@ page import="com.liferay.portal.kernel.util.StringUtil" %>

<%@ page import="java.text.DateFormat" %>
<%@ page import="java.util.Calendar" %>
<%@ page import="java.util.List" %>
<%@ page import="java.util.Map" %>
<%@ page import="java.util.Set" %>
<%@ page import="java.util.TreeMap" %>

<portlet:defineObjects />

<liferay-theme:defineObjects />

<%
String languageId = LanguageUtil.getLanguageId(locale);
String mode = portletPreferences.getValue("mode", AssetSearchWebPortletKeys.ASSET_SEARCH_MODE);

// In mode asset-publisher the search stands in the asset publisher's parameters of the original request.
HttpServletRequest searchRequest = mode.equalsIgnoreCase(AssetSearchWebPortletKeys.ASSET_PUBLISHER_MODE) ? PortalUtil.getOriginalServletRequest(request) : request;

String searchText = GetterUtil.getString(ParameterUtil.INSTANCE.getParameter(searchRequest, "searchText", "", mode, layout));
String[] categoryIds = StringUtil.split(GetterUtil.getString(ParameterUtil.INSTANCE.getParameter(searchRequest, "categoryIds", "", mode, layout)));
String startDate = GetterUtil.getString(ParameterUtil.INSTANCE.getParameter(searchRequest, "startDate", "", mode, layout));
String endDate = GetterUtil.getString(ParameterUtil.INSTANCE.getParameter(searchRequest, "endDate", "", mode, layout));

AssetVocabulary assetVocabulary = AssetSearchUtil.getVocabulary(portletPreferences.getValue("vocabularyUuid", ""), themeDisplay);

List<AssetCategory> assetCategories = (assetVocabulary == null) ? java.util.Collections.<AssetCategory>emptyList() : ListUtil.sort(ListUtil.copy(assetVocabulary.getCategories()), new AssetCategoryOrderByPriority());

// The month shown: that of startDate, else the current one.
Calendar monthCalendar = CalendarFactoryUtil.getCalendar(timeZone, locale);
DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy", locale, timeZone);

try {
	monthCalendar.setTime(dateFormat.parse(startDate));
}
catch (java.text.ParseException pe) {
}

LiferayPortletURL filterDatesURL = (LiferayPortletURL)renderResponse.createResourceURL();

filterDatesURL.setResourceID("filterDates");
%>

<p class="asset-search-description"><%= HtmlUtil.escape(LocalizationUtil.getPreferencesValue(portletPreferences, "description", languageId)) %></p>

<form action="<%= renderResponse.createActionURL().toString() %>" class="asset-search-form" id="<portlet:namespace />form" method="post">
	<input name="<portlet:namespace />destinyLayoutPlid" type="hidden" value="<%= HtmlUtil.escapeAttribute(portletPreferences.getValue("destinyLayoutPlid", "")) %>" />

	<input name="<portlet:namespace />searchText" placeholder="<%= HtmlUtil.escapeAttribute(LocalizationUtil.getPreferencesValue(portletPreferences, "placeholder", languageId)) %>" type="text" value="<%= HtmlUtil.escapeAttribute(searchText) %>" />

	<fieldset class="asset-search-categories">
		<legend><%= HtmlUtil.escape(LocalizationUtil.getPreferencesValue(portletPreferences, "categoriesLabel", languageId)) %></legend>

		<%
		for (AssetCategory assetCategory : assetCategories) {
			String categoryId = String.valueOf(assetCategory.getCategoryId());
		%>

			<label><input <%= ArrayUtil.contains(categoryIds, categoryId) ? "checked" : "" %> name="<portlet:namespace />categoryIds" type="checkbox" value="<%= categoryId %>" /> <%= HtmlUtil.escape(assetCategory.getTitle(locale)) %></label>

		<%
		}
		%>

	</fieldset>

	<label><%= LanguageUtil.get(request, "start-date") %> <input name="<portlet:namespace />startDate" placeholder="dd/MM/yyyy" type="text" value="<%= HtmlUtil.escapeAttribute(startDate) %>" /></label>
	<label><%= LanguageUtil.get(request, "end-date") %> <input name="<portlet:namespace />endDate" placeholder="dd/MM/yyyy" type="text" value="<%= HtmlUtil.escapeAttribute(endDate) %>" /></label>

	<button type="submit"><%= LanguageUtil.get(request, "search") %></button>
</form>

<div class="asset-search-months">
	<button onclick="<portlet:namespace />moveMonth(-1);" type="button"><%= LanguageUtil.get(request, "previous-month") %></button>
	<button onclick="<portlet:namespace />moveMonth(1);" type="button"><%= LanguageUtil.get(request, "next-month") %></button>
</div>

<script>
	function <portlet:namespace />moveMonth(step) {
		var month = <%= monthCalendar.get(Calendar.MONTH) + 1 %> + step;
		var year = <%= monthCalendar.get(Calendar.YEAR) %>;

		if (month < 1) {
			month = 12;
			year--;
		}
		else if (month > 12) {
			month = 1;
			year++;
		}

		fetch('<%= filterDatesURL.toString() %>&<portlet:namespace />beginMonth=' + month + '&<portlet:namespace />beginYear=' + year).then(function(response) {
			return response.json();
		}).then(function(dates) {
			var form = document.getElementById('<portlet:namespace />form');

			form.elements['<portlet:namespace />startDate'].value = dates.startDate;
			form.elements['<portlet:namespace />endDate'].value = dates.endDate;
			form.submit();
		});
	}
</script>

<%
if (AssetSearchUtil.isSearch(renderRequest)) {
	SearchResultDisplayContext searchResultDisplayContext = new SearchResultDisplayContext(renderRequest, renderResponse, (JournalArticleSearch)request.getAttribute("_journalArticleSearch"));

	SearchContainer<JournalArticle> searchContainer = searchResultDisplayContext.getSearchContainer();

	Map<Integer, Set<JournalArticle>> articlesCalendar = new TreeMap<>(JournalArticleUtil.getArticlesCalendar(searchContainer.getResults(), CalendarFactoryUtil.getCalendar(timeZone, locale)));
%>

	<div class="asset-search-results">

		<%
		if (articlesCalendar.isEmpty()) {
		%>

			<p class="asset-search-empty"><%= LanguageUtil.get(request, searchContainer.getEmptyResultsMessage()) %></p>

		<%
		}

		for (Map.Entry<Integer, Set<JournalArticle>> day : articlesCalendar.entrySet()) {
		%>

			<div class="asset-search-day">
				<span class="asset-search-day-number"><%= day.getKey() %></span>

				<ul>

					<%
					for (JournalArticle article : day.getValue()) {
					%>

						<li><%= HtmlUtil.escape(article.getTitle(locale)) %></li>

					<%
					}
					%>

				</ul>
			</div>

		<%
		}
		%>

	</div>

<%
}
%>
