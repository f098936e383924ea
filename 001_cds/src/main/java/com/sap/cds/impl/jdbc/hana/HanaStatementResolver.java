/*
 * Supplies HANA-specific SQL fragments: lock wait tokens and a locale parameter clause.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public class HanaStatementResolver implements StatementResolver {

	@Override
	public Stream<String> timeout(Optional<CqnLock> lock) {
		final Stream.Builder<String> stream = Stream.builder();
		// A lock timeout of 5 yields the tokens WAIT and 5; with no lock or no timeout the stream
		// is empty.
		lock.ifPresent(l -> l.timeout().ifPresent(t -> stream.add("WAIT").add(t.toString())));
		return stream.build();
	}

	@Override
	public Optional<String> collateClause(CqnStatement statement, Locale locale) {
		// Given a locale, selects qualify, while deletes and updates qualify only when they have a
		// where clause.
		if (locale == null ||
				(!(statement.isDelete() && statement.asDelete().where().isPresent()) &&
						!(statement.isUpdate() && statement.asUpdate().where().isPresent()) &&
						!statement.isSelect())) {
			return Optional.empty();
		}

		// Only the language is used, so a de_DE locale gives 'LOCALE' = 'de'.
		return Optional.of("with parameters('LOCALE' = '" + locale.getLanguage() + "')");
	}

}
