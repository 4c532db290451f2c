/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code INVALID_ARGUMENT.
 */
public class OperationArgumentInvalidException extends StatusException {

    OperationArgumentInvalidException(final Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {

        public Builder() {
            super(Status.Code.INVALID_ARGUMENT);
        }

        @Override
        public OperationArgumentInvalidException build() {
            return new OperationArgumentInvalidException(this);
        }
    }
}
