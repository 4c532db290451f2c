/*
 * Tests the server and client wiring end to end over real channels. It covers client headers
 * reaching the service's gRPC Context and the logging MDC, trace ids on calls made while serving,
 * tracing left out on either side, status exceptions crossing the wire, request and response
 * secrets, the order of the interceptor lists, and a wrapped service. Probe is the service:
 * listServices records what it sees and throws toThrow when that is set, and listServiceInstances
 * makes a nested call back to the same server. Tests start a server with start and call it through
 * stub, whose channels use a trace-id supplier that always returns "trace-1".
 */
package com.vallalor.standard.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServiceInstancesRequest;
import com.vallalor.discovery.v5.ListServiceInstancesResponse;
import com.vallalor.discovery.v5.ListServicesRequest;
import com.vallalor.discovery.v5.ListServicesResponse;
import com.vallalor.standard.grpc.client.ClientExceptionMapper;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.grpc.context.v1.ActorV1Context;
import com.vallalor.standard.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.standard.grpc.interceptors.context.AppendContextHeadersClientInterceptor;
import com.vallalor.standard.grpc.interceptors.context.ReadContextHeadersServerInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.ActorV1ServerInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.RequestTraceClientInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.RequestTraceServerInterceptor;
import com.vallalor.standard.grpc.interceptors.logging.ServerNameInterceptor;
import com.vallalor.standard.grpc.interceptors.operation.OperationNameContextInterceptor;
import com.vallalor.standard.grpc.interceptors.secrets.RequestSecretClientInterceptor;
import com.vallalor.standard.grpc.interceptors.secrets.ResponseSecretServerInterceptor;
import com.vallalor.standard.grpc.interceptors.status.LegacyToSreBridgeInterceptor;
import com.vallalor.standard.grpc.interceptors.status.StatusPassthroughServerInterceptor;
import com.vallalor.standard.grpc.status.StatusAttributeKey;
import com.vallalor.standard.microservices.status.service.ErrorSource;
import com.vallalor.standard.microservices.status.service.ResourceNotFoundException;

