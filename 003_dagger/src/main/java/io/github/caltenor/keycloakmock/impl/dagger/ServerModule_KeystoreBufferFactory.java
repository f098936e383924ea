/*
 * Turns the KeyStore into a Vert.x Buffer through ServerModule.keystoreBuffer. The keystore
 * arrives through a provider and is resolved only when get() runs. The HTTP server options factory
 * consumes this buffer through a Lazy, so neither the buffer nor the keystore is produced unless
 * that options code asks for it.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.vertx.core.buffer.Buffer;

import java.security.KeyStore;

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
public final class ServerModule_KeystoreBufferFactory implements Factory<Buffer> {
  private final ServerModule module;

  private final Provider<KeyStore> keyStoreProvider;

  public ServerModule_KeystoreBufferFactory(ServerModule module,
      Provider<KeyStore> keyStoreProvider) {
    this.module = module;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public Buffer get() {
    // The keystore is taken from its provider at call time, not when this factory is built, which
    // lets the factory be created before the keystore exists.
    return keystoreBuffer(module, keyStoreProvider.get());
  }

  public static ServerModule_KeystoreBufferFactory create(ServerModule module,
      Provider<KeyStore> keyStoreProvider) {
    return new ServerModule_KeystoreBufferFactory(module, keyStoreProvider);
  }

  public static Buffer keystoreBuffer(ServerModule instance, KeyStore keyStore) {
    // A null buffer throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.keystoreBuffer(keyStore));
  }
}
