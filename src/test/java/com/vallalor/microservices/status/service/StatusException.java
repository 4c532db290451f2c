package com.vallalor.microservices.status.service;

import io.grpc.Status;

/**
 * The legacy status exception, as far as the bridge needs it: its presence on the classpath
 * switches the bridge on, and it carries its status in its cause.
 */
public class StatusException extends RuntimeException {

    /**
     * The status travels as the cause. The message is only its description.
     */
    public StatusException(Status status) {
        super(status.getDescription(), status.asRuntimeException());
    }
}
