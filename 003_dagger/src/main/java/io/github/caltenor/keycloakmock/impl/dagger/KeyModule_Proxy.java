/*
 * Offers a static way to build a KeyModule through its no-argument constructor, without going
 * through a component builder.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class KeyModule_Proxy {
  private KeyModule_Proxy() {
  }

  public static KeyModule newInstance() {
    return new KeyModule();
  }
}
