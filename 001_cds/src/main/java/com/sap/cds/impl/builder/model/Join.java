package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.Locale;

/**
 * A join of two sources; the on-condition may be null.
 */
public class Join implements CqnJoin {

	private final CqnJoin.Type type;
	private final CqnSource left;
	private final CqnSource right;
	private final CqnPredicate on;

	public Join(CqnJoin.Type type, CqnSource left, CqnSource right, CqnPredicate on) {
		this.type = type;
		this.left = left;
		this.right = right;
		this.on = on;
	}

	/**
	 * There is no visit method for joins: the sources are visited, then the on-condition.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		left.accept(visitor);
		right.accept(visitor);
		if (on != null) {
			on.accept(visitor);
		}
	}

	@Override
	public String toJson() {
		Jsonizer json = Jsonizer.object("join", type.name().toLowerCase(Locale.US))
				.put("args", Arrays.asList(left, right));
		if (on != null) {
			json.put("on", on);
		}
		return json.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
