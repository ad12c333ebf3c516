package speech;

import m7.p0_2;
import m7.w0_2;
import m7.x_2;

public final class StreamingRecognitionConfig extends x_2 implements p0_2 {
    private static final StreamingRecognitionConfig DEFAULT_INSTANCE;
    private static volatile w0_2 PARSER;
    private RecognitionConfig config;
    private boolean interimResults;
    private boolean singleUtterance;

    private StreamingRecognitionConfig() {
    }

    public static final class Builder extends x_2.a_2 implements p0_2 {
        public Builder setConfig(RecognitionConfig value) {
            k();
            ((StreamingRecognitionConfig) this.b).setConfig(value);
            return this;
        }

        public Builder setInterimResults(boolean value) {
            k();
            ((StreamingRecognitionConfig) this.b).setInterimResults(value);
            return this;
        }

        public Builder setSingleUtterance(boolean value) {
            k();
            ((StreamingRecognitionConfig) this.b).setSingleUtterance(value);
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
    protected final Object t(x_2.d_2 method, Object arg0, Object arg1) {
        w0_2 parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new StreamingRecognitionConfig();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return x_2.G(DEFAULT_INSTANCE, "", new Object[]{"config_", "singleUtterance_", "interimResults_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                w0_2 parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (StreamingRecognitionConfig.class) {
                    parser = PARSER;
                    if (parser == null) {
                        parser = new x_2.b_2(DEFAULT_INSTANCE);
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
        x_2.K(StreamingRecognitionConfig.class, streamingRecognitionConfig);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.q();
    }
}
