/*
 * Moves one string value between the current gRPC Context and one header: outgoing under the
 * context key, incoming into a new context.
 */
package com.vallalor.standard.grpc.interceptors.context;

import io.grpc.Context;
import io.grpc.Metadata;

/**
 * A context provider for a string value under one context key and one header.
 */
public abstract class HeaderContextProvider implements IContextProvider {
    private final Context.Key<String> contextKey;
    private final Metadata.Key<String> header;

    protected HeaderContextProvider(Context.Key<String> contextKey, Metadata.Key<String> header) {
        this.contextKey = contextKey;
        this.header = header;
    }

    @Override
    public void appendHeaders(Metadata headers) {
        // Reads the value from the Context current on the calling thread; null means unset, and
        // then no header is added.
        final String value = contextKey.get();
        if (value != null) {
            headers.put(header, value);
        }
    }

    @Override
    public Context readHeaders(Metadata headers, Context context) {
        final String value = headers.get(header);
        // Context is immutable, so withValue returns a new context and leaves the one passed in
        // unchanged.
        return value == null ? context : context.withValue(contextKey, value);
    }
}
