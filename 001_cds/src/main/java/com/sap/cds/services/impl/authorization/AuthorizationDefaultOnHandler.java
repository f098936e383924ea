/*
 * Answers authorization service events with default decisions drawn from restrictions in the CDS
 * model. The four access checks look up the restriction of a service, entity, function or action
 * and grant access when none exists; otherwise RestrictionUtils decides whether the user passes
 * it. The where condition event turns the user's passing privileges into a single CQN predicate,
 * resolving each privilege's condition against the user. Lookups go through TenantAwareCache
 * instances built from the runtime, and each call obtains its RestrictionLookup or PredicateLookup
 * from findOrCreate.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.authorization.ActionAccessEventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.CalcWhereConditionEventContext;
import com.sap.cds.services.authorization.EntityAccessEventContext;
import com.sap.cds.services.authorization.FunctionAccessEventContext;
import com.sap.cds.services.authorization.ServiceAccessEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.model.Privilege;
import com.sap.cds.services.utils.model.Restriction;

import java.util.List;
import java.util.stream.Collectors;

@ServiceName(value = "*", type = AuthorizationService.class)
public class AuthorizationDefaultOnHandler implements EventHandler {

    private final TenantAwareCache<RestrictionLookup, CdsModel> restrictionLookupCache;
    private final TenantAwareCache<PredicateLookup, CdsModel> predicateLookupCache;

    /**
     * Both caches are created from a lookup factory and the runtime given here.
     */
    AuthorizationDefaultOnHandler(CdsRuntime runtime){
        restrictionLookupCache = TenantAwareCache.create(RestrictionLookup::new,runtime);
        predicateLookupCache = TenantAwareCache.create(PredicateLookup::new,runtime);
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    protected void defaultHasServiceAccess(ServiceAccessEventContext context) {
        String event = context.getAccessEventName();
        String service = context.getAccessServiceName();
        // Access defaults to granted, and only a found restriction can deny it.
        boolean result = true;

        Restriction restriction = restrictionLookupCache.findOrCreate().retrieveServiceRestriction(context.getModel(), service);
        if (restriction != null) {
            // The accessed event name is what the restriction is checked against.
            result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(), event);
        }

        context.setResult(result);
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    protected void defaultHasEntityAccess(EntityAccessEventContext context) {
        String event = context.getAccessEventName();
        String entityName = context.getAccessEntityName();
        boolean result = true;

        Restriction restriction = restrictionLookupCache.findOrCreate().retrieveEntityRestriction(context.getModel(), entityName);
        if (restriction != null) {
            result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(), event);
        }

        context.setResult(result);
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    protected void defaultHasFunctionAccess(FunctionAccessEventContext context) {
        String functionName = context.getFunctionName();
        String entityName = context.getEntityName();
        boolean result = true;

        // Cached under "entity.function", or under the bare function name when entityName is null;
        // a missing function raises FUNCTION_NOT_FOUND.
        Restriction restriction = restrictionLookupCache.findOrCreate().lookupFunctionRestriction(context.getModel(), entityName,
                functionName);
        if (restriction != null) {
            // Functions and actions are checked against the ALL grant instead of an event name.
            result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(), Privilege.PredefinedGrant.ALL.toString());
        }

        context.setResult(result);
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    protected void defaultHasActionAccess(ActionAccessEventContext context) {
        String actionName = context.getActionName();
        String entityName = context.getEntityName();
        boolean result = true;

        // Keyed like functions; a missing action raises ACTION_NOT_FOUND.
        Restriction restriction = restrictionLookupCache.findOrCreate().lookupActionRestriction(context.getModel(), entityName, actionName);
        if (restriction != null) {
            result = RestrictionUtils.passesRestriction(restriction, context.getUserInfo(), Privilege.PredefinedGrant.ALL.toString());
        }

        context.setResult(result);
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    protected void defaultCalcWhereCondition(CalcWhereConditionEventContext context) {
        String event = context.getEventName();
        String entityName = context.getEntityName();
        // A null result means no where filter; it stays null for privileged users, for entities
        // without a restriction and when no privilege passes.
        CqnPredicate result = null;

        if (!context.getUserInfo().isPrivileged()) {
            Restriction restriction = restrictionLookupCache.findOrCreate().retrieveEntityRestriction(context.getModel(), entityName);
            if (restriction != null) {
                // Only privileges the user passes for this event contribute conditions.
                List<Privilege> privileges = RestrictionUtils.passingPrivilegesOfRestriction(restriction, context.getUserInfo(), event)
                        .collect(Collectors.toList());
                for (Privilege privilege : privileges) {
                    CqnPredicate cqnPredicate = null;
                    // A privilege without a where condition leaves cqnPredicate null.
                    if(privilege.getCxnWhereCondition() != null) {
                        try {
                            cqnPredicate = predicateLookupCache.findOrCreate().resolvePredicate(privilege.getCxnWhereCondition(), context.getUserInfo());
                        } catch (Exception e) {
                            // Any failure while resolving is reported as INVALID_WHERE_CONDITION
                            // with the condition, entity, event and user name, keeping the cause.
                            throw new ErrorStatusException(CdsErrorStatuses.INVALID_WHERE_CONDITION, privilege.getCxnWhereCondition(),
                                    entityName, event, context.getUserInfo().getName(), e);
                        }
                    }

                    // One passing privilege without a condition, or one that resolves to null,
                    // removes the filter: result is reset to null and the remaining privileges are
                    // skipped.
                    if (cqnPredicate == null) {
                        result = null;
                        break;
                    }

                    // Conditions are ORed: privileges with conditions A and B give A or B, and a
                    // third privilege without a condition turns the result into null.
                    result = result != null ? CQL.or(result, cqnPredicate) : cqnPredicate;
                }
            }
        }

        context.setResult(result);
    }

}
