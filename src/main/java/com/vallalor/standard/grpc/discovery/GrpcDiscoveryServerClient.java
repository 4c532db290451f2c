package com.vallalor.standard.grpc.discovery;

import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServiceInstancesRequest;
import com.vallalor.discovery.v5.ListServicesRequest;
import com.vallalor.discovery.v5.PortTypePair;
import com.vallalor.discovery.v5.Service;
import com.vallalor.discovery.v5.ServiceInstance;
import com.vallalor.standard.grpc.TableauGrpc;
import com.vallalor.standard.grpc.config.ConfigProvider;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.grpc.status.StatusAttributeKey;
import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.client.RemoteOperationUnauthenticatedException;
import com.vallalor.standard.microservices.status.service.ServiceDataLossException;
import com.vallalor.standard.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.standard.microservices.status.service.ServiceInternalErrorException;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;
import com.vallalor.standard.microservices.status.service.ServiceUnknownErrorException;

import io.grpc.Channel;
import io.grpc.ClientInterceptors;
import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gRPC client for the Columbo discovery service.
 *
 * The columbo port is read from the {@code worker*.tabadminagent.columbo.port} config key for the worker
 * the process is running in.
 */
public class GrpcDiscoveryServerClient implements IServiceDiscovery {

    private static final Logger LOGGER = LoggerFactory.getLogger(GrpcDiscoveryServerClient.class);

    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(4);

    // e.g. "services/hog/service_instances/foo"
    private static final Pattern INSTANCE_URI_PATTERN =
            Pattern.compile("services/([^/]*)/service_instances/([^/]*)");

    private static final Pattern WORKER_COLUMBO_PORT_KEY = Pattern.compile(
            "worker\\d+\\.tabadminagent\\.columbo\\.port");

    private final ManagedChannel m_rawChannel;
    private final Channel m_interceptedChannel;
    private final Optional<Duration> m_timeout;

    /**
     * Builds a client for the discovery service at the specified host and port, using
     * the default timeout (4 seconds).
     *
     * @param host The hostname for the discovery service.
     * @param port The port for the discovery service.
     */
    public GrpcDiscoveryServerClient(final String host, final int port) {
        this(host, port, Optional.of(DEFAULT_TIMEOUT));
    }

    /**
     * Builds a client for the discovery service at the specified host and port, using
     * the specified timeout.
     *
     * @param host The hostname for the discovery service.
     * @param port The port for the discovery service.
     * @param timeout Timeout duration for discovery calls; empty = never time out.
     */
    public GrpcDiscoveryServerClient(final String host, final int port, final Optional<Duration> timeout) {
        m_rawChannel = Grpc
                .newChannelBuilder(host + ":" + port, InsecureChannelCredentials.create())
                .build();
        // Calls go through the interceptors; shutdown acts on the raw channel, which is why both
        // are kept.
        m_interceptedChannel = ClientInterceptors.intercept(m_rawChannel, TableauGrpc.getClientInterceptors());
        m_timeout = timeout;
    }

    /**
     * Builds a client for the discovery service using the specified managed channel, optionally with
     * the specified timeout. The channel is used directly without interceptors.
     *
     * @param channel The managed channel to use for communication.
     * @param timeout Timeout duration for discovery calls; empty = never time out.
     */
    GrpcDiscoveryServerClient(final ManagedChannel channel, final Optional<Duration> timeout) {
        m_rawChannel = channel;
        m_interceptedChannel = channel;
        m_timeout = timeout;
    }

