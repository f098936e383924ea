/*
 * Supplies SQLite SQL fragments: no lock timeout tokens and case-insensitive collation clauses.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public class SqliteStatementResolver implements StatementResolver {

	@Override
	public Stream<String> timeout(Optional<CqnLock> lock) {
		// Lock wait tokens are never emitted, even when the lock has a timeout.
		return Stream.empty();
	}

	@Override
	public Optional<String> collateClause(Locale locale) {
		// Any non-null locale gives COLLATE NOCASE, and the language itself is not used.
		if (locale != null) {
			return Optional.of("COLLATE NOCASE");
		}
    		return Optional.empty();
    }

	@Override
	public Optional<String> collateClause(CqnStatement statement, Locale locale) {
		// Only deletes and updates with a where clause get the collation; selects get none here,
		// and the locale is not consulted.
		if (!(statement.isDelete() && statement.asDelete().where().isPresent()) &&
				!(statement.isUpdate() && statement.asUpdate().where().isPresent())) {
			return Optional.empty();
		}
		return Optional.of("COLLATE NOCASE");
	}

}
