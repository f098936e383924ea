/*
 * Turns a CQN SELECT document in JSON into a Select query by reading each clause with a JSON path
 * and handing it to a SelectBuilder. The document context is held by the CqnParser base class and
 * read on demand. Single values, references and expressions are delegated to TokenParser and
 * predicates to ExpressionParser. Column lists recurse through createSelectListItem and
 * createSelectList, so nested inline and expand lists are built the same way as top-level columns.
 * TokenParser in turn calls back into parse for sub-selects.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.SelectList;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.search.SearchParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SelectParser extends CqnParser {

	private SelectParser(String json) {
		super(getDocumentContext(json));
	}

	public static SelectParser of(String cqn) {
		return new SelectParser(cqn);
	}

	public static Select<StructuredTypeImpl> parse(String cqn) {
		return of(cqn).parse();
	}

	/**
	 * Each clause reader returns an empty list, false or null when its key is missing, so only the
	 * from clause has to be present.
	 */
	public Select<StructuredTypeImpl> parse() {
		return SelectBuilder.from(from())
				.distinct(distinct())
				.count(count())
				.columns(columns())
				.excluding(excluding())
				.where(where())
				.search(search())
				.orderBy(orderBy())
				.limit(limit((JsonNode) cqn.read("$.SELECT.limit")))
				.having(having())
				.groupBy(groupBy())
				.lockSelectedRows(rowLock());
	}

	protected CqnSource from() {
		return TokenParser.source((JsonNode) cqn.read("$.SELECT.from"));
	}

	/**
	 * Group-by entries are parsed as plain select-list values, so an alias given with "as" is
	 * kept.
	 */
	private List<CqnSelectListItem> groupBy() {
		ArrayNode arrayNode = cqn.read("$.SELECT.groupBy");
		List<CqnSelectListItem> tokens = Lists.newArrayList();
		if (arrayNode != null) {
			for (JsonNode node : arrayNode) {
				tokens.add(selectListValue(node));
			}
		}
		return tokens;
	}

	/**
	 * Shared by the top-level limit and by expand columns. A null node means no limit. Given
	 * {"rows":{"val":10},"offset":{"val":20}}, both values are parsed as CQN values and produce
	 * rows 10 with offset 20. An offset without rows is rejected.
	 */
	private CqnLimit limit(JsonNode limitNode) {
		if (limitNode == null) {
			return null;
		}
		if (!limitNode.has("rows")) {
			throw new CqnSyntaxException("Unsupported limit syntax, 'rows' is mandatory");
		}
		CqnValue limit = TokenParser.parseValue(limitNode.get("rows"));
		LimitBuilder limitBuilder = LimitBuilder.rows(limit);
		if (limitNode.has("offset")) {
			CqnValue offset = TokenParser.parseValue(limitNode.get("offset"));
			limitBuilder.offset(offset);
		}
		return limitBuilder.build();
	}

	private boolean distinct() {
		return readBoolean("$.SELECT.distinct");
	}

	private boolean count() {
		return readBoolean("$.SELECT.count");
	}

	/**
	 * A missing key counts as false. Any other node is converted with Jackson's asBoolean.
	 */
	private boolean readBoolean(String path) {
		JsonNode node = cqn.read(path);
		try {
			if (node == null) {
				return false;
			}

			return node.asBoolean();
		} catch (IllegalArgumentException e) {
			throw new CqnSyntaxException("Unsupported distinct syntax '" + node.toString() + "'", e);
		}
	}

	private List<CqnSortSpecification> orderBy() {
		return orderBy((ArrayNode) cqn.read("$.SELECT.orderBy"));
	}

	/**
	 * Static so that createSelectList can reuse it for an expand's own orderBy array. The optional
	 * "sort" text is handed unchanged to SortSpecBuilder.order.
	 */
	private static List<CqnSortSpecification> orderBy(ArrayNode arrayNode) {
		List<CqnSortSpecification> orderBy = new ArrayList<>();
		if (arrayNode != null) {
			for (JsonNode node : arrayNode) {
				CqnSelectListValue item = selectListValue(node);
				SortSpecBuilder sortSpec = new SortSpecBuilder(item);
				if (node.has("sort")) {
					sortSpec.order(node.get("sort").asText());
				}
				orderBy.add(sortSpec.build());
			}
		}
		return orderBy;
	}

	private Stream<CqnSelectListItem> columns() {
		ArrayNode cols = (ArrayNode) cqn.read("$.SELECT.columns");
		if (cols == null) {
			return Stream.empty();
		}
		return StreamSupport.stream(cols.spliterator(), false).map(this::createSelectListItem);
	}

	/**
	 * The order of the checks matters. A ref carrying "inline" wins over one carrying "expand". A
	 * ref with neither falls through to a plain element value. Only a JSON string "*" becomes the
	 * star item.
	 */
	private CqnSelectListItem createSelectListItem(JsonNode node) {
		if (node.has("ref")) {
			if (node.has("inline")) {
				return createSelectList(SelectList.Type.INLINE, node);
			} else if (node.has("expand")) {
				return createSelectList(SelectList.Type.EXPAND, node);
			}
		}

		if (node.getNodeType() == JsonNodeType.STRING && "*".equals(node.asText())) {
			return CQL.star();
		}

		return selectListValue(node);
	}

	/**
	 * The nested array is read under the type's string form as its key. A single "*" entry selects
	 * everything. Other entries recurse through createSelectListItem, so an expand can contain
	 * further inline or expand columns.
	 */
	private SelectList createSelectList(SelectList.Type type, JsonNode node) {
		CqnStructuredTypeRef prefix = TokenParser.ref(node);
		SelectList selectList = SelectList.create(prefix, type);

		ArrayNode inlineArrayNode = (ArrayNode) node.get(type.toString());

		if (inlineArrayNode.size() == 1 && inlineArrayNode.get(0).asText().equals("*")) {
			selectList.all();
		} else {
			for (JsonNode sli : inlineArrayNode) {
				CqnSelectListItem selectListItem = createSelectListItem(sli);
				selectList.items(selectListItem);
			}
		}

		// Only expands take their own limit and ordering. The limit is passed on as the top and
		// skip values of the parsed CqnLimit.
		if (type == SelectList.Type.EXPAND) {
			CqnLimit limit = limit(node.get("limit"));
			if (limit != null) {
				((ExpandBuilder) selectList).limit(limit.top(), limit.skip());
			}

			if (node.has("orderBy")) {
				List<CqnSortSpecification> order = orderBy((ArrayNode) node.get("orderBy"));
				((ExpandBuilder) selectList).orderBy(order);
			}
		}

		return selectList;
	}

	/**
	 * Parses the node as a value and attaches the optional "as" alias.
	 */
	private static CqnSelectListValue selectListValue(JsonNode node) {
		SelectListValueBuilder builder = SelectListValueBuilder
				.select(TokenParser.parseValue(node));

		JsonNode alias = node.get("as");
		if (alias != null) {
			builder.as(alias.asText());
		}

		return builder.build();
	}

	/**
	 * Each excluded element is taken as its JSON text.
	 */
	private List<String> excluding() {
		ArrayNode arrayNode = (ArrayNode) cqn.read("$.SELECT.excluding");
		List<String> tokens = Lists.newArrayList();
		if (arrayNode != null) {
			for (JsonNode node : arrayNode) {
				tokens.add(node.asText());
			}
		}
		return tokens;
	}

	private CqnPredicate where() {
		JsonNode where = cqn.read("$.SELECT.where");
		return ExpressionParser.parsePredicate(where);
	}

	private CqnPredicate having() {
		JsonNode having = cqn.read("$.SELECT.having");
		return ExpressionParser.parsePredicate(having);
	}

	private CqnPredicate search() {
		JsonNode search = cqn.read("$.SELECT.search");
		CqnPredicate predicate = ExpressionParser.parsePredicate(search);
		// The parsed predicate's tokens are rebuilt by SearchParser. A missing search stays null.
		return predicate != null ? new SearchParser().parse(predicate.tokens()) : predicate;
	}

	/**
	 * Returns null when there is no forUpdate key. A forUpdate object without "wait" gives a lock
	 * with no timeout. Otherwise "wait" is read as an int timeout.
	 */
	private CqnLock rowLock() {
		JsonNode forUpdate = cqn.read("$.SELECT.forUpdate");
		LockImpl lock = null;
		if (forUpdate != null) {
			lock = new LockImpl();
			if (forUpdate.has("wait")) {
				return lock.timeout(forUpdate.get("wait").asInt());
			}
		}
		return lock;
	}
}