import io.grpc.ClientInterceptor;
import io.grpc.Context;
import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.InsecureServerCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class TableauGrpcTest {
    private static final ListServicesRequest REQUEST = ListServicesRequest.getDefaultInstance();

    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets its
     * own Probe and its own empty seen map.
     */
    private final Probe probe = new Probe();
    private final List<ManagedChannel> channels = new ArrayList<>();
    private Server server;

    /** Records what a service sees of its call, and throws what it is told to. */
    private final class Probe extends DiscoveryServiceGrpc.DiscoveryServiceImplBase {
        /**
         * The map is synchronized because the service writes to it on gRPC server threads while
         * assertions read it on the test thread.
         */
        final Map<String, String> seen = Collections.synchronizedMap(new HashMap<>());
        /**
         * The field is volatile so that a value set on the test thread is visible to the server
         * thread that handles the call.
         */
        volatile RuntimeException toThrow;

        @Override
        public void listServices(ListServicesRequest request, StreamObserver<ListServicesResponse> observer) {
            // These Context keys hold whatever the server interceptors set for this call; null
            // means nothing was set, and the wrapped-service test checks exactly that.
            seen.put("actor", ActorV1Context.ACTOR_KEY.get());
            seen.put("clientInfo", ClientInfoV1Context.CLIENT_INFO_KEY.get());
            seen.put("trace", RequestTraceServerInterceptor.TRACE_ID_KEY.get());
            seen.put("operation", OperationNameContextInterceptor.OPERATION_NAME_KEY.get());
            // MDC values are stored under a "mdc." prefix so they stay apart from the Context
            // values that have the same meaning.
            for (String key : List.of("actor", "traceId", "operationName", "serviceName")) {
                seen.put("mdc." + key, MDC.get(key));
            }
            // The exception is thrown only after recording, so tests of failing calls can still
            // check what the service saw.
            if (toThrow != null) {
                throw toThrow;
            }
            observer.onNext(ListServicesResponse.getDefaultInstance());
            observer.onCompleted();
        }

        /** Calls listServices on the same server while serving. */
        @Override
        public void listServiceInstances(ListServiceInstancesRequest request,
                                         StreamObserver<ListServiceInstancesResponse> observer) {
            // The trace id is read before the nested call, because that call's own listServices
            // overwrites "trace" in seen.
            final String outerTrace = RequestTraceServerInterceptor.TRACE_ID_KEY.get();
            // The nested blocking call runs on the thread serving the outer call, and its channel
            // comes from channel, so tearDown shuts it down.
            DiscoveryServiceGrpc.newBlockingStub(channel("localhost:" + server.getPort(), TableauGrpcClientOptions.defaults()))
                    .listServices(REQUEST);
            seen.put("outerTrace", outerTrace);
            observer.onNext(ListServiceInstancesResponse.getDefaultInstance());
            observer.onCompleted();
        }
    }

    /**
     * serviceName is in the MDC only while the server is built, and finally removes it so it does
     * not stay on the test thread; a test later finds it in the MDC during a call.
     */
    private void start(TableauGrpcServerOptions options) throws Exception {
        MDC.put("serviceName", "probe-server");
        try {
            server = TableauGrpc.newServerBuilderForPort(0, InsecureServerCredentials.create(), options)
                    .addService(probe).build().start();
        } finally {
            MDC.remove("serviceName");
        }
    }

    /**
     * Every call on these channels gets the trace id "trace-1" from this supplier, unless the
     * options leave tracing out.
     */
    private ManagedChannel channel(String target, TableauGrpcClientOptions options) {
        final ManagedChannel channel = TableauGrpc
                .newChannelBuilder(target, InsecureChannelCredentials.create(), options, () -> "trace-1").build();
        channels.add(channel);
        return channel;
    }

    private DiscoveryServiceGrpc.DiscoveryServiceBlockingStub stub(TableauGrpcClientOptions options) {
        return DiscoveryServiceGrpc.newBlockingStub(channel("localhost:" + server.getPort(), options));
    }

    @AfterEach
    void tearDown() {
        channels.forEach(ManagedChannel::shutdownNow);
        // server is still null if start was never called or failed.
        if (server != null) {
            server.shutdownNow();
        }
        // The secrets provider is static state shared by every test, so it is reset after each
        // one.
        SecretsConfigProvider.resetForTests();
    }

    /** Captures the headers of each call it sees start. */
    private static ClientInterceptor captureHeaders(AtomicReference<Metadata> sent) {
        // The subclass adds no context keys and overrides appendHeaders to take a snapshot of the
        // headers as they stand when this interceptor runs; it stores a copy so that later changes
        // to the live headers do not alter the snapshot.
        return new AppendContextHeadersClientInterceptor(List.of()) {
            @Override
            protected void appendHeaders(Metadata headers) {
                final Metadata copy = new Metadata();
                copy.merge(headers);
                sent.set(copy);
            }
        };
    }

    @Test
    void callCarriesCustomThenStandardHeadersIntoServiceContextAndMdc() throws Exception {
        start(TableauGrpcServerOptions.defaults());
        // Only the current request secret is supplied; every other key reads as null.
        SecretsConfigProvider.install(key -> SecretsConfigProvider.REQ.equals(key) ? "current" : null);
        final AtomicReference<Metadata> sent = new AtomicReference<>();
        final Metadata clientInfo = new Metadata();
        clientInfo.put(ClientInfoV1Context.CLIENT_INFO_HEADER, "cli/1");
        // The capturing interceptor is registered before the interceptor that attaches client
        // info.
        final TableauGrpcClientOptions options = TableauGrpcClientOptions.builder()
                .intercept(captureHeaders(sent))
                .intercept(MetadataUtils.newAttachHeadersInterceptor(clientInfo))
                .build();

        // The actor comes from the calling thread's Context, not from a header the test sets; the
        // client side turns it into a header.
        Context.current().withValue(ActorV1Context.ACTOR_KEY, "alice").run(() -> stub(options).listServices(REQUEST));

        // The custom interceptor, registered first, sees the call last, with every standard header.
        assertEquals("current", sent.get().get(RequestSecretClientInterceptor.REQUEST_SECRET_HEADER));
        assertEquals("alice", sent.get().get(ActorV1Context.ACTOR_HEADER));
        assertEquals("trace-1", sent.get().get(RequestTraceClientInterceptor.TRACE_ID_HEADER));
        // On the server, the same values appear in both the service's Context and the MDC, and the
        // operation name is the bare method name "ListServices".
        assertEquals("alice", probe.seen.get("actor"));
        assertEquals("cli/1", probe.seen.get("clientInfo"));
        assertEquals("trace-1", probe.seen.get("trace"));
        assertEquals("ListServices", probe.seen.get("operation"));
        assertEquals("alice", probe.seen.get("mdc.actor"));
        assertEquals("trace-1", probe.seen.get("mdc.traceId"));
        assertEquals("ListServices", probe.seen.get("mdc.operationName"));
        // serviceName is present in the MDC during the call even though start removed it, so it
        // was captured when the server was built.
        assertEquals("probe-server", probe.seen.get("mdc.serviceName"));
    }

    @Test
    void callMadeWhileServingCarriesTheTraceIdOn() throws Exception {
        start(TableauGrpcServerOptions.defaults());
        // The outer call and the nested listServices it makes both reach the service with
        // "trace-1".
        stub(TableauGrpcClientOptions.defaults()).listServiceInstances(ListServiceInstancesRequest.getDefaultInstance());
        assertEquals("trace-1", probe.seen.get("outerTrace"));
        assertEquals("trace-1", probe.seen.get("trace"));
    }

    @Test
    void tracingCanBeLeftOutOnEitherSide() throws Exception {
        start(TableauGrpcServerOptions.defaults());
        final AtomicReference<Metadata> sent = new AtomicReference<>();
        // disableTracing returns a builder, so the capture interceptor is added before build; the
        // captured headers then hold no trace id.
        stub(TableauGrpcClientOptions.disableTracing().intercept(captureHeaders(sent)).build()).listServices(REQUEST);
        assertNull(sent.get().get(RequestTraceClientInterceptor.TRACE_ID_HEADER));
        // The server generates a trace id for a call without one.
        assertNotNull(probe.seen.get("trace"));
        // The first server is stopped here because start replaces the field, and tearDown only
        // shuts down the server held at the end.
        server.shutdownNow();

        // The client still sends "trace-1", but this server leaves it out of both Context and MDC.
        // Putting null overwrites the first call's values, so the nulls come from this second
        // call.
        start(TableauGrpcServerOptions.withoutTracing());
        stub(TableauGrpcClientOptions.defaults()).listServices(REQUEST);
        assertNull(probe.seen.get("trace"));
        assertNull(probe.seen.get("mdc.traceId"));
    }

    @Test
    void statusExceptionThrownByServiceReachesClientAndMapsBack() throws Exception {
        start(TableauGrpcServerOptions.defaults());
        // The builder sets a message, a resource id, a service name and an error source; the
        // client should see NOT_FOUND with the id in the trailers.
        probe.toThrow = new ResourceNotFoundException.Builder()
                .withMessage("no such thing").withResourceId("r1").withServiceName("probe")
                .withErrorSource(ErrorSource.Service).build();

        final StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
                () -> stub(TableauGrpcClientOptions.defaults()).listServices(REQUEST));

        assertEquals(Status.Code.NOT_FOUND, e.getStatus().getCode());
        assertEquals("no such thing", e.getStatus().getDescription());
        assertEquals("r1", e.getTrailers().get(StatusAttributeKey.RESOURCE_ID));
        // map rebuilds the typed exception from the raw one, keeping the resource id and service
        // name from the trailers.
        final StatusRuntimeException mapped = ClientExceptionMapper.map(e);
        assertInstanceOf(ResourceNotFoundException.class, mapped);
        assertEquals("r1", mapped.getTrailers().get(StatusAttributeKey.RESOURCE_ID));
        assertEquals("probe", mapped.getTrailers().get(StatusAttributeKey.SERVICE_NAME));
    }

    @Test
    void legacyStatusExceptionReachesClientAsItsStatus() throws Exception {
        start(TableauGrpcServerOptions.defaults());
        // The legacy exception carries its status only in its cause, yet the client still gets
        // PERMISSION_DENIED with the description "legacy".
        probe.toThrow = new com.vallalor.microservices.status.service.StatusException(
                Status.PERMISSION_DENIED.withDescription("legacy"));

        final StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
                () -> stub(TableauGrpcClientOptions.defaults()).listServices(REQUEST));

        assertEquals(Status.Code.PERMISSION_DENIED, e.getStatus().getCode());
        assertEquals("legacy", e.getStatus().getDescription());
    }

    @Test
    void serverAcceptsCurrentPendingAndPreviousSecretsOnly() throws Exception {
        start(TableauGrpcServerOptions.defaults());
        // Every secret key is supplied: three accepted request secrets and the response secret.
        final Map<String, String> config = Map.of(
                SecretsConfigProvider.REQ, "current",
                SecretsConfigProvider.PEND_REQ, "pending",
                SecretsConfigProvider.PREV_REQ, "previous",
                SecretsConfigProvider.RESP, "response");
        SecretsConfigProvider.install(config::get);

        // Each accepted secret is sent through the override, and the response headers are captured
        // to check that the server answered with the response secret.
        for (String secret : List.of("current", "pending", "previous")) {
            final AtomicReference<Metadata> headers = new AtomicReference<>();
            final TableauGrpcClientOptions options = TableauGrpcClientOptions.builder()
                    .setRequestSecretOverride(secret)
                    .intercept(MetadataUtils.newCaptureMetadataInterceptor(headers, new AtomicReference<>()))
                    .build();
            stub(options).listServices(REQUEST);
            assertEquals("response", headers.get().get(ResponseSecretServerInterceptor.RESPONSE_SECRET_HEADER));
        }

        // A request secret that matches none of the three is rejected with UNAUTHENTICATED.
        final StatusRuntimeException wrong = assertThrows(StatusRuntimeException.class,
                () -> stub(TableauGrpcClientOptions.builder().setRequestSecretOverride("wrong").build()).listServices(REQUEST));
        assertEquals(Status.Code.UNAUTHENTICATED, wrong.getStatus().getCode());

        // A channel from the plain gRPC builder has no secret interceptor, so the call carries no
        // secret header and is rejected the same way.
        final ManagedChannel bare = Grpc.newChannelBuilder("localhost:" + server.getPort(),
                InsecureChannelCredentials.create()).build();
        channels.add(bare);
        final StatusRuntimeException missing = assertThrows(StatusRuntimeException.class,
                () -> DiscoveryServiceGrpc.newBlockingStub(bare).listServices(REQUEST));
        assertEquals(Status.Code.UNAUTHENTICATED, missing.getStatus().getCode());
    }

    @Test
    void interceptorListsFollowTheBuildersOrder() {
        // The custom interceptor comes first, then the secret, context-header and trace
        // interceptors; with tracing left out and a null supplier, only two remain.
        final ClientInterceptor custom = MetadataUtils.newAttachHeadersInterceptor(new Metadata());
        assertEquals(List.of(custom.getClass(), RequestSecretClientInterceptor.class,
                        AppendContextHeadersClientInterceptor.class, RequestTraceClientInterceptor.class),
                classes(TableauGrpc.getClientInterceptors(TableauGrpcClientOptions.builder().intercept(custom).build(), () -> "t")));
        assertEquals(List.of(RequestSecretClientInterceptor.class, AppendContextHeadersClientInterceptor.class),
                classes(TableauGrpc.getClientInterceptors(TableauGrpcClientOptions.withoutTracing(), null)));

        // serviceName is set while the server list is built, as in start, and finally removes it
        // so it does not leak into other tests.
        MDC.put("serviceName", "probe-server");
        try {
            // The two status interceptors come first in the expected server order, ahead of actor,
            // trace, operation name, secret, context headers and server name.
            assertEquals(List.of(LegacyToSreBridgeInterceptor.class, StatusPassthroughServerInterceptor.class,
                            ActorV1ServerInterceptor.class, RequestTraceServerInterceptor.class,
                            OperationNameContextInterceptor.class, ResponseSecretServerInterceptor.class,
                            ReadContextHeadersServerInterceptor.class, ServerNameInterceptor.class),
                    classes(TableauGrpc.getServerInterceptors()));
        } finally {
            MDC.remove("serviceName");
        }
    }

    /**
     * Only the classes are compared, because each list holds new instances.
     */
    private static List<Class<?>> classes(List<?> interceptors) {
        return interceptors.stream().map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    void wrappedServiceGetsStatusAndCustomInterceptorsOnly() throws Exception {
        final AtomicReference<String> customSaw = new AtomicReference<>();
        // The custom interceptor records the bare method name and passes the call on unchanged.
        final ServerInterceptor custom = new ServerInterceptor() {
            @Override
            public <ReqT, RespT> io.grpc.ServerCall.Listener<ReqT> interceptCall(io.grpc.ServerCall<ReqT, RespT> call,
                    Metadata headers, io.grpc.ServerCallHandler<ReqT, RespT> next) {
                customSaw.set(call.getMethodDescriptor().getBareMethodName());
                return next.startCall(call, headers);
            }
        };
        final String name = InProcessServerBuilder.generateName();
        // An in-process server with a direct executor runs each call on the calling thread; the
        // service is wrapped only with the interceptors that wrapService adds.
        server = InProcessServerBuilder.forName(name).directExecutor()
                .addService(TableauGrpc.wrapService(probe, List.of(custom))).build().start();
        final ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
        channels.add(channel);
        final Metadata actor = new Metadata();
        actor.put(ActorV1Context.ACTOR_HEADER, "alice");
        // The exception has no resource id or service name, only a message.
        probe.toThrow = new ResourceNotFoundException.Builder().withMessage("gone").build();

        final StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> DiscoveryServiceGrpc
                .newBlockingStub(channel).withInterceptors(MetadataUtils.newAttachHeadersInterceptor(actor))
                .listServices(REQUEST));

        // NOT_FOUND shows that status handling is present, and customSaw shows that the custom
        // interceptor ran; the null actor and operation show that no actor, context or operation
        // interceptor ran, even though an actor header was sent.
        assertEquals(Status.Code.NOT_FOUND, e.getStatus().getCode());
        assertEquals("ListServices", customSaw.get());
        assertNull(probe.seen.get("actor"));
        assertNull(probe.seen.get("operation"));
    }
}
