/*
 * Stand-in for the Columbo discovery server, which can't be had here: it serves the discovery
 * schema over the instances it is given.
 */
package com.vallalor.discovery.v5.server;

import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServiceInstancesRequest;
import com.vallalor.discovery.v5.ListServiceInstancesResponse;
import com.vallalor.discovery.v5.ListServicesRequest;
import com.vallalor.discovery.v5.ListServicesResponse;
import com.vallalor.discovery.v5.Service;
import com.vallalor.discovery.v5.ServiceInstance;
import com.vallalor.standard.microservices.status.service.ErrorSource;
import com.vallalor.standard.microservices.status.service.OperationArgumentInvalidException;

import io.grpc.stub.StreamObserver;

import java.util.List;

/**
 * Lists the registered instances and the names of their services. An instance's uri has the form
 * {@code services/NAME/service_instances/ID}.
 */
public class ColumboDiscoveryServer extends DiscoveryServiceGrpc.DiscoveryServiceImplBase {
    private static final String SERVICES_PREFIX = "services/";

    private final List<ServiceInstance> m_instances;

    public ColumboDiscoveryServer(final List<ServiceInstance> instances) {
        m_instances = instances;
    }

    @Override
    public void listServices(final ListServicesRequest request, final StreamObserver<ListServicesResponse> responseObserver) {
        final ListServicesResponse.Builder response = ListServicesResponse.newBuilder();
        m_instances.stream()
                .map(instance -> instance.getUri().substring(SERVICES_PREFIX.length()).split("/")[0])
                .distinct()
                .forEach(name -> response.addServices(Service.newBuilder().setServiceName(name)));
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }

    @Override
    public void listServiceInstances(final ListServiceInstancesRequest request,
                                     final StreamObserver<ListServiceInstancesResponse> responseObserver) {
        final String serviceUri = request.getServiceUri();
        if (!serviceUri.startsWith(SERVICES_PREFIX) || serviceUri.length() == SERVICES_PREFIX.length()) {
            responseObserver.onError(new OperationArgumentInvalidException.Builder<>()
                    .withMessage("service_uri names no service: '" + serviceUri + "'")
                    .withAttributeName("service_uri")
                    .withErrorSource(ErrorSource.Client)
                    .build());
            return;
        }
        final ListServiceInstancesResponse.Builder response = ListServiceInstancesResponse.newBuilder();
        m_instances.stream()
                .filter(instance -> instance.getUri().startsWith(serviceUri + "/"))
                .forEach(response::addServiceInstances);
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }
}
