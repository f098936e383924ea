package com.sap.cds.services;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Representation of the context in which a CDS request is being processed.
 * 
 * Event contexts are created by the framework when events occur. The standard event contexts are introduced
 * by the respective service packages, such as com.sap.cds.services.cds.CdsReadEventContext.
 * It is not needed to explicitly construct instances. The framework provides instances of EventContext as
 * parameters for event handlers. New event contexts can be created with
 * <pre>
 * {@code CustomEventContext eventContext = CustomEventContext.create();
 *
 * dispatcher.emit(eventContext);
 * some.other(eventContext);}</pre>
 * 
 * In the example above, CustomEventContext refers to a custom event context interface. Such custom
 * event contexts must be annotated with com.sap.cds.services.EventName. The name can then be used 
 * for registered event handlers.
 */
@EventName("*")
public interface EventContext {

	/**
	 * Creates a new instance of event context for a given event name.
	 * 
	 * @param eventName the event name
	 * @param targetName the target name
	 * @return the new event context
	 */
	static EventContext create(String eventName, String targetName) {
		// Delegates to the factory resolved once through Cds4jServiceLoader. The concrete context
		// class comes from that implementation.
		return EventContextFactory.INSTANCE.create(eventName, targetName);
	}
	
	/**
	 * Creates a new instance of event context interface.
	 * 
	 * @param eventContextInterface event context interface derived from {@link EventContext}
	 * @param targetName the target name
	 * @return the new event context, cast to the given interface
	 */
	static <T extends EventContext> T create(Class<T> eventContextInterface, String targetName) {
		// The interface must carry an EventName annotation, or getAnnotation returns null and this
		// throws NullPointerException. The created context is then checked by as, which throws
		// ClassCastException if it does not implement the interface.
		return create(eventContextInterface.getAnnotation(EventName.class).value(), targetName).as(eventContextInterface);
	}

	/**
	 * @return the cdsRuntime
	 */
	CdsRuntime getCdsRuntime();

	/**
	 * @return the model
	 */
	CdsModel getModel();
	
	/**
	 * 
	 * @return The ServiceCatalog
	 */
	ServiceCatalog getServiceCatalog();

	/**
	 * @return The ParameterInfo object holding headers and query parameters
	 */
	ParameterInfo getParameterInfo();
	
	/**
	 * @return The UserInfo of the current user
	 */
	UserInfo getUserInfo();
	
	/**
	 * @return The Messages information for this context
	 */
	Messages getMessages();
	
	/**
	 * 
	 * @return The ChangeSetContext used in this request
	 */
	ChangeSetContext getChangeSetContext();
	
	/**
	 * Gets the service of the event context. The service is <code>null</code> for the events emited via {@link CdsRuntime}.
	 * @return The Service
	 */
	Service getService();
	
	String getEvent();
	
	CdsEntity getTarget();
	
	/**
	 * Checks and casts the dynamic type of an event context to a more specific event context interface.
	 * 
	 * @throws ClassCastException if the actual type of the event context is not assignable to the target type
	 * @return the cast event context
	 */
	<T extends EventContext> T as(Class<T> eventContextInterface);
	
	/**
	 * Untyped attribute store. Callers cast the result of get themselves.
	 */
	Object get(String attributeName);
	
	void put(String attributeName, Object value);
	
	void setCompleted();
	
	boolean isCompleted();

}
