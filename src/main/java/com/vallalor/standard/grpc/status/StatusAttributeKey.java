/*
 * Defines the ASCII string metadata keys that carry a status exception's details as call trailers,
 * kept as shared constants so the side that writes them and the side that reads them use the same
 * key.
 */
package com.vallalor.standard.grpc.status;

import io.grpc.Metadata;

/**
 * The trailer keys that carry a status exception's details.
 */
public final class StatusAttributeKey {
    public static final Metadata.Key<String> SERVICE_NAME = key("service-name");
    public static final Metadata.Key<String> OPERATION_NAME = key("operation-name");
    public static final Metadata.Key<String> ERROR_SOURCE = key("error-source");
    public static final Metadata.Key<String> RESOURCE_ID = key("resource-id");
    public static final Metadata.Key<String> ATTRIBUTE_NAME = key("attribute-name");
    public static final Metadata.Key<String> VALIDATION_CODE = key("validation-code");
    public static final Metadata.Key<String> RANGE_MIN = key("range-min");
    public static final Metadata.Key<String> RANGE_MAX = key("range-max");

    private StatusAttributeKey() { }

    /**
     * Every key uses the ASCII string marshaller, so values travel as plain header text, and
     * Metadata.Key.of rejects a name ending in "-bin" for this marshaller.
     */
    private static Metadata.Key<String> key(final String name) {
        return Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
    }
}
