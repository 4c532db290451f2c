/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.client;

import io.grpc.Status;

/**
 * A ClientException with the gRPC code DATA_LOSS.
 */
public class RemoteDataLossException extends ClientException {

    RemoteDataLossException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends ClientException.Builder<Builder> {

        public Builder() {
            super(Status.Code.DATA_LOSS);
        }

        @Override
        public RemoteDataLossException build() {
            return new RemoteDataLossException(this);
        }
    }
}
