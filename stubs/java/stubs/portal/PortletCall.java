/*
 * Stand-in for Liferay Portal: one call of a portlet (render, action or resource), answering as its
 * request and its response. The portlet sees only its own namespaced parameters, namespace stripped,
 * and the public render parameters it declares. Not Liferay's code.
 */
package stubs.portal;

import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PortletCall {

	/**
	 * The portlet phases, at the index of their p_p_lifecycle value.
	 */
	public static final List<String> PHASES = List.of(PortletRequest.RENDER_PHASE, PortletRequest.ACTION_PHASE, PortletRequest.RESOURCE_PHASE);

	public PortletCall(String phase, String portletId, List<String> publicRenderParameters, PortletPreferences preferences, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		this.phase = phase;
		this.portletId = portletId;
		this.preferences = preferences;
		this.httpServletResponse = httpServletResponse;

		String namespace = getNamespace();

		for (Map.Entry<String, String[]> parameter : httpServletRequest.getParameterMap().entrySet()) {
			String name = parameter.getKey();

			if (name.startsWith(namespace)) {
				_parameters.put(name.substring(namespace.length()), parameter.getValue());
			}
			else if (name.startsWith("p_r_p_") && publicRenderParameters.contains(name.substring(6))) {
				_parameters.put(name.substring(6), parameter.getValue());
			}
		}

		this.httpServletRequest = new PortletServletRequest(httpServletRequest);

		Class<?>[][] types = {
			{RenderRequest.class, RenderResponse.class}, {ActionRequest.class, ActionResponse.class},
			{ResourceRequest.class, ResourceResponse.class}
		};
		int index = PHASES.indexOf(phase);

		request = Stub.of(types[index][0], this, LiferayPortletRequest.class);
		response = Stub.of(types[index][1], this, LiferayPortletResponse.class);
	}

	// The request

	public Object getAttribute(String name) {
		return httpServletRequest.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		httpServletRequest.setAttribute(name, value);
	}

	public String getParameter(String name) {
		String[] values = _parameters.get(name);

		return (values == null) ? null : values[0];
	}

	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(_parameters);
	}

	public String[] getParameterValues(String name) {
		return _parameters.get(name);
	}

	public long getPlid() {
		return getThemeDisplay().getPlid();
	}

	public String getPortletName() {
		return PortletIdCodec.decodePortletName(portletId);
	}

	public PortletSession getPortletSession() {
		HttpSession session = httpServletRequest.getSession();

		// Only getAttributeMap is given, and it returns every HTTP session attribute under its
		// full name, unlike the Portlet API, where it returns only the portlet-scope attributes.
		return Stub.of(PortletSession.class, new Object() {

			public Map<String, Object> getAttributeMap() {
				Map<String, Object> attributes = new LinkedHashMap<>();

				for (String name : Collections.list(session.getAttributeNames())) {
					attributes.put(name, session.getAttribute(name));
				}

				return attributes;
			}

		});
	}

	public PortletPreferences getPreferences() {
		return preferences;
	}

	public Locale getLocale() {
		return getThemeDisplay().getLocale();
	}

	public PortletMode getPortletMode() {
		// Always VIEW in this stub, unlike a portlet container, which returns the request's
		// current portlet mode.
		return PortletMode.VIEW;
	}

	public WindowState getWindowState() {
		// Always NORMAL here, unlike a portlet container, which returns the request's window
		// state.
		return WindowState.NORMAL;
	}

	public String getResourceID() {
		return httpServletRequest.getRequest().getParameter("p_p_resource_id");
	}

	public ThemeDisplay getThemeDisplay() {
		return (ThemeDisplay)httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
	}

	// The response

	public String getNamespace() {
		return "_" + portletId + "_";
	}

	public PortletURL createActionURL() {
		return createLiferayPortletURL(0, portletId, PortletRequest.ACTION_PHASE);
	}

	public PortletURL createRenderURL() {
		return createLiferayPortletURL(0, portletId, PortletRequest.RENDER_PHASE);
	}

	public PortletURL createResourceURL() {
		return createLiferayPortletURL(0, portletId, PortletRequest.RESOURCE_PHASE);
	}

	public LiferayPortletURL createLiferayPortletURL(String lifecycle) {
		return createLiferayPortletURL(0, portletId, lifecycle);
	}

	public LiferayPortletURL createLiferayPortletURL(long plid, String portletName, String lifecycle) {
		ThemeDisplay themeDisplay = getThemeDisplay();

		// The plid argument is ignored and the URL always targets the current page, unlike
		// Liferay, where it targets the page of that plid.
		return Url.create(Site.getLayoutFriendlyURL(themeDisplay.getLayout(), themeDisplay), portletName, lifecycle);
	}

	public void sendRedirect(String location) {
		redirect = location;
	}

	public void setContentType(String contentType) {
		httpServletResponse.setContentType(contentType);
	}

	public OutputStream getPortletOutputStream() throws IOException {
		return httpServletResponse.getOutputStream();
	}

	public void setContentLength(int length) {
		httpServletResponse.setContentLength(length);
	}

	public boolean isCommitted() {
		return httpServletResponse.isCommitted();
	}

	public void flushBuffer() throws IOException {
		httpServletResponse.flushBuffer();
	}

	/**
	 * Ignores the title, unlike a portlet container, which uses it as the portlet's window title.
	 */
	public void setTitle(String title) {
	}

	/**
	 * The servlet request that the portlet's code and its JSPs see: the portlet's parameters, the
	 * original request's attributes.
	 */
	public class PortletServletRequest extends HttpServletRequestWrapper {

		public PortletServletRequest(HttpServletRequest original) {
			super(original);
		}

		@Override
		public String getParameter(String name) {
			return PortletCall.this.getParameter(name);
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return PortletCall.this.getParameterMap();
		}

		@Override
		public String[] getParameterValues(String name) {
			return PortletCall.this.getParameterValues(name);
		}

	}

	public final PortletServletRequest httpServletRequest;
	public final HttpServletResponse httpServletResponse;
	public final String phase;
	public final String portletId;
	public final PortletPreferences preferences;
	public String redirect;
	public final Object request;
	public final Object response;

	private final Map<String, String[]> _parameters = new LinkedHashMap<>();

}
