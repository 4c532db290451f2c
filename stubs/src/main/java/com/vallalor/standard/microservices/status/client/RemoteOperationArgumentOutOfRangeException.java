/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.client;

import io.grpc.Status;

/**
 * A ClientException with the gRPC code OUT_OF_RANGE.
 */
public class RemoteOperationArgumentOutOfRangeException extends ClientException {

    RemoteOperationArgumentOutOfRangeException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends ClientException.Builder<Builder> {

        public Builder() {
            super(Status.Code.OUT_OF_RANGE);
        }

        @Override
        public RemoteOperationArgumentOutOfRangeException build() {
            return new RemoteOperationArgumentOutOfRangeException(this);
        }
    }
}
