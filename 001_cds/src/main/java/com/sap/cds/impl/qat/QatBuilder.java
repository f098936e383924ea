/*
 * Turns a CQN select into a query association tree: a root node for the query source, with one
 * child per association or element path the query references. The constructor picks the root.
 * create() then collects refs to grow the tree and assigns aliases to the root and association
 * nodes. Repeated paths with equal filters share one node.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.Context;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.List;
import java.util.Optional;

/**
 * 
 * Builds a query association tree from a given query.
 * The root of the tree is derived from the source of the query.
 *
 */
public class QatBuilder
{
    /**
     * Base letter for aliases: (char)(T + queryDepth) gives 'T' at depth 0 and 'U' at depth 1, so
     * nested queries use different letters.
     */
    private static final int T = 'T';
    private final CqnSelect select;
    private final int queryDepth;
    private final QatTypeNode root;

    public QatBuilder(Context context, CqnSelect select, int queryDepth)
    {
        this.select = select;
        this.queryDepth = queryDepth;

        CqnSource source = select.from();

        // A ref source becomes an entity root built from its first segment and that segment's
        // filter. A subselect source becomes a select root whose row type is derived from the
        // subselect.
        if (source.isRef())
        {
            CqnReference.Segment rootSegment = source.asRef().rootSegment();
            CdsEntity rootEntity = context.getCdsModel().getEntity(rootSegment.id());
            root = new QatEntityRootNode(rootEntity, rootSegment.filter());
        }
        else if (source.isSelect())
        {
            CdsStructuredType rowType = CqnStatementUtils.rowType(context.getCdsModel(), source.asSelect());
            root = new QatSelectRootNode(source.asSelect(), rowType);
        }
        else
        {
            throw new UnsupportedOperationException("Joins are not supported");
        }
    }

    public QatTypeNode create()
    {
        // Refs must be collected first, because aliases only reach nodes already in the tree.
        collectRefs();
        assignTableAliases();
        return root;
    }

    private void assignTableAliases()
    {
        QatVisitor assignAlias = new QatVisitor()
        {
            int i = 0;

            @Override
            public void visit(QatTypeNode root)
            {
                assignAlias(root);
            }

            @Override
            public void visit(QatAssociationNode association)
            {
                assignAlias(association);
            }

            private void assignAlias(QatTypeNode node)
            {
                // At queryDepth 0 the first visited type node gets T0 and the next T1; element
                // nodes get no alias.
                node.setAlias(String.valueOf((char) (T + queryDepth)) + i++);
            }
        };
        QatTraverser.take(assignAlias).traverse(root);
    }

    private void collectRefs()
    {
        select.accept(new CollectRefsVisitor());
    }

    class CollectRefsVisitor implements CqnVisitor
    {
        private AssociationAnalyzer associationAnalyzer = new AssociationAnalyzer();
        /**
         * Starts at the root. Visiting the source ref moves it to the node that path ends at, and
         * element refs visited afterwards are resolved from there.
         */
        private QatNode rootPath = QatBuilder.this.root;

        @Override
        public void visit(CqnStructuredTypeRef ref)
        {
            rootPath = followRef(QatBuilder.this.root, ref.segments(), true);
        }

        @Override
        public void visit(CqnElementRef ref)
        {
            // $outer refs and context element refs are not followed into this tree.
            if (!ref.firstSegment().equals("$outer") && !CdsModelUtils.isContextElementRef(ref))
            {
                followRef(rootPath, ref.segments(), false);
            }
        }

        @Override
        public void visit(CqnFunc func)
        {
            // Function arguments can be refs themselves, so they are visited to collect their
            // paths.
            func.args().forEach(a -> a.accept(this));
        }

        /**
         * Walks the segments from rootNode, adding a node per segment unless one with the same
         * name and filter exists, and returns the last node. With inSource set, every segment must
         * be an association.
         */
        private QatNode followRef(QatNode rootNode, List<? extends CqnReference.Segment> segments, boolean inSource)
        {
            QatNode current = rootNode;

            boolean firstSegment = true;
            for (CqnReference.Segment seg : segments)
            {
                CdsStructuredType rowType = ((QatTypeNode) current).rowType();
                // the first segment may denote the root entity itself
                if (firstSegment && seg.id().equals(rowType.getQualifiedName()))
                {
                    // skip the root of the path expression
                    continue;
                }

                CdsElement element = rowType.getElement(seg.id());
                CdsType type = element.getType();

                QatNode child;
                Optional<CqnPredicate> filter = Optional.empty();
                // The segment filter becomes part of the child key, so the same association with
                // different filters yields separate nodes.
                if (type.isAssociation())
                {
                    QatAssociation assoc = handleAssociation(element);
                    child = new QatAssociationNode(current, assoc, seg.filter(), inSource);
                    filter = seg.filter();
                }
                else
                {
                    if (inSource)
                    {
                        throw new IllegalStateException(
                            "Ref segment " + seg.id() + " is expected to be an association");
                    }
                    child = new QatElementNode(current, element);
                }
                // addChild returns the stored node for an equal key, so author.name and author.age
                // both continue from one author node.
                current = current.addChild(child, filter);
                firstSegment = false;
            }
            return current;
        }

        @Override
        public void visit(CqnSortSpecification sortSpec)
        {
            sortSpec.item().accept(this);
        }

        private QatAssociation handleAssociation(CdsElement association)
        {
            // Bundles the target entity, the element name and the on condition the analyzer
            // derives for the association.
            CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
            CqnPredicate on = associationAnalyzer.getOnCondition(association);
            return new QatAssociation(target, association.getName(), on);
        }
    }
}
