/*
 * Builds CQN statements with the fluent API and compares their toJson output to expected JSON. The
 * expected JSON is written with single quotes, which json turns into double quotes; CqnParserTest
 * reuses json. Books_ and Authors_ are typed entity interfaces whose @CdsName values give the
 * entity and association names written into refs. buildStatements covers select, exists
 * subqueries, insert, upsert, update and delete, both plain and typed.
 * predicatesNestAndClausesReplace covers how connectives are parenthesized and how later clause
 * calls replace earlier ones.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.GT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.ql.cqn.CqnPredicate;

class StatementBuilderTest {

	@CdsName("my.bookshop.Books")
	interface Books_ extends StructuredType<Books_> {
		ElementRef<Integer> ID();

		/**
		 * The Java method is named writer, but the ref segment it produces is author, as the
		 * expected JSON of the typed select shows.
		 */
		@CdsName("author")
		Authors_ writer(Function<Authors_, CqnPredicate> filter);
	}

	@CdsName("my.bookshop.Authors")
	interface Authors_ extends StructuredType<Authors_> {
		ElementRef<String> name();
	}

	static String json(String s) {
		// Every single quote is swapped, so expected JSON built this way cannot hold a value that
		// contains an apostrophe.
		return s.replace('\'', '"');
	}

	@Test
	void buildStatements() {
		// isNotNull is written as 'not' before 'is null', limit(10, 20) as rows 10 and offset 20,
		// lock(5) as forUpdate wait 5, and the search string as a single val.
		Select<?> select = Select.from("my.bookshop.Books")
				.columns(CQL.get("ID"), CQL.get("title").as("t"), CQL.to("author").expand("name"), CQL.to("author").inline("ID"))
				.distinct().where(CQL.comparison(CQL.get("price"), GT, CQL.literal(10)).and(CQL.get("title").isNotNull()))
				.search("potter").orderBy(List.of(CQL.get("title").desc())).limit(10, 20).lock(5);
		assertEquals(json("{'SELECT':{'from':{'ref':['my.bookshop.Books']},'distinct':true,'columns':[{'ref':['ID']},"
				+ "{'ref':['title'],'as':'t'},{'ref':['author'],'expand':[{'ref':['name']}]},{'ref':['author'],'inline':[{'ref':['ID']}]}],"
				+ "'where':[{'ref':['price']},'>',{'val':10},'and','not',{'ref':['title']},'is','null'],'search':{'val':'potter'},"
				+ "'orderBy':[{'ref':['title'],'sort':'desc'}],'limit':{'rows':{'val':10},'offset':{'val':20}},'forUpdate':{'wait':5}}}"),
				select.toJson());

		// outer.get("ID") points into the enclosing query and is written as the ref
		// ['$outer','ID']; the subquery gets the column '1' although none is set.
		Select<?> path = Select.from(CQL.entity("my.bookshop.Authors").filter(CQL.get("ID").eq(1)).to("books"))
				.where(b -> b.exists(outer -> Select.from("my.bookshop.Pages").where(CQL.get("book_ID").eq(outer.get("ID")))));
		assertEquals(json("{'SELECT':{'from':{'ref':[{'id':'my.bookshop.Authors','where':[{'ref':['ID']},'=',{'val':1}]},'books']},"
				+ "'where':['EXISTS',{'SELECT':{'from':{'ref':['my.bookshop.Pages']},'columns':['1'],"
				+ "'where':[{'ref':['book_ID']},'=',{'ref':['$outer','ID']}]}}]}}"), path.toJson());

		StructuredTypeRef books = CQL.entity("my.bookshop.Books").asRef();
		assertEquals(json("{'INSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':1},{'ID':2}]}}"),
				Insert.into(books).entry(Map.of("ID", 1)).entry(Map.of("ID", 2)).toJson());
		// an arrayed element of plain values
		assertEquals(List.of(Map.of("tags", List.of("a", "b"))), Insert.into(books).entry(Map.of("tags", List.of("a", "b"))).entries());
		// entries replaces the entry added before it, so ID 9 is gone and only ID 3 is written.
		assertEquals(json("{'UPSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':3}]}}"),
				Upsert.into(books).entry(Map.of("ID", 9)).entries(List.of(Map.of("ID", 3))).toJson());
		CqnBuilder builder = Cds4jServiceLoader.load(CqnBuilder.class);
		// The identity function b -> b leaves the entity ref without a filter.
		assertEquals(json("{'UPDATE':{'entity':{'ref':['my.bookshop.Books']},'data':{'title':'B'},'where':[{'ref':['ID']},'=',{'val':1}]}}"),
				builder.update("my.bookshop.Books", b -> b).data(Map.of("title", "B")).where(b -> b.get("ID").eq(1)).toJson());
		// matching turns each map entry into an equality in the where.
		assertEquals(json("{'DELETE':{'from':{'ref':['my.bookshop.Books']},'where':[{'ref':['title']},'=',{'val':'B'}]}}"),
				Delete.from("my.bookshop.Books").matching(Map.of("title", "B")).toJson());
		// byId compares the pseudo-element $key with the given value.
		assertEquals(json("{'DELETE':{'from':{'ref':['my.bookshop.Books']},'where':[{'ref':['$key']},'=',{'val':7}]}}"),
				Delete.from("my.bookshop.Books").byId(7).toJson());

		// through an entity interface: @CdsName gives the entity and the association names
		assertEquals(json("{'SELECT':{'from':{'ref':['my.bookshop.Books',{'id':'author','where':[{'ref':['name']},'=',{'val':'Poe'}]}]}}}"),
				builder.select(Books_.class, b -> b.writer(a -> a.name().eq("Poe"))).toJson());
		// A filter on the root entity puts the where inside the first ref segment instead of into
		// a top-level where.
		assertEquals(json("{'DELETE':{'from':{'ref':[{'id':'my.bookshop.Books','where':[{'ref':['ID']},'=',{'val':3}]}]}}}"),
				builder.delete(Books_.class, b -> b.filter(x -> x.ID().eq(3))).toJson());
	}

	@Test
	void predicatesNestAndClausesReplace() {
		// AND keeps an OR operand in parentheses, AND chains stay flat, NOT wraps a connective
		assertEquals(json("['(',{'ref':['a']},'=',{'val':1},'or',{'ref':['b']},'=',{'val':2},')','and',{'ref':['c']},'=',{'val':3},'and',{'ref':['d']},'is','null']"),
				CQL.get("a").eq(1).or(CQL.get("b").eq(2)).and(CQL.get("c").eq(3)).and(CQL.get("d").isNull()).toJson());
		assertEquals(json("['not','(',{'ref':['a']},'=',{'val':1},'and',{'ref':['b']},'=',{'ref':['c']},')']"),
				CQL.not(CQL.and(CQL.get("a").eq(1), CQL.get("b").eq(CQL.get("c")))).toJson());
		// columns and where replace what was set before, no matching values clear the where;
		// an expand without items selects all
		Select<?> select = Select.from("B").columns("a").columns("b").where(CQL.get("a").eq(1)).matching(Map.of());
		assertEquals(json("{'SELECT':{'from':{'ref':['B']},'columns':[{'ref':['b']}]}}"), select.toJson());
		assertEquals(json("{'SELECT':{'from':{'ref':['B']},'columns':[{'ref':['author'],'expand':[{'ref':['books'],'expand':['*']},{'ref':['name']}]}]}}"),
				Select.from("B").columns(CQL.to("author").expand(CQL.to("books").expand(), CQL.get("name"))).toJson());
	}
}
