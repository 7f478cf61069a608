/*
 * A client-side document that exposes its id and a deep copy that equals it.
 */
package com.oe.common.model;

/**
 * A document managed by the client.
 */
public interface IClientDocument {

    ClientDocumentId getClientDocumentId();

    /** A deep copy that equals this document. */
    IClientDocument documentCopy();
}
