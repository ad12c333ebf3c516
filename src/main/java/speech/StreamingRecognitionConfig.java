package speech;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.GeneratedMessageLite;

public final class StreamingRecognitionConfig extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final StreamingRecognitionConfig DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    private RecognitionConfig config;
    private boolean interimResults;
    private boolean singleUtterance;

    private StreamingRecognitionConfig() {
    }

    public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public Builder setConfig(RecognitionConfig value) {
            copyOnWrite();
            ((StreamingRecognitionConfig) this.instance).setConfig(value);
            return this;
        }

        public Builder setInterimResults(boolean value) {
            copyOnWrite();
            ((StreamingRecognitionConfig) this.instance).setInterimResults(value);
            return this;
        }

        public Builder setSingleUtterance(boolean value) {
            copyOnWrite();
            ((StreamingRecognitionConfig) this.instance).setSingleUtterance(value);
            return this;
        }

        private Builder() {
            super(StreamingRecognitionConfig.DEFAULT_INSTANCE);
        }
    }

    private void setConfig(RecognitionConfig value) {
        value.getClass();
        this.config = value;
    }

    private void setInterimResults(boolean value) {
        this.interimResults = value;
    }

    private void setSingleUtterance(boolean value) {
        this.singleUtterance = value;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        Parser parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new StreamingRecognitionConfig();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\t\u0002\u0007\u0003\u0007", new Object[]{"config", "singleUtterance", "interimResults"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (StreamingRecognitionConfig.class) {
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
        StreamingRecognitionConfig streamingRecognitionConfig = new StreamingRecognitionConfig();
        DEFAULT_INSTANCE = streamingRecognitionConfig;
        GeneratedMessageLite.registerDefaultInstance(StreamingRecognitionConfig.class, streamingRecognitionConfig);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
