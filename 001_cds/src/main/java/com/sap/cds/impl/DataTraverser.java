package com.sap.cds.impl;

import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Applies actions to entries of an entity and, following the associations that appear in the data,
 * to the nested entries of their targets.
 */
public class DataTraverser {

	private final List<BiConsumer<CdsEntity, Map<String, Object>>> actions;

	/**
	 * The actions run in the given order on each entry.
	 */
	@SafeVarargs
	public DataTraverser(BiConsumer<CdsEntity, Map<String, Object>>... actions) {
		this.actions = Arrays.asList(actions);
	}

	public void traverse(CdsEntity entity, Iterable<? extends Map<String, Object>> data) {
		data.forEach(entry -> traverse(entity, entry));
	}

	@SuppressWarnings("unchecked")
	private void traverse(CdsEntity entity, Map<String, Object> entry) {
		actions.forEach(a -> a.accept(entity, entry));
		entity.associations().forEach(a -> {
			Object value = entry.get(a.getName());
			if (value instanceof Map) {
				traverse(entity.getTargetOf(a.getName()), (Map<String, Object>) value);
			} else if (value instanceof Iterable) {
				traverse(entity.getTargetOf(a.getName()), (Iterable<Map<String, Object>>) value);
			}
		});
	}
}
