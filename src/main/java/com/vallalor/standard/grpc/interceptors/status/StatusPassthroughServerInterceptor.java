package com.vallalor.standard.grpc.interceptors.status;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.StatusRuntimeException;

/**
 * Closes a call with the status and trailers of a StatusRuntimeException that the service
 * throws, instead of gRPC's bare UNKNOWN.
 */
public class StatusPassthroughServerInterceptor implements ServerInterceptor {

    /**
     * Wraps the listener the service returns, so exceptions the service throws from these
     * callbacks pass through guard first.
     */
    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<>(next.startCall(call, headers)) {
            // Runs one listener callback. A StatusRuntimeException it throws closes the call with
            // that exception's own status, where gRPC would otherwise close it as UNKNOWN.
            private void guard(Runnable callback) {
                try {
                    callback.run();
                } catch (RuntimeException e) {
                    handle(e, call);
                }
            }

            @Override
            public void onMessage(ReqT message) {
                guard(() -> super.onMessage(message));
            }

            @Override
            public void onHalfClose() {
                // A unary service method runs inside onHalfClose, so this is where its exceptions
                // surface.
                guard(super::onHalfClose);
            }

            @Override
            public void onReady() {
                guard(super::onReady);
            }
        };
    }

    /**
     * Handles an exception thrown by the service while it handles the call; any other than a
     * StatusRuntimeException is thrown on.
     *
     * @param e the exception
     * @param call the call being handled
     */
    protected void handle(RuntimeException e, ServerCall<?, ?> call) {
        if (!(e instanceof StatusRuntimeException sre)) {
            // Any other exception is rethrown unchanged, so gRPC's own handling applies to it.
            throw e;
        }
        final Metadata trailers = sre.getTrailers();
        // An exception may carry no trailers; close is then given empty metadata rather than null.
        call.close(sre.getStatus(), trailers != null ? trailers : new Metadata());
    }
}
