/*
 * Streams audio to the Google Cloud Speech gRPC service and reports the outcome to the inherited
 * listener. init reads an API key and builds a stub whose channel to speech.googleapis.com:443
 * adds the key as a header on every call. doRecognize opens a bidirectional stream and sends the
 * recognition config, onReadAudio then pushes audio chunks, and stopRecording half-closes the
 * stream so the server can finish. release shuts the channel down and clears the stub, after which
 * doRecognize refuses until init runs again.
 */
package speech.recognizer;

import android.os.ConditionVariable;

import speech.RecognitionConfig;
import speech.SpeechGrpc;
import speech.StreamingRecognitionConfig;
import speech.StreamingRecognizeRequest;
import speech.StreamingRecognizeResponse;

import app.vision.GoogleVisionOcr;

import com.galnono.android.task.BaseTask;
import com.galnono.android.utils.NativeUtils;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;

import com.google.protobuf.ByteString;

import app.action.ActionParser;

public class GoogleVoiceRecognizer extends LanguageVoiceRecognizer {
    /**
     * Static so the interceptor can read it; set by each init call.
     */
    private static String apiKey;
    /**
     * Client side of the open stream; null until the first doRecognize.
     */
    private StreamObserver requestObserver;
    private String resultText = null;
    private SpeechGrpc.SpeechStub stub;

    /**
     * Receives server messages for the stream opened in doRecognize; onError and onCompleted end
     * the stream, and each forwards to mListener only when one is set.
     */
    private final StreamObserver responseObserver = new StreamObserver() {
        public void onNext(Object x0) {
            handleResponse((StreamingRecognizeResponse) x0);
        }

        public void handleResponse(StreamingRecognizeResponse streamingRecognizeResponse) {
            if (streamingRecognizeResponse.getResultsCount() > 0) {
                streamingRecognizeResponse.getResults(0);
                // results are not handled; any result aborts with a NullPointerException
                throw null;
            }
        }

        // Any stream failure is reported as the generic task-failure string; the throwable itself
        // is only printed.
        public void onError(Throwable t) {
            t.printStackTrace();
            if (GoogleVoiceRecognizer.this.mListener != null) {
                GoogleVoiceRecognizer.this.mListener.onError(ResourceUtil.getString(StringResources.task_fail));
            }
        }

        public void onCompleted() {
            LogUtil.logDebug("GoogleStreamVoiceRecognizer", "API completed.");
            if (GoogleVoiceRecognizer.this.mListener != null) {
                GoogleVoiceRecognizer.this.mListener.onResult(GoogleVoiceRecognizer.this.resultText, true);
            }
        }
    };

    /**
     * Adds an X-Goog-Api-Key header carrying apiKey to every call on the channel; the header set
     * is built on the first call start and reused afterwards, so it keeps the key read at that
     * moment. Each init builds a new interceptor.
     */
    private static class ApiKeyInterceptor implements ClientInterceptor {
        private static Metadata.Key apiKeyHeader = Metadata.Key.of("X-Goog-Api-Key", Metadata.ASCII_STRING_MARSHALLER);
        private Metadata cachedHeaders;

