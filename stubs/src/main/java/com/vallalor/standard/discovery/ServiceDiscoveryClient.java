/*
 * Stand-in for the DNS discovery client library, which can't be had here: only the member this
 * library calls.
 */
package com.vallalor.standard.discovery;

/**
 * Gives the DNS gRPC target of a service.
 */
public final class ServiceDiscoveryClient {

    private ServiceDiscoveryClient() { }

    /**
     * @param serviceName the logical service name, which is also its DNS name
     * @return {@code dns:///<serviceName>:<port>}, the port from the system property
     *         {@code discovery.dns.port} (default 443)
     */
    public static String grpcTargetForService(final String serviceName) {
        return "dns:///" + serviceName + ":" + System.getProperty("discovery.dns.port", "443");
    }
}
