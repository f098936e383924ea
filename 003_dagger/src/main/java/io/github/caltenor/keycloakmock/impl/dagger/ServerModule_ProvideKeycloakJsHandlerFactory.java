/*
 * Supplies the ResourceFileHandler returned by ServerModule.provideKeycloakJsHandler. It is one of
 * several handler bindings of the same type, told apart only by the name qualifier recorded in the
 * metadata, so an injection point must use the matching name.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.github.caltenor.keycloakmock.impl.handler.ResourceFileHandler;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "PMD.UnusePrivateField",
    "deprecation"
})
public final class ServerModule_ProvideKeycloakJsHandlerFactory implements Factory<ResourceFileHandler> {
  private final ServerModule module;

  public ServerModule_ProvideKeycloakJsHandlerFactory(ServerModule module) {
    this.module = module;
  }

  @Override
  public ResourceFileHandler get() {
    return provideKeycloakJsHandler(module);
  }

  public static ServerModule_ProvideKeycloakJsHandlerFactory create(ServerModule module) {
    return new ServerModule_ProvideKeycloakJsHandlerFactory(module);
  }

  public static ResourceFileHandler provideKeycloakJsHandler(ServerModule instance) {
    // There is no caching at this level, so every call runs the module method; a null handler
    // throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideKeycloakJsHandler());
  }
}
