package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;

import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class Connectors {

	private Connectors() {
	}

	/**
	 * ANDs a stream of predicates. A single predicate is returned as is; an empty stream gives an
	 * empty conjunction, which renders as true.
	 */
	public static Collector<Predicate, ?, Predicate> and() {
		return Collectors.collectingAndThen(Collectors.toList(), Connectors::and);
	}

	private static Predicate and(List<Predicate> predicates) {
		return predicates.size() == 1 ? predicates.get(0) : new Conjunction(predicates);
	}
}
