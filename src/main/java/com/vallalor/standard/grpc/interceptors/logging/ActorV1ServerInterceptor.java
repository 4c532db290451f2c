package com.vallalor.standard.grpc.interceptors.logging;

import com.vallalor.standard.grpc.context.v1.ActorV1Context;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Puts the call's actor into the MDC key {@code actor} while the call runs.
 */
public class ActorV1ServerInterceptor implements ServerInterceptor {
    public static final String MDC_KEY = "actor";

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        // Reads the actor from the current context, so the header must already be read into
        // ActorV1Context.ACTOR_KEY; otherwise the value is null and the MDC is left alone.
        return new MdcServerCallListener<>(next.startCall(call, headers), MDC_KEY, ActorV1Context.ACTOR_KEY.get());
    }
}
