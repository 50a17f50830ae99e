/*
 * Stand-in for Liferay Portal, the host that loads this module: an embedded Tomcat serving the pages
 * of one site, each showing the one instance of the portlet, with the portlet's real classes joined as
 * the portal's OSGi runtime joins them. Not Liferay's code.
 */
package stubs.portal;

import as.asac.asset.search.web.portlet.AssetSearchWebInstancePortlet;
import as.asac.asset.search.web.portlet.action.AssetSearchInstanceConfigurationAction;
import as.asac.asset.search.web.template.AssetSearchPortletDisplayTemplateHandler;
import as.asac.lportal.tools.search.JournalArticleSearch;

import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalService;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalService;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.exportimport.kernel.staging.permission.StagingPermission;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.json.JSONFactoryImpl;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.permission.LayoutPermission;
import com.liferay.portal.kernel.service.permission.LayoutPermissionUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.util.LocalizationImpl;
import com.liferay.portal.util.PropsImpl;
import com.liferay.portal.xml.SAXReaderImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.NodeList;

public class StandInPortal extends HttpServlet {

	public static final String CONFIGURATION_PORTLET_ID = "com_liferay_portlet_configuration_web_portlet_PortletConfigurationPortlet";

	public static final String PAGES = "/web/guest";

	public static void main(String[] args) throws Exception {
		StandInPortal portal = start((args.length > 0) ? args[0] : "stubs/portal-data.json", Integer.getInteger("port", 8080));

		System.out.println("Stand-in portal on http://localhost:" + portal.port + "/");

		for (String line : portal.templateHandlerLines()) {
			System.out.println(line);
		}

		portal.tomcat.getServer().await();
	}

	/**
	 * Starts the stand-in portal on the port (0 takes a free one) with the site of the data file.
	 */
	public static StandInPortal start(String dataFile, int port) throws Exception {
		PropsUtil.setProps(new PropsImpl());
		new JSONFactoryUtil().setJSONFactory(new JSONFactoryImpl());
		new LocalizationUtil().setLocalization(new LocalizationImpl());

		SAXReaderImpl saxReader = new SAXReaderImpl();

		new SAXReaderUtil().setSAXReader(saxReader);
		new UnsecureSAXReaderUtil().setSAXReader(saxReader);

		Site site = new Site(dataFile);

		new PortalUtil().setPortal(Stub.of(Portal.class, site));
		new LanguageUtil().setLanguage(Stub.of(Language.class, site));
		new PortletURLFactoryUtil().setPortletURLFactory(Stub.of(PortletURLFactory.class, site));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(Stub.of(PortletPreferencesFactory.class, site));
		SystemBundle.services.put(StagingPermission.class, Stub.of(StagingPermission.class, site));
		new LayoutPermissionUtil().setLayoutPermission(Stub.of(LayoutPermission.class, site));
		GroupLocalServiceUtil.setService(Stub.of(GroupLocalService.class, site));
		LayoutLocalServiceUtil.setService(Stub.of(LayoutLocalService.class, site));
		PortletLocalServiceUtil.setService(Stub.of(PortletLocalService.class, site));
		AssetTagLocalServiceUtil.setService(Stub.of(AssetTagLocalService.class, site));
		AssetVocabularyLocalServiceUtil.setService(Stub.of(AssetVocabularyLocalService.class, site));
		AssetCategoryPropertyLocalServiceUtil.setService(Stub.of(AssetCategoryPropertyLocalService.class, site));
		JournalArticleLocalServiceUtil.setService(Stub.of(JournalArticleLocalService.class, site));

		Tomcat tomcat = new Tomcat();

		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector();

		Context context = tomcat.addWebapp("", new File("src/main/resources/META-INF/resources").getAbsolutePath());
		StandInPortal portal = new StandInPortal(site, tomcat);

		Tomcat.addServlet(context, "portal", portal);
		context.addServletMappingDecoded(PAGES + "/*", "portal");
		context.addServletMappingDecoded("", "portal");
		tomcat.start();

		portal.port = tomcat.getConnector().getLocalPort();
		portal._deploy(context.getServletContext());

		return portal;
	}

	public StandInPortal(Site site, Tomcat tomcat) {
		this.site = site;
		this.tomcat = tomcat;

		// Grants every permission: stands in for a signed-in site administrator.
		_permissionChecker = (PermissionChecker)Proxy.newProxyInstance(
			StandInPortal.class.getClassLoader(), new Class<?>[] {PermissionChecker.class},
			(proxy, method, args) -> {
				if (method.getReturnType() == boolean.class) {
					return true;
				}
				else if (method.getName().equals("getCompanyId")) {
					return site.companyId;
				}
				else if (method.getName().equals("getPermissionChecksMap")) {
					return new HashMap<>();
				}

				// Any other method throws here, unlike Liferay's permission checker, which
				// implements them all.
				throw new UnsupportedOperationException("Not in the stand-in portal: " + method);
			});
	}

