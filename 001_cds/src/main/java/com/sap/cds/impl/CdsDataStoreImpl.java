/*
 * Runs CQN select, insert, upsert, update and delete statements through a ConnectedClient obtained
 * from the given connector, after resolving projections, normalizing and validating each
 * statement. A select with an inline count may need a second count query. A delete also removes
 * the dependent rows that EntityCascader finds, and a deep update is split into update, delete,
 * insert and upsert operations that are executed by calling back into this store's own execute
 * methods. An upsert first deletes along the cascade paths resolved for its entries and then
 * reuses the deep insert. The session context is shared with the client and with DataUtils, and it
 * can be replaced after construction.
 */
package com.sap.cds.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Streams;
import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.EntityCascader.CascadeType;
import com.sap.cds.impl.EntityCascader.EntityKeys;
import com.sap.cds.impl.EntityCascader.EntityOperation;
import com.sap.cds.impl.EntityCascader.EntityOperation.Operation;
import com.sap.cds.impl.EntityCascader.EntityOperation.State;
import com.sap.cds.impl.EntityCascader.EntityOperations;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.impl.CqnNormalizer;
import com.sap.cds.ql.impl.DeepInsertSplitter;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.CqnStatementUtils.Count;
import com.sap.cds.util.DataUtils;
import com.sap.cds.util.PathExpressionResolver;
import com.sap.cds.util.ProjectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsDataStoreImpl implements CdsDataStore {

	private final CdsModel cdsModel;
	private final CqnValidator cqnValidator;
	private final ConnectedClient connectedClient;
	private final CqnNormalizer cqnNormalizer;
	private final CqnAnalyzer cqnAnalyzer;
	private DataUtils dataUtils;
	private SessionContext session;

	private static final Logger logger = LoggerFactory.getLogger(CdsDataStoreImpl.class);

	private static final TimingLogger timed = new TimingLogger(logger);

	public CdsDataStoreImpl(CdsModel cdsModel, CqnValidator cqnValidator, ConnectedDataStoreConnector connector,
			SessionContext session) {
		this.cdsModel = cdsModel;
		this.cqnValidator = cqnValidator;
		this.connectedClient = connector.create();
		this.session = session;
		// DataUtils gets a supplier rather than the session object, so it always reads the current
		// session, including one set later through setSessionContext.
		this.dataUtils = DataUtils.create(() -> getSessionContext());

		connectedClient.setSessionContext(session);

		this.cqnNormalizer = new CqnNormalizer(cdsModel, session);
		cqnAnalyzer = CqnAnalyzer.create(cdsModel);
	}

	@Override
	public Result execute(CqnSelect select, Object... paramValues) {
		return execute(select, toIndexMap(paramValues));
	}

	@Override
	public Result execute(CqnSelect select, Map<String, Object> cqnParameterValues) {
		return timed.debug(() -> {
			// optimized case for a plain select star, where the row type is already known
			CdsStructuredType rowType = null;
			// Fast path: the row type is the entity itself only when the source is a plain ref,
			// the items are a select star and nothing is excluded. Any other shape gets its row
			// type from the normalized statement further down.
			if (select.from().isRef() && CqnStatementUtils.isSelectStar(select.items()) && select.excluding().isEmpty()) {
				rowType = CdsModelUtils.entity(cdsModel, select.from().asRef());
			}

			CqnSelect normSelect = cqnNormalizer.normalize(select);
			cqnValidator.validate(normSelect, connectedClient.capabilities());
			if (rowType == null) {
				rowType = CqnStatementUtils.rowType(cdsModel, normSelect);
			}

			PreparedCqnStatement pcqn = connectedClient.prepare(normSelect);

			// The lock flag comes from the normalized statement, so a lock that survives
			// normalization makes the client run the query with locking.
			ResultBuilder result = connectedClient //
					.executeQuery(pcqn, cqnParameterValues, this, normSelect.getLock().isPresent()) //
					.rowType(rowType);

			if ((normSelect.hasInlineCount())) {
				long rowCount = result.rowCount();
				Optional<CqnLimit> limit = normSelect.limit();
				// If the page may have cut off rows, a separate count query is run; otherwise the
				// number of rows returned is already the total.
				if (limit.isPresent() && requiresInlineCountQuery(limit.get(), rowCount)) {
					result.inlineCount(getInlineCount(normSelect, cqnParameterValues));
				} else {
					result.inlineCount(rowCount);
				}
			}

			return result.result();

		}, "CQN >>{}<<", () -> new Object[] { safeToJson(select) });
	}

	/**
	 * Derives a count query from the normalized select and runs it with the same parameter values,
	 * always without a lock, reading the total from the single Count row.
	 */
	private long getInlineCount(CqnSelect select, Map<String, Object> cqnParameterValues) {
		CqnSelect inlineCountQuery = CqnStatementUtils.inlineCountQuery(select);

		PreparedCqnStatement pcqn = connectedClient.prepare(inlineCountQuery);
		Result result = connectedClient.executeQuery(pcqn, cqnParameterValues, this, false).result();

		return result.single(Count.class).getCount();
	}

	/**
	 * Used only to build the log argument. A statement that fails to serialize is logged as an
	 * error and replaced by a placeholder text, so the query itself still runs.
	 */
	private String safeToJson(CqnSelect select) {
		try {
			return select.toJson();
		} catch (RuntimeException ex) {
			// only for logging
			logger.error("cannot serialize CQN statement");
			return "Unserializable CQN";
		}
	}

	@VisibleForTesting
	static boolean requiresInlineCountQuery(CqnLimit l, long rowCount) {
		return l.skip() > 0 || l.top() <= rowCount;
	}

	@Override
	public Result execute(CqnDelete delete, Object... paramValues) {
		return execute(delete, toIndexMap(paramValues));
	}

	@Override
	public Result execute(CqnDelete delete, Map<String, Object> namedValues) {
		return execute(delete, Collections.singletonList(namedValues));
	}

	@Override
	public Result execute(CqnDelete delete, Iterable<Map<String, Object>> valueSets) {
		// The keys of the cascaded entities are collected while the target rows still exist. The
		// dependent rows are deleted only after the main bulk delete.
		delete = ProjectionUtils.resolveAll(delete, cdsModel);
		CqnDelete normDelete = cqnNormalizer.normalize(delete);
		Set<EntityKeys> entities = cascade(normDelete, valueSets);

		Result result = bulkDelete(normDelete, valueSets);

		delete(entities.stream().map(EntityOperation::delete));

		return result;
	}

	/**
	 * With value sets, the cascade runs once per set and the keys are merged into a Set, so a key
	 * found by several sets is deleted once. Without value sets, only the where clause drives the
	 * cascade.
	 */
	private Set<EntityKeys> cascade(CqnDelete delete, Iterable<? extends Map<String, Object>> valueSets) {
		CdsEntity entity = cdsModel.getEntity(delete.ref().firstSegment());
		EntityCascader cascader = EntityCascader.from(this, entity).where(delete.where());

		Set<EntityKeys> keySets;
		if (valueSets.iterator().hasNext()) {
			keySets = Streams.stream(valueSets) //
					.flatMap(v -> cascader.with(v).cascade(CascadeType.DELETE).stream()) //
					.collect(Collectors.toSet());
		} else {
			keySets = cascader.cascade(CascadeType.DELETE);
		}

		return keySets;
	}

	/**
	 * An operation with non-key values is first tried as an update, and it counts as updated only
	 * when exactly one row changed. Every operation that is still not updated is checked by a key
	 * select. Only the missing ones are collected and inserted together at the end.
	 */
	private void upsert(Stream<EntityOperation> operations) {
		List<EntityOperation> inserts = new ArrayList<>();

		operations.forEach(op -> {
			// update has precedence before existence check
			if (op.hasNonKeyValues()) {
				CqnUpdate update = Update.entity(op.targetEntity()).data(op.data());
				Result result = this.execute(update);
				if (result.rowCount() == 1) {
					op.updated(result.single());
				}
			}

			if (op.state() != State.UPDATED //
					&& !this.execute(Select.from(op.targetEntity()).matching(op.targetKeys())).first().isPresent()) {

				inserts.add(op);
			}
		});

		insert(inserts.stream());
	}

	/**
	 * One Insert per target entity. The returned rows are assigned to the operations in list
	 * order, so row i must belong to operation i.
	 */
	private void insert(Stream<EntityOperation> ops) {
		ops.collect(Collectors.groupingBy(EntityOperation::targetEntity)).forEach((entity, data) -> {
			Iterator<Row> rows = this.execute(Insert.into(entity).entries(data)).iterator();
			for (EntityOperation op : data) {
				op.inserted(rows.next());
			}
		});
	}

	private void update(Stream<EntityOperation> ops) {
		ops.forEach(op -> {
			// One update per operation, matched by its keys. single() expects exactly one result
			// row.
			Result r = this.execute(Update.entity(op.targetEntity()).data(op.updateValues()).matching(op.targetKeys()));
			op.updated(r.single());
		});
	}

	/**
	 * The key names of the first operation in each entity group are used to build a single
	 * parameterized delete for the whole group. Each operation then serves as one parameter value
	 * set.
	 */
	private void delete(Stream<EntityOperation> ops) {
		Map<CdsEntity, List<EntityOperation>> keyMap = ops.collect(Collectors.groupingBy(EntityOperation::targetEntity));
		keyMap.forEach((entity, entityOps) -> {
			if (!entityOps.isEmpty()) {
				Set<String> keyNames = entityOps.iterator().next().targetKeys().keySet();
				CqnDelete delete = DeleteBuilder.from(entity.getQualifiedName()).matching(CqnParam.params(keyNames));
				bulkDelete(delete, entityOps);
				entityOps.forEach(EntityOperation::deleted);
			}
		});
	}

	/**
	 * The statement is prepared once and executed as one batch over all value sets. The per-set
	 * counts become the deleted row count of the result.
	 */
	private Result bulkDelete(CqnDelete delete, Iterable<? extends Map<String, Object>> valueSets) {
		cqnValidator.validate(delete);

		PreparedCqnStatement pcqn = connectedClient.prepare(delete);
		List<Map<String, Object>> parameterValues = new ArrayList<>();
		valueSets.forEach(parameterValues::add);

		int[] deleteCount = connectedClient.executeUpdate(pcqn, parameterValues);
		return ResultBuilder.deletedRows(deleteCount).result();
	}

	@Override
	public Result execute(CqnInsert insert) {
		insert = ProjectionUtils.resolveAll(insert, cdsModel);
		insert = cqnNormalizer.normalize(insert);

		return deepInsert(insert);
	}

	@Override
	public Result execute(CqnUpsert upsert) {
		upsert = ProjectionUtils.resolveAll(upsert, cdsModel);
		upsert = cqnNormalizer.normalize(upsert);
		// Rows along the cascade paths of the entries are deleted first, each through the delete
		// execute method with an empty parameter map. After that, the entries are inserted as in a
		// plain insert.
		deleteAll(upsert.ref(), upsert.entries());

		return deepInsert(upsert);
	}

	private void deleteAll(CqnStructuredTypeRef ref, List<Map<String, Object>> entries) {
		List<CqnDelete> deletes = PathExpressionResolver.resolvePathCascadeDelete(cdsModel, session, ref, entries);
		deletes.forEach(d -> this.execute(d, Collections.emptyMap()));
	}

	/**
	 * The entries go through prepareForInsert before the splitter breaks them into one insert per
	 * entity, and each insert runs as a batch over its entries. The same entry list is then
	 * reported as the inserted rows.
	 */
	private Result deepInsert(CqnXsert xsert) {
		CdsEntity entity = cdsModel.getEntity(xsert.ref().firstSegment());
		List<Map<String, Object>> entries = xsert.entries();
		dataUtils.prepareForInsert(entity, entries);

		new DeepInsertSplitter(cdsModel, entity.getQualifiedName(), session)
				.split(entries)
				.stream()
				.forEach(i -> {
					PreparedCqnStatement pcqn = connectedClient.prepare(i);
					connectedClient.executeUpdate(pcqn, i.entries());
				});

		return ResultBuilder.insertedRows(entries).result();
	}

	@Override
	public Result execute(CqnUpdate update, Object... paramValues) {
		return execute(update, toIndexMap(paramValues));
	}

	@Override
	public Result execute(CqnUpdate update, Map<String, Object> namedValues) {
		// An empty map becomes an empty list, so mergeParams passes the update data through
		// unchanged.
		return execute(update, namedValues.isEmpty() ? Collections.emptyList() : Collections.singletonList(namedValues));
	}

	@Override
	public Result execute(CqnUpdate update, Iterable<Map<String, Object>> valueSets) {
		update = ProjectionUtils.resolveAll(update, cdsModel);
		cqnValidator.validate(update);

		// nothing to set: report the number of matching rows only
		if (update.data().isEmpty()) {
			long count = this.execute(CqnStatementUtils.countAllQuery(update)).single().as(Count.class).getCount();
			return ResultBuilder.updatedRows(count, new HashMap<>()).result();
		}

		CdsEntity entity = cqnAnalyzer.analyze(update.ref()).targetEntity();
		dataUtils.prepareForUpdate(entity, update.entries());
		CqnUpdate normUpdate = cqnNormalizer.normalize(update);

		// Deep data takes the cascading path. Flat data moves the key values into the where clause
		// and runs one batch update.
		if (DataUtils.isDeep(entity, update.data())) {
			return deepUpdate(entity, normUpdate);
		} else {

			CqnStatementUtils.moveKeyValuesToWhere(entity, normUpdate);
			PreparedCqnStatement pcqn = connectedClient.prepare(normUpdate);

			List<Map<String, Object>> parameterValues = mergeParams(update.entries(), valueSets);
			int[] updateCount = connectedClient.executeUpdate(pcqn, parameterValues);
			return ResultBuilder.updatedRows(updateCount, update.entries()).result();
		}
	}

	private Result deepUpdate(CdsEntity entity, CqnUpdate update) {
		// Only a single entry is allowed here, because the whole result is reported as one changed
		// row or none.
		if (update.entries().size() > 1) {
			throw new UnsupportedOperationException("Deep bulk updates are not supported");
		}

		EntityCascader cascader = EntityCascader.from(this, entity);

		EntityOperations operations = cascader.cascadeUpdate(update);

		// The order is fixed: updates, then deletes, then inserts, then upserts.
		update(operations.stream(Operation.UPDATE));
		delete(operations.stream(Operation.DELETE));
		insert(operations.stream(Operation.INSERT));
		upsert(operations.stream(Operation.UPSERT));

		// changed is true if at least one operation was executed, and the result then reports 1
		// updated row.
		boolean changed = operations.executed().anyMatch(o -> true);

		return ResultBuilder.updatedRows(changed ? 1 : 0, operations.data()).result();
	}

	/**
	 * One data entry and 3 value sets: the entry is merged into all 3 sets. 3 entries and 3 sets:
	 * they are paired in order. 2 entries and 3 sets: an exception is thrown. putAll lets data
	 * values override parameter values that have the same key.
	 */
	private static List<Map<String, Object>> mergeParams(List<Map<String, Object>> updateData,
			Iterable<Map<String, Object>> valueSets) {
		if (!valueSets.iterator().hasNext()) {
			return updateData;
		}
		List<Map<String, Object>> paramVals = new ArrayList<>();
		valueSets.forEach(v -> paramVals.add(DataUtils.copyMap(v)));

		if (updateData.size() == 1) {
			// broadcast update data to all param vals
			Map<String, Object> data = updateData.get(0);
			paramVals.forEach(p -> p.putAll(data));
		} else if (updateData.size() == paramVals.size()) {
			// tuple: 1 update data - entry per 1 param value set
			Iterator<Map<String, Object>> keyIter = updateData.iterator();
			paramVals.forEach(p -> p.putAll(keyIter.next()));
		} else {
			throw new CdsException("Batch update failed: Parameter value list size (" + paramVals.size()
					+ ") does not match batch size (" + updateData.size() + ")");
		}

		return paramVals;
	}

	/**
	 * Positional values are keyed by their index as text, so (a, b) becomes {"0": a, "1": b}.
	 */
	private static Map<String, Object> toIndexMap(Object... paramValues) {
		Map<String, Object> parameters = new HashMap<>();
		for (int i = 0; i < paramValues.length; i++) {
			parameters.put(String.valueOf(i), paramValues[i]);
		}

		return parameters;
	}

	@Override
	public SessionContext getSessionContext() {
		return session;
	}

	@Override
	public void setSessionContext(SessionContext session) {
		// The new session is also pushed to the client. DataUtils picks it up through its
		// supplier.
		this.session = session;

		connectedClient.setSessionContext(session);
	}

}
