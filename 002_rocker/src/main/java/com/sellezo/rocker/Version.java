/*
 * Holds fixed build metadata as string constants and hands each out through its own static getter,
 * so nothing is computed or changed at runtime.
 */
package com.sellezo.rocker;

/**
 * Build metadata of this library.
 */
public final class Version {
  static private final String COMMIT = "590399d1";
  static private final String TIMESTAMP = "2020-05-29T14:40:16.810Z";
  static private final String VERSION = "1.3.0";
  static private final String NAME = "rocker-runtime";
  static private final String VENDOR = "com.sellezo";
  /**
   * A separate literal, not built from the version, commit and timestamp fields, so editing any of
   * those leaves this string unchanged.
   */
  static private final String LONG_VERSION = "1.3.0 (commit 590399d1 @ 2020-05-29T14:40:16.810Z)";

  static public String getCommit() {
    return COMMIT;
  }

  static public String getVendor() {
    return VENDOR;
  }

  static public String getTimestamp() {
    return TIMESTAMP;
  }

  static public String getName() {
    return NAME;
  }

  static public String getVersion() {
    return VERSION;
  }

  static public String getLongVersion() {
    return LONG_VERSION;
  }
}
