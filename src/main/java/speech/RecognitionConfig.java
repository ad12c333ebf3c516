package speech;

import m7.p0_2;
import m7.w0_2;
import m7.x_2;
import m7.z_2;

public final class RecognitionConfig extends x_2 implements p0_2 {
    private static final RecognitionConfig DEFAULT_INSTANCE;
    private static volatile w0_2 PARSER;
    private int encoding;
    private String languageCode = "";
    private int sampleRateHertz;
    private z_2.d_2 speechContexts = x_2.u();

    private RecognitionConfig() {
    }

    public enum AudioEncoding implements z_2.a_2 {
        ENCODING_UNSPECIFIED(0),
        LINEAR16(1),
        FLAC(2),
        MULAW(3),
        AMR(4),
        AMR_WB(5),
        OGG_OPUS(6),
        SPEEX_WITH_HEADER_BYTE(7),
        UNRECOGNIZED(-1);
        
        private static final z_2.b_2 UNRECOGNIZED_VERIFIER = new z_2.b_2() {
        };
        private final int number;

        private AudioEncoding(int number2) {
            this.number = number2;
        }

        public final int b() {
            if (this != UNRECOGNIZED) {
                return this.number;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
    }


    private void setEncoding(AudioEncoding value) {
        this.encoding = value.b();
    }

    private void setLanguageCode(String value) {
        value.getClass();
        this.languageCode = value;
    }

    private void setSampleRateHertz(int value) {
        this.sampleRateHertz = value;
    }

    public static final class Builder extends x_2.a_2 implements p0_2 {
        public Builder setEncoding(AudioEncoding value) {
            k();
            ((RecognitionConfig) this.b).setEncoding(value);
            return this;
        }

        public Builder setLanguageCode(String value) {
            k();
            ((RecognitionConfig) this.b).setLanguageCode(value);
            return this;
        }

        public Builder setSampleRateHertz(int value) {
            k();
            ((RecognitionConfig) this.b).setSampleRateHertz(value);
            return this;
        }

        private Builder() {
            super(RecognitionConfig.DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object t(x_2.d_2 method, Object arg0, Object arg1) {
        w0_2 parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new RecognitionConfig();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return x_2.G(DEFAULT_INSTANCE, "", new Object[]{"encoding_", "sampleRateHertz_", "languageCode_", "maxAlternatives_", "profanityFilter_", "speechContexts_", RecognitionConfigBase.class, "enableWordTimeOffsets_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                w0_2 parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (RecognitionConfig.class) {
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
        RecognitionConfig recognitionConfig = new RecognitionConfig();
        DEFAULT_INSTANCE = recognitionConfig;
        x_2.K(RecognitionConfig.class, recognitionConfig);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.q();
    }
}
