package com.vallalor.standard.grpc.interceptors.logging;

import io.grpc.Context;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Takes the caller's trace id, or a generated one when the call has none, into the call's
 * context and into the MDC key {@code traceId}.
 */
public class RequestTraceServerInterceptor implements ServerInterceptor {
    public static final Context.Key<String> TRACE_ID_KEY = Context.key("request-trace-id");
    public static final String MDC_KEY = "traceId";

    private final IRequestTraceIdGenerator traceIdGenerator;

    public RequestTraceServerInterceptor(IRequestTraceIdGenerator traceIdGenerator) {
        this.traceIdGenerator = traceIdGenerator;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        String traceId = headers.get(RequestTraceClientInterceptor.TRACE_ID_HEADER);
        // An empty header is treated like a missing one.
        if (traceId == null || traceId.isEmpty()) {
            traceId = traceIdGenerator.generateTraceId();
        }
        // The id also goes into the context, so EnvironmentTraceIdGenerator passes it on to calls
        // the service makes.
        return MdcServerCallListener.interceptCall(TRACE_ID_KEY, MDC_KEY, traceId, call, headers, next);
    }
}
