package com.sap.cds.ql.impl;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.EntityCascader;
import com.sap.cds.impl.EntityCascader.CascadeType;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Splits deep insert entries, which nest the data of associated entities, into one flat insert
 * per entity. The nested data is replaced by foreign key values. A forward association's target
 * comes before its source, and a reverse association's targets (e.g. composition children) after
 * it, so the inserts are in an order that keeps foreign keys valid.
 */
public class DeepInsertSplitter {

	private final CdsModel model;
	private final String entityName;
	private final SessionContext session;

	public DeepInsertSplitter(CdsModel model, String entityName, SessionContext session) {
		this.model = model;
		this.entityName = entityName;
		this.session = session;
	}

	/**
	 * The given entries stay unchanged. Associated data is inserted only where the association
	 * cascades inserts (compositions by default); otherwise only the foreign keys are set.
	 */
	public List<CqnInsert> split(List<Map<String, Object>> entries) {
		Map<CdsEntity, List<Map<String, Object>>> rows = new LinkedHashMap<>();
		CdsEntity entity = model.getEntity(entityName);
		entries.forEach(e -> flatten(entity, e, rows));
		return rows.entrySet().stream().map(r -> Insert.into(r.getKey()).entries(r.getValue()))
				.collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private void flatten(CdsEntity entity, Map<String, Object> data, Map<CdsEntity, List<Map<String, Object>>> rows) {
		Map<String, Object> row = new HashMap<>(data);
		List<CdsElement> reverse = new ArrayList<>();
		entity.associations().filter(a -> data.containsKey(a.getName())).forEach(assoc -> {
			if (CdsModelUtils.isReverseAssociation(assoc)) {
				reverse.add(assoc);
				row.remove(assoc.getName());
				return;
			}
			Map<String, Object> target = (Map<String, Object>) row.remove(assoc.getName());
			// A nested map lacking a target key sets no foreign keys, and null sets them to null.
			if (target == null) {
				row.putAll(fkValues(assoc, Collections.emptyMap(), false));
			} else if (target.keySet().containsAll(CdsModelUtils.targetKeys(assoc))) {
				row.putAll(fkValues(assoc, target, false));
			}
			if (target != null && EntityCascader.isCascading(CascadeType.INSERT, assoc)) {
				flatten(target(assoc), target, rows);
			}
		});
		rows.computeIfAbsent(entity, e -> new ArrayList<>()).add(row);
		// The targets of reverse associations get their foreign keys from this row.
		reverse.stream().filter(a -> EntityCascader.isCascading(CascadeType.INSERT, a)).forEach(assoc -> {
			Object value = data.get(assoc.getName());
			List<Map<String, Object>> targets = value instanceof List ? (List<Map<String, Object>>) value
					: value == null ? Collections.emptyList() : Collections.singletonList((Map<String, Object>) value);
			Map<String, Object> fks = fkValues(assoc, row, true);
			targets.forEach(t -> {
				Map<String, Object> child = new HashMap<>(t);
				child.putAll(fks);
				flatten(target(assoc), child, rows);
			});
		});
	}

	private Map<String, Object> fkValues(CdsElement association, Map<String, Object> values, boolean reverse) {
		return new OnConditionAnalyzer(association, reverse, session).getFkValues(values);
	}

	private static CdsEntity target(CdsElement association) {
		return association.getType().as(CdsAssociationType.class).getTarget();
	}
}
