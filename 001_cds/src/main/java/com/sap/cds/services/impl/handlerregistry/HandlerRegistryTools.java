/*
 * Scans an event handler class for @Before, @On and @After methods. registerClass walks the class
 * hierarchy, describe collects each method's phase annotations, and MethodHandler picks an
 * argument resolver for every parameter, infers missing events and the entities from those
 * resolvers, and verifies the method. The services are then looked up from @ServiceName. The
 * handler instance is requested once and every annotation of every method is registered on every
 * service, with the @HandlerOrder value when a ServiceSPI is available. bind wraps the method in a
 * Handler that resolves arguments from the event context, invokes the method reflectively and
 * feeds a non-null return value back into the context.
 */
package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.Phase;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.impl.handlerregistry.resolver.ArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.EventContextArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.PojoArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ResultReturnResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ReturnResolver;
import com.sap.cds.services.impl.utils.CdsServiceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the @Before, @On and @After methods of an event handler class on the services named by
 * its @ServiceName.
 */
public class HandlerRegistryTools {

	private static final Logger logger = LoggerFactory.getLogger(HandlerRegistryTools.class);

	private HandlerRegistryTools() {
	}

	/**
	 * Classes that are no EventHandler, are abstract or carry no @ServiceName are skipped. Every
	 * handler method is verified before the factory is asked once for the instance.
	 */
	public static <T> void registerClass(Class<T> handlerClass, Supplier<T> handlerFactory, ServiceCatalog serviceCatalog) {
		ServiceName serviceName = handlerClass.getAnnotation(ServiceName.class);
		if (!EventHandler.class.isAssignableFrom(handlerClass) || serviceName == null
				|| handlerClass.isInterface() || Modifier.isAbstract(handlerClass.getModifiers())) {
			logger.debug("Class {} is no event handler", handlerClass.getName());
			return;
		}

		List<MethodHandler> handlers = new ArrayList<>();
		Set<String> overridden = new HashSet<>();
		for (Class<?> c = handlerClass; c != null && c != Object.class; c = c.getSuperclass()) {
			// Each signature key is the name plus Arrays.toString of the parameter types, e.g.
			// "handle[interface com.sap.cds.services.EventContext]". Because && binds tighter than
			// ||, the skip below applies to synthetic methods and to non-private methods whose key
			// a subclass already added; private methods are described even when the key repeats.
			for (Method method : c.getDeclaredMethods()) {
				// a method overridden further down is called through the override only
				if (method.isSynthetic() || !overridden.add(method.getName() + Arrays.toString(method.getParameterTypes()))
						&& !Modifier.isPrivate(method.getModifiers())) {
					continue;
				}
				// describe returns null for methods without a phase annotation, which are simply
				// not handlers.
				HandlerDescriptor descriptor = describe(method);
				if (descriptor != null) {
					handlers.add(new MethodHandler(descriptor));
				}
			}
		}

		List<Service> services;
		// A value of "*" selects every service of the given type. Otherwise one named lookup is
		// done, and a missing service leaves the list empty.
		if ("*".equals(serviceName.value())) {
			services = serviceCatalog.getServices(serviceName.type()).collect(Collectors.toList());
		} else {
			Service service = serviceCatalog.getService(serviceName.type(), serviceName.value());
			services = service == null ? new ArrayList<>() : Arrays.asList(service);
		}
		// Returning here means the factory is never called when there is nothing to register.
		if (handlers.isEmpty() || services.isEmpty()) {
			logger.debug("No handler methods of class {} registered", handlerClass.getName());
			return;
		}

		// One instance serves all services and all methods, so any state it keeps is shared
		// between them.
		Object instance = handlerFactory.get();
		for (Service service : services) {
			// Without a ServiceSPI the fallback calls below take no order, so @HandlerOrder only
			// has an effect on the first branch.
			ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);
			for (MethodHandler handler : handlers) {
				Handler bound = handler.bind(instance);
				// A method with, say, both @Before and @After is registered twice with the same
				// bound Handler, each time with its own predicate.
				for (AnnotationDescriptor ad : handler.descriptor.getAnnotations()) {
					EventPredicate predicate = new AnnotationPredicate(ad.getEvents(), handler.entities);
					if (serviceSPI != null) {
						serviceSPI.registerHandler(ad.getPhase(), predicate, bound, handler.order);
					} else if (ad.getPhase() == Phase.BEFORE) {
						service.before(predicate, bound);
					} else if (ad.getPhase() == Phase.ON) {
						service.on(predicate, bound);
					} else {
						service.after(predicate, bound);
					}
					logger.debug("Registered {} handler '{}' for {} on service '{}'", ad.getPhase(), bound, predicate,
							service.getName());
				}
			}
		}
	}

	/**
	 * @return the descriptor of a method with phase annotations, its events taken from the
	 *         annotation or else from its parameters; null for any other method
	 */
	private static HandlerDescriptor describe(Method method) {
		// The descriptors are added in the fixed order Before, On, After, whatever order the
		// annotations are written in.
		List<AnnotationDescriptor> annotations = new ArrayList<>();
		Before before = method.getAnnotation(Before.class);
		if (before != null) {
			annotations.add(new AnnotationDescriptor(Phase.BEFORE, before.event()));
		}
		On on = method.getAnnotation(On.class);
		if (on != null) {
			annotations.add(new AnnotationDescriptor(Phase.ON, on.event()));
		}
		After after = method.getAnnotation(After.class);
		if (after != null) {
			annotations.add(new AnnotationDescriptor(Phase.AFTER, after.event()));
		}
		if (annotations.isEmpty()) {
			return null;
		}
		// Needed so that non-public and private handler methods can be invoked by bind later.
		method.setAccessible(true);
		return new HandlerDescriptor(method, annotations);
	}

	/**
	 * The predicate of one annotation: "*" matches any event or entity.
	 */
	private static class AnnotationPredicate implements EventPredicate {
		private final Set<String> events;
		private final Set<String> entities;

		AnnotationPredicate(String[] events, Set<String> entities) {
			// An empty event list matches any event. The LinkedHashSet keeps the declared order
			// for toString, e.g. events CREATE and UPDATE with entities {"*"} print as "event
			// 'CREATE', 'UPDATE' on entity '*'", and test("CREATE", "Books") is true.
			this.events = events.length == 0 ? Set.of("*") : new LinkedHashSet<>(Arrays.asList(events));
			this.entities = entities;
		}

		@Override
		public boolean test(String event, String entity) {
			return (events.contains("*") || events.contains(event)) && (entities.contains("*") || entities.contains(entity));
		}

		@Override
		public String toString() {
			return "event '" + String.join("', '", events) + "' on entity '" + String.join("', '", entities) + "'";
		}
	}

	/**
	 * A verified handler method with its resolvers.
	 */
	private static class MethodHandler {
		private final HandlerDescriptor descriptor;
		private final ArgumentResolver[] arguments;
		private final ReturnResolver returnResolver;
		private final Set<String> entities;
		private final int order;

		MethodHandler(HandlerDescriptor descriptor) {
			this.descriptor = descriptor;
			Method method = descriptor.getMethod();
			HandlerOrder handlerOrder = method.getAnnotation(HandlerOrder.class);
			// Without @HandlerOrder the order is 0.
			this.order = handlerOrder == null ? 0 : handlerOrder.value();

			Class<?>[] types = method.getParameterTypes();
			arguments = new ArgumentResolver[types.length];
			for (int i = 0; i < types.length; ++i) {
				// The EventContext resolver is tried first and the POJO resolver second; a
				// parameter neither accepts fails registration with a ServiceException.
				arguments[i] = EventContextArgumentResolver.createIfApplicable(types[i]);
				if (arguments[i] == null) {
					arguments[i] = PojoArgumentResolver.createIfApplicable(types[i], method.getGenericParameterTypes()[i]);
				}
				if (arguments[i] == null) {
					throw new ServiceException("Handler method '{}' of class '{}' has an argument of unsupported type '{}'",
							method.getName(), method.getDeclaringClass().getName(), types[i].getName());
				}
				// At this point the events are still as written in the annotation, possibly empty.
				// The loop below verifies every resolver again after those empty lists have been
				// filled.
				arguments[i].verifyOrThrow(descriptor);
			}
			// For a non-void method whose type ResultReturnResolver does not accept, the resolver
			// stays null and the return value is dropped at call time.
			returnResolver = method.getReturnType() == void.class ? null
					: ResultReturnResolver.createIfApplicable(method.getGenericReturnType());

			// Only annotations that name no events get the inferred ones; explicit events always
			// win. If no parameter gives a hint, the list stays empty and AnnotationPredicate then
			// matches any event.
			String[] events = hints(ArgumentResolver::indicateEvents);
			for (AnnotationDescriptor ad : descriptor.getAnnotations()) {
				if (ad.getEvents().length == 0) {
					ad.setEvents(events);
				}
			}
			for (ArgumentResolver argument : arguments) {
				argument.verifyOrThrow(descriptor);
			}
			if (returnResolver != null) {
				returnResolver.verifyOrThrow(descriptor);
			}
			String[] entityHints = hints(ArgumentResolver::indicateEntities);
			// The entities are the union of all parameter hints, or "*" when there are none. They
			// are shared by the predicates of all of the method's annotations.
			entities = entityHints.length == 0 ? Set.of("*") : new LinkedHashSet<>(Arrays.asList(entityHints));
		}

		/**
		 * The result is the union of all resolvers' hints in parameter order, without duplicates;
		 * resolvers that return null add nothing.
		 */
		private String[] hints(Function<ArgumentResolver, String[]> hint) {
			Set<String> hints = new LinkedHashSet<>();
			for (ArgumentResolver argument : arguments) {
				String[] values = hint.apply(argument);
				if (values != null) {
					hints.addAll(Arrays.asList(values));
				}
			}
			return hints.toArray(new String[0]);
		}

		Handler bind(Object instance) {
			Method method = descriptor.getMethod();
			return new Handler() {
				@Override
				public void process(EventContext context) {
					// The arguments are resolved anew for every event, in parameter order.
					Object[] args = new Object[arguments.length];
					for (int i = 0; i < args.length; ++i) {
						args[i] = arguments[i].resolve(context);
					}
					Object result;
					try {
						result = method.invoke(instance, args);
					} catch (InvocationTargetException e) {
						// the handler's own exception comes out as it was thrown
						if (e.getCause() instanceof RuntimeException) {
							throw (RuntimeException) e.getCause();
						}
						if (e.getCause() instanceof Error) {
							throw (Error) e.getCause();
						}
						// Checked exceptions thrown by the handler are wrapped in a
						// ServiceException.
						throw new ServiceException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new ServiceException(e);
					}
					// A null return leaves the context unchanged, as does a void method.
					if (returnResolver != null && result != null) {
						returnResolver.resolve(result, context);
					}
				}

				@Override
				public String toString() {
					// This text is what the registration debug log shows for the handler.
					return method.getDeclaringClass().getName() + "#" + method.getName();
				}
			};
		}
	}

}
