/*
 * Builds the Vert.x HttpServerOptions from a UrlConfiguration and the keystore buffer via
 * ServerModule.provideHttpServerOptions. The configuration is resolved eagerly on each get(),
 * while the buffer is wrapped in a Lazy. The keystore buffer, and through it the keystore, is
 * therefore only produced if the module method calls get() on that Lazy.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.github.caltenor.keycloakmock.impl.UrlConfiguration;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerOptions;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class ServerModule_ProvideHttpServerOptionsFactory implements Factory<HttpServerOptions> {
  private final ServerModule module;

  // Resolved on every call to get(), so it must be obtainable whenever options are requested.
  private final Provider<UrlConfiguration> defaultConfigurationProvider;

  // Never called directly here; it is handed to DoubleCheck.lazy so resolution is deferred.
  private final Provider<Buffer> keyStoreBufferProvider;

  public ServerModule_ProvideHttpServerOptionsFactory(ServerModule module,
      Provider<UrlConfiguration> defaultConfigurationProvider,
      Provider<Buffer> keyStoreBufferProvider) {
    this.module = module;
    this.defaultConfigurationProvider = defaultConfigurationProvider;
    this.keyStoreBufferProvider = keyStoreBufferProvider;
  }

  @Override
  public HttpServerOptions get() {
    // A new Lazy is created on each call, so its memoizing covers repeated gets within that one
    // module call; sharing across calls relies on the underlying provider caching.
    return provideHttpServerOptions(module, defaultConfigurationProvider.get(), DoubleCheck.lazy(keyStoreBufferProvider));
  }

  public static ServerModule_ProvideHttpServerOptionsFactory create(ServerModule module,
      Provider<UrlConfiguration> defaultConfigurationProvider,
      Provider<Buffer> keyStoreBufferProvider) {
    return new ServerModule_ProvideHttpServerOptionsFactory(module, defaultConfigurationProvider, keyStoreBufferProvider);
  }

  public static HttpServerOptions provideHttpServerOptions(ServerModule instance,
      UrlConfiguration defaultConfiguration, Lazy<Buffer> keyStoreBuffer) {
    // A null options object throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideHttpServerOptions(defaultConfiguration, keyStoreBuffer));
  }
}
