/*
 * Tests URL resource paths: ServletUrlResourcePaths visits the public paths and public events for
 * a model, and UrlResourcePathBuilder normalises paths and merges sub paths. Of the three adapter
 * factories, the test expects only the enabled servlet factory, Adapter, to contribute its /api
 * tree. Adapter builds that tree by converting the model's CdsResourcePath tree with url and
 * hanging it below its base path.
 */
package com.sap.cds.services.utils.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.adapter.AdapterFactory;
import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.adapter.ServletUrlResourcePaths;
import com.sap.cds.adapter.ServletUrlResourcePaths.UrlResourcePathVisitor;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.Servlet;

import org.junit.jupiter.api.Test;

public class PathsTest {

	/** A servlet adapter handed in through ServiceLoader, serving the model's services below its base path. */
	public static class Adapter implements ServletAdapterFactory {
		@Override
		public Servlet createAdapter(CdsRuntime cdsRuntime) {
			// The paths are collected without a servlet instance, so creating one is never needed
			// here.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public String[] getMappings(CdsModel model) {
			return new String[] { getBasePath() + "/*" };
		}

		@Override
		public String getBasePath() {
			return "/api";
		}

		@Override
		public UrlResourcePath getServletPath(CdsModel model) {
			// Each service path becomes a sub path of /api, so a service at /browse ends up as
			// /api/browse.
			return UrlResourcePathBuilder.path(getBasePath()).subPaths(CdsServicePath.calcServicePaths(model).map(PathsTest::url)).build();
		}
	}

	/**
	 * Same paths as Adapter but disabled; if its paths were visited, each entry would appear twice
	 * and the sorted comparison would fail.
	 */
	public static class Disabled extends Adapter {
		@Override
		public boolean isEnabled() {
			return false;
		}
	}

	/**
	 * Enabled but not a servlet factory, so it has no servlet paths to contribute.
	 */
	public static class NoServlet implements AdapterFactory {
		@Override
		public Object createAdapter(CdsRuntime cdsRuntime) {
			return null;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Converts a CdsResourcePath and, recursively, its sub paths, keeping path, public flag and
	 * public events.
	 */
	private static UrlResourcePath url(CdsResourcePath path) {
		return UrlResourcePathBuilder.path(path.getPath()).isPublic(path.isPublic()).publicEvents(path.publicEvents())
				.subPaths(path.subPaths().map(PathsTest::url)).build();
	}

	@Test
	public void publicPathsOfEnabledServletAdapters() {
		CdsModel model = CdsModel.read(PathsTest.class.getResourceAsStream("/paths.json"));
		List<String> found = new ArrayList<>();
		// Public paths are recorded as path plus public, and paths reported with events as path
		// plus the sorted list, which may be empty as for /api [].
		new ServletUrlResourcePaths(model).visit(new UrlResourcePathVisitor() {
			@Override
			public void foundPublicPath(UrlResourcePath publicPath) {
				found.add(publicPath.getPath() + " public");
			}

			@Override
			public void foundPublicEvents(UrlResourcePath publicPath, Stream<String> publicEvents) {
				found.add(publicPath.getPath() + " " + publicEvents.sorted().collect(Collectors.toList()));
			}
		});
		// Each service gets these five entries below it plus its own public entry, e.g.
		// /api/browse/Books public and /api/browse/Orders [READ].
		List<String> catalog = Arrays.asList("/Books/order public", "/Books/price []", "/Books public", "/Orders [READ]", "/stock []");
		List<String> expected = new ArrayList<>();
		for (String service : Arrays.asList("/api/browse", "/api/shop")) {
			catalog.forEach(p -> expected.add(service + p));
			expected.add(service + " public");
		}
		expected.addAll(Arrays.asList("/api/AdminService/Users public", "/api/AdminService []", "/api []"));
		// Sorting both lists compares only which entries were found; their order is checked next.
		assertEquals(expected.stream().sorted().collect(Collectors.toList()), found.stream().sorted().collect(Collectors.toList()));
		// a path comes after the paths below it
		for (String path : found) {
			// below is the path before the space plus a slash, e.g. /api/browse/ for /api/browse
			// public, and every entry starting with it must have been found earlier.
			String below = path.substring(0, path.indexOf(' ')) + "/";
			assertTrue(found.stream().filter(p -> p.startsWith(below)).allMatch(p -> found.indexOf(p) < found.indexOf(path)), path);
		}
	}

	@Test
	public void urlResourcePathTrees() {
		UrlResourcePath books = UrlResourcePathBuilder.path(" Books ").isPublic(true).publicEvents(Stream.of("GET")).build();
		UrlResourcePath root = UrlResourcePathBuilder.path("a//", "b").recursive().directory().publicEvents(Stream.of("GET", "GET", "POST"))
				.subPath(books).subPath(UrlResourcePathBuilder.path("/Books/").build()).build();
		assertEquals("/a/b/**", root.getPath());
		assertEquals(Arrays.asList("/a/b/Books"), root.subPaths().map(UrlResourcePath::getPath).collect(Collectors.toList()));
		// The duplicate GET is dropped.
		assertEquals(Arrays.asList("GET", "POST"), root.publicEvents().sorted().collect(Collectors.toList()));
		// A path marked public reports no public events, although GET was given.
		assertEquals(0, books.publicEvents().count());
		assertEquals("/x/*", UrlResourcePathBuilder.path("x").directory().build().getPath());
		// An empty path becomes the root /.
		assertEquals("/", UrlResourcePathBuilder.path("").build().getPath());
		// the root with sub paths, and as a directory
		root = UrlResourcePathBuilder.path("/").subPath(UrlResourcePathBuilder.path("Books").build()).build();
		// Sub paths of the root are not prefixed with a double slash.
		assertEquals(Arrays.asList("/Books"), root.subPaths().map(UrlResourcePath::getPath).collect(Collectors.toList()));
		assertEquals("/*", UrlResourcePathBuilder.path("/").directory().build().getPath());
	}
}
