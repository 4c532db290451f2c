package com.vallalor.standard.grpc;

import io.grpc.ClientInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Options for the gRPC client interceptors set up by {@link TableauGrpc}.
 *
 * <p><strong>Which option should I use?</strong></p>
 *
 * <ul>
 * <li>{@link #builder()} - Add custom interceptors.</li>
 * <li>{@link #disableTracing()} - Leave out the request trace interceptor.</li>
 * <li>{@link Builder#setRequestSecretOverride(String)} - Override the request secret if
 * the key used by the server does not match the client key.</li>
 * </ul>
 *
 * @see <a href="https://github.com/grpc/grpc-java/blob/master/examples/src/main/java/io/grpc/examples/header/HeaderClientInterceptor.java">HeaderClientInterceptor.java</a>
 * @see ClientInterceptor
 */
public final class TableauGrpcClientOptions {

    private final boolean enableTracing;
    private final String requestSecretOverride;
    private final List<ClientInterceptor> customInterceptors;

    /**
     * The builder's list is copied and then wrapped, so adding to the builder after build() does
     * not change existing options.
     */
    private TableauGrpcClientOptions(Builder builder) {
        // This builder constructor is private
        this.enableTracing = builder.enableTracing;
        this.requestSecretOverride = builder.requestSecretOverride;
        // Callers get a read-only view of this list. Trying to change it throws
        // UnsupportedOperationException.
        this.customInterceptors = Collections.unmodifiableList(new ArrayList<>(builder.customInterceptors));
    }

    public boolean enableTracing() {
        return this.enableTracing;
    }

    public List<ClientInterceptor> customInterceptors() {
        return this.customInterceptors;
    }

    /**
     * Get request secret override.
     *
     * @return the request secret override, or null if none was set
     */
    String requestSecretOverride() {
        // This is package-private, so only TableauGrpc reads the override. It may be null or
        // empty, and both mean the default secret is used.
        return this.requestSecretOverride;
    }

    /**
     * Build the default options.
     *
     * <p>Note: You can also use the {@link TableauGrpcClientOptions.Builder} and call
     * {@link TableauGrpcClientOptions.Builder#build()} to create the options.
     * @return the options object
     */
    public static TableauGrpcClientOptions defaults() {
        return builder().build();
    }

    /**
     * Build the options without tracing.
     *
     * <p>Note: You can also use the {@link TableauGrpcClientOptions.Builder} and call
     * {@link TableauGrpcClientOptions.Builder#disableTracing()} to create the options.
     * @return the options object
     */
    public static TableauGrpcClientOptions withoutTracing() {
        // This returns a new instance on every call. Options hold no shared mutable state.
        return disableTracing().build();
    }

    /**
     * Get the client options builder.
     *
     * @return the builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder with tracing disabled (so the request trace interceptor is not included).
     *
     * @return the builder object
     */
    public static Builder disableTracing() {
        // delegate to keep code paths common
        return builder().disableTracing();
    }

    /**
     * Builds a gRPC client options object with custom interceptors.
     */
    public static final class Builder {
        /**
         * Tracing is on by default, so defaults() and builder().build() both include the trace
         * interceptor.
         */
        private boolean enableTracing = true;
        private String requestSecretOverride = null;
        private final List<ClientInterceptor> customInterceptors = new ArrayList<>();

        private Builder() {
        }

        /**
         * Set, whether the {@link RequestTraceClientInterceptor} interceptor should be enabled. Enabled by default.
         *
         * @param enable the flag for enabling the request tracing in the {@link RequestTraceClientInterceptor} interceptor
         * @return this builder for repeated calls.
         */
        public Builder enableTracing(boolean enable) {
            this.enableTracing = enable;
            return this;
        }

        public Builder disableTracing() {
            return enableTracing(false);
        }

        /**
         * Configuration option to override the request secret sent to the server.
         *
         * <p>The request secret may need to be overridden by the client when
         * the server and client do not share the same secret provider. A null or empty
         * value keeps the default request secret.
         * </p>
         *
         * @param requestSecretOverride the request secret used as an override.
         * @return this builder for repeated calls.
         * @deprecated This function should only be used by unit tests. <strong>This method is
         * discouraged from being used in other contexts</strong>.
         */
        @Deprecated(forRemoval = false)
        public Builder setRequestSecretOverride(String requestSecretOverride) {
            this.requestSecretOverride = requestSecretOverride;
            return this;
        }

        /**
         * Add an interceptor to the client options.
         *
         * @param interceptor a client interceptor
         * @return this builder for repeated calls.
         */
        public Builder intercept(ClientInterceptor interceptor) {
            // Duplicates and nulls are stored as given. Order is kept, and it decides the order in
            // which they are registered on the channel.
            this.customInterceptors.add(interceptor);
            return this;
        }

        /**
         * Add a set of interceptors to the client options.
         *
         * @param interceptors a list of interceptors
         * @return this builder for repeated calls.
         */
        public Builder intercept(List<ClientInterceptor> interceptors) {
            // A null list throws NullPointerException. Elements are appended after any already
            // added.
            this.customInterceptors.addAll(interceptors);
            return this;
        }

        /**
         * Builds the gRPC client options.
         *
         * @return the options object
         */
        public TableauGrpcClientOptions build() {
            return new TableauGrpcClientOptions(this);
        }
    }
}
