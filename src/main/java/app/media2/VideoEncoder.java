package app.media2;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A video encoder (VideoWriter) and what it reports to the muxing side.
 */
public interface VideoEncoder {
    interface EncoderListener {
        /** Encoding ended without output (the encoder failed). */
        void onEncodingEnd();

        void onFormatChanged(MediaFormat format);

        void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
    }
}
