/*
 * Checks that Version's long form is built as version (commit c @ t) from its own parts, and fixes
 * the expected name and vendor.
 */
package com.sellezo.rocker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionTest {
  @Test
  void longVersionAgreesWithVersionCommitAndTimestamp() {
    assertEquals(Version.getVersion() + " (commit " + Version.getCommit() + " @ " + Version.getTimestamp() + ")",
        Version.getLongVersion());
    assertEquals("rocker-runtime", Version.getName());
    assertEquals("com.sellezo", Version.getVendor());
  }
}
