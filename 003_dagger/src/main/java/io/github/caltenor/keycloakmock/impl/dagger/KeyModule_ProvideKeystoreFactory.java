/*
 * Supplies the KeyStore by delegating to KeyModule.provideKeystore. The public-key and secret-key
 * factories consume this keystore through a provider, and the component caches it so all of them
 * see one instance.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.security.KeyStore;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class KeyModule_ProvideKeystoreFactory implements Factory<KeyStore> {
  private final KeyModule module;

  public KeyModule_ProvideKeystoreFactory(KeyModule module) {
    this.module = module;
  }

  @Override
  public KeyStore get() {
    // No caching here: every call invokes the module method again, so reuse depends on the
    // DoubleCheck wrapper in the component.
    return provideKeystore(module);
  }

  public static KeyModule_ProvideKeystoreFactory create(KeyModule module) {
    return new KeyModule_ProvideKeystoreFactory(module);
  }

  public static KeyStore provideKeystore(KeyModule instance) {
    // Rejects a null keystore with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideKeystore());
  }
}
