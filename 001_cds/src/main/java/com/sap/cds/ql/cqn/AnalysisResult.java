package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsEntity;

import java.util.Iterator;
import java.util.Map;

/**
 * The resolved segments of a ref; iterated from root to target.
 */
public interface AnalysisResult extends Iterable<ResolvedSegment> {

	/**
	 * Iterates from target to root.
	 */
	Iterator<ResolvedSegment> reverse();

	CdsEntity rootEntity();

	/**
	 * All keys of the root entity, null where the ref fixes no value.
	 */
	Map<String, Object> rootKeys();

	CdsEntity targetEntity();

	/**
	 * All keys of the target entity, null where neither the ref nor the where clause fixes a value.
	 */
	Map<String, Object> targetKeys();

}
