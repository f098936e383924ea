/*
 * Supplies a ResourceFileHandler from ServerModule.provideCookie2Handler. It shares its type with
 * the other handler factories here, so only its name qualifier keeps this binding distinct from
 * the first cookie handler and the rest.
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
public final class ServerModule_ProvideCookie2HandlerFactory implements Factory<ResourceFileHandler> {
  private final ServerModule module;

  public ServerModule_ProvideCookie2HandlerFactory(ServerModule module) {
    this.module = module;
  }

  @Override
  public ResourceFileHandler get() {
    return provideCookie2Handler(module);
  }

  public static ServerModule_ProvideCookie2HandlerFactory create(ServerModule module) {
    return new ServerModule_ProvideCookie2HandlerFactory(module);
  }

  public static ResourceFileHandler provideCookie2Handler(ServerModule instance) {
    // Calls the module on every invocation with no caching; a null result throws
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideCookie2Handler());
  }
}
