/*
 * Describes a user-facing message with a code, text, severity, optional long-text link and a
 * target. The fluent setters return a Message, so calls can be chained. The target variants name
 * the entity either as a string or as a typed StructuredType interface, optionally with a prefix
 * and a key predicate function.
 */
package com.sap.cds.services.messages;

import com.sap.cds.ql.StructuredType;

import java.util.function.Function;

public interface Message {

	enum Severity {
	    /**
	     * Overall operation was successful. e.g createEntity
	     */
	    SUCCESS(1),
	    
	    /**
	     * Operation was neither successful nor unsuccessful but can carry a message, e.g. Information message after getEntry.
	     */
	    INFO(2),
	    
	    WARNING(3),
	    
	    /**
	     * Planned action failed.
	     */
	    ERROR(4);
		
		
        /**
         * Gives each severity a number that rises with severity, from SUCCESS at 1 to ERROR at 4.
         */
        private final int numericSeverity;
        
        private Severity(int numericSeverity){
        	this.numericSeverity = numericSeverity;
        }
		
		public int getNumericSeverity() {
			return numericSeverity;
		}
	}
	
	String getCode();
	String getMessage();
	
	MessageTarget getTarget();
	
	String getLongTextUrl();
	
	Severity getSeverity();
	
	/**
	 * Fluent setter: returns a Message so further setters can be chained.
	 */
	Message longTextUrl(String longTextUrl);
	
	Message code(String code);

	Message target(String targetEntityName);
	Message target(String targetEntityName, Function<StructuredType<?>, Object> keyPredicate);
	Message target(String prefix, String targetEntityName, Function<StructuredType<?>, Object> keyPredicate);

	<E extends StructuredType<E>> Message target(Class<E> entityInterface, Function<E, Object> keyPredicate);

	<E extends StructuredType<E>> Message target(String prefix, Class<E> entityInterface, Function<E, Object> keyPredicate);

	


}