        /**
         * Turns a map of header name to value list into ASCII metadata with one entry per value; a
         * null map gives empty metadata, which is how it is called here.
         */
        private static Metadata toMetadata(Map headers) {
            Metadata metadata = new Metadata();
            if (headers != null) {
                for (String name : (Set<String>) headers.keySet()) {
                    Metadata.Key key = Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
                    for (String v : (List<String>) headers.get(name)) {
                        metadata.put(key, v);
                    }
                }
            }
            return metadata;
        }

        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
            return new ClientInterceptors.CheckedForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                protected void checkedStart(final ClientCall.Listener<RespT> responseListener, Metadata headers) {

                    Metadata headersToUse;
                    synchronized (this) {
                        if (ApiKeyInterceptor.this.cachedHeaders == null) {
                            ApiKeyInterceptor.this.cachedHeaders = ApiKeyInterceptor.toMetadata(null);
                            ApiKeyInterceptor.this.cachedHeaders.put(ApiKeyInterceptor.apiKeyHeader, GoogleVoiceRecognizer.apiKey);
                        }

                        headersToUse = ApiKeyInterceptor.this.cachedHeaders;
                    }

                    // The key must be merged before start, because start is when the call's
                    // headers are sent.
                    headers.merge(headersToUse);
                    delegate().start(responseListener, headers);
                }
            };
        }
    }

    public GoogleVoiceRecognizer() {
    }

    public String getName() {
        return ResourceUtil.getString(StringResources.search_engine_google);
    }

    /**
     * Returns true when no key was obtained and false once the stub is built; an empty key leaves
     * any earlier stub in place.
     */
    public boolean init() {
        apiKey = NativeUtils.getAccessTokenText();
        if (!AndroidUtils.isEmpty(apiKey)) {
            this.stub = SpeechGrpc.newStub2(new OkHttpChannelProvider().builderForAddress("speech.googleapis.com", 443).intercept(new ApiKeyInterceptor()).build());
        }
        return AndroidUtils.isEmpty(apiKey);
    }

    /**
     * Queries the OCR service state inside a BaseTask and waits up to 3000 ms on the condition
     * variable; if the task has not answered by then, the result stays false. The one-element
     * array lets the anonymous task hand back its value.
     */
    public boolean isAvailable() {
        final ConditionVariable cd = new ConditionVariable();
        final boolean[] available = new boolean[1];
        BaseTask googleMobileVisionTextRecognizer = new BaseTask(null) {
            protected boolean task() {
                boolean av = GoogleVisionOcr.getInstance().isRunning();
                available[0] = av;
                cd.open();
                return av;
            }
        };
        googleMobileVisionTextRecognizer.start(true);
        cd.block(3000);
        return available[0];
    }

    public boolean isLocal() {
        return false;
    }

    public boolean isStream() {
        return true;
    }

    public int getType() {
        return 1;
    }

    /**
     * Each chunk becomes one audio request on the open stream; copyFrom copies the bytes, so the
     * caller may reuse buffer. Chunks arriving while no stream is open are dropped.
     */
    protected void onReadAudio(byte[] buffer, int offset, int encodedBytes, long offsetMicros) {
        if (this.requestObserver != null) {
            this.requestObserver.onNext((StreamingRecognizeRequest) StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(buffer, offset, encodedBytes)).build());
        }
    }

    public boolean doRecognize() {
        try {
            if (this.stub == null) {
                LogUtil.logErrorForce("GoogleStreamVoiceRecognizer", "API not ready. Ignoring the request.");
                return false;
            }

            // The first request on the stream carries only the config: LINEAR16 at 8000 Hz in the
            // stored language, with interim results and single-utterance mode, in which the server
            // ends recognition after one utterance.
            this.requestObserver = this.stub.streamingRecognize(responseObserver);
            this.requestObserver.onNext((StreamingRecognizeRequest) StreamingRecognizeRequest.newBuilder().setStreamingConfig((StreamingRecognitionConfig) StreamingRecognitionConfig.newBuilder().setConfig((RecognitionConfig) RecognitionConfig.newBuilder().setLanguageCode(getCurrentLangCode()).setEncoding(RecognitionConfig.AudioEncoding.LINEAR16).setSampleRateHertz(8000).build()).setInterimResults(true).setSingleUtterance(true).build()).build());
        } catch (Exception e) {
            LogUtil.logErrorForceThrowable("GoogleStreamVoiceRecognizer", "Error loading the input", e);
            return false;
        }
        // The listener hears onStartRecognize only once the stream is open and configured.
        if (mListener != null) {
            mListener.onStartRecognize();
        }
        return true;
    }

    /**
     * Waits up to two seconds for the channel to terminate; nulling the stub makes later
     * doRecognize calls return false until init runs.
     */
    public synchronized void release() {
        super.release();
        if (this.stub != null) {
            ManagedChannel channel = (ManagedChannel) this.stub.getChannel();
            if (!(channel == null || channel.isShutdown())) {
                try {
                    channel.shutdown().awaitTermination(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.logErrorForceThrowable("GoogleStreamVoiceRecognizer", "Error shutting down the gRPC channel.", e);
                }
            }
            this.stub = null;
        }
    }

    public void stopRecording() {
        super.stopRecording();
        LogUtil.logError("GoogleStreamVoiceRecognizer", "stopRecording is called.");
        // Half-closes the request side so the server can finalise and then call onCompleted.
        if (this.requestObserver != null) {
            this.requestObserver.onCompleted();
        }
    }

    public List parseAction(String name) {
        return ActionParser.parse(name);
    }

}
