package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * An inline ref.{items}: the items are selected as if they were elements of the outer target.
 */
public class InlineBuilder extends SelectList implements CqnInline {

	private InlineBuilder(CqnStructuredTypeRef ref) {
		super(ref, Type.INLINE);
	}

	public static InlineBuilder inline(CqnStructuredTypeRef ref) {
		return new InlineBuilder(ref);
	}
}
