package io.vertx.groovy.ext.healthchecks;

import java.util.Properties;

import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.m12n.PropertiesModuleFactory;

/**
 * Named by the {@code moduleFactory} key of this module's META-INF descriptor, so that Groovy loads
 * {@link VertxExtensionModule} for it.
 */
public class VertxExtensionModuleFactory extends PropertiesModuleFactory {
  @Override
  public ExtensionModule newModule(Properties properties, ClassLoader classLoader) {
    return new VertxExtensionModule();
  }
}
