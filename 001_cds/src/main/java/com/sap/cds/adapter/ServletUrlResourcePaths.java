package com.sap.cds.adapter;

import com.sap.cds.reflect.CdsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * Collects the {@link UrlResourcePath}s of all enabled servlet adapters and lets a
 * {@link UrlResourcePathVisitor} visit them.
 */
public class ServletUrlResourcePaths {
	private List<UrlResourcePath> servletPaths = new ArrayList<>();

	/**
	 * Create a new {@link ServletUrlResourcePaths} for this CDS model.
	 *
	 * @param cdsModel CDS model which is used to find publicly accessible CDS resources
	 */
	public ServletUrlResourcePaths(CdsModel cdsModel) {
		Objects.requireNonNull(cdsModel, "cdsModel is required to find public cds endpoints");
		// Every AdapterFactory found by ServiceLoader is instantiated. Non-servlet factories and
		// disabled ones are skipped. Each enabled servlet factory contributes exactly one root
		// path, in loader order.
		ServiceLoader<AdapterFactory> factoryIterator = ServiceLoader.load(AdapterFactory.class);
		factoryIterator.iterator().forEachRemaining(factory -> {
			if (factory instanceof ServletAdapterFactory) {
				ServletAdapterFactory servletFactory = (ServletAdapterFactory) factory;
				if (servletFactory.isEnabled()) {
					UrlResourcePath servletPath = servletFactory.getServletPath(cdsModel);
					servletPaths.add(servletPath);
				}
			}
		});
	}

	/**
	 * The base paths provided by all enabled servlet adapters.
	 *
	 * @return base paths of available adapters
	 */
	public Stream<UrlResourcePath> getBasePaths() {
		return servletPaths.stream();
	}

	/**
	 * Visits all resource paths provided by the enabled servlet adapters, sub-paths first. Public
	 * paths are passed to {@link UrlResourcePathVisitor#foundPublicPath}, all other paths are passed
	 * together with their public events to {@link UrlResourcePathVisitor#foundPublicEvents}.
	 *
	 * @param visitor which should be called for the resource paths
	 */
	public void visit(UrlResourcePathVisitor visitor) {
		Objects.requireNonNull(visitor, "visitor is required to handle public endpoints");
		servletPaths.forEach(p -> visitServletPath(p, visitor));
	}

	private void visitServletPath(UrlResourcePath servletPath, UrlResourcePathVisitor visitor) {
		// Sub-paths are visited before their parent, so the visitor sees the deepest paths first
		// and the servlet root path last.
		servletPath.subPaths().forEach(subPath -> visitServletPath(subPath, visitor));
		if (servletPath.isPublic()) {
			visitor.foundPublicPath(servletPath);
		} else {
			// Non-public paths are still reported, with only the events that are public on them.
			// The stream may be empty.
			visitor.foundPublicEvents(servletPath, servletPath.publicEvents());
		}
	}

	public interface UrlResourcePathVisitor {
		/**
		 * Found this public resource path, this can for example be '/myapp/service/publicMethod'
		 *
		 * @param publicPath which has been found
		 */
		void foundPublicPath(UrlResourcePath publicPath);

		/**
		 * Found these public events for that resource path.
		 *
		 * @param publicPath which has been found
		 * @param publicEvents stream of public events available for this resource path
		 */
		void foundPublicEvents(UrlResourcePath publicPath, Stream<String> publicEvents);
	}
}
