<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %>

<%@ page import="as.asac.asset.search.web.constants.AssetSearchWebPortletKeys" %>
<%@ page import="com.liferay.portal.kernel.language.LanguageUtil" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.LocaleUtil" %>
<%@ page import="com.liferay.portal.kernel.util.LocalizationUtil" %>

<%@ page import="java.util.Locale" %>

<portlet:defineObjects />

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<%
String mode = portletPreferences.getValue("mode", AssetSearchWebPortletKeys.ASSET_SEARCH_MODE);
%>

<form action="<%= configurationActionURL %>" class="asset-search-configuration" method="post">
	<input name="<portlet:namespace />cmd" type="hidden" value="update" />

	<label><%= LanguageUtil.get(request, "mode") %>
		<select name="<portlet:namespace />preferences--mode--">

			<%
			for (String modeOption : new String[] {AssetSearchWebPortletKeys.ASSET_SEARCH_MODE, AssetSearchWebPortletKeys.LIFERAY_SEARCH_MODE, AssetSearchWebPortletKeys.ASSET_PUBLISHER_MODE}) {
			%>

				<option <%= modeOption.equalsIgnoreCase(mode) ? "selected" : "" %> value="<%= modeOption %>"><%= modeOption %></option>

			<%
			}
			%>

		</select>
	</label>

	<%
	for (String[] field : new String[][] {{"searchPortletId", "search-portlet-id"}, {"structureKey", "structure-key"}, {"destinyLayoutPlid", "destination-page"}, {"vocabularyUuid", "vocabulary-uuid"}}) {
	%>

		<label><%= LanguageUtil.get(request, field[1]) %> <input name="<portlet:namespace />preferences--<%= field[0] %>--" type="text" value="<%= HtmlUtil.escapeAttribute(portletPreferences.getValue(field[0], "")) %>" /></label>

	<%
	}

	for (Locale availableLocale : LanguageUtil.getAvailableLocales()) {
		String languageId = LocaleUtil.toLanguageId(availableLocale);

		for (String[] field : new String[][] {{"description", "description"}, {"placeholder", "placeholder"}, {"categoriesLabel", "categories-label"}}) {
	%>

			<label><%= LanguageUtil.get(request, field[1]) %> (<%= languageId %>) <input name="<portlet:namespace /><%= field[0] %>_<%= languageId %>" type="text" value="<%= HtmlUtil.escapeAttribute(LocalizationUtil.getPreferencesValue(portletPreferences, field[0], languageId, false)) %>" /></label>

	<%
		}
	}
	%>

	<button type="submit"><%= LanguageUtil.get(request, "save") %></button>
</form>
