package com.vallalor.standard.grpc.interceptors.context;

import io.grpc.Context;
import io.grpc.Metadata;

/**
 * Carries one context value between a client and a server in one header.
 */
public interface IContextProvider {

    /**
     * Copies the value from the current {@link Context} into the outgoing headers; nothing when
     * it is unset.
     *
     * @param headers the outgoing headers
     */
    void appendHeaders(Metadata headers);

    /**
     * @param headers the incoming headers
     * @param context the context to add the value to
     * @return the context with the header's value added; unchanged when the header is absent
     */
    Context readHeaders(Metadata headers, Context context);
}
