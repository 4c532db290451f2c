package com.vallalor.standard.grpc.discovery;

import com.vallalor.standard.discovery.ServiceDiscoveryClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery through DNS: a service's instances are the addresses its name resolves to, each with
 * the port of the service's DNS target.
 */
public class DNSServiceDiscovery implements IServiceDiscovery {
    private static final Logger LOGGER = LoggerFactory.getLogger(DNSServiceDiscovery.class);

    @Override
    public IServiceLocation getSingleInstance(final String serviceName) {
        final List<IServiceLocation> instances = getAllInstances(serviceName);
        // The first address in resolution order; null when there is none.
        return instances.isEmpty() ? null : instances.get(0);
    }

    @Override
    public List<IServiceLocation> getAllInstances(final String serviceName) {
        // The target has the form dns:///host:port.
        final String target = ServiceDiscoveryClient.grpcTargetForService(serviceName);
        final String hostPort = target.substring(target.lastIndexOf('/') + 1);
        final int colon = hostPort.lastIndexOf(':');
        final String host = hostPort.substring(0, colon);
        final int port = Integer.parseInt(hostPort.substring(colon + 1));
        try {
            // Each address is given as its textual IP address, paired with the port from the
            // target.
            return Arrays.stream(InetAddress.getAllByName(host))
                    .map(address -> (IServiceLocation) new ServiceLocation(address.getHostAddress(), port))
                    .collect(Collectors.toList());
        } catch (UnknownHostException e) {
            LOGGER.debug("DNS name '{}' of service '{}' does not resolve.", host, serviceName, e);
            return Collections.emptyList();
        }
    }
}
