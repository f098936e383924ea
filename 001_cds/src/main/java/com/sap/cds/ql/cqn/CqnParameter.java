package com.sap.cds.ql.cqn;

/**
 * A parameter, bound by name or, without a name, by position.
 */
public interface CqnParameter extends CqnValue {

	/**
	 * The name, or null for a positional parameter.
	 */
	String name();

	default boolean isPositional() {
		return name() == null;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