	/**
	 * What the portal's template handler registry shows of the portlet's template handler.
	 */
	public List<String> templateHandlerLines() throws Exception {
		List<String> lines = new ArrayList<>();

		lines.add("Template handler: " + templateHandler.getName(site.locale) + " (" + templateHandler.getResourceName() + ")");

		for (Element element : templateHandler.getDefaultTemplateElements()) {
			lines.add("  default template " + element.elementText("template-key") + ": " + element.elementText("name"));
		}

		return lines;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
		request.getSession();

		Layout layout = site.page(String.valueOf(request.getPathInfo()));

		if (layout == null) {
			// A path that matches no page redirects to the first page of the data, unlike Liferay,
			// which answers with its not-found page.
			response.sendRedirect(PAGES + site.pages.values().iterator().next().getFriendlyURL());

			return;
		}

		ThemeDisplay themeDisplay = new ThemeDisplay();
		String portalURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();

		themeDisplay.setScopeGroupId(site.groupId);
		themeDisplay.setLayout(layout);
		themeDisplay.setPlid(layout.getPlid());
		themeDisplay.setLocale(site.locale);
		themeDisplay.setLanguageId(LocaleUtil.toLanguageId(site.locale));
		themeDisplay.setTimeZone(site.timeZone);
		themeDisplay.setPortalURL(portalURL);
		themeDisplay.setURLCurrent(request.getRequestURI() + ((request.getQueryString() == null) ? "" : "?" + request.getQueryString()));
		themeDisplay.setPermissionChecker(_permissionChecker);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

		boolean configuration = CONFIGURATION_PORTLET_ID.equals(request.getParameter("p_p_id"));
		int lifecycle = ParamUtil.getInteger(request, "p_p_lifecycle");
		String phase = PortletCall.PHASES.get(((lifecycle == 1) || (lifecycle == 2)) ? lifecycle : 0);
		PortletCall call = new PortletCall(phase, configuration ? CONFIGURATION_PORTLET_ID : site.portletId, _properties.get("javax.portlet.supported-public-render-parameter"), site.portletPreferences, request, response);
		String pageURL = Site.getLayoutFriendlyURL(layout, themeDisplay);

		try {
			themeDisplay.setCompany(site.company);

			if (phase.equals(PortletRequest.ACTION_PHASE)) {
				if (configuration) {
					configurationAction.processAction(_portletConfig, (javax.portlet.ActionRequest)call.request, (javax.portlet.ActionResponse)call.response);
				}
				else {
					portlet.processAction((javax.portlet.ActionRequest)call.request, (javax.portlet.ActionResponse)call.response);
				}

				response.sendRedirect((call.redirect == null) ? pageURL : call.redirect);
			}
			else if (phase.equals(PortletRequest.RESOURCE_PHASE)) {
				portlet.serveResource((javax.portlet.ResourceRequest)call.request, (javax.portlet.ResourceResponse)call.response);
			}
			else {
				_renderPage(layout, pageURL, call, configuration);
			}
		}
		catch (Exception e) {
			e.printStackTrace();

			throw new ServletException(e);
		}
	}

	private void _renderPage(Layout layout, String pageURL, PortletCall call, boolean configuration) throws Exception {
		HttpServletResponse response = call.httpServletResponse;

		response.setContentType("text/html;charset=UTF-8");

		PrintWriter writer = response.getWriter();

		writer.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + layout.getName(site.locale) + "</title>");
		writer.println("<link rel=\"stylesheet\" href=\"" + _properties.get("com.liferay.portlet.header-portlet-css").get(0) + "\"></head><body><nav>");

		for (Layout page : site.pages.values()) {
			writer.println("<a href=\"" + PAGES + page.getFriendlyURL() + "\">" + page.getName(site.locale) + "</a>");
		}

		LiferayPortletURL configurationURL = Url.create(pageURL, CONFIGURATION_PORTLET_ID, PortletRequest.RENDER_PHASE);

		configurationURL.setParameter("portletResource", site.portletId);
		writer.println("| <a href=\"" + configurationURL + "\">" + LanguageUtil.get(site.locale, "configuration") + "</a></nav>");
		writer.println("<div class=\"" + _properties.get("com.liferay.portlet.css-class-wrapper").get(0) + "\">");

		if (configuration) {
			_portletConfig.getPortletContext().getRequestDispatcher(_properties.get("javax.portlet.init-param.config-template").get(0)).include((RenderRequest)call.request, (RenderResponse)call.response);
		}
		else {
			portlet.render((RenderRequest)call.request, (RenderResponse)call.response);
		}

