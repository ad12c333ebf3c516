/*
 * An empty abstract protobuf-lite base used as the element type of StreamingRecognizeResponse
 * results.
 */
package speech;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.GeneratedMessageLite;

public abstract class StreamingRecognitionResult extends GeneratedMessageLite implements MessageLiteOrBuilder {
}
