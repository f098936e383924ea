package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsEntity;

import java.util.Map;

/**
 * A segment of a ref with its entity.
 */
public interface ResolvedSegment {

	CqnReference.Segment segment();

	CdsEntity entity();

	/**
	 * All keys of the entity, null where the segment fixes no value.
	 */
	Map<String, Object> keys();

}
