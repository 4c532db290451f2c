package com.vallalor.standard.grpc.interceptors.logging;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;

import org.slf4j.MDC;

/**
 * Puts one MDC entry in place while each callback of a call runs, and takes it away after.
 *
 * @param <ReqT> the request type
 */
public final class MdcServerCallListener<ReqT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {
    private final String mdcKey;
    private final String value;

    /**
     * @param delegate the listener to forward to
     * @param mdcKey the MDC key
     * @param value the value; with null the MDC is left alone
     */
    public MdcServerCallListener(ServerCall.Listener<ReqT> delegate, String mdcKey, String value) {
        // MDC is per thread and callbacks may run on different threads, so the entry is set around
        // each callback rather than once.
        super(delegate);
        this.mdcKey = mdcKey;
        this.value = value;
    }

    /**
     * Runs the call with the value under a context key and under an MDC key.
     */
    public static <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(Context.Key<String> contextKey, String mdcKey,
            String value, ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        // This listener wraps the context-attaching listener, so the MDC entry is in place outside
        // the attached context.
        final Context context = Context.current().withValue(contextKey, value);
        return new MdcServerCallListener<>(Contexts.interceptCall(context, call, headers, next), mdcKey, value);
    }

    private void withMdc(Runnable callback) {
        // With no value, the callback sees whatever MDC the thread already has.
        if (value == null) {
            callback.run();
            return;
        }
        // The earlier value is restored afterwards, so nested listeners using the same key unwind
        // correctly.
        final String previous = MDC.get(mdcKey);
        MDC.put(mdcKey, value);
        try {
            callback.run();
        } finally {
            if (previous == null) {
                MDC.remove(mdcKey);
            } else {
                MDC.put(mdcKey, previous);
            }
        }
    }

    @Override
    public void onMessage(ReqT message) {
        withMdc(() -> super.onMessage(message));
    }

    @Override
    public void onHalfClose() {
        withMdc(super::onHalfClose);
    }

    @Override
    public void onCancel() {
        withMdc(super::onCancel);
    }

    @Override
    public void onComplete() {
        withMdc(super::onComplete);
    }

    @Override
    public void onReady() {
        withMdc(super::onReady);
    }
}
