package com.vallalor.standard.grpc.context.v1;

import com.vallalor.standard.grpc.interceptors.context.HeaderContextProvider;

import io.grpc.Context;
import io.grpc.Metadata;

/**
 * What the calling client says of itself, carried in the {@code client-info-v1} header.
 */
public final class ClientInfoV1Context extends HeaderContextProvider {
    /**
     * Context key and header share the name client-info-v1; the value travels as an ASCII header.
     */
    public static final Context.Key<String> CLIENT_INFO_KEY = Context.key("client-info-v1");
    public static final Metadata.Key<String> CLIENT_INFO_HEADER =
            Metadata.Key.of("client-info-v1", Metadata.ASCII_STRING_MARSHALLER);

    public ClientInfoV1Context() {
        super(CLIENT_INFO_KEY, CLIENT_INFO_HEADER);
    }
}
