/*
 * main prepares the database before the runtime exists: it reads the model, creates the schema
 * through TestDb on its own connection and sets the CSV properties, all before applicationPrepared
 * reads the files. The runtime is then configured with the same data source, so the final select
 * sees the tables and rows made earlier.
 */
package com.sap.cds;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.impl.persistence.JdbcPersistenceServiceConfiguration;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The bookshop example: the runtime on the model db/bookshop.json with an H2 database in memory,
 * filled from the CSV files under csv/ when the application is prepared; prints the books that a
 * select through the application service CatalogService returns.
 */
public class BookshopExample {

	public static void main(String[] args) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database after its last connection closes;
		// without it the tables made on the schema connection would be gone before the runtime
		// connects.
		dataSource.setURL("jdbc:h2:mem:bookshop;DB_CLOSE_DELAY=-1");
		// The second argument is the flag that TestDb passes as draft; it is off here.
		CdsModel model = CdsModelReader.read(BookshopExample.class.getResourceAsStream("/db/bookshop.json"), false);
		try (Connection connection = dataSource.getConnection()) {
			TestDb.createSchema(connection, model);
		}
		CdsProperties.DataSource config = Properties.getCds().getDataSource();
		config.setCsvInitializationMode("always");
		config.setCsvPaths(List.of(Paths.get(BookshopExample.class.getResource("/csv").toURI()) + "/**"));

		CdsRuntime runtime = CdsRuntimeConfigurer.create().cdsModel(model)
				.configuration(JdbcPersistenceServiceConfiguration.create(dataSource))
				.serviceConfigurations().eventHandlerConfigurations().complete();
		ApplicationLifecycleService lifecycle = runtime.getServiceCatalog()
				.getService(ApplicationLifecycleService.class, ApplicationLifecycleService.DEFAULT_NAME);
		// Prepared must come before started, and both before the select, so the CSV rows exist
		// when the books are queried.
		lifecycle.applicationPrepared();
		lifecycle.applicationStarted();

		CdsService catalog = runtime.getServiceCatalog().getService(CdsService.class, "CatalogService");
		Result books = catalog.run(Select.from("CatalogService.Books").columns("ID", "title", "stock"));
		books.forEach(System.out::println);
	}
}
