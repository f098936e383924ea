/*
 * Produces the PublicKey by first resolving the KeyStore from its provider and then handing it to
 * KeyModule.providePublicKey. Because the keystore is taken through a provider, it is only loaded
 * when a public key is actually requested. The singleton metadata is honoured by the component,
 * which wraps this factory in a caching provider.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.security.KeyStore;
import java.security.PublicKey;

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
public final class KeyModule_ProvidePublicKeyFactory implements Factory<PublicKey> {
  private final KeyModule module;

  private final Provider<KeyStore> keyStoreProvider;

  public KeyModule_ProvidePublicKeyFactory(KeyModule module,
      Provider<KeyStore> keyStoreProvider) {
    this.module = module;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public PublicKey get() {
    // The keystore is fetched on each call; in the component that provider caches, so every call
    // receives the same keystore.
    return providePublicKey(module, keyStoreProvider.get());
  }

  public static KeyModule_ProvidePublicKeyFactory create(KeyModule module,
      Provider<KeyStore> keyStoreProvider) {
    return new KeyModule_ProvidePublicKeyFactory(module, keyStoreProvider);
  }

  public static PublicKey providePublicKey(KeyModule instance, KeyStore keyStore) {
    // The static form lets callers that already hold a keystore skip the provider; a null key
    // throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.providePublicKey(keyStore));
  }
}
