/*
 * Hooks that get a configurer to add services or event handlers; both default to no-op.
 */
package com.sap.cds.services.runtime;

public interface CdsRuntimeConfiguration {

    default void services(CdsRuntimeConfigurer configurer) {
        // no-op
    }

    default void eventHandlers(CdsRuntimeConfigurer configurer) {
        // no-op
    }

}
