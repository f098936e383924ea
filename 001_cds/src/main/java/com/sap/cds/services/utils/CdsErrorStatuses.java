/*
 * Error statuses of the runtime, each joining a six-digit code, a message template and one generic
 * HTTP error. Constants are grouped by HTTP status, and each code begins with the three digits of
 * its group followed by a running number, e.g. 404002 in the 404 group. The {} placeholders of a
 * template are filled in argument order, so callers pass as many arguments as the template has
 * placeholders, in the order the text names them.
 */
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ErrorStatuses;

/**
 * Error statuses of the CDS services runtime. The code is the key of the localized text; the
 * description is its SLF4J template. Each status maps to a generic HTTP error.
 */
public enum CdsErrorStatuses implements ErrorStatus {

	// 400
	ELEMENT_NOT_FOUND(400001, "Element not found: {}", ErrorStatuses.BAD_REQUEST),
	/**
	 * Two arguments: the association name first, then the entity it was looked up in.
	 */
	ASSOCIATION_NOT_FOUND(400002, "Association '{}' not found in entity '{}'", ErrorStatuses.BAD_REQUEST),
	CONSTRAINT_VIOLATED(400003, "Constraint violation: {}", ErrorStatuses.BAD_REQUEST),
	INVALID_CQN(400004, "Invalid CQN statement: {}", ErrorStatuses.BAD_REQUEST),
	MISDIRECTED_ENTITY(400005, "Service '{}' does not expose entity '{}'", ErrorStatuses.BAD_REQUEST),
	EVENT_NAME_REQUIRED(400006, "An event name is required", ErrorStatuses.BAD_REQUEST),
	INVALID_STRING_VALUE(400007, "Value '{}' of element '{}' has an invalid format", ErrorStatuses.BAD_REQUEST),
	/**
	 * Three arguments: the value and both bounds of the closed range, e.g. 12, 0 and 10 give
	 * "Value '12' is out of range [0, 10]".
	 */
	VALUE_OUT_OF_RANGE(400008, "Value '{}' is out of range [{}, {}]", ErrorStatuses.BAD_REQUEST),
	/**
	 * Three arguments; the last is the collection of valid values, printed without quotes.
	 */
	INVALID_ENUM(400009, "Value '{}' of element '{}' is none of the valid values {}", ErrorStatuses.BAD_REQUEST),
	VALUE_REQUIRED(400010, "Value of element '{}' in entity '{}' is required", ErrorStatuses.BAD_REQUEST),
	INVALID_CDS_MESSAGE(400011, "Invalid CDS message", ErrorStatuses.BAD_REQUEST),
	INVALID_JSON_MESSAGE(400012, "Invalid JSON message", ErrorStatuses.BAD_REQUEST),
	INVALID_DATE_VALUE(400013, "Invalid date value '{}' of parameter '{}'", ErrorStatuses.BAD_REQUEST),
	MULTIPLE_SINGLETON_ENTRIES(400014, "A singleton takes only one entry", ErrorStatuses.BAD_REQUEST),
	UNSUPPORTED_EXPAND_ALL_IN_DRAFT(400015, "Expanding all associations is not supported for drafts", ErrorStatuses.BAD_REQUEST),
	UNSUPPORTED_PATH_IN_DRAFT(400016, "Paths in the select list are not supported for drafts", ErrorStatuses.BAD_REQUEST),

	// 403
	EVENT_FORBIDDEN(403001, "Event '{}' on '{}' is forbidden", ErrorStatuses.FORBIDDEN),

	// 404
	ENTITY_NOT_FOUND(404001, "Entity not found: {}", ErrorStatuses.NOT_FOUND),
	ACTION_NOT_FOUND(404002, "Action '{}' not found", ErrorStatuses.NOT_FOUND),
	FUNCTION_NOT_FOUND(404003, "Function '{}' not found", ErrorStatuses.NOT_FOUND),

	// 405
	ENTITY_NOT_READABLE(405001, "Entity '{}' is not readable", ErrorStatuses.METHOD_NOT_ALLOWED),
	ENTITY_NOT_INSERTABLE(405002, "Entity '{}' is not insertable", ErrorStatuses.METHOD_NOT_ALLOWED),
	ENTITY_NOT_UPDATABLE(405003, "Entity '{}' is not updatable", ErrorStatuses.METHOD_NOT_ALLOWED),
	ENTITY_NOT_DELETABLE(405004, "Entity '{}' is not deletable", ErrorStatuses.METHOD_NOT_ALLOWED),

	// 409
	DRAFT_ALREADY_EXISTS(409001, "A draft of entity '{}' already exists", ErrorStatuses.CONFLICT),
	/**
	 * Two arguments: the entity, then the user holding the lock.
	 */
	DRAFT_LOCKED(409002, "The draft of entity '{}' is locked by user '{}'", ErrorStatuses.CONFLICT),

