/*
 * Collects element builders for a structured CDS type and turns them into one
 * CdsStructuredTypeImpl. build() creates the impl once, then builds each element not marked to be
 * ignored with the impl as its parent, keyed by element name. The impl looks elements up by name;
 * find methods return an Optional, and get methods throw CdsElementNotFoundException through a
 * shared lazy supplier.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class CdsStructuredTypeBuilder<T extends CdsStructuredType> extends CdsTypeBuilder<T> {
	protected final List<CdsElementBuilder<?>> elements = new ArrayList<>();
	private CdsStructuredTypeImpl impl;

	public CdsStructuredTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		super(annotations, qualifiedName);
	}

	/**
	 * The message is formatted only when a lookup fails, e.g. ("element", "id", "my.Books") yields
	 * "No element with name 'id' in 'my.Books'".
	 */
	static Supplier<CdsElementNotFoundException> noSuchElement(String type, String name, String context) {
		return () -> new CdsElementNotFoundException(String.format("No %s with name '%s' in '%s'", type, name, context));
	}

	void addElement(CdsElementBuilder<?> e) {
		elements.add(e);
	}

	public void addElements(List<CdsElementBuilder<?>> elements) {
		elements.forEach(this::addElement);
	}

	@Override
	public T build() {
		// Elements added after the first build are not added to the cached impl.
		if (impl == null) {
			impl = new CdsStructuredTypeImpl(annotations, qualifiedName);
			putElements(impl);
		}
		// Unchecked cast: if T is a narrower interface than the impl implements, the failure shows
		// at the caller.
		@SuppressWarnings("unchecked")
		T result = (T) impl ;
		return result;
	}

	protected void putElements(CdsStructuredTypeImpl st) {
		// Each element is checked by its full path, such as "my.Books.title".
		elements.stream().filter(e -> !e.toBeIgnored(st.getQualifiedName() + "." + e.getName()))
		.forEach(eb -> {
			// A repeated name replaces the earlier element but keeps the position of the first
			// one, because LinkedHashMap keeps insertion order on re-put.
			st.elements.put(eb.getName(), eb.build(st));
		});

	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return true;
	}

	@Override
	public String toString() {
		return qualifiedName;
	}

	protected static class CdsStructuredTypeImpl extends CdsDefinitionImpl implements CdsStructuredType {
		/**
		 * LinkedHashMap: elements() streams in the order the elements were added.
		 */
		protected final Map<String, CdsElement> elements = new LinkedHashMap<>();

		protected CdsStructuredTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName) {
			super(annotations, qualifiedName);
		}

		@Override
		public Stream<CdsElement> elements() {
			return elements.values().stream();
		}

		@Override
		public Optional<CdsElement> findElement(String name) {
			return Optional.ofNullable(elements.get(name));
		}

		@Override
		public CdsElement getElement(String name) {
			return findElement(name).orElseThrow(noSuchElement("element", name, getQualifiedName()));
		}

		@Override
		public Optional<CdsElement> findAssociation(String name) {
			// An element that exists but is not an association yields empty, and getAssociation
			// then throws.
			return findElement(name).filter(e -> e.getType().isAssociation());
		}

		@Override
		public CdsElement getAssociation(String name) {
			return findAssociation(name).orElseThrow(noSuchElement("association", name, getQualifiedName()));
		}

	}

}
