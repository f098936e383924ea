/*
 * Runs a handler inside a newly opened change set context, which try-with-resources closes when
 * the handler finishes or fails.
 */
package com.sap.cds.services.impl.runtime;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.impl.changeset.ChangeSetContextSPI;
import com.sap.cds.services.runtime.ChangeSetContextRunner;

import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetContextRunnerImpl implements ChangeSetContextRunner {

    private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeImpl.class);

    @Override
    public <T> T run(Function<ChangeSetContext, T> changeSetHandler) {
        T result = null;

        try (ChangeSetContextSPI changeSetContext = ChangeSetContextImpl.open()) {
            try {
                result = changeSetHandler.apply(changeSetContext);
            } catch(Exception e) {
                changeSetContext.markForCancel();
                logger.info("Exception marked the ChangeSet {} as cancelled: {}", changeSetContext.getId(), e.getMessage());
                throw e;
            }

        }

        return result;
    }

    @Override
    public void run(Consumer<ChangeSetContext> changeSetHandler) {
        run(changeSetContext -> {
           changeSetHandler.accept(changeSetContext);
           // void.class is only a placeholder result, which the Consumer variant discards.
           return void.class;
        });
    }
}
