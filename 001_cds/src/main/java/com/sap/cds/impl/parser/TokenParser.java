/*
 * Converts individual CQN JSON nodes into query model objects: literals, parameters, element and
 * entity references, function calls, expressions, joins and sources. The methods are static and
 * call one another recursively. Sources and joins nest, reference segments can carry where
 * filters, and function arguments are themselves values. Nodes holding a SELECT are reserialized
 * and handed back to SelectParser. Predicates and expressions are delegated to ExpressionParser.
 * Every shape this class does not recognise ends in a CqnSyntaxException.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.Join;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXpr;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenParser {
	private static final Logger logger = LoggerFactory.getLogger(TokenParser.class);

	private TokenParser() {
		// parser class
	}

	/**
	 * Parses a single CQN token: a plain string, a sub-select, a join or a value.
	 */
	public static CqnToken parse(JsonNode node) {
		// A string "null" in any letter case becomes the null token, and other strings become
		// plain tokens. Objects are checked for sub-select, then join, then value. Arrays, numbers
		// and the other node types are rejected.
		switch (node.getNodeType()) {
			case STRING:
				String plain = node.asText();
				if ("null".equalsIgnoreCase(plain)) {
					return CqnNull.getInstance();
				}
				return CqnPlainImpl.plain(plain);
			case OBJECT:

				if (node.has("SELECT")) {
					return SelectParser.parse(node.toString());
				}

				if (node.has("join")) { // join
					return join(node);
				}
				return parseValue(node);
			default:
				throw new CqnSyntaxException("invalid CQN: " + node.toString());
		}
	}

	/**
	 * A param node also carries "ref", which param reads for its name. The param check must
	 * therefore come first, or the node would be parsed as an element reference. A plain string
	 * node becomes a plain token.
	 */
	static CqnValue parseValue(JsonNode node) {
		if (node.has("param") && node.get("param").booleanValue()) {
			return param(node);
		}

		if (node.has("ref")) {
			return elementRef(node);
		}
		if (node.has("val")) {
			return val(node);
		}
		if (node.has("xpr")) {
			return xpr(node);
		}
		if (node.has("func")) {
			return func(node);
		}

		if (node.getNodeType() == JsonNodeType.STRING) {
			return CqnPlainImpl.plain(node.asText());
		}

		throw new CqnSyntaxException("invalid CQN: " + node.toString());

	}

	private static CqnParameter param(JsonNode objNode) {
		return CqnParam.param(objNode.get("ref").get(0).asText());
	}

	/**
	 * The JSON type of "val" picks the literal class. For example {"val":5} gives a numeric
	 * literal, while {"val":"5"} gives a string literal. An optional cast type is set on the
	 * literal afterwards.
	 */
	public static CqnValue val(JsonNode node) {
		JsonNode value = node.get("val");
		Value<?> literal;
		switch (value.getNodeType()) {
			case STRING:
				literal = new CqnStrLiteral(value.asText());
				break;
			case NUMBER:
				literal = new CqnNumLiteral<Number>(value.numberValue());
				break;
			case BOOLEAN:
				literal = new CqnBoolLiteral(value.asBoolean());
				break;
			case NULL:
				literal = CqnNull.getInstance();
				break;
			default:
				throw new CqnSyntaxException("invalid CQN: " + value.toString());
		}

		if (node.has("cast")) {
			JsonNode type = node.get("cast").get("type");
			literal.type(type.asText());
		}
		return literal;
	}

	/**
	 * Arguments are parsed recursively in order. Matching on the lowercased name (Locale.US, so
	 * casing does not depend on the default locale) maps startswith, contains and endswith to
	 * containment tests. Any other name becomes a scalar function call that keeps the original
	 * spelling. A call with no "args" always becomes a scalar function, even for those three
	 * names.
	 */
	public static CqnFunc func(JsonNode node) {
		String name = node.get("func").asText();

		CqnFunc func = null;
		if (node.has("args")) {
			ArrayNode jsonArray = (ArrayNode) node.get("args");
			CqnValue[] args = new CqnValue[jsonArray.size()];
			int i = 0;
			for (JsonNode arg : jsonArray) {
				args[i] = parseValue(arg);
				i++;

			}
			String lowerName = name.toLowerCase(Locale.US);
			switch (lowerName) {
				case "startswith":
					func = ContainmentTest.startsWith(args[0], args[1]);
					break;
				case "contains": {
					// A third argument must be a boolean literal and is used as the
					// case-insensitive flag. For example contains(name, 'x', true) matches without
					// regard to case.
					if (args.length < 3) // no case sensitive flag
					{
						func = ContainmentTest.contains(args[0], args[1]);
						break;
					}
					boolean caseInsensitive = args[2].asLiteral().asBoolean().value();
					func = ContainmentTest.contains(args[0], args[1], caseInsensitive);
					break;
				}
				case "endswith":
					func = ContainmentTest.endsWith(args[0], args[1]);
					break;
				default:
					func = ScalarFunctionCall.create(name, args);
					break;
			}
		} else {
			func = ScalarFunctionCall.create(name);
		}

		// The cast applies to both containment tests and scalar calls through the Value view of
		// the result.
		if (node.has("cast")) {
			String cdsType = ((ObjectNode) node.get("cast")).get("type").asText();
			((Value) func).type(cdsType);
		}

		return func;
	}

	/**
	 * The "xpr" content may be an array of tokens or a single node. Either way it is rebuilt as an
	 * expression from the parsed tokens.
	 */
	public static CqnXpr xpr(JsonNode node) {
		JsonNode xprNode = node.get("xpr");
		CqnExpression expression;
		if (xprNode.isArray()) {
			expression = ExpressionParser.parse((ArrayNode) xprNode);
		} else {
			expression = ExpressionParser.parse(xprNode);
		}
		return ExpressionBuilder.xpr(expression.tokens()).build();
	}

	/**
	 * Strings, numbers and booleans are turned back into text and parsed as the requested CDS
	 * type. For example, a number 5 becomes "5" before parsing. Conversion errors are rethrown as
	 * CqnSyntaxException, and JSON null gives null.
	 */
	public static Object value(JsonNode value, CdsBaseType type) {
		switch (value.getNodeType()) {
			case STRING:
			case NUMBER:
			case BOOLEAN:
				String txt = value.asText();
				try {
					return CdsTypeUtils.parse(type, txt);
				} catch (CdsDataException ex) {
					throw new CqnSyntaxException(ex.getMessage(), ex);
				}
			case NULL:
				return null;
			default:
				throw new CqnSyntaxException("invalid CQN: " + value.toString());
		}
	}

	public static StructuredTypeRef ref(JsonNode node) {
		StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments(node));
		if (node.has("as")) {
			typeRef.as(node.get("as").asText());
		}

		return typeRef;
	}

	public static CqnElementRef elementRef(JsonNode objNode) {
		return ElementRefImpl.element(segments(objNode));
	}

	/**
	 * Text entries become simple segments, and objects become segments with an "id" and an
	 * optional where filter. For example, ["Books",{"id":"author","where":[...]}] yields two
	 * segments. A node without "ref" is logged and used as a single segment named by its text.
	 */
	private static List<CqnReference.Segment> segments(JsonNode objNode) {
		if (objNode.has("ref")) {
			List<CqnReference.Segment> refObjects = Lists.newArrayList();
			ArrayNode jsonArray = (ArrayNode) objNode.get("ref");
			for (JsonNode node : jsonArray) {
				if (node.isTextual()) {
					refObjects.add(RefSegmentImpl.refSegment(node.asText()));
				} else {
					refObjects.add(parseExpRefObject(node));
				}
			}
			return refObjects;
		}
		logger.warn("The ObjectNode is not a reference: " + objNode);
		List<CqnReference.Segment> refObjects = Lists.newArrayList();
		refObjects.add(RefSegmentImpl.refSegment(objNode.asText()));
		return refObjects;
	}

	private static CqnReference.Segment parseExpRefObject(JsonNode node) {
		RefSegment segment = RefSegmentImpl.refSegment(node.get("id").asText());
		if (node.has("where")) {
			segment.filter(ExpressionParser.parsePredicate(node.get("where")));
		}
		return segment;
	}

	/**
	 * Both join arguments go through source, so either side can itself be a join or a sub-select.
	 * The "on" condition is optional and stays null when it is missing.
	 */
	public static CqnJoin join(JsonNode from) {
		CqnJoin.Type type = CqnJoin.Type.joinType(from.get("join").asText());
		ArrayNode args = (ArrayNode) from.get("args");
		CqnSource left = source(args.get(0));
		CqnSource right = source(args.get(1));

		CqnPredicate joinPredicate = null;
		if (from.has("on")) {
			joinPredicate = ExpressionParser.parsePredicate(from.get("on"));
		}
		return new Join(type, left, right, joinPredicate);
	}

	/**
	 * The checks run in a fixed order: ref, then join, then SELECT. Anything else is rejected.
	 */
	static CqnSource source(JsonNode src) {
		if (src.has("ref")) {
			return ref(src);
		} else if (src.has("join")) {
			return join(src);
		} else if (src.has("SELECT")) {
			return SelectParser.parse(src.toString());
		}

		throw new CqnSyntaxException("invalid CQN: " + src.toString());

	}

}
