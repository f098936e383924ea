package com.sap.cds.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.CqnAnalyzerImpl;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A stateful, navigation-based re-loader used to cascade data changes via associations.
 * Changes are planned as {@link EntityOperation}. Only the key fields of associated entities
 * are selected to plan the required operations. While cascading changes, this implementation
 * visits each target entity only once.
 * <p><br>
 * The cascader can be given an optional filter and parameter values to be applied to the root
 * entity.
 * <ul>
 * <li>Via associations from the given root entity a set of associated entities is determined using
 * their key fields.</li>
 * <li>Cascading proceeds recursively until all associations were traversed or no more target
 * entities can be found.</li>
 * <li>If an {@link CqnUpdate update} is cascaded, {@link EntityOperation entity operations} are
 * planned for the root entity and the associated entities given in its data.</li>
 * </ul>
 */
public class EntityCascader {

	private final CdsDataStore dataStore;
	private final CdsEntity rootEntity;
	private final SessionContext session;

	private final Map<String, Object> paramValues = new HashMap<>();
	private final Set<EntityKeys> visited = new HashSet<>();
	private final EntityOperations operations = new EntityOperations();

	private CqnPredicate rootFilter;
	boolean dataDriven = false;

	private EntityCascader(CdsDataStore dataStore, CdsEntity rootEntity, SessionContext session) {
		this.dataStore = dataStore;
		this.rootEntity = rootEntity;
		this.session = session;
	}

	/**
	 * Creates a new {@link EntityCascader}
	 *
	 * @param dataStore the {@link CdsDataStore}
	 * @param entity the root for cascading changes
	 * @return a new {@link EntityCascader}
	 */
	public static EntityCascader from(CdsDataStore dataStore, CdsEntity entity) {
		return new EntityCascader(dataStore, entity, dataStore.getSessionContext());
	}

	public EntityCascader where(Optional<CqnPredicate> pred) {
		return where(pred.orElse(null));
	}

	public EntityCascader where(CqnPredicate pred) {
		this.rootFilter = pred;
		return this;
	}

	/**
	 * Replaces any earlier parameters rather than adding to them.
	 */
	public EntityCascader with(Map<String, Object> paramValues) {
		this.paramValues.clear();
		this.paramValues.putAll(paramValues);
		return this;
	}

	/**
	 * Navigates all associations from the root entity that cascade the given type and
	 * collects a set of {@link EntityKeys entity keys}.
	 * 
	 * @param cascadeType narrows cascading to a specific operation
	 * @return the visited entities
	 */
	public Set<EntityKeys> cascade(CascadeType cascadeType) {
		// Results accumulate across calls on the same instance because visited is never cleared.
		// The returned set is a read-only view, not a copy.
		cascadeRoot((d, a) -> isCascading(cascadeType, a), Collections.emptyMap());
		return Collections.unmodifiableSet(visited);
	}

	@VisibleForTesting
	public Set<EntityKeys> cascade(Predicate<CdsAssociationType> assocFilter) {
		cascadeRoot((d, a) -> assocFilter.test(a.getType()), Collections.emptyMap());
		return Collections.unmodifiableSet(visited);
	}

	/**
	 * Cascades the given update statement.
	 * 
	 * @param update the update statement
	 * @return the visited entity operations
	 */
	public EntityOperations cascadeUpdate(CqnUpdate update) {
		// Switches the to-one and to-many steps from merely collecting keys to planning operations
		// from the request data.
		this.dataDriven = true;
		operations.data(update.data());

		CqnPredicate filter = CqnStatementUtils.extractTargetFilter(rootEntity, update, false);
		StructuredType<?> path = CQL.entity(rootEntity.getQualifiedName()).filter(filter);
		Result result = dataStore.execute(Select.from(path));

		// No row matching the update filter means nothing is planned; the returned operations then
		// contain only the request data.
		if (result.first().isPresent()) {
			if (result.rowCount() > 1) {
				throw new CdsDataException("Searched deep updates are not supported. Key values for entity " + rootEntity + " are missing.");
			}
			Map<String, Object> currentData = result.single();
			EntityKeys entityKeys = EntityKeys.keys(rootEntity, currentData);
			// The root starts as NOP with its current row so that only fields whose values really
			// differ become updates.
			operations.add(EntityOperation.nop(entityKeys, currentData).update(operations.data()));

			// Only associations whose names appear in the request data are cascaded; absent
			// associations stay untouched.
			cascade(rootEntity, filter, paramValues, associationsInData(), operations.data());
		}

		return operations;
	}

