/*
 * Recognizes a single character from a 28x28 bitmap with a Paddle Lite model. loadNativeLibrary
 * loads the JNI library, and init copies the bundled model asset to modelPath and builds a
 * one-thread predictor. init must run before recognize, which uses that predictor. recognize
 * converts the pixels to normalized grayscale, runs the predictor and keeps up to three
 * top-scoring labels. It then appends look-alikes from OcrEngine.similarChars and may move a
 * lowercase form to the front.
 */
package app.ocr3;

import android.graphics.Bitmap;

import com.baidu.paddle.lite.MobileConfig;
import com.baidu.paddle.lite.PaddlePredictor;
import com.baidu.paddle.lite.PowerMode;
import com.baidu.paddle.lite.Tensor;
import com.galnono.android.FooApp;
import com.galnono.android.utils.NativeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;


import app.util2.ArrayUtils;
import app.util2.FileUtils;
import app.util2.StreamUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;

public class PaddleOcrEngine extends PlatformOcrEngine implements app.ocr2.OcrEngine {
    /**
     * Destination for the bundled model asset; Paddle loads the model from this file.
     */
    private static String modelPath = PathUtils2.getAppDir() + "/paddleOcr/model/emnist_opt_model.nb";

    /**
     * Process-wide flag set once the native library loads. isLoaded reports it, so it reflects the
     * library and not whether init built a predictor.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean();

    // some constants to process word images
    protected float meanValue = 127.5f; // all emnist images are gray ones, the only mean number will do
    protected float stdValue = 127.5f;

    PaddlePredictor predictor;

    /**
     * Lazily created shared instance, which selectEngine returns when the native library loads.
     */
    private static PaddleOcrEngine instance = null;
    public static PaddleOcrEngine getInstance() {
        if (instance == null) {
            instance = new PaddleOcrEngine();
        }
        return instance;
    }

    /**
     * The only language names that supportsAll accepts.
     */
    public String[] allowedWords = {"galnono"};

    /**
     * Set by the first successful init, so the model is not copied again and the predictor is not
     * rebuilt.
     */
    boolean initialized = false;

    /**
     * Class index to character: 0-9 become digits, 10-35 become A-Z and 36 upward become a-z.
     * Example: 12 gives 'A'+2 = C, and 40 gives 'a'+4 = e.
     */
    private String indexToLabel(int index) {
        if (index <= 9) {
            return String.valueOf((char)('0' + index));
        } else if (index <= 35) {
            return String.valueOf((char)('A' + index - 10));
        } else {
            return String.valueOf((char)('a' + index - 36));
        }
    }

    /**
     * Keeps the indexes of the three highest scores in descending order. Example: scores [0.1,
     * 0.5, 0.3, 0.9] build [0], then [1,0], then [1,2,0], then [3,1,2,0], and trimming the fourth
     * entry leaves [3,1,2].
     */
    private ArrayList topLabels(Tensor out) {
        LinkedList<Integer> topKIndexes = new LinkedList<Integer>();
        float[] outputValues = out.getFloatData();

        for (int i = 0; i < outputValues.length; i++) {
            float v = outputValues[i];
            if (topKIndexes.size() == 0) {
                topKIndexes.add(i);
            } else {
                int insertIndex = 0;
                for (; insertIndex < topKIndexes.size(); insertIndex ++) {
                    float old = outputValues[topKIndexes.get(insertIndex)];
                    // The strict comparison keeps earlier indexes ahead of later ones that have
                    // equal scores.
                    if (old < v) {
                        topKIndexes.add(insertIndex, i);
                        break;
                    }
                }

                // A score smaller than every kept one is appended only while fewer than three are
                // kept.
                if (insertIndex >= topKIndexes.size()) {
                    if (topKIndexes.size() < 3) {
                        topKIndexes.add(i);
                    }
                }

                if (topKIndexes.size() > 3) {
                    topKIndexes.removeLast();
                }

            }
        }

        ArrayList labels = new ArrayList();
        for (int i = 0; i < topKIndexes.size(); i++) {
            // Only the third label (i = 2) can be dropped, when its score is negative; the first
            // two are always kept.
            if (i > 1 && outputValues[topKIndexes.get(i)] < 0) {
                continue;
            }

            labels.add(indexToLabel(topKIndexes.get(i)));
        }
        return addSimilarCandidates(labels);
    }

