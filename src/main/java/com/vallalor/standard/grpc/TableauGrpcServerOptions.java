package com.vallalor.standard.grpc;

/**
 * Options for the gRPC server interceptors set up by {@link TableauGrpc}.
 *
 * <ul>
 * <li>{@link #defaults()} - All the standard interceptors.</li>
 * <li>{@link #withoutTracing()} - Leave out the request trace interceptor.</li>
 * </ul>
 */
public final class TableauGrpcServerOptions {

    /**
     * Fixed at construction from the builder; there is no setter.
     */
    private final boolean enableTracing;

    private TableauGrpcServerOptions(Builder builder) {
        this.enableTracing = builder.enableTracing;
    }

    public boolean enableTracing() {
        return this.enableTracing;
    }

    /**
     * Build the default options.
     *
     * @return the options object
     */
    public static TableauGrpcServerOptions defaults() {
        // Tracing is on here, because a new builder starts with it enabled.
        return builder().build();
    }

    /**
     * Build the options without tracing.
     *
     * @return the options object
     */
    public static TableauGrpcServerOptions withoutTracing() {
        // Same as builder().enableTracing(false).build().
        return builder().disableTracing().build();
    }

    /**
     * Get the server options builder.
     *
     * @return the builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a gRPC server options object.
     */
    public static final class Builder {
        /**
         * Tracing is on by default.
         */
        private boolean enableTracing = true;

        /**
         * Private, so builders come only from builder().
         */
        private Builder() {
        }

        /**
         * Set, whether the request trace server interceptor should be enabled. Enabled by default.
         *
         * @param enable the flag for enabling the request tracing
         * @return this builder for repeated calls.
         */
        public Builder enableTracing(boolean enable) {
            this.enableTracing = enable;
            return this;
        }

        /**
         * Shorthand for enableTracing(false); with repeated calls on one builder, the last setting
         * wins.
         */
        public Builder disableTracing() {
            return enableTracing(false);
        }

        /**
         * Builds the gRPC server options.
         *
         * @return the options object
         */
        public TableauGrpcServerOptions build() {
            // Each call returns a new object, so later changes to the builder do not reach options
            // already built.
            return new TableauGrpcServerOptions(this);
        }
    }
}
