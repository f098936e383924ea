/*
 * Base of all query association tree nodes. Each node knows its parent and keeps its children
 * keyed by name plus filter. Adding a child whose key already exists returns the existing node
 * instead of the new one, which merges repeated paths.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public abstract class QatNode
{
    private final QatNode parent;
    /**
     * LinkedHashMap keeps children in the order they were first added.
     */
    private final Map<Key, QatNode> children = new LinkedHashMap<>();

    public QatNode(QatNode parent)
    {
        this.parent = parent;
    }

    public abstract String name();
    public abstract boolean inSource();
    public abstract void accept(QatVisitor visitor);

    public QatNode parent()
    {
        return parent;
    }

    public Collection<QatNode> children()
    {
        return Collections.unmodifiableCollection(children.values());
    }

    public boolean hasChildren()
    {
        return !children().isEmpty();
    }

    /**
     * An absent filter only matches children that were added without a filter, since both produce
     * the same key.
     */
    public QatNode child(String name, Optional<CqnPredicate> filter)
    {
        return children.get(new Key(name, filter));
    }

    /**
     * Callers must use the returned node: when a child with the same name and filter exists, the
     * argument is dropped and the stored node comes back.
     */
    public <T extends QatNode> T addChild(T child, Optional<CqnPredicate> filter)
    {
        Key key = new Key(child.name(), filter);
        children.putIfAbsent(key, child);

        @SuppressWarnings("unchecked")
        T node = (T) children.get(key);
        return node;
    }

    public <T extends QatNode> T addChild(T child)
    {
        return addChild(child, Optional.empty());
    }

    /**
     * <p>
     * Key of a path segment.
     * </p>
     * 
     * <p>
     * Key consists of <tt>name</tt> and <tt>filter</tt> in Json format.
     * </p>
     */
    public static class Key
    {
        final String name;
        final String filterAsJson;

        final int hashCode;

        public Key(String name, Optional<CqnPredicate> filter)
        {
            super();
            this.name = name;
            // An absent filter is stored as "[]", and filters are compared by their JSON text, not
            // by object identity.
            this.filterAsJson = filter.map(CqnExpression::toJson).orElse("[]");
            hashCode = calculateHash(name, filterAsJson);
        }

        @Override
        public int hashCode()
        {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (obj.getClass() != getClass())
            {
                return false;
            }
            Key other = (Key) obj;
            // The cached hash is compared first as a cheap rejection; equal hashes still require
            // equal name and filter text.
            if (this.hashCode != other.hashCode)
            {
                return false;
            }
            if (!this.name.equals(other.name))
            {
                return false;
            }
            return this.filterAsJson.equals(other.filterAsJson);
        }

        private static int calculateHash(String name, String filterAsJson)
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + filterAsJson.hashCode();
            result = prime * result + name.hashCode();
            return result;
        }
    }
}
