/*
 * Maps CDS entity and element names to SQL table and column names. A cds.persistence.name
 * annotation, when present, wins and is emitted as a delimited identifier. Otherwise a table name
 * is the qualified name with dots turned into underscores, and a column name is the element name
 * as is. Element references are flattened by joining their segments with underscores.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Optional;
import java.util.stream.Collectors;

public class SqlMapping {
	private static final String CDS_PERSISTENCE_NAME = "cds.persistence.name"; //$NON-NLS-1$

	private final CdsStructuredType rowType;

	public SqlMapping(CdsStructuredType rowType) {
		this.rowType = rowType;
	}

	public String tableName() {
		// Only entities have tables; other structured types throw.
		if(!(rowType instanceof CdsEntity)) {
			throw new IllegalStateException(rowType.getQualifiedName() + " is no entity");
		}

		Optional<CdsAnnotation<String>> persistenceName = rowType.findAnnotation(CDS_PERSISTENCE_NAME);
		if (persistenceName.isPresent())
			return SQLHelper.delimited(persistenceName.get().getValue());
		return plainTableName(rowType.getQualifiedName());
	}

	public static String plainTableName(String qualifiedEntityName) {
		// my.bookshop.Books becomes my_bookshop_Books, undelimited.
		return qualifiedEntityName.replace(".", "_");
	}

	public String columnName(String elementName) {
		// An unknown element name falls back to the name itself, unquoted.
		return rowType.findElement(elementName)
	        .map(SqlMapping::columnName)
		    .orElse(elementName);
	}

	public static String columnName(CdsElement element) {
		Optional<CdsAnnotation<String>> persistenceName = element.findAnnotation(CDS_PERSISTENCE_NAME);
		return persistenceName.map(a -> SQLHelper.delimited(a.getValue())).orElse(element.getName());
	}

	public CqnElementRef columnRef(CqnElementRef ref) {
		// Returns a new single-segment reference whose name is the mapped column name, including
		// the quotes when the name came from an annotation.
		return ElementRefImpl.element(columnName(ref));
	}

	public String columnName(CqnElementRef ref) {
		// A reference author.name becomes author_name, which is then looked up as a flat element;
		// when no such element exists, the joined name is used as is.
		String col = ref.segments().stream().map(CqnReference.Segment::id).collect(Collectors.joining("_"));
		return columnName(col);
	}
}
