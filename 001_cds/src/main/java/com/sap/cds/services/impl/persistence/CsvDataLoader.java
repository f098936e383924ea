/*
 * Fills database entities from CSV files in the configured data-source paths. load walks each path
 * and recurses for a trailing "**". loadFolder picks files ending in the configured suffix.
 * loadFile reads one file through the inner CSV reader and sends all its rows to the persistence
 * service as one Insert. Insert failures are only logged, while unreadable or malformed files
 * raise an error.
 */
package com.sap.cds.services.impl.persistence;

import com.google.common.base.Charsets;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.ql.Insert;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.util.CdsTypeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvDataLoader {
	private static final Logger logger = LoggerFactory.getLogger(CsvDataLoader.class);
	private static final String FILE_SUFFIX = Properties.getCds().getDataSource().getCsvFileSuffix();

	private final PersistenceService db;
	private final CdsModel model;

	public CsvDataLoader(PersistenceService db, CdsModel model) {
		this.db = db;
		this.model = model;
	}

	public void load() {
		for (String path : Properties.getCds().getDataSource().getCsvPaths()) {
			boolean recursive = false;

			// Recursive if entered with ** on end (example: srv/**)
			if (path.endsWith("**") && path.length() > 2) {
				path = path.substring(0, path.length() - 2);
				recursive = true;
			}

			File folder = new File(path);
			if (folder.exists() && folder.isDirectory()) {
				loadFolder(folder, recursive);
			}
		}
	}

	public void loadFolder(File folder, boolean recursive) {
		for (File file : folder.listFiles()) {
			if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
				loadFile(file);
			}

			// List all files/folders if it is recursive
			if (recursive && file.isDirectory()) {
				loadFolder(file, true);
			}
		}
	}

	public void loadFile(File file) {
		try (CSV csv = new CSV(file))
		{
			// All rows are parsed before inserting, so a bad value in any line aborts the file
			// before anything is written.
			List<Map<String, Object>> entries = csv.data().collect(Collectors.toList());
			if (!entries.isEmpty()) {
				Insert insert = Insert.into(csv.entity()).entries(entries);
				try {
					db.run(insert);

					logger.info("Filling {} from {}", csv.entity().getQualifiedName(), file.getPath());
				} catch (ServiceException sex) {
					// Failed inserts are only logged
					logger.debug("Skipped filling {} from {}", csv.entity.getQualifiedName(), file.getPath(), sex);
				}
			}
		} catch (UncheckedIOException | IOException  e) {
			// UncheckedIOException is caught because BufferedReader.lines wraps read errors that
			// way.
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE, file.getPath(), e);
		}
	}

	private class CSV implements AutoCloseable {
		private final CdsEntity entity;
		private final File file;
		private final BufferedReader br;
		private final List<CdsElement> headers;
		private String separator = ";";

		public CSV(File file) throws IOException {
			this.file = file;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8));
			// A file that is refused here is closed before the error leaves the constructor.
			try {
				String entityName = entityName(file.getName());
				entity = model.findEntity(entityName).orElse(null);
				if (entity == null) {
					throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_ENTITYNOTFOUND, entityName,
							file.getPath());
				}

				String headerLine = br.readLine();
				if (StringUtils.isEmpty(headerLine)) {
					throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_NOHEADER, file.getPath());
				}

				// The separator comes from the header alone: it is ";" by default and "," when
				// only commas appear, and a header with both is rejected.
				if (headerLine.indexOf(',') >= 0) {
					// with ; and , -> error
					if (headerLine.indexOf(';') >= 0) {
						throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_INVALIDHEADER, file.getPath());
					}

					separator = ",";
				}

				// Header names match entity elements case-insensitively, and an unknown column
				// throws, so positions in this list line up with the split data values.
				headers = Arrays.stream(headerLine.split(separator)).map(n -> element(entity, n))
						.collect(Collectors.toList());
			} catch (RuntimeException | IOException e) {
				br.close();
				throw e;
			}
		}

		public CdsEntity entity() {
			return entity;
		}

		public Stream<Map<String, Object>> data() {
			// A header made only of separators, such as ";;", splits to nothing, and then no data
			// line is read.
			if (headers.isEmpty()) {
				return Stream.empty();
			}

			// Lines are read lazily, so the reader must stay open until loadFile has collected the
			// stream.
			return br.lines().map(this::data);
		}

		private Map<String, Object> data(String dataLine) {
			Map<String, Object> row = new HashMap<>();

			String[] values = dataLine.split(separator);

			for (int i = 0; i < headers.size(); i++) {
				CdsElement element = headers.get(i);
				// A missing trailing value counts as empty, and empty values leave the column out
				// of the row. split also drops trailing empty fields, so "a;b;;" yields two
				// values.
				String value = i >= values.length ? "" : values[i];

				// Skip empty values
				if ("".equals(value)) {
					continue;
				}

				// Only simple-typed elements are converted; a parse failure aborts the file, and
				// the error carries the value, type, element and path.
				if (element.getType().isSimple()) {
					try {
						row.put(
								element.getName(),
								CdsTypeUtils.parse(element.getType().as(CdsSimpleType.class).getType(), value));
					} catch (Exception e) {
						throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_TYPEMISMATCH, value,
								element.getType().getName(), element.getName(), file.getPath(), e);
					}
				}
				// else ignore elements without simple type
			}

			return row;
		}

		private String entityName(String fileName) {
			// Example: "my-Books.csv" becomes "my.Books". The last four characters are cut, and
			// the hyphen replacement leaves the length unchanged.
			return fileName.replace("-", ".").substring(0, fileName.length() - 4);
		}

		private CdsElement element(CdsEntity entity, String element) {
			return entity.elements().filter(e -> element.equalsIgnoreCase(e.getName())).findFirst()
					.orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_UNKNOWNCOLUMN,
							file.getPath(), element, entity.getQualifiedName()));
		}

		@Override
		public void close() throws IOException {
			if (br == null)
				return;

			br.close();
		}
	}
}
