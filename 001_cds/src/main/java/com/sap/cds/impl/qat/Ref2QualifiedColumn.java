package com.sap.cds.impl.qat;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Replaces the given path segments with a sequence composed of table alias plus
 * correspondent column name. Takes the next outer
 * {@link QatTypeNode query association tree node} on {@code $outer} path expression.
 * 
 * CTOR only takes non-empty stacks of QAT nodes.
 */

public class Ref2QualifiedColumn implements UnaryOperator<CqnElementRef>
{
    private final QatTypeNode root;
    private final QatTypeNode outerTable;
    private final String rootName;

    public Ref2QualifiedColumn(Deque<QatTypeNode> outer)
    {
        // iterated from the tail: first the root, then the outer table if there is one
        Iterator<QatTypeNode> reverse = outer.descendingIterator();
        root = qatRoot(reverse.next());
        rootName = root.rowType().getQualifiedName();
        outerTable = reverse.hasNext() ?
            qatRoot(reverse.next())
            : null;
    }

    /**
     * Replaces the given path segments with a sequence composed of table alias plus
     * correspondent column name. Takes the next outer
     * {@link QatTypeNode query association tree node} on {@code $outer} path
     * expression.
     * 
     * @param ref
     *           given path segments.
     * 
     * @return sequence composed of table alias plus column name for the given path
     *         segments.
     */
    @Override
    public CqnElementRef apply(CqnElementRef ref)
    {
        LinkedList<CqnReference.Segment> newPath = new LinkedList<>();
        QatNode node = root;

        boolean firstSegment = true;

        // An $outer ref uses only its last segment, qualified with the enclosing table alias.
        if (ref.firstSegment().equals("$outer"))
        {
            CdsStructuredType rowType = outerTable.rowType();
            newPath.add(seg(outerTable.alias()));
            newPath.add(seg(SqlMapping.columnName(rowType.getElement(ref.lastSegment()))));
            return ElementRefImpl.element(newPath);
        }

        for (CqnReference.Segment s : ref.segments())
        {
            // A leading segment equal to the root's qualified name denotes the root itself and is
            // skipped.
            if (firstSegment && s.id().equals(rootName))
            {
                continue;
            }
            // Both id and filter must match the key used by QatBuilder, otherwise the lookup finds
            // nothing and the path is rejected.
            node = node.child(s.id(), s.filter());
            assertNotNull(ref, node);
            firstSegment = false;
        }

        // map element nodes to column names up to the nearest type node
        do
        {
            newPath.add(0, seg(columnName(node)));
            node = node.parent();
        }
        while (node != null && !(node instanceof QatTypeNode));
        assertNotNull(ref, node);
        String alias = ((QatTypeNode) node).alias();
        newPath.add(0, seg(alias));

        return ElementRefImpl.element(newPath);
    }

    private static QatTypeNode qatRoot(QatNode root)
    {
        // Follows the first in-source child at each level, ending at the node the query selects
        // from, e.g. from Books to its in-source author node.
        for (Optional<QatNode> src = Optional.ofNullable(root);
            src.isPresent();
            src = root.children().stream().filter(QatNode::inSource).findFirst())
        {
            root = src.get();
        }
        return (QatTypeNode) root;
    }

    private String columnName(QatNode node)
    {
        if (node instanceof QatElementNode)
        {
            QatElementNode elementNode = (QatElementNode) node;
            CdsElement cdsElement = elementNode.element();
            return SqlMapping.columnName(cdsElement);
        }
        // A ref ending on an association or type node has no column and is rejected.
        throw new CqnValidationException(node.name() + " does not refer to an element");
    }

    private static void assertNotNull(CqnElementRef ref, QatNode node)
    {
        if (node == null)
        {
            throw new CqnValidationException(
                "Unresolvable path expression: " + ref.toJson());
        }
    }

    private static CqnReference.Segment seg(String seg)
    {
        return RefSegmentImpl.refSegment(seg);
    }
}
