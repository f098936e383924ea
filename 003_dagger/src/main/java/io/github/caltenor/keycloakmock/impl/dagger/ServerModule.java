/*
 * Dagger module for the HTTP server's setup: the server options with optional TLS from the
 * keystore KeyModule loads, the resource list taken from ServerConfig, and four named handlers
 * that each serve one fixed classpath file. keystoreBuffer writes the KeyStore back into bytes
 * with KeyModule's password, and provideHttpServerOptions pulls that buffer only when https is
 * asked for. The @Named qualifiers let the four ResourceFileHandler singletons coexist, each name
 * picking one file.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

import io.github.caltenor.keycloakmock.api.ServerConfig;
import io.github.caltenor.keycloakmock.impl.UrlConfiguration;
import io.github.caltenor.keycloakmock.impl.handler.ResourceFileHandler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.PfxOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public class ServerModule {
  @Provides
  @Singleton
  Buffer keystoreBuffer(KeyStore keyStore) {
    // PfxOptions takes the keystore as bytes plus password, so the loaded store is written out
    // again in memory.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      keyStore.store(outputStream, KeyModule.KEYSTORE_PASSWORD.toCharArray());
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException("Failed to write keystore", e);
    }
    return Buffer.buffer(outputStream.toByteArray());
  }

  // The keystore buffer is only built when the URL configuration asks for https.
  @Provides
  @Singleton
  HttpServerOptions provideHttpServerOptions(UrlConfiguration defaultConfiguration,
      Lazy<Buffer> keyStoreBuffer) {
    HttpServerOptions options = new HttpServerOptions();
    // Any other protocol, or null, leaves plain HTTP options; calling equals on the literal makes
    // a null protocol safe to compare.
    if ("https".equals(defaultConfiguration.getProtocol())) {
      options.setSsl(true)
          .setKeyCertOptions(new PfxOptions().setValue(keyStoreBuffer.get())
              .setPassword(KeyModule.KEYSTORE_PASSWORD));
    }
    return options;
  }

  @Provides
  @Singleton
  @Named("resources")
  List<String> provideResources(ServerConfig serverConfig) {
    // Hands out the list held by ServerConfig itself, not a copy.
    return serverConfig.getResources();
  }

  @Provides
  @Singleton
  @Named("keycloakJs")
  ResourceFileHandler provideKeycloakJsHandler() {
    return new ResourceFileHandler("/keycloak.js");
  }

  @Provides
  @Singleton
  @Named("iframe")
  ResourceFileHandler provideIframeHandler() {
    return new ResourceFileHandler("/login-status-iframe.html");
  }

  @Provides
  @Singleton
  @Named("cookie1")
  ResourceFileHandler provideCookie1Handler() {
    return new ResourceFileHandler("/3p-cookies-step1.html");
  }

  @Provides
  @Singleton
  @Named("cookie2")
  ResourceFileHandler provideCookie2Handler() {
    return new ResourceFileHandler("/3p-cookies-step2.html");
  }
}
