/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

/**
 * Who an error is attributed to.
 */
public enum ErrorSource {
    NeedsClassification,
    Client,
    Service;

    /**
     * @return the text carried in the error-source trailer
     */
    public String getHeaderValue() {
        return name();
    }
}
