package com.sap.cds.services.runtime;

import com.sap.cds.services.changeset.ChangeSetContext;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs code in a new change set context, which is closed when the code returns or throws.
 */
public interface ChangeSetContextRunner {

	public <T> T run(Function<ChangeSetContext, T> changeSetHandler);

	public void run(Consumer<ChangeSetContext> changeSetHandler);

}
