/*
 * Builder for a CdsRuntime, obtained through create(); the model, providers, services and event
 * handlers are registered by chained calls, and complete() yields the configured runtime.
 */
package com.sap.cds.services.runtime;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.Service;

import java.io.IOException;
import java.util.function.Supplier;

public interface CdsRuntimeConfigurer {

    public static CdsRuntimeConfigurer create() {
        // The implementation is chosen by Cds4jServiceLoader, not by this interface.
        return Cds4jServiceLoader.load(CdsRuntimeConfigurer.class);
    }

    public CdsRuntime getCdsRuntime();

    public CdsRuntimeConfigurer cdsModel();

    public CdsRuntimeConfigurer cdsModel(String modelPath);

    public CdsRuntimeConfigurer cdsModel(CdsModel model);

    /**
     * The three provider overloads take model, user info and parameter info providers; each
     * provider interface has a setPrevious hook documented as set by the default runtime
     * configurer.
     */
    public CdsRuntimeConfigurer provider(CdsModelProvider provider);

    public CdsRuntimeConfigurer provider(UserInfoProvider provider);

    public CdsRuntimeConfigurer provider(ParameterInfoProvider provider);

    public CdsRuntimeConfigurer configuration(CdsRuntimeConfiguration configuration);

    public CdsRuntimeConfigurer serviceConfigurations();

    public CdsRuntimeConfigurer service(Service service);

    public CdsRuntimeConfigurer eventHandlerConfigurations();

    public CdsRuntimeConfigurer eventHandler(Object eventHandlerObject);

    public <T> CdsRuntimeConfigurer eventHandler(Class<T> recognizedTypeInModel, Supplier<T> eventHandlerObject);

    public CdsRuntimeConfigurer packageScan(String packagePath) throws IOException;

    public CdsRuntime complete();
}
