/*
 * Turns a gRPC StatusRuntimeException from a client call into a typed exception, either from the
 * status.client package or from the status.service package. The public map overloads return
 * anything already in either family unchanged and hand the rest to one of two resolver overloads.
 * These read service name, operation name and error source from the status trailers, fill gaps
 * from the caller's names, and then choose a builder method. An error source of Client selects the
 * client builder, any other recognised source selects the service builder, and a missing or
 * unrecognised one falls back to splitting by status code alone. The only shared state is a static
 * lookup table, filled once at class load and only read afterwards.
 */
package com.vallalor.standard.grpc.client;

import com.vallalor.standard.grpc.status.StatusAttributeKey;
import com.vallalor.standard.microservices.status.client.ClientException;
import com.vallalor.standard.microservices.status.client.RemoteDataLossException;
import com.vallalor.standard.microservices.status.client.RemoteDeadlineExceededException;
import com.vallalor.standard.microservices.status.client.RemoteInternalErrorException;
import com.vallalor.standard.microservices.status.client.RemoteOperationAbortedException;
import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentOutOfRangeException;
import com.vallalor.standard.microservices.status.client.RemoteOperationCancelledException;
import com.vallalor.standard.microservices.status.client.RemoteOperationNotImplementedException;
import com.vallalor.standard.microservices.status.client.RemoteOperationPermissionDeniedException;
import com.vallalor.standard.microservices.status.client.RemoteOperationPreconditionFailedException;
import com.vallalor.standard.microservices.status.client.RemoteOperationUnauthenticatedException;
import com.vallalor.standard.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.vallalor.standard.microservices.status.client.RemoteResourceExhaustedException;
import com.vallalor.standard.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.standard.microservices.status.client.RemoteUnavailableException;
import com.vallalor.standard.microservices.status.client.RemoteUnknownErrorException;
import com.vallalor.standard.microservices.status.service.ErrorSource;
import com.vallalor.standard.microservices.status.service.OperationAbortedException;
import com.vallalor.standard.microservices.status.service.OperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.service.OperationArgumentOutOfRangeException;
import com.vallalor.standard.microservices.status.service.OperationCancelledException;
import com.vallalor.standard.microservices.status.service.OperationNotImplementedException;
import com.vallalor.standard.microservices.status.service.OperationPermissionDeniedException;
import com.vallalor.standard.microservices.status.service.OperationPreconditionFailedException;
import com.vallalor.standard.microservices.status.service.OperationUnauthenticatedException;
import com.vallalor.standard.microservices.status.service.ResourceAlreadyExistsException;
import com.vallalor.standard.microservices.status.service.ResourceExhaustedException;
import com.vallalor.standard.microservices.status.service.ResourceNotFoundException;
import com.vallalor.standard.microservices.status.service.ServiceDataLossException;
import com.vallalor.standard.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.standard.microservices.status.service.ServiceInternalErrorException;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;
import com.vallalor.standard.microservices.status.service.ServiceUnknownErrorException;
import com.vallalor.standard.microservices.status.service.StatusException;

import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every mapping method is static and they share only ERROR_SOURCE_MAP and
 * LOGGER.
 */
public final class ClientExceptionMapper {

  /**
   * Used only when a trailer carries error-source text that the lookup table does not contain.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientExceptionMapper.class);

  /**
   * Private, so the class cannot be instantiated.
   */
  private ClientExceptionMapper() { }

  /**
   * Keys are each ErrorSource header value lower-cased with Locale.ROOT, and each value is the
   * constant itself. If two constants have header values that differ only in case, the one later
   * in values() order overwrites the earlier. The field must be declared before the static block,
   * because the block uses it by simple name and Java rejects reading a static field ahead of its
   * declaration.
   */
  private static final Map<String, ErrorSource> ERROR_SOURCE_MAP = new HashMap<>();
  static {
    // Runs once during class initialisation; nothing later in the class writes to the map, so
    // mapping calls only read it.
    for (ErrorSource errorSource : ErrorSource.values()) {
      // Locale.ROOT keeps the lower-casing independent of the JVM's default locale, so the same
      // header value always produces the same key on any machine.
      ERROR_SOURCE_MAP.put(errorSource.getHeaderValue().toLowerCase(Locale.ROOT), errorSource);
    }
  }

