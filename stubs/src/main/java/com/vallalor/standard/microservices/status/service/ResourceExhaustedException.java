/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code RESOURCE_EXHAUSTED.
 */
public class ResourceExhaustedException extends StatusException {

    ResourceExhaustedException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.RESOURCE_EXHAUSTED);
        }

        @Override
        public ResourceExhaustedException build() {
            return new ResourceExhaustedException(this);
        }
    }
}