	/**
	 * Cascades a delete op.
	 * 
	 * @param dataStore the data store to use
	 * @param target the root entity to delete
	 * @return the planned operations
	 */
	public static Stream<EntityOperation> cascadeDelete(CdsDataStore dataStore, EntityKeys target) {
		// The root itself is not in the visited set, so only the dependent entities are turned
		// into deletes here.
		return EntityCascader.from(dataStore, target.entity).where(ExpressionImpl.matching(target)).cascade(CascadeType.DELETE).stream().map(EntityOperation::delete);
	}

	private static BiPredicate<Map<String, Object>, CdsElement> associationsInData() {
		// cascade only those for which a value is set in data
		return (d, a) -> d != null && d.keySet().contains(a.getName());
	}

	//
	// implementation
	//

	private Map<String, Object> computeFkValues(CdsElement association, Map<String, Object> targetValues) {
		return computeFkValues(association, targetValues, session);
	}

	private static Map<String, Object> computeFkValues(CdsElement association, Map<String, Object> targetValues, SessionContext session) {
		return new OnConditionAnalyzer(association, CdsModelUtils.isReverseAssociation(association), session).getFkValues(targetValues);
	}

	private void cascadeRoot(BiPredicate<Map<String, Object>, CdsElement> assocFilter, Map<String, Object> data) {
		cascade(rootEntity, rootFilter, paramValues, assocFilter, data);
	}

	private void cascade(CdsEntity entity, CqnPredicate filter, Map<String, Object> paramValues,
			BiPredicate<Map<String, Object>, CdsElement> assocFilter, Map<String, Object> data) {

		entity.associations().filter(a -> assocFilter.test(data, a)).forEach(assoc -> cascade(entity, filter, paramValues, assocFilter, assoc, data));
	}

	private void cascade(CdsEntity entity, CqnPredicate filter, Map<String, Object> paramValues,
			BiPredicate<Map<String, Object>, CdsElement> assocFilter, CdsElement association,
			Map<String, Object> data) {

		String assocName = association.getName();
		CdsAssociationType assocType = (CdsAssociationType) association.getType();
		StructuredType<?> path = CQL.entity(entity.getQualifiedName()).filter(filter).to(assocName);
		// target keys to lookup
		CdsEntity targetEntity = assocType.getTarget();
		if (CdsModelUtils.isSingleValued(assocType)) {
			Map<String, Object> d = getMap(data, assocName);
			cascadeToOne(path, targetEntity, association, paramValues, assocFilter, d);
		} else {
			List<Map<String, Object>> d = getList(data, assocName);
			cascadeToMany(path, targetEntity, association, paramValues, assocFilter, d);
		}
	}

