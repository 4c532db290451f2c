/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code UNAVAILABLE.
 */
public class ServiceUnavailableException extends StatusException {

    ServiceUnavailableException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.UNAVAILABLE);
        }

        @Override
        public ServiceUnavailableException build() {
            return new ServiceUnavailableException(this);
        }
    }
}
