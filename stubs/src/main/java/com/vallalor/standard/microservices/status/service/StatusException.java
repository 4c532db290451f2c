/*
 * Stand-in for the status-exception library's class of the same name, which can't be had here:
 * only the members this library calls.
 */
package com.vallalor.standard.microservices.status.service;

import com.vallalor.standard.grpc.status.StatusAttributeKey;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * An error raised by a service, with its details in the trailers.
 */
public abstract class StatusException extends StatusRuntimeException {

    protected StatusException(final Builder<?> builder) {
        super(builder.status(), builder.trailers());
    }

    /**
     * Builds a status exception: its code, the message as description, the cause, and each
     * detail that is set under its trailer key.
     *
     * @param <T> the concrete builder
     */
    public abstract static class Builder<T extends Builder<T>> {
        private final Status.Code m_code;
        private final Metadata m_trailers = new Metadata();
        private String m_message;
        private Throwable m_cause;

        protected Builder(final Status.Code code) {
            m_code = code;
        }

        public T withMessage(final String message) {
            m_message = message;
            return self();
        }

        public T withCause(final Throwable cause) {
            m_cause = cause;
            return self();
        }

        public T withErrorSource(final ErrorSource errorSource) {
            return put(StatusAttributeKey.ERROR_SOURCE, errorSource == null ? null : errorSource.getHeaderValue());
        }

        public T withServiceName(final String serviceName) {
            return put(StatusAttributeKey.SERVICE_NAME, serviceName);
        }

        public T withOperationName(final String operationName) {
            return put(StatusAttributeKey.OPERATION_NAME, operationName);
        }

        public T withResourceId(final String resourceId) {
            return put(StatusAttributeKey.RESOURCE_ID, resourceId);
        }

        public T withAttributeName(final String attributeName) {
            return put(StatusAttributeKey.ATTRIBUTE_NAME, attributeName);
        }

        public T withValidationCode(final String validationCode) {
            return put(StatusAttributeKey.VALIDATION_CODE, validationCode);
        }

        public T withRangeMin(final String rangeMin) {
            return put(StatusAttributeKey.RANGE_MIN, rangeMin);
        }

        public T withRangeMax(final String rangeMax) {
            return put(StatusAttributeKey.RANGE_MAX, rangeMax);
        }

        public abstract StatusRuntimeException build();

        public Status status() {
            return Status.fromCode(m_code).withDescription(m_message).withCause(m_cause);
        }

        public Metadata trailers() {
            final Metadata trailers = new Metadata();
            trailers.merge(m_trailers);
            return trailers;
        }

        private T put(final Metadata.Key<String> key, final String value) {
            m_trailers.removeAll(key);
            if (value != null) {
                m_trailers.put(key, value);
            }
            return self();
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }
}
