/*
 * Stand-in for Liferay Portal: the OSGi system bundle that Liferay's classes ask for services. It
 * holds only the services the stand-in portal registers; every other tracker stays empty. Not
 * Liferay's code.
 */
package stubs.portal;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class SystemBundle implements SystemBundleProvider {

	public static final Map<Class<?>, Object> services = new HashMap<>();

	@Override
	public Bundle getSystemBundle() {
		return Stub.of(Bundle.class, this);
	}

	@Override
	public int order() {
		return 1;
	}

	public BundleContext getBundleContext() {
		return Stub.of(BundleContext.class, this);
	}

	public Filter createFilter(String filter) throws InvalidSyntaxException {
		return FrameworkUtil.createFilter(filter);
	}

	/**
	 * Ignores the listener, unlike OSGi, which calls registered listeners on service events.
	 */
	public void addServiceListener(ServiceListener serviceListener, String filter) {
	}

	public ServiceReference<?> getServiceReference(Class<?> type) {
		if (!services.containsKey(type)) {
			return null;
		}

		return Stub.of(ServiceReference.class, new Object() {

			public Object getProperty(String key) {
				return null;
			}

			@Override
			public String toString() {
				return type.getName();
			}

		});
	}

	/**
	 * Gives null for every class and filter, unlike OSGi, which returns the matching registered
	 * references.
	 */
	public ServiceReference<?>[] getServiceReferences(String className, String filter) {
		return null;
	}

	public Object getService(ServiceReference<?> serviceReference) throws ClassNotFoundException {
		return services.get(Class.forName(serviceReference.toString()));
	}

}
