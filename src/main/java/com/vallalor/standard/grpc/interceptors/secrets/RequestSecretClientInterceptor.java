package com.vallalor.standard.grpc.interceptors.secrets;

import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.grpc.interceptors.context.AppendContextHeadersClientInterceptor;

import io.grpc.Metadata;

import java.util.List;

/**
 * Puts the request secret header on each call: the override when there is one, else the
 * configured {@code grpc.request.secret}; nothing when neither is set.
 */
public class RequestSecretClientInterceptor extends AppendContextHeadersClientInterceptor {
    public static final Metadata.Key<String> REQUEST_SECRET_HEADER =
            Metadata.Key.of("request-secret", Metadata.ASCII_STRING_MARSHALLER);

    private final String requestSecretOverride;

    public RequestSecretClientInterceptor() {
        // With no override, the configured secret is looked up on every call.
        this(null);
    }

    public RequestSecretClientInterceptor(String requestSecretOverride) {
        super(List.of());
        this.requestSecretOverride = requestSecretOverride;
    }

    @Override
    protected void appendHeaders(Metadata headers) {
        // Looked up on each call rather than once at construction.
        final String secret = requestSecretOverride != null
                ? requestSecretOverride
                : SecretsConfigProvider.get().get(SecretsConfigProvider.REQ);
        // With no secret, the header is left off; a server with secrets configured then refuses
        // the call.
        if (secret != null) {
            headers.put(REQUEST_SECRET_HEADER, secret);
        }
    }
}
