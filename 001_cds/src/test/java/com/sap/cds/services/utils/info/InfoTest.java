/*
 * Checks the info output at different detail levels: the names of the loaded features from
 * FeaturesInfo, and the Maven and Git build properties from BuildInfo, where a higher Details
 * level returns more keys.
 */
package com.sap.cds.services.utils.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.services.impl.utils.BuildInfo;
import com.sap.cds.services.utils.info.CdsInfo.Details;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class InfoTest {

	@Test
	public void loadedFeatures() {
		// List equality compares element by element, so the order of the feature names matters
		// too.
		assertEquals(Arrays.asList("Default Properties Provider", "File-based Messaging Service"),
				new FeaturesInfo().info(Details.LOW));
	}

	@Test
	public void buildPropertiesByDetails() {
		BuildInfo.Maven maven = new BuildInfo.Maven();
		// LOW gives only the version; MEDIUM adds artifact, group and name; HIGH adds the build
		// time and the Java source and target levels.
		assertEquals(Map.of("version", "1.0.0"), maven.info(Details.LOW));
		assertEquals(Set.of("version", "artifact", "group", "name"), maven.info(Details.MEDIUM).keySet());
		Map<String, Object> high = maven.info(Details.HIGH);
		assertEquals(Set.of("version", "artifact", "group", "name", "time", "java.source", "java.target"), high.keySet());
		assertEquals("cds", high.get("artifact"));
		// Fails if any value still holds an unreplaced ${...} property placeholder.
		assertFalse(high.values().stream().anyMatch(v -> v.toString().contains("${")));
		// the build writes the checkout's commit
		assertTrue(new BuildInfo.Git().info(Details.LOW).get("commit.id").toString().matches("[0-9a-f]{40}"));
	}
}
