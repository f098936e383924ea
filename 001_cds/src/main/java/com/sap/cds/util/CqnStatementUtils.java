/*
 * Inspects and rewrites CQN statements against a CDS model. It adds missing key columns, turns key
 * values from update data into a where predicate, builds count queries, replaces star and inline
 * columns with concrete ones, and derives the structured row type of a select. The rowType
 * overloads recurse from the select source down through each item kind (star, value, select list),
 * copying element builders from the model and nesting types for expands. ExpandToOneResolver is a
 * CqnModifier used with CQL.copy; it turns expands along to-one paths into inline columns and
 * reuses resolveStar and resolveVirtualElements on the expanded items. ensureKeysAreSelected,
 * extractTargetFilter and moveKeyValuesToWhere change the given statement or its data in place.
 */
package com.sap.cds.util;

import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.impl.CdsArrayedTypeBuilder;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods to work with CQNs.
 */
public class CqnStatementUtils {

	private CqnStatementUtils() {
	}

	/**
	 * Checks whether this {@link CqnSelect} is containing a {@link Expand
	 * navigation} for at least one association.
	 * 
	 * @param select {@link CqnSelect} containing columns specifications like
	 *               {@link CQL#get(String)}
	 * @return <code>true</code> if the elements selection contains at least one
	 *         explicit expand of association and <code>false</code> if not.
	 */
	public static boolean containsExpand(CqnSelect select) {
		return select.items().stream().anyMatch(i -> i instanceof Expand);
	}

	/**
	 * Yields only the value items whose value is an element reference, so function calls,
	 * literals, expands and stars are left out.
	 */
	public static Stream<CqnSelectListValue> selectedRefs(CqnSelect select) {
		return select.items().stream().filter(CqnSelectListItem::isValue).map(CqnSelectListItem::asValue)
				.filter(i -> i.value().isRef());
	}

