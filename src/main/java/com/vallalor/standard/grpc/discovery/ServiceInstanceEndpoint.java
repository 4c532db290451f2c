package com.vallalor.standard.grpc.discovery;

/**
 * A host and port of a service instance, with the instance's id.
 */
public class ServiceInstanceEndpoint extends ServiceLocation implements IServiceInstanceEndpoint {
    private final String m_instanceId;

    /**
     * The id comes first, then host and port; toString is inherited, so the id is not printed.
     */
    public ServiceInstanceEndpoint(final String instanceId, final String host, final int port) {
        super(host, port);
        m_instanceId = instanceId;
    }

    @Override
    public String getInstanceId() {
        return m_instanceId;
    }
}
