package com.sap.cds.services.impl.authorization;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.Restriction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Threadsafe cache for {@link Restriction}s of services, entities, functions and actions
 */
public class RestrictionLookup {

    /**
     * Keys are service or entity names, or "entity.name" for bound functions and actions.
     */
    private final Map<String,Restriction> cachedRestrictions = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null values. This sentinel lets "no restriction" be cached so the
     * model is not searched again on every lookup.
     */
    private static final Restriction undefined = new Restriction(); // used to mark non-existent restrictions

    /**
     * @param model
     * @param serviceName
     * @return {@link Restriction} for a given service if annotation is found or null
     */
    public Restriction retrieveServiceRestriction(CdsModel model, String serviceName) {
        return lookupRestriction(serviceName,
                name -> com.sap.cds.services.utils.model.CdsModelUtils.getRestrictionOrNull(CdsModelUtils.getServiceOrThrow(model, name)));
    }

    /**
     * @param model
     * @param entityName
     * @return {@link Restriction} for a given entity if annotation is found or null
     */
    public Restriction retrieveEntityRestriction(CdsModel model, String entityName) {
        return lookupRestriction(entityName,
                name -> com.sap.cds.services.utils.model.CdsModelUtils.getRestrictionOrNull(CdsModelUtils.getEntityOrThrow(model, name)));
    }

    /**
     * @param model
     * @param entityName
     * @param functionName
     * @return {@link Restriction} for a given function if annotation is found or null
     */
    public Restriction lookupFunctionRestriction(CdsModel model, String entityName, String functionName) {
        // A bound function is keyed as "Entity.fn" and an unbound one as plain "fn".
        String key = entityName != null ? entityName + "." + functionName : functionName;
        return lookupRestriction(key, name -> com.sap.cds.services.utils.model.CdsModelUtils.getRestrictionOrNull(CdsModelUtils.getFunction(model, entityName, functionName)
                .orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.FUNCTION_NOT_FOUND, functionName))));
    }

    /**
     * @param model
     * @param entityName
     * @param actionName
     * @return {@link Restriction} for a given action if annotation is found or null
     */
    public Restriction lookupActionRestriction(CdsModel model, String entityName, String actionName) {
        String key = entityName != null ? entityName + "." + actionName : actionName;
        return lookupRestriction(key, name -> com.sap.cds.services.utils.model.CdsModelUtils.getRestrictionOrNull(CdsModelUtils.getAction(model, entityName, actionName)
                .orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.ACTION_NOT_FOUND, actionName))));
    }

    private Restriction lookupRestriction(String name, Function<String, Restriction> resolver) {
        // The get and the put are separate steps, so under concurrency the resolver can run more
        // than once for a name, and a later put overwrites an earlier one. If the resolver throws
        // for an unknown name, nothing is cached.
        Restriction cachedRestriction = cachedRestrictions.get(name);
        if (cachedRestriction == null) {
            cachedRestriction = resolver.apply(name);
            cachedRestrictions.put(name, cachedRestriction == null ? undefined : cachedRestriction);
        }
        return cachedRestriction == undefined ? null : cachedRestriction;
    }

}
