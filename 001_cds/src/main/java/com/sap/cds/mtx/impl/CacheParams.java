/*
 * Holds cache settings in final fields: a maximum size plus two pairs of a duration and its unit,
 * one for expiry and one for refresh. The constructor takes all five values and the getters return
 * them unchanged.
 */
package com.sap.cds.mtx.impl;

import java.util.concurrent.TimeUnit;

/**
 * Size and times of a cache of data read from the sidecar.
 */
public class CacheParams {
	private final long maximumSize;
	private final long expirationDuration;
	/**
	 * Unit of expirationDuration; the two are read as a pair, e.g. 10 and MINUTES.
	 */
	private final TimeUnit expirationUnit;
	private final long refreshDuration;
	/**
	 * Unit of refreshDuration, read together with it like the expiry pair.
	 */
	private final TimeUnit refreshUnit;

	public CacheParams(long maximumSize, long expirationDuration, TimeUnit expirationUnit, long refreshDuration,
			TimeUnit refreshUnit) {
		this.maximumSize = maximumSize;
		this.expirationDuration = expirationDuration;
		this.expirationUnit = expirationUnit;
		this.refreshDuration = refreshDuration;
		this.refreshUnit = refreshUnit;
	}

	public long getMaximumSize() {
		return maximumSize;
	}

	public long getExpirationDuration() {
		return expirationDuration;
	}

	public TimeUnit getExpirationUnit() {
		return expirationUnit;
	}

	public long getRefreshDuration() {
		return refreshDuration;
	}

	public TimeUnit getRefreshUnit() {
		return refreshUnit;
	}
}
