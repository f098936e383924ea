package com.sap.cds;

import java.time.Instant;
import java.util.Locale;

/**
 * Session values of a data store: locale, validity range, user and the current time.
 */
public final class SessionContext {

	private final Locale locale;
	private final Instant validFrom;
	private final Instant validTo;
	private final Instant now;
	private final UserContext userContext;

	private SessionContext(Builder builder) {
		this.locale = builder.locale;
		this.validFrom = builder.validFrom;
		this.validTo = builder.validTo;
		this.now = builder.now;
		this.userContext = new UserContext(builder.userId);
	}

	/**
	 * Without any setter, the session has no locale, validity range or user id.
	 */
	public static Builder create() {
		return new Builder();
	}

	public Locale getLocale() {
		return locale;
	}

	public Instant getValidFrom() {
		return validFrom;
	}

	public Instant getValidTo() {
		return validTo;
	}

	/**
	 * The time set on the builder, or else the current time of each call.
	 */
	public Instant getNow() {
		return now != null ? now : Instant.now();
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public static final class UserContext {

		private final String id;

		private UserContext(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static final class Builder {

		private Locale locale;
		private Instant validFrom;
		private Instant validTo;
		private Instant now;
		private String userId;

		private Builder() {
		}

		public Builder locale(Locale locale) {
			this.locale = locale;
			return this;
		}

		public Builder validFrom(Instant validFrom) {
			this.validFrom = validFrom;
			return this;
		}

		public Builder validTo(Instant validTo) {
			this.validTo = validTo;
			return this;
		}

		public Builder now(Instant now) {
			this.now = now;
			return this;
		}

		public Builder userId(String userId) {
			this.userId = userId;
			return this;
		}

		public SessionContext build() {
			return new SessionContext(this);
		}
	}
}
