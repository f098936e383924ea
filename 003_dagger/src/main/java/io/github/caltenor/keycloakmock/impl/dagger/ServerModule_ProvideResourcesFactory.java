/*
 * Produces a name-qualified List of strings by passing the ServerConfig, taken from a provider, to
 * ServerModule.provideResources. Since the list depends on the server configuration, it reflects
 * whatever config the provider returns when get() is called.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.github.caltenor.keycloakmock.api.ServerConfig;

import java.util.List;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class ServerModule_ProvideResourcesFactory implements Factory<List<String>> {
  private final ServerModule module;

  private final Provider<ServerConfig> serverConfigProvider;

  public ServerModule_ProvideResourcesFactory(ServerModule module,
      Provider<ServerConfig> serverConfigProvider) {
    this.module = module;
    this.serverConfigProvider = serverConfigProvider;
  }

  @Override
  public List<String> get() {
    // The server config is fetched on each call rather than captured when the factory is built, so
    // the list is derived from the current config each time.
    return provideResources(module, serverConfigProvider.get());
  }

  public static ServerModule_ProvideResourcesFactory create(ServerModule module,
      Provider<ServerConfig> serverConfigProvider) {
    return new ServerModule_ProvideResourcesFactory(module, serverConfigProvider);
  }

  public static List<String> provideResources(ServerModule instance, ServerConfig serverConfig) {
    // A null list throws NullPointerException; an empty list passes through unchanged.
    return Preconditions.checkNotNullFromProvides(instance.provideResources(serverConfig));
  }
}
