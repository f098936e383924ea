package com.sap.cds.ql.cqn;

/**
 * The star of a select list: all elements that are no associations.
 */
public interface CqnStar extends CqnSelectListItem {

	static CqnStar star() {
		return Star.STAR;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

final class Star implements CqnStar {

	static final Star STAR = new Star();

	private Star() {
	}

	@Override
	public String toJson() {
		return "\"*\"";
	}

	@Override
	public String toString() {
		return toJson();
	}
}