		writer.println("</div></body></html>");
	}

	private void _deploy(ServletContext servletContext) throws Exception {
		_properties = _componentProperties(AssetSearchWebInstancePortlet.class);
		PortletContainer portletContainer = new PortletContainer(servletContext);

		_portletConfig = Stub.of(LiferayPortletConfig.class, portletContainer);
		_portletContext = Stub.of(PortletContext.class, portletContainer);

		Field field = AssetSearchWebInstancePortlet.class.getDeclaredField("_journalArticleSearch");

		field.setAccessible(true);
		field.set(portlet, new JournalArticleSearch());

		portlet.init(_portletConfig);
	}

	private static Map<String, List<String>> _componentProperties(Class<?> componentClass) throws Exception {
		Map<String, List<String>> properties = new LinkedHashMap<>();
		// Reads only property elements, so properties elements that name a properties file are
		// skipped, unlike Declarative Services, which loads those too.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(componentClass.getResourceAsStream("/OSGI-INF/" + componentClass.getName() + ".xml")).getElementsByTagName("property");

		for (int i = 0; i < nodes.getLength(); i++) {
			org.w3c.dom.Element node = (org.w3c.dom.Element)nodes.item(i);
			List<String> values = new ArrayList<>();

			for (String value : (node.hasAttribute("value") ? node.getAttribute("value") : node.getTextContent()).split("\n")) {
				if (!value.trim().isEmpty()) {
					values.add(value.trim());
				}
			}

			// Every value is kept as a string whatever its type attribute says, unlike Declarative
			// Services, which converts it to that type.
			properties.put(node.getAttribute("name"), values);
		}

		return properties;
	}

	/**
	 * The portlet's config and its context (one proxy each), rooted at the module's META-INF/resources.
	 */
	public class PortletContainer {

		public PortletContainer(ServletContext servletContext) {
			_servletContext = servletContext;
		}

		public String getInitParameter(String name) {
			List<String> values = _properties.get("javax.portlet.init-param." + name);

			return (values == null) ? null : values.get(0);
		}

		public String getPortletName() {
			return _properties.get("javax.portlet.name").get(0);
		}

		public String getPortletId() {
			return getPortletName();
		}

		public PortletContext getPortletContext() {
			return _portletContext;
		}

		/**
		 * The portlet's resource bundle, with its title also under javax.portlet.title.
		 */
		public ResourceBundle getResourceBundle(Locale locale) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle(_properties.get("javax.portlet.resource-bundle").get(0), locale);

			return new ResourceBundle() {

				{
					setParent(resourceBundle);
				}

				@Override
				public Enumeration<String> getKeys() {
					return resourceBundle.getKeys();
				}

				@Override
				protected Object handleGetObject(String key) {
					return key.equals("javax.portlet.title") ? resourceBundle.getString(key + "." + getPortletName()) : null;
				}

			};
		}

		public String getPortletContextName() {
			return "as.asac.asset.search.web";
		}

		public Object getAttribute(String name) {
			// Always null in this stub, unlike a portlet context, which returns the attributes set
			// on the web application.
			return null;
		}

		public Set<String> getResourcePaths(String path) {
			Set<String> paths = new HashSet<>();
			Set<String> found = _servletContext.getResourcePaths(path.replaceFirst("^/META-INF/resources", ""));

			if (found != null) {
				for (String resourcePath : found) {
					paths.add("/META-INF/resources" + resourcePath);
				}
			}

			// Gives an empty set when nothing is found, unlike the Portlet API, which returns
			// null.
			return paths;
		}

		public PortletRequestDispatcher getRequestDispatcher(String path) {
			return Stub.of(PortletRequestDispatcher.class, new Object() {

				public void include(PortletRequest portletRequest, PortletResponse portletResponse) throws IOException, PortletException {
					PortletCall call = (PortletCall)Stub.target(portletRequest);

					call.setAttribute("javax.portlet.request", portletRequest);
					call.setAttribute("javax.portlet.response", portletResponse);
					call.setAttribute("javax.portlet.config", call.portletId.equals(CONFIGURATION_PORTLET_ID) ? _configurationPortletConfig : _portletConfig);
					call.setAttribute("javax.portlet.lifecycle_phase", call.phase);

					try {
						_servletContext.getRequestDispatcher(path).include(call.httpServletRequest, call.httpServletResponse);
					}
					catch (ServletException se) {
						throw new PortletException(se);
					}
				}

			});
		}

		private final ServletContext _servletContext;

	}

	public final AssetSearchInstanceConfigurationAction configurationAction = new AssetSearchInstanceConfigurationAction();
	public int port;
	public final AssetSearchWebInstancePortlet portlet = new AssetSearchWebInstancePortlet();
	public final Site site;
	public final AssetSearchPortletDisplayTemplateHandler templateHandler = new AssetSearchPortletDisplayTemplateHandler();
	public final Tomcat tomcat;

	private final PermissionChecker _permissionChecker;

	private static final LiferayPortletConfig _configurationPortletConfig = Stub.of(LiferayPortletConfig.class, Map.of("portletId", CONFIGURATION_PORTLET_ID, "portletName", CONFIGURATION_PORTLET_ID));

	private LiferayPortletConfig _portletConfig;
	private PortletContext _portletContext;
	private Map<String, List<String>> _properties;

}
