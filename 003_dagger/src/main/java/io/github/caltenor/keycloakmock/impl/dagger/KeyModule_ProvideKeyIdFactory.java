/*
 * Supplies the key id string by calling KeyModule.provideKeyId on every get(). The metadata marks
 * the binding as singleton-scoped and name-qualified, and the sharing comes from the caching
 * wrapper the component places around this factory.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class KeyModule_ProvideKeyIdFactory implements Factory<String> {
  private final KeyModule module;

  public KeyModule_ProvideKeyIdFactory(KeyModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideKeyId(module);
  }

  public static KeyModule_ProvideKeyIdFactory create(KeyModule module) {
    return new KeyModule_ProvideKeyIdFactory(module);
  }

  public static String provideKeyId(KeyModule instance) {
    // A null from the module method raises NullPointerException here instead of entering the
    // graph.
    return Preconditions.checkNotNullFromProvides(instance.provideKeyId());
  }
}
