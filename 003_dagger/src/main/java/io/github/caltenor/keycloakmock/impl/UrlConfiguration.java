/*
 * Holds the protocol chosen for the server; ServerModule turns on TLS only when it equals https.
 */
package io.github.caltenor.keycloakmock.impl;

public final class UrlConfiguration {
  private final String protocol;

  public UrlConfiguration(String protocol) {
    this.protocol = protocol;
  }

  public String getProtocol() {
    return protocol;
  }
}
