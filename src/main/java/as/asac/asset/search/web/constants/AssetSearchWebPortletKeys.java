/*
 * Holds the portlet name and the three values that processAction compares, ignoring case, against
 * the portlet's "mode" preference.
 */
package as.asac.asset.search.web.constants;

public class AssetSearchWebPortletKeys {
	
	public static final String ASSETSEARCH_INSTANCE = 
			"as_asac_asset_search_AssetSearchInstancePortlet";
	
	public static final String ASSET_PUBLISHER_MODE =
			"asset-publisher";
	
	public static final String LIFERAY_SEARCH_MODE =
			"liferay-search";

	public static final String ASSET_SEARCH_MODE =
			"asset-search";

}
