/*
 * Checks how the platform environment reads the application name and id and the service bindings
 * from VCAP_APPLICATION and VCAP_SERVICES, and which bindings XsuaaUtils picks. Each case runs Job
 * through Isolated, which sets the values as system properties and loads the classes afresh,
 * because PlatformEnvironment.INSTANCE is static and would otherwise keep whatever an earlier test
 * read. Job flattens everything into four strings so that the assertions can compare plain values.
 */
package com.sap.cds.feature.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cds.feature.Isolated;
import com.sap.cds.services.utils.XsuaaUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class PlatformTest {

	/**
	 * Two xsuaa bindings, only the first with a plan and credentials, and one hana binding with a
	 * label and two tags.
	 */
	private static final String SERVICES = "{\"xsuaa\":[{\"name\":\"uaa1\",\"plan\":\"application\",\"tags\":[\"xsuaa\"],"
			+ "\"credentials\":{\"clientid\":\"c1\"}},{\"name\":\"uaa2\",\"tags\":[\"xsuaa\"]}],"
			+ "\"hana\":[{\"name\":\"db\",\"label\":\"hana\",\"tags\":[\"hana\",\"database\"]}]}";

	/** Application name and id, the bindings and the xsuaa bindings, as seen in a new class loader. */
	public static class Job implements Callable<List<String>> {
		@Override
		public List<String> call() {
			ApplicationProperties application = PlatformEnvironment.INSTANCE.getApplicationProperties();
			// Each binding becomes service:instance:plan:label followed by its tags and
			// credentials, with absent parts printed as null; sorting makes the result independent
			// of the order in VCAP_SERVICES.
			return Arrays.asList(application.getApplicationName(), application.getApplicationId(),
					PlatformEnvironment.INSTANCE.getServiceBindings()
							.map(b -> b.getService() + ":" + b.getServiceInstanceName() + ":" + b.getServicePlan() + ":"
									+ b.getLabel() + b.getTags() + b.getCredentials())
							.sorted().collect(Collectors.joining(" ")),
					XsuaaUtils.getXsuaaServiceBindings().stream().map(ServiceBinding::getServiceInstanceName)
							.collect(Collectors.joining(" ")));
		}
	}

	@Test
	public void applicationAndBindingsFromTheEnvironment() throws Exception {
		// The service comes from the JSON key, xsuaa or hana; uaa2 has no plan or credentials, so
		// it shows null and {}.
		assertEquals(Arrays.asList("bookshop", "a-1",
				"hana:db:null:hana[hana, database]{} xsuaa:uaa1:application:null[xsuaa]{clientid=c1} xsuaa:uaa2:null:null[xsuaa]{}",
				"uaa1 uaa2"), Isolated.run(Job.class, "VCAP_APPLICATION",
						"{\"application_name\":\"bookshop\",\"application_id\":\"a-1\"}", "VCAP_SERVICES", SERVICES));
	}

	@Test
	public void xsuaaOfTheConfiguredNameDefaultsAndErrors() throws Exception {
		// With a configured service name only that instance is kept, and UAA2 still selects uaa2,
		// so the names compare without case.
		assertEquals("uaa2", ((List<?>) Isolated.run(Job.class, "VCAP_SERVICES", SERVICES,
				"cds.security.xsuaa.serviceName", "UAA2")).get(3));
		// With nothing set, the name defaults to application, while the id and both binding lists
		// are empty.
		assertEquals(Arrays.asList("application", "", "", ""), Isolated.run(Job.class));
		// Truncated JSON fails with IllegalStateException, thrown while the job reads the
		// environment.
		assertEquals("Failed to parse VCAP_SERVICES",
				assertThrows(IllegalStateException.class, () -> Isolated.run(Job.class, "VCAP_SERVICES", "{\"xsuaa\":")).getMessage());
	}
}
