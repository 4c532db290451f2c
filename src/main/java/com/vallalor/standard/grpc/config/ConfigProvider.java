package com.vallalor.standard.grpc.config;

/**
 * A source of configuration values by key.
 */
@FunctionalInterface
public interface ConfigProvider {

    /**
     * @param key the configuration key
     * @return the value for the key, or null when it is not set
     */
    String get(String key);
}
