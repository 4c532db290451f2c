/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import io.grpc.Status;

/**
 * A StatusException with the gRPC code DEADLINE_EXCEEDED.
 */
public class ServiceDeadlineExceededException extends StatusException {

    ServiceDeadlineExceededException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends StatusException.Builder<Builder> {

        public Builder() {
            super(Status.Code.DEADLINE_EXCEEDED);
        }

        @Override
        public ServiceDeadlineExceededException build() {
            return new ServiceDeadlineExceededException(this);
        }
    }
}
