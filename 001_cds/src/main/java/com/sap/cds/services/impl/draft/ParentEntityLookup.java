/*
 * Finds every model entity that has a composition targeting a given child entity, pairing each
 * parent with the composition found. The results are cached per child, so the model is scanned
 * only on the first lookup for that child, and later calls return the cached list.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentEntityLookup {
	private static final Logger log = LoggerFactory.getLogger(ParentEntityLookup.class);
	private Map<CdsEntity, List<ParentEntityLookupResult>> cachedParentEntities = new ConcurrentHashMap<>();
	private CdsModel model;

	public ParentEntityLookup(CdsModel model) {
		this.model = model;
	}

	public List<ParentEntityLookupResult> lookupParent(CdsEntity child) {
		// The check and the putIfAbsent are not atomic, so two threads may both scan. putIfAbsent
		// keeps the first list stored, and get then returns that single list.
		if (!cachedParentEntities.containsKey(child)) {
			List<ParentEntityLookupResult> parentEntities = new ArrayList<>();
			model.entities().forEach(entity -> {
				// Targets are compared by identity, and findFirst keeps only one composition per
				// parent, even if a parent composes the child twice.
				Optional<CdsElement> composition = entity.compositions()
						.filter(c -> c.getType().<CdsAssociationType> as(CdsAssociationType.class).getTarget() == child)
						.findFirst();
				if (composition.isPresent()) {
					ParentEntityLookupResult result = new ParentEntityLookupResult(entity, composition.get());
					log.debug("Found {} via {} as parent for {}", entity, composition.get(), child);
					parentEntities.add(result);
				}
			});

			// An empty list is also cached, so a child without parents is not scanned again.
			cachedParentEntities.putIfAbsent(child, parentEntities);
		}

		return cachedParentEntities.get(child);
	}

	public static class ParentEntityLookupResult {
		private CdsEntity parentEntity;
		private CdsElement composition;

		public ParentEntityLookupResult(CdsEntity parentEntity, CdsElement composition) {
			this.parentEntity = parentEntity;
			this.composition = composition;
		}

		public CdsEntity getParentEntity() {
			return parentEntity;
		}

		public CdsElement getComposition() {
			return composition;
		}
	}
}
