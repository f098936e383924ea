/*
 * Builds an Update query from a CQN UPDATE document in JSON. The target entity is parsed as a
 * reference, the "data" object and "entries" array are read as plain maps through JSON path type
 * mapping, and the where predicate comes from ExpressionParser. Data and entries are each set only
 * when present, before the where clause is applied.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.TypeRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.UpdateBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class UpdateParser extends CqnParser {
	/**
	 * An anonymous subclass keeps the full generic type at runtime, so JSON path can map "entries"
	 * to a list of maps.
	 */
	private static final TypeRef<List<Map<String, Object>>> LIST_OF_MAPS = new TypeRef<List<Map<String, Object>>>() {
		// trivial sub-class to get around type erasure
	};

	private static final TypeRef<Map<String, Object>> MAP = new TypeRef<Map<String, Object>>() {
		// trivial sub-class to get around type erasure
	};

	private UpdateParser(DocumentContext cqn) {
		super(cqn);
	}

	public static UpdateParser of(String cqn) {
		return new UpdateParser(getDocumentContext(cqn));
	}

	public static Update<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	public Update<StructuredType<?>> parse() {
		CqnStructuredTypeRef ref = TokenParser.ref((JsonNode) cqn.read("$.UPDATE.entity"));
		UpdateBuilder<StructuredType<?>> update = UpdateBuilder.entity(ref);
		readData().ifPresent(update::data);
		readEntries().ifPresent(update::entries);
		return update.where(where());
	}

	private CqnPredicate where() {
		JsonNode where = cqn.read("$.UPDATE.where");
		return ExpressionParser.parsePredicate(where);
	}

	/**
	 * An absent or null "data" becomes an empty Optional, so update.data is not called.
	 */
	private Optional<Map<String, Object>> readData() {
		Map<String, Object> data = cqn.read("$.UPDATE.data", MAP);
		return Optional.ofNullable(data);
	}

	private Optional<List<Map<String, Object>>> readEntries() {
		List<Map<String, Object>> entries = cqn.read("$.UPDATE.entries", LIST_OF_MAPS);
		return Optional.ofNullable(entries);
	}
}
