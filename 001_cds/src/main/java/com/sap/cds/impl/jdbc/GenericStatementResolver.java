/*
 * Statement resolver that contributes no timeout clauses for any lock; it is the generic default
 * in DbContextImpl.Builder.
 */
package com.sap.cds.impl.jdbc;

import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.ql.cqn.CqnLock;

import java.util.Optional;
import java.util.stream.Stream;

public class GenericStatementResolver implements StatementResolver {

	@Override
	public Stream<String> timeout(Optional<CqnLock> lock) {
		return Stream.empty();
	}

}
