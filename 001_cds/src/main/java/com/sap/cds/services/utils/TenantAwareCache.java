package com.sap.cds.services.utils;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds one lazily created value per tenant. A value is created again when the tenant's model
 * changes.
 *
 * @param <T> the type of the cached values
 * @param <M> the type of the tenant's model
 */
public class TenantAwareCache<T, M> {

	private final Map<String, Entry<T, M>> cache = new HashMap<>();
	private final Supplier<T> factory;
	private final Supplier<String> tenant;
	private final Supplier<M> model;

	private TenantAwareCache(Supplier<T> factory, Supplier<String> tenant, Supplier<M> model) {
		this.factory = factory;
		this.tenant = tenant;
		this.model = model;
	}

	/**
	 * Tenant and model come from the current request context.
	 */
	public static <T> TenantAwareCache<T, CdsModel> create(Supplier<T> factory, CdsRuntime runtime) {
		return new TenantAwareCache<>(factory,
				() -> RequestContext.getCurrent(runtime).getUserInfo().getTenant(),
				() -> RequestContext.getCurrent(runtime).getModel());
	}

	public synchronized T findOrCreate() {
		String currentTenant = tenant.get();
		M currentModel = model.get();
		Entry<T, M> entry = cache.get(currentTenant);
		if (entry == null || entry.model != currentModel) {
			entry = new Entry<>(factory.get(), currentModel);
			cache.put(currentTenant, entry);
		}
		return entry.value;
	}

	private static class Entry<T, M> {
		private final T value;
		private final M model;

		private Entry(T value, M model) {
			this.value = value;
			this.model = model;
		}
	}

}