	// 500
	SERVICE_NAME_REQUIRED(500001, "A service name is required", ErrorStatuses.SERVER_ERROR),
	DUPLICATE_SERVICE(500002, "A service named '{}' is already registered", ErrorStatuses.SERVER_ERROR),
	UNKNOWN_EVENT_PHASE(500003, "Unknown event phase '{}'", ErrorStatuses.SERVER_ERROR),
	CONFIGURER_COMPLETED(500004, "The runtime configurer is already completed", ErrorStatuses.SERVER_ERROR),
	/**
	 * Both phases are printed unquoted: first the phase asked for, then the phase already reached.
	 */
	INVALID_CONFIGURATION_PHASE(500005, "Configuration phase {} is not allowed after phase {}", ErrorStatuses.SERVER_ERROR),
	HANDLER_FAILED(500006, "Failed to create an instance of handler class '{}'", ErrorStatuses.SERVER_ERROR),
	INVALID_CSN(500007, "Failed to load the CDS model from '{}'", ErrorStatuses.SERVER_ERROR),
	EVENT_CONTEXT_MISSING_ANNOTATION(500008, "Event context interface '{}' has no @EventName", ErrorStatuses.SERVER_ERROR),
	EVENT_CONTEXT_EVENT_MISMATCH(500009, "Event context interface '{}' is for event '{}', not for event '{}'", ErrorStatuses.SERVER_ERROR),
	EVENT_CONTEXT_ARGUMENT_MISSING_ANNOTATION(500010, "Handler method '{}' takes event context '{}', which has no @EventName", ErrorStatuses.SERVER_ERROR),
	EVENT_CONTEXT_ARGUMENT_MULTIPLE_EVENTS(500011, "Handler method '{}' takes event context '{}' and must name exactly one event", ErrorStatuses.SERVER_ERROR),
	/**
	 * Three arguments: handler method, event context interface, then the event the method is
	 * registered for.
	 */
	EVENT_CONTEXT_ARGUMENT_MISMATCH(500012, "Handler method '{}' takes event context '{}', which does not match event '{}'", ErrorStatuses.SERVER_ERROR),
	POJO_ARGUMENT_MISMATCH(500013, "Event '{}' does not support the argument type '{}' of handler method '{}'", ErrorStatuses.SERVER_ERROR),
	RETURN_TYPE_MISMATCH(500014, "Event '{}' does not support the return type '{}' of handler method '{}'", ErrorStatuses.SERVER_ERROR),
	/**
	 * The change set is printed unquoted, in its own text form.
	 */
	MULTIPLE_CHANGE_SET_MEMBERS(500015, "ChangeSet {} already has a member", ErrorStatuses.SERVER_ERROR),
	/**
	 * Member name first, then the change set; the completion status below takes the same order.
	 */
	CHANGESET_CANCELATION_FAILED(500016, "Cancelation of member '{}' in ChangeSet {} failed", ErrorStatuses.SERVER_ERROR),
	CHANGESET_COMPLETION_FAILED(500017, "Completion of member '{}' in ChangeSet {} failed", ErrorStatuses.SERVER_ERROR),
	INVALID_ANNOTATION(500018, "Invalid annotation '{}' on element '{}' of entity '{}'", ErrorStatuses.SERVER_ERROR),
	/**
	 * Four arguments, in this order: condition, entity, event and user name.
	 */
	INVALID_WHERE_CONDITION(500019, "Invalid where condition '{}' on entity '{}' for event '{}' and user '{}'", ErrorStatuses.SERVER_ERROR),
	INVALID_MESSAGE_TYPE(500020, "Invalid message type '{}'", ErrorStatuses.SERVER_ERROR),
	INVALID_CSV_FILE(500021, "Failed to read CSV file '{}'", ErrorStatuses.SERVER_ERROR),
	INVALID_CSV_FILE_ENTITYNOTFOUND(500022, "Entity '{}' of CSV file '{}' not found", ErrorStatuses.SERVER_ERROR),
	INVALID_CSV_FILE_NOHEADER(500023, "CSV file '{}' has no header", ErrorStatuses.SERVER_ERROR),
	INVALID_CSV_FILE_INVALIDHEADER(500024, "CSV file '{}' has an invalid header", ErrorStatuses.SERVER_ERROR),
	/**
	 * Four arguments: the value, the expected type, the element and the CSV file.
	 */
	INVALID_CSV_FILE_TYPEMISMATCH(500025, "Value '{}' is no valid {} for element '{}' in CSV file '{}'", ErrorStatuses.SERVER_ERROR),
	/**
	 * Three arguments: file, then column, then entity, an order unlike the type-mismatch status
	 * above.
	 */
	INVALID_CSV_FILE_UNKNOWNCOLUMN(500026, "CSV file '{}' has column '{}', which is no element of entity '{}'", ErrorStatuses.SERVER_ERROR),

	// 501
	NO_ON_HANDLER(501001, "No ON handler completed the event", ErrorStatuses.NOT_IMPLEMENTED);

	/**
	 * The six-digit code, unique among all constants of this enum.
	 */
	private final int code;
	private final String description;
	/**
	 * Generic status that supplies the HTTP number; many constants share the same one.
	 */
	private final ErrorStatuses httpError;

	private CdsErrorStatuses(int code, String description, ErrorStatuses httpError) {
		this.code = code;
		this.description = description;
		this.httpError = httpError;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getHttpStatus() {
		// Read from httpError, not derived from code, so a constant's HTTP status changes only
		// with its generic error.
		return httpError.getHttpStatus();
	}

	/**
	 * Returns the generic status itself as an ErrorStatus, so callers get its own code and
	 * description besides the HTTP number.
	 */
	public ErrorStatus getHttpError() {
		return httpError;
	}

}
