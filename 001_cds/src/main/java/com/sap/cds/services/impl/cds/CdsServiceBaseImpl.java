/*
 * Turns each CQN statement passed to run into an event. Each run resolves the target entity name,
 * builds the matching CRUD event context, stores the statement with its parameter values, emits
 * the context through the service, and returns the result that handlers set on the context.
 * Positional parameter arrays go through CqnUtils.convertToIndexMap. For update and delete, a
 * single named-value map is wrapped into a value-set list, so all overloads of one statement kind
 * end in the same method.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.model.CqnUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class CdsServiceBaseImpl extends ServiceDelegator implements CdsService {

	protected CdsServiceBaseImpl(String name) {
		super(name);
	}

	@Override
	public Result run(CqnSelect select, Object... paramValues) {
		// Positional values are turned into a map keyed by position before the named-value
		// overload runs.
		return run(select, CqnUtils.convertToIndexMap(paramValues));
	}

	@Override
	public Result run(CqnSelect select, Map<String, Object> namedValues) {
		CdsReadEventContext context = CdsReadEventContext.create(getTargetEntity(select));
		context.setCqn(select);
		context.setCqnNamedValues(namedValues);
		// emit runs the registered handlers on the context, and the result is read from the
		// context only afterwards.
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnInsert insert) {
		CdsCreateEventContext context = CdsCreateEventContext.create(getTargetEntity(insert));
		context.setCqn(insert);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnUpsert upsert) {
		CdsUpsertEventContext context = CdsUpsertEventContext.create(getTargetEntity(upsert));
		context.setCqn(upsert);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnUpdate update, Object... paramValues) {
		return run(update, CqnUtils.convertToIndexMap(paramValues));
	}

	@Override
	public Result run(CqnUpdate update, Map<String, Object> namedValues) {
		// The named-value map is wrapped by list and handed to the value-set overload.
		return run(update, list(namedValues));
	}

	@Override
	public Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets) {
		CdsUpdateEventContext context = CdsUpdateEventContext.create(getTargetEntity(update));
		context.setCqn(update);
		context.setCqnValueSets(valueSets);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnDelete delete, Object... paramValues) {
		return run(delete, CqnUtils.convertToIndexMap(paramValues));
	}

	@Override
	public Result run(CqnDelete delete, Map<String, Object> namedValues) {
		return run(delete, list(namedValues));
	}

	@Override
	public Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets) {
		CdsDeleteEventContext context = CdsDeleteEventContext.create(getTargetEntity(delete));
		context.setCqn(delete);
		context.setCqnValueSets(valueSets);
		emit(context);
		return context.getResult();
	}

	/**
	 * An empty map becomes an empty list rather than a list holding one empty map, while a
	 * non-empty map such as {id=5} becomes [{id=5}].
	 */
	protected List<Map<String, Object>> list(Map<String, Object> map) {
		return map.isEmpty() ? Collections.emptyList() : Collections.singletonList(map);
	}

	/**
	 * The model comes from the current request context of the runtime behind the delegated
	 * service, so the target is resolved against the request's model.
	 */
	protected String getTargetEntity(CqnStatement statement) {
		CdsRuntime runtime = CdsServiceUtils.getServiceSPI(getDelegatedService()).getCdsRuntime();
		CdsModel model = RequestContext.getCurrent(runtime).getModel();
		return CdsModelUtils.getTargetEntity(statement, model).getQualifiedName();
	}

}
