/*
 * Checks how DefaultPropertiesProvider builds its configuration from a test YAML file and system
 * properties: which YAML document a profile selects, how system properties override YAML, the
 * defaults for unset fields, key matching, and failures. The provider helper sets the system
 * properties only around the constructor, and the later getProperty assertions still see those
 * values, so the provider must capture them while it is being constructed.
 */
package com.sap.cds.feature.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.feature.config.local.DefaultPropertiesProvider;
import com.sap.cds.feature.config.pojo.CdsProperties;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class PropertiesTest {

	/** A provider reading the test YAML with the given system properties (key, value, ...). */
	private static DefaultPropertiesProvider provider(String... properties) {
		System.setProperty("configFile", "properties-test.yaml");
		for (int i = 0; i < properties.length; i += 2) {
			System.setProperty(properties[i], properties[i + 1]);
		}
		// The finally clears every property even when the constructor throws, as it does in the
		// errors test, so no later test inherits them.
		try {
			return new DefaultPropertiesProvider();
		} finally {
			System.clearProperty("configFile");
			for (int i = 0; i < properties.length; i += 2) {
				System.clearProperty(properties[i]);
			}
		}
	}

	@Test
	public void profileDocumentOverriddenBySystemProperties() {
		// configProfile selects the cloud document, the gc interval overrides its YAML value, and
		// MY_LIMIT, in upper case with underscores, is found below as my.limit.
		PropertiesProvider provider = provider("configProfile", "cloud", "cds.drafts.gc.interval", "PT3H", "MY_LIMIT", "8");
		CdsProperties cds = provider.bindPropertyClass("cds", CdsProperties.class);
		assertEquals("cloud.json", cds.getModel().getCsnPath());
		assertEquals(Duration.ofMinutes(1), cds.getDrafts().getCancellationTimeout());
		assertEquals(Duration.ofHours(3), cds.getDrafts().getGc().getInterval());
		assertTrue(cds.getService("Books").getServe().isIgnore());
		// defaults of what the YAML doesn't set
		assertTrue(cds.getDrafts().getGc().isEnabled());
		assertEquals(1000, cds.getMultiTenancy().getSidecar().getCache().getMaxSize());
		assertNull(cds.getMultiTenancy().getSidecar().getUrl());

		// getProperty returns the raw string PT3H, not the parsed Duration; the second argument is
		// the fallback, which is what comes back when no key matches.
		assertEquals("PT3H", provider.getProperty("cds.drafts.gc.interval", "x"));
		// The typed form converts the string 8 to an Integer; 0 would only be the fallback.
		assertEquals(8, provider.getProperty("my.limit", Integer.class, 0));
		assertEquals("x", provider.getProperty("my.other", "x"));
		assertEquals(5, provider.getProperty("my.other", Integer.class, 5));

		// assertSame requires the static provider's binding of cds to be the very object that
		// Properties.getCds returns, not a fresh copy.
		assertSame(Properties.getCds(), Properties.getProvider().bindPropertyClass("cds", CdsProperties.class));
	}

	@Test
	public void documentChoiceAndKeys() {
		// without a profile the "default" document, a profile without document gives the defaults
		assertEquals("first.json", provider().bindPropertyClass("cds", CdsProperties.class).getModel().getCsnPath());
		PropertiesProvider none = provider("configProfile", "none");
		assertEquals("csn.json", none.bindPropertyClass("cds", CdsProperties.class).getModel().getCsnPath());
		assertNull(none.getProperty("my.limit"));

		// keys in any case, kebab-case or with underscores; lists are no single values
		PropertiesProvider cloud = provider("configProfile", "cloud", "CDS_MULTI-TENANCY_SIDECAR_REUSE-TOKEN", "true");
		assertTrue(cloud.bindPropertyClass("cds", CdsProperties.class).getMultiTenancy().getSidecar().getReuseToken());
		// Case is ignored: My.Limit finds my.limit, which the cloud document sets to 7, returned
		// as a string.
		assertEquals("7", cloud.getProperty("My.Limit"));
		assertNull(cloud.getProperty("my.names"));
	}

	@Test
	public void errors() {
		// An unparsable duration fails already in the constructor, wrapped in a message that names
		// the key.
		assertEquals("Failed to handle property cds.drafts.gc.interval",
				assertThrows(RuntimeException.class, () -> provider("cds.drafts.gc.interval", "soon")).getMessage());
		assertThrows(UnsupportedOperationException.class, () -> provider().bindPropertyClass("cds", Object.class));
		// A bad value does not fall back: cloud.json cannot parse as an Integer, so
		// NumberFormatException escapes instead of returning the default 0.
		assertThrows(NumberFormatException.class, () -> provider("configProfile", "cloud").getProperty("cds.model.csnPath", Integer.class, 0));
	}
}
