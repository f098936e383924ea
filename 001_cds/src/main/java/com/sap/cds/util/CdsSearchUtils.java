/*
 * Works out which element paths of a structured type are searchable and turns them into
 * ElementRefs. Paths come from cds.search annotations on the type, whose name after the prefix is
 * split at dots, and from elements annotated Search.defaultSearchElement or Search.cascade.
 * Included non-association paths are collected first, with every string element as fallback when
 * none are; association paths are then expanded into their targets' searchable paths, and excluded
 * paths are removed last. One instance is made per type visited, and all of them share the
 * typesOnPath set that stops recursion at types already on the current path.
 */
package com.sap.cds.util;

import com.google.common.collect.Streams;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsSearchUtils {

	private static final String DEFAULT_SEARCH_ELEMENT = "Search.defaultSearchElement";
	private static final String CDS_SEARCH = "cds.search";
	@Deprecated
	private static final String SEARCH_CASCADE = "Search.cascade";
	private static final boolean INCLUDE = true;
	private static final boolean EXCLUDE = false;
	/**
	 * The type whose elements and annotations this instance reads; all paths it builds are
	 * relative to it.
	 */
	private final CdsStructuredType targetType;
	/**
	 * The qualified names of the types on the path from the searched type to this one.
	 */
	private final Set<String> typesOnPath;

	private CdsSearchUtils(CdsStructuredType targetType, Set<String> typesOnPath) {
		this.targetType = targetType;
		this.typesOnPath = typesOnPath;
	}

	public static Collection<ElementRef<?>> searchableElementRefs(CdsStructuredType targetType) {
		// Seeded with the searched type's own name so that an association leading back to it adds
		// nothing; it must be mutable because expansion adds and removes names.
		Set<List<String>> segments = searchableSegments(targetType, new HashSet<>(Collections.singleton(targetType.getQualifiedName())));
		return segments.stream().map(CdsSearchUtils::ref).collect(Collectors.toList());
	}

	private static Set<List<String>> searchableSegments(CdsStructuredType targetType, Set<String> typesOnPath) {
		CdsSearchUtils utils = new CdsSearchUtils(targetType, typesOnPath);
		return utils.searchableRefs();
	}

	private Set<List<String>> searchableRefs() {
		Set<List<String>> refs = new HashSet<>();

		handleNonAssocElements(INCLUDE, refs::add);

		// The fallback applies only when no non-association path was included explicitly: an
		// unannotated entity with String elements title and descr yields [title] and [descr].
		if (refs.isEmpty())
			elementsOfTypeString().map(e -> segments(e)).forEach(refs::add);

		// Expansion runs before exclusion, so an annotation such as cds.search.author.name set to
		// false can also remove a path that expansion added.
		handleAssociations(refs);

		// remove non-assoc (path)x that have
		// Search.defaultSearchElement:false or are declared by
		// @cds.search.x : false

		handleNonAssocElements(EXCLUDE, refs::remove);

		return refs;
	}


	private void handleNonAssocElements(boolean include, Consumer<List<String>> action) {
		Stream<List<String>> cdsSearch = pathsDeclaredByCdsSearch(include);
		Stream<List<String>> defaultSearch = elements().filter(defaultSearchElement(include)).map(e -> segments(e));

		Streams.concat(cdsSearch, defaultSearch)
			.filter(s -> !isAssoc(s))
			.forEach(action);
	}

	private void handleAssociations(Set<List<String>> refs) {
		Stream<List<String>> cdsSearch = pathsDeclaredByCdsSearch(INCLUDE);
		Stream<List<String>> searchCascade = elements().filter(searchCascade(INCLUDE)).map(e -> segments(e));
		Streams.concat(cdsSearch, searchCascade)
		.filter(s -> isAssoc(s))
		.forEach(addSearchableRefsTo(refs));
	}

	private Consumer<List<String>> addSearchableRefsTo(Set<List<String>> refs) {
		// Each association path expands into its target's searchable paths, prefixed with it.
		// [author] plus [name] gives [author, name]. A target already on the path adds nothing,
		// so associations that lead back end there.
		return prefix -> {
			CdsEntity target = type(prefix).as(CdsAssociationType.class).getTarget();
			// add returns false when the target is already on the current path, which cuts cycles.
			if (typesOnPath.add(target.getQualifiedName())) {
				searchableSegments(target, typesOnPath).forEach(path -> {
					List<String> ref = new ArrayList<>(prefix);
					ref.addAll(path);
					refs.add(ref);
				});
				// Removed after the recursion so that sibling associations to the same target are
				// still expanded; only repeats along one path are cut.
				typesOnPath.remove(target.getQualifiedName());
			}
		};
	}

	private Stream<List<String>> pathsDeclaredByCdsSearch(boolean include) {
		return targetType.annotations()
				.filter(cdsSearch(include))
				.map(a -> segments(a));
	}

	private static Predicate<? super CdsAnnotation<?>> cdsSearch(boolean include) {
		// The value must equal the Boolean via equals, so a non-Boolean value matches neither
		// include nor exclude.
		return a -> a.getName().startsWith(CDS_SEARCH) && a.getValue().equals(include);
	}

	private static String path(CdsAnnotation<?> a) {
		String name = a.getName();
		// Drops the prefix and the dot after it: "cds.search.author.name" gives "author.name".
		return name.substring(CDS_SEARCH.length() + 1, name.length());
	}

	private static List<String> segments(CdsAnnotation<?> a) {
		return segments(path(a));
	}

	private Stream<CdsElement> elements() {
		return targetType.concreteElements();
	}

	private Stream<CdsElement> elementsOfTypeString() {
		return elements().filter(e -> e.getType().isSimpleType(CdsBaseType.STRING));
	}

	private CdsElement element(List<String> segments) {
		Iterator<String> iter = segments.iterator();
		CdsStructuredType current = targetType;
		CdsElement element;
		// Association segments move current to their target; the returned element is the last
		// segment's, which may itself be an association.
		do {
			String seg = iter.next();
			element = current.getElement(seg);
			boolean isAssoc = element.getType().isAssociation();
			if (isAssoc) {
				current = current.getTargetOf(seg);
			} else {
				if (iter.hasNext()) {
					throw new CdsException("Invalid path: " + segments);
				}
			}
		} while (iter.hasNext());

		return element;
	}

	private CdsType type(List<String> segments) {
		return element(segments).getType();
	}

	private boolean isAssoc(List<String> s) {
		return isAssoc(element(s));
	}

	private static boolean isAssoc(CdsElement e) {
		return e.getType().isAssociation();
	}

	private static Predicate<? super CdsElement> defaultSearchElement(boolean include) {
		return annotatedWith(DEFAULT_SEARCH_ELEMENT,include);
	}

	/**
	 * @deprecated: Use cds.search instead
	 */
	@Deprecated
	private static Predicate<? super CdsElement> searchCascade(boolean include) {
		return annotatedWith(SEARCH_CASCADE,include);
	}

	private static Predicate<? super CdsAnnotatable> annotatedWith(String annotationName, boolean include) {
		// A missing annotation matches neither include nor exclude.
		return t -> t.findAnnotation(annotationName)
			.filter(a -> a.getValue().equals(include))
			.isPresent();
	}

	private static ElementRef<?> ref(List<String> segments) {
		List<RefSegment> ids = new ArrayList<>();
		for (String id : segments) {
			ids.add(RefSegmentImpl.refSegment(id));
		}
		return ElementRefImpl.element(ids);
	}

	private static List<String> segments(CdsElement e) {
		return Collections.singletonList(e.getName());
	}

	private static List<String> segments(String path) {
		// Splits on literal dots, so "author.name" gives [author, name]; the list is fixed-size,
		// which is why addSearchableRefsTo copies the prefix into an ArrayList before appending.
		return Arrays.asList(path.split("\\."));
	}
}
