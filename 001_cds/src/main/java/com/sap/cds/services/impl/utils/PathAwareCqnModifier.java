package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;

import java.util.Iterator;

/**
 * A target aware modifier that sees each segment of the statement's ref together with its resolved
 * entity and keys, and may change the segment in place.
 */
public abstract class PathAwareCqnModifier extends TargetAwareCqnModifier {

	protected final CqnAnalyzer analyzer;

	protected PathAwareCqnModifier(CqnAnalyzer analyzer, CdsEntity target) {
		super(target);
		this.analyzer = analyzer;
	}

	/**
	 * The ref is analyzed before any segment is visited, so changes to a segment do not alter the
	 * resolution of later ones.
	 */
	@Override
	public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
		Iterator<ResolvedSegment> resolved = analyzer.analyze(ref).iterator();
		int position = 0;
		for (RefSegment segment : ref.segments()) {
			segment(segment, resolved.next(), position++, ref);
		}
		return ref;
	}

	/**
	 * @param position the 0-based position of the segment in the ref
	 */
	protected abstract void segment(RefSegment segment, ResolvedSegment resolved, int position, StructuredTypeRef ref);

}
