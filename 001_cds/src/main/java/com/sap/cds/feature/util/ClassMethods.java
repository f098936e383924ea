package com.sap.cds.feature.util;

import com.sap.cds.Struct;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Provides the methods of a class and additional allows the creation of proxy implementations delegating and optionally overriding methods.
 *
 */
public class ClassMethods {

	private final Map<String, List<Method>> classMethods = new HashMap<>();

	/**
	 * Shared across threads. get followed by put is not atomic, so concurrent callers may each
	 * build an instance; the instances are equivalent and the last one put is kept.
	 */
	private static final Map<Class<?>, ClassMethods> createdClassMethods = new ConcurrentHashMap<>();

	/**
	 * Analyzes the methods of a class.
	 *
	 * @param clazz the class to scan. May be an interface.
	 * @return the class information. Never <code>null</code>.
	 */
	public static ClassMethods create(Class<?> clazz) {
		ClassMethods cachedClassMethods = createdClassMethods.get(clazz);
		if (cachedClassMethods == null) {
			cachedClassMethods = new ClassMethods(clazz);
			createdClassMethods.put(clazz, cachedClassMethods);
		}
		return cachedClassMethods;
	}

	private ClassMethods(Class<?> clazz) {
		// getMethods covers public methods, inherited ones included. Overloads are grouped under
		// one name.
		for (Method m : clazz.getMethods()) {
			List<Method> originalMethods = classMethods.get(m.getName());
			if (originalMethods == null) {
				originalMethods = new ArrayList<>();
				classMethods.put(m.getName(), originalMethods);
			}
			originalMethods.add(m);
		}
	}

	/**
	 * Looks up the method using the scanned information using <code>clazz</code>.
	 *
	 * @param proxyMethod the base method to search for
	 * @return the same method from the <code>clazz</code> or <code>null</code> if the method could not be found
	 */
	public Method lookupMethod(Method proxyMethod) {
		List<Method> originalMethods = classMethods.get(proxyMethod.getName());
		if (originalMethods != null) {
			for (Method originalMethod : originalMethods) {
				// Parameter types must be identical, not merely assignable. Return types are
				// ignored, and the first match wins.
				if (originalMethod.getParameterCount() == proxyMethod.getParameterCount()) {
					Class<?>[] originalParameterTypes = originalMethod.getParameterTypes();
					Class<?>[] proxyParameterTypes = proxyMethod.getParameterTypes();
					boolean sameParameterList = true;
					for (int i = 0; i < originalMethod.getParameterCount(); i++) {
						if (originalParameterTypes[i] != proxyParameterTypes[i]) {
							sameParameterList = false;
							break;
						}
					}
					if (sameParameterList) {
						return originalMethod;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates an implementation of <code>targetClazz</code> which forwards calls of methods defined in <code>baseClazz</code> to <code>impl</code>.
	 *
	 * @param targetClazz the interface to be implemented
	 * @param baseClazz the base interface as implemented by <code>impl</code>
	 * @param impl the base implementation
	 * @param additionalData supplier of the data used for methods not defined in <code>baseClazz</code>
	 * @return the new instance
	 */
	public static <V, T extends V> T as(Class<T> targetClazz, Class<V> baseClazz, V impl, Supplier<Map<String, Object>> additionalData) {
		// If impl already implements the target type, it is returned as is and no proxy is built.
		if (targetClazz.isAssignableFrom(impl.getClass())) {
			return (T) impl;
		}

		ClassMethods classMethods = ClassMethods.create(baseClazz);
		// additionalData is called once, when the proxy is created, not on each call.
		T mapAccessor = Struct.access(additionalData.get()).as(targetClazz);

		// Methods whose name and parameters match baseClazz go to impl, and everything else goes
		// to the map accessor. A target method with a base signature therefore reaches impl.
		return (T) Proxy.newProxyInstance(targetClazz.getClassLoader(), new Class[] { targetClazz, baseClazz }, (proxy, method,
				methodArgs) -> {
			Method originalMethod = classMethods.lookupMethod(method);
			if (originalMethod != null) {
				// as(X), where X is a supertype of the target, returns the proxy itself so that
				// the target interface is not lost by delegating to impl.
				if (method.getName().equals("as") && methodArgs.length == 1
						&& ((Class<?>) methodArgs[0]).isAssignableFrom(targetClazz)) {
					return proxy;
				}
				return invoke(originalMethod, impl, methodArgs);
			} else {
				return invoke(method, mapAccessor, methodArgs);
			}
		});
	}

	/**
	 * Invokes the method reflectively, for a proxy's handler: the method's own exception reaches the
	 * caller, not the reflective wrapper.
	 */
	public static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