	private static Map<String, Object> getMap(Map<String, Object> data, String key) {
		// getOrDefault returns null for a key explicitly mapped to null, so null here means
		// "remove", while an absent key yields an empty map.
		return (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
	}

	private static List<Map<String, Object>> getList(Map<String, Object> data, String key) {
		return (List<Map<String, Object>>) data.get(key);
	}

	private void cascadeToOne(StructuredType<?> path, CdsEntity target, CdsElement association,
			Map<String, Object> paramValues, BiPredicate<Map<String, Object>, CdsElement> assocFilter,
			Map<String, Object> newData) {

		CqnSelect selectTargetKeys = selectTargetKeys(association, path);
		// check if we can find target data for the given (source) entity
		Result targetData = dataStore.execute(selectTargetKeys, paramValues);

		// for subsequent cascading
		List<EntityKeys> targetKeys = new ArrayList<>();

		if (dataDriven) {
			if (newData == null) {
				// no new data for association was given, remove it if existing
				// null value for NON-reverse association just nullifies the foreign key
				scheduleRemovals(targetData.stream().map(d -> EntityKeys.keys(target, d)), association);
			} else if (isNewTargetData(targetData, newData)) {
				// no old data found -> insert
				EntityOperation operation = upsert(association, EntityKeys.keys(target, newData), newData);
				// For a reverse association the foreign key lives on the new target row, so it is
				// filled from the parent's keys.
				if (CdsModelUtils.isReverseAssociation(association)) {
					Map<String, Object> keys = parentKeys(path, association);
					operation.update(computeFkValues(association, keys));
				}
				operations.add(operation);
				targetKeys.add(operation.targetKeys());
			} else {
				// old data exists -> update
				targetData.stream()
					.map(oldData -> update(target, oldData, newData))
					.forEach(op -> {
						assertCascading(op, association);
						operations.add(op);
						targetKeys.add(op.targetKeys());
					});
			}
		} else {
			targetData.stream().map(data -> EntityKeys.keys(target, data)).forEach(targetKeys::add);
		}

		// complete aggregation via depth-first traversal
		targetKeys.stream().filter(this::notVisited)
			.forEach(targetKey -> cascade(target, ExpressionImpl.matching(targetKey), Collections.emptyMap(), assocFilter, newData));
	}

	private static Map<String, Object> parentKeys(StructuredType<?> path, CdsElement association) {
		CqnStructuredTypeRef ref = StructuredTypeRefImpl.typeRef(path);
		// The path ends with the association segment, so the one before it is the filtered parent.
		// Its filter must pin all parent keys for extractKeys to find them.
		CqnReference.Segment parentSeg = ref.segments().get(ref.segments().size() - 2);

		return CqnAnalyzerImpl.extractKeys(parentSeg, (CdsEntity) association.getDeclaringType());
	}

	private static EntityOperation update(CdsEntity target, Map<String, Object> data,
			Map<String, Object> newData) {

		return EntityOperation.nop(EntityKeys.keys(target, data), data).update(newData);
	}

	private void cascadeToMany(StructuredType<?> path, CdsEntity target, CdsElement association,
			Map<String, Object> paramValues, BiPredicate<Map<String, Object>, CdsElement> assocFilter,
			List<Map<String, Object>> newData) {

		CqnSelect selectTargetKeys = selectTargetKeys(association, path);
		Set<EntityKeys> targetKeys = dataStore.execute(selectTargetKeys, paramValues).stream()
			.map(row -> EntityKeys.keys(target, row))
			.collect(Collectors.toSet());

		if (dataDriven) {
			if (newData == null) {
				// for to-many an entirely null-valued collection is not allowed
				throw new CdsDataException("Value for to-many association '" + association.getDeclaringType() + "." + association + "' must not be null.");
			}

			// all updated rows needs to be upserted
			Map<String, Object> parentKeys = parentKeys(path, association);
			Map<String, Object> fks = computeFkValues(association, parentKeys);
			Map<EntityKeys, Map<String, Object>> newTargetData = scheduleUpserts(association, target, targetKeys, newData, fks);

			// schedule removal for all that were deselected
			Set<EntityKeys> removed = Sets.filter(targetKeys, key -> !newTargetData.keySet().contains(key));
			scheduleRemovals(removed.stream(), association);

			// cascade further for all upserted data
			newTargetData.forEach((targetKey, data) -> {
				if (notVisited(targetKey)) {
					// Upserted children cascade with their own data, so nested associations are
					// planned from the request as well.
					cascade(target, ExpressionImpl.matching(targetKey), Collections.emptyMap(), assocFilter, data);
				}
			});
		} else {
			// Without request data every existing child is traversed, so the result contains all
			// reachable entities except the root.
			targetKeys.stream().filter(this::notVisited).forEach(k -> cascade(target, ExpressionImpl.matching(k), Collections.emptyMap(), assocFilter, Collections.emptyMap()));
		}
	}

	private Map<EntityKeys, Map<String, Object>> scheduleUpserts(CdsElement association, CdsEntity target, Set<EntityKeys> targetKeys,
			List<Map<String, Object>> newData, Map<String, Object> fks) {

		Map<EntityKeys, Map<String, Object>> newTargetData = new HashMap<>();

		newData.stream()
			.forEach(data -> {
				// Foreign keys are written into the caller's row maps, linking every new or kept
				// child to the parent.
				data.putAll(fks);
				EntityKeys targetEntity = EntityKeys.keys(target, data);
				// If the list holds two rows with equal keys, the later row's data is cascaded
				// further, while an operation is scheduled for each.
				newTargetData.put(targetEntity, data);
				scheduleUpsert(association, targetEntity, targetKeys, data, fks.keySet());
			});

		return newTargetData;
	}

	private void scheduleUpsert(CdsElement association, EntityKeys targetEntity, Set<EntityKeys> targetKeys,
			Map<String, Object> updateData, Set<String> fks) {

		EntityOperation operation;
		if (targetKeys.contains(targetEntity)) {
			// entity keys not changed, either being unchanged or updated
			// remove the foreign key values from updateData,
			// otherwise they would finally end up in unwanted updates
			fks.forEach(updateData::remove);
			operation = EntityOperation.nop(targetEntity).update(updateData);
		} else {
			// schedule insertable upsert
			operation = upsert(association, targetEntity, updateData);
		}

		assertCascading(operation, association);
		operations.add(operation);
	}

	private static EntityOperation upsert(CdsElement association, EntityKeys targetEntity, Map<String, Object> entityData) {

		boolean insert = isCascading(CascadeType.INSERT, association);
		boolean update = isCascading(CascadeType.UPDATE, association);

		// Insert plus update cascading gives UPSERT, insert alone INSERT, update alone an update
		// that stays NOP if nothing differs. With neither, the request fails.
		if (insert && update) {
			return EntityOperation.upsert(targetEntity, entityData);
		}
		if (insert) {
			return EntityOperation.insert(targetEntity, entityData);
		}
		if (update) {
			return EntityOperation.nop(targetEntity).update(entityData);
		}

		CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
		throw new CdsDataException(String.format(
				"UPSERT entity '%s' via association '%s.%s' is not allowed. The association does not cascade insert or update.",
				target, association.getDeclaringType(), association));
	}

	private void scheduleRemovals(Stream<EntityKeys> keys, CdsElement association) {
		// Deleting an entity also plans deletes for everything it cascades to, using a separate
		// cascader with its own visited set.
		if (isCascading(CascadeType.DELETE, association)) {
			// run over all removed and cascade delete the entities
			keys.forEach(k -> {
				operations.add(EntityOperation.delete(k));
				cascadeDelete(dataStore, k).forEach(operations::add);
			});
		} else if (CdsModelUtils.isReverseAssociation(association)) {
			assertCascading(CascadeType.UPDATE, association);
			// just nullify missing links if they are reverse
			Set<String> fkNames = computeFkValues(association, Collections.emptyMap(), session).keySet();
			// The stream can be consumed only once, so each branch uses it at most once.
			keys.map(k -> EntityOperation.nop(k).updateToNull(fkNames)).forEach(operations::add);
		}
	}

	private Select<?> selectTargetKeys(CdsElement association, StructuredType<?> path) {
		CdsAssociationType assoc = (CdsAssociationType) association.getType();
		return SelectBuilder.from(path).columns(assoc.getTarget().keyElements().flatMap(k -> slis(k)));
	}

	private static Stream<CqnSelectListItem> slis(CdsElement keyElement, String... association) {
		// Appends the key name to the association path; with no association given the path is just
		// the key name.
		String[] path = Arrays.copyOf(association, association.length + 1);
		path[path.length - 1] = keyElement.getName();

		// Key elements that are associations are expanded into their own target keys, recursively.
		if (keyElement.getType().isAssociation()) {
			return keyElement.getType().as(CdsAssociationType.class).keys().flatMap(k -> slis(k, path));
		} else {
			return Stream.of(sli(path));
		}
	}

	private static CqnSelectListItem sli(String...path) {
		CqnElementRef element = ElementRefImpl.element(path);
		SelectListValueBuilder sli = SelectListValueBuilder.select(element);
		if (path.length > 1) {
			// Nested keys get a dotted alias, e.g. key association author with key ID selects
			// author.ID as "author.ID". A single segment gets no alias.
			String alias = Arrays.stream(path).collect(Collectors.joining("."));
			return sli.as(alias).build();
		}
		return sli.build();
	}

	private static boolean isNewTargetData(Result result, Map<String, Object> data) {
		return !result.first().isPresent() && !data.isEmpty();
	}

	/**
	 * Set.add both tests and marks, so each target key is cascaded into at most once and cyclic
	 * associations terminate. The root entity itself is never added here.
	 */
	private boolean notVisited(EntityKeys keys) {
		return visited.add(keys);
	}

	//
	// helpers
	//

	private static void assertCascading(EntityOperation op, CdsElement association) {
		// NOP operations pass without any check.
		if (op.operation == EntityOperation.Operation.UPDATE) {
			assertCascading(CascadeType.UPDATE, association);
		} else if (op.operation == EntityOperation.Operation.INSERT) {
			assertCascading(CascadeType.INSERT, association);
		} else if (op.operation == EntityOperation.Operation.UPSERT) {
			assertCascading(CascadeType.UPDATE, association);
			assertCascading(CascadeType.INSERT, association);
		} else if (op.operation == EntityOperation.Operation.DELETE) {
			assertCascading(CascadeType.DELETE, association);
		}
	}

	private static void assertCascading(CascadeType cascadeType, CdsElement association) {
		if (! isCascading(cascadeType, association)) {
			CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
			throw new CdsDataException(String.format(
					"%s entity '%s' via association '%s.%s' is not allowed. The association does not cascade %s.",
					cascadeType.name(), target, association.getDeclaringType(), association, cascadeType));
		}
	}

	/**
	 * Checks if the given association would cascade a specific {@link CascadeType}.
	 * <p>
	 * If not annotated explicitly, a composition cascades all operations and any other
	 * association cascades none.
	 *
	 * @param cascadeType the type of cascading
	 * @param association the association element
	 * @return true if the association cascades the given {@link CascadeType}
	 */
	public static boolean isCascading(CascadeType cascadeType, CdsElement association) {
		// cascading applies only to associations
		CdsType type = association.getType();
		if (type.isAssociation()) {
			// explicit cascading via annotation, ex. {@code cascade.delete}
			Optional<CdsAnnotation<Boolean>> cascade = association.findAnnotation("cascade." + cascadeType);

			if (!cascade.isPresent()) {
				// fallback to cascade.all
				cascade = association.findAnnotation("cascade.all");
			}

			return cascade.map(CdsAnnotation::getValue).orElseGet(() -> {
				// by default, composition cascades, aggregation doesn't.
				return type.as(CdsAssociationType.class).isComposition();
			});
		}

		return false;
	}

	//
	// supporting classes
	//

	/**
	 * Operations that can be cascaded via associations.
	 */
	public enum CascadeType {
		ALL, INSERT, UPDATE, DELETE;

		@Override
		public String toString() {
			// A fixed locale keeps annotation names independent of the default locale, e.g. no
			// dotless i in "insert".
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * Container for {@link EntityOperation} s, maintains an additional data field that can be
	 * updated by the main entity.
	 */
	public static class EntityOperations {
		private final Set<EntityOperation> operations = new HashSet<>();
		private final Map<String, Object> data = new HashMap<>();

		public void data(Map<String, Object> data) {
			// Copies top-level entries only; nested maps and lists stay shared with the statement.
			this.data.putAll(data);
		}

		public Map<String, Object> data() {
			// Returns the live map; the root operation's update merges into it.
			return this.data;
		}

		public boolean add(EntityOperation op) {
			return operations.add(op);
		}

		public Stream<EntityOperation> stream(EntityOperation.Operation operation) {
			return this.operations.stream().filter(d -> d.operation() == operation);
		}

		public Stream<EntityOperation> stream(EntityOperation.State state) {
			return this.operations.stream().filter(d -> d.state() == state);
		}

		public Stream<EntityOperation> executed() {
			// Operations still UNCHANGED were planned but are not reported as executed.
			return this.operations.stream().filter(d -> d.state() != EntityOperation.State.UNCHANGED);
		}
	}

	/**
	 * A planned operation on a single entity.
	 * <p>
	 * Planned operations represent required {@code INSERT}, {@code UPSERT}, {@code UPDATE} or
	 * {@code DELETE} of a specific entity, identified by its key values. As a {@link Map} it holds
	 * the key values and the flattened data of the entity.
	 * <p>
	 * The state of the {@link EntityOperation data} may diverge from the actually executed state
	 * in the database.
	 */
	public static class EntityOperation extends ForwardingMap<String, Object> {

		public enum Operation { NOP, INSERT, UPDATE, UPSERT, DELETE }
		public enum State { UNCHANGED, INSERTED, UPDATED, DELETED }

		private final EntityKeys targetKeys;
		private final Map<String, Object> data = new HashMap<>();
		private final Set<String> updated = new HashSet<>();

		private Map<String, Object> updateData;

		private State state = State.UNCHANGED;
		private Operation operation;

		private EntityOperation(EntityKeys targetKeys, Operation operation) {
			this.targetKeys = targetKeys;
			// Key values are always part of data, so data() is never missing the keys.
			this.data.putAll(targetKeys);
			this.operation = operation;
		}

		public static EntityOperation nop(EntityKeys entity) {
			return new EntityOperation(entity, Operation.NOP);
		}

		public static EntityOperation nop(EntityKeys entity, Map<String, Object> data) {
			return nop(entity).data(data);
		}

		public static EntityOperation upsert(EntityKeys entity, Map<String, Object> data) {
			return new EntityOperation(entity, Operation.UPSERT).data(data);
		}

		public static EntityOperation insert(EntityKeys entity, Map<String, Object> data) {
			return new EntityOperation(entity, Operation.INSERT).data(data);
		}

		public static EntityOperation delete(EntityKeys targetKeys) {
			return new EntityOperation(targetKeys, Operation.DELETE);
		}

		public CdsEntity targetEntity() {
			return targetKeys.entity;
		}

		public Operation operation() {
			return this.operation;
		}

		public State state() {
			return this.state;
		}

		private EntityOperation data(Map<String, Object> data) {
			this.updateData = data;
			this.data.putAll(flattenData(targetKeys.entity, data));
			return this;
		}

		public EntityOperation inserted(Map<String, Object> data) {
			mergeData(data);
			state = State.INSERTED;
			return this;
		}

		public EntityOperation updated(Map<String, Object> data) {
			mergeData(data);
			state = State.UPDATED;
			return this;
		}

		public EntityOperation deleted() {
			this.state = State.DELETED;
			return this;
		}

		private EntityOperation updateToNull(Set<String> keys) {
			// The operation becomes UPDATE only if at least one name is given.
			for (String key : keys) {
				data.put(key, null);
				updated.add(key);
				operation = Operation.UPDATE;
			}
			return this;
		}

		/**
		 * The request data is merged first, then compared per flattened field. Only new or
		 * differing values are recorded in updated and turn NOP into UPDATE. Example: data {ID=1,
		 * title=a}; update {title=b} marks title and becomes UPDATE, while update {title=a} stays
		 * NOP.
		 */
		private EntityOperation update(Map<String, Object> updateData) {
			mergeData(updateData);
			if (!updateData.isEmpty()) {
				Map<String, Object> flattenedData = flattenData(targetEntity(), updateData);
				flattenedData.forEach((key, newValue) -> {
					boolean valuePresent = data.containsKey(key);
					Object oldVal = data.put(key, newValue);
					if (!valuePresent || !Objects.equals(oldVal, newValue)) {
						updated.add(key);
						if (operation == Operation.NOP) {
							operation = Operation.UPDATE;
						}
						Object keyVal = targetKeys.get(key);
						// A key value may only be repeated, never changed. Keys that are still
						// null, possible only for UUID keys, are not checked.
						if (keyVal != null && !keyVal.equals(newValue)) {
							throw new CdsDataException("Key values cannot be changed");
						}
					}
				});
			}
			return this;
		}

		private void mergeData(Map<String, Object> data) {
			// The first map passed in is kept by reference rather than copied, so every later
			// merge writes into that same caller-owned map.
			if (updateData == null) {
				updateData = data;
			} else {
				updateData.putAll(data);
			}
		}

		private static Map<String, Object> flattenData(CdsEntity entity, Map<String, Object> updateData) {
			// The copy keeps the caller's nested structure intact while the flattened form goes
			// into data.
			Map<String, Object> copy = new HashMap<>(updateData);
			associationsInData(entity, updateData).forEach(a -> flattenData(a, copy));
			return copy;
		}

		private static Stream<CdsElement> associationsInData(CdsEntity e, Map<String, Object> d) {
			return e.associations().filter(a -> d.keySet().contains(a.getName()));
		}

		/**
		 * Reverse associations hold no foreign key on this side, so their nested value is just
		 * dropped. For forward ones the nested map is replaced by foreign key values.
		 */
		private static void flattenData(CdsElement association, Map<String, Object> data) {
			if (CdsModelUtils.isReverseAssociation(association)) {
				data.remove(association.getName());
			} else {
				Map<String, Object> targetValues = (Map<String, Object>) data.remove(association.getName());
				// An explicit null writes null foreign keys. A nested map lacking any target key
				// contributes no foreign keys at all.
				if (targetValues == null) {
					// not given, just set fks to null (default) value
					data.putAll(computeFkValues(association, Collections.emptyMap()));
				} else if (targetValues.keySet().containsAll(CdsModelUtils.targetKeys(association))) {
					data.putAll(computeFkValues(association, targetValues));
				}
			}
		}

		private static Map<String, Object> computeFkValues(CdsElement association, Map<String, Object> targetValues) {
			// This static path has no cascader session, so a fresh default session context is
			// used.
			return new OnConditionAnalyzer(association, CdsModelUtils.isReverseAssociation(association), SessionContext.create().build()).getFkValues(targetValues);
		}

		public EntityKeys targetKeys() {
			return targetKeys;
		}

		public Map<String, Object> data() {
			return Collections.unmodifiableMap(this.data);
		}

		public Map<String, Object> updateValues() {
			// Live view, restricted to fields whose values actually changed.
			return Maps.filterKeys(data, updated::contains);
		}

		public boolean hasNonKeyValues() {
			// True if data holds any field besides the key values.
			return !Sets.filter(data.keySet(), k -> !targetKeys.containsKey(k)).isEmpty();
		}

		@Override
		protected Map<String, Object> delegate() {
			return data;
		}

		@Override
		public int hashCode() {
			// Equality includes the data, so two operations on the same keys but with different
			// data are both kept by a HashSet.
			return Objects.hash(targetKeys, data);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != getClass())
				return false;
			EntityOperation other = (EntityOperation) obj;
			if (!targetKeys.equals(other.targetKeys))
				return false;
			return data.equals(other.data);
		}

		@Override
		public String toString() {
			return this.operation + " " + targetKeys + ": " + data.toString();
		}
	}

	/**
	 * Holds key values for an entity
	 */
	public static class EntityKeys extends ForwardingMap<String, Object> {

		private final CdsEntity entity;
		private final Map<String, Object> keys;

		private EntityKeys(CdsEntity entity, Map<String, Object> keys) {
			this.entity = entity;
			this.keys = keys;
		}

		/**
		 * Every key name ends up present, so key maps of the same entity always have the same key
		 * set and compare by value. A null key is tolerated only for UUID-typed key elements; any
		 * other null key throws.
		 */
		public static EntityKeys keys(CdsEntity entity, Map<String, Object> data) {
			// every key name is present, keys missing in data are null
			Map<String, Object> keyValues = new HashMap<>();
			Set<String> keyNames = CdsModelUtils.keyNames(entity);
			keyNames.stream().forEach(k -> keyValues.put(k, null));
			keyValues.putAll(Maps.filterKeys(data, keyNames::contains));
			keyValues.forEach((k, v) -> assertNotNull(entity.getElement(k), v));

			return new EntityKeys(entity, keyValues);
		}

		private static void assertNotNull(CdsElement element, Object value) {
			if (value == null && !element.getType().isSimpleType(CdsBaseType.UUID)) {
				throw new CdsDataException("Key values of entity " + element.getDeclaringType() + " must not be null");
			}
		}

		public Map<String, Object> keys() {
			return Collections.unmodifiableMap(this.keys);
		}

		public CdsEntity entity() {
			return entity;
		}

		@Override
		protected Map<String, Object> delegate() {
			return keys;
		}

		@Override
		public int hashCode() {
			return Objects.hash(entity.getQualifiedName(), keys);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != getClass())
				return false;
			EntityKeys other = (EntityKeys) obj;
			// Entities are compared by qualified name, not by model object identity.
			if (!entity.getQualifiedName().equals(other.entity.getQualifiedName()))
				return false;
			return keys.equals(other.keys);
		}

		@Override
		public String toString() {
			return entity.getQualifiedName() + '[' + keys.toString() + ']';
		}
	}
}
