/*
 * Drives the asset search portlet through HTTP calls to a StandInPortal started once for the
 * class, covering its render, its three action modes, its filterDates resource, its configuration
 * form and its template handler. Every test starts from the site preferences captured when the
 * portal started, because resetPreferences copies that snapshot back before each one. Page checks
 * read the HTML that _get returns. Action checks read the Location header that _send returns,
 * because the portal answers every action with a redirect. Form fields carry the portlet
 * namespace, which _action adds to each field name.
 */
package as.asac.asset.search.web.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.portal.StandInPortal;

/**
 * The portlet's jobs, run through the stand-in portal as a browser runs them.
 */
public class AssetSearchWebInstancePortletTest {

	@BeforeClass
	public static void startPortal() throws Exception {
		// The snapshot taken on the next line is what resetPreferences restores before every test.
		_portal = StandInPortal.start("stubs/portal-data.json", 0);
		_preferences.putAll(_portal.site.preferences);
	}

	@Before
	public void resetPreferences() {
		// The map is cleared and refilled in place rather than replaced, because the site's
		// Preferences object wraps this same map, so tests that call setValue see the restored
		// values through it.
		_portal.site.preferences.clear();
		_portal.site.preferences.putAll(_preferences);
	}

	@Test
	public void renderShowsTheFormWithTheCategoriesByPriority() throws Exception {
		String page = _get("/home");

		assertTrue(page.contains("Find what is on this month."));
		// The input is named with the portlet namespace, so a field posted as searchText reaches
		// the portlet without its prefix.
		assertTrue(page.contains("name=\"" + _NAMESPACE + "searchText\" placeholder=\"Concert, workshop...\""));
		assertTrue(page.indexOf("Workshops") < page.indexOf("Exhibitions"));
		assertTrue(page.indexOf("Exhibitions") < page.indexOf("Concerts"));
	}

	@Test
	public void renderOfASearchShowsTheArticlesOfTheStartDatesMonthByDay() throws Exception {
		// 20/11/2026 is URL-encoded, with %2F for each slash, and sent as the public render
		// parameters p_r_p_startDate and p_r_p_searchCmd, which the portal hands to the portlet
		// only because the portlet declares them.
		String page = _get("/agenda?p_r_p_startDate=20%2F11%2F2026&p_r_p_searchCmd=search");

		// (?s) lets .* span lines; the day 5 heading must be followed directly by a list holding
		// both November articles, in either order.
		assertTrue(page.matches("(?s).*>5</span>\\s*<ul>\\s*<li>(Autumn concert|Pottery workshop)</li>\\s*<li>(Autumn concert|Pottery workshop)</li>.*"));
		assertFalse(page.contains("Museum news") || page.contains("Winter concert"));
		// A January 2026 search finds no articles in the site data, so the page shows the empty
		// message.
		assertTrue(_get("/agenda?p_r_p_startDate=20%2F01%2F2026&p_r_p_searchCmd=search").contains("No entries were found."));
	}

	@Test
	public void actionInAssetSearchModeRedirectsWithPublicRenderParameters() throws Exception {
		// destinyLayoutPlid 2 sends the search to the /agenda page, and the tag name music must
		// come back as its id 301.
		String location = _action("/home", "destinyLayoutPlid", "2", "searchText", "jazz", "categoryIds", "401", "assetTagNames", "music", "startDate", "01/11/2026");

		assertTrue(location.startsWith(_url("/agenda?p_r_p_searchText=jazz&")));
		// The empty anyCategoryIds and anyTagIds are still sent, so this one substring also fixes
		// the order of the parameters.
		assertTrue(location.contains("&p_r_p_categoryIds=401&p_r_p_anyCategoryIds=&p_r_p_tagIds=301&p_r_p_anyTagIds=&p_r_p_startDate=01%2F11%2F2026&"));
		// Without destinyLayoutPlid the redirect stays on /home, the page the form was posted
		// from.
		assertTrue(_action("/home", "searchText", "jazz").startsWith(_url("/home?p_r_p_searchText=jazz&")));
	}

	@Test
	public void actionInLiferaySearchModeRedirectsWithTheSearchPortletsParameters() throws Exception {
		_portal.site.portletPreferences.setValue("mode", "liferay-search");

		// The dd/MM/yyyy dates come back as the ISO dates modifiedFrom and modifiedTo, with the
		// text, structure and tag under the search portlet's own parameter names.
		assertEquals(
			_url("/home?q=jazz&ddmStructureKey=EVENT&tag=music&modifiedFrom=2026-11-01&modifiedTo=2026-11-30"),
			_action("/home", "searchText", "jazz", "structureIds", "EVENT", "assetTagNames", "music", "startDate", "01/11/2026", "endDate", "30/11/2026"));
	}

