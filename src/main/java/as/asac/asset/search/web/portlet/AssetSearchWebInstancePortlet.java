/*
 * Turns a search form submission into a redirect. processAction reads the form parameters and the
 * "mode" and "searchPortletId" preferences, picks the target page and turns tag names into tag
 * ids. It then builds the redirect URL with whichever of three helpers matches the mode:
 * setSearchPortletParameters writes public render parameters, setLiferaySearchParameters writes
 * query parameters with reformatted dates, and getAssetPublisherURL builds a render URL for the
 * current page's default asset publisher. render passes the injected JournalArticleSearch to the
 * view, and serveResource answers the "filterDates" resource with JSON built by AssetSearchUtil.
 */
package as.asac.asset.search.web.portlet;

import as.asac.asset.search.web.constants.AssetSearchWebPortletKeys;
import as.asac.asset.search.web.portlet.util.AssetSearchUtil;
import as.asac.lportal.tools.search.JournalArticleSearch;

import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The supported-public-render-parameter entries share the search values with other portlets on the
 * page under the same names that setSearchPortletParameters writes with the p_r_p_ prefix. Because
 * the portlet is instanceable, several copies can sit on one page, each with its own preferences.
 */
@Component(
	    immediate = true,
		property = {
			"com.liferay.portlet.display-category=root//Asac",
			"com.liferay.portlet.header-portlet-css=/css/main.css",
		    "com.liferay.portlet.css-class-wrapper=asset-search-portlet",					
			"com.liferay.portlet.instanceable=true",
			"javax.portlet.display-name=AssetSearchInstance",
			"javax.portlet.init-param.template-path=/META-INF/resources/",
			"javax.portlet.init-param.config-template=/html/config.jsp",
			"javax.portlet.init-param.view-template=/html/view.jsp",
			"javax.portlet.name=" + AssetSearchWebPortletKeys.ASSETSEARCH_INSTANCE,
			"javax.portlet.resource-bundle=content.Language",
			"javax.portlet.security-role-ref=power-user,user",
	        "javax.portlet.supported-public-render-parameter=searchText", 
	        "javax.portlet.supported-public-render-parameter=structureIds",
	        "javax.portlet.supported-public-render-parameter=categoryIds",
	        "javax.portlet.supported-public-render-parameter=anyCategoryIds",
	        "javax.portlet.supported-public-render-parameter=tagIds",
	        "javax.portlet.supported-public-render-parameter=anyTagIds",
	        "javax.portlet.supported-public-render-parameter=startDate",
	        "javax.portlet.supported-public-render-parameter=endDate",
	        "javax.portlet.supported-public-render-parameter=searchCmd",
	        "javax.portlet.supported-public-render-parameter=searchPortletId",
            "javax.portlet.init-param.add-process-action-success-action=false",	        
			"javax.portlet.version=3.0"		  	
		},
		service = Portlet.class
		)
	
public class AssetSearchWebInstancePortlet extends MVCPortlet{

	private static Log _log = LogFactoryUtil.getLog(
			AssetSearchWebInstancePortlet.class);
	
	// Injected by OSGi; this class only hands it to the view in render.
	@Reference
	JournalArticleSearch _journalArticleSearch;
	
