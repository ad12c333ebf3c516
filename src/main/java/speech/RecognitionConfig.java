package speech;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

public final class RecognitionConfig extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final RecognitionConfig DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    private int encoding;
    private String languageCode = "";
    private int sampleRateHertz;
    private Internal.ProtobufList speechContexts = GeneratedMessageLite.emptyProtobufList();

    private RecognitionConfig() {
    }

    public enum AudioEncoding implements Internal.EnumLite {
        ENCODING_UNSPECIFIED(0),
        LINEAR16(1),
        FLAC(2),
        MULAW(3),
        AMR(4),
        AMR_WB(5),
        OGG_OPUS(6),
        SPEEX_WITH_HEADER_BYTE(7),
        UNRECOGNIZED(-1);
        
        private static final Internal.EnumVerifier UNRECOGNIZED_VERIFIER = new Internal.EnumVerifier() {
            @Override
            public boolean isInRange(int number) {
                return number >= 0 && number <= 7;
            }
        };
        private final int number;

        private AudioEncoding(int number2) {
            this.number = number2;
        }

        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.number;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
    }


    private void setEncoding(AudioEncoding value) {
        this.encoding = value.getNumber();
    }

    private void setLanguageCode(String value) {
        value.getClass();
        this.languageCode = value;
    }

    private void setSampleRateHertz(int value) {
        this.sampleRateHertz = value;
    }

    public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public Builder setEncoding(AudioEncoding value) {
            copyOnWrite();
            ((RecognitionConfig) this.instance).setEncoding(value);
            return this;
        }

        public Builder setLanguageCode(String value) {
            copyOnWrite();
            ((RecognitionConfig) this.instance).setLanguageCode(value);
            return this;
        }

        public Builder setSampleRateHertz(int value) {
            copyOnWrite();
            ((RecognitionConfig) this.instance).setSampleRateHertz(value);
            return this;
        }

        private Builder() {
            super(RecognitionConfig.DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        Parser parser;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new RecognitionConfig();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\f\u0002\u0004\u0003\u0208", new Object[]{"encoding", "sampleRateHertz", "languageCode"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (RecognitionConfig.class) {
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
        RecognitionConfig recognitionConfig = new RecognitionConfig();
        DEFAULT_INSTANCE = recognitionConfig;
        GeneratedMessageLite.registerDefaultInstance(RecognitionConfig.class, recognitionConfig);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