    /**
     * Unlike other service discovery clients, this one throws an exception if there's no columbo port
     * configuration, rather than picking a default port.
     * @return client configured using localhost and the columbo port specified in the configuration.
     * @throws IllegalStateException if the key isn't defined
     */
    public static GrpcDiscoveryServerClient fromEnvironment() {
        final int port = getColumboPort();
        // Without a usable port this fails fast; ServiceDiscoveryFactory instead falls back to
        // static configuration.
        if (port == MISSING_COLUMBO_PORT) {
            final String portKey = getWorkerName() + ".tabadminagent.columbo.port";
            throw new IllegalStateException("Columbo port not configured: " + portKey);
        }
        final Optional<Duration> timeout = getColumboTimeout();
        LOGGER.info("Columbo discovery activated: workerName={}, portKey={}.tabadminagent.columbo.port, host=localhost, port={}, timeout={}",
            getWorkerName(),
            getWorkerName(),
            port,
            timeout.map(Duration::toString).orElse("none"));
        // Unlike the factory, this path takes its timeout from config; the factory's two-argument
        // constructor always uses 4 seconds.
        return new GrpcDiscoveryServerClient("localhost", port, timeout);
    }

    @Override
    public IServiceLocation getSingleInstance(final String serviceName) {
        return getSingleInstanceHelper(serviceName, null);
    }

    @Override
    public IServiceLocation getSingleInstance(final String serviceName, final String portType) {
        return getSingleInstanceHelper(serviceName, portType);
    }

    @Override
    public List<IServiceLocation> getAllInstances(final String serviceName) {
        return getAllInstancesHelper(serviceName, null);
    }

    @Override
    public List<IServiceLocation> getAllInstances(final String serviceName, final String portType) {
        return getAllInstancesHelper(serviceName, portType);
    }

    public List<IServiceInstanceEndpoint> getAllInstanceEndpoints(final String serviceName, final String portType) {
        return getAllInstanceEndpointsHelper(serviceName, portType);
    }

    public List<String> listServices() {
        try {
            return listServicesHelper();
        } catch (StatusRuntimeException e) {
            LOGGER.error("Error listing services from Columbo: {}", e.getMessage());
            throw mapToShimOrRethrow(e, "listServices");
        }
    }

    public void shutdown() {
        // Only starts an orderly shutdown; in-flight calls may still finish and this method does
        // not wait for termination.
        m_rawChannel.shutdown();
    }

    /**
     * @param serviceName name of the service to retrieve
     * @param portType the name of the port type to use from among those advertised by the service.
     *                 If null or blank, the best tagged port will be selected automatically (grpc, then primary).
     * @return an instance of {@code IServiceLocation} on a random instance of the service, or null if that
     * service has no matching entries.
     */
    private IServiceLocation getSingleInstanceHelper(final String serviceName, final String portType) {
        try {
            final var instanceInfos = getServiceInstanceInfos(serviceName, portType);
            final var chosen = randomInstance(instanceInfos);
            return toServiceLocation(chosen, portType);
        } catch (StatusRuntimeException e) {
            LOGGER.error("Error getting single instance for service {}: {}", serviceName, e.getMessage());
            throw mapToShimOrRethrow(e, "getSingleInstance");
        }
    }

