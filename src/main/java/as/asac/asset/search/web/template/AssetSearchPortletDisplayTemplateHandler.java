/*
 * Registers a display-template handler for the asset search instance portlet, names its templates
 * after the localized portlet title and points to a bundled XML file of default templates.
 */
package as.asac.asset.search.web.template;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portlet.display.template.BasePortletDisplayTemplateHandler;

import java.util.Locale;

import org.osgi.service.component.annotations.Component;

/**
 * The javax.portlet.name value must match the portlet id returned by getResourceName.
 */
@Component(
		immediate = true,
		property = { "javax.portlet.name=as_asac_asset_search_AssetSearchInstancePortlet" },
		service = TemplateHandler.class
	)
public class AssetSearchPortletDisplayTemplateHandler extends BasePortletDisplayTemplateHandler {
	
	// Ties these templates to the User model class.
	public String getClassName() {
		return User.class.getName();
	}

	@Override
	public String getName(Locale locale) {
		// For example, a localized "template" of "Template" and a title of "Asset Search" give
		// "Template Asset Search".
		String portletTitle = PortalUtil.getPortletTitle("as_asac_asset_search_AssetSearchInstancePortlet", locale);
		
		return LanguageUtil.get(locale, "template") + " " + portletTitle;
	}

	public String getResourceName() {
		return "as_asac_asset_search_AssetSearchInstancePortlet";
	}

	@Override
	protected String getTemplatesConfigPath() {
		// Classpath-relative location of the default template definitions.
		return "as/asac/asset/search/template/dependencies/portlet-display-templates.xml";
	}
}
