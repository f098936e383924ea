package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * A select statement.
 */
public interface CqnSelect extends CqnStatement, CqnSource {

	CqnSource from();

	/**
	 * The select list; empty means all elements.
	 */
	List<CqnSelectListItem> items();

	/**
	 * Names of elements left out of the result.
	 */
	List<String> excluding();

	Optional<CqnPredicate> where();

	Optional<CqnPredicate> search();

	List<CqnSelectListItem> groupBy();

	Optional<CqnPredicate> having();

	List<CqnSortSpecification> orderBy();

	Optional<CqnLimit> limit();

	Optional<CqnLock> getLock();

	boolean isDistinct();

	boolean hasInlineCount();

	/**
	 * The ref of a select from a ref.
	 */
	@Override
	default CqnStructuredTypeRef ref() {
		return from().asRef();
	}

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

	/**
	 * The source ref first (a source select is not traversed), then the items, where, search,
	 * group by, having and order by.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		if (from().isRef()) {
			from().asRef().accept(visitor);
		}
		items().forEach(i -> i.accept(visitor));
		where().ifPresent(w -> w.accept(visitor));
		search().ifPresent(s -> s.accept(visitor));
		groupBy().forEach(g -> g.accept(visitor));
		having().ifPresent(h -> h.accept(visitor));
		orderBy().forEach(o -> o.accept(visitor));
	}

}
