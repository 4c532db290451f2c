/*
 * Handles channel targets with the "columbo" scheme by creating one resolver per target, named by
 * the target's path. A resolver's start builds a discovery client from the environment and, if
 * that works, queues a lookup on the channel's offload executor. The lookup reports either the
 * address list or an UNAVAILABLE status to the listener saved in start. refresh and shutdown use
 * the client that start created, so start must run first; if creating the client failed, both do
 * nothing.
 */
package com.vallalor.standard.grpc.discovery;

import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.NameResolverProvider;
import io.grpc.Status;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves {@code columbo:///NAME} targets to the instances of service NAME that the Columbo
 * discovery server lists.
 */
public final class ColumboNameResolverProvider extends NameResolverProvider {
    static final String SCHEME = "columbo";

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected int priority() {
        // On gRPC's 0 to 10 provider scale, 5 is the midpoint; when several providers claim the
        // same scheme, the one with the higher priority is used.
        return 5;
    }

    @Override
    public String getDefaultScheme() {
        return SCHEME;
    }

    @Override
    public NameResolver newNameResolver(final URI targetUri, final NameResolver.Args args) {
        if (!SCHEME.equals(targetUri.getScheme())) {
            return null;
        }
        // The path of columbo:///NAME is "/NAME".
        return new ColumboNameResolver(targetUri.getPath().substring(1), args.getOffloadExecutor());
    }

    /**
     * Asks the discovery server for the service's instances off the channel's own thread.
     */
    private static final class ColumboNameResolver extends NameResolver {
        private static final Logger LOGGER = LoggerFactory.getLogger(ColumboNameResolver.class);

        private final String m_serviceName;
        private final Executor m_executor;
        private Listener2 m_listener;
        private GrpcDiscoveryServerClient m_client;

        ColumboNameResolver(final String serviceName, final Executor executor) {
            m_serviceName = serviceName;
            m_executor = executor;
        }

        @Override
        public String getServiceAuthority() {
            return m_serviceName;
        }

        @Override
        public void start(final Listener2 listener) {
            m_listener = listener;
            try {
                // If the client cannot be created, the error goes to the listener and m_client
                // stays null, so refresh and shutdown later do nothing.
                m_client = GrpcDiscoveryServerClient.fromEnvironment();
            } catch (RuntimeException e) {
                listener.onError(Status.UNAVAILABLE.withDescription(e.getMessage()).withCause(e));
                return;
            }
            refresh();
        }

        @Override
        public void refresh() {
            if (m_client != null) {
                // The lookup is a blocking remote call, so it runs on the offload executor rather
                // than on the thread that called start or refresh.
                m_executor.execute(this::resolve);
            }
        }

        private void resolve() {
            final List<IServiceLocation> locations;
            try {
                // A failed lookup is logged and reported as UNAVAILABLE with the exception as its
                // cause.
                locations = m_client.getAllInstances(m_serviceName);
            } catch (RuntimeException e) {
                LOGGER.warn("Columbo lookup of service '{}' failed: {}", m_serviceName, e.getMessage());
                m_listener.onError(Status.UNAVAILABLE
                        .withDescription("Columbo lookup of service '" + m_serviceName + "' failed")
                        .withCause(e));
                return;
            }
            // An empty result is reported as an error instead of as an empty address list.
            if (locations.isEmpty()) {
                m_listener.onError(Status.UNAVAILABLE
                        .withDescription("Columbo lists no instance of service '" + m_serviceName + "'"));
                return;
            }
            // Each location becomes its own address group, so instances hog/a at localhost:7001
            // and hog/b at localhost:7002 give two groups.
            final List<EquivalentAddressGroup> addresses = locations.stream()
                    .map(l -> new EquivalentAddressGroup(new InetSocketAddress(l.getHost(), l.getPort())))
                    .collect(Collectors.toList());
            m_listener.onResult(ResolutionResult.newBuilder().setAddresses(addresses).build());
        }

        @Override
        public void shutdown() {
            // Null when start failed to create the client.
            if (m_client != null) {
                m_client.shutdown();
            }
        }
    }
}
