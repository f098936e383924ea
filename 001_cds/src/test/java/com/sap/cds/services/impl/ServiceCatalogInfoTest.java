/*
 * Checks what the service catalog info reports for a runtime holding one service: at medium detail
 * only each service's implementation type, keyed by service name, and at high detail also its
 * handlers grouped by phase. The runtime gets a single before handler for READ before the info
 * object is bound to it.
 */
package com.sap.cds.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.info.CdsInfo.Details;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class ServiceCatalogInfoTest {

	@Test
	public void servicesWithTheirHandlers() {
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create();
		ServiceImpl service = new ServiceImpl("CatalogService");
		service.before((event, entity) -> "READ".equals(event), context -> {});
		ServiceCatalogInfo info = new ServiceCatalogInfo();
		info.setRuntime(configurer.service(service).complete());

		assertEquals(Map.of("CatalogService", Map.of("type", ServiceImpl.class.getName())), info.info(Details.MEDIUM));
		@SuppressWarnings("unchecked")
		Map<String, List<ServiceCatalogInfo.HandlerDescription>> handlers = (Map<String, List<ServiceCatalogInfo.HandlerDescription>>)
				((Map<?, ?>) info.info(Details.HIGH).get("CatalogService")).get("handlers");
		// The On phase is listed although the test registered only a before handler; the entry
		// found there matches any event on any entity, as the predicate text checked below shows.
		assertEquals(Arrays.asList("Before", "On"), handlers.keySet().stream().collect(Collectors.toList()));
		assertEquals(1, handlers.get("Before").size());
		assertEquals("event '*' on entity '*'", handlers.get("On").get(0).predicate);
	}
}
