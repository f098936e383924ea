package com.sap.cds.impl;

/**
 * A CQN statement prepared by a {@link ConnectedClient} for execution.
 */
public interface PreparedCqnStatement {

}
