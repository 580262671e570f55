/*
 * Declares the single unary gRPC method BatchIdentify of FaceRecognitionProxyService, which takes
 * a Proxy.BatchProxyIdentifyRequest and returns a Shared.BatchIdentifyResponse. Clients choose an
 * async, blocking or future stub built over a Channel, and each call fetches the shared method
 * descriptor. Servers subclass FaceRecognitionProxyServiceImplBase, override batchIdentify and
 * register through bindService, which routes incoming calls through MethodHandlers by method id.
 * The method and service descriptors are each built lazily once and shared process-wide, guarded
 * by the class monitor.
 */
package com.welvefen.facerec;

import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

public final class FaceRecognitionProxyServiceGrpc {

  /**
   * Holds only static members and nested types; the private constructor prevents instances.
   */
  private FaceRecognitionProxyServiceGrpc() {}

  /**
   * Prefixes the full method name and names the service descriptor, so server and client must
   * agree on it for calls to route.
   */
  public static final String SERVICE_NAME = "com.welvefen.facerec.FaceRecognitionProxyService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<Proxy.BatchProxyIdentifyRequest,
      Shared.BatchIdentifyResponse> getBatchIdentifyMethod;

  /**
   * Double-checked locking: the fast path reads the volatile field once into a local, the value is
   * rechecked under the class lock, and the built descriptor is published to the field, so all
   * concurrent first callers get the same instance.
   */
  public static MethodDescriptor<Proxy.BatchProxyIdentifyRequest,
      Shared.BatchIdentifyResponse> getBatchIdentifyMethod() {
    MethodDescriptor<Proxy.BatchProxyIdentifyRequest, Shared.BatchIdentifyResponse> getBatchIdentifyMethod;
    if ((getBatchIdentifyMethod = FaceRecognitionProxyServiceGrpc.getBatchIdentifyMethod) == null) {
      synchronized (FaceRecognitionProxyServiceGrpc.class) {
        if ((getBatchIdentifyMethod = FaceRecognitionProxyServiceGrpc.getBatchIdentifyMethod) == null) {
          // Unary type, full name built from SERVICE_NAME and BatchIdentify, protobuf marshallers
          // taken from the request and response default instances, and a schema supplier that
          // looks the proto method up by name when asked.
          FaceRecognitionProxyServiceGrpc.getBatchIdentifyMethod = getBatchIdentifyMethod =
              MethodDescriptor.<Proxy.BatchProxyIdentifyRequest, Shared.BatchIdentifyResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "BatchIdentify"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Proxy.BatchProxyIdentifyRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Shared.BatchIdentifyResponse.getDefaultInstance()))
              .setSchemaDescriptor(new FaceRecognitionProxyServiceMethodDescriptorSupplier("BatchIdentify"))
              .build();
        }
      }
    }
    return getBatchIdentifyMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static FaceRecognitionProxyServiceStub newStub(Channel channel) {
    // The anonymous factory lets the stub library create the instance through the private
    // constructor, which build also uses when a stub is copied.
    return FaceRecognitionProxyServiceStub.newStub(
        new io.grpc.stub.AbstractStub.StubFactory<FaceRecognitionProxyServiceStub>() {
          @Override
          public FaceRecognitionProxyServiceStub newStub(Channel channel, CallOptions callOptions) {
            return new FaceRecognitionProxyServiceStub(channel, callOptions);
          }
        }, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static FaceRecognitionProxyServiceBlockingStub newBlockingStub(
      Channel channel) {
    return FaceRecognitionProxyServiceBlockingStub.newStub(
        new io.grpc.stub.AbstractStub.StubFactory<FaceRecognitionProxyServiceBlockingStub>() {
          @Override
          public FaceRecognitionProxyServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
            return new FaceRecognitionProxyServiceBlockingStub(channel, callOptions);
          }
        }, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static FaceRecognitionProxyServiceFutureStub newFutureStub(
      Channel channel) {
    return FaceRecognitionProxyServiceFutureStub.newStub(
        new io.grpc.stub.AbstractStub.StubFactory<FaceRecognitionProxyServiceFutureStub>() {
          @Override
          public FaceRecognitionProxyServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
            return new FaceRecognitionProxyServiceFutureStub(channel, callOptions);
          }
        }, channel);
  }

  public static abstract class FaceRecognitionProxyServiceImplBase implements io.grpc.BindableService {

    public void batchIdentify(Proxy.BatchProxyIdentifyRequest request,
        io.grpc.stub.StreamObserver<Shared.BatchIdentifyResponse> responseObserver) {
      // Left as is, a call answers with gRPC's UNIMPLEMENTED status instead of a response.
      ServerCalls.asyncUnimplementedUnaryCall(getBatchIdentifyMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the binding; it pairs the method descriptor with a unary
     * handler that dispatches back to this instance's batchIdentify through
     * METHODID_BATCH_IDENTIFY.
     */
    @Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getBatchIdentifyMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Proxy.BatchProxyIdentifyRequest,
                Shared.BatchIdentifyResponse>(
                  this, METHODID_BATCH_IDENTIFY)))
          .build();
    }
  }

  /**
   * batchIdentify returns at once, and the response or error is delivered later to the given
   * StreamObserver.
   */
  public static final class FaceRecognitionProxyServiceStub extends io.grpc.stub.AbstractAsyncStub<FaceRecognitionProxyServiceStub> {
    private FaceRecognitionProxyServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * The stub library calls this when deriving a copy with changed call options, such as a
     * deadline; the copy keeps the same channel.
     */
    @Override
    protected FaceRecognitionProxyServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new FaceRecognitionProxyServiceStub(channel, callOptions);
    }

    public void batchIdentify(Proxy.BatchProxyIdentifyRequest request,
        io.grpc.stub.StreamObserver<Shared.BatchIdentifyResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getBatchIdentifyMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class FaceRecognitionProxyServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<FaceRecognitionProxyServiceBlockingStub> {
    private FaceRecognitionProxyServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected FaceRecognitionProxyServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new FaceRecognitionProxyServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the server responds; a failed call surfaces as a thrown
     * StatusRuntimeException.
     */
    public Shared.BatchIdentifyResponse batchIdentify(Proxy.BatchProxyIdentifyRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getBatchIdentifyMethod(), getCallOptions(), request);
    }
  }

  public static final class FaceRecognitionProxyServiceFutureStub extends io.grpc.stub.AbstractFutureStub<FaceRecognitionProxyServiceFutureStub> {
    private FaceRecognitionProxyServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected FaceRecognitionProxyServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new FaceRecognitionProxyServiceFutureStub(channel, callOptions);
    }

    /**
     * Returns immediately with a ListenableFuture that completes with the response or fails with
     * the call's error.
     */
    public ListenableFuture<Shared.BatchIdentifyResponse> batchIdentify(
        Proxy.BatchProxyIdentifyRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getBatchIdentifyMethod(), getCallOptions()), request);
    }
  }

  /**
   * The id MethodHandlers switches on; bindService passes it when it registers batchIdentify.
   */
  private static final int METHODID_BATCH_IDENTIFY = 0;

  /**
   * One handler class serves every method id by switching on methodId; it implements all four
   * handler shapes, but bindService registers it only through asyncUnaryCall, so this code reaches
   * only the unary invoke.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final FaceRecognitionProxyServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(FaceRecognitionProxyServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_BATCH_IDENTIFY:
          serviceImpl.batchIdentify((Proxy.BatchProxyIdentifyRequest) request,
              (io.grpc.stub.StreamObserver<Shared.BatchIdentifyResponse>) responseObserver);
          break;
        // Ids other than METHODID_BATCH_IDENTIFY have no handler and fail at once.
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service has no streaming methods, so every id falls to the default and throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the proto schema to gRPC: the file descriptor comes from Proxy, and the service is
   * looked up in it by name.
   */
  private static abstract class FaceRecognitionProxyServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    FaceRecognitionProxyServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return Proxy.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("FaceRecognitionProxyService");
    }
  }

  private static final class FaceRecognitionProxyServiceFileDescriptorSupplier
      extends FaceRecognitionProxyServiceBaseDescriptorSupplier {
    FaceRecognitionProxyServiceFileDescriptorSupplier() {}
  }

  /**
   * Adds a per-method lookup; one is created for each method descriptor, keyed by method name.
   */
  private static final class FaceRecognitionProxyServiceMethodDescriptorSupplier
      extends FaceRecognitionProxyServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    FaceRecognitionProxyServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same lazy pattern and the same class lock as getBatchIdentifyMethod; calling that
   * method while holding the lock cannot deadlock because Java monitors are reentrant. The
   * descriptor lists the service's only method, BatchIdentify, and bindService uses it.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (FaceRecognitionProxyServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new FaceRecognitionProxyServiceFileDescriptorSupplier())
              .addMethod(getBatchIdentifyMethod())
              .build();
        }
      }
    }
    return result;
  }
}