  /**
   * Resolves names and error source from the trailers, and only the operation name falls back to
   * the caller's value. serviceName comes solely from the SERVICE_NAME trailer and stays null when
   * the trailers or that key are absent. Example: an ERROR_SOURCE trailer matching Client's header
   * value sends the call to the client builder whatever the status code, so an INTERNAL status
   * becomes a RemoteInternalErrorException rather than a ServiceInternalErrorException.
   */
  public static StatusRuntimeException getTableauException(StatusRuntimeException status, String calledOperationName) {
    String serviceName = null;
    String operationName = null;
    ErrorSource errorSource = ErrorSource.NeedsClassification;

    // getTrailers can return null when the status carried no metadata; all three values then keep
    // their defaults and dispatch relies on the status code alone.
    Metadata trailers = status.getTrailers();
    if (null != trailers) {
      serviceName = trailers.get(StatusAttributeKey.SERVICE_NAME);
      operationName = trailers.get(StatusAttributeKey.OPERATION_NAME);
      String errorSourceFromTrailer = trailers.get(StatusAttributeKey.ERROR_SOURCE);

      // An absent or empty ERROR_SOURCE trailer leaves NeedsClassification in place; only
      // non-empty text goes through the lookup, which itself yields NeedsClassification for
      // unknown text.
      if (null != errorSourceFromTrailer && !errorSourceFromTrailer.isEmpty()) {
        errorSource = getErrorSourceFromTrailerValue(errorSourceFromTrailer);
      }
    }

    // An empty trailer value counts as missing, so calledOperationName replaces both null and "".
    // When the one-argument map calls this with null, the operation name stays null unless the
    // trailer supplies one.
    if (null == operationName || operationName.isEmpty()) {
      operationName = calledOperationName;
    }

    // The unclassified check must come first, otherwise NeedsClassification would fall into the
    // final else and reach the service builder as if it were a real source. The Client branch
    // drops serviceName and operationName because the client builder takes neither.
    if (null == errorSource || ErrorSource.NeedsClassification == errorSource) {
      return getTableauExceptionWithoutErrorSource(status, serviceName, operationName);
    } else if (ErrorSource.Client == errorSource) {
      return getTableauClientException(status, ErrorSource.Client);
    } else {
      // Any recognised source other than Client goes to the service family together with the
      // resolved names and is recorded on the exception.
      return getTableauServiceException(status, serviceName, operationName, errorSource);
    }
  }

  /**
   * Follows the same trailer reading and dispatch as the two-argument overload, but also takes the
   * called service name and uses the rules below to decide whose names the exception reports.
   */
  public static StatusRuntimeException getTableauException(StatusRuntimeException status, String calledServiceName, String calledOperationName) {
    String serviceName = null;
    String operationName = null;
    ErrorSource errorSource = ErrorSource.NeedsClassification;

    Metadata trailers = status.getTrailers();
    if (null != trailers) {
      serviceName = trailers.get(StatusAttributeKey.SERVICE_NAME);
      operationName = trailers.get(StatusAttributeKey.OPERATION_NAME);
      String errorSourceFromTrailer = trailers.get(StatusAttributeKey.ERROR_SOURCE);

      if (null != errorSourceFromTrailer && !errorSourceFromTrailer.isEmpty()) {
        errorSource = getErrorSourceFromTrailerValue(errorSourceFromTrailer);
      }
    }

    // When the service trailer is present and non-empty, the trailer names are kept. The operation
    // name falls back to calledOperationName only when the trailer service equals
    // calledServiceName, so an error reported by a different service keeps that service's
    // operation name, even a null one. Example: trailer service "B" with no operation trailer and
    // called ("A", "op") gives ("B", null); with called service "B" it gives ("B", "op").
    if (null != serviceName && !serviceName.isEmpty()) {
      // equals is case-sensitive, so "a" and "A" count as different services; a null
      // calledServiceName never matches.
      if (calledServiceName != null && serviceName.equals(calledServiceName)) {
        if (null == operationName || operationName.isEmpty()) {
          operationName = calledOperationName;
        }
      }
    } else {
      // With no usable service trailer, both called names replace the trailer values, so an
      // operation-name trailer sent without a service name is discarded. Example: trailers ("",
      // "remoteOp") with called ("A", "op") give ("A", "op"); with both called names null, both
      // results are null.
      serviceName = calledServiceName;
      operationName = calledOperationName;
    }

    // Dispatch is identical to the two-argument overload; only the resolved names can differ.
    if (null == errorSource || ErrorSource.NeedsClassification == errorSource) {
      return getTableauExceptionWithoutErrorSource(status, serviceName, operationName);
    } else if (ErrorSource.Client == errorSource) {
      return getTableauClientException(status, ErrorSource.Client);
    } else {
      return getTableauServiceException(status, serviceName, operationName, errorSource);
    }
  }

