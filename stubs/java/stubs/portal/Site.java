/*
 * Stand-in for Liferay Portal: the site's data (pages, tags, vocabulary, web content articles,
 * preferences) read from the data file, and the portal's services and facades (Portal, Language,
 * PortletURLFactory, PortletPreferencesFactory, permissions) that answer from it. Not Liferay's code.
 */
package stubs.portal;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.WebKeys;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletRequest;

public class Site {

	public Site(String dataFile) throws Exception {
		data = JSONFactoryUtil.createJSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8")).toMap();
		companyId = _long(data, "companyId");
		groupId = _long(data, "groupId");
		portletId = (String)data.get("portletId");
		locale = LocaleUtil.fromLanguageId((String)data.get("languageId"), false);
		timeZone = TimeZone.getTimeZone((String)data.get("timeZone"));

		for (Object languageId : (List<?>)data.get("availableLanguageIds")) {
			availableLocales.add(LocaleUtil.fromLanguageId((String)languageId, false));
		}

		company = Stub.of(Company.class, Map.of("companyId", companyId, "groupId", data.get("companyGroupId")));

		for (Map<String, Object> page : _list("pages")) {
			page.putIfAbsent("layoutUpdateable", true);
			page.putIfAbsent("mvccVersion", 0);
			page.putIfAbsent("typeControlPanel", false);
			page.putIfAbsent("typeEmbedded", false);
			page.putIfAbsent("typePanel", false);
			page.putIfAbsent("typePortlet", true);
			page.put("typeSettingsProperties", new UnicodeProperties(_strings(page.remove("typeSettings")), true));
			pages.put(_long(page, "plid"), Stub.of(Layout.class, page));
		}

		for (Map<String, Object> category : _list("categories")) {
			categories.add(Stub.of(AssetCategory.class, category));
		}

		for (Map<String, Object> article : _list("articles")) {
			article.putIfAbsent("companyId", companyId);
			article.putIfAbsent("groupId", groupId);
			article.putIfAbsent("classNameId", 0);
			articles.add(Stub.of(JournalArticle.class, article));
		}

		for (Map.Entry<String, String> entry : _strings(data.get("preferences")).entrySet()) {
			preferences.put(entry.getKey(), new String[] {entry.getValue()});
		}

		portletPreferences = new Preferences(preferences);
	}

	// Portal

