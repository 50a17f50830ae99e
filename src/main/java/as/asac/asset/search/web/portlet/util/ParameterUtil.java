package as.asac.asset.search.web.portlet.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility for extracting relevant parameters from HttpServletRequest
 * 
 *
 */
public enum ParameterUtil {
	INSTANCE;

	/** The asset publisher portlet params mapping and default assetPublisherParams **/
	static Map<String, String> assetPublisherParams = Map.of("searchText", "keyword", "categoryIds", "categoryId",
			"tagIds", "tagIds");

	/**
	 * Gets the parameter from the request packed by asset publisher or not, and specifying initial mode.
	 * 
	 * @param httpServletRequest the httpServletRequest
	 * @param param param name
	 * @param defaultValue param default value
	 * @param mode for packed parameters expects "asset-publisher" as value
	 * @param layout the layout
	 * @return the parameter from the request packed or not
	 */
	public String getParameter(HttpServletRequest httpServletRequest, String param, String defaultValue, String mode,
			Layout layout) {
		_log.debug("mode: " + mode);
		// mode must not be null, and the comparison ignores case.
		if (mode.equalsIgnoreCase("asset-publisher")) {
			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

			// Without this layout property, the prefix becomes "__" followed by the mapped name.
			String defaultAssetPublisherId = typeSettingsProperties.getProperty("default-asset-publisher-portlet-id",
					"");

			_log.debug("param: _" + defaultAssetPublisherId + "_" + assetPublisherParams.get(param));
			_log.debug("param: " + httpServletRequest
					.getParameter("_" + defaultAssetPublisherId + "_" + assetPublisherParams.get(param)));
			String parameter = httpServletRequest
					.getParameter("_" + defaultAssetPublisherId + "_" + assetPublisherParams.get(param));

			// Falls back to the public render parameter form of the same mapped name.
			if (Validator.isNull(parameter))
				parameter = httpServletRequest.getParameter("_p_r_p_" + assetPublisherParams.get(param));

			// In this mode defaultValue is ignored, and null is returned when neither parameter is
			// set.
			return parameter;
		} else {
			return ParamUtil.get(httpServletRequest, param, defaultValue);
		}
	}

	/** The logger **/
	private static final Log _log = LogFactoryUtil.getLog(ParameterUtil.class);

}
