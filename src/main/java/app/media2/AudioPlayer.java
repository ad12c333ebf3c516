/*
 * Plays 16-bit PCM through a streaming AudioTrack, with a small queue and a writer thread between
 * callers and the blocking write. start14 creates and plays the track and starts the WriterThread.
 * writeSamples then hands each block to that thread, which writes it and records its timestamp for
 * getPresentationTimeUs. stop cancels the thread, waits for it to end and releases the track.
 * writeSamples relies on start14 having run first, since the writer is created there.
 */
package app.media2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

import app.util2.LogUtil;

public class AudioPlayer implements AudioFrameSink {
    private AudioTrack audioTrack;
    private int sampleRate;
    private int channelCount;
    private boolean copyBuffers = false;
    private WriterThread writer = null;
    /**
     * Timestamp of the last block written to the track. The writer thread sets it after each
     * write, and setTimestampUs can set it directly.
     */
    private long timestampUs;

    public AudioPlayer(int sampleRate, int channelCount) {
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    @Override
    public long getPresentationTimeUs() {
        return timestampUs;
    }


    /**
     * One queued block: the caller's array, the offset and length to write, and the timestamp
     * reported once the block is written.
     */
    private class AudioChunk {
        public AudioChunk(short[] s, int o, int l, long t) {
            samples = s;
            offset = o;
            length = l;
            timestampUs = t;
        }

        short[] samples;
        int offset;
        int length;
        long timestampUs;
    }

    private class WriterThread extends Thread {
        /**
         * Holds the pending blocks in arrival order, at most maxQueued of them. Every access
         * happens while holding the thread's monitor.
         */
        private ArrayList queue = new ArrayList();
        private final int maxQueued = 3;
        private boolean cancelled = false;

        private WriterThread() {
        }

        /**
         * Producer side: blocks while three blocks are already waiting. The writer's notifyAll
         * after a removal, or cancel, wakes it. After cancel it empties the queue and drops the
         * block instead of adding it.
         */
        public synchronized void enqueue(short[] s, int o, int l, long t) {
            if (queue.size() >= maxQueued) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (cancelled) {
                queue.clear();
                return;
            }
            queue.add(new AudioChunk(s, o, l, t));
            notifyAll();
        }

        public synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        @Override
        public void run() {
            // Removes the head under the lock and notifies a waiting producer. The write itself
            // happens outside the lock, so producers can keep enqueuing while AudioTrack.write
            // blocks. With an empty queue it waits for enqueue or cancel, and cancel makes it
            // clear the queue and return.
            while (!cancelled) {
                try {
                    AudioChunk chunk = null;
                    synchronized (this) {
                        if (queue.size() > 0) {
                            chunk = (AudioChunk) queue.remove(0);
                            notifyAll();
                        } else {
                            try {
                                if (!cancelled)
                                    wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (cancelled) {
                                queue.clear();
                                return;
                            } else {
                                chunk = (AudioChunk) queue.remove(0);
                                notifyAll();
                            }
                        }
                    }
                    if (chunk != null) {
                        long st = System.currentTimeMillis();
                        if (audioTrack != null) {
                            // The copy keeps the data at its original offset, so the offset and
                            // length passed to write stay valid. For example, offset 100 and
                            // length 2048 give a 2148-short array with the samples at 100 to 2147.
                            if (copyBuffers) {
                                // replaced by a copy of the same extent
                                short[] copy = new short[chunk.offset + chunk.length];
                                System.arraycopy(chunk.samples, chunk.offset, copy, chunk.offset, chunk.length);
                                chunk.samples = copy;
                            }
                            audioTrack.write(chunk.samples, chunk.offset, chunk.length);
                        }
                        LogUtil.logError("AudioTrack", " mAudioTrack.write " + (System.currentTimeMillis() - st));

                        // Updated only after write returns, so the reported time advances once the
                        // track has accepted the block.
                        timestampUs = chunk.timestampUs;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void writeSamples(short[] samples, int offset, int count, long t, boolean isOrigin) {
        // Requires a prior successful start14, which is where the writer is created.
        writer.enqueue(samples, offset, count, t);
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }


    public void setCopyBuffers(boolean b) {
        copyBuffers = b;
    }

    /**
     * Builds a stream-mode track with a 51200-byte buffer, mono when channelCount is 1 and stereo
     * for any other count, starts playback, then starts the writer thread. An exception releases a
     * partly built track and returns false.
     */
    public boolean start14() {
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 51200, AudioTrack.MODE_STREAM);
            audioTrack.play();
            writer = new WriterThread();
            writer.start();

            return true;
        } catch (Exception ex) {

        }

        if (audioTrack != null)
            audioTrack.release();
        audioTrack = null;

        return false;
    }

    public void setTimestampUs(long ms) {
        this.timestampUs = ms;
    }

    /**
     * Read only by start14, so a change applies to the next track created.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Joins the writer before releasing the track, so the writer's run loop has returned before
     * release. An interrupt during the join is set again on the calling thread.
     */
    public void stop() {
        if (writer != null) {
            writer.cancel();
            try {
                writer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
