/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.client;

import com.vallalor.standard.microservices.status.service.StatusException;

import io.grpc.StatusRuntimeException;

/**
 * An error received from a remote service, with its details in the trailers.
 */
public abstract class ClientException extends StatusRuntimeException {

    protected ClientException(final Builder<?> builder) {
        super(builder.status(), builder.trailers());
    }

    /**
     * Builds a client exception the way {@link StatusException.Builder} builds a status exception.
     *
     * @param <T> the concrete builder
     */
    public abstract static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {

        protected Builder(final io.grpc.Status.Code code) {
            super(code);
        }
    }
}
