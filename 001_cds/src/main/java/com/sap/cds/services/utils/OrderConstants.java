package com.sap.cds.services.utils;

public interface OrderConstants {

	public interface On {
		int DEFAULT_ON = 11000;
		/**
		 * This is the largest int value.
		 */
		int REJECT = Integer.MAX_VALUE;
		/**
		 * REMOTE is 10800 and FEATURE is 10900, both below DEFAULT_ON, while MESSAGING is above it
		 * at 11100.
		 */
		int REMOTE = DEFAULT_ON - 200; // DEFAULT_ON minus handlers that need to be added before
		int FEATURE = DEFAULT_ON - 100; // DEFAULT_ON minus handlers that need to be added after
		int MESSAGING = 11100; // DEFAULT_ON plus handlers that need to be added after
	}

	public interface Before {
		int TRANSACTION_BEGIN = -12000;
		int CHECK_ENTITY_FITS = -11000;
		/**
		 * The following checks are spaced 100 apart: -10900, -10800 and -10700.
		 */
		int CHECK_AUTHORIZATION = CHECK_ENTITY_FITS + 100;
		int CHECK_CAPABILITIES = CHECK_AUTHORIZATION + 100;
		int FILTER_FIELDS = CHECK_CAPABILITIES + 100;
		int CALCULATE_FIELDS = 11000;
		int VALIDATE_FIELDS = CALCULATE_FIELDS + 100;
	}

	public interface After {
		/**
		 * This reuses -11000.
		 */
		int ADD_FIELDS = Before.CHECK_ENTITY_FITS;
	}
	
}
