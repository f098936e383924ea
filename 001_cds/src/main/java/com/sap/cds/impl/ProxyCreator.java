package com.sap.cds.impl;

import com.google.common.collect.ImmutableMap;
import com.sap.cds.CdsException;
import com.sap.cds.JSONizable;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * {@link Struct.ProxyFactory} implementation that creates {@link java.lang.reflect.Proxy} instances which
 * wrap {@link java.util.Map}s together with a {@link java.lang.reflect.InvocationHandler} that
 * dispatches interface methods to generic map operations.
 */
public class ProxyCreator implements Struct.ProxyFactory {

	/**
	 * These caches are shared by every proxy and keyed by Method or interface class, and entries
	 * are never removed.
	 */
	private static final ConcurrentMap<Method, Type> GENERIC_RETURN_TYPE = new ConcurrentHashMap<>();
	private static final ConcurrentMap<Class<?>, ImmutableMap<Method, Delegate>> CLASS_MAPPING = new ConcurrentHashMap<>();
	private static final Method JSONIZABLE_TO_JSON;
	private static final Method EQUALS;
	static {
		try {
			JSONIZABLE_TO_JSON = JSONizable.class.getDeclaredMethod("toJson");
			EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new AssertionError("JSONizable::toJson must exist", e);
		}
	}

	// looks up first and only computes and stores the value if it is absent
	private static <K, V> V createIfAbsentPreferGet(ConcurrentMap<K, V> map, K key, Function<? super K, ? extends V> provider) {
		// Under contention the provider may run more than once, and putIfAbsent makes every caller
		// return the value stored first. The provider must therefore have no side effects.
		V res = map.get(key);
		if(res == null) {
			V r = provider.apply(key);
			res = map.putIfAbsent(key, r);
			if(res == null) {
				res = r;
			}
		}

		return res;
	}

	private static Type getGenericReturnType(Method method) {
		return createIfAbsentPreferGet(GENERIC_RETURN_TYPE, method, m -> m.getGenericReturnType());
	}

	@Override
	public <T> T proxy(final Map<String, Object> data, final Class<T> proxyInterface) {
		return createProxy(data, proxyInterface);
	}

	static <T> T createProxy(final Map<String, Object> data, final Class<T> proxyInterface) {
		return createProxy(data, proxyInterface, createIfAbsentPreferGet(CLASS_MAPPING, proxyInterface, ProxyCreator::createMapping));
	}

