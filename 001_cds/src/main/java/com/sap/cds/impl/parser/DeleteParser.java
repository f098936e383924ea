/*
 * Builds a Delete statement from CQN JSON by reading the DELETE.from reference and the optional
 * DELETE.where condition.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.DocumentContext;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;

public class DeleteParser extends CqnParser {

	private DeleteParser(DocumentContext cqn) {
		super(cqn);
	}

	public static DeleteParser of(String cqn) {
		return new DeleteParser(getDocumentContext(cqn));
	}

	public static Delete<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	public Delete<StructuredType<?>> parse() {
		final CqnStructuredTypeRef ref = TokenParser.ref((JsonNode) cqn.read("$.DELETE.from"));
		return DeleteBuilder.from(ref).where(where());
	}

	private CqnPredicate where() {
		// A missing where reads as null, which parsePredicate turns into a null predicate that is
		// passed to the builder.
		final JsonNode where = cqn.read("$.DELETE.where");
		return ExpressionParser.parsePredicate(where);
	}

}
