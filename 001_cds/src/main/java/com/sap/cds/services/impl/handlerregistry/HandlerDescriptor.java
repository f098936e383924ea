/*
 * Pairs a reflected handler method with its phase annotation descriptors. The list is held by
 * reference, so events that MethodHandler later fills into empty annotations are visible through
 * getAnnotations.
 */
package com.sap.cds.services.impl.handlerregistry;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A handler method with all of its phase annotations.
 */
public class HandlerDescriptor {

	private final Method method;
	private final List<AnnotationDescriptor> annotations;

	HandlerDescriptor(Method method, List<AnnotationDescriptor> annotations) {
		this.method = method;
		this.annotations = annotations;
	}

	public Method getMethod() {
		return method;
	}

	public String getMethodName() {
		return method.getName();
	}

	public List<AnnotationDescriptor> getAnnotations() {
		return annotations;
	}

}
