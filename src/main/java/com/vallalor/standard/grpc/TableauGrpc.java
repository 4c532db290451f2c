package com.vallalor.standard.grpc;

import com.vallalor.standard.discovery.ServiceDiscoveryClient;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.grpc.context.v1.ActorV1Context;
import com.vallalor.standard.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.standard.grpc.discovery.ClusterDiscoveryConfigResolver;
import com.vallalor.standard.grpc.discovery.ConfigurableServiceDiscovery;
import com.vallalor.standard.grpc.discovery.GrpcDiscoveryServerClient;
import com.vallalor.standard.grpc.discovery.IServiceLocation;
import com.vallalor.standard.grpc.interceptors.context.AppendContextHeadersClientInterceptor;
import com.vallalor.standard.grpc.interceptors.context.IContextProvider;
import com.vallalor.standard.grpc.interceptors.context.ReadContextHeadersServerInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.ActorV1ServerInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.EnvironmentTraceIdGenerator;
import com.vallalor.standard.grpc.interceptors.logging.IRequestTraceIdGenerator;
import com.vallalor.standard.grpc.interceptors.logging.RequestTraceClientInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.RequestTraceServerInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.ServerNameInterceptor;
import com.vallalor.standard.grpc.interceptors.operation.OperationNameContextInterceptor;
import com.vallalor.standard.grpc.interceptors.secrets.RequestSecretClientInterceptor;
import com.vallalor.standard.grpc.interceptors.secrets.ResponseSecretServerInterceptor;
import com.vallalor.standard.grpc.interceptors.status.LegacyToSreBridgeInterceptor;
import com.vallalor.standard.grpc.interceptors.status.StatusPassthroughServerInterceptor;

import io.grpc.BindableService;
import io.grpc.ChannelCredentials;
import io.grpc.ClientInterceptor;
import io.grpc.Grpc;
import io.grpc.ManagedChannelBuilder;
import io.grpc.ServerBuilder;
import io.grpc.ServerCredentials;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Intercepted gRPC channels, servers and RPC metadata
 */
