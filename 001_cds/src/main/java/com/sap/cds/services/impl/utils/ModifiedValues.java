/*
 * Records overridden values of named properties in one shared sorted map, while unmodified values
 * are read lazily from supplier callbacks. field(...) returns a view over that map. PropertyImpl
 * falls back to its supplier until a value is set. MapPropertyImpl merges per-key changes with the
 * previous map, or ignores the previous map after a whole-map replacement. Views created with the
 * same name share one entry.
 */
package com.sap.cds.services.impl.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class ModifiedValues {

	/**
	 * Keyed by property name; a key present with a null value still counts as modified, because
	 * isModified checks containsKey.
	 */
	private final Map<String, Object> modifiedValues = new TreeMap<>();

	public <T> Property<T> field(String name, Supplier<T> prevValue) {
		return new PropertyImpl<>(name, prevValue);
	}

	class PropertyImpl<T> implements Property<T> {
		final String name;
		final Supplier<T> prevValue;

		PropertyImpl(String name, Supplier<T> prevValue) {
			this.name = name;
			this.prevValue = prevValue;
		}

		@Override
		public T getValue() {
			// Checks isModified rather than testing for null, so a value explicitly set to null is
			// returned as null instead of the previous value.
			if (isModified()) {
				return getModifiedValue();
			}
			return prevValue.get();
		}

		@Override
		public T getModifiedValue() {
			// Unchecked cast; it holds only while each name is used with a single type.
			return (T) modifiedValues.get(name);
		}

		@Override
		public boolean isModified() {
			return modifiedValues.containsKey(name);
		}

		@Override
		public void modifyValue(T value) {
			modifiedValues.put(name, value);
		}

	}

	public <K, V> MapProperty<K, V> field(String name, Supplier<Map<K, V>> prevValue, Function<K, V> prevMapValue) {
		return new MapPropertyImpl<>(name, prevValue, prevMapValue);
	}

	class MapPropertyImpl<K, V> implements MapProperty<K, V> {
		final String name;
		final Supplier<Map<K, V>> prevValue;
		final Function<K, V> prevMapValue;
		/**
		 * Set only by modifyValue on this instance, so another MapPropertyImpl for the same name
		 * does not see it.
		 */
		boolean overridden;

		MapPropertyImpl(String name, Supplier<Map<K, V>> prevValue, Function<K, V> prevMapValue) {
			this.name = name;
			this.prevValue = prevValue;
			this.prevMapValue = prevMapValue;
		}

		@Override
		public V getMapValue(K key) {
			Map<K, V> modified = getModifiedValue();
			// containsKey lets a per-key modification to null hide the previous value for that
			// key.
			if (modified != null && modified.containsKey(key)) {
				return modified.get(key);
			}
			// After a whole-map replacement, keys missing from the new map read as null instead of
			// falling back to prevMapValue.
			if (overridden) {
				return null;
			}
			return prevMapValue.apply(key);
		}

		@Override
		public void modifyMapValue(K key, @Nullable V value) {
			Map<K, V> modified = getModifiedValue();
			// Also covers a whole map replaced with null: a fresh HashMap is stored, and only this
			// key is set in it.
			if (modified == null) {
				modified = new HashMap<>();
				modifiedValues.put(name, modified);
			}
			modified.put(key, value);
		}

		@Override
		public Map<K, V> getValue() {
			Map<K, V> modifiedMapValue = getModifiedValue();
			// Returns the replacement map unchanged, possibly null, and never merges it with the
			// previous map.
			if (overridden) {
				return modifiedMapValue;

			}
			// create empty map if no modified value exists
			if (modifiedMapValue == null) {
				modifiedMapValue = new TreeMap<>();
				// Storing the empty map makes isModified true from now on, even if nothing is ever
				// written to it.
				modifiedValues.put(name, modifiedMapValue);
			}
			// if no previous value exists return modified value
			Map<K, V> prevMap = prevValue.get();
			if (prevMap == null) {
				return modifiedMapValue;
			}
			// combine modified and previous value
			return new CombinedMap<>(modifiedMapValue, prevMap);
		}

		@Override
		public void modifyValue(@Nullable Map<K, V> mapValue) {
			modifiedValues.put(name, mapValue);
			overridden = true;
		}

		@Override
		public boolean isModified() {
			return modifiedValues.containsKey(name);
		}

		@Override
		public Map<K, V> getModifiedValue() {
			return (Map<K, V>) modifiedValues.get(name);
		}

	}

	public interface Property<T> {
		T getValue();
		T getModifiedValue();
		boolean isModified();
		void modifyValue(T value);
	}

	public interface MapProperty<K, V> extends Property<Map<K, V>> {
		V getMapValue(K key);
		void modifyMapValue(K key, V value);
	}

}
