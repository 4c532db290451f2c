/*
 * Adds a request-trace-id header to every call. The id comes from the given generator, in place of
 * the provider loop of the base class.
 */
package com.vallalor.standard.grpc.interceptors.logging;

import com.vallalor.standard.grpc.interceptors.context.AppendContextHeadersClientInterceptor;

import io.grpc.Metadata;

import java.util.List;

/**
 * Puts a trace id header on each call.
 */
public class RequestTraceClientInterceptor extends AppendContextHeadersClientInterceptor {
    public static final Metadata.Key<String> TRACE_ID_HEADER =
            Metadata.Key.of("request-trace-id", Metadata.ASCII_STRING_MARSHALLER);

    private final IRequestTraceIdGenerator traceIdGenerator;

    public RequestTraceClientInterceptor(IRequestTraceIdGenerator traceIdGenerator) {
        // No providers are passed, because the override below replaces the loop that would use
        // them.
        super(List.of());
        this.traceIdGenerator = traceIdGenerator;
    }

    @Override
    protected void appendHeaders(Metadata headers) {
        // The generator is asked once per call start; whether the id is new or reused depends on
        // the generator.
        headers.put(TRACE_ID_HEADER, traceIdGenerator.generateTraceId());
    }
}
