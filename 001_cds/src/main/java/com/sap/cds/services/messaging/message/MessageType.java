package com.sap.cds.services.messaging.message;

/**
 * The format of the messages of a service, as named by the messaging type in the configuration or
 * in the service's annotation.
 */
public enum MessageType {
	CDS("cds"), JSON("json"), S4HANA("s4hana"), STRING("string");

	private final String type;

	MessageType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * @param type the type name, in any case
	 * @return the message type, or null for a null or unknown name
	 */
	public static MessageType getByType(String type) {
		for (MessageType messageType : values()) {
			if (messageType.type.equalsIgnoreCase(type)) {
				return messageType;
			}
		}
		return null;
	}
}
