/*
 * Wraps every new client call so that, when the call starts, headers are first added to the
 * outgoing metadata and the start is then forwarded. By default the headers come from the given
 * context providers; subclasses override appendHeaders to add their own headers instead.
 */
package com.vallalor.standard.grpc.interceptors.context;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.List;

/**
 * Appends the headers of every context provider when a call starts.
 */
public class AppendContextHeadersClientInterceptor implements ClientInterceptor {
    private final List<IContextProvider> contextProviders;

    public AppendContextHeadersClientInterceptor(List<IContextProvider> contextProviders) {
        this.contextProviders = contextProviders;
    }

    /**
     * Adds this interceptor's headers to a starting call.
     *
     * @param headers the outgoing headers
     */
    protected void appendHeaders(Metadata headers) {
        // Providers run in list order, and a provider whose context value is unset adds nothing.
        for (final IContextProvider provider : contextProviders) {
            provider.appendHeaders(headers);
        }
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
            CallOptions callOptions, Channel next) {
        // The wrapper forwards every method unchanged except start.
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // This has to come before super.start, because the headers are sent when the call
                // starts.
                appendHeaders(headers);
                super.start(responseListener, headers);
            }
        };
    }
}
