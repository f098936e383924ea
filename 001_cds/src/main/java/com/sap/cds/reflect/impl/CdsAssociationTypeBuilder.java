/*
 * Holds the parts of a managed or unmanaged association read from CSN and builds the immutable
 * association type once. managed carries key references and no on condition; unmanaged carries an
 * on condition and an empty key set. build() creates the impl and stores it, and only then builds
 * the target entity and attaches it. The impl resolves keys lazily against that target.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class CdsAssociationTypeBuilder extends CdsTypeBuilder<CdsAssociationType> {
	private final CdsEntityBuilder target;
	private final CdsAssociationType.Cardinality cardinality;
	private final boolean isComposition;
	private final Set<CqnElementRef> keyElements;
	private final Optional<CqnPredicate> onCondition;
	private CdsAssociationType impl = null;

	private CdsAssociationTypeBuilder(List<CdsAnnotation<?>> annotations, CdsEntityBuilder target,
			Set<CqnElementRef> keyElements, CdsAssociationType.Cardinality cardinality, boolean isComposition,
			CqnPredicate onCondition) {
		// Associations have no qualified name of their own, so null is passed here and
		// getQualifiedName also returns null.
		super(annotations, null);
		this.target = target;
		this.cardinality = cardinality;
		this.isComposition = isComposition;
		this.onCondition = Optional.ofNullable(onCondition);
		this.keyElements = keyElements;
	}

	public static CdsAssociationTypeBuilder managed(List<CdsAnnotation<?>> annotations, CdsEntityBuilder target,
			Set<CqnElementRef> keys, CdsAssociationType.Cardinality cardinality, boolean isComposition) {
		return new CdsAssociationTypeBuilder(annotations, target, keys, cardinality, isComposition, null);
	}

	public static CdsAssociationTypeBuilder unmanaged(List<CdsAnnotation<?>> annotations, CdsEntityBuilder target,
			CdsAssociationType.Cardinality cardinality, boolean isComposition, CqnPredicate onCondition) {
		return new CdsAssociationTypeBuilder(annotations, target, Collections.emptySet(), cardinality,
				isComposition, onCondition);
	}

	@Override
	public String getQualifiedName() {
		return null;
	}

	@Override
	public CdsAssociationType build() {
		// Because impl is stored before target.build() runs, a re-entrant build() during that call
		// returns this same instance rather than building a second one.
		if (impl == null) {
			CqnPredicate newOnCondition = null;
			if (onCondition.isPresent()) {
				newOnCondition = onCondition.get();
			}
			impl = new CdsAssociationTypeImpl(annotations, cardinality, isComposition, newOnCondition,
					keyElements);
			((CdsAssociationTypeImpl) impl).setTarget(target.build());
		}
		return impl;
	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	/**
	 * Plain holder for the three cardinality bounds as text, such as *, 0 and 1.
	 */
	public static class CardinalityImpl implements CdsAssociationType.Cardinality {
		private final String sourceMax;
		private final String targetMin;
		private final String targetMax;

		public static CdsAssociationType.Cardinality create(String sourceMax, String targetMin, String targetMax) {
			return new CardinalityImpl(sourceMax, targetMin, targetMax);
		}

		CardinalityImpl(String sourceMax, String targetMin, String targetMax) {
			this.sourceMax = sourceMax;
			this.targetMin = targetMin;
			this.targetMax = targetMax;
		}

		@Override
		public String getSourceMax() {
			return sourceMax;
		}

		@Override
		public String getTargetMin() {
			return targetMin;
		}

		@Override
		public String getTargetMax() {
			return targetMax;
		}
	}

	private static class CdsAssociationTypeImpl extends CdsAnnotatableImpl implements CdsAssociationType {
		private CdsEntity target;
		private final Cardinality cardinality;
		private final boolean isComposition;
		private final Optional<CqnPredicate> onCondition;
		/**
		 * A separate set filled from the builder's set, so later changes to the builder's set do
		 * not reach the built type.
		 */
		private final Set<CqnElementRef> keyElements = new HashSet<>();

		private CdsAssociationTypeImpl(Collection<CdsAnnotation<?>> annotations, Cardinality cardinality,
				boolean isComposition, CqnPredicate onCondition, Set<CqnElementRef> keyElements) {
			super(annotations);
			this.cardinality = cardinality;
			this.isComposition = isComposition;
			this.onCondition = Optional.ofNullable(onCondition);
			this.keyElements.addAll(keyElements);
		}

		/**
		 * Called once from build(); until then getTarget returns null.
		 */
		private void setTarget(CdsEntity target) {
			this.target = target;
		}

		@Override
		public CdsEntity getTarget() {
			return target;
		}

		@Override
		public Cardinality getCardinality() {
			return cardinality;
		}

		@Override
		public boolean isComposition() {
			return isComposition;
		}

		/**
		 * Each call maps the stored references to elements of the target anew, in the set's
		 * unspecified order.
		 */
		@Override
		public Stream<CdsElement> keys() {
			return keyElements.stream().map(k -> element(k));
		}

		/**
		 * Only one-segment references are looked up by name on the target. Longer paths, which the
		 * reader reports as unsupported, throw here when keys() is consumed.
		 */
		private CdsElement element(CqnElementRef ref) {
			if (ref.segments().size() == 1) {
				return target.getElement(ref.firstSegment());
			}
			throw new UnsupportedOperationException("Key reference with more than one segment: " + ref);
		}

		@Override
		public Optional<CqnPredicate> onCondition() {
			return onCondition;
		}
	}
}
