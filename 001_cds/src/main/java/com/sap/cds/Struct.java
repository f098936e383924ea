package com.sap.cds;

import java.util.Map;

/**
 * Typed access to data held in maps.
 */
public interface Struct {

	/**
	 * Gives access to the map through an interface: {@code Struct.access(map).as(Book.class)}.
	 */
	static MapAccessor access(Map<String, Object> data) {
		return new MapAccessor(data);
	}

	/**
	 * Reads and writes the map given to {@link Struct#access(Map)}.
	 */
	final class MapAccessor {

		private static final ProxyFactory FACTORY = Cds4jServiceLoader.load(ProxyFactory.class);

		private final Map<String, Object> data;

		private MapAccessor(Map<String, Object> data) {
			this.data = data;
		}

		/**
		 * Returns a proxy of the interface whose getters and setters read and write the map.
		 */
		public <T> T as(Class<T> type) {
			return FACTORY.proxy(data, type);
		}
	}

	interface ProxyFactory {
		<T> T proxy(Map<String, Object> data, Class<T> proxyInterface);
	}
}
