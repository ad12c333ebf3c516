package speech;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.GeneratedMessageLite;

public final class StreamingRecognizeRequest extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final StreamingRecognizeRequest DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    private Object streamingRequest;
    private int streamingRequestCase = 0;

    private StreamingRecognizeRequest() {
    }

    public static StreamingRecognizeRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public Builder setAudioContent(ByteString value) {
            copyOnWrite();
            ((StreamingRecognizeRequest) this.instance).setAudioContent(value);
            return this;
        }

        public Builder setStreamingConfig(StreamingRecognitionConfig value) {
            copyOnWrite();
            ((StreamingRecognizeRequest) this.instance).setStreamingConfig(value);
            return this;
        }

        private Builder() {
            super(StreamingRecognizeRequest.DEFAULT_INSTANCE);
        }
    }

    private void setAudioContent(ByteString value) {
        value.getClass();
        this.streamingRequestCase = 2;
        this.streamingRequest = value;
    }

    private void setStreamingConfig(StreamingRecognitionConfig value) {
        value.getClass();
        this.streamingRequest = value;
        this.streamingRequestCase = 1;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        Parser parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new StreamingRecognizeRequest();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0001\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001<\u0000\u0002=\u0000", new Object[]{"streamingRequest", "streamingRequestCase", StreamingRecognitionConfig.class});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (StreamingRecognizeRequest.class) {
                    parser = PARSER;
                    if (parser == null) {
                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        PARSER = parser;
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        StreamingRecognizeRequest streamingRecognizeRequest = new StreamingRecognizeRequest();
        DEFAULT_INSTANCE = streamingRecognizeRequest;
        GeneratedMessageLite.registerDefaultInstance(StreamingRecognizeRequest.class, streamingRecognizeRequest);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
