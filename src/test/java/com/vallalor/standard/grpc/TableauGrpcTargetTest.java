/*
 * Tests that channels built from a bare service name reach real servers through each way the
 * builder can resolve a name: DNS-style discovery, a discovery server, cluster keys and static
 * keys. setUp starts two discovery-service servers, A and B, and each lists one service name ("a"
 * or "b"), so the answer to listServices shows which server handled a call. A third discovery
 * server lists two "svc" instances that point at the ports of A and B. The config is a mutable map
 * installed as the secrets provider, so a test fills in keys before it builds a channel and may
 * change them between channels.
 */
package com.vallalor.standard.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServicesRequest;
import com.vallalor.discovery.v5.PortTypePair;
import com.vallalor.discovery.v5.Service;
import com.vallalor.discovery.v5.ServiceInstance;
import com.vallalor.discovery.v5.server.ColumboDiscoveryServer;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;

import io.grpc.InsecureChannelCredentials;
import io.grpc.InsecureServerCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bare service names as channel targets, each path carrying a real call. */
class TableauGrpcTargetTest {
    /**
     * Every server and channel is collected here so tearDown can shut all of them down, even when
     * an assertion fails partway through a test.
     */
    private final List<Server> servers = new ArrayList<>();
    private final List<ManagedChannel> channels = new ArrayList<>();
    private final Map<String, String> config = new HashMap<>();
    private Server serverA;
    private Server serverB;
    private Server discovery;

    /**
     * Builds an instance with a URI of the form services/<service>/service_instances/<id> and a
     * single port mapping of type "grpc" on localhost; for example, instance("svc", "2", 5000)
     * points at localhost:5000.
     */
    private static ServiceInstance instance(String service, String id, int port) {
        return ServiceInstance.newBuilder().setUri("services/" + service + "/service_instances/" + id)
                .setHost("localhost").addPortMapping(PortTypePair.newBuilder().setType("grpc").setPort(port)).build();
    }

    /** A stand-in discovery server; which one answered shows in the service names it lists. */
    private Server serve(List<ServiceInstance> instances) throws Exception {
        final Server server = TableauGrpc.newServerBuilderForPort(0, InsecureServerCredentials.create())
                .addService(new ColumboDiscoveryServer(instances)).build().start();
        servers.add(server);
        return server;
    }

    @BeforeEach
    void setUp() throws Exception {
        // The instances listed by A and B are never dialled; only their service names, "a" and
        // "b", come back in listServices answers.
        serverA = serve(List.of(instance("a", "1", 1)));
        serverB = serve(List.of(instance("b", "1", 1)));
        // Two instances of "svc", one on A's port and one on B's, give round-robin two addresses
        // to spread calls across.
        discovery = serve(List.of(instance("svc", "1", serverA.getPort()), instance("svc", "2", serverB.getPort())));
        // A method reference to the live map is installed, so channels built later see keys that a
        // test puts or removes midway.
        SecretsConfigProvider.install(config::get);
    }

    @AfterEach
    void tearDown() {
        channels.forEach(ManagedChannel::shutdownNow);
        servers.forEach(Server::shutdownNow);
        SecretsConfigProvider.resetForTests();
        // The DNS port is a JVM-wide system property and would leak into later tests if it were
        // left set.
        System.clearProperty("discovery.dns.port");
    }

    private ManagedChannel channel(String target) {
        final ManagedChannel channel = TableauGrpc.newChannelBuilder(target, InsecureChannelCredentials.create()).build();
        channels.add(channel);
        return channel;
    }

    /**
     * The list of service names identifies the answering server: ["a"] means A handled the call
     * and ["b"] means B did.
     */
    private static List<String> listServices(ManagedChannel channel) {
        return DiscoveryServiceGrpc.newBlockingStub(channel).listServices(ListServicesRequest.getDefaultInstance())
                .getServicesList().stream().map(Service::getServiceName).collect(Collectors.toList());
    }

    @Test
    void dnsDiscoveryTakesBareNamesWhenEnabled() {
        // The discovery port is set as well, yet the call lands on A through discovery.dns.port,
        // so enabled DNS discovery takes precedence over the discovery server.
        config.put("DNSServiceDiscovery.enabled", "true");
        config.put("worker0.tabadminagent.columbo.port", String.valueOf(discovery.getPort()));
        System.setProperty("discovery.dns.port", String.valueOf(serverA.getPort()));

        final ManagedChannel channel = channel("localhost");

        // The authority carries A's host and port, so on this path the bare name is replaced by an
        // address.
        assertEquals("localhost:" + serverA.getPort(), channel.authority());
        assertEquals(List.of("a"), listServices(channel));
    }

    @Test
    void columboResolvesBareNamesAndCallsGoRoundRobin() {
        // Only the discovery port is set, so "svc" is resolved from the discovery server's
        // two-instance listing.
        config.put("worker0.tabadminagent.columbo.port", String.valueOf(discovery.getPort()));

        final ManagedChannel channel = channel("svc");
        final Set<List<String>> answered = new HashSet<>();
        // Four calls go round-robin over two instances and should reach both A and B; the set
        // collapses repeated answers, so it ends with exactly ["a"] and ["b"].
        for (int i = 0; i < 4; i++) {
            answered.add(listServices(channel));
        }

        // Unlike the DNS path, the authority here stays the bare name "svc".
        assertEquals("svc", channel.authority());
        assertEquals(Set.of(List.of("a"), List.of("b")), answered);
        // A name that the discovery server does not list resolves to no address, and the call
        // fails with UNAVAILABLE instead of hanging.
        final StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> listServices(channel("nosuch")));
        assertEquals(Status.Code.UNAVAILABLE, e.getStatus().getCode());
    }

    @Test
    void withoutColumboClusterKeysComeBeforeStaticKeysThenTheNameIsLeftAlone() {
        // With the feature flag off, the discovery server is ignored even though its port is set;
        // the cluster keys describe a single instance, i1, on A's port, and the static
        // microservice keys point at B's port.
        config.put("features.Columbo", "false");
        config.put("worker0.tabadminagent.columbo.port", String.valueOf(discovery.getPort()));
        config.put("vizportal.svc.server.enabled", "true");
        config.put("vizportal_0.microservice.svc.port", String.valueOf(serverB.getPort()));
        config.put("discovery.cluster.svc.instances", "[i1]");
        config.put("discovery.cluster.svc.i1.host", "localhost");
        config.put("discovery.cluster.svc.i1.ports", "grpc");
        config.put("discovery.cluster.svc.i1.port.grpc", String.valueOf(serverA.getPort()));

        // When both kinds of key are present, the cluster keys win and A answers.
        assertEquals(List.of("a"), listServices(channel("svc")));

        // Once the cluster instance list is removed, the static keys apply and B answers.
        config.remove("discovery.cluster.svc.instances");
        assertEquals(List.of("b"), listServices(channel("svc")));

        // With the enabled flag removed, no source applies, and "svc" is kept unchanged as the
        // authority, just as a host:port target is kept as given.
        config.remove("vizportal.svc.server.enabled");
        assertEquals("svc", channel("svc").authority());
        final String hostPort = "localhost:" + serverA.getPort();
        assertEquals(hostPort, channel(hostPort).authority());
    }
}
