/*
 * Creates dynamic proxies that implement typed query-builder interfaces extending StructuredType,
 * each backed by an untyped StructuredType that records the path. Every call on a proxy goes to
 * ProxyHandler.invoke, which picks a behavior first by method name and then by return type.
 * Element accessors become entity.get, navigations become entity.to wrapped in a new proxy of the
 * returned interface, Expand-returning methods build an ExpandBuilder, and anything else is
 * forwarded reflectively. Lambdas passed for filters and select items receive a proxy over a fresh
 * root builder rather than the current path.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.CdsException;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsReflectiveOperationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class StructuredTypeProxy {

	private StructuredTypeProxy() {
	}

	public static <T extends StructuredType<T>> T create(Class<T> type) {
		StructuredType<?> entity = StructuredTypeImpl.structuredType(name(type));
		return create(entity, type);
	}

	public static <T extends StructuredType<T>> T create(StructuredType<?> entity, Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new ProxyHandler<>(entity, type));
	}

	public static StructuredType<?> entity(Proxy proxy) {
		InvocationHandler handler = Proxy.getInvocationHandler(proxy);
		if (handler instanceof ProxyHandler) {
			return ((ProxyHandler<?>) handler).entity;
		}
		throw new CdsException("Cannot extract entity from proxy. Proxy is not a StructuredTypeProxy.");
	}

	private static String name(Class<?> type) {
		CdsName anno = type.getAnnotation(CdsName.class);
		return (anno != null) ? anno.value() : type.getName().substring(0, type.getName().length() - 1);
	}

	private static class ProxyHandler<T extends StructuredType<T>> implements InvocationHandler {
		private final Class<T> type;
		private final StructuredType<?> entity;

		private ProxyHandler(StructuredType<?> entity, Class<T> type) {
			this.entity = entity;
			this.type = type;
		}

		/**
		 * Builds a proxy over a new root builder, not over this handler's entity, so lambdas given
		 * to filter, inline, expand and getType build paths relative to a fresh root.
		 */
		private static <T extends StructuredType<T>> T proxy(Class<T> type) {
			return StructuredTypeProxy.create(StructuredTypeImpl.builder(), type);
		}

		/**
		 * Checks run top to bottom and the first match wins, so a method named get or to is
		 * forwarded even when its return type would match a later check. The args array is null
		 * for methods without parameters, which is why inline and exists test it.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			// Ref / Operand
			// ----------------------
			if ("isRef".equals(method.getName())) {
				return true;
			}

			if ("asRef".equals(method.getName())) {
				return entity.asRef();
			}

			if ("getType".equals(method.getName())) {
				return proxy(type);
			}

			// Select
			// ----------------------
			if ("inline".equals(method.getName()) && args != null) {
				CqnSelectListItem[] slis = getSelectListItems(args);
				return entity.inline(slis);
			}

			// Where
			// ----------------------
			if ("filter".equals(method.getName()) && method.getParameterCount() == 1) {
				Predicate filter = getFilter(args[0], type);
				return create(entity.filter(filter), type); // using static method => interface type T
			}

			if ("matching".equals(method.getName()) && method.getParameterCount() == 1
					&& Map.class == method.getParameterTypes()[0]) {
				Predicate filter = getFilter((Map) args[0]);
				return create(entity.filter(filter), type); // using static method => interface type T
			}

			// Forward methods
			// ----------------------
			if ("get".equals(method.getName()) || "to".equals(method.getName())) {
				return method.invoke(entity, args);
			}

			if ("exists".equals(method.getName()) && args != null) {
				Function<StructuredType<?>, Select<?>> sq = (Function<StructuredType<?>, Select<?>>) args[0];
				// The subquery lambda sees a proxy rooted at SubQuery.OUTER, so the paths it
				// builds refer to the enclosing query; its result must be a CqnSelect or the cast
				// fails.
				StructuredType<?> outer = StructuredTypeImpl.builder().to(SubQuery.OUTER);
				T e = StructuredTypeProxy.create(outer, type);
				CqnSelect subquery = (CqnSelect) sq.apply(e);
				return new ExistsSubQuery(subquery);
			}

			// Expand
			Class<?> returnType = method.getReturnType();
			if (hasType(returnType, Expand.class)) {
				// With no arguments every element is expanded; otherwise each argument is a
				// function that getSelectListItems turns into a select item.
				ExpandBuilder<T> expand = ExpandBuilder.expand(StructuredTypeProxy.create(entity, type));
				if (method.getParameterCount() == 0) {
					expand.all();
				} else {
					CqnSelectListItem[] slis = getSelectListItems(args);
					expand.items(Lists.newArrayList(slis));
				}
				return expand;
			}

			// Attribute get
			if (hasType(returnType, ElementRef.class)) {
				return entity.get(name(method), type(method));
			}

			// Navigation to Entity
			if (hasType(returnType, StructuredType.class)) {

				StructuredType<?> targetEntity = entity.to(name(method));
				Class<T> t = (Class<T>) returnType;
				if (method.getParameterCount() == 1) {
					targetEntity = targetEntity.filter(getFilter(args[0], t));
				}
				return create(targetEntity, t); // using static method => interface type T
			}

			// Default
			return method.invoke(entity, args);
		}

		private static boolean hasType(Class<?> a, Class<?> b) {
			return b.isAssignableFrom(a);
		}

		private CqnSelectListItem[] getSelectListItems(Object[] args) {
			List<CqnSelectListItem> slis = new ArrayList<>();
			for (Object func : args) {
				CqnSelectListItem sli = ((Function<T, CqnSelectListItem>) func).apply(proxy(type));
				slis.add(sli);
			}
			return slis.toArray(new CqnSelectListItem[slis.size()]);
		}

		/**
		 * Accepts a ready Predicate or a Function that builds one from a fresh proxy of the given
		 * type; anything else, such as a lambda of another functional interface, raises
		 * CdsReflectiveOperationException.
		 */
		private Predicate getFilter(Object arg, Class<T> type) {
			Class<?> argType = arg.getClass();
			if (Predicate.class.isAssignableFrom(argType)) {
				return (Predicate) arg;
			} else if (Function.class.isAssignableFrom(argType)) {
				return ((Function<T, Predicate>) arg).apply(proxy(type));
			}
			throw new CdsReflectiveOperationException("Argument '" + arg + "' is not a filter predicate");
		}

		private Predicate getFilter(Map values) {
			return ExpressionImpl.matching(values);
		}

		/**
		 * Reads the first type argument of the generic return type, so a method returning
		 * ElementRef<Integer> yields Integer.class; a raw return type fails the ParameterizedType
		 * cast.
		 */
		private Class<?> type(Method method) {
			return (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
		}

		private String name(Method method) {
			CdsName anno = method.getAnnotation(CdsName.class);
			return (anno != null) ? anno.value() : method.getName();
		}
	}

}
