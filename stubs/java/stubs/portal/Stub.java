/*
 * Stand-in for Liferay Portal: the part that gives Liferay's interfaces (services, models, portlet
 * requests) a small answer. Not Liferay's code.
 */
package stubs.portal;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers the interfaces of a proxy through a plain object: a call goes to the target's public method
 * of the same name taking the same arguments; a getter with no such method reads the property of the
 * same name, in any case, when the target is a map (a localized getter reads the one value); any
 * other call fails and names the method.
 */
public class Stub implements InvocationHandler {

	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, Object target, Class<?>... more) {
		Class<?>[] types = new Class<?>[more.length + 1];

		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);

		return (T)Proxy.newProxyInstance(Stub.class.getClassLoader(), types, new Stub(target));
	}

	public static Object target(Object proxy) {
		return ((Stub)Proxy.getInvocationHandler(proxy))._target;
	}

	public Stub(Object target) {
		_target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		Object[] values = (args == null) ? new Object[0] : args;

		if (name.equals("equals") && (values.length == 1)) {
			return proxy == values[0];
		}
		else if (name.equals("hashCode") && (values.length == 0)) {
			return System.identityHashCode(proxy);
		}

		for (Method candidate : _target.getClass().getMethods()) {
			if (candidate.getName().equals(name) && _accepts(candidate.getParameterTypes(), values)) {
				candidate.setAccessible(true);

				try {
					return candidate.invoke(_target, values);
				}
				catch (InvocationTargetException ite) {
					throw ite.getCause();
				}
			}
		}

		if ((_target instanceof Map) && ((values.length == 0) || ((values.length == 1) && (values[0] instanceof Locale))) && name.matches("(get|is)[A-Z].*")) {
			String property = name.replaceFirst("^(get|is)", "");

			for (Map.Entry<?, ?> entry : ((Map<?, ?>)_target).entrySet()) {
				if (property.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
					return _convert(entry.getValue(), method.getReturnType());
				}
			}
		}

		throw new UnsupportedOperationException("Not in the stand-in portal: " + method);
	}

	private static boolean _accepts(Class<?>[] parameterTypes, Object[] values) {
		if (parameterTypes.length != values.length) {
			return false;
		}

		for (int i = 0; i < values.length; i++) {
			Class<?> type = MethodType.methodType(parameterTypes[i]).wrap().returnType();

			if ((values[i] != null) && !type.isInstance(values[i])) {
				return false;
			}
		}

		return true;
	}

	private static Object _convert(Object value, Class<?> type) throws Exception {
		if (type.isInstance(value)) {
			return value;
		}

		String text = String.valueOf(value);

		if ((type == long.class) || (type == Long.class)) {
			return Long.valueOf(text);
		}
		else if ((type == int.class) || (type == Integer.class)) {
			return Integer.valueOf(text);
		}
		else if (type == boolean.class) {
			return Boolean.valueOf(text);
		}
		else if (type == java.util.Date.class) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			return dateFormat.parse(text.contains(" ") ? text : text + " 00:00");
		}

		return text;
	}

	private final Object _target;

}
