package com.sap.cds.impl.parser.token;

import com.sap.cds.JSONizable;

/**
 * Base of the JSON-writable builders; toString() gives the JSON.
 */
public abstract class AbstractJSONizable implements JSONizable {

	@Override
	public String toString() {
		return toJson();
	}
}
