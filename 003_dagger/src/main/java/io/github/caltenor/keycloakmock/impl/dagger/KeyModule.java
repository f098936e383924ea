/*
 * Dagger module that loads the PKCS12 keystore resource once and derives from it the signing key,
 * the public key, the key id and the signature algorithm. Both key providers take the KeyStore as
 * a parameter, so the keystore is loaded before either key is read. Load and read failures become
 * IllegalStateException, and every binding is a singleton.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.Module;
import dagger.Provides;

import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The signing key is the one RSA key pair of the keystore resource, stored under the alias that
 * also serves as key id.
 */
@Module
public class KeyModule {
  /**
   * Package-visible so ServerModule can write the keystore back out and open it for TLS with the
   * same password.
   */
  static final String KEYSTORE_PASSWORD = "password";

  private static final String KEY_ID = "keyid";

  @Provides
  @Singleton
  KeyStore provideKeystore() {
    // try-with-resources closes the stream once the store is loaded, whether loading succeeds or
    // fails.
    try (InputStream keystoreStream = KeyModule.class.getResourceAsStream("/keystore.p12")) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(keystoreStream, KEYSTORE_PASSWORD.toCharArray());
      return keyStore;
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException("Failed to load keystore", e);
    }
  }

  @Provides
  @Singleton
  PublicKey providePublicKey(KeyStore keyStore) {
    try {
      return keyStore.getCertificate(KEY_ID).getPublicKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Failed to read public key", e);
    }
  }

  @Provides
  @Singleton
  @Named("keyId")
  String provideKeyId() {
    return KEY_ID;
  }

  @Provides
  @Singleton
  SignatureAlgorithm provideSignatureAlgorithm() {
    // RS256 matches the RSA key pair stored under KEY_ID.
    return SignatureAlgorithm.RS256;
  }

  @Provides
  @Singleton
  Key provideSecretKey(KeyStore keyStore) {
    try {
      // The private key is protected by the same password as the store.
      return keyStore.getKey(KEY_ID, KEYSTORE_PASSWORD.toCharArray());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Failed to read private key", e);
    }
  }
}
