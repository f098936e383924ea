/*
 * Runs CqnAnalyzer over statements and refs against the bookshop model. It checks which entity
 * each ref segment resolves to and which key values the filters and the where clause fix. keys
 * analyses a select on Books with a given where, so the equality tests vary only the predicate.
 */
package com.sap.cds.ql.cqn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CqnStatementUtils;

class CqnAnalyzerTest {

	static final CdsModel model = CdsModel.read(CqnAnalyzerTest.class.getResourceAsStream("/cqn/bookshop.json"));
	static final CqnAnalyzer analyzer = CqnAnalyzer.create(model);

	/**
	 * singletonMap, unlike Map.of, accepts a null value, which id(null) needs for keys that no
	 * condition fixes.
	 */
	static Map<String, Object> id(Object value) {
		return Collections.singletonMap("ID", value);
	}

	@Test
	void analyzeRefAndStatement() {
		Select<?> select = Select.from(CQL.entity("my.bookshop.Authors").filter(CQL.get("ID").eq(1)).to("books").to("pages"))
				.where(CQL.get("ID").eq("p1").and(CQL.get("no").eq(3)));
		// Root key ID 1 comes from the filter on Authors and target key ID 'p1' from the where;
		// the comparison on no adds nothing, since the target keys hold only ID.
		AnalysisResult result = analyzer.analyze(select);
		assertEquals("my.bookshop.Authors", result.rootEntity().getQualifiedName());
		assertEquals(id(1), result.rootKeys());
		assertEquals("my.bookshop.Pages", result.targetEntity().getQualifiedName());
		assertEquals(id("p1"), result.targetKeys());
		List<String> segments = new ArrayList<>();
		result.forEach(s -> segments.add(s.segment().id() + "->" + s.entity().getName() + s.keys()));
		// Segments without a filter still list their key, with the value null.
		assertEquals(List.of("my.bookshop.Authors->Authors{ID=1}", "books->Books{ID=null}", "pages->Pages{ID=null}"), segments);
		// reverse starts at the target segment.
		assertEquals("Pages", result.reverse().next().entity().getName());
		// the ref alone: no where clause fixes the target key
		assertEquals(id(null), analyzer.analyze(select.ref()).targetKeys());
	}

	@Test
	void rowTypeLeavesOutExcludedElements() {
		CqnSelect select = Select.cqn("{\"SELECT\": {\"from\": {\"ref\": [\"my.bookshop.Authors\"]}, \"excluding\": [\"secret\"]}}");
		// secret, listed under excluding, is left out of the row type.
		assertEquals(List.of("ID", "name"), CqnStatementUtils.rowType(model, select).elements().map(CdsElement::getName).collect(Collectors.toList()));
	}

	@Test
	void keyValuesOnlyFromUnambiguousEqualities() {
		assertEquals(id(7), analyzer.analyze(Delete.from("my.bookshop.Books").byId(7)).targetKeys());
		// OR offers two values, AND gives two different ones and NOT negates, so none of these
		// fixes the key; an AND with the same value twice still yields 1.
		assertEquals(id(null), keys(CQL.or(CQL.get("ID").eq(1), CQL.get("ID").eq(2))));
		assertEquals(id(null), keys(CQL.and(CQL.get("ID").eq(1), CQL.get("ID").eq(2))));
		assertEquals(id(null), keys(CQL.not(CQL.get("ID").eq(1))));
		assertEquals(id(1), keys(CQL.and(CQL.get("ID").eq(1), CQL.get("ID").eq(1))));
	}

	@Test
	void unknownEntityOrAssociation() {
		assertThrows(CdsDefinitionNotFoundException.class, () -> analyzer.analyze(Select.from("my.bookshop.Nope")));
		// title is a plain element, so navigating to it as an association fails.
		assertThrows(CdsElementNotFoundException.class, () -> analyzer.analyze(CQL.entity("my.bookshop.Books").to("title").asRef()));
	}

	private static Map<String, Object> keys(CqnPredicate where) {
		return analyzer.analyze(Select.from("my.bookshop.Books").where(where)).targetKeys();
	}
}
