/*
 * Pairs each CDS base type name with the Java class that holds its values, and finds the constant
 * for a name by searching the constants in order.
 */
package com.sap.cds.reflect;

import com.sap.cds.CdsException;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;

public enum CdsBaseType {
	/**
	 * A UUID is held as a String, the same Java type as STRING and LARGE_STRING.
	 */
	UUID("cds.UUID", String.class),
	BOOLEAN("cds.Boolean", Boolean.class),
	INTEGER("cds.Integer", Integer.class),
	INTEGER64("cds.Integer64", Long.class),
	DECIMAL("cds.Decimal", BigDecimal.class),
	DECIMAL_FLOAT("cds.DecimalFloat", BigDecimal.class),
	DOUBLE("cds.Double", Double.class),
	DATE("cds.Date", LocalDate.class),
	TIME("cds.Time", LocalTime.class),
	/**
	 * DATETIME and TIMESTAMP both map to Instant, so the Java type alone does not tell them apart.
	 */
	DATETIME("cds.DateTime", Instant.class),
	TIMESTAMP("cds.Timestamp", Instant.class),
	STRING("cds.String", String.class),
	LARGE_STRING("cds.LargeString", String.class),
	BINARY("cds.Binary", byte[].class),
	LARGE_BINARY("cds.LargeBinary", byte[].class);

	private final String cdsName;
	private final Class<?> javaType;

	CdsBaseType(String cdsName, Class<?> javaType) {
		this.cdsName = cdsName;
		this.javaType = javaType;
	}

	public String cdsName() {
		return cdsName;
	}

	public Class<?> javaType() {
		return javaType;
	}

	/**
	 * The base type of a CDS name such as "cds.String"; an unknown name throws.
	 */
	public static CdsBaseType cdsType(String cdsName) {
		// Compares the given name with equals against each constant's name in declaration order; a
		// null name matches none and ends in the exception below.
		for (CdsBaseType type : values()) {
			if (type.cdsName.equals(cdsName)) {
				return type;
			}
		}
		throw new CdsException("Unknown CDS base type '" + cdsName + "'");
	}
}