	public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
		return _call(portletRequest).httpServletRequest;
	}

	public HttpServletRequest getOriginalServletRequest(HttpServletRequest httpServletRequest) {
		if (httpServletRequest instanceof PortletCall.PortletServletRequest) {
			return (HttpServletRequest)((PortletCall.PortletServletRequest)httpServletRequest).getRequest();
		}

		return httpServletRequest;
	}

	public Object getLiferayPortletRequest(PortletRequest portletRequest) {
		return portletRequest;
	}

	public Object getLiferayPortletResponse(PortletResponse portletResponse) {
		return portletResponse;
	}

	public static String getLayoutFriendlyURL(Layout layout, ThemeDisplay themeDisplay) {
		// Every page sits under the fixed PAGES path, unlike Liferay, where the path comes from
		// the page's group.
		return themeDisplay.getPortalURL() + StandInPortal.PAGES + layout.getFriendlyURL();
	}

	public String[] stripURLAnchor(String url, String separator) {
		int index = url.indexOf(separator);

		return (index < 0) ? new String[] {url, ""} : new String[] {url.substring(0, index), url.substring(index)};
	}

	public String getPortletId(PortletRequest portletRequest) {
		return _call(portletRequest).portletId;
	}

	public String getPortletTitle(String portletId, Locale locale) {
		return get(locale, "javax.portlet.title." + PortletIdCodec.decodePortletName(portletId));
	}

	public String escapeRedirect(String url) {
		// Returns every URL unchanged in this stub, unlike Liferay's Portal, which checks the
		// redirect's host and can return null.
		return url;
	}

	public boolean isSecure(HttpServletRequest httpServletRequest) {
		return false;
	}

	// StagingPermission: the site has no staging, so it leaves every permission to the others.

	public Boolean hasPermission(PermissionChecker permissionChecker, Group group, String className, long classPK, String portletId, String actionId) {
		return null;
	}

	// LayoutPermission: grants, as the permission checker does.

	public boolean contains(PermissionChecker permissionChecker, Layout layout, String actionId) {
		return true;
	}

	// Language

	public String get(Locale locale, String key) {
		try {
			return ResourceBundle.getBundle("content.Language", locale).getString(key);
		}
		catch (MissingResourceException mre) {
			return key;
		}
	}

	public String get(HttpServletRequest httpServletRequest, String key) {
		return get(((ThemeDisplay)httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY)).getLocale(), key);
	}

	public Set<Locale> getAvailableLocales() {
		return new HashSet<>(availableLocales);
	}

	public String getLanguageId(Locale locale) {
		return LocaleUtil.toLanguageId(locale);
	}

	// PortletURLFactory

	public LiferayPortletURL create(PortletRequest portletRequest, String portletId, String lifecycle) {
		return _call(portletRequest).createLiferayPortletURL(0, portletId, lifecycle);
	}

	// PortletPreferencesFactory

	public PortalPreferences getPortalPreferences(PortletRequest portletRequest) {
		return Stub.of(PortalPreferences.class, new Object());
	}

	public PortletPreferences getPortletSetup(PortletRequest portletRequest, String portletId) {
		// Returns the one preferences object whatever portlet id is given, unlike Liferay, which
		// keeps preferences per portlet and page.
		return portletPreferences;
	}

	// Local services

	public Layout fetchLayout(long plid) {
		return pages.get(plid);
	}

	public AssetTag fetchTag(long groupId, String name) {
		for (Map<String, Object> tag : _list("tags")) {
			if (name.equals(tag.get("name")) && (_long(tag, "groupId") == groupId)) {
				return Stub.of(AssetTag.class, tag);
			}
		}

		return null;
	}

	public AssetVocabulary fetchAssetVocabularyByUuidAndGroupId(String uuid, long groupId) {
		Map<String, Object> vocabulary = new HashMap<>(_map(data.get("vocabulary")));

		if (!uuid.equals(vocabulary.get("uuid")) || (_long(vocabulary, "groupId") != groupId)) {
			return null;
		}

		vocabulary.put("categories", categories);

		return Stub.of(AssetVocabulary.class, vocabulary);
	}

	public AssetCategoryProperty getCategoryProperty(long categoryId, String key) {
		for (AssetCategory category : categories) {
			Map<?, ?> properties = _map(((Map<?, ?>)Stub.target(category)).get("properties"));

			if ((category.getCategoryId() == categoryId) && properties.containsKey(key)) {
				return Stub.of(AssetCategoryProperty.class, Map.of("key", key, "value", properties.get(key)));
			}
		}

		// Throws IllegalArgumentException when the category lacks the property, where Liferay's
		// service throws a PortalException.
		throw new IllegalArgumentException("No category property " + key + " for " + categoryId);
	}

	public List<JournalArticle> getArticles(long groupId) {
		List<JournalArticle> groupArticles = new ArrayList<>();

		for (JournalArticle article : articles) {
			if (article.getGroupId() == groupId) {
				groupArticles.add(article);
			}
		}

		return groupArticles;
	}

	public Group fetchGroup(long groupId) {
		// Answers a group for any id, unlike Liferay's fetchGroup, which returns null for an
		// unknown one.
		return Stub.of(Group.class, Map.of("groupId", groupId, "companyId", companyId, "controlPanel", false, "layoutSetPrototype", false));
	}

	public Portlet getPortletById(long companyId, String portletId) {
		return Stub.of(Portlet.class, Map.of("portletId", portletId, "rootPortletId", PortletIdCodec.decodePortletName(portletId), "undeployedPortlet", false, "mvccVersion", 0, "preferencesUniquePerLayout", true));
	}

	public Layout page(String friendlyURL) {
		for (Layout page : pages.values()) {
			if (page.getFriendlyURL().equals(friendlyURL)) {
				return page;
			}
		}

		return null;
	}

	private static PortletCall _call(Object portletRequest) {
		return (PortletCall)Stub.target(portletRequest);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> _map(Object value) {
		return (value == null) ? new HashMap<>() : (Map<String, Object>)value;
	}

	private static Map<String, String> _strings(Object value) {
		Map<String, String> strings = new LinkedHashMap<>();

		_map(value).forEach((key, text) -> strings.put(key, String.valueOf(text)));

		return strings;
	}

	private static long _long(Map<?, ?> map, String key) {
		return ((Number)map.get(key)).longValue();
	}

	private List<Map<String, Object>> _list(String key) {
		List<Map<String, Object>> list = new ArrayList<>();

		for (Object item : (List<?>)data.get(key)) {
			list.add(_map(item));
		}

		return list;
	}

	public final List<JournalArticle> articles = new ArrayList<>();
	public final List<Locale> availableLocales = new ArrayList<>();
	public final List<AssetCategory> categories = new ArrayList<>();
	public final Company company;
	public final long companyId;
	public final Map<String, Object> data;
	public final long groupId;
	public final Locale locale;
	public final Map<Long, Layout> pages = new LinkedHashMap<>();
	public final PortletPreferences portletPreferences;
	public final String portletId;
	public final Map<String, String[]> preferences = new LinkedHashMap<>();
	public final TimeZone timeZone;

}
