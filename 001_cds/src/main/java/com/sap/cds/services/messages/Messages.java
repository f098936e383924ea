/*
 * Creates info, success, warning and error messages from a text and arguments, returning each for
 * chaining; stream() lists messages.
 */
package com.sap.cds.services.messages;

import java.util.stream.Stream;

public interface Messages {
	
	
	Message info(String message, Object... args);
	
	Message success(String message, Object... args);

	Message warn(String message, Object... args);

	Message error(String message, Object... args);

	Stream<Message> stream();
	
	
	


}
