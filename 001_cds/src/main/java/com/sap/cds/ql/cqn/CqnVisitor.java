/*
 * Callbacks for the post-order traversal that each CqnToken's accept method drives: a token calls
 * the overload for its own type after its children, so a visitor overrides only the kinds it
 * handles and ignores the rest.
 */
package com.sap.cds.ql.cqn;

/**
 * Visitor of CQN tokens; override the visit methods of interest, the others do nothing.
 */
public interface CqnVisitor {

	default void visit(CqnStructuredTypeRef typeRef) {
	}

	default void visit(CqnElementRef elementRef) {
	}

	default void visit(CqnExpression expression) {
	}

	default void visit(CqnXpr xpr) {
	}

	default void visit(CqnPredicate predicate) {
	}

	default void visit(CqnComparisonPredicate comparison) {
	}

	default void visit(CqnConnectivePredicate connective) {
	}

	default void visit(CqnNegation negation) {
	}

	default void visit(CqnInPredicate in) {
	}

	default void visit(CqnSearchPredicate search) {
	}

	default void visit(CqnContainmentTest test) {
	}

	default void visit(CqnFunc func) {
	}

	/**
	 * The nested select is not traversed, so its tokens never reach this visitor.
	 */
	default void visit(CqnSubQuery subQuery) {
	}

	default void visit(CqnStringLiteral literal) {
	}

	default void visit(CqnNumericLiteral<?> literal) {
	}

	default void visit(CqnBooleanLiteral literal) {
	}

	default void visit(CqnTemporalLiteral<?> literal) {
	}

	default void visit(CqnNullValue nullValue) {
	}

	default void visit(CqnParameter param) {
	}

	default void visit(CqnPlain plain) {
	}

	/**
	 * Called after the item's value has been visited.
	 */
	default void visit(CqnSelectListValue slv) {
	}

	default void visit(CqnStar star) {
	}

	default void visit(CqnInline inline) {
	}

	default void visit(CqnExpand expand) {
	}

	/**
	 * Receives the sort spec without its item, which accept does not traverse.
	 */
	default void visit(CqnSortSpecification sortSpec) {
	}

	default void visit(CqnInsert insert) {
	}

	/**
	 * An upsert's accept calls only this, so its ref and entries are never visited.
	 */
	default void visit(CqnUpsert upsert) {
	}

}
