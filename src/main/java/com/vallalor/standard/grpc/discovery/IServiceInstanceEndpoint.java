package com.vallalor.standard.grpc.discovery;

/**
 * The location of one service instance, with the instance's id.
 */
public interface IServiceInstanceEndpoint extends IServiceLocation {

    /**
     * Tells instances apart where host and port alone would not.
     */
    String getInstanceId();
}
