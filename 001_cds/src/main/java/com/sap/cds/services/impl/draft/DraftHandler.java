/*
 * Carries out the draft lifecycle on the database. The CRUD handlers pass each statement through
 * CqnAdapter, run every adapted statement on the default persistence service and merge the
 * results. The draft events copy rows between an active entity and its draft entity, whose name is
 * the active name plus a suffix. Each document's DraftUUID ties its drafts to one
 * administrative-data row: a new document inserts that row, changes touch it to record the user
 * and time, and closing the root deletes it. Before patching, cancelling, replacing or activating
 * drafts, a lock check refuses documents that another user holds.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.draft.DraftAdministrativeData;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.draft.ParentEntityLookup.ParentEntityLookupResult;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.ResultUtils;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.util.OnConditionAnalyzer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Serves the draft services: reads, updates and deletes of their entities go to the active or the
 * draft entities through {@link CqnAdapter}, before the default ON handler of application services
 * would run them unchanged; the draft events run on the default persistence service. A draft
 * belongs to a document with one entry of {@code DRAFT.DraftAdministrativeData}, shared by the
 * drafts of the compositions below its root.
 */
@ServiceName(value = "*", type = DraftService.class)
public class DraftHandler implements EventHandler {

	/**
	 * The qualified name of the administrative-data entity, looked up in the event's model on each
	 * access.
	 */
	private static final String DRAFT_ADMINISTRATIVE_DATA = "DRAFT.DraftAdministrativeData";
	private static final String DRAFT_UUID = Drafts.DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID;
	/**
	 * The elements of a draft that its active entity has no column for.
	 */
	private static final List<String> DRAFT_ELEMENTS = Arrays.asList(Drafts.IS_ACTIVE_ENTITY,
			Drafts.HAS_ACTIVE_ENTITY, Drafts.HAS_DRAFT_ENTITY, DRAFT_UUID, Drafts.DRAFT_ADMINISTRATIVE_DATA,
			Drafts.SIBLING_ENTITY);

	/**
	 * One ParentEntityLookup per tenant, built by findOrCreate from the current request's model;
	 * it yields the parents of an entity together with the compositions that contain it.
	 */
	private final TenantAwareCache<ParentEntityLookup, CdsModel> parentLookup;

	public DraftHandler(CdsRuntime runtime) {
		this.parentLookup = TenantAwareCache
				.create(() -> new ParentEntityLookup(RequestContext.getCurrent(runtime).getModel()), runtime);
	}

	@On
	@HandlerOrder(OrderConstants.On.FEATURE)
	protected Result read(CdsReadEventContext context) {
		List<Result> results = new ArrayList<>();
		// CqnAdapter may return more than one select; each runs with the same named values, and
		// combine merges their results.
		for (CqnSelect select : CqnAdapter.adapt(context.getCqn(), context)) {
			results.add(db(context).run(select, context.getCqnNamedValues()));
		}
		return combine(results);
	}

	@On
	@HandlerOrder(OrderConstants.On.FEATURE)
	protected Result update(CdsUpdateEventContext context) {
		List<Result> results = new ArrayList<>();
		// Each adapted update gets all of the value sets.
		for (CqnUpdate update : CqnAdapter.adapt(context.getCqn(), context)) {
			results.add(db(context).run(update, context.getCqnValueSets()));
		}
		return combine(results);
	}

	@On
	@HandlerOrder(OrderConstants.On.FEATURE)
	protected Result delete(CdsDeleteEventContext context) {
		List<Result> results = new ArrayList<>();
		for (CqnDelete delete : CqnAdapter.adaptActiveEntity(context.getCqn(), context)) {
			results.add(db(context).run(delete, context.getCqnValueSets()));
		}
		return combine(results);
	}