	@Test
	public void actionInAssetPublisherModeRedirectsToThePagesAssetPublisher() throws Exception {
		_portal.site.portletPreferences.setValue("mode", "asset-publisher");

		String assetPublisher = "_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_news_";
		String location = _action("/home", "searchText", "jazz", "categoryIds", "402", "tag", "music");

		assertTrue(location.endsWith("&" + assetPublisher + "keyword=jazz&" + assetPublisher + "categoryId=402&" + assetPublisher + "tag=music"));
		// The redirect is absolute; dropping everything through /web/guest leaves the path that
		// _get expects, and the rendered page must show jazz as a field value.
		assertTrue(_get(location.replaceFirst(".*/web/guest", "")).contains("value=\"jazz\""));
		// From /agenda the redirect is the bare page URL, with no asset publisher parameters at
		// all.
		assertEquals(_url("/agenda"), _action("/agenda", "searchText", "jazz"));
	}

	@Test
	public void filterDatesGivesTheMonthAskedForElseTheCurrentOne() throws Exception {
		// p_p_lifecycle=2 makes a resource request, and p_p_resource_id picks the filterDates job.
		String resource = "/home?p_p_id=" + _PORTLET_ID + "&p_p_lifecycle=2&p_p_resource_id=filterDates";
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM/yyyy");

		monthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// February 2024 is a leap month, so the end date is the 29th.
		assertEquals("{\"endDate\":\"29/02/2024\",\"startDate\":\"01/02/2024\"}", _get(resource + "&" + _NAMESPACE + "beginMonth=2&" + _NAMESPACE + "beginYear=2024"));
		// With no month given, the start date must be the first day of today's month as formatted
		// in UTC.
		assertTrue(_get(resource).contains("\"startDate\":\"01/" + monthFormat.format(new Date()) + "\""));
	}

	@Test
	public void configurationStoresThePlainAndLocalizedPreferences() throws Exception {
		String namespace = "_" + StandInPortal.CONFIGURATION_PORTLET_ID + "_";
		String page = _get("/home?p_p_id=" + StandInPortal.CONFIGURATION_PORTLET_ID + "&" + namespace + "portletResource=" + _PORTLET_ID);

		assertTrue(page.contains("name=\"" + namespace + "preferences--structureKey--\" type=\"text\" value=\"EVENT\""));

		// A preferences--key-- field sets a plain preference, and placeholder_en_US sets the
		// placeholder for the en_US locale.
		Map<String, String> form = new LinkedHashMap<>(Map.of(namespace + "cmd", "update", namespace + "preferences--structureKey--", "NEWS", namespace + "placeholder_en_US", "Looking for?"));

		// The form's action path is cut out of the rendered page, so the post goes to the URL the
		// configuration page built; after the update the portal redirects back to /home.
		assertEquals(_url("/home"), _send(page.replaceFirst("(?s).*<form action=\"http://[^/]*/web/guest([^\"]*)\".*", "$1"), form));
		assertEquals("NEWS", _portal.site.portletPreferences.getValue("structureKey", ""));
		assertTrue(_get("/home").contains("placeholder=\"Looking for?\""));
	}

	@Test
	public void templateHandlerOffersTheDefaultTemplate() throws Exception {
		assertEquals("Template handler: Template Asset Search (as_asac_asset_search_AssetSearchInstancePortlet)", _portal.templateHandlerLines().get(0));
		assertEquals("  default template asset-search-titles: Titles", _portal.templateHandlerLines().get(1));
	}

	private static String _action(String page, String... fields) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();

		// Fields alternate between name and value, so an odd count fails with
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < fields.length; i += 2) {
			form.put(_NAMESPACE + fields[i], fields[i + 1]);
		}

		// p_p_lifecycle=1 makes the post an action, which the portal always answers with a
		// redirect.
		return _send(page + "?p_p_id=" + _PORTLET_ID + "&p_p_lifecycle=1", form);
	}

	private static String _get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(_url(path))).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Posts the form and answers the redirect's location.
	 */
	private static String _send(String path, Map<String, String> form) throws Exception {
		StringBuilder body = new StringBuilder();

		// Only the values are URL-encoded, as UTF-8; names go as they are, and the body ends with
		// a trailing &.
		form.forEach((name, value) -> body.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&'));

		HttpRequest request = HttpRequest.newBuilder(URI.create(_url(path))).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();

		// HttpClient follows no redirects by default, so the redirect and its Location header
		// reach this code; get() throws NoSuchElementException when the answer has no Location.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
	}

	private static String _url(String path) {
		return "http://localhost:" + _portal.port + "/web/guest" + path;
	}

	/**
	 * The namespace is the portlet id wrapped in underscores, the same form that
	 * PortletCall.getNamespace builds.
	 */
	private static final String _NAMESPACE = "_as_asac_asset_search_AssetSearchInstancePortlet_INSTANCE_agenda_";

	private static final String _PORTLET_ID = "as_asac_asset_search_AssetSearchInstancePortlet_INSTANCE_agenda";

	private static StandInPortal _portal;
	private static final Map<String, String[]> _preferences = new LinkedHashMap<>();

}
