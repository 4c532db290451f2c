/*
 * Tests how ClientExceptionMapper turns a raw StatusRuntimeException into a typed exception.
 * Inputs come from sre, which sets a code, the description "described" and string trailers. The
 * cases cover picking the client-side Remote exceptions or the service exceptions by code when no
 * error source is given, an error source overriding the code, which trailers each family keeps,
 * caller service and operation names filling in, and exceptions that are already mapped being
 * returned unchanged.
 */
package com.vallalor.standard.grpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vallalor.standard.grpc.status.StatusAttributeKey;
import com.vallalor.standard.microservices.status.client.RemoteInternalErrorException;
import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentOutOfRangeException;
import com.vallalor.standard.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.standard.microservices.status.service.OperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.service.ResourceNotFoundException;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.junit.jupiter.api.Test;

class ClientExceptionMapperTest {

    /** A raw gRPC exception with the given trailer keys and values, in pairs. */
    private static StatusRuntimeException sre(Status.Code code, Object... trailerPairs) {
        final Metadata trailers = new Metadata();
        for (int i = 0; i < trailerPairs.length; i += 2) {
            @SuppressWarnings("unchecked")
            final Metadata.Key<String> key = (Metadata.Key<String>) trailerPairs[i];
            trailers.put(key, (String) trailerPairs[i + 1]);
        }
        return Status.fromCode(code).withDescription("described").asRuntimeException(trailers);
    }

    /**
     * Returns null when the key is absent, which the assertNull checks rely on.
     */
    private static String trailer(StatusRuntimeException e, Metadata.Key<String> key) {
        return e.getTrailers().get(key);
    }

    @Test
    void withoutErrorSourceTheCodeChoosesClientOrServiceException() {
        // NOT_FOUND with no error source becomes RemoteResourceNotFoundException; it keeps the
        // code, the description and the resource id, but drops the service name.
        final StatusRuntimeException notFound = ClientExceptionMapper.map(
                sre(Status.Code.NOT_FOUND, StatusAttributeKey.RESOURCE_ID, "r1", StatusAttributeKey.SERVICE_NAME, "svc"));
        assertInstanceOf(RemoteResourceNotFoundException.class, notFound);
        assertEquals(Status.Code.NOT_FOUND, notFound.getStatus().getCode());
        assertEquals("described", notFound.getStatus().getDescription());
        assertEquals("r1", trailer(notFound, StatusAttributeKey.RESOURCE_ID));
        assertNull(trailer(notFound, StatusAttributeKey.SERVICE_NAME));

        // OUT_OF_RANGE keeps the attribute name and both range bounds, "1" and "9", as given.
        final StatusRuntimeException outOfRange = ClientExceptionMapper.map(sre(Status.Code.OUT_OF_RANGE,
                StatusAttributeKey.ATTRIBUTE_NAME, "size", StatusAttributeKey.RANGE_MIN, "1", StatusAttributeKey.RANGE_MAX, "9"));
        assertInstanceOf(RemoteOperationArgumentOutOfRangeException.class, outOfRange);
        assertEquals("size", trailer(outOfRange, StatusAttributeKey.ATTRIBUTE_NAME));
        assertEquals("1", trailer(outOfRange, StatusAttributeKey.RANGE_MIN));
        assertEquals("9", trailer(outOfRange, StatusAttributeKey.RANGE_MAX));

        // UNAVAILABLE maps to the service-side ServiceUnavailableException, which keeps the
        // service name; getTableauException writes the given "callerOp" into the operation-name
        // trailer.
        final StatusRuntimeException unavailable = ClientExceptionMapper.getTableauException(
                sre(Status.Code.UNAVAILABLE, StatusAttributeKey.SERVICE_NAME, "svc"), "callerOp");
        assertInstanceOf(ServiceUnavailableException.class, unavailable);
        assertEquals("svc", trailer(unavailable, StatusAttributeKey.SERVICE_NAME));
        assertEquals("callerOp", trailer(unavailable, StatusAttributeKey.OPERATION_NAME));
    }