	// urlCurrent starts as the current URL and is then replaced by the target page's friendly URL
	// before a mode helper adds its parameters. If an exception stops the work part way, the
	// redirect still goes to whatever URL had been built up to that point.
	@Override
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortletException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		Layout layout  = themeDisplay.getLayout();
		Layout destinyLayout = null;
		String urlCurrent = themeDisplay.getURLCurrent();
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		
		String searchPortletId = portletPreferences.getValue("searchPortletId", "");
		String searchText = ParamUtil.getString(actionRequest, "searchText");
		// searchCmd falls back to "search" when the request does not carry it.
		String searchCmd = ParamUtil.getString(actionRequest, "searchCmd","search");
		String[] structureIds = ParamUtil.getStringValues(actionRequest, "structureIds");	
		String[] categoryIds = ParamUtil.getStringValues(actionRequest, "categoryIds");	
		String[] anyCategoryIds = ParamUtil.getStringValues(actionRequest, "anyCategoryIds");
		long[] tagIds = ParamUtil.getLongValues(actionRequest, "tagIds");
		long[] anyTagIds = ParamUtil.getLongValues(actionRequest, "anyTagIds");		
		String[] assetTagNames = ParamUtil.getStringValues(actionRequest, "assetTagNames");
		String[] anyAssetTagNames = ParamUtil.getStringValues(actionRequest, "anyAssetTagNames");
		String startDate = ParamUtil.getString(actionRequest, "startDate");
		String endDate = ParamUtil.getString(actionRequest, "endDate");
		
		long destinyLayoutPlid = ParamUtil.getLong(actionRequest, "destinyLayoutPlid");
		// keyword reads the same searchText parameter as above; it is used only in the asset
		// publisher mode.
		String keyword = ParamUtil.getString(actionRequest, "searchText");
		// Falls back to the first entry of categoryIds: {"12","40"} with no categoryId parameter
		// gives "12", and an empty array gives "". This runs before the blanks are stripped below,
		// so a leading "" entry yields "".
		String categoryId = ParamUtil.getString(actionRequest, "categoryId",(categoryIds.length>0) ? categoryIds[0]:"");
		String tag = ParamUtil.getString(actionRequest, "tag");
		String tags = ParamUtil.getString(actionRequest, "tags");
		// When the preference is unset the mode is asset-search. A value that matches none of the
		// three keys leaves the redirect at the target page's plain friendly URL.
		String mode = portletPreferences.getValue("mode", "asset-search");

		if(_log.isDebugEnabled()) {
			_log.debug("processAction");
			_log.debug("urlCurrent: "+urlCurrent);
			_log.debug("searchText: "+searchText);			
			_log.debug("structureIds: "+StringUtil.merge(structureIds));
			_log.debug("categoryIds: "+StringUtil.merge(categoryIds));
			_log.debug("anyCategoryIds: "+StringUtil.merge(anyCategoryIds));
			_log.debug("tagIds: "+StringUtil.merge(tagIds));
			_log.debug("anyTagIds: "+StringUtil.merge(anyTagIds));
			_log.debug("assetTagNames: "+StringUtil.merge(assetTagNames));
			_log.debug("anyAssetTagNames: "+StringUtil.merge(anyAssetTagNames));
			_log.debug("startDate: "+startDate);
			_log.debug("endDate: "+endDate);								
			_log.debug("searchCmd: "+searchCmd);
			_log.debug("keyword: "+keyword);
			_log.debug("categoryId: "+categoryId);
			_log.debug("tag: "+tag);
			_log.debug("mode: "+mode);
		}
		
