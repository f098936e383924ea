/*
 * Prepares entity data maps before they are written. For inserts, a DataTraverser applies UUID key
 * generation, default values, date-time truncation and cds.on.insert values. For updates, it
 * applies truncation and then cds.on.update values to each top-level map. The SessionContext
 * supplier is queried only when a $now or $user value is needed. Static helpers test whether data
 * is deep and copy nested maps and lists.
 */
package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.DataTraverser;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The data sanitizer supports updates as well as inserts of deep-structures,
 * that is, pay attention to compositions appearing in data.
 */
public class DataUtils {

	private final DataTraverser updateDataSanitizer;

	private final DataTraverser insertDataSanitizer;

	private Supplier<SessionContext> session;

	private DataUtils(Supplier<SessionContext> session) {
		this.session = session;
		this.updateDataSanitizer = new DataTraverser(DataUtils::truncateInstants);
		// The order matters: truncation runs after defaults so that a $now default is truncated
		// too. Managed values come last and fill only the keys still missing, so a default wins
		// over cds.on.insert.
		this.insertDataSanitizer = new DataTraverser(
				DataUtils::uuids,
				this::defaultValues,
				DataUtils::truncateInstants,
				this::managedOnInsert);
	}

	public static DataUtils create(Supplier<SessionContext> session) {
		return new DataUtils(session);
	}

	/**
	 * Returns true if the {@link Map data} is deep, i.e. contains at least one
	 * element with an underlying association.
	 *
	 * @return true if some nested associations exist
	 */
	public static boolean isDeep(CdsEntity entity, Map<String, Object> data) {
		// True when any association name is present as a key, even if its value is null.
		return entity.associations().map(CdsElement::getName).anyMatch(data::containsKey);
	}

	public void prepareForInsert(CdsEntity entity, Iterable<? extends Map<String, Object>> data) {
		insertDataSanitizer.traverse(entity, data);
	}

	public void prepareForUpdate(CdsEntity entity, Iterable<? extends Map<String, Object>> data) {
		updateDataSanitizer.traverse(entity, data);
		// Managed update values are set only on the top-level maps and after truncation, so this
		// pass does not truncate them.
		data.forEach(d -> managedOnUpdate(entity, d));
	}

	public void defaultValues(CdsEntity entity, Map<String, Object> data) {
		// Only simple-type elements whose key is absent get a default; a key present with a null
		// value is left as it is. A $now default, in any letter case, becomes the session's
		// current time.
		entity.concreteElements().filter(e -> e.getType().isSimple() && !data.containsKey(e.getName())).forEach(e -> {
			@SuppressWarnings("unchecked")
			CdsSimpleType type = e.getType();
			type.defaultValue().ifPresent(v -> {
				if ("$now".equalsIgnoreCase(v.toString())) {
					v = session.get().getNow();
				}
				data.put(e.getName(), v);
			});
		});
	}

	public void managedOnInsert(CdsEntity entity, Map<String, Object> data) {
		managedOn("insert", entity, data);
	}

	public void managedOnUpdate(CdsEntity entity, Map<String, Object> data) {
		managedOn("update", entity, data);
	}

	private void managedOn(String annotation, CdsEntity entity, Map<String, Object> data) {
		// For each absent key, a cds.on.insert or cds.on.update annotation whose value is a map is
		// read through its = entry. $now gives the session time, $user gives the user id, and any
		// other entry is ignored. A non-map value is stored as it is.
		entity.concreteElements().filter(e -> !data.containsKey(e.getName())).forEach(e -> {
			Optional<CdsAnnotation<Object>> cdsOn = e.findAnnotation("cds.on." + annotation);
			cdsOn.ifPresent(a -> {
				Object value = a.getValue();
				if (value != null) {
					if (value instanceof Map) {
						value = ((Map<?, ?>) value).get("=");
						if ("$now".equalsIgnoreCase(value.toString())) {
							data.put(e.getName(), session.get().getNow());
						} else if ("$user".equalsIgnoreCase(value.toString())) {
							data.put(e.getName(), session.get().getUserContext().getId());
						}
					} else {
						data.put(e.getName(), value);
					}
				}
			});
		});
	}

	@SuppressWarnings("deprecation")
	public static void truncateInstants(CdsEntity entity, Map<String, Object> data) {
		// Values of DateTime and Timestamp elements are replaced by their CdsTypeUtils
		// conversions; keys that match no element are left alone.
		data.forEach((key, value) -> entity.findElement(key).ifPresent(e -> {
			CdsType type = e.getType();
			if (type.isSimpleType(CdsBaseType.DATETIME)) {
				data.put(key, CdsTypeUtils.dateTime(value));
			} else if (type.isSimpleType(CdsBaseType.TIMESTAMP)) {
				data.put(key, CdsTypeUtils.timestamp(value));
			}
		}));
	}

	@SuppressWarnings("deprecation")
	public static void uuids(CdsEntity entity, Map<String, Object> data) {
		// assign UUIDs to UUID key elements without a value
		entity.keyElements().filter(key -> key.getType().isSimpleType(CdsBaseType.UUID))
				.forEach(key -> data.compute(key.getName(), (k, uuid) -> uuid != null ? CdsTypeUtils.parseUuid(uuid)
						: UUID.randomUUID().toString()));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> copyMap(Map<String, ?> original) {
		return original.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), copyIfListOrMap(e.getValue())),
				HashMap::putAll);
	}

	public static List<Map<String, Object>> copyList(List<? extends Map<String, Object>> original) {
		return original.stream().map(DataUtils::copyMap).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private static Object copyIfListOrMap(Object original) {
		// A list is copied item by item, so it may hold maps, lists or plain values.
		if (original instanceof List)
			return ((List<?>) original).stream().map(DataUtils::copyIfListOrMap).collect(Collectors.toList());
		if (original instanceof Map)
			return copyMap((Map<String, Object>) original);
		return original;
	}
}