	/**
	 * The drafts that the other draft events insert through create() arrive here and run unchanged
	 * on the database.
	 */
	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultCreate(DraftCreateEventContext context) {
		return db(context).run(context.getCqn());
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultNew(DraftNewEventContext context) {
		CdsModel model = context.getModel();
		CqnInsert insert = context.getCqn();
		// This is the path of the original insert, which is used to find the parent draft; the
		// copy below targets drafts and gets its own path.
		AnalysisResult path = CdsModelUtils.getEntityPath(insert, model);
		// the insert goes to the drafts, a contained entity through the draft association
		CqnInsert draftInsert = CQL.copy(insert, new CqnModifier() {
			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				// Only the first segment is renamed, so the path starts at the root's draft
				// entity; the later segments still name associations, which the next step adjusts.
				ref.segments().get(0).id(CqnAdapter.getDraftsEntity(ref.segments().get(0).id()));
				return ref;
			}
		});
		draftInsert = CqnAdapter.changeFinalAssociation(draftInsert, CdsModelUtils.getEntityPath(draftInsert, model));
		CdsEntity draftEntity = CdsModelUtils.getTargetEntity(draftInsert, model);

		List<Map<String, Object>> entries = new ArrayList<>();
		for (Map<String, Object> entry : insert.entries()) {
			// Each entry looks up its own parent, so one insert can add drafts to several
			// documents, and an entry with no parent draft starts a new document.
			Object uuid = parentDraftUuid(context, path, entry);
			if (uuid == null) {
				uuid = newAdministrativeData(context);
			} else {
				touch(context, uuid);
			}
			// false: a new draft has no active entity yet; toDraft also puts the flags and the
			// DraftUUID into nested compositions.
			entries.add(toDraft(entry, draftEntity, uuid, false));
		}
		// The draft rows go through DRAFT_CREATE, so handlers of that event see them; the adjusted
		// ref keeps the path to the parent.
		return create(context, Insert.into(draftInsert.ref()).entries(entries), draftEntity);
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultPatch(DraftPatchEventContext context) {
		// The value sets are copied into a list once because both the select and the update read
		// them.
		List<Map<String, Object>> valueSets = list(context.getCqnValueSets());
		List<Result> results = new ArrayList<>();
		for (CqnUpdate update : CqnAdapter.adapt(context.getCqn(), context)) {
			CdsEntity draftEntity = CdsModelUtils.getTargetEntity(update, context.getModel());
			// Only adapted updates that target a draft entity run; the others add no result, so a
			// patch never changes active rows.
			if (isDraft(draftEntity)) {
				// This finds the documents that the update will touch by selecting their
				// DraftUUIDs with the update's own where clause and value sets.
				Select<?> select = Select.from(update.ref()).columns(DRAFT_UUID);
				update.where().ifPresent(select::where);
				Set<Object> uuids = new HashSet<>();
				select(context, select, valueSets).forEach(r -> uuids.add(r.get(DRAFT_UUID)));
				// Every affected document is lock-checked before this update runs, and the
				// documents are touched only after the update succeeds.
				uuids.forEach(uuid -> checkLock(context, uuid, draftEntity));
				results.add(db(context).run(update, valueSets));
				uuids.forEach(uuid -> touch(context, uuid));
			}
		}
		return combine(results);
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultCancel(DraftCancelEventContext context) {
		List<Map<String, Object>> valueSets = list(context.getCqnValueSets());
		// The rows are read before the delete so that the result can list the removed drafts.
		List<Map<String, Object>> canceled = new ArrayList<>();
		for (CqnDelete delete : CqnAdapter.adapt(context.getCqn(), context)) {
			CdsEntity draftEntity = CdsModelUtils.getTargetEntity(delete, context.getModel());
			if (isDraft(draftEntity)) {
				Select<?> select = Select.from(delete.ref());
				delete.where().ifPresent(select::where);
				Set<Object> uuids = new HashSet<>();
				for (Row row : select(context, select, valueSets)) {
					canceled.add(row);
					uuids.add(row.get(DRAFT_UUID));
				}
				uuids.forEach(uuid -> checkLock(context, uuid, draftEntity));
				db(context).run(delete, valueSets);
				closeDocuments(context, draftEntity, uuids);
			}
		}
		// The result holds the removed draft rows themselves, not just row counts.
		return ResultUtils.convert(canceled);
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultSave(DraftSaveEventContext context) {
		CdsModel model = context.getModel();
		PersistenceService db = db(context);
		List<Map<String, Object>> saved = new ArrayList<>();
		for (CqnSelect select : CqnAdapter.adapt(context.getCqn(), context)) {
			CdsEntity draftEntity = CdsModelUtils.getTargetEntity(select, model);
			// Selects that target active entities are skipped, so only drafts are activated.
			if (!isDraft(draftEntity)) {
				continue;
			}
			CdsEntity active = model.getEntity(activeName(draftEntity));
			Set<Object> uuids = new HashSet<>();
			List<Map<String, Object>> keys = new ArrayList<>();
			// Reading each draft with its compositions expanded lets the whole tree be written to
			// the active entity in one deep insert or update.
			Select<?> deep = Select.copy(select).columns(deepColumns(draftEntity, new HashSet<>()));
			for (Row draft : db.run(deep, context.getCqnNamedValues())) {
				// Each document is checked once, because Set.add returns false for a DraftUUID
				// already seen.
				if (uuids.add(draft.get(DRAFT_UUID))) {
					checkLock(context, draft.get(DRAFT_UUID), draftEntity);
				}
				Map<String, Object> data = toActive(draft, draftEntity);
				// HasActiveEntity chooses between updating the existing active row and inserting a
				// new one: a draft made by edit carries true, and one made by new carries false.
				if (Boolean.TRUE.equals(draft.get(Drafts.HAS_ACTIVE_ENTITY))) {
					db.run(Update.entity(active).data(data));
				} else {
					db.run(Insert.into(active).entry(data));
				}
				// The keys are kept so that the active rows can be reread after the drafts are
				// gone.
				keys.add(keys(active, data));
			}
			// If no draft was read, nothing is deleted and no document is closed.
			if (!uuids.isEmpty()) {
				// This deletes the drafts just activated, using the same where clause and named
				// values as the read.
				db.run(CqnAdapter.toDelete(select), context.getCqnNamedValues());
				closeDocuments(context, draftEntity, uuids);
			}
			// Each saved row is reread from the active entity by its keys, so the result shows
			// what the database now holds.
			keys.forEach(k -> saved.add(db.run(Select.from(active).matching(k)).single()));
		}
		return ResultUtils.convert(saved);
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultEdit(DraftEditEventContext context) {
		CdsModel model = context.getModel();
		PersistenceService db = db(context);
		List<Map<String, Object>> drafts = new ArrayList<>();
		for (CqnSelect select : CqnAdapter.adapt(context.getCqn(), context)) {
			CdsEntity active = CdsModelUtils.getTargetEntity(select, model);
			// Edit starts from active rows, so a select that targets drafts is skipped.
			if (isDraft(active)) {
				continue;
			}
			CdsEntity draftEntity = model.getEntity(CqnAdapter.getDraftsEntity(active.getQualifiedName()));
			Select<?> deep = Select.copy(select).columns(deepColumns(active, new HashSet<>()));
			for (Row row : db.run(deep, context.getCqnNamedValues())) {
				// The keys without IsActiveEntity identify the same entity in the draft table.
				Map<String, Object> keys = keys(draftEntity, row);
				Object existing = db.run(Select.from(draftEntity).columns(DRAFT_UUID).matching(keys)).first()
						.map(r -> r.get(DRAFT_UUID)).orElse(null);
				// An existing draft may belong to another user; checkLock refuses it unless that
				// user's lock has timed out.
				if (existing != null) {
					checkLock(context, existing, draftEntity);
					if (context.getPreserveChanges()) {
						throw new ErrorStatusException(CdsErrorStatuses.DRAFT_ALREADY_EXISTS, active.getQualifiedName());
					}
					// an own draft, or one whose lock has timed out, is replaced
					db.run(Delete.from(draftEntity).matching(keys));
					// The replaced draft's administrative data is deleted too, since a new
					// document starts below.
					deleteAdministrativeData(context, existing);
				}
				// Each edited row gets its own new document, held by the current user.
				Object uuid = newAdministrativeData(context);
				// true: the draft copies an active row, and the deep read carries the compositions
				// into the draft as well.
				drafts.addAll(create(context, Insert.into(draftEntity).entry(toDraft(row, active, uuid, true)), draftEntity).list());
			}
		}
		return ResultUtils.convert(drafts);
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultPrepare(DraftPrepareEventContext context) {
		List<Result> results = new ArrayList<>();
		for (CqnSelect select : CqnAdapter.adapt(context.getCqn(), context)) {
			// Prepare only reads drafts; it neither checks locks nor touches documents.
			if (isDraft(CdsModelUtils.getTargetEntity(select, context.getModel()))) {
				results.add(db(context).run(select, context.getCqnNamedValues()));
			}
		}
		return combine(results);
	}

	/**
	 * Removes the drafts of the service's entities whose administrative data has not changed
	 * within the cancellation timeout, and then that administrative data. The result counts the
	 * removed draft documents.
	 */
	@On(event = DraftService.EVENT_DRAFT_GC)
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected void defaultGc(EventContext context) {
		CdsModel model = context.getModel();
		PersistenceService db = db(context);
		CdsEntity admin = model.getEntity(DRAFT_ADMINISTRATIVE_DATA);
		// A document counts as expired when its last change is older than the adapter's timeout
		// threshold.
		Select<?> expiredSelect = Select.from(admin).columns(DraftAdministrativeData.DRAFT_UUID)
				.where(CQL.comparison(CQL.get(DraftAdministrativeData.LAST_CHANGE_DATE_TIME),
						CqnComparisonPredicate.Operator.LT, CQL.param("threshold")));
		// Each expired DraftUUID becomes one value set for the parameter "uuid", so each delete
		// below runs once per document.
		List<Map<String, Object>> expired = db
				.run(expiredSelect, Collections.singletonMap("threshold", CqnAdapter.getTimeoutThreshold())).stream()
				.map(r -> Collections.singletonMap("uuid", r.get(DraftAdministrativeData.DRAFT_UUID)))
				.collect(Collectors.toList());

		Set<Map<String, Object>> removed = new LinkedHashSet<>();
		if (!expired.isEmpty()) {
			// Only the draft entities of this service that are draft-enabled are cleaned.
			model.getService(context.getService().getName()).entities()
					.filter(e -> isDraft(e) && DraftUtils.isDraftEnabled(e)).forEach(drafts -> {
						Result deleted = db.run(Delete.from(drafts).where(CQL.get(DRAFT_UUID).eq(CQL.param("uuid"))), expired);
						// Batch i belongs to expired entry i, and a document counts as removed
						// once any of its draft entities lost a row; the set keeps each document
						// once, in order.
						for (int i = 0; i < deleted.batchCount(); i++) {
							if (deleted.rowCount(i) > 0) {
								removed.add(expired.get(i));
							}
						}
					});
		}
		// Administrative data is deleted only for documents that had drafts removed here, and
		// expired data without such drafts stays; with none, the result has zero batches.
		Result result = removed.isEmpty() ? ResultBuilder.deletedRows(new int[0]).result()
				: db.run(Delete.from(admin).where(CQL.get(DraftAdministrativeData.DRAFT_UUID).eq(CQL.param("uuid"))),
						new ArrayList<>(removed));
		// Callers read the counts from the context under the key "result".
		context.put("result", result);
		context.setCompleted();
	}

	/**
	 * Every database call of this handler goes through the default persistence service for the
	 * event.
	 */
	private static PersistenceService db(EventContext context) {
		return CdsServiceUtils.getDefaultPersistenceService(context);
	}

	/**
	 * Inserts the drafts through the {@code DRAFT_CREATE} event of the draft service.
	 */
	private static Result create(EventContext context, CqnInsert insert, CdsEntity draftEntity) {
		// The event is named after the draft entity, so its handlers see the draft entity as the
		// target.
		DraftCreateEventContext createContext = DraftCreateEventContext.create(draftEntity.getQualifiedName());
		createContext.setCqn(insert);
		context.getService().emit(createContext);
		return createContext.getResult();
	}

	/**
	 * The DraftUUID of the parent draft that a new draft of a contained entity belongs to: the
	 * previous entity of the insert's path, or else a draft-enabled parent found through its
	 * composition and the foreign keys in the entry. Null for the root of a new document.
	 */
	private Object parentDraftUuid(EventContext context, AnalysisResult path, Map<String, Object> entry) {
		// The reverse iterator starts at the target; skipping it leaves the previous segment, if
		// there is one, as the parent.
		Iterator<ResolvedSegment> reverse = path.reverse();
		reverse.next();
		if (reverse.hasNext()) {
			ResolvedSegment parent = reverse.next();
			return draftUuid(context, parent.entity(), parent.keys());
		}
		// When the path has no parent segment, the parent is found in the model; the lookup works
		// on active entities, so the draft suffix is removed first.
		CdsEntity active = context.getModel().getEntity(activeName(path.targetEntity()));
		for (ParentEntityLookupResult parent : parentLookup.findOrCreate().lookupParent(active)) {
			if (DraftUtils.isDraftEnabled(parent.getParentEntity())) {
				Object uuid = draftUuid(context, parent.getParentEntity(),
						new OnConditionAnalyzer(parent.getComposition(), false, null).getFkValues(entry));
				if (uuid != null) {
					return uuid;
				}
			}
		}
		return null;
	}

	private static Object draftUuid(EventContext context, CdsEntity entity, Map<String, Object> keys) {
		Map<String, Object> match = new HashMap<>(keys);
		// IsActiveEntity is dropped because the lookup targets the draft table; for example, the
		// keys {ID=1, IsActiveEntity=false} match on {ID=1}.
		match.remove(Drafts.IS_ACTIVE_ENTITY);
		// Without a complete key, no parent row can be identified, so no document is assumed.
		if (match.isEmpty() || match.containsValue(null)) {
			return null;
		}
		CdsEntity draftEntity = context.getModel().getEntity(CqnAdapter.getDraftsEntity(entity.getQualifiedName()));
		return db(context).run(Select.from(draftEntity).columns(DRAFT_UUID).matching(match)).first()
				.map(r -> r.get(DRAFT_UUID)).orElse(null);
	}

	private static Object newAdministrativeData(EventContext context) {
		String user = context.getUserInfo().getName();
		// The creation and the last change get the same instant.
		Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		Map<String, Object> data = new HashMap<>();
		// A random UUID string becomes the document's DraftUUID and is returned so that the drafts
		// can carry it.
		data.put(DraftAdministrativeData.DRAFT_UUID, UUID.randomUUID().toString());
		data.put(DraftAdministrativeData.CREATION_DATE_TIME, now);
		data.put(DraftAdministrativeData.CREATED_BY_USER, user);
		data.put(DraftAdministrativeData.LAST_CHANGE_DATE_TIME, now);
		data.put(DraftAdministrativeData.LAST_CHANGED_BY_USER, user);
		// The creator holds the new document from the start.
		data.put(DraftAdministrativeData.IN_PROCESS_BY_USER, user);
		db(context).run(Insert.into(context.getModel().getEntity(DRAFT_ADMINISTRATIVE_DATA)).entry(data));
		return data.get(DraftAdministrativeData.DRAFT_UUID);
	}

	/**
	 * The current user changed the document and holds it from now on.
	 */
	private static void touch(EventContext context, Object uuid) {
		String user = context.getUserInfo().getName();
		Map<String, Object> data = new HashMap<>();
		data.put(DraftAdministrativeData.LAST_CHANGE_DATE_TIME, Instant.now().truncatedTo(ChronoUnit.MILLIS));
		data.put(DraftAdministrativeData.LAST_CHANGED_BY_USER, user);
		data.put(DraftAdministrativeData.IN_PROCESS_BY_USER, user);
		db(context).run(Update.entity(context.getModel().getEntity(DRAFT_ADMINISTRATIVE_DATA)).data(data)
				.matching(Collections.singletonMap(DraftAdministrativeData.DRAFT_UUID, uuid)));
	}

	/**
	 * Only the administrative row is removed; callers delete the drafts themselves.
	 */
	private static void deleteAdministrativeData(EventContext context, Object uuid) {
		db(context).run(Delete.from(context.getModel().getEntity(DRAFT_ADMINISTRATIVE_DATA))
				.matching(Collections.singletonMap(DraftAdministrativeData.DRAFT_UUID, uuid)));
	}

	/**
	 * After the drafts of a document's root are gone, so is the document; the drafts of a
	 * contained entity only change it.
	 */
	private void closeDocuments(EventContext context, CdsEntity draftEntity, Set<Object> uuids) {
		CdsEntity active = context.getModel().getEntity(activeName(draftEntity));
		// A draft entity is a document root when none of its parents is draft-enabled.
		boolean root = parentLookup.findOrCreate().lookupParent(active).stream()
				.noneMatch(p -> DraftUtils.isDraftEnabled(p.getParentEntity()));
		uuids.forEach(uuid -> {
			if (root) {
				deleteAdministrativeData(context, uuid);
			} else {
				touch(context, uuid);
			}
		});
	}

	/**
	 * Refuses a draft that another user holds; the timeout expression of {@link DraftModifier}
	 * gives an empty holder once the lock has timed out.
	 */
	private static void checkLock(EventContext context, Object uuid, CdsEntity draftEntity) {
		// A null DraftUUID matches no administrative data, so there is nothing to check.
		if (uuid == null) {
			return;
		}
		CdsEntity admin = context.getModel().getEntity(DRAFT_ADMINISTRATIVE_DATA);
		// DraftModifier rewrites the InProcessByUser column, and the alias keeps the element name
		// so that the row can still be read by it.
		CqnSelect select = CQL.copy(Select.from(admin)
				.columns(CQL.get(DraftAdministrativeData.IN_PROCESS_BY_USER).as(DraftAdministrativeData.IN_PROCESS_BY_USER))
				.matching(Collections.singletonMap(DraftAdministrativeData.DRAFT_UUID, uuid)), new DraftModifier(admin, false));
		String holder = db(context).run(select).first()
				.map(r -> (String) r.get(DraftAdministrativeData.IN_PROCESS_BY_USER)).orElse(null);
		// An empty holder or the current user passes; for example, if user A holds the document
		// and user B calls, DRAFT_LOCKED is raised with the active entity's name and user A.
		if (!StringUtils.isEmpty(holder) && !holder.equals(context.getUserInfo().getName())) {
			throw new ErrorStatusException(CdsErrorStatuses.DRAFT_LOCKED, activeName(draftEntity), holder);
		}
	}

	private static List<Row> select(EventContext context, CqnSelect select, List<Map<String, Object>> valueSets) {
		List<Row> rows = new ArrayList<>();
		// With no value sets the select still runs once, with no parameter values; otherwise it
		// runs once per set and collects all rows.
		for (Map<String, Object> values : valueSets.isEmpty() ? Collections.<Map<String, Object>>singletonList(Collections.emptyMap()) : valueSets) {
			rows.addAll(db(context).run(select, values).list());
		}
		return rows;
	}

	/**
	 * All elements and, recursively, the compositions; an entity already on the path is not
	 * expanded again.
	 */
	private static List<CqnSelectListItem> deepColumns(CdsEntity entity, Set<CdsEntity> path) {
		List<CqnSelectListItem> items = new ArrayList<>();
		items.add(CQL.star());
		// The path is copied for each branch, so an entity is excluded only below itself, and two
		// sibling compositions to the same entity are both expanded.
		path.add(entity);
		entity.compositions().filter(c -> !path.contains(entity.getTargetOf(c.getName()))).forEach(
				c -> items.add(CQL.to(c.getName()).expand(deepColumns(entity.getTargetOf(c.getName()), new HashSet<>(path)))));
		return items;
	}

	private static Map<String, Object> toDraft(Map<String, ?> row, CdsEntity entity, Object uuid, boolean hasActiveEntity) {
		// Working on a copy leaves the row or the insert entry passed in unchanged.
		Map<String, Object> draft = new HashMap<>(row);
		draft.put(Drafts.IS_ACTIVE_ENTITY, false);
		draft.put(Drafts.HAS_ACTIVE_ENTITY, hasActiveEntity);
		draft.put(Drafts.HAS_DRAFT_ENTITY, false);
		draft.put(DRAFT_UUID, uuid);
		// Nested composition values, whether a map for to-one or a list for to-many, get the same
		// flags and DraftUUID, so the whole tree joins one document.
		entity.compositions().forEach(c -> draft.computeIfPresent(c.getName(),
				(name, v) -> deep(v, d -> toDraft(d, entity.getTargetOf(name), uuid, hasActiveEntity))));
		return draft;
	}

	private static Map<String, Object> toActive(Map<String, ?> draft, CdsEntity draftEntity) {
		Map<String, Object> active = new HashMap<>(draft);
		// The draft-only elements are stripped so that the data fits the active entity, and nested
		// compositions are stripped the same way.
		DRAFT_ELEMENTS.forEach(active::remove);
		draftEntity.compositions().forEach(c -> active.computeIfPresent(c.getName(),
				(name, v) -> deep(v, d -> toActive(d, draftEntity.getTargetOf(name)))));
		return active;
	}

	@SuppressWarnings("unchecked")
	private static Object deep(Object value, UnaryOperator<Map<String, Object>> convert) {
		if (value instanceof Map) {
			return convert.apply((Map<String, Object>) value);
		} else if (value instanceof List) {
			return ((List<Map<String, Object>>) value).stream().map(convert).collect(Collectors.toList());
		}
		// Any other value, such as null, is returned as it is.
		return value;
	}

	/**
	 * The keys of the entity but IsActiveEntity, with their values in the row.
	 */
	private static Map<String, Object> keys(CdsEntity entity, Map<String, ?> row) {
		Map<String, Object> keys = new HashMap<>();
		entity.keyElements().map(CdsElement::getName).filter(k -> !Drafts.IS_ACTIVE_ENTITY.equals(k))
				.forEach(k -> keys.put(k, row.get(k)));
		return keys;
	}

	private static boolean isDraft(CdsEntity entity) {
		// Draft entities are recognized only by the name suffix.
		return entity.getQualifiedName().endsWith(CqnAdapter.DRAFT_SUFFIX);
	}

	private static String activeName(CdsEntity entity) {
		String name = entity.getQualifiedName();
		// The draft entity of Books gives Books back, and an active entity's name is returned
		// unchanged.
		return isDraft(entity) ? name.substring(0, name.length() - CqnAdapter.DRAFT_SUFFIX.length()) : name;
	}

	private static List<Map<String, Object>> list(Iterable<Map<String, Object>> valueSets) {
		List<Map<String, Object>> list = new ArrayList<>();
		// A null Iterable gives an empty list, which select() treats as a single run without
		// values.
		if (valueSets != null) {
			valueSets.forEach(list::add);
		}
		return list;
	}

	/**
	 * One result as it is; the row counts of several in one, with the rows of those that count any.
	 */
	private static Result combine(List<Result> results) {
		if (results.size() == 1) {
			return results.get(0);
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		// Only results that count rows contribute rows; for example, counts of 2 and 0 give the 2
		// rows with the counts [2, 0], and an empty list gives no rows and no counts.
		results.stream().filter(r -> r.rowCount() > 0).forEach(r -> r.forEach(rows::add));
		return ResultBuilder.selectedRows(rows).rowCount(results.stream().mapToLong(Result::rowCount).toArray()).result();
	}

}
