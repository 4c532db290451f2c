package com.vallalor.standard.grpc.interceptors.logging;

/**
 * Gives the trace id of a request.
 */
@FunctionalInterface
public interface IRequestTraceIdGenerator {

    /**
     * @return the trace id for the next request
     */
    String generateTraceId();
}
