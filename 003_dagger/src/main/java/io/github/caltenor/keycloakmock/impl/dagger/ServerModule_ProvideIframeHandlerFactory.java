/*
 * Supplies a ResourceFileHandler by delegating to ServerModule.provideIframeHandler. Because the
 * cookie, iframe and script handlers all share one type, the name qualifier in the metadata is
 * what selects this binding at an injection point.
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
public final class ServerModule_ProvideIframeHandlerFactory implements Factory<ResourceFileHandler> {
  private final ServerModule module;

  public ServerModule_ProvideIframeHandlerFactory(ServerModule module) {
    this.module = module;
  }

  @Override
  public ResourceFileHandler get() {
    return provideIframeHandler(module);
  }

  public static ServerModule_ProvideIframeHandlerFactory create(ServerModule module) {
    return new ServerModule_ProvideIframeHandlerFactory(module);
  }

  public static ResourceFileHandler provideIframeHandler(ServerModule instance) {
    // Each call reaches the module afresh; a null handler raises NullPointerException rather than
    // being injected.
    return Preconditions.checkNotNullFromProvides(instance.provideIframeHandler());
  }
}
