/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.client;

import io.grpc.Status;

/**
 * A ClientException with the gRPC code UNAUTHENTICATED.
 */
public class RemoteOperationUnauthenticatedException extends ClientException {

    RemoteOperationUnauthenticatedException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends ClientException.Builder<Builder> {

        public Builder() {
            super(Status.Code.UNAUTHENTICATED);
        }

        @Override
        public RemoteOperationUnauthenticatedException build() {
            return new RemoteOperationUnauthenticatedException(this);
        }
    }
}
