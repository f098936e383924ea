package com.sap.cds.reflect;

/**
 * Visits the definitions of a model; every method does nothing unless overridden.
 */
public interface CdsVisitor {

	default void visit(CdsModel model) {
	}

	default void visit(CdsService service) {
	}

	default void visit(CdsType type) {
	}

	default void visit(CdsEntity entity) {
	}

	default void visit(CdsElement element) {
	}

	default void visit(CdsEvent event) {
	}

	default void visit(CdsAction action) {
	}

	default void visit(CdsFunction function) {
	}
}