		try {
			
			if(Validator.isNotNull(Long.valueOf(destinyLayoutPlid))) {
				// fetchLayout returns null when no page has this plid, in which case the current
				// page stays the target.
				destinyLayout = LayoutLocalServiceUtil.fetchLayout(destinyLayoutPlid);
			}
			if(Validator.isNotNull(destinyLayout)) {
				layout=destinyLayout;
			}
			
			// Rebuilding the URL from the page's friendly URL drops the query string of the
			// current request before any new parameters are added.
			urlCurrent = PortalUtil.getLayoutFriendlyURL(layout, themeDisplay);
				
			// Removes blank entries, so {"12",""} becomes {"12"} and no empty id is merged into
			// the URL.
			categoryIds = ArrayUtil.remove(categoryIds, "");

			// Tag names are resolved within the scope group. A name with no matching tag is
			// skipped, and each id that is found is appended after the ids sent directly as
			// tagIds.
			for (String assetTagName:assetTagNames) {
				AssetTag assetTag= AssetTagLocalServiceUtil.fetchTag(scopeGroupId, assetTagName);
				if(Validator.isNotNull(assetTag)) {
					tagIds = ArrayUtil.append(tagIds,assetTag.getTagId());
				}
			}
			// Does the same for the "any" tag names, extending anyTagIds.
			for (String anyAssetTagName:anyAssetTagNames) {
				AssetTag assetTag= AssetTagLocalServiceUtil.fetchTag(scopeGroupId, anyAssetTagName);
				if(Validator.isNotNull(assetTag)) {
					anyTagIds = ArrayUtil.append(anyTagIds,assetTag.getTagId());
				}
			}
		
			// The mode can equal at most one of the three keys, so at most one of these
			// independent checks builds the URL.
			if(AssetSearchWebPortletKeys.LIFERAY_SEARCH_MODE.equalsIgnoreCase(mode)){
				_log.debug("setLiferaySearchParameters");
				urlCurrent = setLiferaySearchParameters(
								urlCurrent, searchText, structureIds,categoryIds, assetTagNames,startDate,endDate);
			}
						
			if(AssetSearchWebPortletKeys.ASSET_PUBLISHER_MODE.equalsIgnoreCase(mode)){
				_log.debug("getAssetPublisherURL");
				// This result ignores the page URL built above. It returns "" when the current
				// page has no default asset publisher, and the empty value then prevents the
				// redirect.
				urlCurrent = getAssetPublisherURL(keyword, categoryId, tag, tags, actionRequest);
			}
												
			if(AssetSearchWebPortletKeys.ASSET_SEARCH_MODE.equalsIgnoreCase(mode)){
				_log.debug("getSearchPortletURL");
				urlCurrent = setSearchPortletParameters(
						urlCurrent, searchText, structureIds,categoryIds, anyCategoryIds,ArrayUtil.toStringArray(tagIds), ArrayUtil.toStringArray(anyTagIds), startDate,endDate,searchCmd,searchPortletId);
			}
			
			if(_log.isDebugEnabled()) {
				_log.debug("categoryIds: "+StringUtil.merge(categoryIds));
				_log.debug("tagIds: "+StringUtil.merge(tagIds));
				_log.debug("anyTagIds: "+StringUtil.merge(anyTagIds));
				_log.debug("searchPortletId: "+searchPortletId);
				_log.debug("urlCurrent: "+urlCurrent);
			}
			
			
		}catch (Exception e) {
			// The error is only logged; execution falls through to the redirect with the URL as it
			// stood.
			_log.error(e);
		}
	