    @Test
    void errorSourceChoosesTheFamilyWhateverTheCode() {
        // The source "client" is matched regardless of case and rewritten as "Client"; it turns
        // INTERNAL into the client-side RemoteInternalErrorException, which drops the service
        // name.
        final StatusRuntimeException client = ClientExceptionMapper.map(
                sre(Status.Code.INTERNAL, StatusAttributeKey.ERROR_SOURCE, "client", StatusAttributeKey.SERVICE_NAME, "svc"));
        assertInstanceOf(RemoteInternalErrorException.class, client);
        assertEquals("Client", trailer(client, StatusAttributeKey.ERROR_SOURCE));
        assertNull(trailer(client, StatusAttributeKey.SERVICE_NAME));

        // The source "SERVICE" is also matched regardless of case and rewritten as "Service";
        // INVALID_ARGUMENT then becomes OperationArgumentInvalidException, which keeps service,
        // operation and validation code.
        final StatusRuntimeException service = ClientExceptionMapper.map(sre(Status.Code.INVALID_ARGUMENT,
                StatusAttributeKey.ERROR_SOURCE, "SERVICE", StatusAttributeKey.SERVICE_NAME, "svc",
                StatusAttributeKey.OPERATION_NAME, "op", StatusAttributeKey.VALIDATION_CODE, "v1"));
        assertInstanceOf(OperationArgumentInvalidException.class, service);
        assertEquals("Service", trailer(service, StatusAttributeKey.ERROR_SOURCE));
        assertEquals("svc", trailer(service, StatusAttributeKey.SERVICE_NAME));
        assertEquals("op", trailer(service, StatusAttributeKey.OPERATION_NAME));
        assertEquals("v1", trailer(service, StatusAttributeKey.VALIDATION_CODE));

        // An unknown source is classified by its code.
        assertInstanceOf(RemoteResourceNotFoundException.class,
                ClientExceptionMapper.map(sre(Status.Code.NOT_FOUND, StatusAttributeKey.ERROR_SOURCE, "martians")));
    }

    @Test
    void callerNamesFillInOnlyForTheCalledService() {
        // The trailer names the called service "svc", so the caller's operation name is filled in.
        final StatusRuntimeException same = ClientExceptionMapper.map(
                sre(Status.Code.INTERNAL, StatusAttributeKey.SERVICE_NAME, "svc"), "svc", "callerOp");
        assertEquals("callerOp", trailer(same, StatusAttributeKey.OPERATION_NAME));

        // The error names a different service, "deeper", so that name is kept and no operation
        // name is added.
        final StatusRuntimeException downstream = ClientExceptionMapper.map(
                sre(Status.Code.INTERNAL, StatusAttributeKey.SERVICE_NAME, "deeper"), "svc", "callerOp");
        assertEquals("deeper", trailer(downstream, StatusAttributeKey.SERVICE_NAME));
        assertNull(trailer(downstream, StatusAttributeKey.OPERATION_NAME));

        // With no service name in the trailers, both names come from the caller, and the trailer's
        // "trailerOp" is replaced by "callerOp".
        final StatusRuntimeException unnamed = ClientExceptionMapper.map(
                sre(Status.Code.INTERNAL, StatusAttributeKey.OPERATION_NAME, "trailerOp"), "svc", "callerOp");
        assertEquals("svc", trailer(unnamed, StatusAttributeKey.SERVICE_NAME));
        assertEquals("callerOp", trailer(unnamed, StatusAttributeKey.OPERATION_NAME));
    }

    @Test
    void mappedExceptionsPassThroughUnchanged() {
        // An exception that is already of a mapped type comes back as the same instance from both
        // overloads.
        final StatusRuntimeException mapped = new ResourceNotFoundException.Builder().withMessage("gone").build();
        assertSame(mapped, ClientExceptionMapper.map(mapped));
        assertSame(mapped, ClientExceptionMapper.map(mapped, "svc", "op"));
    }
}