  /**
   * Maps any gRPC 'StatusRuntimeException' to a 'ClientException' or 'StatusException' (if necessary).
   *
   * 'ClientException's and 'StatusException's are received as direct results of API calls, so we do not
   * need to do any processing with them. They extend 'StatusRuntimeException', so we return those as-is.
   *
   * Actual 'StatusRuntimeExceptions' will need to be examined for their status type and converted to one
   * of the Tableau Exception hierarchies.
   *
   * @param sre - 'StatusRuntimeException' from gRPC layer.
   * @return 'ClientException' or 'StatusException'
   */
  public static StatusRuntimeException map(final StatusRuntimeException sre) {
    // Instances of either family come back as the same object, with no trailer reading or
    // rebuilding, so the names and error source they already carry are kept.
    if ((sre instanceof ClientException) || (sre instanceof StatusException)) {
      return sre;
    }
    // No called names are known here, so the service name can come only from the trailers, and the
    // operation name comes from the trailers or stays null.
    return getTableauException(sre, null);
  }

  /**
   * Maps any gRPC 'StatusRuntimeException' to a 'ClientException' or 'StatusException' (if necessary).
   *
   * 'ClientException's and 'StatusException's are received as direct results of API calls, so we do not
   * need to do any processing with them. They extend 'StatusRuntimeException', so we return those as-is.
   *
   * Actual 'StatusRuntimeExceptions' will need to be examined for their status type and converted to one
   * of the Tableau Exception hierarchies.
   *
   * @param sre - 'StatusRuntimeException' from gRPC layer.
   * @return 'ClientException' or 'StatusException'
   */
  public static StatusRuntimeException map(final StatusRuntimeException sre, String calledServiceName, String calledOperationName) {
    // Uses the same pass-through as the one-argument map; the called names are ignored for an
    // exception that is already typed.
    if ((sre instanceof ClientException) || (sre instanceof StatusException)) {
      return sre;
    }
    // The name rules here differ from the one-argument map: when there is no service trailer, both
    // called names are used instead of leaving the service name null.
    return getTableauException(sre, calledServiceName, calledOperationName);
  }

