package com.sap.cds.services.utils.path;

import com.sap.cds.adapter.UrlResourcePath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UrlResourcePathBuilder {

	/**
	 * Each builder holds exactly one instance, and build returns that same object, so builder
	 * calls made after build still change the returned path.
	 */
	private UrlResourcePathImpl servicePath;

	private static class UrlResourcePathImpl implements UrlResourcePath {

		protected String path;

		protected boolean isPublic;
		protected boolean recursive;
		protected boolean directory;
		protected Set<String> publicHttpMethods = new HashSet<String>();

		protected List<UrlResourcePath> subPaths = new ArrayList<UrlResourcePath>();

		private static final String RecursivePath = "/**";
		private static final String DirectoryPath = "/*";

		/**
		 * Whitespace is removed and empty segments are dropped: " /srv//Books/ " becomes
		 * "/srv/Books", and a path made only of slashes becomes "/".
		 */
		private static String normalize(String path) {
			final String[] pathParts = path
					.replaceAll("\\s+", "")
					.split("/");

			return 
					"/" + Stream.of(pathParts)
					.filter(part -> part != null && !part.isEmpty())
					.collect(Collectors.joining("/"));
		}

		/**
		 * Joins the parts with "/" and normalizes the result, so a root part adds no second slash:
		 * ("srv", "Books") gives "/srv/Books". Returns null when no parts are given.
		 */
		private static String append(String... pathParts) {

			if (pathParts.length > 0) {

				String result = normalize(String.join("/", pathParts));

				// Force directory path if the last part ends with "/"
				if (pathParts.length > 1 && pathParts[pathParts.length - 1].endsWith("/")) {
					result += "/";
				}

				return result;
			}
			return null;
		}

		private static String recursive(String path) {

			final String normalizedPath = normalize(path);
			if (!normalizedPath.endsWith(RecursivePath)) {
				return append(normalizedPath, RecursivePath);
			}
			return normalizedPath;
		}

		private static String directory(String path) {

			final String normalizedPath = normalize(path);
			if (!normalizedPath.endsWith(DirectoryPath)) {
				return append(normalizedPath, DirectoryPath);
			}
			return normalizedPath;
		}

		/**
		 * With no parts, append returns null, so the path stays null.
		 */
		protected void setPaths(String... paths) {
			this.path = append(paths);
		}

		protected void consolidate() {

			// A public path needs no list of public events, so any events collected are dropped
			// whatever order the setters ran in.
			if (isPublic) {
				publicHttpMethods.clear();
			}

			forAllSubPathsRecursively(this, p -> {
				((UrlResourcePathImpl)p).path = append(this.path, p.getPath());
			});

			if (recursive) {
				this.path = recursive(this.path);
			}
			else if (directory) {
				this.path = directory(this.path);
			}
		}

		private void forAllSubPathsRecursively(UrlResourcePath path, Consumer<UrlResourcePath> func) {

			path.subPaths().forEach(p -> {
				func.accept(p);
				forAllSubPathsRecursively(p, func);
			});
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
			return publicHttpMethods.stream();
		}
		
		@Override
		public Stream<UrlResourcePath> subPaths() {
			return subPaths.stream();
		}
	}

	public static UrlResourcePathBuilder path(String... paths) {

		UrlResourcePathBuilder builder = new UrlResourcePathBuilder();
		builder.servicePath = new UrlResourcePathImpl();
		builder.servicePath.setPaths(paths);

		return builder;
	}

	public UrlResourcePathBuilder isPublic(boolean isPublic) {
		this.servicePath.isPublic = isPublic;
		return this;
	}

	public UrlResourcePathBuilder recursive() {
		this.servicePath.recursive = true;
		return this;
	}

	public UrlResourcePathBuilder directory() {
		this.servicePath.directory = true;
		return this;
	}

	public UrlResourcePathBuilder publicEvents(Stream<String> publicEvents) {
		// Events are collected into the existing set, so repeated names collapse into one.
		publicEvents.collect(Collectors.toCollection(() -> this.servicePath.publicHttpMethods));
		return this;
	}

	public UrlResourcePathBuilder subPath(UrlResourcePath subPath) {
		
		// Sub paths are compared by path string, so the first sub path added for a given path wins
		// and later ones are dropped.
		if (!this.servicePath.subPaths.stream()
				.anyMatch(sp -> sp.getPath().equals(subPath.getPath())) ) {

			this.servicePath.subPaths.add(subPath);
		}
			
		return this;
	}

	public UrlResourcePathBuilder subPaths(Stream<UrlResourcePath> subPaths) {

		subPaths.forEach(subPath -> 
			this.subPath(subPath)
		);
		
		return this;
	}

	public UrlResourcePath build() {

		// Each call runs consolidate again, which prefixes all sub paths with this path once more.
		this.servicePath.consolidate();

		return servicePath;
	}
}
