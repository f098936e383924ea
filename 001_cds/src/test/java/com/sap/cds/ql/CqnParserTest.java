/*
 * Parses CQN JSON text into statements and predicates, then checks that writing them back gives
 * the same text. roundTrip runs a parse method on the quote-swapped input and compares its toJson
 * output to that input. It then parses that output again and compares once more. parseAndWriteBack
 * applies this to each statement kind and to a select made with the builder, and
 * malformedCqnIsRejected expects CqnSyntaxException for broken input.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.StatementBuilderTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;

class CqnParserTest {

	/**
	 * One parser, taken from the service-loaded CqnBuilder, is shared by both tests.
	 */
	static final CqnParser parser = Cds4jServiceLoader.load(CqnBuilder.class).parse();

	/** parse, write back and parse again: both writes must equal the input */
	static void roundTrip(Function<String, ? extends CqnToken> parse, String cqn) {
		String written = parse.apply(json(cqn)).toJson();
		// The comparison is exact string equality, so toJson must keep the key order and spacing
		// in which the input is written.
		assertEquals(json(cqn), written);
		// Parsing the writer's own output catches text that the writer emits but the parser cannot
		// read.
		assertEquals(written, parse.apply(written).toJson());
	}

	@Test
	void parseAndWriteBack() {
		String select = "{'SELECT':{'from':{'ref':[{'id':'my.bookshop.Authors','where':[{'ref':['ID']},'=',{'val':1}]},'books']},"
				+ "'distinct':true,'columns':[{'ref':['ID']},{'ref':['author'],'expand':['*'],'orderBy':[{'ref':['name'],'sort':'asc'}],"
				+ "'limit':{'rows':{'val':3}}},{'func':'upper','args':[{'ref':['title']}],'as':'u'}],"
				+ "'where':[{'ref':['price']},'>',{'ref':['p'],'param':true},'and','(',{'ref':['a']},'in','(',{'val':1},',',{'val':2},')',"
				+ "'or','not',{'ref':['b']},'is','null',')'],'search':{'xpr':[{'val':'a'},'or',{'val':'b'}]},"
				+ "'orderBy':[{'ref':['title'],'sort':'desc'}],'limit':{'rows':{'val':10},'offset':{'val':20}},'forUpdate':{'wait':5}}}";
		roundTrip(parser::select, select);
		CqnSelect parsed = Select.cqn(json(select));
		// The parenthesized group stays a single operand, so the top-level where is price > p AND
		// (...).
		assertEquals(CqnConnectivePredicate.Operator.AND, ((CqnConnectivePredicate) parsed.where().get()).operator());
		// The three items are ID, the author expand and the aliased upper function.
		assertEquals(3, parsed.items().size());

		roundTrip(parser::insert, "{'INSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':1},{'ID':2}]}}");
		roundTrip(parser::upsert, "{'UPSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':1}]}}");
		roundTrip(parser::update, "{'UPDATE':{'entity':{'ref':['my.bookshop.Books']},'data':{'title':'B'},'where':[{'ref':['ID']},'=',{'val':1}]}}");
		roundTrip(parser::delete, "{'DELETE':{'from':{'ref':['my.bookshop.Books']},'where':[{'ref':['$key']},'=',{'val':7}]}}");
		roundTrip(parser::predicate, "[{'ref':['a']},'between',{'val':1},'and',{'val':5},'and',{'ref':['t']},'like',{'val':'%x'}]");

		// a built statement reads back to the same statement
		Select<?> built = Select.from("B").where(CQL.get("a").eq(1).or(CQL.get("b").eq("x"))).search("potter").lock(0);
		assertEquals(built.toJson(), parser.select(built.toJson()).toJson());
	}

	@Test
	void malformedCqnIsRejected() {
		// The cases are truncated JSON, a comparison without a right operand, the unknown
		// connective 'xor', and a column object with an unknown key.
		for (String bad : List.of("{", "{'SELECT':{'from':{'ref':['B']},'where':[{'ref':['a']},'=']}}",
				"{'SELECT':{'from':{'ref':['B']},'where':[{'ref':['a']},'=',{'val':1},'xor',{'val':2}]}}",
				"{'SELECT':{'from':{'ref':['B']},'columns':[{'foo':1}]}}")) {
			assertThrows(CqnSyntaxException.class, () -> parser.select(json(bad)), bad);
		}
		// The closing parenthesis here has no opening one.
		assertThrows(CqnSyntaxException.class, () -> parser.predicate(json("[{'ref':['a']},'=',{'val':1},')']")));
		// This is not valid JSON, and since it has no quotes it needs no json() call.
		assertThrows(CqnSyntaxException.class, () -> parser.delete("[1"));
	}
}