  /**
   * Get the right 'ClientException' or 'StatusException' for a 'StatusRuntimeException' received from a service call.
   *
   * Only use this function for unclassified exceptions that do not have the ErrorSource trailer. Everything new
   * should use ErrorSource properties in the exceptions and use 'getTableauClientException' or 'getTableauServiceException'
   * to remove some branching.
   *
   * @param status - The exception received.
   * @return 'ClientException' - For all client-type status codes. 'StatusException' - for all service-type status codes.
   */
  private static StatusRuntimeException getTableauExceptionWithoutErrorSource(final StatusRuntimeException status,
                                                                              final String serviceName, final String operationName) {
    // Get the root cause if there is one.
    final Throwable cause = (null != status.getCause() ? status.getCause() : status);
    // The cause computed above is the status's direct cause and does not walk the chain to the
    // deepest one. When there is no cause, the status itself becomes the cause, so builders always
    // receive a non-null cause and the gRPC exception stays in the chain.
    final Metadata trailers = status.getTrailers();

    StatusRuntimeException ex = null;

    // Codes are split by category. The eleven cases from ABORTED through NOT_FOUND build
    // client-package exceptions with no service or operation name. DATA_LOSS, DEADLINE_EXCEEDED,
    // INTERNAL, UNAVAILABLE, UNKNOWN and the default build service-package exceptions that carry
    // both names. No error source is set on any of them.
    switch (status.getStatus().getCode()) {
      // Trailer detail fields are added only when trailers exist. A key that is missing from
      // present trailers makes Metadata.get return null, and that null is passed to the builder.
      // The message is the status description, which gRPC allows to be null.
      case ABORTED:
        RemoteOperationAbortedException.Builder abortedBuilder =
          new RemoteOperationAbortedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause);
        if (null != trailers) {
          abortedBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }

        ex = abortedBuilder.build();
        break;

      // Reads three trailer fields: attribute name, resource id and validation code. OUT_OF_RANGE
      // below reads range bounds in place of the validation code.
      case INVALID_ARGUMENT:
        RemoteOperationArgumentInvalidException.Builder invalidArgBuilder =
          new RemoteOperationArgumentInvalidException.Builder()
            .withMessage(status.getStatus().getDescription())
            .withCause(cause);
        if (null != trailers) {
          invalidArgBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                            .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                            .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
        }

        ex = invalidArgBuilder.build();
        break;

      // Range bounds are passed straight from the trailers; nothing here checks that they are
      // present together or that min does not exceed max.
      case OUT_OF_RANGE:
        RemoteOperationArgumentOutOfRangeException.Builder outOfRangeBuilder =
          new RemoteOperationArgumentOutOfRangeException.Builder()
            .withMessage(status.getStatus().getDescription())
            .withCause(cause);
        if (null != trailers) {
          outOfRangeBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                            .withRangeMax(trailers.get(StatusAttributeKey.RANGE_MAX))
                            .withRangeMin(trailers.get(StatusAttributeKey.RANGE_MIN))
                            .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID)
          );
        }

        ex = outOfRangeBuilder.build();
        break;

      case CANCELLED:
        RemoteOperationCancelledException.Builder cancelledBuilder = new RemoteOperationCancelledException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause);
        if (null != trailers) {
          cancelledBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = cancelledBuilder.build();
        break;

      // UNIMPLEMENTED, PERMISSION_DENIED, UNAUTHENTICATED and RESOURCE_EXHAUSTED read no trailers,
      // so a resource id sent with them does not reach the exception.
      case UNIMPLEMENTED:
        ex = new RemoteOperationNotImplementedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case PERMISSION_DENIED:
        ex = new RemoteOperationPermissionDeniedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      // Takes the same detail as INVALID_ARGUMENT minus the attribute name: resource id and
      // validation code.
      case FAILED_PRECONDITION:
        RemoteOperationPreconditionFailedException.Builder preconditionBuilder = new RemoteOperationPreconditionFailedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause);
        if (null != trailers) {
          preconditionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID)).withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
        }
        ex = preconditionBuilder.build();
        break;

      case UNAUTHENTICATED:
        ex = new RemoteOperationUnauthenticatedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case ALREADY_EXISTS:
        RemoteResourceAlreadyExistsException.Builder alreadyExistsBuilder = new RemoteResourceAlreadyExistsException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause);
        if (null != trailers) {
          alreadyExistsBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = alreadyExistsBuilder.build();
        break;

      case RESOURCE_EXHAUSTED:
        ex = new RemoteResourceExhaustedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case NOT_FOUND:
        RemoteResourceNotFoundException.Builder notFoundBuilder = new RemoteResourceNotFoundException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause);
        if (null != trailers) {
          notFoundBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = notFoundBuilder.build();
        break;

      // From this case on, the code is treated as the service's fault and the resolved serviceName
      // and operationName are attached; either may be null when neither the trailers nor the
      // caller supplied it.
      case DATA_LOSS:
        ex = new ServiceDataLossException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case DEADLINE_EXCEEDED:
        ex = new ServiceDeadlineExceededException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case INTERNAL:
        ex = new ServiceInternalErrorException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case UNAVAILABLE:
        ex = new ServiceUnavailableException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      case UNKNOWN:
        ex = new ServiceUnknownErrorException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();
        break;

      // Among the codes gRPC defines, only OK reaches this default; it is reported as an unknown
      // service error rather than leaving ex null.
      default:
        ex = new ServiceUnknownErrorException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .build();

        break;
    }

    // Every branch, including default, assigns ex, so the initial null is never returned.
    return ex;
  }

  /**
   * Get the right 'ClientException' for a 'StatusRuntimeException' received from a service call.
   *
   * @param status - The exception received.
   * @param errorSource - Who thinks the error should be classified as.
   * @return 'ClientException' - For all client-type status codes or ones with client ErrorSource.
   */
  private static StatusRuntimeException getTableauClientException(final StatusRuntimeException status, final ErrorSource errorSource) {
    // Get the root cause if there is one.
    final Throwable cause = (null != status.getCause() ? status.getCause() : status);
    // Unlike the unclassified path, every code here builds a client-package exception, including
    // DATA_LOSS, DEADLINE_EXCEEDED, INTERNAL, UNAVAILABLE and UNKNOWN, and each one records
    // errorSource. Both resolvers call this only with ErrorSource.Client.
    final Metadata trailers = status.getTrailers();

    StatusRuntimeException ex = null;

    // The trailer detail read for each code matches the unclassified path, so a given code exposes
    // the same resource id, attribute, range and validation data whichever path chose the family.
    switch (status.getStatus().getCode()) {
      // Apart from withErrorSource, this case is built exactly as ABORTED is in the unclassified
      // path.
      case ABORTED:
        RemoteOperationAbortedException.Builder abortedBuilder =
          new RemoteOperationAbortedException.Builder()
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);
        if (null != trailers) {
          abortedBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }

        ex = abortedBuilder.build();
        break;

      case INVALID_ARGUMENT:
        RemoteOperationArgumentInvalidException.Builder invalidArgBuilder =
          new RemoteOperationArgumentInvalidException.Builder()
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);
        if (null != trailers) {
          invalidArgBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
            .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
            .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
        }

        ex = invalidArgBuilder.build();
        break;

      case OUT_OF_RANGE:
        RemoteOperationArgumentOutOfRangeException.Builder outOfRangeBuilder =
          new RemoteOperationArgumentOutOfRangeException.Builder()
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);
        if (null != trailers) {
          outOfRangeBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
            .withRangeMax(trailers.get(StatusAttributeKey.RANGE_MAX))
            .withRangeMin(trailers.get(StatusAttributeKey.RANGE_MIN))
            .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID)
          );
        }

        ex = outOfRangeBuilder.build();
        break;

      case CANCELLED:
        RemoteOperationCancelledException.Builder cancelledBuilder = new RemoteOperationCancelledException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          cancelledBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = cancelledBuilder.build();
        break;

      case UNIMPLEMENTED:
        ex = new RemoteOperationNotImplementedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case PERMISSION_DENIED:
        ex = new RemoteOperationPermissionDeniedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case FAILED_PRECONDITION:
        RemoteOperationPreconditionFailedException.Builder preconditionBuilder = new RemoteOperationPreconditionFailedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          preconditionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID)).withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
        }
        ex = preconditionBuilder.build();
        break;

      case UNAUTHENTICATED:
        ex = new RemoteOperationUnauthenticatedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case ALREADY_EXISTS:
        RemoteResourceAlreadyExistsException.Builder alreadyExistsBuilder = new RemoteResourceAlreadyExistsException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          alreadyExistsBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = alreadyExistsBuilder.build();
        break;

      case RESOURCE_EXHAUSTED:
        ex = new RemoteResourceExhaustedException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case NOT_FOUND:
        RemoteResourceNotFoundException.Builder notFoundBuilder = new RemoteResourceNotFoundException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          notFoundBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = notFoundBuilder.build();
        break;

      // Where the unclassified path builds ServiceDataLossException with names, client
      // classification gives RemoteDataLossException, which receives no service or operation name.
      case DATA_LOSS:
        ex = new RemoteDataLossException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case DEADLINE_EXCEEDED:
        ex = new RemoteDeadlineExceededException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case INTERNAL:
        ex = new RemoteInternalErrorException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case UNAVAILABLE:
        ex = new RemoteUnavailableException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      case UNKNOWN:
        ex = new RemoteUnknownErrorException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;

      // Among gRPC's codes only OK reaches here; it becomes a client-package unknown error
      // carrying errorSource.
      default:
        ex = new RemoteUnknownErrorException.Builder()
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource)
          .build();
        break;
    }

    // Every branch assigns ex, so null is never returned.
    return ex;
  }

  /**
   * Get the right 'StatusException' for a 'StatusRuntimeException' received from a service call.
   *
   * @param status - The exception received.
   * @param errorSource - Who thinks the error should be classified as.
   * @return 'StatusException' - For all service-type status codes or ones with service ErrorSources.
   */
  private static StatusRuntimeException getTableauServiceException(final StatusRuntimeException status,
                                                                   final String serviceName, final String operationName,
                                                                   final ErrorSource errorSource) {
    // Get the root cause if there is one.
    final Throwable cause = (null != status.getCause() ? status.getCause() : status);
    // Every code builds a service-package exception carrying serviceName, operationName and
    // errorSource, including codes the unclassified path sends to the client package. Example:
    // NOT_FOUND becomes ResourceNotFoundException here instead of RemoteResourceNotFoundException.
    final Metadata trailers = status.getTrailers();

    StatusRuntimeException ex = null;

    // The trailer detail for each code follows the same pattern as the other two mappers; codes
    // that read no trailers still receive the names and error source.
    switch (status.getStatus().getCode()) {
      // Names are set before the message and cause in every case here, while the client-package
      // builders in the other mappers take no names at all.
      case ABORTED:
        OperationAbortedException.Builder abortedBuilder =
          new OperationAbortedException.Builder()
            .withServiceName(serviceName)
            .withOperationName(operationName)
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);
        if (null != trailers) {
          abortedBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }

        ex = abortedBuilder.build();
        break;

      case INVALID_ARGUMENT:
        OperationArgumentInvalidException.Builder invalidArgBuilder =
          new OperationArgumentInvalidException.Builder<>()
            .withServiceName(serviceName)
            .withOperationName(operationName)
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);
        if (null != trailers) {
          invalidArgBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
            .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
            .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
        }

        ex = invalidArgBuilder.build();
        break;

      case OUT_OF_RANGE:
        OperationArgumentOutOfRangeException.Builder outOfRangeBuilder =
          new OperationArgumentOutOfRangeException.Builder()
            .withServiceName(serviceName)
            .withOperationName(operationName)
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);
        if (null != trailers) {
          outOfRangeBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
            .withRangeMax(trailers.get(StatusAttributeKey.RANGE_MAX))
            .withRangeMin(trailers.get(StatusAttributeKey.RANGE_MIN))
            .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID)
          );
        }

        ex = outOfRangeBuilder.build();
        break;

      case CANCELLED:
        OperationCancelledException.Builder cancelledBuilder = new OperationCancelledException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          cancelledBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = cancelledBuilder.build();
        break;

      // As in the other mappers, UNIMPLEMENTED, PERMISSION_DENIED, UNAUTHENTICATED and
      // RESOURCE_EXHAUSTED read no trailer detail.
      case UNIMPLEMENTED:
        OperationNotImplementedException.Builder notImplementedBuilder =
          new OperationNotImplementedException.Builder()
            .withServiceName(serviceName)
            .withOperationName(operationName)
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);

        ex = notImplementedBuilder.build();
        break;

      case PERMISSION_DENIED:
        OperationPermissionDeniedException.Builder permissionDeniedBuilder =
          new OperationPermissionDeniedException.Builder()
            .withServiceName(serviceName)
            .withOperationName(operationName)
            .withMessage(status.getStatus().getDescription())
            .withCause(cause)
            .withErrorSource(errorSource);

        ex = permissionDeniedBuilder.build();
        break;

      case FAILED_PRECONDITION:
        OperationPreconditionFailedException.Builder preconditionBuilder = new OperationPreconditionFailedException.Builder<>()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          preconditionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID)).withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
        }
        ex = preconditionBuilder.build();
        break;

      case UNAUTHENTICATED:
        OperationUnauthenticatedException.Builder unauthenticatedBuilder = new OperationUnauthenticatedException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = unauthenticatedBuilder.build();
        break;

      case ALREADY_EXISTS:
        ResourceAlreadyExistsException.Builder alreadyExistsBuilder = new ResourceAlreadyExistsException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          alreadyExistsBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = alreadyExistsBuilder.build();
        break;

      case RESOURCE_EXHAUSTED:
        ResourceExhaustedException.Builder resourceExhaustedBuilder = new ResourceExhaustedException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = resourceExhaustedBuilder.build();
        break;

      case NOT_FOUND:
        ResourceNotFoundException.Builder notFoundBuilder = new ResourceNotFoundException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);
        if (null != trailers) {
          notFoundBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
        }
        ex = notFoundBuilder.build();
        break;

      // The five service-type codes produce the same exception classes as the unclassified path,
      // but here they also carry errorSource.
      case DATA_LOSS:
        ServiceDataLossException.Builder dataLossBuilder = new ServiceDataLossException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = dataLossBuilder.build();
        break;

      case DEADLINE_EXCEEDED:
        ServiceDeadlineExceededException.Builder deadlineExceededBuilder = new ServiceDeadlineExceededException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = deadlineExceededBuilder.build();
        break;

      case INTERNAL:
        ServiceInternalErrorException.Builder internalErrorBuilder = new ServiceInternalErrorException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = internalErrorBuilder.build();
        break;

      case UNAVAILABLE:
        ServiceUnavailableException.Builder unavailableBuilder = new ServiceUnavailableException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = unavailableBuilder.build();
        break;

      case UNKNOWN:
        ServiceUnknownErrorException.Builder unknownBuilder = new ServiceUnknownErrorException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = unknownBuilder.build();
        break;

      // Among gRPC's codes only OK reaches the default; it becomes a service unknown error with
      // the given errorSource and names.
      default:
        ServiceUnknownErrorException.Builder defaultBuilder = new ServiceUnknownErrorException.Builder()
          .withServiceName(serviceName)
          .withOperationName(operationName)
          .withMessage(status.getStatus().getDescription())
          .withCause(cause)
          .withErrorSource(errorSource);

        ex = defaultBuilder.build();
        break;
    }

    // Every branch assigns ex, so null is never returned.
    return ex;
  }

  /**
   * Convert ErrorSource HeaderValue to ErrorSource object.
   *
   * @param errorSourceString - HeaderValue string of the ErrorSource.
   * @return ErrorSource - Enum or 'NeedsClassification' when not found as Enum.
   */
  private static ErrorSource getErrorSourceFromTrailerValue(String errorSourceString) {
    // Returns NeedsClassification for any unrecognised value, so callers fall back to status-code
    // mapping instead of failing.
    // Lower-cased with Locale.ROOT to match the map's keys. A mixed-case trailer still resolves to
    // the right constant.
    String errorSourceLowerString = errorSourceString.toLowerCase(Locale.ROOT);
    // Callers pass only non-null, non-empty text. The map holds no null values, so containsKey is
    // true exactly when get returns a constant.
    if (ERROR_SOURCE_MAP.containsKey(errorSourceLowerString)) {
      return ERROR_SOURCE_MAP.get(errorSourceLowerString);
    }
    // Logs the text as received, before lower-casing, and does so on every call, so a peer that
    // keeps sending an unknown value produces one warning per mapped exception. Text that differs
    // from a known header value only in case never reaches this line.
    LOGGER.warn("Tried to convert unknown Error Source: {}", errorSourceString);
    return ErrorSource.NeedsClassification;
  }
}
