package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * <p>
 * Utility class to extract information from an on-condition. The following apis are provided:
 * </p>
 * <ul>
 * <li>Extract foreign key values from a input object</li>
 * <li>Extract key values from the constants of the on-condition</li>
 * <li>Transform a predicate on target side to associated entry side</li>
 * </ul>
 * <p>
 * The on-condition must be a conjunction of "=" comparisons. The option {@code reverse} controls which side of each
 * comparison is treated as the foreign key side in {@link #getFkValues(Map)}, {@link #getParentPkValues()} and
 * {@link #getTargetPredicate(CqnPredicate)}.
 * </p>
 */
public class OnConditionAnalyzer {

	/*
	 * the on condition to analyze
	 */
	private final CqnPredicate on;

	/*
	 * name of the association the on condition belongs to
	 */
	private final String associationName;

	/* swaps the foreign key side and the key side of the comparisons */
	private final boolean reverse;

    /**
     * Creates a new on condition analyzer
     *
     * @param associationName
     *            the association name
     * @param on
     *            the on condition as predicate
     * @param reverse
     *            swaps the foreign key side and the key side of the comparisons in the on condition
     */
	public OnConditionAnalyzer(String associationName, CqnPredicate on, boolean reverse) {
		this.associationName = associationName;
		this.reverse = reverse;
		this.on = on;
	}

	/**
	 * The on condition is taken from the association's definition rather than passed in.
	 */
	public OnConditionAnalyzer(CdsElement association, boolean reverse, SessionContext session) {
		this(association.getName(), onCondition(association, session), reverse);
	}



	private static CqnPredicate onCondition(CdsElement association, SessionContext session) {
		AssociationAnalyzer associationAnalyzer = new AssociationAnalyzer();
		return associationAnalyzer.getOnCondition(association);
	}


    private void getFkMapping(BiConsumer<CqnToken, CqnToken> consumer) {
    	CqnVisitor visitor = new CqnVisitor() {

			@Override
    		public void visit(CqnComparisonPredicate cmp) {
    			// Only "=" can be turned into a key mapping, so any other operator rejects the
    			// whole condition.
    			if(! cmp.operator().equals(CqnComparisonPredicate.Operator.EQ)) {
    				throw new UnsupportedOperationException("expecting comparison predicate \"=\"");
    			}
    			CqnValue lhs = cmp.left();
    			CqnValue rhs = cmp.right();

    			// The consumer always receives (foreign key side, key side). Without reverse, for
    			// books.author_ID = ID the side not prefixed with the association (ID) is the
    			// foreign key. With reverse it is books.author_ID.
    			if (isRefToTarget(rhs) ^ reverse) {
    				consumer.accept(lhs, rhs);
    			}
    			else {
    				consumer.accept(rhs, lhs);
    			}
    		}

			@Override
            public void visit(CqnConnectivePredicate connective) {
    			// A mapping is only sound if every comparison must hold, so connectives other than
    			// AND are rejected.
    			if(connective.operator() != CqnConnectivePredicate.Operator.AND) {
    				throw new UnsupportedOperationException("expecting 'and' operator");
    			}
            }

			@Override
			public void visit(CqnNegation neg) {
				// Negated comparisons cannot be read as key mappings and are rejected like OR.
				throw new UnsupportedOperationException("expecting 'and' operator");
			}
    	};

    	// The consumer runs once per comparison, in the order the visitor reaches them.
    	on.accept(visitor);
    }

	/**
	 * Extracts the foreign key values of the related entity according to the association ({@link #associationName}).
	 * The foreign key values are derived from {@code sourceObject} according to the mapping defined by the on condition.
	 *
	 * @param sourceObject
	 *            the source object - providing the values
	 * @return a map holding the derived foreign keys of the related object
	 */
	public Map<String, Object> getFkValues(Map<String, Object> sourceObject) {
		Map<String, Object> fkValues = new HashMap<>();
		// Each comparison adds one key. If two comparisons share a foreign key name, the later one
		// overwrites the earlier.
		getFkMapping((fk, pk) -> addMapping(sourceObject, fkValues, fk, pk));
		return fkValues;
	}

	/**
	 * Extracts the key values of the parent object. The values are determined from the constants specified in the on
	 * condition; keys compared to element references get {@code null}.
	 *
	 * @return a map holding the derived key values
	 */
	public Map<String, Object> getParentPkValues() {
		Map<String, Object> pkValues = new HashMap<>();
		// With an empty source map, key sides that are element references yield null. Only
		// literals in the on condition give real values, e.g. a filter ID = 5 read with reverse
		// gives {ID=5}.
		getFkMapping((fk, pk) -> addMapping(Collections.emptyMap(), pkValues, fk, pk));
		return pkValues;
	}

	/**
	 * Transforms {@code predicate} by replacing its element references according to the mapping of the on condition.
	 *
	 * @param predicate
	 *            the predicate to transform
	 * @return the transformed predicate
	 */
	public CqnPredicate getTargetPredicate(CqnPredicate predicate) {
		Map<String, String> pkToFkMap = new HashMap<>();

		// IsActiveEntity is always mapped to itself
		pkToFkMap.put("IsActiveEntity", "IsActiveEntity");

		// Both sides are cast to element references, so a literal in the on condition fails here.
		// The map goes from key-side name to foreign-key name, e.g. with reverse and
		// books.author_ID = ID it holds ID -> author_ID.
		getFkMapping((fk, pk) -> addMapping(pkToFkMap, (CqnElementRef)pk, (CqnElementRef)fk));

		return ExpressionVisitor.copy(predicate, new CqnModifier() {
			@Override
			public Value<?> ref(ElementRef<?> ref) {
				// References are matched by their last segment only, and the result is an
				// unqualified element reference. For the example above, a filter ID = 5 becomes
				// author_ID = 5.
				return ElementRefImpl.element(pkToFkMap.get(ref.lastSegment()));
			}
		});
	}


	/*
	 * Adds mapping from foreign key to the value of the key side into {@code fkValues}. The value is taken from
	 * {@code sourceObject} or from a literal in the on condition.
	 */
    private void addMapping(Map<String, Object> sourceObject, Map<String, Object> fkValues, CqnToken fkSide, CqnToken pkSide) {
    	String fk = ref(fkSide).lastSegment();
    	Object value = val(sourceObject, pkSide);
    	fkValues.put(fk, value);
    }

    private void addMapping(Map<String, String> values, CqnElementRef fkSide, CqnElementRef pkSide) {
    	values.put(fkSide.lastSegment(), pkSide.lastSegment());
    }

    /**
     * References are read from the source by their last segment and literals give their own value.
     * Any other token kind throws.
     */
    private Object val(Map<String, Object> sourceObject, CqnToken token) {
    	if (token instanceof CqnElementRef) {
        	String pk = ref(token).lastSegment();
    		return sourceObject.get(pk);
    	}
    	if (token instanceof CqnLiteral) {
    		return literal(token).value();
    	}
    	throw new UnsupportedOperationException();
    }

    /**
     * True only for an element reference whose first segment is the association name, e.g.
     * books.author_ID for association books.
     */
    private boolean isRefToTarget(CqnValue token) {
    	if (!(token instanceof CqnElementRef)) {
    		return false;
    	}
    	CqnElementRef ref = ref(token);
		return associationName.equals(ref.firstSegment());
    }


    private static CqnLiteral<Object> literal(CqnToken token) {
    	return (CqnLiteral<Object>) token;
    }

    private static CqnElementRef ref(CqnToken token) {
    	return (CqnElementRef)token;
    }

}
