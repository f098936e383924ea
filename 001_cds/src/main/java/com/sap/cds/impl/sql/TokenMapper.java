/*
 * Base for visitor-driven mapping of CQN tokens to values of type T. apply() sends a token through
 * the inner visitor, whose callbacks call the matching map overload and collect the results in one
 * list; apply returns the last collected result. Every map overload returns null by default, so
 * subclasses override only the token kinds they handle. For an expression, the visitor hands every
 * result collected so far in the current apply call to map(xpr, result) and replaces them with
 * that single value.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnStringLiteral;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnXpr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class TokenMapper<T> implements Function<CqnToken, T> {

	/**
	 * Returns each leaf token unchanged; structured type references, expressions, functions and
	 * containment tests are not overridden, so they map to null.
	 */
	public static class Token2Token extends TokenMapper<CqnToken> {
		@Override
		public CqnToken map(CqnPlain plain) {
			return plain;
		}
		
		@Override
		public CqnToken map(CqnStringLiteral string) {
			return string;
		}
		
		@Override
		public CqnToken map(CqnBooleanLiteral bool) {
			return bool;
		}
		
		@Override
		public CqnToken map(CqnNumericLiteral<?> number) {
			return number;
		}
		
		@Override
		public CqnToken map(CqnTemporalLiteral<?> temporal) {
			return temporal;
		}
		
		@Override
		public CqnToken map(CqnParameter param) {
			return param;
		}
		
		@Override
		public CqnToken map(CqnElementRef ref) {
			return ref;
		}
		
		@Override
		public CqnToken map(CqnNullValue cqnNull) {
			return cqnNull;
		}

		@Override
		public CqnToken map(CqnSubQuery query) {
			return query;
		}
	}
	
	public T map(CqnPlain plain) {
		return null;
	}

	public T map(CqnStringLiteral string) {
		return null;
	}

	public T map(CqnSubQuery query) {
		return null;
	}

	public T map(CqnBooleanLiteral bool) {
		return null;
	}

	public T map(CqnNumericLiteral<?> number) {
		return null;
	}

	public T map(CqnTemporalLiteral<?> temporal) {
		return null;
	}

	public T map(CqnParameter param) {
		return null;
	}

	public T map(CqnElementRef ref) {
		return null;
	}

	public T map(CqnStructuredTypeRef ref) {
		return null;
	}

	/**
	 * result is the visitor's live list, not a copy, and it is cleared right after this returns,
	 * so an override must not keep it.
	 */
	public T map(CqnXpr xpr, List<T> result) {
		return null;
	}

	public T map(CqnFunc cqnFunc) {
		return null;
	}

	public T map(CqnContainmentTest cqnCTest) {
		return null;
	}

	public T map(CqnNullValue cqnNull) {
		return null;
	}

	/**
	 * One visitor per mapper, whose result list is reused by every apply call on this instance.
	 */
	TokenMapper<T>.Visitor v = new Visitor();
	
	@Override
	public T apply (CqnToken t) {
		if (t != null) {
			// Clearing first keeps results from an earlier call out of this one.
			v.result.clear();
			t.accept(v);
			int n = v.result.size();
			// Null when no callback ran, or when the mapper returned null.
			if (n == 0) {
				return null;
			}
			// The last entry is the outermost value: callbacks adding a and b followed by an
			// expression callback collapse the list to [x], and x is returned.
			return v.result.get(n - 1);
		} else {
			// A null token is rejected instead of being mapped to null.
			throw new IllegalStateException("CQN token must not be null");
		}
	}
	
	private class Visitor implements CqnVisitor {
		private List<T> result = new ArrayList<>();

		@Override
		public void visit(CqnFunc cqnFunc) {
			result.add(map(cqnFunc));
		}

		@Override
		public void visit(CqnContainmentTest cqnCTest) {
			result.add(map(cqnCTest));
		}

		@Override
		public void visit(CqnStructuredTypeRef typeRef) {
			result.add(map(typeRef));
		}

		@Override
		public void visit(CqnElementRef elementRef) {
			result.add(map(elementRef));
		}

		@Override
		public void visit(CqnPlain cqnPlain) {
			result.add(map(cqnPlain));
		}

		@Override
		public void visit(CqnXpr cqnXpr) {
			// After this the list holds exactly one entry, the combined value.
			T snippet = map(cqnXpr, result);
			result.clear();
			result.add(snippet);
		}

		@Override
		public void visit(CqnStringLiteral string) {
			result.add(map(string));
		}

		@Override
		public void visit(CqnBooleanLiteral bool) {
			result.add(map(bool));
		}

		@Override
		public void visit(CqnNumericLiteral<?> number) {
			result.add(map(number));
		}

		@Override
		public void visit(CqnParameter cqnParameter) {
			result.add(map(cqnParameter));
		}

		@Override
		public void visit(CqnTemporalLiteral<?> temporal) {
			result.add(map(temporal));
		}

		@Override
		public void visit(CqnNullValue nil) {
			result.add(map(nil));
		}

		@Override
		public void visit(CqnSubQuery query) {
			result.add(map(query));
		}
	}
}
