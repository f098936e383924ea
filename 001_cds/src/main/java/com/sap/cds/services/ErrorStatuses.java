/*
 * Each constant keeps one number, returned by both getCode and getHttpStatus, together with a
 * short human-readable description.
 */
package com.sap.cds.services;

/**
 * Generic error statuses, named after their HTTP status. The code is the HTTP status.
 */
public enum ErrorStatuses implements ErrorStatus {

	BAD_REQUEST(400, "Bad request"),
	UNAUTHORIZED(401, "Unauthorized"),
	FORBIDDEN(403, "Forbidden"),
	NOT_FOUND(404, "Not found"),
	METHOD_NOT_ALLOWED(405, "Method not allowed"),
	CONFLICT(409, "Conflict"),
	SERVER_ERROR(500, "Internal server error"),
	NOT_IMPLEMENTED(501, "Not implemented");

	private final int code;
	private final String description;

	private ErrorStatuses(int code, String description) {
		this.code = code;
		this.description = description;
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
		// Returns the same field as getCode, so the two never differ; CONFLICT, for example, gives
		// 409 for both.
		return code;
	}

}
