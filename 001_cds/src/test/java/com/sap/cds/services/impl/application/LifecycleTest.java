/*
 * Drives the application lifecycle service on an H2 bookshop database. applicationPrepared loads
 * CSV files only when the initialization mode allows it, each call fires an event that after
 * handlers see, and a CSV column unknown to its entity fails with its own status. The data source
 * configuration is process-wide, so each test's changes to it are undone afterwards. The last test
 * checks the printed output of the bookshop example.
 */
package com.sap.cds.services.impl.application;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.BookshopExample;
import com.sap.cds.TestDb;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The lifecycle events on a runtime with db/bookshop.json on H2, CSV data loaded when prepared, and the example. */
public class LifecycleTest {

	static CdsProperties.DataSource config = Properties.getCds().getDataSource();
	/**
	 * Captured once when the class loads, so restore can put the configured paths back after each
	 * test.
	 */
	static List<String> paths = config.getCsvPaths();
	TestDb db = TestDb.h2("db/bookshop.json");

	@AfterEach
	public void restore() {
		config.setCsvInitializationMode(null);
		config.setCsvPaths(paths);
	}

	String folder(String name) throws Exception {
		return Paths.get(getClass().getResource("/" + name).toURI()).toString();
	}

	@Test
	public void csvLoadedWhenPrepared() throws Exception {
		CdsRuntime runtime = db.runtime();
		ApplicationLifecycleService lifecycle = runtime.getServiceCatalog().getService(ApplicationLifecycleService.class,
				ApplicationLifecycleService.DEFAULT_NAME);
		List<String> events = new ArrayList<>();
		// Keeps each event name from its 23rd character on, leaving the suffixes PREPARED and
		// STARTED that are compared below.
		lifecycle.after((e, t) -> true, c -> events.add(c.getEvent().substring(22)));
		config.setCsvPaths(List.of(folder("csv") + "/**"));
		lifecycle.applicationPrepared(); // no mode
		config.setCsvInitializationMode("embedded");
		lifecycle.applicationPrepared(); // no embedded database
		assertEquals(List.of(0L), db.query("SELECT COUNT(*) FROM my_Books"));
		config.setCsvInitializationMode("always");
		lifecycle.applicationPrepared();
		assertEquals(List.of(3L), db.query("SELECT COUNT(*) FROM my_Books"));
		lifecycle.applicationStarted();
		// Every applicationPrepared call fires the event, even the two that loaded nothing.
		assertEquals(List.of("PREPARED", "PREPARED", "PREPARED", "STARTED"), events);
		// either separator, header names in any case, empty values left to the element's default
		assertEquals(List.of("Emily Brontë", "Edgar Allan Poe"), db.query("SELECT name FROM my_Authors ORDER BY ID"));
		assertEquals(List.of(12, 10, 333), db.query("SELECT stock FROM my_Books ORDER BY ID"));

		// A folder path without a pattern; its CSV names a column the entity lacks, so preparing
		// fails with that status.
		config.setCsvPaths(List.of(folder("csvbad")));
		assertEquals(CdsErrorStatuses.INVALID_CSV_FILE_UNKNOWNCOLUMN,
				assertThrows(ServiceException.class, lifecycle::applicationPrepared).getErrorStatus());
	}

	@Test
	public void bookshopExample() throws Exception {
		// System.out is swapped for a UTF-8 buffer and put back in finally even if main throws, so
		// later output is not captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			BookshopExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(List.of("{ID=201, title=Wuthering Heights, stock=12}", "{ID=207, title=Jane Eyre, stock=10}",
				"{ID=251, title=The Raven, stock=333}"), printed.toString("UTF-8").lines().collect(Collectors.toList()));
	}
}
