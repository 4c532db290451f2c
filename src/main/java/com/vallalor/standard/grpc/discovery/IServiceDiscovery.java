package com.vallalor.standard.grpc.discovery;

import java.util.List;

/**
 * Finds the instances of a logical service.
 */
public interface IServiceDiscovery {

    /**
     * @param serviceName the logical service name
     * @return one instance of the service, or null if it has none
     */
    IServiceLocation getSingleInstance(String serviceName);

    /**
     * @param serviceName the logical service name
     * @return every instance of the service; empty if it has none
     */
    List<IServiceLocation> getAllInstances(String serviceName);

    /**
     * Like {@link #getSingleInstance(String)}, using the port of the given port type. Discovery
     * without port types ignores it.
     */
    default IServiceLocation getSingleInstance(String serviceName, String portType) {
        // The default drops portType; discovery that has port types overrides this.
        return getSingleInstance(serviceName);
    }

    /**
     * Like {@link #getAllInstances(String)}, using the port of the given port type. Discovery
     * without port types ignores it.
     */
    default List<IServiceLocation> getAllInstances(String serviceName, String portType) {
        // The default drops portType; discovery that has port types overrides this.
        return getAllInstances(serviceName);
    }
}
