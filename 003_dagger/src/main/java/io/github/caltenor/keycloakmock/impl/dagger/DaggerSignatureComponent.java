/*
 * Wires the key material and token signing into one graph. A builder takes a KeyModule or falls
 * back to a new one, and the private implementation wraps each module factory in DoubleCheck so
 * every value is made on first request and reused afterwards. The keystore provider feeds both the
 * public-key and the secret-key providers. The token generator draws on the secret key, the key id
 * and the signature algorithm, so the first request for a token generator also loads the keystore.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.github.caltenor.keycloakmock.impl.TokenGenerator;
import io.github.caltenor.keycloakmock.impl.TokenGenerator_Factory;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class DaggerSignatureComponent {
  private DaggerSignatureComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static SignatureComponent create() {
    return new Builder().build();
  }

  // Holds one caching provider per binding; the secret key has no accessor of its own and is
  // reached only through the token generator.
  private static final class SignatureComponentImpl implements SignatureComponent {
    private final SignatureComponentImpl signatureComponentImpl;

    private Provider<KeyStore> provideKeystoreProvider;

    private Provider<PublicKey> providePublicKeyProvider;

    private Provider<String> provideKeyIdProvider;

    private Provider<SignatureAlgorithm> provideSignatureAlgorithmProvider;

    private Provider<Key> provideSecretKeyProvider;

    private Provider<TokenGenerator> tokenGeneratorProvider;

    private SignatureComponentImpl(KeyModule keyModuleParam) {
      this.signatureComponentImpl = this;
      initialize(keyModuleParam);
    }

    /**
     * Order matters: each factory captures the provider field's value when it is created, so the
     * keystore provider must be assigned before the public-key and secret-key factories are built,
     * or they would hold null.
     */
    private void initialize(final KeyModule keyModuleParam) {
      this.provideKeystoreProvider = DoubleCheck.provider(KeyModule_ProvideKeystoreFactory.create(keyModuleParam));
      this.providePublicKeyProvider = DoubleCheck.provider(KeyModule_ProvidePublicKeyFactory.create(keyModuleParam, provideKeystoreProvider));
      this.provideKeyIdProvider = DoubleCheck.provider(KeyModule_ProvideKeyIdFactory.create(keyModuleParam));
      this.provideSignatureAlgorithmProvider = DoubleCheck.provider(KeyModule_ProvideSignatureAlgorithmFactory.create(keyModuleParam));
      this.provideSecretKeyProvider = DoubleCheck.provider(KeyModule_ProvideSecretKeyFactory.create(keyModuleParam, provideKeystoreProvider));
      // Built last because it captures the secret key, key id and algorithm providers, all of
      // which must already be assigned.
      this.tokenGeneratorProvider = DoubleCheck.provider(TokenGenerator_Factory.create(provideSecretKeyProvider, provideKeyIdProvider, provideSignatureAlgorithmProvider));
    }

    @Override
    public KeyStore keyStore() {
      // The first call runs KeyModule.provideKeystore; later calls return the same cached
      // instance.
      return provideKeystoreProvider.get();
    }

    @Override
    public PublicKey publicKey() {
      return providePublicKeyProvider.get();
    }

    @Override
    public String keyId() {
      return provideKeyIdProvider.get();
    }

    @Override
    public SignatureAlgorithm signatureAlgorithm() {
      return provideSignatureAlgorithmProvider.get();
    }

    @Override
    public TokenGenerator tokenGenerator() {
      return tokenGeneratorProvider.get();
    }
  }

  public static final class Builder {
    /**
     * Stays null unless keyModule(...) is called; build() then substitutes a default module.
     */
    private KeyModule keyModule;

    private Builder() {
    }

    public Builder keyModule(KeyModule keyModule) {
      // Passing null fails at once with NullPointerException instead of silently falling back to
      // the default in build().
      this.keyModule = Preconditions.checkNotNull(keyModule);
      return this;
    }

    public SignatureComponent build() {
      if (keyModule == null) {
        this.keyModule = new KeyModule();
      }
      return new SignatureComponentImpl(keyModule);
    }
  }
}
