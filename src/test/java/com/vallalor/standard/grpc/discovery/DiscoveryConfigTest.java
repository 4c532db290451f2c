/*
 * Tests four ways of finding a service: static discovery from config keys, the cluster resolver,
 * the factory's choice among discovery kinds, and DNS lookups. The static, cluster and factory
 * tests read the shared map through config::get and assert after each change, so the order of puts
 * matters. The factory test installs a secrets provider, and tearDown resets it after every test.
 */
package com.vallalor.standard.grpc.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.standard.grpc.config.SecretsConfigProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Discovery from config keys, the factory's choice and DNS. */
class DiscoveryConfigTest {
    /**
     * Read by method reference, so puts made after a discovery or resolver is built are seen on
     * its next call, which the step-by-step assertions rely on.
     */
    private final Map<String, String> config = new HashMap<>();

    @AfterEach
    void tearDown() {
        // SecretsConfigProvider.install is global, so resetting it keeps the provider from one
        // test out of the next.
        SecretsConfigProvider.resetForTests();
    }

    /**
     * Renders a location as host:port, or null when none was found, so assertions compare plain
     * strings.
     */
    private String location(IServiceLocation location) {
        return location == null ? null : location.getHost() + ":" + location.getPort();
    }

    @Test
    void staticDiscoveryReadsAnEnabledServiceFromItsKeys() {
        final ConfigurableServiceDiscovery discovery = new ConfigurableServiceDiscovery(config::get);
        config.put("worker_id", "2");
        config.put("vizportal.auth.host", "auth-host");
        config.put("worker2.vizportal_0.auth.port", "7003");
        // Host and port keys alone are not enough: without the enabled key the service is not
        // found.
        assertNull(discovery.getSingleInstance("auth"));

        // The enabled flag is accepted with surrounding spaces and in upper case.
        config.put("vizportal.auth.server.enabled", " TRUE ");
        assertEquals("auth-host:7003", location(discovery.getSingleInstance("auth")));
        // The worker2 prefix follows worker_id 2, and each more specific port key overrides the
        // last: 7003, then 7002 from auth_0, then 7001 from the microservice key.
        config.put("worker2.auth_0.port", "7002");
        assertEquals("auth-host:7002", location(discovery.getSingleInstance("auth")));
        config.put("worker2.vizportal_0.microservice.auth.port", "7001");
        assertEquals("auth-host:7001", location(discovery.getSingleInstance("auth")));

        // With worker_id 1 no port key matches, so the list is empty rather than null, and once a
        // port exists the host falls back to localhost because the host key is gone.
        config.remove("vizportal.auth.host");
        config.put("worker_id", "1");
        assertEquals(List.of(), discovery.getAllInstances("auth"));
        config.put("worker1.auth_0.port", "7011");
        assertEquals("localhost:7011", location(discovery.getAllInstances("auth").get(0)));
    }

    @Test
    void clusterResolverTakesTheFirstInstanceWithHostAndDeclaredRpcPort() {
        final ClusterDiscoveryConfigResolver resolver = new ClusterDiscoveryConfigResolver(config::get);
        // Instances are tried in listed order, and the brackets and spaces around the list are
        // tolerated.
        config.put("discovery.cluster.search.instances", "[nohost, undeclared, primary, grpc]");
        config.put("discovery.cluster.search.undeclared.host", "h-undeclared");
        config.put("discovery.cluster.search.undeclared.ports", "http");
        config.put("discovery.cluster.search.undeclared.port.grpc", "9000");
        config.put("discovery.cluster.search.primary.host", " h-primary ");
        config.put("discovery.cluster.search.primary.ports", "primary,grpc");
        config.put("discovery.cluster.search.primary.port.grpc", "not-a-port");
        config.put("discovery.cluster.search.primary.port.primary", "9002");
        config.put("discovery.cluster.search.grpc.host", "h-grpc");
        config.put("discovery.cluster.search.grpc.ports", "primary, grpc");
        config.put("discovery.cluster.search.grpc.port.grpc", "9003");
        config.put("discovery.cluster.search.grpc.port.primary", "9004");

        // nohost has no host; undeclared does not list grpc in its ports; primary declares grpc
        // but its value is not a number, so primary's 9002 is taken with its host trimmed.
        assertEquals("h-primary:9002", location(resolver.resolve("search")));
        config.put("discovery.cluster.search.instances", "grpc");
        // With both declared and valid, grpc's 9003 wins over primary's 9004.
        assertEquals("h-grpc:9003", location(resolver.resolve("search")));
        assertNull(resolver.resolve("other"));
    }

    @Test
    void factoryChoosesDnsThenColumboThenStatic() {
        // DNS is chosen first whenever its flag is set, here in upper case.
        config.put("DNSServiceDiscovery.enabled", "TRUE");
        assertInstanceOf(DNSServiceDiscovery.class, ServiceDiscoveryFactory.create(config::get));

        config.remove("DNSServiceDiscovery.enabled");
        assertInstanceOf(ConfigurableServiceDiscovery.class, ServiceDiscoveryFactory.create(config::get));

        // A columbo port for worker0 from the secrets provider selects the Columbo client, which
        // is shut down to release it.
        SecretsConfigProvider.install(key -> "worker0.tabadminagent.columbo.port".equals(key) ? "1" : null);
        final IServiceDiscovery columbo = ServiceDiscoveryFactory.create(config::get);
        assertInstanceOf(GrpcDiscoveryServerClient.class, columbo);
        ((GrpcDiscoveryServerClient) columbo).shutdown();

        // features.Columbo set to False turns Columbo off even though the port is still present.
        config.put("features.Columbo", "False");
        assertInstanceOf(ConfigurableServiceDiscovery.class, ServiceDiscoveryFactory.create(config::get));
    }

    @Test
    void dnsDiscoveryGivesTheNamesAddressesWithItsPort() {
        // Sets the port given to every resolved address; finally clears it so later tests see the
        // default.
        System.setProperty("discovery.dns.port", "8443");
        try {
            final DNSServiceDiscovery discovery = new DNSServiceDiscovery();
            final List<IServiceLocation> all = discovery.getAllInstances("localhost");
            // localhost may resolve to several addresses, so only the IPv4 loopback must be among
            // them, and the list is printed on failure.
            assertTrue(all.stream().anyMatch(l -> "127.0.0.1:8443".equals(location(l))), all.toString());
            assertEquals(location(all.get(0)), location(discovery.getSingleInstance("localhost")));
            // .invalid names never resolve, which gives an empty list and null rather than an
            // exception.
            assertEquals(List.of(), discovery.getAllInstances("no-such-host.invalid"));
            assertNull(discovery.getSingleInstance("no-such-host.invalid"));
        } finally {
            System.clearProperty("discovery.dns.port");
        }
    }
}
