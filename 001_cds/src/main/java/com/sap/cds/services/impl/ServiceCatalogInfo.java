/*
 * Builds a diagnostic map of the services in the runtime's catalog, one entry per service name,
 * whose content grows with the requested level of detail. Each Info constant pairs an output key
 * with a value function and the lowest Details level at which it is included. info() applies every
 * constant whose level the request reaches and drops null values. setRuntime must be called first;
 * without a runtime the result is empty.
 */
package com.sap.cds.services.impl;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.info.CdsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class ServiceCatalogInfo implements CdsInfo {
	private CdsRuntime runtime;

	public enum Info {
		TYPE("type", service -> type(service), Details.LOW), 
		PROPERTIES("properties", service -> properties(service), Details.MEDIUM),
		HANDLERS("handlers", service -> handlers(service), Details.HIGH);

		String name;
		Function<Service, ?> valueFunc;
		Details minFlavor;
		
		Info(String name, Function<Service, ?> valueFunc, Details minFlavor) {
			this.name = name;
			this.valueFunc = valueFunc;
			this.minFlavor = minFlavor;
		}
		
		public String getName() {
			return this.name;
		}
	}
		
	@Override
	public String name() {
		return "services";
	}

	@Override
	public void setRuntime(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public Map<String, Object> info(Details flavor) {
		Map<String, Object> result = new HashMap<>();
		if (this.runtime != null) {
			ServiceCatalog catalog = this.runtime.getServiceCatalog();
			catalog.getServices().forEach( service -> {
				Map<String, Object> serviceMap = new HashMap<>();
				// Inclusion compares enum order, so a constant is used only when the requested
				// flavor is declared at or after its minFlavor in Details.
				Stream.of(Info.values())
				.filter(i -> flavor.compareTo(i.minFlavor) >= 0)
				.forEach(info -> {
					Object value = info.valueFunc.apply(service);
					if (value != null) {
						serviceMap.put(info.name, value);
					}
				});
				// A service gets an entry even when every value was null, in which case the entry
				// is an empty map.
				result.put(service.getName(), serviceMap);
			});
		}

		return result;
	}

	private static String type(Service service) {
		return service.getClass().getName();
	}
	
	private static Object properties(Service service) {
		// Picks a configured service entry whose name matches; when none is configured the result
		// is null and the properties key is dropped.
		return Properties.getCds().getServices().values().stream()
			.filter(srv -> service.getName().equals(srv.getName()))
			.findAny().orElse(null);
	}
	
	private static Map<String,Object> handlers(Service service) {
		ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);
		// Services without an SPI view report no handlers. Phases without registrations are left
		// out, and the LinkedHashMap keeps the Before, On, After order.
		if (serviceSPI != null) {
			Map<String,Object> handlers = new LinkedHashMap<>();
			
			List<HandlerDescription> beforeHandlers = createHandlerDescriptions(serviceSPI, Phase.BEFORE);
			if (!beforeHandlers.isEmpty()) {
				handlers.put(Before.class.getSimpleName(), beforeHandlers);
			}
			
			List<HandlerDescription> onHandlers = createHandlerDescriptions(serviceSPI, Phase.ON);
			if (!onHandlers.isEmpty()) {
				handlers.put(On.class.getSimpleName(), onHandlers);
			}
			
			List<HandlerDescription> afterHandlers = createHandlerDescriptions(serviceSPI, Phase.AFTER);
			if (!afterHandlers.isEmpty()) {
				handlers.put(After.class.getSimpleName(), afterHandlers);
			}
			
			return handlers;
		}
		
		return null;
	}

	/**
	 * Public fields carry the handler text and its predicate text into the output map.
	 */
	static class HandlerDescription {
		public String handler;
		public String predicate;
	}
	
	private static List<HandlerDescription> createHandlerDescriptions(ServiceSPI serviceSPI, Phase phase) {
		List<HandlerDescription> handlers = new ArrayList<HandlerDescription>();
		serviceSPI.registrations(phase).forEach(r -> {
			HandlerDescription description = new HandlerDescription();
			Handler handler = r.getHandler();
			description.handler = handler.toString();
			EventPredicate predicate = r.getEventPredicate();
			// The catch-all predicate gets a fixed readable text; any other predicate relies on
			// its toString.
			if (predicate == EventPredicate.ALL) {
				description.predicate = "event '*' on entity '*'";
			} else {
				description.predicate = r.getEventPredicate().toString();
			}
			
			handlers.add(description);
		});
		
		return handlers;
	}
	
}
