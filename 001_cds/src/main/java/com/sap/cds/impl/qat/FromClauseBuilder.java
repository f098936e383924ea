package com.sap.cds.impl.qat;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.CqnTokenListBuilder;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.builder.model.SubQuery;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.impl.sql.TokenMapper;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the {@code FROM} clause of an SQL query.
 * <p>
 * {@link #FromClauseBuilder(Context, List) CTOR} takes the context and the
 * statement parameters as arguments. Parameters of parameterized views are
 * appended to the parameter list while building the tokens.
 * </p>
 */
public class FromClauseBuilder
{
    /**
     * Keyword tokens shared by all builders; visit(QatAssociationNode) emits them in the order
     * [INNER | LEFT OUTER] JOIN table ON condition.
     */
    private static final CqnPlain INNER = CqnPlainImpl.plain("INNER");
    private static final CqnPlain LEFT = CqnPlainImpl.plain("LEFT");
    private static final CqnPlain OUTER = CqnPlainImpl.plain("OUTER");
    private static final CqnPlain JOIN = CqnPlainImpl.plain("JOIN");
    private static final CqnPlain ON = CqnPlainImpl.plain("ON");

    private final Context context;
    /**
     * This list belongs to the caller and is changed in place: each view parameter is appended in
     * the same order as its "?" placeholder in the FROM clause.
     */
    private final List<PreparedCqnStmt.Parameter> params;

    public FromClauseBuilder(Context context, List<PreparedCqnStmt.Parameter> params)
    {
        super();

        this.context = context;
        this.params = params;
    }

    /**
     * Walks the passed QatNode returning a list CqnTokens that represent the
     * SQL expression.
     * 
     * @param root
     *            root node of the query association tree.
     * @return Tokens for the FROM clause.
     */
    public List<CqnToken> tokens(QatNode root)
    {
        ToSQLVisitor v = new ToSQLVisitor();
        // Tokens are emitted in traversal order, so the root table comes first and each join
        // follows the table it refers to.
        QatTraverser.take(v).traverse(root);

        return v.tokens();
    }

    private class ToSQLVisitor implements QatVisitor
    {
        List<CqnToken> tokens = new ArrayList<>();

        /**
         * <p>
         * Tokens for first table in FROM clause.
         * </p>
         * 
         * Table representing the given entity followed with its own filter.
         */
        @Override
        public void visit(QatEntityRootNode root)
        {
            filteredTable(root);
        }

        /**
         * <p>
         * Tokens for first table in FROM clause.
         * </p>
         * 
         * <p>
         * Select representing that root itself.
         * </p>
         */
        @Override
        public void visit(QatSelectRootNode root)
        {
            subSelect(root.select(), root.alias());
        }

        /**
         * <p>
         * Tokens for association: <pre>[INNER | LEFT OUTER] JOIN <i>table</i> ON <i>onCondition</i></pre>
         * </p>
         * 
         * <p>
         * Note: Joins in the FROM clause must be arranged without brackets and be
         * in linear order:
         * <pre>A AS alias1 JOIN B AS alias2 ON alias1.col=alias2.col JOIN C ON ...</pre>
         * </p>
         */
        @Override
        public void visit(QatAssociationNode assoc)
        {
            // An association in the source path must exist, so an INNER JOIN drops rows without a
            // target. Other associations use LEFT OUTER so rows without a target are kept.
            if (assoc.inSource())
            {
                plain(INNER);
            }
            else
            {
                plain(LEFT);
                plain(OUTER);
            }
            plain(JOIN);
            table(assoc);
            plain(ON);
            onCondition(assoc);
        }

        private void onCondition(QatAssociationNode assoc)
        {
            // Refs starting with the association name go to the target alias; all other refs go to
            // the parent alias.
            TokenMapper<CqnToken> substituteAlias = linkRefsInOnToTableAlias(assoc);
            CqnPredicate on = assoc.association().on();

            // The stream is lazy, so the alias mapping runs only when the tokens are added below.
            Stream<CqnToken> onTokens = on.tokens().map(substituteAlias);
            Optional<CqnPredicate> filter = assoc.filter();
            // With an infix filter, both parts are put in parentheses so an OR in either part
            // cannot bind across the AND, e.g. (a OR b) AND (f) rather than a OR b AND f.
            if (filter.isPresent())
            {
                Stream<CqnToken> filterTokens = filter.get().tokens()
                    .map(linkRefsInFilterToTableAlias(assoc));
                CqnTokenListBuilder builder = new CqnTokenListBuilder();

                builder.add(CqnPlainImpl.LPAREN);
                builder.addAll(onTokens);
                builder.add(CqnPlainImpl.RPAREN);
                builder.add(CqnPlainImpl.AND);
                builder.add(CqnPlainImpl.LPAREN);
                builder.addAll(filterTokens);
                builder.add(CqnPlainImpl.RPAREN);

                // Every token goes through add(), which rejects null.
                builder.stream().forEach(this::add);
            }
            else
            {
                onTokens.forEach(this::add);
            }
        }

        /**
         * Filters must not contain navigation path expressions.
         * All element refs are attached to the corresponding table alias.
         */
        private TokenMapper<CqnToken> linkRefsInFilterToTableAlias(QatEntityNode entityNode)
        {
            CdsEntity entity = entityNode.rowType();
            SqlMapping sqlMapping = new SqlMapping(entity);
            return new TokenMapper.Token2Token()
            {
                @Override
                public CqnToken map(CqnElementRef ref)
                {
                    if (CdsModelUtils.isContextElementRef(ref))
                    {
                        return ref;
                    }
                    // Filter refs may have only one segment; a path throws
                    // UnsupportedOperationException.
                    assertNoPath(ref);
                    List<CqnReference.Segment> segments = new LinkedList<>();
                    // The result is the pair (alias, column), e.g. (T1, COLUMN).
                    segments.add(RefSegmentImpl.refSegment(entityNode.alias()));
                    segments.add(lastSegmentToColumn(sqlMapping, ref));

                    return ElementRefImpl.element(segments);
                }

                @Override
                public CqnToken map(CqnSubQuery query)
                {
                    // Assumes every subquery is a SubQuery. Setting the outer entity and alias
                    // lets $outer refs inside it resolve to this table.
                    SubQuery subQuery = (SubQuery) query;
                    subQuery.setOuter(entity, entityNode.alias());
                    return subQuery;
                }
            };
        }

        /**
         * Replaces refs in the on condition with refs that carry the table alias.
         * Refs starting with the association name are mapped to the alias of the
         * association target, all other refs to the alias of the parent.
         * The last segment of the ref is mapped to the column name.
         * Context element refs are left unchanged.
         * <p>
         * E.g. (Assoc, element) -> (T1, COLUMN)
         * </p>
         * @param assoc Provides the association and table aliases
         * @return mapper from element refs to alias-qualified column refs
         */
        private TokenMapper<CqnToken> linkRefsInOnToTableAlias(QatAssociationNode assoc)
        {
            // parentAlias throws IllegalStateException before the cast below when the parent is
            // not an entity node.
            CqnReference.Segment lhs = RefSegmentImpl.refSegment(parentAlias(assoc));
            CqnReference.Segment rhs = RefSegmentImpl.refSegment(assoc.alias());

            CdsStructuredType lhsType = ((QatEntityNode) assoc.parent()).rowType();
            CdsStructuredType rhsType = assoc.rowType();

            SqlMapping lhsToSql = new SqlMapping(lhsType);
            SqlMapping rhsToSql = new SqlMapping(rhsType);

            return new TokenMapper.Token2Token()
            {
                @Override
                public CqnToken map(CqnElementRef ref)
                {
                    if (CdsModelUtils.isContextElementRef(ref))
                    {
                        return ref;
                    }
                    List<CqnReference.Segment> segments = new LinkedList<>();
                    // Only the first segment picks the side and only the last segment picks the
                    // column; any segments in between are ignored.
                    if (ref.firstSegment().equals(assoc.name()))
                    {
                        segments.add(rhs);
                        segments.add(lastSegmentToColumn(rhsToSql, ref));
                    }
                    else
                    {
                        segments.add(lhs);
                        segments.add(lastSegmentToColumn(lhsToSql, ref));
                    }

                    return ElementRefImpl.element(segments);
                }

                @Override
                public CqnToken map(CqnFunc cqnFunc)
                {
                    // Functions in an on condition are rejected rather than passed through
                    // unmapped.
                    throw new UnsupportedOperationException(cqnFunc + " is not supported in on condition");
                }
            };
        }

        /**
         * Use last segment of given ref and map it to its column name.
         */
        private CqnReference.Segment lastSegmentToColumn(SqlMapping entityToSql, CqnElementRef ref)
        {
            // Only the last segment is mapped, so the ref must name an element of this entity
            // directly.
            String columnName = entityToSql.columnName(ref.lastSegment());
            return RefSegmentImpl.refSegment(columnName);
        }

        private String parentAlias(QatAssociationNode assoc)
        {
            QatNode parent = assoc.parent();
            if ( parent instanceof QatEntityNode)
            {
                return ((QatEntityNode) assoc.parent()).alias();
            }
            throw new IllegalStateException("parent is no structured type"); //$NON-NLS-1$
        }

        private void filteredTable(QatEntityNode entity)
        {
            Optional<CqnPredicate> filter = entity.filter();
            // A filtered table becomes "(SELECT * FROM entity WHERE filter) alias", so the filter
            // applies before any join. Its refs must be single segments.
            if (filter.isPresent())
            {
                CqnPredicate where = filter.get();
                where.accept(new CqnVisitor() {
                    @Override
                    public void visit(CqnElementRef ref)
                    {
                        assertNoPath(ref);
                    }
                });
                CqnSelect cqnSelect = Select.from(entity.rowType())
                    .where(where)
                    .columns(CqnPlainImpl.STAR.withoutAlias());

                subSelect(cqnSelect, entity.alias());
            }
            else
            {
                table(entity);
            }
        }

        /**
         * Adds tokens for:
         * 
         * <pre>
         * ( <i>select</i> ) <i>alias</i>
         * </pre>
         */
        private void subSelect(CqnSelect select, String alias)
        {
            plain(CqnPlainImpl.LPAREN);

            // Shares the context and the parameter list with the outer statement.
            SQLStatementBuilder.SQLStatement stmt = new SelectStatementBuilder(
                context,
                params,
                select,
                new ArrayDeque<>()).build();

            // The finished SQL text goes in as a single plain token.
            plain(stmt.sql());

            plain(CqnPlainImpl.RPAREN);
            plain(alias);
        }

        private String viewName(CdsEntity cdsEntity)
        {
            String tableName = tableName(cdsEntity);

            // Each view parameter becomes a "?" and is appended to the statement parameters in the
            // same order, e.g. two parameters give "VIEW(?,?)".
            String params = cdsEntity.params().map(p -> {
                PreparedCqnStmt.CqnParam param = new PreparedCqnStmt.CqnParam(p.getName());
                param.type(p.getType().as(CdsSimpleType.class).getType()); 
                FromClauseBuilder.this.params.add(param);
                return "?"; //$NON-NLS-1$
            }).collect(Collectors.joining(","));//$NON-NLS-1$

            // Entities without parameters keep the bare table name.
            if (!params.isEmpty())
            {
                tableName = tableName + "(" + params + ")"; //$NON-NLS-1$//$NON-NLS-2$
            }
            return tableName;
        }

        private String tableName(CdsEntity cdsEntity)
        {
            TableNameResolver resolver = context.getDbContext().getTableResolver();
            // A draft-enabled entity that is not a draft view resolves to its active entity;
            // everything else goes through the resolver.
            if (DraftUtils.isDraftEnabled(cdsEntity) && ! DraftUtils.isDraftView(cdsEntity))
            {
                return DraftUtils.activeEntity(context, cdsEntity);
            }
            return resolver.tableName(context, cdsEntity);
        }

        private void plain(CqnPlain plain)
        {
            tokens.add(plain);
        }

        private void plain(String plain)
        {
            tokens.add(CqnPlainImpl.plain(plain));
        }

        private void table(QatEntityNode node)
        {
            CdsEntity cdsEntity = node.rowType();
            add(StructuredTypeRefImpl.typeRef(viewName(cdsEntity)).as(node.alias()));
        }

        private void add(CqnToken token)
        {
            // The current token list is included in the message to show where building stopped.
            // plain() skips this check.
            if (token == null)
            {
                throw new IllegalStateException("CqnToken must not be null: "+tokens);
            }
            tokens.add(token);
        }

        private List<CqnToken> tokens()
        {
            // Returns the live list, not a copy.
            return tokens;
        }
    }

    private static void assertNoPath(CqnElementRef ref)
    {
        // Exactly one segment is allowed; a single-segment ref passes.
        if(ref.segments().size() > 1)
        {
            throw new UnsupportedOperationException("Path " + ref + " in infix filter is not supported");
        }
    }
}
