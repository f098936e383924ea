/*
 * Parses CQN INSERT and UPSERT documents into Insert or Upsert queries through one shared reader.
 * The statement kind is kept in a field, and its string form names the top-level key in each JSON
 * path, such as "$.INSERT.into". Both the target reference and the entries are taken from under
 * that key.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.TypeRef;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.impl.XsertBuilder;

import java.util.List;
import java.util.Map;

public class XsertParser extends CqnParser {

	private final CqnXsert.Kind kind;
	private static final TypeRef<List<Map<String, Object>>> LIST_OF_MAPS = new TypeRef<List<Map<String, Object>>>() {
	};

	private XsertParser(CqnXsert.Kind kind, DocumentContext cqn) {
		super(cqn);
		this.kind = kind;
	}

	public static Insert parseInsert(String cqn) {
		XsertParser parser = new XsertParser(CqnXsert.Kind.INSERT, getDocumentContext(cqn));
		return XsertBuilder.insert(parser.ref()).entries(parser.entries());
	}

	public static Upsert parseUpsert(String cqn) {
		XsertParser parser = new XsertParser(CqnXsert.Kind.UPSERT, getDocumentContext(cqn));
		return XsertBuilder.upsert(parser.ref()).entries(parser.entries());
	}

	private CqnStructuredTypeRef ref() {
		// The kind's string form is placed into the path, so an UPSERT document is read under its
		// UPSERT key.
		return TokenParser.ref((JsonNode) cqn.read("$." + kind + ".into"));
	}

	/**
	 * Unlike UpdateParser, entries are mandatory here. A missing or null array raises a
	 * CqnSyntaxException that names the kind.
	 */
	private List<Map<String, Object>> entries() {
		List<Map<String, Object>> entries = cqn.read("$." + kind + ".entries", LIST_OF_MAPS);
		if (entries == null) {
			throw new CqnSyntaxException(kind + " without entries is not supported");
		}
		return entries;
	}
}
