/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code FAILED_PRECONDITION.
 */
public class OperationPreconditionFailedException extends StatusException {

    OperationPreconditionFailedException(final Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {

        public Builder() {
            super(Status.Code.FAILED_PRECONDITION);
        }

        @Override
        public OperationPreconditionFailedException build() {
            return new OperationPreconditionFailedException(this);
        }
    }
}
