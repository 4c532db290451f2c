/*
 * Runs GrpcDiscoveryServerClient against the stub discovery server over an in-process channel. The
 * tests check instance choice by port type, service listing, the mapping of gRPC failures to
 * status exceptions, and construction from the environment. setUp starts a fresh server with four
 * instances across two services, then a client on a channel with the same generated name. tearDown
 * shuts both down and resets the secrets provider. directExecutor on both sides runs each call on
 * the test thread.
 */
package com.vallalor.standard.grpc.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.discovery.v5.PortTypePair;
import com.vallalor.discovery.v5.ServiceInstance;
import com.vallalor.discovery.v5.server.ColumboDiscoveryServer;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.grpc.status.StatusAttributeKey;
import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;

import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GrpcDiscoveryServerClientTest {
    private Server server;
    private GrpcDiscoveryServerClient client;

    /**
     * Adds one port mapping per type; Map.of gives no fixed order for the mappings.
     */
    private static ServiceInstance instance(String uri, String host, Map<String, Integer> ports) {
        final ServiceInstance.Builder builder = ServiceInstance.newBuilder().setUri(uri).setHost(host);
        ports.forEach((type, port) -> builder.addPortMapping(PortTypePair.newBuilder().setType(type).setPort(port)));
        return builder.build();
    }

    @BeforeEach
    void setUp() throws Exception {
        final String name = InProcessServerBuilder.generateName();
        // The fourth uri starts with services/svc/ but lacks service_instances, and the assertions
        // expect the client to drop it even though the stub returns it for svc.
        server = InProcessServerBuilder.forName(name).directExecutor().addService(new ColumboDiscoveryServer(List.of(
                instance("services/svc/service_instances/1", "h1", Map.of("grpc", 1001, "primary", 2001)),
                instance("services/svc/service_instances/2", "h2", Map.of("primary", 2002)),
                instance("services/other/service_instances/1", "h3", Map.of("primary", 3001)),
                instance("services/svc/extra/4", "h4", Map.of("grpc", 4001))))).build().start();
        // The Optional gives this client a four-second call timeout.
        client = new GrpcDiscoveryServerClient(InProcessChannelBuilder.forName(name).directExecutor().build(),
                Optional.of(Duration.ofSeconds(4)));
    }

    @AfterEach
    void tearDown() {
        // The client is shut down before the server, and the secrets provider is reset because
        // fromEnvironment reads it.
        client.shutdown();
        server.shutdownNow();
        SecretsConfigProvider.resetForTests();
    }

    private static List<String> hostPorts(List<? extends IServiceLocation> locations) {
        return locations.stream().map(l -> l.getHost() + ":" + l.getPort()).collect(Collectors.toList());
    }

    @Test
    void instancesComeFromTheServerByPortType() {
        // Without a port type, grpc wins over primary across all instances.
        assertEquals(List.of("h1:1001"), hostPorts(client.getAllInstances("svc")));
        // getSingleInstance is wrapped in a list only to reuse hostPorts.
        assertEquals("h1:1001", hostPorts(List.of(client.getSingleInstance("svc"))).get(0));
        // Asking for primary gives both h1 and h2 in server order, although h1 also has grpc.
        assertEquals(List.of("h1:2001", "h2:2002"), hostPorts(client.getAllInstances("svc", "primary")));
        // Where no instance has grpc, primary is taken.
        assertEquals(List.of("h3:3001"), hostPorts(client.getAllInstances("other")));
        // No instance has an http port, which gives an empty list rather than null.
        assertEquals(List.of(), client.getAllInstances("svc", "http"));
        assertNull(client.getSingleInstance("none"));

        final List<IServiceInstanceEndpoint> endpoints = client.getAllInstanceEndpoints("svc", "primary");
        // The instance id is the last segment of the uri.
        assertEquals(List.of("1", "2"), endpoints.stream().map(IServiceInstanceEndpoint::getInstanceId).collect(Collectors.toList()));
        assertEquals(List.of("h1:2001", "h2:2002"), hostPorts(endpoints));

        // Service names come once each, in the order the stub first meets them, so svc from h4
        // adds no duplicate.
        assertEquals(List.of("svc", "other"), client.listServices());
    }

    @Test
    void errorsAreMappedBySourceAndCode() {
        final RemoteOperationArgumentInvalidException invalid =
                assertThrows(RemoteOperationArgumentInvalidException.class, () -> client.getAllInstances(""));
        assertEquals("service_uri", invalid.getTrailers().get(StatusAttributeKey.ATTRIBUTE_NAME));

        // With the server gone the call fails with no error source, which maps to the service-side
        // ServiceUnavailableException, whose trailers carry the operation name.
        server.shutdownNow();
        final ServiceUnavailableException unavailable =
                assertThrows(ServiceUnavailableException.class, () -> client.getSingleInstance("svc"));
        assertEquals("getSingleInstance", unavailable.getTrailers().get(StatusAttributeKey.OPERATION_NAME));
        assertThrows(ServiceUnavailableException.class, () -> client.listServices());
    }

    @Test
    void fromEnvironmentNeedsAPortAndTakesItsTimeoutFromConfig() throws Exception {
        SecretsConfigProvider.install(key -> null);
        // With no columbo port in the config, fromEnvironment throws IllegalStateException.
        assertThrows(IllegalStateException.class, GrpcDiscoveryServerClient::fromEnvironment);

        // A server that accepts connections but never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The port points at a socket that accepts connections but never replies, so a call
            // can end only at its deadline. The ListServiceInstances key sets that timeout to one
            // second.
            final Map<String, String> config = Map.of(
                    "worker0.tabadminagent.columbo.port", String.valueOf(silent.getLocalPort()),
                    "DiscoveryService.ListServiceInstances", "1");
            SecretsConfigProvider.install(config::get);
            final GrpcDiscoveryServerClient fromEnvironment = GrpcDiscoveryServerClient.fromEnvironment();
            try {
                final long start = System.nanoTime();
                assertThrows(ServiceDeadlineExceededException.class, () -> fromEnvironment.getAllInstances("svc"));
                // The elapsed time must round to 1 second, that is between 0.5 and 1.5 seconds,
                // showing the configured timeout ended the call.
                assertEquals(1, Math.round((System.nanoTime() - start) / 1e9));
            } finally {
                // Shut down in finally so the channel is released even when an assertion fails.
                fromEnvironment.shutdown();
            }
        }
    }
}
