/*
 * Produces copies of CQN statements whose where clause has been rewritten by a caller-supplied
 * function, with a ready-made function that ANDs an extra predicate onto it. Also builds parameter
 * maps keyed by position.
 */
package com.sap.cds.services.utils.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CqnUtils {

	private CqnUtils() {}
	
	/**
	 * Keys are the positions as strings: ("a", 5) gives {"0": "a", "1": 5}.
	 */
	public static Map<String, Object> convertToIndexMap(Object... paramValues){
		Map<String, Object> parameters = new HashMap<>();
		for (int i = 0; i < paramValues.length; i++) {
			parameters.put(String.valueOf(i), paramValues[i]);
		}
		return parameters;
	}
	
	public static <S extends CqnStatement> S modifiedWhere(S cqn, Function<Predicate,Predicate> modifyWhere) {
		// The statement is copied through CQL.copy with a modifier whose where hook applies the
		// given function.
		return CQL.copy(cqn, new WherePredicateModifier(modifyWhere));
	}
	
	private static class WherePredicateModifier implements CqnModifier {
		
		private final Function<Predicate,Predicate> modifyWhere;
		
		WherePredicateModifier(Function<Predicate,Predicate> modifyWhere) {
			this.modifyWhere = modifyWhere;
		}
		
		@Override
		public Predicate where(Predicate pred) {			
			return modifyWhere.apply(pred);
		}
	}
	
	public static Function<Predicate,Predicate> andPredicate(CqnPredicate pred) {
		return new AndPredicate(pred);
	}
	
	private static class AndPredicate implements Function<Predicate,Predicate> {
		
		private CqnPredicate rhsPred;
		
		AndPredicate(CqnPredicate rhsPred) {
			this.rhsPred = rhsPred;
		}
		
		@Override
		public Predicate apply(Predicate lhsPred) {
			// Both present gives their AND, only the existing one keeps it, and no existing where
			// clause gives a copy of the added predicate.
			return lhsPred != null && rhsPred != null ? CQL.and(lhsPred, rhsPred) : lhsPred != null ? lhsPred : CQL.copy(rhsPred);	
		}
	}
	
}
