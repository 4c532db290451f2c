/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code UNIMPLEMENTED.
 */
public class OperationNotImplementedException extends StatusException {

    OperationNotImplementedException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.UNIMPLEMENTED);
        }

        @Override
        public OperationNotImplementedException build() {
            return new OperationNotImplementedException(this);
        }
    }
}
