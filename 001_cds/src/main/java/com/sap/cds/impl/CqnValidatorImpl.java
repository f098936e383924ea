/*
 * Checks CQN statements against the model before they run, and throws an exception when a check
 * fails. Selects and updates walk every element reference with a visitor that resolves it against
 * the target type. Inserts and updates also check each data element name against the entity's
 * concrete elements and the generated foreign key names of its managed associations. An update
 * additionally requires every entry to set the same elements. A delete is checked only for the
 * existence of the entity named by its first segment.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CdsUnsupportedException;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CqnValidatorImpl implements CqnValidator {

	private final CdsModel cdsModel;
	private final CqnAnalyzer cqnAnalyzer;

	public CqnValidatorImpl(CdsModel cdsModel) {
		this.cdsModel = cdsModel;
		cqnAnalyzer = CqnAnalyzer.create(() -> cdsModel);
	}

	@Override
	public void validate(CqnSelect query) {
		// Without explicit capabilities, Capabilities.ALL is assumed.
		validate(query, CdsDataStoreConnector.Capabilities.ALL);
	}

	@Override
	public void validate(CqnSelect query, CdsDataStoreConnector.Capabilities capabilities) {
		CdsStructuredType targetType = CqnStatementUtils.targetType(cdsModel, query);
		query.accept(new ValidateRefsVisitor(targetType));

		if (query.from().isRef()) {
			CdsEntity entity = CdsModelUtils.entity(cdsModel, query.from().asRef());
			// A view with parameters is rejected only for a plain ref source and only when the
			// data store reports that it does not support such views.
			if (!capabilities.supportsViewsWithParameters() && entity.isView() && entity.params().count() > 0) {
				throw new CdsUnsupportedException("Parametrized views are not supported by this data store");
			}
		}
	}

	/**
	 * The root type is fixed at construction, and every reference the visitor meets is resolved
	 * against it.
	 */
	private class ValidateRefsVisitor implements CqnVisitor {
		private CdsStructuredType root;

		public ValidateRefsVisitor(CdsStructuredType rowType) {
			this.root = rowType;
		}

		@Override
		public void visit(CqnElementRef ref) {
			try {
				// "$key" refs and context element refs are skipped. A lookup failure on any other
				// ref is rethrown as CqnValidationException with the same message.
				if (!"$key".equals(ref.lastSegment()) && !CdsModelUtils.isContextElementRef(ref)) {
					CdsModelUtils.element(root, ref);
				}
			} catch (CdsElementNotFoundException e) {
				throw new CqnValidationException(e.getMessage());
			}
		}

		@Override
		public void visit(CqnSortSpecification sortSpec) {
			// sort item could be ref or expand select
			sortSpec.item().accept(this);
		}
	}

	@Override
	public void validate(CqnInsert insert) {
		validateElements(cqnAnalyzer.analyze(insert.ref()).targetEntity(), insert.elements());
	}

	@Override
	public void validate(CqnUpdate update) {
		CdsStructuredType rowType = CdsModelUtils.entity(cdsModel, update.ref());

		update.accept(new ValidateRefsVisitor(rowType));
		validateElements(cqnAnalyzer.analyze(update.ref()).targetEntity(), update.elements());

		// Each entry must have exactly the same element names as data(). For example, data with
		// {a, b} and an entry with only {a} fails.
		Set<String> elements = update.data().keySet();
		if (!update.entries().stream().allMatch(e -> e.keySet().equals(elements))) {
			String allElements = update.elements().collect(Collectors.joining(", ", "[", "]"));
			throw new CdsDataException("Each update entry must contain values for elements " + allElements);
		}
	}

	private void validateElements(CdsEntity entity, Stream<String> elements) {
		Set<String> allElements = allElements(entity);
		elements.forEach(e -> validateElement(entity.getQualifiedName(), e, allElements));
	}

	private Set<String> allElements(CdsEntity entity) {
		Set<String> elements = new HashSet<>();
		entity.concreteElements().forEach(e -> elements.add(e.getName()));
		entity.associations().forEach(a -> addGeneratedFkElements(elements, a));

		return elements;
	}

	/**
	 * A managed association has no on condition. For each key of its target it adds
	 * "<association>_<key>", so an association author whose target key is ID adds author_ID. An
	 * unmanaged association adds nothing.
	 */
	private void addGeneratedFkElements(Set<String> elements, CdsElement a) {
		CdsAssociationType type = (CdsAssociationType) a.getType();
		boolean managed = !type.onCondition().isPresent();

		if (managed) {
			CdsEntity target = type.getTarget();
			target.concreteElements() //
					.filter(CdsElement::isKey) //
					.forEach(e -> elements.add(a.getName() + "_" + e.getName()));
		}
	}

	private void validateElement(String entityName, String element, Set<String> allElements) {
		if (!allElements.contains(element)) {
			throw new CqnValidationException(
					"Element '" + element + "' does not exist in entity '" + entityName + "'");
		}
	}

	@Override
	public void validate(CqnDelete delete) {
		String entityName = delete.ref().firstSegment();
		// The entity that is found is not used further; the lookup exists only to throw when the
		// name is unknown.
		getEntity(entityName);
	}

	private CdsEntity getEntity(String entityName) {
		return cdsModel.findEntity(entityName)
				.orElseThrow(() -> new CqnValidationException("Entity '" + entityName + "' does not exist"));
	}

}
