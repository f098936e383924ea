package com.sap.cds.services.impl.utils;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Model utilities of the services runtime.
 */
public class CdsModelUtils {

	private CdsModelUtils() {
	}

	/**
	 * Reads only the qualified name, so it also works on a NameOnlyCdsEntity.
	 */
	public static String getNameOrEmpty(CdsEntity entity) {
		return entity == null ? "" : entity.getQualifiedName();
	}

	public static CdsEntity getEntityOrThrow(CdsModel model, String entityName) {
		return model.findEntity(entityName)
				.orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, entityName));
	}

	/**
	 * Loads the CSN from the classpath or, if it is no resource there, from the file system. Draft
	 * enabled entities get their draft entities. A null path gives an empty model.
	 */
	public static CdsModel loadCdsModel(String csnPath) {
		if (csnPath == null) {
			return CdsModelReader.read("{}", true);
		}
		try (InputStream is = open(csnPath)) {
			return CdsModelReader.read(is, true);
		} catch (Exception e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSN, csnPath, e);
		}
	}

	private static InputStream open(String csnPath) throws Exception {
		InputStream is = CdsModelUtils.class.getClassLoader().getResourceAsStream(csnPath);
		if (is == null && Files.isRegularFile(Paths.get(csnPath))) {
			is = new FileInputStream(csnPath);
		}
		if (is == null) {
			throw new IllegalArgumentException("No such resource or file: " + csnPath);
		}
		return is;
	}

}
