/*
 * Dagger component over KeyModule that hands out the keystore, its public key, the key id, the
 * signature algorithm and a token generator; repeated calls return the same keystore and
 * generator, as the test checks.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.Component;

import io.github.caltenor.keycloakmock.impl.TokenGenerator;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyStore;
import java.security.PublicKey;

import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
@Component(modules = KeyModule.class)
public interface SignatureComponent {
  KeyStore keyStore();

  PublicKey publicKey();

  @Named("keyId")
  String keyId();

  SignatureAlgorithm signatureAlgorithm();

  TokenGenerator tokenGenerator();
}
