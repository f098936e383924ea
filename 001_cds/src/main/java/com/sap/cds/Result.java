package com.sap.cds;

import com.google.common.annotations.Beta;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The result of a query.
 * <p>
 * A result can contain one or more rows which can be accessed in different
 * ways, depending on the use case. A row maps field names to values, it is
 * left to the calling business logic to determine the type of the values and
 * handle them accordingly.
 */
public interface Result extends Iterable<Row>, JSONizable {

	/**
	 * Returns the single row of this result.
	 * <p>
	 * Usage:
	 * <pre>
	 * {@code
	 * Row resultRow = db.execute(Select.from(Bookshop_.BOOKS).byId(123)).single();
	 * ...
	 * }
	 * </pre>
	 *
	 * @return Returns single row of this result.
	 */
	Row single();

	/**
	 * Returns the single row of this result mapped to a statically typed domain
	 * object {@code T}.
	 * <p>
	 * Usage:
	 * <pre>
	 * {@code
	 * Book book = db.execute(Select.from(Bookshop_.BOOKS).byId(123)).single(Book.class);
	 * ...
	 * }
	 * </pre>
	 *
	 * @param type the domain type
	 * @return Returns single row of this result mapped to the given type.
	 */
	<T> T single(Class<T> type);

	/**
	 * Returns the first row of this result.
	 * <p>
	 * Usage:
	 * <pre>
	 * {@code
	 * Optional<Row> resultRow = db.execute(Select.from(Bookshop_.BOOKS)).first();
	 * ...
	 * }
	 * </pre>
	 *
	 * @return the first row if present, else an empty {@link Optional}
	 */
	Optional<Row> first();

	/**
	 * Returns the first row of this result mapped to a statically typed domain
	 * object of the given type.
	 * <p>
	 * Usage:
	 * <pre>
	 * {@code
	 * Optional<Book> book = db.execute(Select.from(Bookshop_.BOOKS)).first(Book.class);
	 * ...
	 * }
	 * </pre>
	 *
	 * @param type the domain type
	 * @param <T> the domain type
	 * @return the first row if present, else an empty {@link Optional}
	 */
	<T> Optional<T> first(Class<T> type);

	/**
	 * Returns a stream over all {@link Row rows} of this result.
	 *
	 * @see Iterable#forEach(java.util.function.Consumer)
	 */
	Stream<Row> stream();

	/**
	 * Returns a stream over all rows of this result mapped to a
	 * statically typed domain object {@code T}.
	 *
	 * @see #stream()
	 */
	<T> Stream<T> streamOf(Class<T> type);

	/**
	 * Returns a list of all {@link Row rows} in this result.
	 *
	 * @return a list of all rows.
	 */
	List<Row> list();

	/**
	 * Returns a list of all rows in this result mapped to a statically typed
	 * domain object of the given type.
	 *
	 * @param type the domain type
	 * @param <T> the domain type
	 * @return a list of all rows of this result mapped to the given
	 * 		type.
	 */
	<T> List<T> listOf(Class<T> type);

	/**
	 * Returns the type of the rows (projection) of this result.
	 *
	 * @return element type of the result of this query
	 */
	@Beta
	CdsStructuredType rowType();


	/**
	 * Returns the number of rows of this result.
	 *
	 * @return Returns the number of rows of this result.
	 */
	long rowCount();

	/**
	 * Returns the total number of rows up to and including the {@code maxRows}
	 * if the total number of rows is larger.
	 *
	 * @param maxRows specifies the maximal number of rows to be counted.
	 * @return the number of rows up to and including to {@code maxRows}
	 */
	long rowCount(int maxRows);

	/**
	 * Returns the number of batches of this result.
	 *
	 * @return Returns the number of batches of this result.
	 */
	int batchCount();

	/**
	 * Returns the number of all potential results if server-side pagination was
	 * applied via {@code $top}, {@code $skip} or similar.
	 *
	 * @return the number of all potential results
	 * @see #rowCount()
	 */
	long inlineCount();

}
