/*
 * Derives resource paths from the CDS model, producing zero or more paths for each service. A
 * service ignored by annotation or configuration yields nothing. Otherwise its entities, with
 * their bound actions and functions, plus the unbound actions and functions in its namespace
 * become one shared list of sub paths. Public events are recorded only for non-public entities.
 * The service is then emitted once per path annotation value, or once under its qualified name
 * when no value is given.
 */
package com.sap.cds.services.utils.path;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.services.utils.model.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsServicePath {

	public static Stream<CdsResourcePath> calcServicePaths(CdsModel cdsModel) {
		
		// flatMap is lazy, so annotations and properties are only read when the returned stream is
		// consumed.
		return cdsModel.services().flatMap(cdsService -> {

			// 1. check 'ignore' configuration

			boolean serviceIgnoreAnnotation = (boolean) CdsAnnotations.IGNORE.getOrDefault(cdsService);
			boolean serveIgnoreAnnotation = (boolean) CdsAnnotations.SERVE_IGNORE.getOrDefault(cdsService);
			// Serve configuration is looked up by the service's qualified name, so each service
			// can be ignored separately.
			boolean serveIgnoreConfig = Properties.getCds().getService(cdsService.getQualifiedName()).getServe().isIgnore();

			// if service is explicitly ignored, do not serve neither entities nor subpaths
			if (serviceIgnoreAnnotation || serveIgnoreAnnotation || serveIgnoreConfig) {
				return Stream.<CdsResourcePath> empty();
			}
			
			// 2. calculate sub paths
			
			List<CdsResourcePath> serviceSubPaths = new ArrayList<CdsResourcePath>();
			// Only entities that CdsDefinition.byNamespace matches to the service's qualified name
			// become sub paths of this service.
			List<CdsEntity> cdsEntities = cdsModel.entities()
					.filter(CdsDefinition.byNamespace(cdsService.getQualifiedName()))
					.collect(Collectors.toList());

			// add paths of entities to the 'serviceSubPaths' list
			cdsEntities.forEach(cdsEntity -> {

				List<CdsResourcePath> entitySubPaths = new ArrayList<>();

				cdsEntity
						.actions()
						.forEach(cdsAction -> {
					CdsResourcePath actionPath = CdsResourcePathBuilder
							.cds(cdsAction)
							.isPublic(CdsModelUtils.isPublic(cdsAction))
							.build();
					entitySubPaths.add(actionPath);
				});
				
				cdsEntity
						.functions()
						.forEach(cdsFunction -> {
					CdsResourcePath functionPath = CdsResourcePathBuilder
							.cds(cdsFunction)
							.isPublic(CdsModelUtils.isPublic(cdsFunction))
							.build();
					entitySubPaths.add(functionPath);
				});

				CdsResourcePath entityPath = null;

				// For a public entity no events are recorded, because the whole entity path is
				// public; a non-public entity carries its list of public events instead.
				if (CdsModelUtils.isPublic(cdsEntity)) {
					entityPath = CdsResourcePathBuilder
							.cds(cdsEntity)
							.subPaths(entitySubPaths.stream())
							.isPublic(true)
							.build();
				}
				else
				{
					List<String> publicEvents = CdsModelUtils.getPublicEvents(cdsEntity);

					entityPath = CdsResourcePathBuilder
							.cds(cdsEntity)
							.subPaths(entitySubPaths.stream())
							.isPublic(false)
							.publicEvents(publicEvents.stream())
							.build();
				}

				serviceSubPaths.add(entityPath);
			});

			// Unbound actions and functions in the service's namespace sit next to the entities as
			// direct sub paths of the service.
			cdsModel.actions()
				.filter(CdsDefinition.byNamespace(cdsService.getQualifiedName()))
				.forEach(cdsAction -> {

				CdsResourcePath actionPath = CdsResourcePathBuilder
						.cds(cdsAction)
						.isPublic(CdsModelUtils.isPublic(cdsAction))
						.build();
				serviceSubPaths.add(actionPath);
			});

			cdsModel.functions()
				.filter(CdsDefinition.byNamespace(cdsService.getQualifiedName()))
				.forEach(cdsFunction -> {

						CdsResourcePath functionPath = CdsResourcePathBuilder
								.cds(cdsFunction)
								.isPublic(CdsModelUtils.isPublic(cdsFunction))
								.build();
						serviceSubPaths.add(functionPath);
					});

			// 3. advertise service
			
			boolean serviceIsPublic = CdsModelUtils.isPublic(cdsService);

			List<CdsResourcePath> servicePaths = new ArrayList<CdsResourcePath>();

			// Each annotation value, after StringUtils.trim with '/', becomes a separate service
			// path, and every one gets a fresh stream over the same sub path list.
			List<String> paths = CdsAnnotations.PATH.getListOrDefault(cdsService);
			if (paths != null) {
				for (String path : paths) {
					CdsResourcePath resourcePath = CdsResourcePathBuilder
							.cds(cdsService)
							.path(StringUtils.trim(path, '/'))
							.subPaths(serviceSubPaths.stream())
							.isPublic(serviceIsPublic)
							.build();
					servicePaths.add(resourcePath);
				}
			}

			// The qualified name is used when the annotation is absent or yields no values, so
			// every served service has at least one path.
			if (servicePaths.isEmpty()) {
				CdsResourcePath resourcePath = CdsResourcePathBuilder
						.cds(cdsService)
						.path(cdsService.getQualifiedName())
						.subPaths(serviceSubPaths.stream())
						.isPublic(serviceIsPublic)
						.build();
				servicePaths.add(resourcePath);
			}
			
			return servicePaths.stream();
		});
	}
}
