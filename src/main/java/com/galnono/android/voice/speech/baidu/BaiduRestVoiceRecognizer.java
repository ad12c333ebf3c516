/*
 * Sends recorded audio in one request to a remote speech recognition service and reports the first
 * transcript through the listener. doRecognize builds a background task that gets an access token,
 * base64-encodes the PCM bytes collected in mOutputStream, posts them in a JSON body and reads the
 * "result" array from the reply. The listener gets onStartRecognize first, then onError, onResult
 * or nothing. It gets onStopRecognize only once a token was obtained, because that call sits in
 * the finally block of the request stage. release stops the task created by the most recent
 * doRecognize call.
 */
package com.galnono.android.voice.speech.baidu;

import android.util.Base64;

import app.action.ActionParser;
import app.action.TagAction;
import app.http.HttpClient;
import app.ocr.BaiduOcrEngine;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.task.BaseTask;
import com.galnono.android.voice.speech.SpeechRecognizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduRestVoiceRecognizer extends BaiduVoiceRecognizer {
    private static final String TAG = "BaiduRestVoiceRecognizer";

    private static final String RECOGNIZE_URL = "https://vop.baidu.com/server_api";
    private BaseTask mRecognizeTask = null;

    public static final int TYPE_NONE = 0;

    /**
     * The 16 kHz rate matches the "rate" sent in the request body. SPEECH_TIMEOUT_MILLIS is a
     * static field of SpeechRecognizer, so creating this recognizer changes it for every reader of
     * that field.
     */
    public BaiduRestVoiceRecognizer() {
        mSampleRate = 16000;
        SpeechRecognizer.SPEECH_TIMEOUT_MILLIS = 1500; //ms
    }



    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getName() {
        return ResourceUtil.getString(StringResources.search_engine_baidu);
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public boolean doRecognize() {
        // Each call replaces the mRecognizeTask reference, so release can stop only the newest
        // task.
        mRecognizeTask = new BaseTask(null) {
            @Override
            protected boolean task() {
                if (mListener != null) {
                    mListener.onStartRecognize();
                }
                // A null token ends the task after onError and skips onStopRecognize, because the
                // try/finally below has not been entered yet.
                String token = BaiduOcrEngine.getAccessToken();
                if (token == null) {
                    if (mListener != null) {
                        mListener.onError("invalid token");
                    }
                    return false;
                }

                LogUtil.logError(TAG, "Get token");
                // The whole captured utterance is sent at once, which fits isStream returning
                // false.
                byte[] pcm = mOutputStream.toByteArray();
                String base64Str = Base64.encodeToString(pcm, Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("format", "pcm");
                    jsonObj.put("rate", 16000);
                    // A non-numeric stored language setting makes parseInt throw here, and the
                    // catch below turns that into onResult(null, true).
                    jsonObj.put("dev_pid", getDefaultDestLangCode());
                    jsonObj.put("channel", 1);
                    jsonObj.put("token", token);
                    jsonObj.put("cuid", AndroidUtils.getDeviceId());
                    // len is the raw PCM byte count, not the length of the base64 text.
                    jsonObj.put("len", pcm.length);
                    jsonObj.put("speech", base64Str);
                    HttpClient.Response2 res = HttpClient.post(RECOGNIZE_URL, headers, jsonObj.toString().getBytes("UTF-8"));
                    // A missing response or a non-200 status returns false without onResult; the
                    // finally block still sends onStopRecognize.
                    if (res == null || res.statusCode != 200) {
                        return false;
                    }
                    JSONObject json = res.toJson();
                    LogUtil.logError(TAG, "result " + json);
                    // getJSONArray throws when the reply has no "result" key, which lands in the
                    // catch and reports a null result.
                    JSONArray result = json.getJSONArray("result");
                    if (result.length() != 0) {
                        if (mListener != null) {
                            // Only the first candidate is passed on, flagged with true.
                            mListener.onResult(result.getString(0), true);
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onResult(null, true);
                    }
                    return false;
                } finally {
                    if (mListener != null) {
                        mListener.onStopRecognize();
                    }
                }

                return true;
            }
        };
        mRecognizeTask.start();

        // The return value only says the task was started; the outcome arrives through the
        // listener.
        return true;
    }

    @Override
    public List<TagAction> parseAction(String text) {
        return ActionParser.parse(text);
    }


    @Override
    public void release() {
        super.release();
        if (mRecognizeTask != null) {
            mRecognizeTask.stop();
        }
    }

    @Override
    public boolean isStream() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }
}
