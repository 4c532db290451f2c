/*
 * Builds, for each incoming call, a context that holds the value each provider reads from the
 * request headers, and runs the call in that context.
 */
package com.vallalor.standard.grpc.interceptors.context;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.List;

/**
 * Runs each call in a context that holds the values every context provider reads from its
 * headers.
 */
public class ReadContextHeadersServerInterceptor implements ServerInterceptor {
    private final List<IContextProvider> contextProviders;

    public ReadContextHeadersServerInterceptor(List<IContextProvider> contextProviders) {
        this.contextProviders = contextProviders;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        Context context = Context.current();
        for (final IContextProvider provider : contextProviders) {
            // Each provider builds on the context returned by the one before it, so the values add
            // up in list order, and a header that is absent leaves the context as it was.
            context = provider.readHeaders(headers, context);
        }
        // Contexts.interceptCall attaches the context while the handler starts the call and during
        // each listener callback, so service code sees the values through Context.current().
        return Contexts.interceptCall(context, call, headers, next);
    }
}
