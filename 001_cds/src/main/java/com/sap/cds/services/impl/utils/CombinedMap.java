package com.sap.cds.services.impl.utils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read view of two maps: entries of the first map override those of the second.
 */
public class CombinedMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, V> first;
	private final Map<K, V> second;

	public CombinedMap(Map<K, V> first, Map<K, V> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public V get(Object key) {
		return first.containsKey(key) ? first.get(key) : second.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return first.containsKey(key) || second.containsKey(key);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		Map<K, V> combined = new HashMap<>(second);
		combined.putAll(first);
		return combined.entrySet();
	}

}
