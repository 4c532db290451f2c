package com.vallalor.standard.grpc.discovery;

/**
 * Defines enum values that can be translated into strings describing standard ports.
 */
enum StandardPort {

    /**
     * These strings must match the port type names the discovery service reports in its port
     * mappings.
     */
    GRPC("grpc"),
    PRIMARY("primary");

    private final String m_value;

    StandardPort(final String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }
}
