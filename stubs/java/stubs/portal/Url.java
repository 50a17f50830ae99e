/*
 * Stand-in for Liferay Portal: a portlet URL (render, action or resource) on a page of the site,
 * written as the page's friendly URL with p_p_id, p_p_lifecycle and namespaced parameters. Not
 * Liferay's code.
 */
package stubs.portal;

import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.util.HttpComponentsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.ActionURL;
import javax.portlet.PortletMode;
import javax.portlet.RenderURL;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;

public class Url {

	public static LiferayPortletURL create(String pageURL, String portletId, String lifecycle) {
		Class<?>[] types = {RenderURL.class, ActionURL.class, ResourceURL.class};

		return Stub.of(LiferayPortletURL.class, new Url(pageURL, portletId, lifecycle), types[PortletCall.PHASES.indexOf(lifecycle)]);
	}

	public Url(String pageURL, String portletId, String lifecycle) {
		_pageURL = pageURL;
		_portletId = portletId;
		_lifecycle = lifecycle;
	}

	public String getLifecycle() {
		return _lifecycle;
	}

	public Map<String, String[]> getParameterMap() {
		return _parameters;
	}

	public String getPortletId() {
		return _portletId;
	}

	/**
	 * Fixed at VIEW, and the window state below at NORMAL, because both setters ignore their
	 * argument, whereas Liferay's URL keeps the mode and state that were set.
	 */
	public PortletMode getPortletMode() {
		return PortletMode.VIEW;
	}

	public WindowState getWindowState() {
		return WindowState.NORMAL;
	}

	public void setPortletId(String portletId) {
		_portletId = portletId;
	}

	public void setParameter(String name, String value) {
		_parameters.put(name, new String[] {value});
	}

	public void setParameters(Map<String, String[]> parameters) {
		_parameters.clear();
		_parameters.putAll(parameters);
	}

	public void setResourceID(String resourceID) {
		_resourceID = resourceID;
	}

	public void setPortletMode(PortletMode portletMode) {
	}

	public void setWindowState(WindowState windowState) {
	}

	/**
	 * Ignored, as is setSecure, unlike Liferay, where they drop the named parameters and make the
	 * URL secure.
	 */
	public void setRemovedParameterNames(java.util.Set<String> names) {
	}

	public void setSecure(boolean secure) {
	}

	@Override
	public String toString() {
		String url = HttpComponentsUtil.addParameter(_pageURL, "p_p_id", _portletId);

		url = HttpComponentsUtil.addParameter(url, "p_p_lifecycle", String.valueOf(PortletCall.PHASES.indexOf(_lifecycle)));

		if (_resourceID != null) {
			url = HttpComponentsUtil.addParameter(url, "p_p_resource_id", _resourceID);
		}

		for (Map.Entry<String, String[]> parameter : _parameters.entrySet()) {
			for (String value : parameter.getValue()) {
				url = HttpComponentsUtil.addParameter(url, "_" + _portletId + "_" + parameter.getKey(), value);
			}
		}

		return url;
	}

	private final String _lifecycle;
	private final String _pageURL;
	private final Map<String, String[]> _parameters = new LinkedHashMap<>();
	private String _portletId;
	private String _resourceID;

}
