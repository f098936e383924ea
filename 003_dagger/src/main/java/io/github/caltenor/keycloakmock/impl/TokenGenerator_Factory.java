/*
 * Dagger factory for TokenGenerator: it holds one provider per constructor argument and builds a
 * new TokenGenerator from their current values on each get. get itself caches nothing, so the
 * Singleton scope named in the metadata is enforced by whatever wraps this factory. create builds
 * the factory from providers, while newInstance builds a generator from ready values.
 */
package io.github.caltenor.keycloakmock.impl;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;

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
public final class TokenGenerator_Factory implements Factory<TokenGenerator> {
  private final Provider<Key> secretKeyProvider;

  // Supplies the string bound under the name keyId.
  private final Provider<String> keyIdProvider;

  private final Provider<SignatureAlgorithm> signatureAlgorithmProvider;

  public TokenGenerator_Factory(Provider<Key> secretKeyProvider, Provider<String> keyIdProvider,
      Provider<SignatureAlgorithm> signatureAlgorithmProvider) {
    this.secretKeyProvider = secretKeyProvider;
    this.keyIdProvider = keyIdProvider;
    this.signatureAlgorithmProvider = signatureAlgorithmProvider;
  }

  @Override
  public TokenGenerator get() {
    // Each call fetches all three values again, so repeated calls give separate instances unless
    // the factory is wrapped.
    return newInstance(secretKeyProvider.get(), keyIdProvider.get(), signatureAlgorithmProvider.get());
  }

  public static TokenGenerator_Factory create(Provider<Key> secretKeyProvider,
      Provider<String> keyIdProvider, Provider<SignatureAlgorithm> signatureAlgorithmProvider) {
    return new TokenGenerator_Factory(secretKeyProvider, keyIdProvider, signatureAlgorithmProvider);
  }

  // Static route that both get and callers with ready values use, so construction happens in one
  // place.
  public static TokenGenerator newInstance(Key secretKey, String keyId,
      SignatureAlgorithm signatureAlgorithm) {
    return new TokenGenerator(secretKey, keyId, signatureAlgorithm);
  }
}
