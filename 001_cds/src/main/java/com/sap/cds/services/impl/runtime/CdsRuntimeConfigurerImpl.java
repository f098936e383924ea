/*
 * Configures a CdsRuntimeImpl in phases that may only move forward: configurations and the model,
 * then services, then event handlers, then providers. Every configuring method first calls
 * checkPhase, which advances the current phase or rejects a call for an earlier one, and after
 * complete() rejects all calls. Configurations found by ServiceLoader or added by hand are called
 * back in list order with this configurer, so they can register services and handlers themselves.
 */
package com.sap.cds.services.impl.runtime;

import com.google.common.reflect.ClassPath;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.runtime.UserInfoProvider;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsRuntimeConfigurerImpl implements CdsRuntimeConfigurer {

	private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeConfigurerImpl.class);

	private final CdsRuntimeImpl runtime;

	/**
	 * Declaration order is the required call order because checkPhase compares ordinals; PROVIDERS
	 * comes last, so providers can only be added after handler registration.
	 */
	private enum ConfigurationPhase {
		CONFIGURATIONS, SERVICES, EVENTHANDLERS, PROVIDERS, COMPLETE;
	}

	private final List<CdsRuntimeConfiguration> configurations = new ArrayList<>();
	/**
	 * For example, after service(...) this is SERVICES, and a later configuration(...) fails
	 * because SERVICES has a higher ordinal than CONFIGURATIONS.
	 */
	private ConfigurationPhase current = ConfigurationPhase.CONFIGURATIONS;

	public CdsRuntimeConfigurerImpl() {
		this.runtime = new CdsRuntimeImpl();
		// ServiceLoader configurations are added while the phase is still CONFIGURATIONS, so they
		// come before any configuration added later by hand.
		ServiceLoader.load(CdsRuntimeConfiguration.class).iterator().forEachRemaining(this::configuration);
	}

	@Override
	public CdsRuntime getCdsRuntime() {
		return runtime;
	}

	@Override
	public CdsRuntimeConfigurer cdsModel() {
		checkPhase(ConfigurationPhase.CONFIGURATIONS);
		try {
			// Only an INVALID_CSN status leads to the fallback below; any other ServiceException
			// is rethrown.
			return cdsModel(Properties.getCds().getModel().getCsnPath());
		} catch (ServiceException e) {
			//default csn is not found and an empty model should be created
			if (e.getErrorStatus().equals(CdsErrorStatuses.INVALID_CSN)) {
				logger.debug("Failed to load default CDS model", e);
				logger.warn("Initialized empty CDS model, because default CDS model could not be loaded");
				// The cast selects the String overload, which loads a model from a null path.
				return cdsModel((String)null);
			}
			throw e;
		}
	}

	@Override
	public CdsRuntimeConfigurer cdsModel(String csnPath) {
		checkPhase(ConfigurationPhase.CONFIGURATIONS);
		runtime.setCdsModel(csnPath);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer cdsModel(CdsModel model) {
		checkPhase(ConfigurationPhase.CONFIGURATIONS);
		runtime.setCdsModel(model);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer configuration(CdsRuntimeConfiguration configuration) {
		checkPhase(ConfigurationPhase.CONFIGURATIONS);
		configurations.add(configuration);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer provider(CdsModelProvider provider) {
		checkPhase(ConfigurationPhase.PROVIDERS);
		// Providers form a chain: the new one is handed the current provider as its predecessor
		// and then replaces it, so the runtime calls the latest one, which can reach the earlier
		// ones.
		provider.setPrevious(runtime.getCdsModelProvider());
		runtime.setCdsModelProvider(provider);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer provider(UserInfoProvider provider) {
		checkPhase(ConfigurationPhase.PROVIDERS);
		provider.setPrevious(runtime.getUserInfoProvider());
		runtime.setUserInfoProvider(provider);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer provider(ParameterInfoProvider provider) {
		checkPhase(ConfigurationPhase.PROVIDERS);
		provider.setPrevious(runtime.getParameterInfoProvider());
		runtime.setParameterInfoProvider(provider);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer serviceConfigurations() {
		checkPhase(ConfigurationPhase.SERVICES);
		// The callbacks run in the SERVICES phase, so their calls to service(...) pass checkPhase.
		configurations.forEach(c -> c.services(this));
		return this;
	}

	@Override
	public CdsRuntimeConfigurer service(Service service) {
		checkPhase(ConfigurationPhase.SERVICES);
		runtime.registerService(service);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer eventHandlerConfigurations() {
		checkPhase(ConfigurationPhase.EVENTHANDLERS);
		configurations.forEach(c -> c.eventHandlers(this));
		return this;
	}

	@Override
	public CdsRuntimeConfigurer eventHandler(Object handler) {
		checkPhase(ConfigurationPhase.EVENTHANDLERS);
		// The raw cast uses the instance's runtime class as the handler type; the supplier always
		// returns this same instance.
		return eventHandler((Class) handler.getClass(), () -> handler);
	}

	@Override
	public <T> CdsRuntimeConfigurer eventHandler(Class<T> handlerClass, Supplier<T> handlerFactory) {
		checkPhase(ConfigurationPhase.EVENTHANDLERS);
		runtime.registerEventHandler(handlerClass, handlerFactory);
		return this;
	}

	@Override
	public CdsRuntimeConfigurer packageScan(String packageName) throws IOException {
		checkPhase(ConfigurationPhase.EVENTHANDLERS);

		// checkPhase has already run, so an empty name still advances the phase to EVENTHANDLERS.
		if (StringUtils.isEmpty(packageName)) {
			return this;
		}

		MethodHandles.Lookup lookup = MethodHandles.lookup();
		MethodType mt = MethodType.methodType(void.class);
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();

		ClassPath classpath = ClassPath.from(classloader);
		for (ClassPath.ClassInfo classInfo : classpath.getAllClasses()) {
			// This is a plain prefix test, so com.foo also matches classes in com.foobar.
			if (!classInfo.getName().startsWith(packageName)) {
				continue;
			}

			try {
				Class<?> testClass = Class.forName(classInfo.getName());

				// Try defaultConstructor
				MethodHandle defaultCtor = lookup.findConstructor(testClass, mt);
				// Each call invokes the constructor anew; any Throwable from it becomes a
				// HANDLER_FAILED error naming the class.
				Supplier<?> supplier = () -> {
					try {
						return defaultCtor.invoke();
					} catch (Throwable invocationException) {
						throw new ErrorStatusException(CdsErrorStatuses.HANDLER_FAILED, testClass.getName(), invocationException);
					}
				};
				logger.info("Found potential Event Handler class {}", testClass.getName());

				// Every matching class with an accessible no-argument constructor is passed to
				// eventHandler, whether or not it has handler methods; classes that fail to load
				// or lack such a constructor are skipped by the catch below.
				eventHandler((Class) testClass, supplier);
			} catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException e) {
				// ignore
			}
		}

		return this;
	}

	@Override
	public CdsRuntime complete() {
		// There is no phase check here, so complete() may be repeated; afterwards each
		// phase-checked method throws CONFIGURER_COMPLETED.
		this.current = ConfigurationPhase.COMPLETE;
		return runtime;
	}

	private void checkPhase(ConfigurationPhase phase) {
		if (current == ConfigurationPhase.COMPLETE) {
			throw new ErrorStatusException(CdsErrorStatuses.CONFIGURER_COMPLETED);
		}
		// A move backward fails with both phase names; an equal or later phase becomes the current
		// one.
		if (current.ordinal() > phase.ordinal()) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CONFIGURATION_PHASE, phase.name(), current.name());
		}
		this.current = phase;
	}

}