	static <T> T createProxy(final Map<String, Object> data, final Class<T> proxyInterface, Map<Method, Delegate> mapping) {
		// The interface's class loader is used for the proxy, so application interfaces are visible.
		return (T) Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class[] { proxyInterface }, new MapProxy(data, mapping));
	}

	static ImmutableMap<Method, Delegate> createMapping(Class<?> type) {
		// Methods of the interface and its superinterfaces get a delegate, except those of Map,
		// which fall through to the reflective call on the map in MapProxy.invoke, and toJson,
		// which is registered below.
		ImmutableMap.Builder<Method, Delegate> delegates = Arrays.stream(type.getMethods())
				.filter(m -> m.getDeclaringClass() != Map.class && m.getDeclaringClass() != JSONizable.class).collect(
				ImmutableMap::builder,
				(builder, method) -> {
					Delegate delegate = delegate(method);
					if(delegate != null) {
						builder.put(method, delegate);
					}
				},
				(b1, b2) -> b1.putAll(b2.build()));
		// toJson and equals are registered by their JSONizable and Object Method objects, which is
		// what the proxy receives for those calls.
		registerToJson(type, delegates);
		registerEquals(delegates);

		return delegates.build();
	}

	private static void registerToJson(Class<?> type, ImmutableMap.Builder<Method, Delegate> delegates) {
		if (JSONizable.class.isAssignableFrom(type)) {
			delegates.put(JSONIZABLE_TO_JSON, (data, args, proxy) -> Jsonizer.json(data));
		}
	}

	private static void registerEquals(ImmutableMap.Builder<Method, Delegate> delegates) {
		delegates.put(EQUALS, (data, args, proxy) -> {
			// equals(Object) is defined by Object with the only parameter being an Object
			Object other = args[0];
			// The same proxy instance is always equal. Otherwise the comparison is the underlying
			// map's equals against the other object.
			if (proxy == other) {
				return true;
			}

			return data.equals(other);
		});
	}

	private static Delegate delegate(Method method) {
		CdsName nameAnnotation = method.getAnnotation(CdsName.class);
		// A CdsName annotation overrides the name derived from the method name.
		String cdsName = nameAnnotation != null ? nameAnnotation.value() : propertyName(method);
		if(isGetter(method)) {
			Class<?> type = method.getReturnType();
			// A getter returning a Map subtype is wrapped in a proxy of that subtype. A getter
			// returning plain Map gets the raw value.
			if(Map.class.isAssignableFrom(type) && Map.class != type) {
				return proxyMap(cdsName, type);
			} else if(Collection.class.isAssignableFrom(type)) {
				return proxyList(method, cdsName);
			}

			return (data, args, proxy) -> data.get(cdsName);
		} else if(isSetter(method)) {
			return (data, args, proxy) -> {
				data.put(cdsName, args[0]);
				// The setter returns the proxy so calls can be chained. For a void setter the
				// caller discards it.
				return proxy;
			};
		}
		return null;
	}

	private static Delegate proxyMap(String cdsName, Class<?> type) {
		return (data, args, proxy) -> {
			Object value = data.get(cdsName);
			// Values that are already proxies are returned unchanged to avoid double wrapping.
			// Otherwise each call creates a new proxy over the same stored map, so writes reach
			// data.
			if(value != null && !(value instanceof Proxy)) {
				return createProxy((Map<String, Object>) value, type);
			}
			return value;
		};
	}

	private static Delegate proxyList(Method method, String cdsName) {
		Type returnType = getGenericReturnType(method);
		if(returnType instanceof ParameterizedType) {
			// Only the first type argument counts. For example, List<Foo> with Foo extending Map
			// yields a ProxyList of Foo, while List<String> returns the stored list itself.
			Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];
			if(type instanceof Class && Map.class.isAssignableFrom((Class<?>) type)) {
				return (data, args, proxy) -> {
					Object list = data.get(cdsName);
					return list == null ? null : new ProxyList<>((List<Map<String, Object>>) list, (Class<Map<?, ?>>) type);
				};
			}
			return (data, args, proxy) -> data.get(cdsName);
		} else {
			// A raw collection return type fails when the mapping is built, which is on the first
			// proxy of the interface.
			throw new CdsException("Return type of accessor interface method " + method.getName() + " must be parameterized");
		}
	}

	/**
	 * Derives CDS property name from Java method name by ommiting
	 * well known accessor prefixes and lowercasing the first letter.
	 * {@link CdsName} annotation has higher precedence.
	 *
	 * @param method
	 *          the Java method
	 * @return the derived property name
	 */
	private static String propertyName(Method method) {
		String key = method.getName();
		// For example, "getName" and "setName" both map to "name". Other names, such as
		// "isActive" or "settings", stay unchanged.
		if((key.startsWith("set") || key.startsWith("get")) && key.length() > 3 && Character.isUpperCase(key.charAt(3))) {
			key = lowercaseFromThird(key);
		}
		return key;
	}

	private static String lowercaseFromThird(String s) {
		char[] c = s.toCharArray();
		c[3] = Character.toLowerCase(c[3]);

		return new String(c, 3, s.length() - 3);
	}

	private static boolean isGetter(Method method) {
		// Any no-argument method with a return value counts as a getter, whatever its name.
		return method.getParameterCount() == 0 &&
		    !method.getReturnType().equals(void.class);
	}

	private static boolean isSetter(Method method) {
		// A one-argument method counts as a setter only if it returns void or the declaring
		// interface.
		return method.getParameterCount() == 1 &&
		    (method.getReturnType().equals(void.class) || // NOSONAR equality is not reference
		     method.getReturnType().equals(method.getDeclaringClass())); // NOSONAR equality is not reference
	}

	private static class MapProxy implements InvocationHandler {

		private final Map<String, Object> data;
		private final Map<Method, Delegate> delegates;

		protected MapProxy(Map<String, Object> data, Map<Method, Delegate> delegates) {
			super();
			this.data = data;
			this.delegates = delegates;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Methods without a delegate, such as Map methods, hashCode or toString, are invoked
			// reflectively on the map. Reflection failures are wrapped in CdsException.
			Delegate delegate = delegates.get(method);
			if (delegate != null) {
				return delegate.invoke(data, args, proxy);
			} else {
				try {
					return method.invoke(data, args);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new CdsException("Failed to invoke method " + method.getName(), e);
				}
			}
		}
	}

	@FunctionalInterface
	interface Delegate {
		Object invoke(Map<String, Object> data, Object[] args, Object proxy);
	}
}
