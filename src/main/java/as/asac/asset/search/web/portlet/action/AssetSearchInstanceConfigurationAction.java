/*
 * Saves the asset search portlet's configuration form. On an update command it copies the
 * localized description, placeholder and categories label fields from the action request into the
 * setup preferences of the configured portlet and stores them. It then hands the request to the
 * default configuration action.
 */
package as.asac.asset.search.web.portlet.action;

import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.util.Constants;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;

/**
 * Asset Search configuration storing values over localized field values
 * 
 */
@Component(immediate = true, property = "javax.portlet.name=as_asac_asset_search_AssetSearchInstancePortlet", service = ConfigurationAction.class)
public class AssetSearchInstanceConfigurationAction extends DefaultConfigurationAction {

	/**
	 * portletResource names the portlet being configured, so the preferences fetched below are
	 * that portlet's setup rather than those of the configuration screen itself.
	 */
	@Override
	public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse)
			throws Exception {

		// get portlet resource
		String portletResource = ParamUtil.getString(actionRequest, "portletResource");

		// get cmd
		String cmd = ParamUtil.getString(actionRequest, "cmd");
		// get preferences
		PortletPreferences preferences = PortletPreferencesFactoryUtil.getPortletSetup(actionRequest, portletResource);

		// Only the update command writes the three localized values; any other cmd, including an
		// empty one, goes straight to the default handling.
		if (StringUtil.equalsIgnoreCase(cmd, Constants.UPDATE)) {
			// store preferences
			LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "description");
			LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "placeholder");
			LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "categoriesLabel");
			// save changes
			preferences.store();
		}
		// The parent action runs on every command, and when the command is an update it runs after
		// the localized values have been stored.
		super.processAction(portletConfig, actionRequest, actionResponse);
	}

}
