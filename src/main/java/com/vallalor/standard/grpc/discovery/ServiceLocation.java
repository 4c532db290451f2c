/*
 * An immutable host and port pair.
 */
package com.vallalor.standard.grpc.discovery;

/**
 * A host and port of a service instance.
 */
public class ServiceLocation implements IServiceLocation {
    private final String m_host;
    private final int m_port;

    public ServiceLocation(final String host, final int port) {
        m_host = host;
        m_port = port;
    }

    @Override
    public String getHost() {
        return m_host;
    }

    @Override
    public int getPort() {
        return m_port;
    }

    @Override
    public String toString() {
        // Formats as host:port, e.g. "localhost:7001".
        return m_host + ":" + m_port;
    }
}
