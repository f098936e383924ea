/*
 * Tracks units of work per thread. Calling open or attach pushes a new context onto a thread-local
 * stack, getCurrent reads the top, and close pops it, so contexts must be closed on their own
 * thread in reverse order of opening. Closing a normal context runs the listeners' beforeClose
 * hooks, then cancels or completes its single member according to the cancel mark, then calls
 * afterClose on the listeners. Shadow contexts from attach skip the beforeClose and member steps
 * but still pop and notify listeners.
 */
package com.sap.cds.services.impl.changeset;

import com.sap.cds.CdsDataStore;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetContextImpl implements ChangeSetContextSPI {

	private static final Logger logger = LoggerFactory.getLogger(ChangeSetContextImpl.class);
	/**
	 * Shared by all threads, so ids are unique across the process; the first context gets id 1.
	 */
	private static AtomicInteger idProvider = new AtomicInteger();

	private boolean markedForCancel;
	private boolean isClosed;
	private final int id;
	private final boolean shadow;
	private CdsDataStore cachedCdsDataStore;
	private List<ChangeSetListener> listeners = new ArrayList<>();
	private Set<ChangeSetMember> members = new LinkedHashSet<>();

	/**
	 * The top of each thread's stack is its current context, and a nested open stacks above it.
	 */
	private static final ThreadLocal<Stack<ChangeSetContextImpl>> changeSetContexts = ThreadLocal
			.withInitial(() -> new Stack<>());

	private ChangeSetContextImpl(boolean shadow) {
		this.id = idProvider.incrementAndGet();
		this.shadow = shadow;
	}

	public static ChangeSetContextSPI open() {
		return initChangeSetContext(false);
	}

	public static ChangeSetContextSPI attach() {
		return initChangeSetContext(true);
	}

	private static ChangeSetContextSPI initChangeSetContext(boolean shadow) {
		ChangeSetContextImpl changeSetContext = new ChangeSetContextImpl(shadow);
		changeSetContexts.get().push(changeSetContext);
		logger.debug("Opened ChangeSet {}", changeSetContext.getId());
		return changeSetContext;
	}

	public static ChangeSetContextSPI getCurrent() {
		Stack<ChangeSetContextImpl> contexts = changeSetContexts.get();
		// Returns null rather than throwing when no context is open on this thread.
		return contexts.isEmpty() ? null : contexts.peek();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void register(ChangeSetListener listener) {
		// A duplicate listener is ignored, so each listener is notified only once per phase.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void register(ChangeSetMember member) {
		// Only one member is allowed per context: any second registration throws, even for the
		// same member.
		if (!members.isEmpty()) {
			throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_CHANGE_SET_MEMBERS, this.id);
		}
		members.add(member);
	}

	@Override
	public CdsDataStore getCdsDataStore() {
		return cachedCdsDataStore;
	}

	@Override
	public void setCdsDataStore(CdsDataStore cdsDataStore) {
		cachedCdsDataStore = cdsDataStore;
	}

	@Override
	public boolean hasChangeSetMember(String name) {
		return members.stream().anyMatch(member -> member.getName().equals(name));
	}

	@Override
	public void triggerBeforeClose() {
		try {
			// The size is re-read on every pass, so listeners registered during a beforeClose call
			// are invoked too.
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).beforeClose();
			}
		} catch (Exception e) {
			// Any listener failure cancels the whole change set before the exception propagates.
			markForCancel();
			logger.info("Exception in listener marked the ChangeSet {} as cancelled: {}", this.getId(), e.getMessage());
			throw e;
		}
	}

	@Override
	public void close() {
		// Repeated calls do nothing, so the stack is popped only once per context.
		if (isClosed) {
			return;
		}
		isClosed = true;
		ServiceException rejectException = null;
		ServiceException closeException = null;
		try {
			if (!shadow) {
				try {
					// A ServiceException is held back so members still get cancelled. Other
					// exceptions skip the member and afterClose steps, but finally still pops the
					// stack.
					triggerBeforeClose();
				} catch (ServiceException e) {
					rejectException = e;
				}

				// All members are checked before any is acted on, so one member's cancel mark
				// decides the outcome for every member.
				ChangeSetMember[] membersCopy = members.toArray(new ChangeSetMember[0]);
				for (ChangeSetMember member : membersCopy) {
					if (member.isMarkedForCancel()) {
						markForCancel();
						logger.info("Rollback only status in member {} marked the ChangeSet {} as cancelled",
								member.getName(), this.getId());
					}
				}
				boolean markedForCancel = isMarkedForCancel();
				logger.debug("{} ChangeSet {}", markedForCancel ? "Cancelling" : "Completing", this.getId());
				for (ChangeSetMember member : membersCopy) {
					try {
						if (markedForCancel) {
							member.cancel();
						} else {
							member.complete();
						}
					} catch (Exception e) {
						logger.error("Unexpected exception during {} of member {} in ChangeSet {}: {}",
								markedForCancel ? "cancelation" : "completion", member.getName(), this.getId(),
								e.getMessage(), e);
						// Only the first failure is kept for rethrowing; later ones are just
						// logged.
						if (closeException == null) {
							if (markedForCancel) {
								closeException = new ErrorStatusException(CdsErrorStatuses.CHANGESET_CANCELATION_FAILED,
										member.getName(), this.getId(), e);
							} else {
								closeException = new ErrorStatusException(CdsErrorStatuses.CHANGESET_COMPLETION_FAILED,
										member.getName(), this.getId(), e);
							}
						}
					}
				}
			}
		} finally {
			// Popping in finally keeps a failed close from leaving this context current. It
			// assumes this context is the top of the stack.
			changeSetContexts.get().pop();
			logger.debug("Closed ChangeSet {}", this.getId());
		}
		ChangeSetListener[] listenersCopy = listeners.toArray(new ChangeSetListener[0]);
		for (ChangeSetListener listener : listenersCopy) {
			try {
				// Listeners see success only when the change set was not cancelled and no member
				// failed. A listener's own exception is logged and never stops the others.
				listener.afterClose(!markedForCancel && closeException == null);
			} catch (Exception e) {
				logger.error("Unexpected exception during afterClose of ChangeSet {}: {}", this.getId(), e.getMessage(),
						e);
			}
		}
		// A member failure takes precedence over a beforeClose rejection, and at most one of them
		// is thrown.
		if (closeException != null) {
			throw closeException;
		}
		if (rejectException != null) {
			throw rejectException;
		}
	}

	@Override
	public void markForCancel() {
		markedForCancel = true;
	}

	@Override
	public boolean isMarkedForCancel() {
		return markedForCancel;
	}
}
