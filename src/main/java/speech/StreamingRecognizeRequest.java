package speech;

import m7.h_2;
import m7.p0_2;
import m7.w0_2;
import m7.x_2;

public final class StreamingRecognizeRequest extends x_2 implements p0_2 {
    private static final StreamingRecognizeRequest DEFAULT_INSTANCE;
    private static volatile w0_2 PARSER;
    private Object streamingRequest;
    private int streamingRequestCase = 0;

    private StreamingRecognizeRequest() {
    }

    public static StreamingRecognizeRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends x_2.a_2 implements p0_2 {
        public Builder setAudioContent(h_2 value) {
            k();
            ((StreamingRecognizeRequest) this.b).setAudioContent(value);
            return this;
        }

        public Builder setStreamingConfig(StreamingRecognitionConfig value) {
            k();
            ((StreamingRecognizeRequest) this.b).setStreamingConfig(value);
            return this;
        }

        private Builder() {
            super(StreamingRecognizeRequest.DEFAULT_INSTANCE);
        }
    }

    private void setAudioContent(h_2 value) {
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
    protected final Object t(x_2.d_2 method, Object arg0, Object arg1) {
        w0_2 parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new StreamingRecognizeRequest();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return x_2.G(DEFAULT_INSTANCE, "", new Object[]{"streamingRequest_", "streamingRequestCase_", StreamingRecognitionConfig.class});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                w0_2 parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (StreamingRecognizeRequest.class) {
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
        StreamingRecognizeRequest streamingRecognizeRequest = new StreamingRecognizeRequest();
        DEFAULT_INSTANCE = streamingRecognizeRequest;
        x_2.K(StreamingRecognizeRequest.class, streamingRecognizeRequest);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.q();
    }
}
