/*
 * Resolves a logical service name to one host and port from flat config keys, returning null when
 * the service is disabled or has no port. getSingleInstance checks the enabled flag, reads the
 * host with a localhost default, then asks PortConfiguration, which builds port keys from procid,
 * process_type and worker_id and tries three key shapes in turn. getAllInstances wraps that single
 * result, so at most one location is returned. Both classes read the ConfigProvider given to the
 * constructor.
 */
package com.vallalor.standard.grpc.discovery;

import com.vallalor.standard.grpc.config.ConfigProvider;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logical discovery layer over VizPortal-style config (process id, per-service microservice ports,
 * hosts). There is exactly one instance per logical service name in this model.
 */
public class ConfigurableServiceDiscovery implements IServiceDiscovery {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurableServiceDiscovery.class);

    private final ConfigProvider config;
    private final PortConfiguration portConfiguration;

    public ConfigurableServiceDiscovery() {
        this(SecretsConfigProvider.get());
    }

    public ConfigurableServiceDiscovery(ConfigProvider config) {
        this.config = config;
        this.portConfiguration = new PortConfiguration(config);
    }

    @Override
    public IServiceLocation getSingleInstance(String serviceName) {
        String enabledKey = "vizportal." + serviceName + ".server.enabled";
        // A missing flag counts as disabled, and so does any value other than "true"
        // (case-insensitive, after trimming), because Boolean.parseBoolean returns false for it.
        if (!getBooleanProperty(enabledKey, false)) {
            LOGGER.info("{} gRPC server is not configured or was disabled and will not start", serviceName);
            return null;
        }

        String hostKey = "vizportal." + serviceName + ".host";
        String host = config.get(hostKey);
        // A blank or absent host falls back to localhost, so only the port decides whether a
        // location is built.
        if (host == null || host.isBlank()) {
            host = "localhost";
        }

        int port = portConfiguration.getServicePort(serviceName);
        // The sentinel is -1, so a port configured as -1 is also treated as missing.
        if (PortConfiguration.MISSING_PORT == port) {
            LOGGER.error("{} gRPC server port was not configured properly and the service will not start.", serviceName);
            return null;
        }

        return new ServiceLocation(host, port);
    }

    @Override
    public List<IServiceLocation> getAllInstances(String serviceName) {
        IServiceLocation single = getSingleInstance(serviceName);
        // Returns an empty list rather than null, so callers can iterate without a null check;
        // both lists are immutable.
        return single == null ? Collections.emptyList() : Collections.singletonList(single);
    }

    private boolean getBooleanProperty(String key, boolean defaultValue) {
        String v = config.get(key);
        if (v == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(v.trim());
    }

    /**
     * Port resolution via config. Supports the VizPortal microservice keys (worker_id, process_type,
     * procid, etc.).
     */
    public static class PortConfiguration {
        private static final Logger LOGGER = LoggerFactory.getLogger(PortConfiguration.class);

        /**
         * Also used as the default for getIntProperty, so an unparseable port value looks the same
         * as an absent key.
         */
        public static final int MISSING_PORT = -1;

        private final ConfigProvider config;

        public PortConfiguration(ConfigProvider config) {
            this.config = config;
        }

        public int getServicePort(String serviceName) {
            // procid defaults to 0 when absent or non-integer, and process_type defaults to
            // "vizportal" when absent or blank.
            int procId = getIntProperty("procid", 0);
            String processType = getStringProperty("process_type", "vizportal");
            String nodePrefix = "";
            String workerIdStr = config.get("worker_id");
            if (workerIdStr != null) {
                // A blank or non-integer worker_id still adds a prefix, as "worker0.", because
                // Integer.parseInt throws on it and the default 0 is used.
                int workerId = parseIntOrDefault(workerIdStr, 0);
                nodePrefix = String.format("worker%d.", workerId);
            }

            // Example: worker_id=2, process_type=vizportal, procid=1 and service search try
            // "worker2.vizportal_1.microservice.search.port", then "worker2.search_1.port", then
            // "worker2.vizportal_1.search.port".
            String portKey = nodePrefix + processType + "_" + procId + ".microservice." + serviceName + ".port";
            // The first key that yields an integer wins; a later key is read only when every
            // earlier one is absent or unparseable.
            int port = getIntProperty(portKey, MISSING_PORT);
            if (MISSING_PORT == port) {
                LOGGER.debug("Could not find {} microservice port key '{}'.", serviceName, portKey);
                portKey = nodePrefix + serviceName + "_" + procId + ".port";
                port = getIntProperty(portKey, MISSING_PORT);
            }
            if (MISSING_PORT == port) {
                LOGGER.debug("Could not find {} microservice port key '{}'.", serviceName, portKey);
                portKey = nodePrefix + processType + "_" + procId + "." + serviceName + ".port";
                port = getIntProperty(portKey, MISSING_PORT);
            }
            if (MISSING_PORT == port) {
                LOGGER.debug("Could not find {} microservice port key '{}'.", serviceName, portKey);
                LOGGER.debug(
                        "No port was found in configuration. Try to remove service '{}' from topology "
                                + "and re-add it or check its control log for configuration errors.",
                        processType
                );
            } else {
                LOGGER.debug("Found port {} for microservice {} using key '{}'.", port, serviceName, portKey);
            }
            // Returns MISSING_PORT when none of the three keys yields an integer; no range check
            // is applied, so any parsed value, such as 0, is returned as is.
            return port;
        }

        /**
         * Blank or non-integer values give the default; surrounding whitespace is trimmed before
         * parsing.
         */
        private int getIntProperty(String key, int defaultValue) {
            String v = config.get(key);
            if (v == null || v.isBlank()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        private String getStringProperty(String key, String defaultValue) {
            String v = config.get(key);
            // Absent or blank values give the default; otherwise the trimmed value is returned.
            return (v == null || v.isBlank()) ? defaultValue : v.trim();
        }

        private static int parseIntOrDefault(String s, int defaultValue) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
}
