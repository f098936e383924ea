/*
 * Singleton that turns a claims map into a signed compact JWT with the injected key, key id and
 * algorithm, which KeyModule provides as the keystore's private key, its alias and RS256. One
 * instance is shared, and getToken reads only the final fields, so calls don't depend on each
 * other.
 */
package io.github.caltenor.keycloakmock.impl;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class TokenGenerator {
  private final Key secretKey;

  private final String keyId;

  private final SignatureAlgorithm signatureAlgorithm;

  @Inject
  public TokenGenerator(Key secretKey, @Named("keyId") String keyId,
      SignatureAlgorithm signatureAlgorithm) {
    this.secretKey = secretKey;
    this.keyId = keyId;
    this.signatureAlgorithm = signatureAlgorithm;
  }

  // Signs the claims into a compact JWT whose header names the key id.
  public String getToken(Map<String, ?> claims) {
    // The kid header lets a verifier choose the public key that matches the signing key.
    return Jwts.builder()
        .setHeaderParam("kid", keyId)
        .setClaims(claims)
        .signWith(secretKey, signatureAlgorithm)
        .compact();
  }
}
