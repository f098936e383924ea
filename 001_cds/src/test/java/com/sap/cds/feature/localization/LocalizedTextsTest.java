/*
 * Checks how error statuses and messages get their text from resource bundles per locale, and what
 * appears when no text exists. The second test flips the stack-messages switch held in the static
 * CDS properties and restores it in a finally block, because other tests read the same static
 * state.
 */
package com.sap.cds.feature.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.impl.messages.MessageImpl;
import com.sap.cds.services.messages.Message.Severity;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class LocalizedTextsTest {

	@Test
	public void errorStatusesAndMessagesFromBundles() {
		ErrorStatusException singleton = new ErrorStatusException(CdsErrorStatuses.MULTIPLE_SINGLETON_ENTRIES);
		// German finds its own text; for French the English text comes back.
		assertEquals("Ein Singleton fasst nur einen Eintrag", singleton.getLocalizedMessage(Locale.GERMANY));
		assertEquals("Only one entry fits a singleton", singleton.getLocalizedMessage(Locale.FRENCH));
		// The key greeting is looked up for German, and its placeholders take A and B in order.
		assertEquals("Hallo A und B", new MessageImpl(Severity.INFO, Locale.GERMAN, "greeting", "A", "B").getMessage());
	}

	@Test
	public void fallbacksWithoutText() {
		// a key without text is the text; a status without text falls back to its HTTP status,
		// another status to the server error, unless messages are stacked
		assertEquals("no text for A", new MessageImpl(Severity.ERROR, null, "no text for {}", "A").getMessage());
		ErrorStatusException notFound = new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, "Books");
		ErrorStatus own = new ErrorStatus() {
			public int getCode() {
				return 499;
			}

			public String getDescription() {
				return "Own {}";
			}

			public int getHttpStatus() {
				return 400;
			}
		};
		// In this fallback the argument Books does not appear.
		assertEquals("Not found", notFound.getLocalizedMessage(Locale.GERMAN));
		assertEquals("Internal server error", new ErrorStatusException(own, "x").getLocalizedMessage());
		CdsProperties.Enabled stack = Properties.getCds().getErrors().getStackMessages();
		boolean stacked = stack.isEnabled();
		// With stacking on, each status's own text is used with its arguments: Books fills the
		// entity slot and x fills the {} of Own {}.
		stack.setEnabled(true);
		try {
			assertEquals("Entity not found: Books", notFound.getLocalizedMessage(Locale.GERMAN));
			assertEquals("Own x", new ErrorStatusException(own, "x").getLocalizedMessage());
		} finally {
			// Restores the earlier value so that tests running after this one see the switch
			// unchanged.
			stack.setEnabled(stacked);
		}
	}
}
