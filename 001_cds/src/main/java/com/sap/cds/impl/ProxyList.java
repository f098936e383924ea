package com.sap.cds.impl;

import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * A list view of stored maps whose elements come back as proxies of the given interface. Writes go
 * through to the stored list.
 */
public class ProxyList<T> extends AbstractList<T> {

	private final List<Map<String, Object>> list;
	private final Class<T> type;

	public ProxyList(List<Map<String, Object>> list, Class<T> type) {
		this.list = list;
		this.type = type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		Map<String, Object> value = list.get(index);
		// As in ProxyCreator.proxyMap, proxies are not wrapped twice.
		if (value != null && !(value instanceof Proxy)) {
			return ProxyCreator.createProxy(value, type);
		}
		return (T) value;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public T set(int index, T element) {
		T previous = get(index);
		list.set(index, map(element));
		return previous;
	}

	@Override
	public void add(int index, T element) {
		list.add(index, map(element));
	}

	@Override
	public T remove(int index) {
		T previous = get(index);
		list.remove(index);
		return previous;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object element) {
		return (Map<String, Object>) element;
	}
}
