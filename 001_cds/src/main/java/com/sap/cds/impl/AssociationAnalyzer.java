/*
 * Turns an association element into a join predicate. An explicit ON condition is copied, with
 * SelfResolver rewriting any comparison against $self into a condition derived from the backlink
 * association. A managed association without ON condition yields one equality per target key,
 * foreign key element against association path, AND-connected. Keys that are themselves
 * associations are flattened recursively, their names joined with an underscore through fkName,
 * which forward and reverse equalities share so both sides agree on the generated names.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Connectors;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

import java.util.Comparator;
import java.util.Optional;

/**
 * Resolves the ON conditions of associations.
 */
public class AssociationAnalyzer {

	/**
	 * Determines the join condition for an {@code Association}.
	 *
	 * @param association the association element
	 * @return the ON condition of the association as a predicate
	 */
	public CqnPredicate getOnCondition(CdsElement association) {
		// The cast fails with a ClassCastException for an element whose type is not an association
		// type.
		CdsAssociationType assoc = (CdsAssociationType) association.getType();
		Optional<CqnPredicate> on = assoc.onCondition();
		if (on.isPresent()) {
			return resolveOnCondition(on.get(), association);
		}
		return managedOn(association);
	}

	private CqnPredicate resolveOnCondition(CqnPredicate on, CdsElement association) {
		return ExpressionVisitor.copy(on, new SelfResolver(association));
	}

	/*
	 * Create ON condition from managed association by comparing the foreign key
	 * elements with the key elements of the target.
	 */
	private static CqnPredicate managedOn(CdsElement association) {
		// Keys are sorted by name so the conjuncts come out in a stable order; e.g. association
		// author with target key ID gives author_ID = author.ID.
		return association.getType().as(CdsAssociationType.class).keys()
				.sorted(Comparator.comparing(CdsElement::getName))
				.map(key -> eqForward(association.getName(), key, key.getName()))
				.collect(Connectors.and());
	}

	private static Predicate eqForward(String assoc, CdsElement key, String keyName) {
		// A key that is itself an association is replaced by that association's keys with a
		// growing name prefix: key book with key ID under author gives author_book_ID =
		// author.book_ID. These nested keys are not sorted.
		if (key.getType().isAssociation()) {
			return key
					.getType()
					.as(CdsAssociationType.class)
					.keys()
					.map(k -> eqForward(assoc, k, fkName(keyName, k.getName())))
					.collect(Connectors.and());
		}
		CqnValue lhs = ElementRefImpl.element(fkName(assoc, keyName));
		CqnValue rhs = ElementRefImpl.element(assoc, keyName);
		return ComparisonPredicate.eq(lhs, rhs);
	}

	private static String fkName(String association, String element) {
		return association + "_" + element;
	}

	private final class SelfResolver implements CqnModifier {
		private final CdsElement association;

		private SelfResolver(CdsElement association) {
			this.association = association;
		}

		/**
		 * Only a comparison with a one-segment $self ref on either side is rewritten, and only
		 * when the operator is = and the other side is a ref; every other comparison is copied
		 * unchanged. The left side is checked first.
		 */
		@Override
		public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
			if (isSelfRef(lhs)) {
				assertEqRef(op, rhs);
				return self(association, rhs.asRef());
			}
			if (isSelfRef(rhs)) {
				assertEqRef(op, lhs);
				return self(association, lhs.asRef());
			}
			return CqnModifier.super.comparison(lhs, op, rhs);
		}

		private void assertEqRef(CqnComparisonPredicate.Operator op, CqnValue val) {
			if (op != CqnComparisonPredicate.Operator.EQ || !val.isRef()) {
				throw new CqnSyntaxException("$self must be compared with '=' ref");
			}
		}

		private boolean isSelfRef(CqnValue value) {
			if (!value.isRef()) {
				return false;
			}
			return isSelfRef(value.asRef());
		}

		private boolean isSelfRef(CqnElementRef ref) {
			if (ref.segments().size() == 1) {
				return "$self".equals(ref.firstSegment());
			}
			return false;
		}

		private Predicate self(CdsElement association, CqnReference backlink) {
			String assocName = association.getName();
			// The backlink must be exactly association name plus one segment, e.g. items.parent
			// when the association is items; any other shape is rejected.
			if (!backlink.firstSegment().equals(assocName) || backlink.segments().size() != 2) {
				throw new UnsupportedOperationException(
						"Unsupported on condition in association " + association.getDeclaringType() + "." + association);
			}

			// The declaring type is cast to an entity so the backlink can be looked up in the
			// association's target.
			CdsEntity entity = (CdsEntity) association.getDeclaringType();

			CdsEntity assocTarget = entity.getTargetOf(assocName);
			String backlinkName = backlink.segments().get(1).id();
			CdsElement backLinkAssoc = assocTarget.getAssociation(backlinkName);

			Optional<CqnPredicate> backlinkOn = backLinkAssoc.getType().as(CdsAssociationType.class).onCondition();

			if (backlinkOn.isPresent()) {
				return backlinkOn(assocName, backlinkName, backlinkOn.get());
			}
			// Managed backlink: each of its keys, sorted by name, becomes an equality such as
			// items.parent_ID = ID for association items, backlink parent and key ID.
			return backLinkAssoc.getType().as(CdsAssociationType.class).keys()
					.sorted(Comparator.comparing(CdsElement::getName))
					.map(key -> eqReverse(assocName, backlinkName, key, key.getName()))
					.collect(Connectors.and());
		}

		private Predicate backlinkOn(String assocName, String backlinkName, CqnPredicate on) {
			return ExpressionVisitor.copy(on, new CqnModifier() {
				@Override
				public Value<?> ref(ElementRef<?> ref) {
					// Refs starting with the backlink name keep only their last segment and point
					// at this entity; any other ref keeps only its first segment, placed under the
					// association. With association items and backlink parent, parent.ID =
					// parentId becomes ID = items.parentId.
					if (ref.firstSegment().equals(backlinkName)) {
						return ElementRefImpl.element(ref.lastSegment());
					}
					return ElementRefImpl.element(assocName, ref.firstSegment());
				}
			});
		}

		private Predicate eqReverse(String assoc, String backlinkName, CdsElement key, String keyName) {
			if (key.getType().isAssociation()) {
				return key
						.getType()
						.as(CdsAssociationType.class)
						.keys()
						.map(k -> eqReverse(assoc, backlinkName, k, fkName(keyName, k.getName())))
						.collect(Connectors.and());
			}

			// Mirror of eqForward: the foreign key sits on the target and is reached through the
			// association, while the key element belongs to this entity.
			CqnValue lhs = ElementRefImpl.element(assoc, fkName(backlinkName, keyName));
			CqnValue rhs = ElementRefImpl.element(keyName);
			return ComparisonPredicate.eq(lhs, rhs);
		}
	}

}