    /**
     * @param serviceName name of the service to retrieve
     * @param portType the name of the port type to use from among those advertised by the service.
     *                 If null or blank, the best tagged port will be selected automatically (grpc, then primary).
     * @return a collection of {@code IServiceLocation} for all advertised instances of the service,
     * or an empty collection if that service has no matching entries.
     */
    private List<IServiceLocation> getAllInstancesHelper(final String serviceName, final String portType) {
        try {
            final var instanceInfos = getServiceInstanceInfos(serviceName, portType);
            return instanceInfos.stream()
                    .map(info -> toServiceLocation(info, portType))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (StatusRuntimeException e) {
            LOGGER.error("Error getting all instances for service {}: {}", serviceName, e.getMessage());
            throw mapToShimOrRethrow(e, "getAllInstances");
        }
    }

    /**
     * Lists an endpoint (instance id, host and port) for every instance of the service.
     * @param serviceName The service name to look up
     * @param portType The port type to use for the service endpoints, or null to use automatic selection
     * @return List of IServiceInstanceEndpoint
     */
    private List<IServiceInstanceEndpoint> getAllInstanceEndpointsHelper(final String serviceName,
                                                                      final String portType) {
        try {
            final var instanceInfos = getServiceInstanceInfos(serviceName, portType);
            return instanceInfos.stream()
                .map(info -> toServiceInstanceEndpoint(info, portType))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        } catch (StatusRuntimeException e) {
            LOGGER.error("Error getting all instance endpoints for service {}: {}", serviceName, e.getMessage());
            // Unlike the other lookups, this one rethrows the raw gRPC exception without mapping
            // it to a shim exception.
            throw e;
        }
    }

    private List<String> listServicesHelper() {
        final var request = ListServicesRequest.newBuilder().build();
        var blockingStub = DiscoveryServiceGrpc.newBlockingStub(m_interceptedChannel);
        // Apply timeout to listServices if specified
        if (m_timeout.isPresent()) {
            LOGGER.debug("Service discovery client timeout: {}ms", m_timeout.get().toMillis());
            // The deadline is set per call on a fresh stub, so each RPC gets the full timeout
            // rather than sharing one.
            blockingStub = blockingStub.withDeadlineAfter(m_timeout.get().toMillis(), TimeUnit.MILLISECONDS);
        } else {
            LOGGER.debug("Service discovery client timeout: never");
        }
        final var services = blockingStub.listServices(request).getServicesList();
        if (services == null) {
            return Collections.emptyList();
        }

        return services.stream().map(Service::getServiceName).collect(Collectors.toList());
    }

    private List<ServiceInstanceInfo> getServiceInstanceInfos(final String serviceName, final String portType) {
        final var instances = getServiceInstanceListFromService(serviceName);
        if (instances.isEmpty()) {
            return Collections.emptyList();
        }
        var instanceInfos = serviceInstancesToServiceInstanceInfos(instances);
        // With no port type, selection prefers grpc over primary; with one, instances lacking that
        // port type are dropped.
        if (portType == null || portType.isBlank()) {
            instanceInfos = filterByCommonPortType(instanceInfos);
        } else {
            instanceInfos = instanceInfos.stream()
                    .filter(info -> info.hasPort(portType))
                    .collect(Collectors.toList());
        }
        return instanceInfos;
    }

    private List<ServiceInstance> getServiceInstanceListFromService(final String serviceName) {
        final var request = ListServiceInstancesRequest.newBuilder()
                .setServiceUri("services/" + serviceName)
                .build();
        var blockingStub = DiscoveryServiceGrpc.newBlockingStub(m_interceptedChannel);
        if (m_timeout.isPresent()) {
            LOGGER.debug("Service discovery client timeout: {}ms", m_timeout.get().toMillis());
            blockingStub = blockingStub.withDeadlineAfter(m_timeout.get().toMillis(), TimeUnit.MILLISECONDS);
        } else {
            LOGGER.debug("Service discovery client timeout: never");
        }
        final var response = blockingStub.listServiceInstances(request).getServiceInstancesList();

        // Defensive null check
        return (response == null) ? Collections.emptyList() : response;
    }

    private List<ServiceInstanceInfo> serviceInstancesToServiceInstanceInfos(final List<ServiceInstance> instances) {
        return instances.stream()
                .map(this::toInstanceInfo)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * @param instanceInfos the instances to be filtered.
     * @return if the instances contain a {@code grpc} port, then this will return {@code grpc} ports only; otherwise
     * returns {@code primary} ports only.
     */
    private static List<ServiceInstanceInfo> filterByCommonPortType(final List<ServiceInstanceInfo> instanceInfos) {
        // The choice is made across all instances, not per instance: if any one advertises grpc,
        // instances with only a primary port are dropped entirely.
        final boolean hasGrpcPortType = instanceInfos.stream().anyMatch(info -> info.hasPort(StandardPort.GRPC.getValue()));
        final String portType = hasGrpcPortType
                ? StandardPort.GRPC.getValue()
                : StandardPort.PRIMARY.getValue();
        return instanceInfos.stream()
                .filter(info -> info.hasPort(portType))
                .collect(Collectors.toList());
    }

    private ServiceInstanceInfo toInstanceInfo(final ServiceInstance instance) {
        // matches() requires the whole uri to fit, so extra path segments or a missing "services/"
        // prefix drop the instance with a warning.
        final var matcher = INSTANCE_URI_PATTERN.matcher(instance.getUri());
        if (!matcher.matches()) {
            LOGGER.warn("Invalid service instance uri {}", instance.getUri());
            return null;
        }
        final var serviceName = matcher.group(1);
        final var id = matcher.group(2);

        return new ServiceInstanceInfo(serviceName, id, instance.getHost(),
                toPortMap(instance.getPortMappingList()));
    }

    private Map<String, Integer> toPortMap(final List<PortTypePair> ports) {
        // Collectors.toMap throws IllegalStateException if an instance lists the same port type
        // twice; that escapes the StatusRuntimeException handlers in the callers.
        return ports.stream()
                .collect(Collectors.toMap(PortTypePair::getType, PortTypePair::getPort));
    }

    private static ServiceInstanceInfo randomInstance(final List<ServiceInstanceInfo> instances) {
        // An empty list yields null, which toServiceLocation turns into a null location instead of
        // an exception.
        if (instances.isEmpty()) {
            return null;
        }
        // Upper bound is exclusive, so the index is always in range; with one instance it is
        // always 0.
        return instances.get(ThreadLocalRandom.current().nextInt(0, instances.size()));
    }

    private static IServiceLocation toServiceLocation(final ServiceInstanceInfo info, final String portType) {
        if (info == null) {
            return null;
        }
        if (portType == null || portType.isBlank()) {
            // Per-instance default: grpc if this instance has it, else primary. An instance with
            // neither yields null, which callers filter out or return as "no location".
            final String defaultPort = info.hasPort(StandardPort.GRPC.getValue())
                    ? StandardPort.GRPC.getValue()
                    : StandardPort.PRIMARY.getValue();
            final var defaultPortNumber = info.getPort(defaultPort);
            return (defaultPortNumber == null) ? null
                    : new ServiceLocation(info.getHost(), defaultPortNumber);
        } else {
            final var port = info.getPort(portType);
            return (port == null) ? null
                    : new ServiceLocation(info.getHost(), port);
        }
    }

    private static IServiceInstanceEndpoint toServiceInstanceEndpoint(final ServiceInstanceInfo info, final String portType) {

        if (info == null) {
            return null;
        }

        final Integer port;
        if (portType == null || portType.isBlank()) {
            final String defaultPort = info.hasPort(StandardPort.GRPC.getValue())
                    ? StandardPort.GRPC.getValue()
                    : StandardPort.PRIMARY.getValue();
            port = info.getPort(defaultPort);
        } else {
            port = info.getPort(portType);
        }

        if (port == null) {
            return null;
        }

        return new ServiceInstanceEndpoint(info.getInstanceId(), info.getHost(), port);
    }

    /** Returned by {@link #getColumboPort()} when no usable columbo port is configured. */
    public static final int MISSING_COLUMBO_PORT = -1;

    /**
     * Identifies the columbo port for the current worker from the {@code worker{N}.tabadminagent.columbo.port} key.
     * @return The columbo port for the current worker; {@link #MISSING_COLUMBO_PORT} if it can't be found.
     */
    public static int getColumboPort() {
        final String portKey = getWorkerName() + ".tabadminagent.columbo.port";
        LOGGER.debug("Looking up config for discovery port with key {}.", portKey);
        final String portStr = getConfigValue(portKey);
        // Blank and non-numeric values both report MISSING_COLUMBO_PORT; no range check is made,
        // so "0" or "70000" comes back as is.
        if (portStr == null || portStr.isBlank()) {
            return MISSING_COLUMBO_PORT;
        }
        try {
            return Integer.parseInt(portStr.trim());
        } catch (NumberFormatException e) {
            return MISSING_COLUMBO_PORT;
        }
    }

    /** Get the current worker name (e.g. "worker0") for the process's backend properties file. */
    private static String getWorkerName() {
        final String workerId = getConfigValue("worker_id");
        // A missing, blank or non-numeric worker_id resolves to "worker0".
        int id = 0;
        if (workerId != null && !workerId.isBlank()) {
            try {
                id = Integer.parseInt(workerId.trim());
            } catch (NumberFormatException e) {
                // leave id = 0
            }
        }
        return String.format("worker%d", id);
    }

    /**
     * Reads the discovery timeout in seconds from {@code DiscoveryService.ListServiceInstances},
     * falling back to {@code grpc.timeout}.
     * @return empty = never time out
     */
    private static Optional<Duration> getColumboTimeout() {
        final String listTimeout = getConfigValue("DiscoveryService.ListServiceInstances");
        final String grpcTimeout = getConfigValue("grpc.timeout");

        final String timeoutSource;
        final String timeoutStr;
        // A blank DiscoveryService.ListServiceInstances value counts as unset, so grpc.timeout is
        // used; an unparsable first value does not fall back to grpc.timeout.
        if (listTimeout != null && !listTimeout.isBlank()) {
            timeoutSource = "DiscoveryService.ListServiceInstances";
            timeoutStr = listTimeout;
        } else if (grpcTimeout != null && !grpcTimeout.isBlank()) {
            timeoutSource = "grpc.timeout";
            timeoutStr = grpcTimeout;
        } else {
            LOGGER.info("Columbo discovery timeout config: timeoutSource=none");
            return Optional.empty();
        }

        try {
            final int seconds = Integer.parseInt(timeoutStr.trim());
            // Zero or negative seconds mean no deadline, the same as an absent or unparsable
            // value; e.g. "0" gives empty and "5" gives 5 seconds.
            if (seconds <= 0) {
                LOGGER.info("Columbo discovery timeout config: timeoutSource={}, seconds={} -> none", timeoutSource, seconds);
                return Optional.empty();
            }
            LOGGER.info("Columbo discovery timeout config: timeoutSource={}, seconds={}", timeoutSource, seconds);
            return Optional.of(Duration.ofSeconds(seconds));
        } catch (NumberFormatException e) {
            LOGGER.info("Columbo discovery timeout config: timeoutSource={}, rawValue='{}' -> none", timeoutSource, timeoutStr.trim());
            return Optional.empty();
        }
    }

    /**
     * Get value for key from the config provider. For worker columbo port keys, falls back to
     * system properties and then environment variables.
     */
    private static String getConfigValue(final String key) {
        final ConfigProvider provider = SecretsConfigProvider.get();
        String v = provider.get(key);
        if (v != null) {
            return v;
        }
        // Only keys of the form worker<N>.tabadminagent.columbo.port fall back to system
        // properties and the environment; every other key comes solely from the config provider.
        if (key != null && WORKER_COLUMBO_PORT_KEY.matcher(key).matches()) {
            v = System.getProperty(key);
            if (v != null) {
                return v;
            }
            // Environment names can't contain dots, so two spellings are tried:
            // "worker1.tabadminagent.columbo.port" becomes WORKER1_TABADMINAGENT_COLUMBO_PORT
            // first, then WORKER1__TABADMINAGENT__COLUMBO__PORT.
            final String k1 = key.toUpperCase().replace('.', '_').replace('-', '_');
            final String k2 = key.toUpperCase().replace(".", "__").replace('-', '_');
            v = System.getenv(k1);
            if (v == null) {
                v = System.getenv(k2);
            }
            return v;
        }
        return null;
    }

    /**
     * Maps a StatusRuntimeException into one of the abstract shim exceptions, if known.
     * Otherwise it rethrows the original.
     *
     * @param e StatusRuntimeException type
     * @param calledOperationName name of operation being called
     */
    private RuntimeException mapToShimOrRethrow(final StatusRuntimeException e, final String calledOperationName) {
        final Metadata trailers = e.getTrailers();
        // make sure there's always a cause; provide the original exception when needed
        final Throwable cause = (e.getCause() != null) ? e.getCause() : e;
        final String description = e.getStatus().getDescription();

        // Check for Unauthenticated first
        if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
            return new RemoteOperationUnauthenticatedException.Builder()
                    .withMessage(description)
                    .withCause(cause)
                    .build();
        }

        // Mapping based on error source
        final String errorSourceStr = (trailers != null) ? trailers.get(StatusAttributeKey.ERROR_SOURCE) : null;
        // A missing trailer, missing header or any value other than "client" (case-insensitive) is
        // treated as a service-side error.
        final boolean isClient = "client".equalsIgnoreCase(errorSourceStr);

        if (isClient) {
            final String resourceId = (trailers != null) ? trailers.get(StatusAttributeKey.RESOURCE_ID) : null;
            final String attributeName = (trailers != null) ? trailers.get(StatusAttributeKey.ATTRIBUTE_NAME) : null;
            final String validationCode = (trailers != null) ? trailers.get(StatusAttributeKey.VALIDATION_CODE) : null;

            switch (e.getStatus().getCode()) {
                case INVALID_ARGUMENT ->  {
                    final RemoteOperationArgumentInvalidException.Builder
                            invalidArgBuilder = new RemoteOperationArgumentInvalidException.Builder()
                            .withMessage(description)
                            .withCause(cause);
                    if (attributeName != null) {
                        invalidArgBuilder.withAttributeName(attributeName);
                    }
                    if (resourceId != null) {
                        invalidArgBuilder.withResourceId(resourceId);
                    }
                    if (validationCode != null) {
                        invalidArgBuilder.withValidationCode(validationCode);
                    }
                    return invalidArgBuilder.build();
                }
                // Client-side errors other than INVALID_ARGUMENT are rethrown unchanged; the throw
                // leaves this method, so callers' "throw mapToShimOrRethrow" never sees a return
                // value.
                default -> {
                    throw e;
                }
            }
        } else {
            var calledServiceName = "GrpcDiscoveryServerClient";
            switch (e.getStatus().getCode()) {
                case DEADLINE_EXCEEDED -> {
                    return new ServiceDeadlineExceededException.Builder()
                            .withServiceName(calledServiceName)
                            .withOperationName(calledOperationName)
                            .withMessage(description)
                            .withCause(cause)
                            .build();
                }
                case UNAVAILABLE -> {
                    return new ServiceUnavailableException.Builder()
                            .withServiceName(calledServiceName)
                            .withOperationName(calledOperationName)
                            .withMessage(description)
                            .withCause(cause)
                            .build();
                }
                case INTERNAL -> {
                    return new ServiceInternalErrorException.Builder()
                            .withServiceName(calledServiceName)
                            .withOperationName(calledOperationName)
                            .withMessage(description)
                            .withCause(cause)
                            .build();
                }
                case UNKNOWN -> {
                    return new ServiceUnknownErrorException.Builder()
                            .withServiceName(calledServiceName)
                            .withOperationName(calledOperationName)
                            .withMessage(description)
                            .withCause(cause)
                            .build();
                }
                case DATA_LOSS -> {
                    return new ServiceDataLossException.Builder()
                            .withServiceName(calledServiceName)
                            .withOperationName(calledOperationName)
                            .withMessage(description)
                            .withCause(cause)
                            .build();
                }
                // Service-side codes not listed here, e.g. NOT_FOUND or PERMISSION_DENIED, reach
                // callers as the raw StatusRuntimeException.
                default -> {
                    throw e;
                }
            }
        }
    }

    /**
     * Describes the location of a specific service instance: its id, host and ports by port type.
     */
    private static final class ServiceInstanceInfo {
        private final String m_instanceId;
        private final String m_host;
        private final Map<String, Integer> m_ports;

        /**
         * @param serviceName provides context only; isn't used
         */
        ServiceInstanceInfo(final String serviceName, final String instanceId, final String host,
                            final Map<String, Integer> ports) {
            m_instanceId = instanceId;
            m_host = host;
            // Copied and wrapped unmodifiable, so later changes to the caller's map have no effect
            // here.
            m_ports = ports != null
                    ? Collections.unmodifiableMap(new HashMap<>(ports))
                    : Collections.emptyMap();
        }

        String getInstanceId() {
            return m_instanceId;
        }

        String getHost() {
            return m_host;
        }

        boolean hasPort(final String portType) {
            return m_ports.containsKey(portType);
        }

        Integer getPort(final String portType) {
            return m_ports.get(portType);
        }
    }
}
