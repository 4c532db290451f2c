/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code PERMISSION_DENIED.
 */
public class OperationPermissionDeniedException extends StatusException {

    OperationPermissionDeniedException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.PERMISSION_DENIED);
        }

        @Override
        public OperationPermissionDeniedException build() {
            return new OperationPermissionDeniedException(this);
        }
    }
}
