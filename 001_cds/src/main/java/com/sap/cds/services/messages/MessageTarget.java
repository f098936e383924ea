package com.sap.cds.services.messages;

import com.sap.cds.ql.cqn.CqnReference;

import java.util.List;

/**
 * Model that contains the target of a message. This can be a path in
 * a deep structure.
 */
public interface MessageTarget {

	/**
	 * Prefix, entity and path together locate what a message refers to.
	 */
	String getPrefix();
	
	String getEntity();

	List<CqnReference.Segment> getPath();

}
