/*
 * An empty abstract protobuf-lite message base that declares no fields or methods of its own.
 */
package speech;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.GeneratedMessageLite;

public abstract class RecognitionConfigBase extends GeneratedMessageLite implements MessageLiteOrBuilder {
}
