package com.vallalor.standard.grpc.interceptors.logging;

import java.util.UUID;

/**
 * Gives the trace id of the call this thread is serving, so that the calls a service makes carry
 * the id of the request that caused them; outside a call, a new random UUID.
 */
public class EnvironmentTraceIdGenerator implements IRequestTraceIdGenerator {

    @Override
    public String generateTraceId() {
        // Set only while a call runs under RequestTraceServerInterceptor; null elsewhere.
        final String current = RequestTraceServerInterceptor.TRACE_ID_KEY.get();
        return current != null ? current : UUID.randomUUID().toString();
    }
}
