/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.client;

import io.grpc.Status;

/**
 * A ClientException with the gRPC code FAILED_PRECONDITION.
 */
public class RemoteOperationPreconditionFailedException extends ClientException {

    RemoteOperationPreconditionFailedException(final Builder builder) {
        super(builder);
    }

    public static class Builder extends ClientException.Builder<Builder> {

        public Builder() {
            super(Status.Code.FAILED_PRECONDITION);
        }

        @Override
        public RemoteOperationPreconditionFailedException build() {
            return new RemoteOperationPreconditionFailedException(this);
        }
    }
}