    /**
     * Once loading has succeeded, later calls return true without loading again. Any Throwable,
     * such as a missing library, returns false and leaves loaded unset, so a later call tries
     * again.
     */
    public static boolean loadNativeLibrary() {
        if (!loaded.get()) {
            try {
                System.loadLibrary("paddle_lite_jni");
                loaded.compareAndSet(false, true);
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Appends look-alikes of the top label that are not already present, then applies
     * promoteCandidate for thirteen uppercase letters. Example: [O, Q, D] becomes [O, Q, D, o, 0],
     * and the O rule then gives [o, O, Q, D, 0]. After a promotion, later rules no longer match
     * index 0.
     */
    private ArrayList addSimilarCandidates(ArrayList labels){
        String[] characters = (String[]) similarChars.get(labels.get(0));
        if (characters != null) {
            for (String item : characters) {
                if (!labels.contains(item)) {
                    labels.add(item);
                }
            }
        }
        promoteCandidate(labels, "C", "c");
        promoteCandidate(labels, "F", "f");
        promoteCandidate(labels, "K", "k");
        promoteCandidate(labels, "M", "m");
        promoteCandidate(labels, "O", "o");
        promoteCandidate(labels, "P", "p");
        promoteCandidate(labels, "S", "s");
        promoteCandidate(labels, "U", "u");
        promoteCandidate(labels, "V", "v");
        promoteCandidate(labels, "W", "w");
        promoteCandidate(labels, "X", "x");
        promoteCandidate(labels, "Y", "y");
        promoteCandidate(labels, "Z", "z");
        return labels;
    }

    /**
     * Acts only when preferred is the first label: it moves lowercase to index 0 and removes any
     * earlier copy so it appears once, which pushes preferred to second place. The list is changed
     * in place and also returned.
     */
    private ArrayList promoteCandidate(ArrayList labels, String preferred, String lowercase) {
        if (labels.indexOf(preferred) != 0) {
            return labels;
        }
        if (labels.contains(lowercase)) {
            labels.remove(lowercase);
        }
        labels.add(0, lowercase);
        return labels;
    }


    @Override
    public boolean isReady() {
        return true;
    }

    // return results in top score order
    @Override
    public ArrayList recognize(Bitmap wordBitmap) {        

        // The input shape is one image with one gray channel of 28x28.
        Tensor inputTensor = predictor.getInput(0);
        inputTensor.resize(new long[]{1, 1, 28, 28});

        int imgW = 28;
        int imgH = 28;

        int[] pixels = new int[imgW * imgH];
        float[] normalized = new float[pixels.length];
        // Reads a 28x28 block from the bitmap's top-left corner, row by row.
        wordBitmap.getPixels(pixels, 0, imgW, 0, 0, imgW, imgH);
        String line = "";
        int[] allpixels = new int[pixels.length];
        for (int i = 0; i < imgW; i++) {
            for (int j = 0; j < imgH; j++) {
                int index = i * imgW + j;
                int color = pixels[index];
                int red = ((color & 0xff0000) >> 16);
                int green = ((color & 0xff00) >> 8);
                int blue = (color & 0xff);
                // Integer luma with 30/59/11 percent weights, normalized so that 0..255 maps to
                // -1..1. Example: pure red gives 7650/100 = 76, and (76-127.5)/127.5 ≈ -0.40.
                int v = ((int) (red * 30f + green * 59f + blue * 11f)) / 100;
                float n = (v - meanValue) / stdValue;
                normalized[index] = n;
                line += normalized[index] + " ";
                int grey = (0xff << 24) | (v<<16) | (v<<8) | v;
                allpixels[index] = grey;
            }
            line += "\n";
        }
        // Logs the normalized inputs as a 28-row text grid.
        LogUtil.logError("BaiduHWOCREngine", "\n" + line);
        inputTensor.setData(normalized);
        predictor.run();

        // Get output tensor
        Tensor outputTensor = predictor.getOutput(0);
        // A null output tensor yields null, which recognizeText treats as no result.
        if (outputTensor == null) {
            return null;
        }
        return topLabels(outputTensor);
    }

    @Override
    public void destroy() {

    }

    /**
     * True only if every requested language is in allowedWords. An empty array gives false because
     * re starts false.
     */
    @Override
    public boolean supportsAll(String[] langs) {
        boolean re = false;
        for (String lang : langs){
            re = ArrayUtils.contains(allowedWords,lang);
            if (!re) return re;
        }
        return re;
    }

    /**
     * After the first success this returns true at once. Otherwise it copies the model asset to
     * modelPath and builds a predictor on one thread in the high-power mode. Any failure leaves
     * initialized false, so a later call retries, and the stream is closed in every case.
     */
    @Override
    public boolean init() {
        if (initialized)
            return true;


        InputStream is = null;
        try {
            NativeUtils.disableOpenmpAffinity();
            is = FooApp.context.getAssets().open("emnist_opt_model.nb");
            if (!FileUtils.saveStream(is, modelPath, is.available(), null)) {
                LogUtil.logError("BaiduHWOCREngine", "init failed");
                return false;
            }

            MobileConfig config = new MobileConfig();
            config.setModelFromFile(modelPath);
            config.setPowerMode(PowerMode.LITE_POWER_HIGH);
            config.setThreads(1);
            predictor = PaddlePredictor.createPaddlePredictor(config);
            initialized = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded.get();
    }

    @Override
    public String recognizeText(Bitmap bitmap) {
        // Returns the first label, which after promotion may be a lowercase look-alike rather than
        // the model's top score; returns null when recognize yields nothing.
        List results = recognize(bitmap);
        if (results != null && results.size() != 0) {
            return (String)results.get(0);
        }
        return null;
    }
}
