package com.vallalor.standard.grpc.discovery;

import com.vallalor.standard.grpc.config.ConfigProvider;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating the appropriate IServiceDiscovery implementation based on feature flags and configuration.
 *
 * Use {@link #create()} to get an instance backed by the default configuration (SecretsConfigProvider).
 * Use {@link #create(ConfigProvider)} to supply a custom config source, e.g. for testing.
 *
 * The following config keys affect which implementation is returned:
 * <ul>
 *   <li>{@code DNSServiceDiscovery.enabled} - 'true' to use DNS-based discovery</li>
 *   <li>{@code features.Columbo} - Columbo discovery is used unless this is 'false'</li>
 *   <li>Columbo port configuration (see {@link GrpcDiscoveryServerClient#getColumboPort()})</li>
 * </ul>
 *
 * Priority: DNS, then Columbo (if enabled and port configured), then fallback.
 */
public final class ServiceDiscoveryFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryFactory.class);

    static final String DNS_SERVICE_DISCOVERY_KEY = "DNSServiceDiscovery.enabled";
    static final String COLUMBO_FEATURE_FLAG_KEY = "features.Columbo";
    private ServiceDiscoveryFactory() {}

    /**
     * Creates an IServiceDiscovery instance using the default configuration provider (SecretsConfigProvider).
     *
     * @return IServiceDiscovery implementation based on feature flags and config
     */
    public static IServiceDiscovery create() {
        return create(SecretsConfigProvider.get());
    }

    /**
     * Creates an IServiceDiscovery instance using the specified configuration provider.
     *
     * @param config The configuration provider to read feature flags from
     * @return IServiceDiscovery implementation based on feature flags and config
     */
    public static IServiceDiscovery create(final ConfigProvider config) {
        // Check if DNS-based service discovery is enabled
        final String dnsEnabledValue = config.get(DNS_SERVICE_DISCOVERY_KEY);
        // Only "true" (case-insensitive) enables DNS; a missing or other value goes on to the
        // Columbo check.
        if (isTrue(dnsEnabledValue)) {
            LOGGER.info("Using DNS-based service discovery because {}=true, class={}",
                    DNS_SERVICE_DISCOVERY_KEY, DNSServiceDiscovery.class.getName());
            return new DNSServiceDiscovery();
        }

        // Fall through to Columbo vs static config
        final boolean columboEnabled = !"false".equalsIgnoreCase(config.get(COLUMBO_FEATURE_FLAG_KEY));

        // The port is read via the process-wide SecretsConfigProvider and worker_id, not the
        // supplied config, so a test provider can't set it.
        final int columboPort = GrpcDiscoveryServerClient.getColumboPort();
        if (columboEnabled && columboPort != GrpcDiscoveryServerClient.MISSING_COLUMBO_PORT) {
            LOGGER.info("Using Columbo discovery service at localhost:{}", columboPort);
            // The two-argument constructor fixes the timeout at 4 seconds, ignoring the timeout
            // keys read by fromEnvironment.
            return new GrpcDiscoveryServerClient("localhost", columboPort);
        }

        // Last resort: use static configuration
        LOGGER.info("Using static ConfigurableServiceDiscovery because {}={} and columboPort={}, class={}",
                COLUMBO_FEATURE_FLAG_KEY, columboEnabled, columboPort, ConfigurableServiceDiscovery.class.getName());
        return new ConfigurableServiceDiscovery(config);
    }

    private static boolean isTrue(final String value) {
        return "true".equalsIgnoreCase(value);
    }
}
