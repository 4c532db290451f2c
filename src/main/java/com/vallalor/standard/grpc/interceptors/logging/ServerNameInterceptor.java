/*
 * Puts a fixed server name into the MDC around each callback of every call.
 */
package com.vallalor.standard.grpc.interceptors.logging;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Puts the server's name into the MDC key {@code serviceName} while each call runs.
 */
public class ServerNameInterceptor implements ServerInterceptor {
    public static final String MDC_KEY = "serviceName";

    private final String serverName;

    public ServerNameInterceptor(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        // With a null name, MdcServerCallListener leaves the MDC alone.
        return new MdcServerCallListener<>(next.startCall(call, headers), MDC_KEY, serverName);
    }
}
