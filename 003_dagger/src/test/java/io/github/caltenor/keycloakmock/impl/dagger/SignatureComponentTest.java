/*
 * Checks that both ways of building SignatureComponent yield tokens signed with the keystore key
 * and labelled with its key id.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SignatureComponentTest {
  @Test
  void tokensAreSignedWithTheKeystoreKeyAndCarryTheKeyId() throws Exception {
    SignatureComponent component = DaggerSignatureComponent.create();
    // Built through the builder with an explicit KeyModule, to compare with create().
    SignatureComponent built = DaggerSignatureComponent.builder().keyModule(new KeyModule()).build();
    assertSame(component.keyStore(), component.keyStore());
    assertSame(component.tokenGenerator(), component.tokenGenerator());
    // The public key must be the certificate key stored under the key id alias.
    assertEquals(component.keyStore().getCertificate(component.keyId()).getPublicKey(), component.publicKey());
    assertEquals(SignatureAlgorithm.RS256, built.signatureAlgorithm());
    // A token from the builder-made component verifies with the other component's public key, so
    // both use the same key pair.
    Jws<Claims> jws = Jwts.parserBuilder().setSigningKey(component.publicKey()).build()
        .parseClaimsJws(built.tokenGenerator().getToken(Map.of("sub", "user")));
    // The JWT header carries the key id and RS256, and the claims pass through, e.g. sub "user".
    assertEquals(built.keyId(), jws.getHeader().getKeyId());
    assertEquals("RS256", jws.getHeader().getAlgorithm());
    assertEquals("user", jws.getBody().getSubject());
  }
}
