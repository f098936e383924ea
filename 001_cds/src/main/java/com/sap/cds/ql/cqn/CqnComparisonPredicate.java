package com.sap.cds.ql.cqn;

/**
 * {@code left operator right}
 */
public interface CqnComparisonPredicate extends CqnPredicate {

	CqnValue left();

	CqnValue right();

	Operator operator();

	/**
	 * The left value, the right value, then this predicate.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * toString() gives the operator as written in CQN.
	 */
	enum Operator {
		EQ("="), NE("<>"), GT(">"), GE(">="), LT("<"), LE("<="), IS("is");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		@Override
		public String toString() {
			return symbol;
		}
	}
}
