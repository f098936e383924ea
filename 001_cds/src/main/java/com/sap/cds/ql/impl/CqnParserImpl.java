/*
 * Turns CQN JSON strings into statement objects or a predicate by handing each string to the
 * static parser for that kind.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.parser.DeleteParser;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.impl.parser.UpdateParser;
import com.sap.cds.impl.parser.XsertParser;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;

/**
 * Delegates to the JSON statement parsers. It keeps no state.
 */
public class CqnParserImpl implements CqnParser {

	@Override
	public CqnSelect select(String cqn) {
		return SelectParser.parse(cqn);
	}

	@Override
	public CqnInsert insert(String cqn) {
		// Insert and upsert share XsertParser, which has one entry point per statement kind.
		return XsertParser.parseInsert(cqn);
	}

	@Override
	public CqnUpsert upsert(String cqn) {
		return XsertParser.parseUpsert(cqn);
	}

	@Override
	public CqnUpdate update(String cqn) {
		return UpdateParser.parse(cqn);
	}

	@Override
	public CqnDelete delete(String cqn) {
		return DeleteParser.parse(cqn);
	}

	/**
	 * Parses a standalone predicate rather than a whole statement.
	 */
	@Override
	public CqnPredicate predicate(String cqn) {
		return ExpressionParser.parsePredicate(cqn);
	}
}
