package com.vallalor.standard.grpc.context.v1;

import com.vallalor.standard.grpc.interceptors.context.HeaderContextProvider;

import io.grpc.Context;
import io.grpc.Metadata;

/**
 * The actor a call is made for, carried in the {@code actor-v1} header.
 */
public final class ActorV1Context extends HeaderContextProvider {
    /**
     * Context key and header share the name actor-v1; the value travels as an ASCII header.
     */
    public static final Context.Key<String> ACTOR_KEY = Context.key("actor-v1");
    public static final Metadata.Key<String> ACTOR_HEADER =
            Metadata.Key.of("actor-v1", Metadata.ASCII_STRING_MARSHALLER);

    public ActorV1Context() {
        super(ACTOR_KEY, ACTOR_HEADER);
    }
}
