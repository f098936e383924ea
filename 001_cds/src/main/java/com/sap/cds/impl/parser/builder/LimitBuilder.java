/*
 * Holds a row limit and an optional offset as CQN values and reports them as values and as long
 * numbers. Instances are created by the static rows factories, and offset is then set on the same
 * instance. top and skip read the values as numeric literals. The JSON always has "rows" and has
 * "offset" only when offset() is present.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Optional;

public class LimitBuilder implements Limit {

	/**
	 * Set once at construction; offset can still be changed afterwards through offset(..).
	 */
	private final CqnValue limit;
	private CqnValue offset;

	private LimitBuilder(CqnValue rows) {
		this.limit = rows;
	}

	@Override
	public Limit limit(long rows, long offset) {
		// Calls the static rows, so it returns a new builder and leaves this one unchanged.
		return rows(rows).offset(offset);
	}

	public static LimitBuilder rows(long rows) {
		return rows(new CqnNumLiteral(rows));
	}

	public static LimitBuilder rows(CqnValue rows) {
		return new LimitBuilder(rows);
	}

	public LimitBuilder offset(long offset) {
		return offset(new CqnNumLiteral(offset));
	}

	public LimitBuilder offset(CqnValue offset) {
		this.offset = offset;
		return this;
	}

	@Override
	public CqnValue limit() {
		return limit;
	}

	@Override
	public long top() {
		// Reads the limit as a numeric literal.
		return limit.as(CqnNumericLiteral.class).value().longValue();
	}

	@Override
	public Optional<CqnValue> offset() {
		// Non-literal offsets such as parameters are always reported; literal offsets only when
		// above zero. Example: offset(10) gives the value, offset(0) gives empty, so the JSON then
		// omits "offset".
		if (offset != null && (!offset.isLiteral() || (offset.isLiteral() && skip() > 0))) {
			return Optional.of(offset);
		}
		return Optional.empty();
	}

	@Override
	public long skip() {
		// Zero without an offset; otherwise the offset read as a numeric literal.
		if (offset != null) {
			return offset.as(CqnNumericLiteral.class).value().longValue();
		}
		return 0;
	}

	@Override
	public String toJson() {
		Jsonizer jsonizer = Jsonizer.object("rows", limit);
		offset().ifPresent(o -> jsonizer.put("offset", o));
		return jsonizer.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * The builder is itself the CqnLimit, so later offset calls also change what build returned.
	 */
	public CqnLimit build() {
		return this;
	}
}
