package com.sap.cds;

/**
 * Marker of typed data interfaces, whose instances are proxies over maps (see {@link Struct}).
 */
public interface CdsData {

}
