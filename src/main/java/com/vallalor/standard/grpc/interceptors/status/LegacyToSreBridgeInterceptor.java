package com.vallalor.standard.grpc.interceptors.status;

import io.grpc.ServerCall;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * Rethrows a legacy {@code com.vallalor.microservices.status.service.StatusException} thrown by
 * the service as a StatusRuntimeException, so that the status pass-through sends it.
 */
public class LegacyToSreBridgeInterceptor extends StatusPassthroughServerInterceptor {
    private static final String LEGACY_STATUS_EXCEPTION = "com.vallalor.microservices.status.service.StatusException";

    @Override
    protected void handle(RuntimeException e, ServerCall<?, ?> call) {
        // Matches by class name up the superclass chain, so subclasses of the legacy exception are
        // caught too, without a compile-time dependency on it.
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
            if (LEGACY_STATUS_EXCEPTION.equals(c.getName())) {
                // fromThrowable searches the cause chain for a status and gives UNKNOWN if it
                // finds none; the trailers are then null.
                throw new StatusRuntimeException(Status.fromThrowable(e), Status.trailersFromThrowable(e));
            }
        }
        // Anything else is rethrown unchanged.
        throw e;
    }
}
