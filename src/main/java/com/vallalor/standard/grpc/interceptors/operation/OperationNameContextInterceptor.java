/*
 * Puts the name of the called method into the call's context and into the MDC, so service code and
 * log lines can see which operation is running.
 */
package com.vallalor.standard.grpc.interceptors.operation;

import com.vallalor.standard.grpc.interceptors.logging.MdcServerCallListener;

import io.grpc.Context;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Puts the called method's name into the call's context and into the MDC key
 * {@code operationName}.
 */
public class OperationNameContextInterceptor implements ServerInterceptor {
    public static final Context.Key<String> OPERATION_NAME_KEY = Context.key("operation-name");
    public static final String MDC_KEY = "operationName";

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        // The bare name drops the service part; for "pkg.Hog/GetThing" it is "GetThing".
        final String operationName = call.getMethodDescriptor().getBareMethodName();
        // The value is stored under the context key for code that runs during the call, and under
        // the MDC key for logging.
        return MdcServerCallListener.interceptCall(OPERATION_NAME_KEY, MDC_KEY, operationName, call, headers, next);
    }
}
