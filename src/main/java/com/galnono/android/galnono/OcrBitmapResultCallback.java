/*
 * Receives the background image picked after ImageSaveTask hands off a transparent drawing, and
 * draws that drawing over it. The result either goes to a new AI chat or is shown as an image
 * candidate. The background comes from the stub's bitmap cache by path, or is decoded from that
 * file. The file is deleted once this work succeeds. Any exception is printed and the remaining
 * steps are skipped.
 */
package com.galnono.android.galnono;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.ai.AiChatTask;
import app.ai2.AbstractAiClient;
import app.capture.ImageCandidate;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.ocr.ocrresult.OcrResultPanel;
import com.galnono.android.galnono.ocr.ocrresult.TextResultDialog;

import workflow3.FileCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class OcrBitmapResultCallback implements DataCallback {

    final ImageSaveTask imageSave;
    final Bitmap shot;

    OcrBitmapResultCallback(ImageSaveTask imageSave, Bitmap shot) {
        this.imageSave = imageSave;
        this.shot = shot;
    }

    @Override
    public void onData(Object key, Object data) {
        try {
            // Data that is not a FileCondition, including null, is ignored, and the file is left
            // alone.
            if (data == null || !(data instanceof FileCondition)) {
                return;
            }

            ShowWidgetTask showWidgetTask = imageSave.captureCallback.task;
            // The cache is keyed by file path; a miss decodes the file at that same path.
            Bitmap baseBitmap = (Bitmap) showWidgetTask.mainUiStub.bitmapCache.get(((FileCondition) data).path);
            if (baseBitmap == null) {
                baseBitmap = BitmapFactory.decodeFile(((FileCondition) data).path);
            }
            // Draw the captured image over the selected background
            Bitmap destBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destBitmap);
            canvas.drawBitmap(baseBitmap, 0, 0, null);
            canvas.drawBitmap(shot, 0, 0, null);
            // In the AI branch the temp image is made from shot alone, not from the composite, and
            // that work is posted to the main handler instead of running here.
            if (imageSave.aiExplain) {
                FooApp.mainHandler.post(() -> {
                    int aiType = AbstractAiClient.getClientType();
                    AiChatTask aiTask = new AiChatTask(aiType);
                    TextResultDialog outputView = aiTask.getOutputView();
                    outputView.setAiButtonsVisible(false);
                    outputView.setDoneVisible(true);
                    aiTask.sendMessage(OcrResultPanel.saveTempImage(shot));
                });
            } else {
                List candidates = new ArrayList<>();
                candidates.add(new ImageCandidate(destBitmap, null));
                showWidgetTask.mainUiStub.showItems(candidates, true);
            }

            // The delete runs right after dispatch or posting; the posted AI work uses shot, not
            // this file.
            File pendingFile = new File(((FileCondition) data).path);
            pendingFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