	/**
	 * Makes sure that keys of type are selected. Takes all keys which are stored in
	 * the type and enriches the given query with select columns for the keys if not
	 * already exists.
	 * 
	 * @param rowType the entity which keys needs to be selected
	 * @param select  the query
	 */
	public static void ensureKeysAreSelected(CdsStructuredType rowType, CqnSelect select) {

		// The visitor below removes each name it finds already selected, so afterwards the list
		// holds only the missing keys.
		List<String> keys = rowType.keyElements()
				.filter(k -> !k.getType().isAssociation())
				.filter(k -> !k.isVirtual())
				.map(CdsElement::getName)
				.collect(Collectors.toList());

		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnElementRef elementRef) {
				// Only single-segment refs count as selecting a key, so a path such as author.ID
				// does not satisfy a root key ID.
				if (!keys.isEmpty() && elementRef.segments().size() == 1) {
					keys.remove(elementRef.lastSegment());
				}
			}
		};
		// The remaining keys are both added as columns and passed to addExcluding; the statement
		// must be a SelectBuilder or the cast fails.
		select.items().forEach(c -> c.accept(visitor));
		((SelectBuilder) select).addColumns(keys).addExcluding(keys);
	}

	/**
	 * @param rowType       the type on which the update is executed
	 * @param update        the update
	 * @param useParameters if <code>true</code>, the keys of the update as part of
	 *                      the statement's data will not be copied into the
	 *                      predicate but be placed as named parameter values
	 *                      instead
	 */
	public static CqnPredicate extractTargetFilter(CdsStructuredType rowType, CqnUpdate update, boolean useParameters) {
		// An existing where is kept and combined with the key predicates by ExpressionImpl.join.
		List<CqnPredicate> predicates = new ArrayList<>();

		update.where().ifPresent(predicates::add);

		Set<String> keys = CdsModelUtils.keyNames(rowType);
		// Each key that the update data sets becomes key = value, or key = a named parameter of
		// the same name; e.g. data {ID: 5, title: "x"} with key ID yields ID = 5 (or ID = :ID),
		// and the entries keep only {title: "x"}.
		update.elements().filter(keys::contains)
				.map(key -> CQL.get(key).eq(useParameters ? CQL.param(key) : update.data().get(key)))
				.forEach(predicates::add);

		// remove all key elements from the data
		update.entries().forEach(data -> keys.forEach(data::remove));

		return ExpressionImpl.join(predicates);
	}

	/**
	 * @param <S>       generic type of the CQN which is needs to be updated
	 * @param rowType   the entity type
	 * @param statement the CQN statement which will be updated
	 * @return the updated CQN
	 */
	public static <S extends CqnStatement> S resolveKeyPlaceholder(CdsStructuredType rowType, S statement) {
		// Returns a copy in which every one-segment ref named $key is renamed to the entity's
		// single key, e.g. $key = 5 becomes ID = 5. Only a statement that uses the placeholder
		// fails on an entity with zero or several keys.
		return CQL.copy(statement, new CqnModifier() {

			@Override
			public Value<?> ref(ElementRef<?> ref) {
				if (isKeyPlaceholder(ref)) {
					boolean singleKey = rowType.keyElements().count() == 1;
					if (!singleKey) {
						throw new CqnValidationException(
								"The entity " + rowType + " must have a single key to be filtered with 'byId'");
					}

					CdsElement key = rowType.keyElements().findFirst().get();
					String keyName = key.getName();
					// The ref's root segment is renamed in place and the same ref object is
					// returned to the copy.
					ref.rootSegment().id(keyName);
				}

				return ref;
			}

			private boolean isKeyPlaceholder(CqnElementRef ref) {
				return ref.segments().size() == 1 && "$key".equals(ref.firstSegment());
			}
		});
	}

	public static void moveKeyValuesToWhere(CdsStructuredType rowType, CqnUpdate update) {
		// Parameters are used, so the key values leave the entries and appear as key = :key. The
		// new where replaces the old one, which the filter already contains.
		CqnPredicate filter = extractTargetFilter(rowType, update, true);
		((Update) update).where(filter);
	}

	/**
	 * Counts the rows of the update's target that match its where, using the same Count.ALL column
	 * as the other count queries.
	 */
	public static CqnSelect countAllQuery(CqnUpdate update) {
		Select<?> select = countAll(update);
		update.where().ifPresent(select::where);
		return select;
	}

	/**
	 * The inner select repeats source, where, search, group by and having but not order by or
	 * limit, so the count covers all matching rows and not only one page.
	 */
	public static CqnSelect inlineCountQuery(CqnSelect select) {
		CqnStructuredTypeRef ref = select.ref();

		Select<?> inner = Select.from(ref);
		// With distinct, the original columns are kept so that duplicate rows collapse before
		// counting. Without it, the constant column one per row is enough.
		if (select.isDistinct()) {
			inner.columns(select.items());
			inner.distinct();
		} else {
			inner.columns(CQL.plain("1").as("one"));
		}
		select.where().ifPresent(inner::where);
		select.search().ifPresent(inner::search);
		inner.groupBy(select.groupBy());
		select.having().ifPresent(inner::having);

		// The outer select counts the rows produced by the inner one.
		CqnSelect outer = Select.from(inner).columns(Count.ALL);
		return outer;
	}

	private static Select<?> countAll(CqnStatement statement) {
		CqnStructuredTypeRef ref = statement.ref();
		Select<?> select = Select.from(ref);
		select.columns(Count.ALL);
		return select;
	}

	/**
	 * ALL is the shared COUNT(*) item, typed Long and named count, that countAll and
	 * inlineCountQuery select.
	 */
	public static interface Count {
		public static final CqnSelectListItem ALL = CQL.func("COUNT", CQL.plain("*")).type(Long.class).as("count");

		public long getCount();
	}

	/**
	 * When the list is null, empty or holds any star, returns a new list: concrete non-association
	 * element names minus excluding, then the non-star items in order. Otherwise the same instance
	 * is returned, and callers test identity to see a change. E.g. [*, price*2 as p] on Book(ID,
	 * title, author) with excluding [title] gives [ID, p].
	 */
	public static List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items, Collection<String> excluding,
			CdsStructuredType rowType) {
		boolean select_star = containsSelectStar(items);
		if (select_star) {
			// replace * by concrete elements
			Stream<CdsElement> elements = rowType.concreteNonAssociationElements();
			List<CqnSelectListItem> resolved =
					elements.map(CdsElement::getName).filter(n -> !excluding.contains(n))
							.map(n -> SelectListValueBuilder.select(n).build()).collect(Collectors.toList());
			if (items != null) {
				items.stream().filter(sli -> !sli.isStar()).forEach(resolved::add);
			}
			return resolved;
		}
		return items;
	}

	public static CqnSelect resolveStar(CqnSelect select, CdsStructuredType rowType) {
		List<CqnSelectListItem> items = select.items();
		List<CqnSelectListItem> resolved = resolveStar(items, select.excluding(), rowType);
		// Identity comparison: the statement is copied only when resolution produced a new list.
		if (items != resolved) {
			return SelectBuilder.copy(select).columns(resolved);
		}
		return select;
	}

	/**
	 * Unlike containsSelectStar, a star mixed with other columns does not count here; only null,
	 * empty or exactly one star does.
	 */
	public static boolean isSelectStar(List<CqnSelectListItem> columns) {
		if (columns == null || columns.isEmpty()) {
			return true;
		}
		return columns.size() == 1 && columns.get(0).isStar();
	}

	public static CdsStructuredType targetType(CdsModel model, CqnSelect select) {
		return rowType(model, select.from());
	}

	/**
	 * A subquery source is typed by its own projection, while a ref source yields the model entity
	 * unchanged.
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSource source) {
		if (source.isSelect()) {
			return rowType(model, source.asSelect());
		} else {
			CqnStructuredTypeRef ref = source.asRef();
			return CdsModelUtils.entity(model, ref);
		}
	}

	/**
	 * The run-time type of the returned result set. If no (properly) explicit
	 * projects are specified, the underlying type is returned. E.g.
	 *
	 * <pre>
	 * SELECT * FROM Employee
	 * 	-> returns Employee
	 * SELECT firstName FROM Employee
	 * 	-> returns an anonymous structured type with a single element firstName of type String
	 * </pre>
	 *
	 * @param model the model to get types from
	 * @param query the query selection on one of the tables from the model
	 * @return the run-time type
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSelect query) {
		CdsStructuredType targetType;

		CqnSource source = query.from();
		if (source.isRef()) {
			// With all columns and nothing excluded, the model entity itself is returned instead
			// of a derived anonymous type.
			if (isSelectStar(query.items()) && query.excluding().isEmpty()) {
				// shortcut
				return CdsModelUtils.entity(model, source.asRef());
			}
			targetType = CdsModelUtils.entity(model, source.asRef());
		} else if (source.isSelect()) {
			// The nested select is typed first, and its derived type becomes the target for the
			// outer columns.
			targetType = rowType(model, source.asSelect());
		} else {
			throw new UnsupportedOperationException("Joins are not supported");
		}

		// A star, or no columns, stands for the type's elements less the excluded ones.
		return rowType(targetType, resolveStar(query.items(), query.excluding(), targetType), query.excluding()).build();
	}

	/**
	 * Builds an anonymous type with no annotations and an empty name. Value items whose display
	 * name is excluded are dropped, other item kinds are kept, and each item adds zero or more
	 * elements.
	 */
	private static CdsStructuredTypeBuilder<?> rowType(CdsStructuredType targetType, List<CqnSelectListItem> items,
			Collection<String> excluding) {
		CdsStructuredTypeBuilder<?> structBuilder = new CdsStructuredTypeBuilder<>(
				Collections.emptyList(), "");
		List<CdsElementBuilder<?>> elements = items.stream()
				.filter(i -> !i.isValue() || !excluding.contains(i.asValue().displayName()))
				.flatMap(i -> elements(targetType, i))
				.collect(Collectors.toList());
		structBuilder.addElements(elements);
		return structBuilder;
	}

	/**
	 * A star copies the concrete non-association elements, a value adds one element, and a select
	 * list is handled as inline or expand.
	 */
	private static Stream<CdsElementBuilder<?>> elements(CdsStructuredType type, CqnSelectListItem sli) {
		if (sli.isStar()) {
			return type.concreteNonAssociationElements().map(CdsElementBuilder::copy);
		} else if (sli.isValue()) {
			return slvElements(type, sli.asValue());
		} else if (sli.isSelectList()) {
			return selectListElements(type, sli.asSelectList());
		} else {
			throw new UnsupportedOperationException("Unsupported item type " + sli);
		}
	}

	private static Stream<CdsElementBuilder<?>> selectListElements(CdsStructuredType root, CqnSelectList selectList) {

		List<? extends CqnReference.Segment> refSegments = selectList.ref().segments();
		// A select list whose path starts with * contributes no element.
		if (refSegments.get(0).id().equals("*")) {
			return Stream.empty();
		}

		CdsStructuredType target = CdsModelUtils.target(root, refSegments);

		// Inline items are typed against the path's target and flattened into the current level.
		// An expand adds one element named after the last segment: a nested structure for a to-one
		// path, an array of it otherwise. E.g. author{name} gives author: {name} and books{title}
		// gives books: [{title}].
		if (selectList.isInline()) {
			return selectList.items().stream().flatMap(i -> elements(target, i));
		} else if (selectList.isExpand()) {
			CdsStructuredTypeBuilder<?> typeBuilder = rowType(target, selectList.items(), Collections.emptyList());
			CdsType type = isToOnePath(root, refSegments) ? typeBuilder.build()
					: CdsArrayedTypeBuilder.arrayedType(typeBuilder);
			return Stream.of(CdsElementBuilder.element(selectList.ref().lastSegment()).type(type));
		} else {
			throw new UnsupportedOperationException("Unsupported select list type: " + selectList);
		}
	}

	private static Stream<CdsElementBuilder<?>> slvElements(CdsStructuredType root, CqnSelectListValue slv) {
		String displayName = slv.displayName();
		CqnValue val = slv.value();

		final CdsElementBuilder<?> builder;
		// A ref copies the model element and renames it to the display name. Any other value gets
		// a simple type from its declared type through CdsBaseType.cdsType, or the undefined type
		// when none is declared.
		if (val.isRef()) {
			CdsElement element = CdsModelUtils.element(root, val.asRef());
			builder = CdsElementBuilder.copy(element).name(displayName);
		} else {
			CdsSimpleType type = val.type().map(t -> CdsSimpleTypeBuilder.simpleType(CdsBaseType.cdsType(t)))
					.orElse(CdsSimpleTypeBuilder.undefinedType());
			builder = CdsElementBuilder.element(displayName).type(type);
		}
		// An alias is kept as a @cds.persistence.name annotation on the element.
		slv.alias().ifPresent(a -> builder.annotation(CdsAnnotatableImpl.CdsAnnotationImpl
				.annotation("@cds.persistence.name", a)));

		return Stream.of(builder);
	}

	private static boolean containsSelectStar(List<CqnSelectListItem> columns) {
		if (columns == null || columns.isEmpty()) {
			return true;
		}
		return columns.stream().anyMatch(CqnSelectListItem::isStar);
	}

	/**
	 * Each value ref to a virtual simple element is replaced by a literal of the type's default
	 * under the same display name, or dropped when there is no default. E.g. a virtual flag with
	 * default false becomes false as flag. The input list is returned unchanged when no such ref
	 * exists.
	 */
	private static List<CqnSelectListItem> resolveVirtualElements(List<CqnSelectListItem> items,
			CdsStructuredType target) {
		boolean changed = false;

		List<CqnSelectListItem> slis = new ArrayList<>(items.size());
		for (CqnSelectListItem sli : items) {
			if (sli.isValue()) {
				CqnSelectListValue slv = sli.asValue();
				CqnValue value = slv.value();
				if (value.isRef()) {
					CdsElement element = CdsModelUtils.element(target, value.asRef());
					if (element.isVirtual() && element.getType().isSimple()) {
						changed = true;

						CdsSimpleType type = element.getType();
						Optional<Object> defaultValue = type.defaultValue();
						if (!defaultValue.isPresent()) {
							// Skips the add, so a virtual element without a default disappears
							// from the columns.
							continue;
						}

						sli = LiteralImpl.literal(defaultValue.get()).as(slv.displayName());
					}
				}
			}
			slis.add(sli);

		}

		return changed ? slis : items;
	}

	public static CqnSelect resolveVirtualElements(CqnSelect select, CdsStructuredType root) {
		List<CqnSelectListItem> items = select.items();
		List<CqnSelectListItem> slis = resolveVirtualElements(items, root);
		return items == slis ? select : Select.copy(select).columns(slis);
	}

	/**
	 * Each item unfolds itself, with the resolver as the callback that names the concrete
	 * non-association elements reached through a prefix path.
	 */
	public static CqnSelect unfoldInline(CqnSelect select, CdsStructuredType root) {
		AllElementsResolver resolver = new AllElementsResolver(root);
		Stream<CqnSelectListItem> unfolded = select.items().stream()
				.flatMap(c -> c.unfold(resolver::mapPrefixToAllElements));
		return SelectBuilder.copy(select).columns(unfolded);
	}

	public static CqnSelect resolveToOneExpands(CqnSelect select, CdsStructuredType target) {
		// The null prefix marks the top level, so the resolved aliases start with the association
		// name.
		return CQL.copy(select, new ExpandToOneResolver(target, null));
	}

	private static class AllElementsResolver {
		private CdsStructuredType rowType;

		AllElementsResolver(CdsStructuredType rowType) {
			this.rowType = rowType;
		}

		/**
		 * Follows the prefix one association at a time; an empty prefix yields the root type's
		 * elements.
		 */
		private Stream<String> mapPrefixToAllElements(List<? extends CqnReference.Segment> prefix) {
			CdsStructuredType currentEntity = rowType;

			for (CqnReference.Segment seg : prefix) {
				currentEntity = currentEntity.getTargetOf(seg.id());
			}

			return currentEntity.concreteNonAssociationElements().map(CdsElement::getName);
		}
	}

	/**
	 * Returns <code>true</code> for all path expression whose navigation reflects a
	 * (composition of) to-one relation(s). <br>
	 * Note, that non-to-one relations may still lead to a single entity which are
	 * not accounted for ("ref: [{id:assoc1}] is considered a non-to-one path,
	 * although it might lead to a single entity).
	 * 
	 * @param rowType  the entity's root type
	 * @param segments the segments of the path
	 * @return true, if the segments points to entities of to-one relation
	 */
	public static boolean isToOnePath(CdsStructuredType rowType, List<? extends CqnReference.Segment> segments) {
		// An empty segment list counts as to-one. The walk stops at the first segment that is not
		// single-valued.
		CdsStructuredType rt = rowType;
		for (CqnReference.Segment seg : segments) {
			String assoc = seg.id();
			if (!CdsModelUtils.isSingleValued(rt.getElement(assoc).getType())) {
				return false;
			}
			rt = rt.getTargetOf(assoc);
		}
		return true;
	}

	/**
	 * rowType is the type the expand paths start from. prefix is the dotted alias path of the
	 * enclosing resolved expands, or null at the top.
	 */
	private static final class ExpandToOneResolver implements CqnModifier {
		private final CdsStructuredType rowType;
		private final String prefix;

		private ExpandToOneResolver(CdsStructuredType rowType, String prefix) {
			this.rowType = rowType;
			this.prefix = prefix;
		}

		@Override
		public CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
				List<CqnSortSpecification> orderBy, CqnLimit limit) {
			// Rewrites only when the path is not *, every step is to-one and every item qualifies
			// under selectsRefsOnly. Otherwise the default CqnModifier handling applies.
			if (!"*".equals(ref.firstSegment()) && isToOnePath(rowType, ref.segments())) {
				CdsElement assoc = CdsModelUtils.element(rowType, ref.segments());
				CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();
				if (selectsRefsOnly(target, items)) {
					return resolveToOneExpand(assoc, ref, items);
				}
			}
			return CqnModifier.super.expand(ref, items, orderBy, limit);
		}

		private boolean selectsRefsOnly(CdsStructuredType target, List<CqnSelectListItem> items) {
			return items.stream().allMatch(i -> isConcreteRef(target, i));
		}

		/**
		 * Non-value items do not qualify. A ref to a virtual simple element qualifies only when it
		 * has no default. Any other ref qualifies, and a non-ref value qualifies when it contains
		 * at least one element ref, so a plain literal blocks the rewrite.
		 */
		private boolean isConcreteRef(CdsStructuredType target, CqnSelectListItem i) {
			if (!i.isValue()) {
				return false;
			}

			CqnSelectListValue slv = i.asValue();

			CqnValue value = slv.value();
			if (value.isRef()) {
				CdsElement element = CdsModelUtils.element(target, value.asRef());
				if (element.isVirtual() && element.getType().isSimple()) {
					CdsSimpleType type = element.getType();
					return !type.defaultValue().isPresent();
				}
				return true;
			}

			return usesRef(value);
		}

		private boolean usesRef(CqnValue value) {
			// AtomicBoolean serves as a mutable flag that the anonymous visitor can set; any
			// element ref anywhere in the value sets it.
			AtomicBoolean usesRef = new AtomicBoolean(false);
			value.accept(new CqnVisitor() {
				@Override
				public void visit(CqnElementRef elementRef) {
					usesRef.set(true);
				}
			});
			return usesRef.get();
		}

		/**
		 * Stars and virtual elements are resolved against the association target first. Then each
		 * column gets an alias of prefix, association name and its own name, e.g. author{name}
		 * becomes inline author{name as author.name}. Refs inside expressions are prefixed with
		 * the path, since only plain refs are resolved relative to the inline path.
		 */
		private CqnSelectListItem resolveToOneExpand(CdsElement assoc, StructuredTypeRef ref,
				List<CqnSelectListItem> items) {
			CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();
			String refPath = ref.segments().stream().map(CqnReference.Segment::id).collect(Collectors.joining("."));
			items = resolveStar(items, Collections.emptyList(), target);
			items = resolveVirtualElements(items, target);
			items = ExpressionVisitor.copy(items, new CqnModifier() {
				@Override
				public CqnSelectListItem selectListItem(Value<?> value, String alias) {
					if (value.isExpression()) {
						value = ExpressionVisitor.copy(value, new CqnModifier() {
							@Override
							public Value<?> ref(ElementRef<?> ref) {
								List<RefSegment> segments = new ArrayList<>(ref.segments());
								segments.addAll(0, CQL.get(prefix(refPath)).segments());
								return CQL.get(segments);
							}
						});
					}

					String name = alias != null ? alias : value.asRef().lastSegment();
					return value.as(prefix(assoc.getName()) + "." + name);
				}

				private String prefix(String name) {
					return prefix != null ? prefix + "." + name : name;
				}

				@Override
				public CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
						List<CqnSortSpecification> orderBy, CqnLimit limit) {
					// Nested expands are handled by a new resolver on the target, with the
					// association name as prefix, so author{address{city}} yields the alias
					// author.address.city.
					return new ExpandToOneResolver(target, assoc.getName()).expand(ref, items, orderBy, limit);
				}
			});
			return CQL.to(ref.segments()).inline(items);
		}
	}

	/**
	 * True only for a value item that references an element carrying a Core.MediaType annotation.
	 */
	public static boolean isMediaType(CdsStructuredType type, CqnSelectListItem sli) {
		if (!sli.isValue()) {
			return false;
		}

		CqnValue value = sli.asValue().value();
		if (!value.isRef()) {
			return false;
		}

		CqnElementRef ref = value.asRef();
		CdsElement element = CdsModelUtils.element(type, ref);
		return element.findAnnotation("Core.MediaType").isPresent();
	}
}
