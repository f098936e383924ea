/*
 * Supplies a ResourceFileHandler by calling ServerModule.provideCookie1Handler. Several bindings
 * in this package share the ResourceFileHandler type, so the name qualifier recorded in the
 * metadata is what tells this one apart from the others.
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
public final class ServerModule_ProvideCookie1HandlerFactory implements Factory<ResourceFileHandler> {
  private final ServerModule module;

  public ServerModule_ProvideCookie1HandlerFactory(ServerModule module) {
    this.module = module;
  }

  @Override
  public ResourceFileHandler get() {
    return provideCookie1Handler(module);
  }

  public static ServerModule_ProvideCookie1HandlerFactory create(ServerModule module) {
    return new ServerModule_ProvideCookie1HandlerFactory(module);
  }

  public static ResourceFileHandler provideCookie1Handler(ServerModule instance) {
    // Every call asks the module again, and any sharing depends on how a component wraps this
    // factory; a null handler throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideCookie1Handler());
  }
}
