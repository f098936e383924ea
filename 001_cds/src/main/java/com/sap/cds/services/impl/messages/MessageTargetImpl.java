/*
 * Turns a message target into a prefix, an entity name and a list of reference segments. The
 * target comes either as a plain string or as an entity plus a path function. The public create
 * overloads turn the entity into a StructuredType, built as a CQL reference from a name or as a
 * proxy from a class. They then pass it to the private create, which applies the path function and
 * collects the resulting segments. It then finds the entity name with a visitor and drops the
 * leading segment when that segment repeats the entity name.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.services.messages.MessageTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Function;

public class MessageTargetImpl implements MessageTarget {
	private final String prefix;
	private final List<CqnReference.Segment> path;
	private final String entity;

	public static MessageTarget create(String target) {
		return new MessageTargetImpl(target, null, null);
	}

	public static MessageTarget create(String prefix, String entity, Function<StructuredType<?>, Object> path) {
		return create(prefix, CQL.to(entity), path);
	}

	public static <E extends StructuredType<E>> MessageTarget create(String prefix, Class<E> entity,
			Function<E, Object> path) {
		// The raw cast lets the typed path function be applied to the proxy as a generic
		// StructuredType.
		return create(prefix, StructuredTypeProxy.create(entity), (Function) path);
	}

	private static MessageTarget create(String prefix, StructuredType<?> entity,
			Function<StructuredType<?>, Object> path) {
		Object p = path.apply(entity);
		List<CqnReference.Segment> segments = new ArrayList<>();

		if (p instanceof StructuredType) {
			StructuredType<?> type = (StructuredType<?>) p;
			// A structured type reference ends at the type itself, so a placeholder element is
			// appended to get the full segment list and is then removed again below.
			segments.addAll(type.get("SKIP").segments());

			// Remove the trailing "SKIP" segment again
			segments.remove(segments.size() - 1);
		} else if (p instanceof ElementRef) {
			segments.addAll(((ElementRef) p).segments());

		} else {
			// Any other result, including null, yields no target at all.
			return null;
		}

		Stack<String> entityName = new Stack<>();
		// The visitor pushes the first segment of every structured type reference it meets, and
		// the last one pushed is taken as the entity name; pop throws EmptyStackException if none
		// was visited.
		entity.accept(new CqnVisitor() {
			@Override
			public void visit(CqnStructuredTypeRef typeRef) {
				entityName.push(typeRef.firstSegment());
			}
		});

		String name = entityName.pop();

		// Remove the segment that corresponds to the entity
		if (name.equals(segments.get(0).id())) {
			segments.remove(0);
		}

		return new MessageTargetImpl(prefix, name, segments);
	}

	private MessageTargetImpl(String prefix, String entity, List<CqnReference.Segment> path) {
		this.prefix = prefix;
		this.entity = entity;
		this.path = path;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getEntity() {
		return entity;
	}

	@Override
	public List<CqnReference.Segment> getPath() {
		return path;
	}
}
