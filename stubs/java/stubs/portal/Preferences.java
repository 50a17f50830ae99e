/*
 * Stand-in for Liferay Portal: the preferences of the portlet instance, kept in memory for as long as
 * the stand-in portal runs. Not Liferay's code.
 */
package stubs.portal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.portlet.PortletPreferences;

public class Preferences implements PortletPreferences {

	public Preferences(Map<String, String[]> values) {
		_values = values;
	}

	@Override
	public boolean isReadOnly(String key) {
		return false;
	}

	@Override
	public String getValue(String key, String defaultValue) {
		String[] values = _values.get(key);

		return ((values == null) || (values.length == 0) || (values[0] == null)) ? defaultValue : values[0];
	}

	@Override
	public String[] getValues(String key, String[] defaultValues) {
		return _values.getOrDefault(key, defaultValues);
	}

	@Override
	public void setValue(String key, String value) {
		_values.put(key, new String[] {value});
	}

	@Override
	public void setValues(String key, String... values) {
		_values.put(key, values);
	}

	@Override
	public Enumeration<String> getNames() {
		return Collections.enumeration(_values.keySet());
	}

	@Override
	public Map<String, String[]> getMap() {
		return Collections.unmodifiableMap(_values);
	}

	@Override
	public void reset(String key) {
		_values.remove(key);
	}

	/**
	 * Saves nothing in this stub and changes stay in the shared map, unlike the Portlet API, where
	 * store() persists them.
	 */
	@Override
	public void store() {
	}

	private final Map<String, String[]> _values;

}
