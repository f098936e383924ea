/*
 * Copies statements through CQL.copy with a CqnModifier and walks them with a CqnVisitor. Each of
 * the modifier's callbacks returns the replacement for one kind of part. copyThroughModifier
 * checks the combined result and that the source statement is left unchanged; it also checks that
 * a modifier without overrides gives an equal but separate statement. visitChildrenBeforeParents
 * records each visited node and checks that operands are visited before the predicates and select
 * items that contain them.
 */
package com.sap.cds.ql.cqn;

import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.EQ;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.NE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;

class CqnCopyAndVisitTest {

	/** moves to Books, renames title to name, negates equality and adds a where condition */
	static final CqnModifier modifier = new CqnModifier() {
		@Override
		public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
			return CQL.entity("my.bookshop.Books").asRef();
		}

		@Override
		public Value<?> ref(ElementRef<?> ref) {
			// Refs are matched by displayName, and any other element ref is returned unchanged.
			return ref.displayName().equals("title") ? CQL.get("name") : ref;
		}

		@Override
		public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
			// Only EQ becomes NE; other operators pass through.
			return CQL.comparison(lhs, op == EQ ? NE : op, rhs);
		}

		@Override
		public Predicate where(Predicate where) {
			// The where it receives already holds the modified comparison, as the expected name <>
			// 'X' shows.
			return CQL.and(where, CQL.get("stock").isNull());
		}
	};

	static String json(String s) {
		return s.replace('\'', '"');
	}

	@Test
	void copyThroughModifier() {
		Select<?> select = Select.from(CQL.entity("my.bookshop.Authors").to("books")).columns(CQL.get("title"))
				.where(CQL.get("title").eq("X")).orderBy(List.of(CQL.get("title").asc())).limit(5);
		String source = select.toJson();
		// The whole from ref Authors -> books becomes Books, and title becomes name in the column,
		// the where and the orderBy; the limit is copied untouched.
		CqnSelect copy = CQL.copy(select, modifier);
		assertEquals(json("{'SELECT':{'from':{'ref':['my.bookshop.Books']},'columns':[{'ref':['name']}],"
				+ "'where':[{'ref':['name']},'<>',{'val':'X'},'and',{'ref':['stock']},'is','null'],"
				+ "'orderBy':[{'ref':['name'],'sort':'asc'}],'limit':{'rows':{'val':5}}}}"), copy.toJson());
		// Copying leaves the source statement as it was.
		assertEquals(source, select.toJson());
		CqnSelect plain = CQL.copy(select, new CqnModifier() {
		});
		assertNotSame(select, plain);
		assertEquals(source, plain.toJson());

		assertEquals(json("{'DELETE':{'from':{'ref':['my.bookshop.Books']},'where':[{'ref':['ID']},'<>',{'val':1},'and',{'ref':['stock']},'is','null']}}"),
				CQL.copy(Delete.from("A").where(CQL.get("ID").eq(1)), modifier).toJson());
		// The insert has no where, so nothing is appended and only its target changes.
		assertEquals(json("{'INSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':1}]}}"),
				CQL.copy(Insert.into(CQL.entity("A").asRef()).entry(Map.of("ID", 1)), modifier).toJson());
	}

	@Test
	void visitChildrenBeforeParents() {
		List<String> seen = new ArrayList<>();
		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnStructuredTypeRef ref) {
				seen.add("from " + ref.firstSegment());
			}

			@Override
			public void visit(CqnElementRef ref) {
				seen.add(ref.displayName());
			}

			@Override
			public void visit(CqnSelectListValue slv) {
				seen.add("item");
			}

			@Override
			public void visit(CqnStringLiteral literal) {
				seen.add("'" + literal.value() + "'");
			}

			@Override
			public void visit(CqnComparisonPredicate comparison) {
				seen.add(comparison.operator().name());
			}

			@Override
			public void visit(CqnConnectivePredicate connective) {
				seen.add(connective.operator().name());
			}

			@Override
			public void visit(CqnNegation negation) {
				seen.add("NOT");
			}

			@Override
			public void visit(CqnSearchPredicate search) {
				seen.add("search");
			}

			@Override
			public void visit(CqnSortSpecification sort) {
				seen.add("sort");
			}
		};
		Select.from("my.bookshop.Books").columns("title")
				.where(CQL.get("title").eq("X").or(CQL.get("price").isNotNull())).search("potter")
				.orderBy(List.of(CQL.get("title").asc())).accept(visitor);
		// isNotNull shows up as an IS comparison wrapped in a negation. The ref and the literal
		// 'X' come before EQ, and both comparisons come before OR.
		assertEquals(List.of("from my.bookshop.Books", "title", "item", "title", "'X'", "EQ", "price", "IS", "NOT", "OR",
				"'potter'", "search", "sort"), seen);

		seen.clear();
		Delete.from("my.bookshop.Books").byId(7).accept(visitor);
		// Only string literals are recorded, so the number 7 from byId adds no entry.
		assertEquals(List.of("from my.bookshop.Books", "$key", "EQ"), seen);
	}
}
