package com.sap.cds.services.utils.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The privileges of a model element from its @restrict and @requires annotations, in the order
 * they were added. An element passes the restriction if any of them passes.
 */
public class Restriction {

	private final List<Privilege> privileges = new ArrayList<>();

	public Restriction addPrivileges(Privilege... privileges) {
		this.privileges.addAll(Arrays.asList(privileges));
		return this;
	}

	public Restriction addPrivilege(Privilege privilege) {
		privileges.add(privilege);
		return this;
	}

	public Stream<Privilege> privileges() {
		return privileges.stream();
	}

}
