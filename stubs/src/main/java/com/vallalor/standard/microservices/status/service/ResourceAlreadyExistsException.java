/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code ALREADY_EXISTS.
 */
public class ResourceAlreadyExistsException extends StatusException {

    ResourceAlreadyExistsException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.ALREADY_EXISTS);
        }

        @Override
        public ResourceAlreadyExistsException build() {
            return new ResourceAlreadyExistsException(this);
        }
    }
}
