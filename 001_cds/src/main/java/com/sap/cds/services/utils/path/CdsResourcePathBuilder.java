/*
 * Builds one CdsResourcePath node per builder: cds() seeds it with a definition and that
 * definition's name as path, the fluent setters fill it, and build() hands out the node. Children
 * are built first and passed in as a stream of finished nodes, so a tree is assembled bottom-up.
 */
package com.sap.cds.services.utils.path;

import com.sap.cds.reflect.CdsDefinition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds CdsResourcePath trees. The path defaults to the name of the definition.
 */
public class CdsResourcePathBuilder {

	/**
	 * Each builder owns exactly one node, and build() returns that same object, so calls on the
	 * builder after build() still change the built node.
	 */
	private final CdsResourcePathImpl resourcePath = new CdsResourcePathImpl();

	private static class CdsResourcePathImpl implements CdsResourcePath {

		private CdsDefinition cdsDefinition;
		private String path;
		private boolean isPublic;
		/**
		 * Insertion-ordered and free of duplicates, so publicEvents() streams each event once, in
		 * the order first added.
		 */
		private Set<String> publicEvents = new LinkedHashSet<>();
		private List<CdsResourcePath> subPaths = new ArrayList<>();

		@Override
		public CdsDefinition getCdsDefinition() {
			return cdsDefinition;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public boolean isPublic() {
			return isPublic;
		}

		@Override
		public Stream<String> publicEvents() {
			return publicEvents.stream();
		}

		@Override
		public Stream<CdsResourcePath> subPaths() {
			return subPaths.stream();
		}
	}

	public static CdsResourcePathBuilder cds(CdsDefinition cdsDefinition) {
		CdsResourcePathBuilder builder = new CdsResourcePathBuilder();
		builder.resourcePath.cdsDefinition = cdsDefinition;
		builder.resourcePath.path = cdsDefinition.getName();
		return builder;
	}

	public CdsResourcePathBuilder path(String path) {
		this.resourcePath.path = path;
		return this;
	}

	public CdsResourcePathBuilder isPublic(boolean isPublic) {
		this.resourcePath.isPublic = isPublic;
		return this;
	}

	public CdsResourcePathBuilder publicEvents(Stream<String> publicEvents) {
		// Collects into the existing set, so repeated calls add events instead of replacing them.
		publicEvents.collect(Collectors.toCollection(() -> this.resourcePath.publicEvents));
		return this;
	}

	public CdsResourcePathBuilder subPaths(Stream<CdsResourcePath> subPaths) {
		subPaths.forEach(this.resourcePath.subPaths::add);
		return this;
	}

	/**
	 * Public resources allow every event, so their event list is dropped.
	 */
	public CdsResourcePath build() {
		// Clearing at build time makes the result independent of whether isPublic() was called
		// before or after publicEvents().
		if (resourcePath.isPublic) {
			resourcePath.publicEvents.clear();
		}
		return resourcePath;
	}
}
