package com.sap.cds.transaction.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a dynamic proxy of an interface that delegates every method to a target, except the
 * methods given by name, which run their {@link Call} instead.
 */
public class SQLProxyBuilder<T> {

	/**
	 * Does nothing, e.g. to turn {@code close} into a no-op.
	 */
	public static final Call<Object> NOP = () -> null;

	private final Class<?> iface;
	private final T target;
	private final Map<String, Call<?>> calls = new HashMap<>();

	private SQLProxyBuilder(Class<?> iface, T target) {
		this.iface = iface;
		this.target = target;
	}

	public static <T> SQLProxyBuilder<T> create(Class<?> iface, T target) {
		return new SQLProxyBuilder<>(iface, target);
	}

	public SQLProxyBuilder<T> handle(String methodName, Call<?> call) {
		calls.put(methodName, call);
		return this;
	}

	@SuppressWarnings("unchecked")
	public T build() {
		return (T) Proxy.newProxyInstance(SQLProxyBuilder.class.getClassLoader(), new Class<?>[] { iface },
				(proxy, method, args) -> invoke(calls.get(method.getName()), method, args));
	}

	private Object invoke(Call<?> call, Method method, Object[] args) throws Throwable {
		if (call != null) {
			return call.call();
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// the target's own exception is thrown as is
			throw e.getTargetException();
		}
	}

	@FunctionalInterface
	public interface Call<R> {
		R call() throws SQLException;
	}
}
