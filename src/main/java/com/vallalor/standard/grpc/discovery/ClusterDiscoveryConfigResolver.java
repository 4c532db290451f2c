package com.vallalor.standard.grpc.discovery;

import com.vallalor.standard.grpc.config.ConfigProvider;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Maps a bare logical service name to a {@link IServiceLocation} from cluster discovery config keys. */
public final class ClusterDiscoveryConfigResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterDiscoveryConfigResolver.class);

    /** Prefix shared by every cluster discovery config key. */
    private static final String KEY_PREFIX = "discovery.cluster.";

    private final ConfigProvider m_config;

    public ClusterDiscoveryConfigResolver() {
        this(SecretsConfigProvider.get());
    }

    public ClusterDiscoveryConfigResolver(ConfigProvider config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        m_config = config;
    }

    /**
     * Resolve {@code serviceName} to a {@link IServiceLocation} using the first
     * deployed instance for which a usable host + RPC port can be read from
     * config. Returns null when no instances are declared for the service or
     * none of them has a usable RPC port.
     */
    public IServiceLocation resolve(String serviceName) {
        // A null or blank name yields null before any config read, so no key like
        // "discovery.cluster..instances" is ever looked up.
        if (serviceName == null || serviceName.isBlank()) {
            return null;
        }
        List<String> instances = readInstanceIds(serviceName);
        if (instances.isEmpty()) {
            LOGGER.debug("No {}{}.instances found; not resolving via cluster-topology.",
                    KEY_PREFIX, serviceName);
            return null;
        }
        // Take the first declared instance carrying a usable RPC port.
        for (String instance : instances) {
            IServiceLocation loc = readInstance(serviceName, instance);
            if (loc != null) {
                LOGGER.info("Resolved bare service name '{}' via cluster-topology (instance={}) to '{}:{}'",
                        serviceName, instance, loc.getHost(), loc.getPort());
                return loc;
            }
        }
        return null;
    }

    private List<String> readInstanceIds(String serviceName) {
        // For service "search" this reads "discovery.cluster.search.instances", e.g. "[a, b]"
        // gives instances a and b.
        return parseList(m_config.get(KEY_PREFIX + serviceName + ".instances"));
    }

    private IServiceLocation readInstance(String serviceName, String instance) {
        String host = m_config.get(KEY_PREFIX + serviceName + "." + instance + ".host");
        if (host == null || host.isBlank()) {
            LOGGER.debug("Missing host for {}{}.{}; skipping this instance.",
                    KEY_PREFIX, serviceName, instance);
            return null;
        }

        // The instance is only usable if it declares an RPC port:
        // grpc first, then primary.
        List<String> declaredPortTypes = parseList(
                m_config.get(KEY_PREFIX + serviceName + "." + instance + ".ports"));
        Integer port = readPreferredPort(serviceName, instance, declaredPortTypes);
        if (port == null) {
            LOGGER.debug("Instance {}{}.{} has no usable RPC port (declared port-types={}); skipping.",
                    KEY_PREFIX, serviceName, instance, declaredPortTypes);
            return null;
        }

        // The host is trimmed here but the port was already trimmed during parsing, so surrounding
        // spaces in either value are tolerated.
        return new ServiceLocation(host.trim(), port);
    }

    /**
     * Read the RPC port for an instance, preferring {@code grpc} over
     * {@code primary}. Returns {@code null} when neither is declared or both
     * are missing/non-integer.
     */
    private Integer readPreferredPort(String serviceName, String instance,
                                      List<String> declaredPortTypes) {
        // A grpc port that is undeclared, blank or non-integer falls through to primary rather
        // than failing the instance.
        Integer p = readIntPort(serviceName, instance, StandardPort.GRPC, declaredPortTypes);
        if (p != null) {
            return p;
        }
        return readIntPort(serviceName, instance, StandardPort.PRIMARY, declaredPortTypes);
    }

    private Integer readIntPort(String serviceName, String instance, StandardPort portType,
                                List<String> declaredPortTypes) {
        String portTypeKey = portType.getValue();
        // A port value is ignored unless its type is listed in the instance's ".ports" key, even
        // if the ".port.<type>" key is set.
        if (!declaredPortTypes.contains(portTypeKey)) {
            return null;
        }
        String raw = m_config.get(KEY_PREFIX + serviceName + "." + instance + ".port." + portTypeKey);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // No range check is applied, so values such as 0 or negative numbers are returned as
            // ports.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            LOGGER.debug("Non-integer port value for {}{}.{}.port.{}='{}'; ignoring.",
                    KEY_PREFIX, serviceName, instance, portTypeKey, raw);
            return null;
        }
    }

    /**
     * Parse a comma-separated string into a list of trimmed items.
     * Tolerates a surrounding "[" "]" bracket pair.
     */
    private static List<String> parseList(String raw) {
        if (raw == null || raw.isBlank()) {
            return Collections.emptyList();
        }
        String trimmed = raw.trim();
        // Only a matching outer pair is removed; "[a,b" keeps its bracket, so the first item
        // becomes "[a".
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        if (trimmed.isBlank()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(trimmed.split(","))) {
            String t = s.trim();
            // Empty items from ",," or a trailing comma are dropped, so "a,,b," yields [a, b].
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }
}
