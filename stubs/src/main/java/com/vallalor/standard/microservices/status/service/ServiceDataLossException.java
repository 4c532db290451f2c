/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code DATA_LOSS.
 */
public class ServiceDataLossException extends StatusException {

    ServiceDataLossException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.DATA_LOSS);
        }

        @Override
        public ServiceDataLossException build() {
            return new ServiceDataLossException(this);
        }
    }
}