public final class TableauGrpc {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableauGrpc.class);
    private static final String COLUMBO_FEATURE_FLAG_KEY = "features.Columbo";

    // Feature flag: DNS-based service discovery enabled (defaults to false when missing)
    private static final String DNS_SERVICE_DISCOVERY_FEATURE_FLAG_KEY = "DNSServiceDiscovery.enabled";

    private static final String ROUND_ROBIN_POLICY_NAME = "round_robin";

    private TableauGrpc() { }

    /**
     * Columbo rewriting needs two things: the features.Columbo flag must not be turned off, and a
     * Columbo port must be configured.
     */
    private static boolean isColumboEnabledForBackCompat() {
        final var v = SecretsConfigProvider.get().get(COLUMBO_FEATURE_FLAG_KEY);
        // Default true if missing (back-compat)
        final boolean flagEnabled = (v == null) || Boolean.parseBoolean(v.trim());
        if (!flagEnabled) {
            return false;
        }
        // Back-compat: only auto-rewrite bare logical names when Columbo is explicitly configured in this environment.
        return GrpcDiscoveryServerClient.getColumboPort() != GrpcDiscoveryServerClient.MISSING_COLUMBO_PORT;
    }

    /**
     * Unlike the Columbo flag, a missing value here means disabled. Only a trimmed value that
     * parseBoolean accepts as true turns DNS discovery on.
     */
    private static boolean isDnsServiceDiscoveryEnabledForBackCompat() {
        final var v = SecretsConfigProvider.get().get(DNS_SERVICE_DISCOVERY_FEATURE_FLAG_KEY);
        // Default false if missing
        return v != null && Boolean.parseBoolean(v.trim());
    }

    /**
     * The caller must pass a trimmed, non-null target. Any ':', '/' or '?' marks a host:port, a
     * URI or a query target, which must reach gRPC unchanged.
     */
    private static boolean isBareLogicalServiceNameTarget(final String trimmedTarget) {
        return !trimmedTarget.contains(":")
            && !trimmedTarget.contains("/")
            && !trimmedTarget.contains("?");
    }

    /**
     * Applies round_robin default LB policy to client channel builders.
     *
     * <p>The policy is only applied when a round_robin provider is available at runtime.</p>
     */
    private static ManagedChannelBuilder<?> maybeApplyRoundRobinDefaultLoadBalancingPolicy(final ManagedChannelBuilder<?> builder) {
        // A null builder passes through as null, so the caller's next call fails there rather than
        // here.
        if (builder == null) {
            return null;
        }
        if (!isRoundRobinPolicyAvailable()) {
            // gRPC throws if a policy with no registered provider is requested, so without a
            // provider the builder keeps gRPC's own default.
            LOGGER.warn(
                "gRPC load-balancing policy '{}' is not available at runtime; using gRPC default policy. "
                + "Ensure a round_robin provider is on the classpath (e.g. io.grpc:grpc-util).",
                ROUND_ROBIN_POLICY_NAME
            );
            return builder;
        }
        return builder.defaultLoadBalancingPolicy(ROUND_ROBIN_POLICY_NAME);
    }

    /**
     * Best-effort detection of round_robin LB policy provider availability at runtime.
     *
     * <p>gRPC builders will throw if the policy is requested but no provider exists. Since the provider may come
     * from an optional dependency (e.g. io.grpc:grpc-util), we check the default {@code LoadBalancerRegistry}
     * via reflection.</p>
     */
    private static boolean isRoundRobinPolicyAvailable() {
        try {
            // The registry is reached by name and reflection so that this class still loads and
            // runs when the registry or its provider is absent.
            Class<?> registryClass = Class.forName("io.grpc.LoadBalancerRegistry");
            // getDefaultRegistry is static, which is why invoke gets a null receiver.
            Object registry = registryClass.getMethod("getDefaultRegistry").invoke(null);
            Object provider = registryClass.getMethod("getProvider", String.class)
                .invoke(registry, ROUND_ROBIN_POLICY_NAME);
            // A null provider means round_robin is not registered.
            return provider != null;
        } catch (ClassNotFoundException e) {
            // Registry class missing. Treat as not available, fall back to grpc default.
            return false;
        } catch (ReflectiveOperationException e) {
            // Every reflective failure is reported as "not available", so channel creation never
            // fails because of this check.
            LOGGER.debug("Failed to detect gRPC round_robin policy provider via reflection.", e);
            return false;
        } catch (RuntimeException e) {
            LOGGER.debug("Unexpected runtime failure detecting round_robin policy provider.", e);
            return false;
        }
    }

    /**
     * A null target returns null. A blank target, or one already in URI form, returns the caller's
     * original string, untrimmed.
     */
    private static String maybePrefixColumboTarget(final String target) {
        if (target == null) {
            return null;
        }
        final String t = target.trim();
        if (t.isEmpty()) {
            return target;
        }
        // Only rewrite bare target tokens. Don't touch URI targets like dns:/// ... or columbo:///...
        if (t.contains("://")) {
            return target;
        }

        // Back-compat: respect feature flag (default true)
        if (!isColumboEnabledForBackCompat()) {
            return target;
        }

        // Only rewrite bare names. Don't touch host:port, paths or query targets.
        if (t.contains(":") || t.contains("/") || t.contains("?")) {
            return target;
        }

        return "columbo:///".concat(t);
    }

    /**
     * Rewrites a bare logical service name target into a resolvable target.
     *
     * <p>Targets containing ':', '/' or '?' are returned unchanged. For bare names, DNS service discovery is
     * used when enabled; otherwise the Columbo prefix {@code columbo:///NAME} is applied when the
     * {@code features.Columbo} feature flag (default enabled) and Columbo configuration allow it; otherwise
     * the name is resolved to host:port via the discovery chain.</p>
     */
    private static String maybeRewriteBareServiceNameTarget(final String target) {
        // The resolution order is fixed: DNS discovery, then Columbo, then cluster discovery
        // config, then ConfigurableServiceDiscovery, then the original string. The first step that
        // yields a target wins.
        if (target == null) {
            return null;
        }
        final String t = target.trim();
        if (t.isEmpty()) {
            return target;
        }
        if (t.contains("://")) {
            return target;
        }
        if (!isBareLogicalServiceNameTarget(t)) {
            return target;
        }

        // If DNS service discovery is enabled, prefer it for any bare logical name.
        if (isDnsServiceDiscoveryEnabledForBackCompat()) {
            // When DNS discovery is on, it takes every bare name, and the Columbo and config
            // lookups below are never consulted.
            return ServiceDiscoveryClient.grpcTargetForService(t);
        }

        // Legacy Columbo back-compat (explicit flag)
        final String columboTarget = maybePrefixColumboTarget(target);
        // This relies on the callee returning its argument itself, or an equal string, whenever it
        // does not prefix.
        if (!columboTarget.equals(target)) {
            return columboTarget;
        }

        // Resolve a bare service name (e.g., "TestService" or "groups-service") to host:port using:
        //   1) ClusterDiscoveryConfigResolver
        //   2) ConfigurableServiceDiscovery
        final String clusterTarget = maybeResolveViaClusterDiscovery(t);
        return clusterTarget != null
            ? clusterTarget
            : maybeResolveViaConfigurableDiscovery(t, target);
    }

    /**
     * Returns null when there is no location or the lookup throws, which tells the caller to try
     * the next resolver. Any RuntimeException is swallowed and logged at debug level.
     */
    private static String maybeResolveViaClusterDiscovery(final String serviceName) {
        try {
            final var location = new ClusterDiscoveryConfigResolver().resolve(serviceName);
            if (location == null) {
                return null;
            }
            return location.getHost() + ":" + location.getPort();
        } catch (RuntimeException e) {
            LOGGER.debug("ClusterDiscoveryConfigResolver lookup failed for '{}'; continuing to legacy chain.", serviceName, e);
            return null;
        }
    }

    /**
     * Unlike the cluster step, this is the last step, so every failure returns originalTarget
     * instead of null.
     */
    private static String maybeResolveViaConfigurableDiscovery(final String serviceName, final String originalTarget) {
        try {
            final IServiceLocation location = new ConfigurableServiceDiscovery().getSingleInstance(serviceName);
            if (location == null) {
                return originalTarget;
            }
            final String resolved = location.getHost() + ":" + location.getPort();
            LOGGER.info("Resolved bare service name '{}' via ConfigurableServiceDiscovery to '{}'", serviceName, resolved);
            return resolved;
        } catch (RuntimeException e) {
            // If discovery fails for any reason, fall back to the original target.
            LOGGER.debug("ConfigurableServiceDiscovery lookup failed for '{}', using original target.", serviceName, e);
            return originalTarget;
        }
    }

    /**
     * Check if legacy StatusService exceptions (com.vallalor.microservices.status.service.*)
     * are present on the classpath. When present, the legacy-to-SRE bridge interceptor is added.
     */
    private static boolean isLegacyOnClasspath() {
        try {
            // Passing false for initialize checks only that the class is present, without running
            // its static initializers.
            Class.forName("com.vallalor.microservices.status.service.StatusException", false, TableauGrpc.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }  

    /**
     * New Channel Builder with Interceptors on the client side.
     *
     * <p> We append the context headers with
     * the {@link AppendContextHeadersClientInterceptor}
     * using the default {@link ActorV1Context} context.</p>
     * <p>Interceptors added:
     * RequestSecretClientInterceptor()
     * AppendContextHeadersClientInterceptor(contextProviders)
     * RequestTraceClientInterceptor(new EnvironmentTraceIdGenerator())
     * </p>
     *
     * @param target The formal uri target.
     * @param creds The security channel credentials.
     * @return a new {@link ManagedChannelBuilder} with important {@link io.grpc.ClientInterceptor}s added.
     */
    public static ManagedChannelBuilder<?> newChannelBuilder(final String target, final ChannelCredentials creds) {
        return newChannelBuilder(target, creds, new EnvironmentTraceIdGenerator());
    }
    
    /**
     * New Channel Builder with Interceptors on the client side.
     *
     * <p> We append the context headers with
     * the {@link AppendContextHeadersClientInterceptor}
     * using the default {@link ActorV1Context} context.</p>
     * <p>Interceptors added:
     * RequestSecretClientInterceptor()
     * AppendContextHeadersClientInterceptor(contextProviders)
     * RequestTraceClientInterceptor(final IRequestTraceIdGenerator traceIdGenerator)
     * </p>
     *
     * @param target The formal uri target.
     * @param creds The security channel credentials.
     * @param traceIdGenerator The IRequestTraceIdGenerator used to generate the TraceId on the client side and so it can be appended to the metadata by the RequestTraceClientInterceptor.
     * @return a new {@link ManagedChannelBuilder} with added interceptors and traceIdGenerator.
     */
    public static ManagedChannelBuilder<?> newChannelBuilder(final String target, final ChannelCredentials creds, final IRequestTraceIdGenerator traceIdGenerator) {
        // On the client, only the actor context is appended. Client info is read on the server
        // side only.
        final List<IContextProvider> contextProviders = Arrays.asList(
                new ActorV1Context()
        );
        // Rewriting can read configuration and run discovery lookups on every call, so building a
        // channel may do I/O.
        final String effectiveTarget = maybeRewriteBareServiceNameTarget(target);
        LOGGER.info("Creating client channel builder with target='{}'", effectiveTarget);
        // Using the ManagedChannelBuilder, because we need to get it setup and intercepted 
        // properly from the start
        ManagedChannelBuilder<?> builder = Grpc.newChannelBuilder(effectiveTarget, creds);
        // The load-balancing policy is applied before the interceptors are attached, and the
        // effect is the same either way. The call is null-safe only because Grpc.newChannelBuilder
        // returns a builder.
        builder = maybeApplyRoundRobinDefaultLoadBalancingPolicy(builder);
        // gRPC runs channel interceptors in reverse order of registration. The trace interceptor,
        // added last, sees each call first, and the secret interceptor sees it last.
        return builder.intercept(new RequestSecretClientInterceptor())
                            .intercept(new AppendContextHeadersClientInterceptor(contextProviders))
                            .intercept(new RequestTraceClientInterceptor(traceIdGenerator));
    }

    /**
     * New Channel Builder with Interceptors on the client side.
     *
     * <p> Use {@link TableauGrpcClientOptions} to configure the client behaviour, e.g.:</p>
     *
     * <pre> {@code
     * TableauGrpcClientOptions options = TableauGrpcClientOptions.builder()
     *     .intercept(myInterceptor)
     *     .build();
     * }</pre>
     *
     * @param target The formal uri target.
     * @param creds The security channel credentials.
     * @param options {@link TableauGrpcClientOptions}
     * @return {@link ManagedChannelBuilder}
     */
    public static ManagedChannelBuilder<?> newChannelBuilder(final String target, final ChannelCredentials creds, final TableauGrpcClientOptions options) {
        return newChannelBuilder(target, creds, options, new EnvironmentTraceIdGenerator());
    }

    /**
     * New Channel Builder with Interceptors on the client side.
     *
     * <p> We append the context headers with
     * the {@link AppendContextHeadersClientInterceptor}
     * using the default {@link ActorV1Context} context.</p>
     * <p> Any interceptors added via {@link TableauGrpcClientOptions.Builder#intercept(ClientInterceptor)} 
     * are added to the builder before {@link RequestSecretClientInterceptor} and {@link AppendContextHeadersClientInterceptor}</p>
     * 
     * <p>Interceptors added:
     * RequestSecretClientInterceptor()
     * AppendContextHeadersClientInterceptor(contextProviders)
     * RequestTraceClientInterceptor(final IRequestTraceIdGenerator traceIdGenerator), if tracing is enabled
     * </p>
     *
     * <p>The {@link RequestTraceClientInterceptor} can be left out with {@link TableauGrpcClientOptions.Builder#disableTracing()}.</p>
     *
     * @param target The formal uri target.
     * @param creds The security channel credentials.
     * @param options {@link TableauGrpcClientOptions}
     * @param traceIdGenerator The IRequestTraceIdGenerator used to generate the TraceId on the client side and so it can be appended to the metadata by the RequestTraceClientInterceptor if enableTracing is set to true.
     * @return {@link ManagedChannelBuilder}
     */
    public static ManagedChannelBuilder<?> newChannelBuilder(final String target, final ChannelCredentials creds, final TableauGrpcClientOptions options, final IRequestTraceIdGenerator traceIdGenerator) {
        // Options are checked before any discovery or logging takes place, so a null options
        // object fails fast with the message "options".
        Objects.requireNonNull(options, "options");

        final List<IContextProvider> contextProviders = Arrays.asList(new ActorV1Context());
        final String effectiveTarget = maybeRewriteBareServiceNameTarget(target);
        LOGGER.info("Creating client channel builder with target='{}'", effectiveTarget);
        ManagedChannelBuilder<?> builder = Grpc.newChannelBuilder(effectiveTarget, creds);
        builder = maybeApplyRoundRobinDefaultLoadBalancingPolicy(builder);
        // The ordering of interceptors is notable; custom interceptors are added first.
        for (final ClientInterceptor custom : options.customInterceptors()) {
            builder = builder.intercept(custom);
        }
        builder = builder
            .intercept(createRequestSecretClientInterceptor(options))
            .intercept(new AppendContextHeadersClientInterceptor(contextProviders));

        // With tracing disabled, traceIdGenerator is never used and may be null.
        if (options.enableTracing()) {
            builder = builder.intercept(new RequestTraceClientInterceptor(traceIdGenerator));
        }
        return builder;
    }

    /**
     * New Server Builder with all the intercepted context headers with the default
     * context {@link ActorV1Context}{@link ClientInfoV1Context}.
     *
     * @param port The port to listen on.
     * @param creds The security server credentials.
     * @return a new {@link ServerBuilder} with the standard server interceptors
     */
    public static ServerBuilder<?> newServerBuilderForPort(final int port, final ServerCredentials creds) {
        return newServerBuilderForPort(port, creds, new EnvironmentTraceIdGenerator());
    }

    /**
     * New Server Builder with all the intercepted context headers with the default
     * context {@link ActorV1Context}{@link ClientInfoV1Context}.
     *
     * @param port The port to listen on.
     * @param creds The security server credentials.
     * @param traceIdGenerator The IRequestTraceIdGenerator used by the RequestTraceServerInterceptor.
     * @return a new {@link ServerBuilder} with the standard server interceptors
     */
    public static ServerBuilder<?> newServerBuilderForPort(final int port, final ServerCredentials creds, IRequestTraceIdGenerator traceIdGenerator) {
        final List<IContextProvider> contextProviders = Arrays.asList(
                new ActorV1Context(),
                new ClientInfoV1Context());

        // The server name is taken from the calling thread's MDC once, when the builder is
        // created. Requests do not read it later.
        final String serviceName = MDC.get("serviceName");
        // Using the ServerBuilder, that means we have to add the interceptors 
        // the hard way.
        ServerBuilder<?> builder = Grpc.newServerBuilderForPort(port, creds);

        // Bridge legacy exceptions to SRE first
        // Only when legacy exceptions are on the classpath
        if (isLegacyOnClasspath()) {
            builder = builder.intercept(new LegacyToSreBridgeInterceptor());
        }
        
        // These interceptors are ordered to allow the new Status capability to work, too.
        builder = builder
            .intercept(new StatusPassthroughServerInterceptor());
            
        // This overload always adds request tracing, whatever the options say.
        builder = builder
            .intercept(new ActorV1ServerInterceptor())
            .intercept(new RequestTraceServerInterceptor(traceIdGenerator))
            .intercept(new OperationNameContextInterceptor())
            .intercept(new ResponseSecretServerInterceptor())
            .intercept(new ReadContextHeadersServerInterceptor(contextProviders));
        // Without a non-empty serviceName in the MDC, no server-name interceptor is added. It is
        // added last, so it is the first to see each call.
        if (serviceName != null && !serviceName.isEmpty()) {
            builder = builder.intercept(new ServerNameInterceptor(serviceName));
        }
        
        return builder;
    }

    /**
     * Create a gRPC service builder for the local port with interceptors (which are useful in most cases)
     *
     * <p>This sets up the following interceptors:
     * <ul>
     *     <li>Bridge Legacy Status Exceptions to SRE Status Exceptions format</li>
     *     <li>SRE Status pass-through</li>
     *     <li>Actor V1</li>
     *     <li>optional Request Trace</li>
     *     <li>Operation Name</li>
     *     <li>Secret flow</li>
     *     <li>and context headers</li>
     *     <li>and server name</li>
     * </ul></p>
     *
     * @param port The port to listen on.
     * @param creds The security server credentials.
     * @param options {@link TableauGrpcServerOptions}
     * @return the server builder with the interceptors applied
     */
    public static ServerBuilder<?> newServerBuilderForPort(final int port, final ServerCredentials creds, final TableauGrpcServerOptions options) {
        return newServerBuilderForPort(port, creds, options, new EnvironmentTraceIdGenerator());
    }

    /**
     * Create a gRPC service builder for the local port with interceptors (which are useful in most cases)
     *
     * <p>This sets up the following interceptors:
     * <ul>
     *     <li>Bridge Legacy Status Exceptions to SRE Status Exceptions format</li>
     *     <li>SRE Status pass-through</li>
     *     <li>Actor V1</li>
     *     <li>optional Request Trace</li>
     *     <li>Operation Name</li>
     *     <li>Secret flow</li>
     *     <li>and context headers</li>
     *     <li>and server name</li>
     * </ul></p>
     *
     * @param port The port to listen on.
     * @param creds The security server credentials.
     * @param options {@link TableauGrpcServerOptions}
     * @param traceIdGenerator The IRequestTraceIdGenerator used by the RequestTraceServerInterceptor if tracing is enabled.
     * @return the server builder with the interceptors applied
     */
    public static ServerBuilder<?> newServerBuilderForPort(final int port, final ServerCredentials creds, final TableauGrpcServerOptions options, IRequestTraceIdGenerator traceIdGenerator) {
        final List<IContextProvider> contextProviders = Arrays.asList(
                new ActorV1Context(),
                new ClientInfoV1Context());

        final String serviceName = MDC.get("serviceName");
        // Using the ServerBuilder, that means we have to add the interceptors
        // the hard way.
        ServerBuilder<?> builder = Grpc.newServerBuilderForPort(port, creds);

        // Bridge legacy exceptions to SRE first
        // Only when legacy exceptions are on the classpath
        if (isLegacyOnClasspath()) {
            builder = builder.intercept(new LegacyToSreBridgeInterceptor());
        }

        // These interceptors are ordered to allow the new Status capability to work, too.
        builder = builder
                .intercept(new StatusPassthroughServerInterceptor())
                .intercept(new ActorV1ServerInterceptor());

        // When tracing is disabled, traceIdGenerator is ignored and may be null. Options must be
        // non-null, or this line throws.
        if (options.enableTracing()) {
            builder = builder.intercept(new RequestTraceServerInterceptor(traceIdGenerator));
        }

        builder = builder
                .intercept(new OperationNameContextInterceptor())
                .intercept(new ResponseSecretServerInterceptor())
                .intercept(new ReadContextHeadersServerInterceptor(contextProviders));
        // This is the same MDC rule as in the other overload: the name is captured on the building
        // thread, and the interceptor is skipped when the name is null or empty.
        if (serviceName != null && !serviceName.isEmpty()) {
            builder = builder.intercept(new ServerNameInterceptor(serviceName));
        }

        return builder;
    }

    /**
     * Get Client Interceptors
     *
     * Interceptors returned:
     * RequestSecretClientInterceptor()
     * AppendContextHeadersClientInterceptor(contextProviders)
     * RequestTraceClientInterceptor(new EnvironmentTraceIdGenerator())
     *
     * @return a list of {@link ClientInterceptor}s.
     */
    public static List<ClientInterceptor> getClientInterceptors() {
        return getClientInterceptors(new EnvironmentTraceIdGenerator());
    }

    /**
     * Get Client Interceptors using the default {@link TableauGrpcClientOptions}.
     * 
     * @param traceIdGenerator The IRequestTraceIdGenerator used by the RequestTraceClientInterceptor.
     * @return a list of {@link ClientInterceptor}s.
     */
    public static List<ClientInterceptor> getClientInterceptors(IRequestTraceIdGenerator traceIdGenerator) {
        return getClientInterceptors(TableauGrpcClientOptions.defaults(), traceIdGenerator);
    }

    /**
     * Get Client Interceptors
     *
     * Custom interceptors in {@link TableauGrpcClientOptions} come first in the list. The request secret can be
     * overridden with {@link TableauGrpcClientOptions}.
     * 
     * <p>Interceptors returned after the custom ones:
     * RequestSecretClientInterceptor()
     * AppendContextHeadersClientInterceptor(contextProviders)
     * RequestTraceClientInterceptor(final IRequestTraceIdGenerator traceIdGenerator), if tracing is enabled
     * </p>
     * 
     * @param options {@link TableauGrpcClientOptions}
     * @param traceIdGenerator The IRequestTraceIdGenerator used to generate the TraceId on the client and so it can be appended to the metadata by the RequestTraceClientInterceptor.
     * @return a list of {@link ClientInterceptor}s.
     */
    public static List<ClientInterceptor> getClientInterceptors(TableauGrpcClientOptions options, IRequestTraceIdGenerator traceIdGenerator) {
        // The list order matches the order the channel builders register interceptors in: custom
        // interceptors, then secret, then context, then trace. A consumer that registers this list
        // in order gets the same behaviour.
        Objects.requireNonNull(options, "options");
        final List<IContextProvider> contextProviders = Arrays.asList(new ActorV1Context());
        final List<ClientInterceptor> interceptors = new ArrayList<>();
        // A fresh mutable list is returned on every call, so callers may change it without
        // touching the options.
        interceptors.addAll(options.customInterceptors());
        interceptors.add(createRequestSecretClientInterceptor(options));
        interceptors.add(new AppendContextHeadersClientInterceptor(contextProviders));
        if (options.enableTracing()) {
            interceptors.add(new RequestTraceClientInterceptor(traceIdGenerator));
        }
        return interceptors;
    }

    /**
     * Only a non-null, non-empty override is used. Passing "" behaves exactly like not setting
     * one.
     */
    private static ClientInterceptor createRequestSecretClientInterceptor(TableauGrpcClientOptions options) {
        final String override = options.requestSecretOverride();
        if (override != null && !override.isEmpty()) {
            return new RequestSecretClientInterceptor(override);
        }
        return new RequestSecretClientInterceptor();
    }

    /**
     * Get Server Interceptors
     * 
     * @return a list of {@link ServerInterceptor}s.
     */
    public static List<ServerInterceptor> getServerInterceptors() {
        return getServerInterceptors(new EnvironmentTraceIdGenerator());
    }

    /**
     * Get Server Interceptors
     * 
     * @param traceIdGenerator The IRequestTraceIdGenerator used by the RequestTraceServerInterceptor.
     * @return a list of {@link ServerInterceptor}s.
     */
    public static List<ServerInterceptor> getServerInterceptors(IRequestTraceIdGenerator traceIdGenerator) {
        final List<IContextProvider> contextProviders = Arrays.asList(
                new ActorV1Context(),
                new ClientInfoV1Context());
        
        // As with the server builders, the server name comes from the current thread's MDC when
        // this method is called.
        final String serviceName = MDC.get("serviceName");
        
        // The order matches newServerBuilderForPort. When passed to ServerInterceptors.intercept,
        // the last entry is invoked first.
        final List<ServerInterceptor> interceptors = new ArrayList<>();
        // Bridge legacy exceptions to SRE first
        // Only when legacy exceptions are on the classpath
        if (isLegacyOnClasspath()) {
            interceptors.add(new LegacyToSreBridgeInterceptor());
        }
        // These interceptors are ordered to allow the new Status capability to work, too.
        interceptors.add(new StatusPassthroughServerInterceptor());
        interceptors.add(new ActorV1ServerInterceptor());
        interceptors.add(new RequestTraceServerInterceptor(traceIdGenerator));
        interceptors.add(new OperationNameContextInterceptor());
        interceptors.add(new ResponseSecretServerInterceptor());
        interceptors.add(new ReadContextHeadersServerInterceptor(contextProviders));
        if (serviceName != null && !serviceName.isEmpty()) {
            interceptors.add(new ServerNameInterceptor(serviceName));
        }
        
        return interceptors;
    }

    /**
     * Wraps a service for testing. Only adds the status interceptors in front of the
     * given custom interceptors.
     *
     * @param service the service to wrap
     * @param customInterceptors the custom server interceptors
     * @return the intercepted service definition
     */
    public static ServerServiceDefinition wrapService(final BindableService service,
            final List<ServerInterceptor> customInterceptors) {
        // This does not force the contexts, making testing easier.
        final List<ServerInterceptor> allInterceptors = new ArrayList<>();
        
        // Bridge legacy exceptions to SRE first
        // Only when legacy exceptions are on the classpath
        if (isLegacyOnClasspath()) {
            allInterceptors.add(new LegacyToSreBridgeInterceptor());
        }
        
        // These interceptors are ordered to allow the new Status capability to work, too.
        allInterceptors
            .add(new StatusPassthroughServerInterceptor());
        // Custom interceptors come after the status interceptors, so they run before them and any
        // exception they throw still passes through the status handling. A null list throws here.
        allInterceptors.addAll(customInterceptors);
                        
        // No context, trace, secret or actor interceptors are added, so services under test need
        // none of those headers.
        return ServerInterceptors.intercept(service, allInterceptors);
    }
}
