/*
 * Produces the signing Key by resolving the KeyStore from its provider and passing it to
 * KeyModule.provideSecretKey. In the component this key has no direct accessor and is consumed
 * only by the token generator, which receives it through a caching provider built around this
 * factory.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.security.Key;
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
public final class KeyModule_ProvideSecretKeyFactory implements Factory<Key> {
  private final KeyModule module;

  private final Provider<KeyStore> keyStoreProvider;

  public KeyModule_ProvideSecretKeyFactory(KeyModule module,
      Provider<KeyStore> keyStoreProvider) {
    this.module = module;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public Key get() {
    // Resolves the keystore on every call; reuse of one keystore comes from the caching provider
    // the component supplies.
    return provideSecretKey(module, keyStoreProvider.get());
  }

  public static KeyModule_ProvideSecretKeyFactory create(KeyModule module,
      Provider<KeyStore> keyStoreProvider) {
    return new KeyModule_ProvideSecretKeyFactory(module, keyStoreProvider);
  }

  public static Key provideSecretKey(KeyModule instance, KeyStore keyStore) {
    // A null key from the module method throws NullPointerException instead of reaching the token
    // generator.
    return Preconditions.checkNotNullFromProvides(instance.provideSecretKey(keyStore));
  }
}
