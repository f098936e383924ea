/*
 * Creates a Groovy extension module whose meta methods come from a MetaInfExtensionModule built
 * from properties set in code, naming the HealthChecks adapter as the instance extension class;
 * getMetaMethods forwards to that delegate.
 */
package io.vertx.groovy.ext.healthchecks;

import groovy.lang.MetaMethod;

import java.util.List;
import java.util.Properties;

import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.m12n.MetaInfExtensionModule;

public class VertxExtensionModule extends ExtensionModule {
  private static final String extensionClasses = "io.vertx.groovy.ext.healthchecks.HealthChecks_GroovyExtension";
  private static final String staticExtensionClasses = "";
  private final ExtensionModule delegate;
  public VertxExtensionModule() {
    super("io.vertx.ext.healthchecks", "3.5.0");
    Properties props = new Properties();
    props.put("moduleName", "io.vertx.ext.healthchecks");
    props.put("moduleVersion", "3.5.0");
    props.put("extensionClasses", extensionClasses);
    props.put("staticExtensionClasses", staticExtensionClasses);
    // Using this class's own loader lets the delegate resolve the named extension class beside it.
    delegate = MetaInfExtensionModule.newModule(props, getClass().getClassLoader());
  }
  @Override
  public List<MetaMethod> getMetaMethods() {
    return delegate.getMetaMethods();
  }
}
