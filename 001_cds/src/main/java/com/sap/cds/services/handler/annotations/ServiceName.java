package com.sap.cds.services.handler.annotations;

import com.sap.cds.services.Service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the service an event handler class is registered on. "*" stands for every service of the
 * given type.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceName {

	String value();

	Class<? extends Service> type() default Service.class;

}
