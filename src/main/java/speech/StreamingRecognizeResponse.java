package speech;

import m7.p0_2;
import m7.w0_2;
import m7.x_2;
import m7.z_2;

public final class StreamingRecognizeResponse extends x_2 implements p0_2 {
    private static final StreamingRecognizeResponse DEFAULT_INSTANCE;
    private static volatile w0_2 PARSER;
    private z_2.d_2 results = x_2.u();

    private StreamingRecognizeResponse() {
    }

    public static StreamingRecognizeResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends x_2.a_2 implements p0_2 {
        private Builder() {
            super(StreamingRecognizeResponse.DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object t(x_2.d_2 method, Object arg0, Object arg1) {
        w0_2 parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new StreamingRecognizeResponse();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return x_2.G(DEFAULT_INSTANCE, "", new Object[]{"error_", "results_", StreamingRecognitionResult.class, "speechEventType_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                w0_2 parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (StreamingRecognizeResponse.class) {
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
        StreamingRecognizeResponse streamingRecognizeResponse = new StreamingRecognizeResponse();
        DEFAULT_INSTANCE = streamingRecognizeResponse;
        x_2.K(StreamingRecognizeResponse.class, streamingRecognizeResponse);
    }

    public StreamingRecognitionResult getResults(int index) {
        // the element is only handed to the helper; the result stays null
        android.support.v4.media.a_2.a(this.results.get(index));
        return null;
    }

    public int getResultsCount() {
        return this.results.size();
    }
}
