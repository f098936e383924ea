package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.stream.Stream;

public class ExistsSubQuery extends AbstractPredicate {

	/**
	 * Placeholder column "1", used only when the given select has no items.
	 */
	private static final CqnSelectListItem DUMMY = CqnPlainImpl.plain("1").withoutAlias();

	private final CqnSubQuery query;

	/**
	 * Creates a new instance.
	 *
	 * @param select
	 *            the query part, maybe without columns. If the query part has
	 *            no columns, 1 is used as placeholder in the SELECT list
	 */
	public ExistsSubQuery(CqnSelect select) {
		CqnSelect selectWithColumn;
		// The placeholder is added through Select.copy rather than on the passed select.
		if (select.items().isEmpty())
			selectWithColumn = Select.copy(select).columns(DUMMY);
		else
			selectWithColumn = select;
		this.query = new SubQuery(selectWithColumn);
	}

	/**
	 * Visitors see only the subquery and get no callback for the EXISTS node itself.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		query.accept(visitor);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(CqnPlainImpl.plain("EXISTS"), query);
	}

}
