/*
 * Rejects CRUD events whose target entity does not allow the operation. Each before-handler calls
 * getCapabilities, which derives read, insert, update and delete flags from the entity's
 * annotations and the shape of the request statement. When the relevant flag is false, the handler
 * throws the matching not-readable, not-insertable, not-updatable or not-deletable error. UPSERT
 * is checked by both the create and the update handlers, so it needs the entity to be both
 * insertable and updatable.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.services.utils.model.CdsModelUtils;

/**
 * Checks for operation capabilities defined via @Capabilities annotations.
 *
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class CapabilitiesHandler implements EventHandler {

	@Before(event = "READ")
	@HandlerOrder(OrderConstants.Before.CHECK_CAPABILITIES)
	public void checkCapabilityRead(EventContext context) {
		if (!getCapabilities(context).isReadable()) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_READABLE, context.getTarget().getQualifiedName());
		}
	}

	@Before(event = {"CREATE", "UPSERT"})
	@HandlerOrder(OrderConstants.Before.CHECK_CAPABILITIES)
	public void checkCapabilityCreate(EventContext context) {
		if (!getCapabilities(context).isInsertable()) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_INSERTABLE, context.getTarget().getQualifiedName());
		}
	}

	@Before(event = {"UPDATE", "UPSERT"})
	@HandlerOrder(OrderConstants.Before.CHECK_CAPABILITIES)
	public void checkCapabilityUpdate(EventContext context) {
		if (!getCapabilities(context).isUpdatable()) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_UPDATABLE, context.getTarget().getQualifiedName());
		}
	}

	@Before(event = "DELETE")
	@HandlerOrder(OrderConstants.Before.CHECK_CAPABILITIES)
	public void checkCapabilityDelete(EventContext context) {
		if (!getCapabilities(context).isDeletable()) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_DELETABLE, context.getTarget().getQualifiedName());
		}
	}

	/**
	 * Rules are applied in order of precedence: an auto-exposed entity addressed directly and not
	 * draft-enabled is read-only when auto-exposed, otherwise fully closed; then readonly; then
	 * insertonly; otherwise the entity is readable with the three write flags defaulting to true.
	 * For example, an entity whose only annotation is INSERTABLE "false" yields readable, not
	 * insertable, updatable and deletable.
	 */
	public static Capabilities getCapabilities(EventContext context) {
		CdsEntity entity = context.getTarget();
		boolean autoexposed = CdsAnnotations.AUTOEXPOSED.getOrDefault(entity);
		boolean autoexpose = CdsAnnotations.AUTOEXPOSE.getOrDefault(entity);
		// The request statement is read from the context under the key "cqn".
		CqnStatement cqn = (CqnStatement) context.get("cqn");
		// An auto-exposed entity reached by navigation from another entity skips this block and
		// falls through to the annotation rules below.
		if (isDirectlyReferenced(cqn, context.getModel()) && autoexposed && !DraftUtils.isDraftEnabled(entity)) {
			if (autoexpose) {
				return new Capabilities(true, false, false, false);
			} else {
				return new Capabilities(false, false, false, false);
			}
		}

		boolean readonly = CdsAnnotations.READONLY.getOrDefault(entity);
		if (readonly) {
			return new Capabilities(true, false, false, false);
		}

		boolean insertOnly = CdsAnnotations.INSERTONLY.getOrDefault(entity);
		if (insertOnly) {
			return new Capabilities(false, true, false, false);
		}

		boolean insertable = defaultToTrue(CdsAnnotations.INSERTABLE.getOrDefault(entity));
		boolean updatable = defaultToTrue(CdsAnnotations.UPDATABLE.getOrDefault(entity));
		boolean deletable = defaultToTrue(CdsAnnotations.DELETABLE.getOrDefault(entity));

		return new Capabilities(true, insertable, updatable, deletable);
	}

	/**
	 * A Boolean is used as is, and a String is false only when it equals "false" ignoring case, so
	 * "FALSE" gives false while "no" gives true; null and other types give true.
	 */
	private static boolean defaultToTrue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof String) {
			return !((String) value).equalsIgnoreCase("false");
		} else {
			return true;
		}
	}

	private static boolean isDirectlyReferenced(CqnStatement cqn, CdsModel model) {
		// A select from a subquery is unwrapped recursively until the innermost statement reads
		// from an entity reference.
		if (cqn.isSelect() && cqn.asSelect().from().isSelect()) {
			return isDirectlyReferenced(cqn.asSelect().from().asSelect(), model);
		}
		AnalysisResult entityPath = CdsModelUtils.getEntityPath(cqn.ref(), model);
		// Test if root segment's entity matches requested entity (and thus is publicly reachable)
		CdsEntity rootEntity = entityPath.iterator().next().entity();
		return rootEntity.getQualifiedName().equals(entityPath.targetEntity().getQualifiedName());
	}

	/**
	 * Immutable flag holder; the private constructor means only getCapabilities creates instances.
	 */
	public static class Capabilities {

		private boolean readable;
		private boolean insertable;
		private boolean updatable;
		private boolean deletable;

		private Capabilities(boolean readable, boolean insertable, boolean updatable, boolean deletable) {
			this.readable = readable;
			this.insertable = insertable;
			this.updatable = updatable;
			this.deletable = deletable;
		}

		public boolean isReadable() {
			return this.readable;
		}

		public boolean isInsertable() {
			return this.insertable;
		}

		public boolean isUpdatable() {
			return this.updatable;
		}

		public boolean isDeletable() {
			return this.deletable;
		}

	}

}
