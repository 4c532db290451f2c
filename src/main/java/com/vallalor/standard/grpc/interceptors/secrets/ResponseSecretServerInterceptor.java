/*
 * On each call, gathers the configured current, pending and previous request secrets and checks
 * the caller's request-secret header against them. A call that does not match is closed before it
 * reaches the service. A call that passes is either started as it is or wrapped so that its
 * response headers carry the configured response secret. With no request secrets configured, every
 * call passes.
 */
package com.vallalor.standard.grpc.interceptors.secrets;

import com.vallalor.standard.grpc.config.ConfigProvider;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refuses, with UNAUTHENTICATED, a call whose request secret matches none of the configured
 * current, pending and previous request secrets, when any of them is set; puts the configured
 * response secret into the response headers.
 */
public class ResponseSecretServerInterceptor implements ServerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseSecretServerInterceptor.class);

    public static final Metadata.Key<String> RESPONSE_SECRET_HEADER =
            Metadata.Key.of("response-secret", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        // The configuration is fetched on each call instead of being held in a field.
        final ConfigProvider config = SecretsConfigProvider.get();
        // Keys that are not set are dropped, so the list has zero to three entries; for example,
        // with only the current and previous secrets set, it has two.
        final List<String> accepted = Stream.of(SecretsConfigProvider.REQ, SecretsConfigProvider.PEND_REQ,
                        SecretsConfigProvider.PREV_REQ)
                .map(config::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // A missing header gives null, and since nulls were filtered out of the list, null never
        // matches, so such a call is refused whenever any secret is configured.
        if (!accepted.isEmpty() && !accepted.contains(headers.get(RequestSecretClientInterceptor.REQUEST_SECRET_HEADER))) {
            LOGGER.warn("Refusing call to {}: request secret does not match", call.getMethodDescriptor().getFullMethodName());
            // The call is closed with empty trailers, and the next handler is never started.
            call.close(Status.UNAUTHENTICATED.withDescription("Request secret does not match"), new Metadata());
            // Since the call is already closed, an empty listener drops anything the client still
            // sends.
            return new ServerCall.Listener<>() { };
        }
        final String responseSecret = config.get(SecretsConfigProvider.RESP);
        // Without a response secret, the call goes on unwrapped.
        if (responseSecret == null) {
            return next.startCall(call, headers);
        }
        // The header is added when the service sends its response headers, not when the call
        // starts.
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<>(call) {
            @Override
            public void sendHeaders(Metadata responseHeaders) {
                // This is added to whatever headers the service itself sends.
                responseHeaders.put(RESPONSE_SECRET_HEADER, responseSecret);
                super.sendHeaders(responseHeaders);
            }
        }, headers);
    }
}
