/*
 * Provides a gRPC client for the Cloud Speech v1 StreamingRecognize call, a bidirectional stream
 * that sends StreamingRecognizeRequest messages and receives StreamingRecognizeResponse messages.
 * The method descriptor is built lazily once and then shared. newStub2 creates an async stub on a
 * channel, and its streamingRecognize method opens the call.
 */
package speech;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractAsyncStub;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

public abstract class SpeechGrpc {
    /**
     * Volatile so that the double-checked locking below publishes a fully built descriptor to
     * other threads.
     */
    private static volatile MethodDescriptor streamingRecognizeMethod;

    public static MethodDescriptor getStreamingRecognizeMethod() {
        MethodDescriptor methodDescriptor = streamingRecognizeMethod;
        if (methodDescriptor == null) {
            synchronized (SpeechGrpc.class) {
                methodDescriptor = streamingRecognizeMethod;
                if (methodDescriptor == null) {
                    // The marshallers are built from each message's default instance, which
                    // protobuf-lite uses to parse incoming bytes into that type.
                    methodDescriptor = MethodDescriptor.<StreamingRecognizeRequest, StreamingRecognizeResponse>newBuilder().setType(MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName(MethodDescriptor.generateFullMethodName("google.cloud.speech.v1.Speech", "StreamingRecognize")).setSampledToLocalTracing(true).setRequestMarshaller(ProtoLiteUtils.marshaller(StreamingRecognizeRequest.getDefaultInstance())).setResponseMarshaller(ProtoLiteUtils.marshaller(StreamingRecognizeResponse.getDefaultInstance())).build();
                    streamingRecognizeMethod = methodDescriptor;
                }
            }
        }
        return methodDescriptor;
    }

    public static SpeechStub newStub2(Channel channel) {
        return (SpeechStub) AbstractAsyncStub.newStub(new AbstractStub.StubFactory() {
            @Override
            public SpeechStub newStub(Channel channel, CallOptions callOptions) {
                return new SpeechStub(channel, callOptions);
            }
        }, channel);
    }

    public static final class SpeechStub extends AbstractAsyncStub {
        @Override
        protected SpeechStub build(Channel channel, CallOptions callOptions) {
            // AbstractStub calls this when methods such as withDeadline create a copy of the stub
            // with new call options.
            return new SpeechStub(channel, callOptions);
        }

        public StreamObserver streamingRecognize(StreamObserver responseObserver) {
            // Returns the observer the caller writes requests into and completes; each response,
            // and the final error or completion, arrives on responseObserver.
            return ClientCalls.asyncBidiStreamingCall(getChannel().newCall(SpeechGrpc.getStreamingRecognizeMethod(), getCallOptions()), responseObserver);
        }

        private SpeechStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }
    }
}
