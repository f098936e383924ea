/*
 * Static helpers that resolve CQN reference paths against the CDS reflection model and answer
 * questions about keys and associations. The path walkers start at a root type or entity and
 * follow each segment with getTargetOf; several of them treat a leading segment equal to the
 * root's qualified name as naming the root itself. Key resolution flattens association keys into
 * foreign-key style names joined with underscores. isReverseAssociation combines a to-many check
 * with a visit over the on-condition that strikes out source keys.
 */
package com.sap.cds.util;

import com.sap.cds.CdsException;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsModelUtils  {

	private CdsModelUtils() {}

	public static boolean isSingleValued(CdsType associationElement) {
		// Compares the target's maximum cardinality with the string "1"; "*" or any other value
		// gives false.
		return associationElement.as(CdsAssociationType.class).getCardinality().getTargetMax().equals("1");
	}

	public static Set<String> targetKeys(CdsElement association) {
		CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
		return resolveKeys(target).collect(Collectors.toSet());
	}

	public static Set<String> keyNames(CdsStructuredType entity) {
		return resolveKeys(entity).collect(Collectors.toSet());
	}

	/**
	 * Virtual keys are skipped; each remaining key contributes one or more names through the
	 * element overload.
	 */
	private static Stream<String> resolveKeys(CdsStructuredType entity) {
		return entity.keyElements()
				.filter(k -> !k.isVirtual())
				.flatMap(CdsModelUtils::resolveKeys);
	}

	private static Stream<String> resolveKeys(CdsElement element) {
		// Association keys are resolved on the target and prefixed: key author to a target keyed
		// by ID gives "author_ID", and a target keyed by another association nests further, as in
		// "a_b_ID".
		if (element.getType().isAssociation())
			return resolveKeys(element.getType().as(CdsAssociationType.class).getTarget())
					.map(k -> element.getName() + "_" + k);
		else
			return Stream.of(element.getName());
	}

	public static CdsElement element(CdsStructuredType root, CqnElementRef ref) {
		return element(root, ref.segments());
	}

	/**
	 * Inner segments move along associations; the last one is looked up as an element of the type
	 * reached.
	 */
	public static CdsElement element(CdsStructuredType root, List<? extends CqnReference.Segment> segments) {
		CdsStructuredType entity = root;
		Iterator<? extends CqnReference.Segment> iter = segments.iterator();
		boolean firstSegment = true;
		while (iter.hasNext()) {
			CqnReference.Segment segment = iter.next();
			// Only the first segment may name the root: for root "my.Books" and [my.Books, author,
			// name], the first is skipped, author is followed to its target and that target's
			// element name is returned.
			if (firstSegment && segment.id().equals(root.getQualifiedName())) {
				firstSegment = false;
			} else if (! iter.hasNext()) {
				// leaf
				return entity.getElement(segment.id());
			} else {
				// inner path
				entity = entity.getTargetOf(segment.id());
				firstSegment = false;
			}
		}
		// Reached when the segments are empty or consist only of the root's name.
		throw new CdsException("Cannot find element " + segments + " of entity " + root);
	}

	public static boolean isContextElementRef(CqnElementRef ref) {
		// Only the first segment is checked, so any reference starting with $now, $at or $user
		// counts, whatever follows.
		switch(ref.firstSegment()) {
		// system context
		case "$now":
		case "$at":
		case "$user":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Unlike the root-based overload, the first segment is always looked up as an entity in the
	 * model and never skipped; one entity per segment, an empty list for no segments.
	 */
	public static List<CdsEntity> entities(CdsModel model, List<? extends CqnReference.Segment> segments) {
		List<CdsEntity> entities = new ArrayList<>(segments.size());
		Iterator<? extends CqnReference.Segment> iter = segments.iterator();
		if (iter.hasNext()) {
			CdsEntity e = model.getEntity(iter.next().id());
			entities.add(e);
			while (iter.hasNext()) {
				e = e.getTargetOf(iter.next().id());
				entities.add(e);
			}
		}
		return entities;
	}

	public static List<CdsEntity> entities(CdsEntity root, List<? extends CqnReference.Segment> segments) {
		// Starts with root, so [author] from Books gives [Books, Authors], and [Books, author]
		// gives the same because the leading root name adds no entry.
		LinkedList<CdsEntity> entities = new LinkedList<>();
		entities.add(root);
		boolean firstSegment = true;
		for (CqnReference.Segment seg : segments) {
			if (firstSegment && root.getQualifiedName().equals(seg.id())) {
				// fully qualified name
			} else {
				entities.add(entities.getLast().getTargetOf(seg.id()));
				firstSegment = false;
			}
		}
		return entities;
	}

	public static CdsEntity entity(CdsEntity root, List<? extends CqnReference.Segment> segments) {
		// The cast holds because the root-based entities overload builds a LinkedList; when only
		// the root is named, the root itself is returned.
		return ((LinkedList<CdsEntity>) entities(root, segments)).getLast();
	}

	/**
	 * No root-name skipping here: every segment, including the first, is followed as an
	 * association.
	 */
	public static CdsStructuredType target(CdsStructuredType root, List<? extends CqnReference.Segment> segments) {
		CdsStructuredType target = root;
		for (CqnReference.Segment seg : segments) {
			target = target.getTargetOf(seg.id());
		}
		return target;
	}

	public static CdsEntity entity(CdsModel model, List<? extends CqnReference.Segment> segments) {
		// get(0) throws on an empty list; the first segment selects the entity and is then skipped
		// by entity(CdsEntity, ...) when it equals that entity's qualified name.
		CdsEntity entity = model.getEntity(segments.get(0).id());
		return entity(entity, segments);
	}

	public static CdsEntity entity(CdsModel model, CqnStructuredTypeRef ref) {
		CdsEntity entity = model.getEntity(ref.firstSegment());
		return entity(entity, ref.segments());
	}

	public static boolean isReverseAssociation(CdsElement assoc) {
		CdsAssociationType association = assoc.getType();
		// Any to-many association counts as reverse; a to-one association counts only if its
		// on-condition covers all source keys.
		if(association.getCardinality().getTargetMax().equalsIgnoreCase("*"))
			return true;

		return referencesAllKeysOfSource(assoc);
	}

	private static boolean referencesAllKeysOfSource(CdsElement assoc) {

		CdsAssociationType association = assoc.getType();
		Optional<CqnPredicate> onCond = association.onCondition();

		if (!onCond.isPresent())
			return false;

		// TODO 1. also check foreign keys of to-one association
		// TODO 2. check also that target is not anonymous (= not deep association)
		// TODO 3. just check that the association refers to "$self"

		// initalize the key set of the source (containing name of all elements belonging to primary key)
		Set<String> sourceKeys = keyNames(assoc.getDeclaringType());
		// Flattened source key names, e.g. {ID, version}; an on-condition referring only to ID
		// leaves {version}, so the result is false.
		CqnVisitor visitor = new CqnVisitor() {

			@Override
			public void visit(CqnElementRef ref) {
				// $self covers every key at once; a single-segment reference removes the key of
				// that name, and multi-segment references such as target-side paths leave the set
				// unchanged.
				if (ref.lastSegment().equals("$self"))
					// if one element references $self, that means that every
					// foreign key references every primary key in the source
					sourceKeys.clear();
				else if (ref.segments().size() == 1)
					sourceKeys.remove(ref.lastSegment());
			}
		};

		// Algorithm: Perform a visit over the condition expression and remove keys
		// from local context set (sourceKeys) that are referred to by a foreign
		// key element reference
		onCond.get().accept(visitor);

		// if the source Set is empty, we have an association to all keys
		return sourceKeys.isEmpty();
	}
}
