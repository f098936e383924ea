/*
 * Holds the resource list given at construction, stored as given; ServerModule hands it out as the
 * binding named resources.
 */
package io.github.caltenor.keycloakmock.api;

import java.util.List;

public final class ServerConfig {
  private final List<String> resources;

  public ServerConfig(List<String> resources) {
    this.resources = resources;
  }

  public List<String> getResources() {
    return resources;
  }
}
