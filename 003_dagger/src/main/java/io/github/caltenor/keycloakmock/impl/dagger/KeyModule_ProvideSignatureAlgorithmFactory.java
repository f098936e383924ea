/*
 * Supplies the jjwt SignatureAlgorithm by calling KeyModule.provideSignatureAlgorithm, with no
 * other inputs. The component exposes the value directly and also feeds it to the token generator,
 * both through one caching provider, so both see the same algorithm.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.jsonwebtoken.SignatureAlgorithm;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class KeyModule_ProvideSignatureAlgorithmFactory implements Factory<SignatureAlgorithm> {
  private final KeyModule module;

  public KeyModule_ProvideSignatureAlgorithmFactory(KeyModule module) {
    this.module = module;
  }

  @Override
  public SignatureAlgorithm get() {
    // Calls the module every time; only the component's wrapper makes the result a single shared
    // value.
    return provideSignatureAlgorithm(module);
  }

  public static KeyModule_ProvideSignatureAlgorithmFactory create(KeyModule module) {
    return new KeyModule_ProvideSignatureAlgorithmFactory(module);
  }

  public static SignatureAlgorithm provideSignatureAlgorithm(KeyModule instance) {
    // A null algorithm throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideSignatureAlgorithm());
  }
}
