package com.vallalor.standard.grpc.discovery;

/**
 * Where a service instance can be reached.
 */
public interface IServiceLocation {

    /**
     * A host name or an address literal; DNSServiceDiscovery gives address literals.
     */
    String getHost();

    /**
     * The port for the port type the lookup asked for.
     */
    int getPort();
}