		_log.debug("redirect: "+urlCurrent);
		// An empty URL sends no redirect at all.
		if(Validator.isNotNull(urlCurrent)) {
			actionResponse.sendRedirect(urlCurrent);
		}
		
			
	}
	
	// Each array is joined with StringUtil.merge, which uses a comma by default, so {"12","40"}
	// becomes "12,40" and an empty array becomes "". Every parameter except searchPortletId is
	// added even when its value is empty. The p_r_p_ prefix addresses the public render parameters
	// declared on the component.
	public String setSearchPortletParameters(String urlCurrent, 
			 						String searchText, 
									String[] structureIds, 
									String[] categoryIds,
									String[] anyCategoryIds,
		                            String[] tagIds, 
									String[] anyTagIds, 
									String startDateStr,
									String endDateStr,
									String searchCmd,
									String searchPortletId) {
		
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_searchText",searchText); 
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_structureIds",StringUtil.merge(structureIds));
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_categoryIds",StringUtil.merge(categoryIds));
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_anyCategoryIds",StringUtil.merge(anyCategoryIds));
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_tagIds",StringUtil.merge(tagIds));
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_anyTagIds",StringUtil.merge(anyTagIds)); 
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_startDate",startDateStr);
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_endDate",endDateStr);	
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_searchCmd",searchCmd);
		
		if(Validator.isNotNull(searchPortletId)) {
			urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "p_r_p_searchPortletId",searchPortletId);
		}

		return urlCurrent;
	}
	
	// The asset publisher id comes from the type settings of the page the request was made on, not
	// from the destinyLayoutPlid page. The render URL therefore targets that portlet on the
	// current page, and each parameter is set only when it is non-blank.
	public String getAssetPublisherURL(String keyword,String categoryId, String tag, String tags,ActionRequest actionRequest) {
		
		_log.debug("keyword: " +keyword+" categoryId:"+categoryId+" tag:"+tag+" tags:"+tags );
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		UnicodeProperties typeSettingsProperties = themeDisplay.getLayout().getTypeSettingsProperties();
		
		String defaultAssetPublisherId = typeSettingsProperties.getProperty("default-asset-publisher-portlet-id","");
		
		_log.debug("defaultAssetPublisherId: "+defaultAssetPublisherId);
		
		if (Validator.isNotNull(defaultAssetPublisherId)) {
			
			PortletURL liferayPortletURL = PortletURLFactoryUtil.create(
					actionRequest, defaultAssetPublisherId, PortletRequest.RENDER_PHASE);
			
			if(Validator.isNotNull(keyword)) {
				liferayPortletURL.setParameter("keyword", keyword);
			}
			if(Validator.isNotNull(categoryId)) {
				liferayPortletURL.setParameter("categoryId", categoryId);
			}
			if(Validator.isNotNull(tag)) {
				liferayPortletURL.setParameter("tag", tag);
			}
			if(Validator.isNotNull(tags)) {
				liferayPortletURL.setParameter("tags", tags);
			}
			
			_log.debug("liferayPortletURL: "+liferayPortletURL);
		
			return liferayPortletURL.toString();
		
		}else {
			return "";
		}
	}


	// Rewrites the dates from day/month/year to year-month-day and adds the search values as plain
	// query parameters. categoryIds is accepted as a parameter.
	public String setLiferaySearchParameters(String urlCurrent, 
												String searchText, 
												String[] structureIds, 
												String[] categoryIds, 
												String[] assetTagNames, 												
												String startDateStr,
												String endDateStr) {
		
		DateFormat searchPortletDF = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy");
		DateFormat liferaySearchDF = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd");

		// Both dates are parsed before either one is formatted, so a parse failure in either, such
		// as a blank value, leaves both strings exactly as received.
		try {
			Date startDate = searchPortletDF.parse(startDateStr);
			Date endDate = searchPortletDF.parse(endDateStr);

			startDateStr = liferaySearchDF.format(startDate);
			endDateStr = liferaySearchDF.format(endDate);
		}catch(ParseException e) {
			_log.error(e);
		}
	
		// The search text goes into "q", while structure ids and tag names each add one
		// "ddmStructureKey" or "tag" parameter per value.
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "q",searchText);
		
		for (String structureId:structureIds) {
			urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "ddmStructureKey",structureId);
		}
		
		for (String assetTagName:assetTagNames) {
			urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "tag",assetTagName);
		}
		
		
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "modifiedFrom",startDateStr);
		urlCurrent = HttpComponentsUtil.addParameter(urlCurrent, "modifiedTo",endDateStr);	
		
		return urlCurrent;
	}
	

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {


		// Stores the search service on the request before MVCPortlet dispatches to the view
		// template, so the JSP can read it under "_journalArticleSearch".
		renderRequest.setAttribute("_journalArticleSearch", _journalArticleSearch);
		super.render(renderRequest, renderResponse);
	}	
		
	@Override
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException, IOException {
		
		String resourceID = resourceRequest.getResourceID();
		JSONObject resultJsonObject;
		
		// Only the "filterDates" resource id writes a response body; any other id returns without
		// writing anything.
		switch (resourceID) {
		case "filterDates":
			resultJsonObject = AssetSearchUtil.getDates(resourceRequest, resourceResponse);
			writeJSON(resourceRequest, resourceResponse, resultJsonObject);
			break;

		default:
			break;
		}
		
	}
		
}
