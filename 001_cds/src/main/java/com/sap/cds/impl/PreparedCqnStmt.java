/*
 * Bundles a native statement string with the select list, excluded element names, target type and
 * an ordered list of parameters whose values are produced at execution time. Each Parameter's get
 * receives a map of values. CqnParam looks its name up and fails if the key is absent, DataParam
 * looks its name up and yields null if absent, and ValueParam ignores the map and returns a fixed
 * value. The select list and exclusions are copied into the instance and exposed read-only, while
 * the parameter list is kept and returned as the same reference.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsException;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PreparedCqnStmt implements PreparedCqnStatement {

	private final CdsStructuredType targetType;
	private final String nativeStatement;
	private final List<CqnSelectListItem> selectListItems = new ArrayList<>();
	private final List<String> excluding = new ArrayList<>();
	/**
	 * Stored as the caller's reference, so parameters() returns this very list and any later
	 * change to it by the caller shows through.
	 */
	private final List<Parameter> params;

	private PreparedCqnStmt(CdsStructuredType targetType, String nativeStatement, List<CqnSelectListItem> selectListItems, List<String> excluding, List<Parameter> parameters) {
		this.targetType = targetType;
		this.nativeStatement = nativeStatement;
		this.params = parameters;
		// Copying the elements decouples this instance from later changes to the caller's lists;
		// the unmodifiable views returned below then keep the copies fixed.
		this.selectListItems.addAll(selectListItems);
		this.excluding.addAll(excluding);
	}

	public static PreparedCqnStmt create(String nativeStatement, List<CqnSelectListItem> selectListItems, List<String> excluding, List<Parameter> parameters,
			CdsStructuredType targetType) {
		return new PreparedCqnStmt(targetType, nativeStatement, selectListItems, excluding, parameters);
	}
	public static PreparedCqnStmt createUpdate(String nativeStatement, List<Parameter> parameters, CdsEntity entity) {
		// An update has no select list or exclusions, so both are empty, and the entity itself
		// becomes the target type.
		return new PreparedCqnStmt(entity, nativeStatement, Collections.emptyList(), Collections.emptyList(), parameters);
	}

	protected String toNative() {
		return nativeStatement;
	}

	public List<CqnSelectListItem> selectListItems() {
		return Collections.unmodifiableList(selectListItems);
	}

	public List<String> excluding() {
		return Collections.unmodifiableList(excluding);
	}

	public CdsStructuredType targetType() {
		return targetType;
	}

	@Override
	public String toString() {
		return nativeStatement;
	}

	public static abstract class Parameter {

		protected CdsBaseType type;

		public abstract Object get(Map<String, Object> cqnParameters);

		public abstract String name();

		public CdsBaseType type() {
			return type;
		}

		@Override
		public String toString() {
			return name();
		}

		public Parameter type(Optional<String> type) {
			// An empty Optional clears the type to null; a present name is converted through
			// CdsBaseType.cdsType. Both setters return this so calls can be chained.
			this.type = type.map(CdsBaseType::cdsType).orElse(null);

			return this;
		}

		public Parameter type(CdsBaseType type) {
			this.type = type;

			return this;
		}
	}

	public static class CqnParam extends Parameter {

		final String name;

		public CqnParam(String name) {
			this.name = name;
		}

		@Override
		public Object get(Map<String, Object> values) {
			// Checking containsKey rather than the value lets a parameter be explicitly bound to
			// null, while a key that is missing altogether raises CdsException.
			if(!values.containsKey(name)) {
				throw new CdsException("Missing value for parameter " + name);
			}
			return values.get(name);
		}

		@Override
		public String name() {
			return name;
		}
	}

	public static class DataParam extends Parameter {

		final String name;

		public DataParam(String name, CdsBaseType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public Object get(Map<String, Object> values) {
			// Unlike CqnParam there is no presence check, so a missing key and a key mapped to
			// null both yield null.
			return values.get(name);
		}

		@Override
		public String name() {
			return name;
		}

	}

	public static class ValueParam extends Parameter {

		final Object value;

		public ValueParam(Object value) {
			this.value = value;
		}

		@Override
		public Object get(Map<String, Object> cqnParameters) {
			return this.value;
		}

		@Override
		public String name() {
			// The name is the value's string form, for example "42" for the value 42, or "null"
			// for a null value; toString shows it.
			return value != null ? value.toString() : "null";
		}

	}

	public List<Parameter> parameters() {
		return params;
	}

}
