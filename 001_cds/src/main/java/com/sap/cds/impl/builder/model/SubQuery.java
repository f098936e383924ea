/*
 * Wraps a CqnSelect so it can act both as a subquery token and as a query source, delegating JSON
 * and tokens to the wrapped select. The outer entity and alias stay null until setOuter is called.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsEntity;

import java.util.stream.Stream;

public class SubQuery implements CqnSubQuery, Source<StructuredTypeImpl> {

	/**
	 * Reference name that StructuredTypeProxy uses as the root for exists subqueries, so their
	 * paths address the outer query.
	 */
	public static final String OUTER = "$outer";

	private final CqnSelect query;
	private CdsEntity entity;
	private String alias;

	public SubQuery(CqnSelect query) {
		this.query = query;
	}

	@Override
	public CqnSelect query() {
		return query;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(query);
	}

	@Override
	public String toJson() {
		return query.toJson();
	}

	public void setOuter(CdsEntity entity, String alias) {
		this.entity = entity;
		this.alias = alias;
	}

	public String getOuterAlias() {
		return alias;
	}

	public CdsEntity getOuterEntity() {
		return this.entity;
	}

	@Override
	public StructuredTypeImpl getType() {
		return StructuredTypeImpl.builder();
	}

}
