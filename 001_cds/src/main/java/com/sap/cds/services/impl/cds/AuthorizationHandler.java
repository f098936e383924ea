/*
 * Before-handlers for application services that reject misdirected entity requests and
 * unauthorized events. checkEntityFitsService runs for CRUD events. checkAuthorization runs for
 * every event and lets privileged users through. For other users it asks the default
 * AuthorizationService for service, entity, and then action or function access, throwing
 * EVENT_FORBIDDEN at the first denial. When instance-based authorization is enabled, it also adds
 * a where predicate from the authorization service to the statements of READ, DELETE, UPDATE,
 * draftEdit and draftActivate events, so that only permitted rows are affected.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CqnUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler checks first for service access, then for entity access, action access and function access.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class AuthorizationHandler implements EventHandler {

	private static final Logger logger = LoggerFactory.getLogger(AuthorizationHandler.class);

	/**
	 * Order CHECK_ENTITY_FITS here and CHECK_AUTHORIZATION on checkAuthorization fix the relative order
	 * of the two checks.
	 */
	@Before(event = { "CREATE", "READ", "UPDATE", "DELETE", "UPSERT" })
	@HandlerOrder(OrderConstants.Before.CHECK_ENTITY_FITS)
	private void checkEntityFitsService(EventContext context) {
		// The target's qualifier must equal the service name or be "DRAFT"; for example, service
		// CatalogService with target OtherService.Books throws MISDIRECTED_ENTITY.
		String qualifier = context.getTarget().getQualifier();
		if (!qualifier.equals(context.getService().getName()) && !qualifier.equals("DRAFT")) {
			throw new ErrorStatusException(CdsErrorStatuses.MISDIRECTED_ENTITY, context.getService().getName(),
					context.getTarget().getQualifiedName());
		}
	}

	@Before(event = "*")
	@HandlerOrder(OrderConstants.Before.CHECK_AUTHORIZATION)
	private void checkAuthorization(EventContext context) {
		// Returning here skips the where-condition extension as well, so a privileged user's
		// statements stay unrestricted.
		if (context.getUserInfo().isPrivileged()) {
			// Privileged can do anything
			return;
		}
		authorizeOrThrow(context);
	}

	private void authorizeOrThrow(EventContext context) {
		// The authorization service is looked up by the fixed name "AuthorizationService$Default".
		AuthorizationService authService = context.getServiceCatalog().getService(AuthorizationService.class,
				"AuthorizationService$Default");

		String event = context.getEvent();
		String serviceName = context.getService().getName();

		// check for service access
		if (!authService.hasServiceAccess(serviceName, event)) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN, event, serviceName);
		}

		CdsEntity targetEntity = context.getTarget();
		String entityName = null;
		// Events without a target skip the entity check, and entityName stays null for the action
		// and function lookups below.
		if (targetEntity != null) {
			// check for entity access
			entityName = targetEntity.getQualifiedName();
			if (!authService.hasEntityAccess(entityName, event)) {
				throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN, event, entityName);
			}
		}

		// check for action/function access
		String actionOrFuntionName = targetEntity == null ? serviceName + "." + event : event;
		// Standard CRUD events skip this block, and a non-standard event is checked only when the
		// model declares an action or function of that name.
		if (!CdsModelUtils.isStandardCdsEvent(event)) {
			if (CdsModelUtils.getAction(context.getModel(), entityName, actionOrFuntionName).isPresent()
					&& !authService.hasActionAccess(entityName, actionOrFuntionName)) {
				throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN, actionOrFuntionName,
						entityName != null ? entityName : serviceName);
			}
			if (CdsModelUtils.getFunction(context.getModel(), entityName, actionOrFuntionName).isPresent()
					&& !authService.hasFunctionAccess(entityName, actionOrFuntionName)) {
				throw new ErrorStatusException(CdsErrorStatuses.EVENT_FORBIDDEN, actionOrFuntionName,
						entityName != null ? entityName : serviceName);
			}
		}

		// Only these five events get their statements restricted; every other event has already
		// passed or failed above.
		if (Properties.getCds().getSecurity().getInstanceBasedAuthorization().isEnabled()
				&& (event.equals("READ") || event.equals("DELETE")
						|| event.equals("UPDATE") || event.equals("draftEdit")
						|| event.equals("draftActivate"))) {

			// extending 'where' part of CQN of corresponding event, for instance @restrict
			// with 'where="createdBy = $user"'
			CqnPredicate wherePred = authService.calcWhereCondition(entityName, event);

			// A null predicate means that no row restriction applies, and the statement is left
			// unchanged.
			if (wherePred != null) {
				if (context.getEvent().equals("READ")) {
					// case READ
					CdsReadEventContext cdsContext = context.as(CdsReadEventContext.class);
					// For draft-enabled targets, the predicate is ORed with IsActiveEntity = false
					// so that draft rows stay reachable alongside permitted active rows.
					if (targetEntity != null && DraftUtils.isDraftEnabled(targetEntity)) {
						wherePred = CQL.or(wherePred, CQL.get("IsActiveEntity").eq(false));
					}
					CqnSelect cqn = CqnUtils.modifiedWhere(cdsContext.getCqn(), CqnUtils.andPredicate(wherePred));
					// setCqn stores the rewritten statement on the context, so later handlers and
					// the execution see the restricted query.
					cdsContext.setCqn(cqn);
				} else if (context.getEvent().equals("DELETE")) {
					// case DELETE
					CdsDeleteEventContext deleteContext = context.as(CdsDeleteEventContext.class);
					if (targetEntity != null && DraftUtils.isDraftEnabled(targetEntity)) {
						wherePred = CQL.or(wherePred, CQL.get("IsActiveEntity").eq(false));
					}
					CqnDelete cqn = CqnUtils.modifiedWhere(deleteContext.getCqn(), CqnUtils.andPredicate(wherePred));
					deleteContext.setCqn(cqn);
				} else if (context.getEvent().equals("UPDATE")) {
					// case UPDATE
					CdsUpdateEventContext updateContext = context.as(CdsUpdateEventContext.class);
					if (targetEntity != null && DraftUtils.isDraftEnabled(targetEntity)) {
						wherePred = CQL.or(wherePred, CQL.get("IsActiveEntity").eq(false));
					}
					CqnUpdate cqn = CqnUtils.modifiedWhere(updateContext.getCqn(), CqnUtils.andPredicate(wherePred));
					updateContext.setCqn(cqn);
				} else if (event.equals("draftEdit")) {
					// case draftEdit
					DraftEditEventContext draftEditContext = context.as(DraftEditEventContext.class);
					// select cqn is changed in draftEdit
					CqnSelect cqn = CqnUtils.modifiedWhere(draftEditContext.getCqn(),
							CqnUtils.andPredicate(wherePred));
					draftEditContext.setCqn(cqn);
				} else if (event.equals("draftActivate")) {
					// case draftActivate
					DraftSaveEventContext saveContext = context.as(DraftSaveEventContext.class);
					// draftActivate likewise restricts the select statement of the save context,
					// without the draft widening.
					CqnSelect cqn = CqnUtils.modifiedWhere(saveContext.getCqn(), CqnUtils.andPredicate(wherePred));
					saveContext.setCqn(cqn);
				}
				logger.debug(
						"Created CQN authorization predicate {} for entity '{}' of service '{}', event {} and user {}",
						wherePred.toJson(), entityName, serviceName, event, context.getUserInfo().getName());
			} else {
				logger.debug(
						"No CQN authorization predicate required for entity '{}' of service '{}', event {} and user {}",
						entityName, serviceName, event, context.getUserInfo().getName());
			}
		}
	}

}
