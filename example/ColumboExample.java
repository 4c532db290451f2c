/*
 * Starts an in-process discovery server with two instances of service "hog", then looks services
 * up through it in two ways: with the client that ServiceDiscoveryFactory gives, and with a
 * channel built from the bare name "discovery". The server listens on a port the system picks, and
 * that port is then added as the discovery service's own instance and published as a system
 * property before either lookup is set up. Each step prints a numbered line, ending with what an
 * empty service name does. The channel, the client and the server are shut down in that order.
 */
import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServicesRequest;
import com.vallalor.discovery.v5.PortTypePair;
import com.vallalor.discovery.v5.Service;
import com.vallalor.discovery.v5.ServiceInstance;
import com.vallalor.discovery.v5.server.ColumboDiscoveryServer;
import com.vallalor.standard.grpc.TableauGrpc;
import com.vallalor.standard.grpc.discovery.GrpcDiscoveryServerClient;
import com.vallalor.standard.grpc.discovery.IServiceDiscovery;
import com.vallalor.standard.grpc.discovery.ServiceDiscoveryFactory;

import io.grpc.InsecureChannelCredentials;
import io.grpc.InsecureServerCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds services through the Columbo discovery stand-in: with the factory's discovery client,
 * and with a channel built for a bare service name.
 */
public class ColumboExample {

    /**
     * Builds one instance with a single port mapping of type "grpc"; for example, ("hog", "a",
     * 7001) gives the URI services/hog/service_instances/a at localhost:7001.
     */
    private static ServiceInstance instance(String service, String id, int port) {
        return ServiceInstance.newBuilder()
                .setUri("services/" + service + "/service_instances/" + id)
                .setHost("localhost")
                .addPortMapping(PortTypePair.newBuilder().setType("grpc").setPort(port))
                .build();
    }

    public static void main(String[] args) throws Exception {
        // The list is copied into an ArrayList because List.of is immutable and an instance is
        // added to it after the server starts.
        final List<ServiceInstance> instances = new ArrayList<>(List.of(instance("hog", "a", 7001), instance("hog", "b", 7002)));
        // Port 0 lets the system choose a free port, which server.getPort() reads back once
        // start() has bound it.
        final Server server = TableauGrpc.newServerBuilderForPort(0, InsecureServerCredentials.create())
                .addService(new ColumboDiscoveryServer(instances)).build().start();
        // The discovery entry can only be built now, since its port is known only after start().
        instances.add(instance("discovery", "self", server.getPort()));
        System.out.println("1. discovery stand-in listening on port " + server.getPort());

        // The key is set before the factory call and the channel below are created.
        System.setProperty("worker0.tabadminagent.columbo.port", String.valueOf(server.getPort()));
        System.out.println("2. worker0.tabadminagent.columbo.port=" + server.getPort());

        final IServiceDiscovery discovery = ServiceDiscoveryFactory.create();
        // The cast throws ClassCastException if the factory returns any other IServiceDiscovery.
        final GrpcDiscoveryServerClient client = (GrpcDiscoveryServerClient) discovery;
        System.out.println("3. factory gave " + discovery.getClass().getSimpleName()
                + "; services " + client.listServices()
                + "; instances of hog " + discovery.getAllInstances("hog"));

        final ManagedChannel channel = TableauGrpc.newChannelBuilder("discovery", InsecureChannelCredentials.create()).build();
        final List<String> names = DiscoveryServiceGrpc.newBlockingStub(channel)
                .listServices(ListServicesRequest.getDefaultInstance())
                .getServicesList().stream().map(Service::getServiceName).collect(Collectors.toList());
        System.out.println("4. through channel '" + channel.authority() + "': services " + names);

        try {
            // The call either returns or throws a RuntimeException, and the printed line tells
            // which happened.
            discovery.getSingleInstance("");
            System.out.println("5. an empty service name was accepted");
        } catch (RuntimeException e) {
            System.out.println("5. an empty service name gives " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // The clients are closed before the server they talk to, and shutdownNow does not wait for
        // calls still in flight.
        channel.shutdownNow();
        client.shutdown();
        server.shutdownNow();
    }
}
