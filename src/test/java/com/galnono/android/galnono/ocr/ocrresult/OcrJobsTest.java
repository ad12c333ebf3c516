package com.galnono.android.galnono.ocr.ocrresult;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.ocr2.OcrPaths;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.Start;
import java.util.ArrayList;
import org.robolectric.util.ReflectionHelpers;
import app.ocr2.TessOcr;
import app.qrcode.QrCodeHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** OCR, QR and the capture result (JOBS.md section 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrJobsTest {

    static Bitmap textBitmap(String text) {
        Bitmap bm = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize(72);
        p.setAntiAlias(true);
        c.drawText(text, 30, 110, p);
        return bm;
    }

    /** Installs Debian's English data where the app keeps its downloaded languages. */
    static void installEng() throws Exception {
        File dir = new File(OcrPaths.tessDataDir);
        dir.mkdirs();
        File src = new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata");
        if (!src.exists()) src = new File("/usr/share/tesseract-ocr/4.00/tessdata/eng.traineddata");
        Files.copy(src.toPath(), new File(dir, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void sc22_onDeviceOcrRecognisesAnInstalledLanguage() throws Exception {
        assertNull(TessOcr.createEngine(new String[]{"eng"}, false)); // not installed yet
        installEng();
        assertTrue(TessOcr.isLangInstalled("eng"));
        TessOcr ocr = TessOcr.createEngine(new String[]{"eng"}, true);
        String text = ocr.recognize(textBitmap("HELLO WORLD"));
        assertTrue(text, text.toUpperCase().contains("HELLO"));
    }

    /**
     * A workflow's image-to-text step asks an OcrClient while the app sleeps, when no OCR service
     * is bound: the request fails at once (the step is not left waiting) and the next one is taken.
     */
    @Test
    public void sc22_ocrRequestWhileSleepingFailsAndTheNextIsTaken() {
        boolean was = com.galnono.android.FooApp.isSleeping;
        com.galnono.android.FooApp.isSleeping = true;
        try {
            com.galnono.android.galnono.service.ocrservice.OcrClient client = new com.galnono.android.galnono.service.ocrservice.OcrClient();
            int[] errors = new int[1];
            client.setListener(new com.galnono.android.galnono.service.ocrservice.OcrClient.OcrResultListener() {
                public void onError() { errors[0]++; }
                public void onResult(String text) { }
                public void onEmpty() { }
            });
            Bitmap bm = textBitmap("HELLO");
            assertTrue(client.recognize(bm));
            assertEquals(1, errors[0]);
            assertTrue(client.recognize(bm));
            assertEquals(2, errors[0]);
        } finally {
            com.galnono.android.FooApp.isSleeping = was;
        }
    }

    @Test
    public void sc24_qrCodeIsGeneratedAndDecoded() throws Exception {
        Bitmap qr = new QrCodeHelper().generateQrCode("https://example.org/galnono");
        assertNotNull(qr);
        String[] got = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        new QrCodeHelper(r -> { got[0] = r; done.countDown(); }).startDecode(qr, null);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("https://example.org/galnono", got[0]);
    }

    @Test
    public void sc15_captureResultPanelShowsTheCandidates() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        Bitmap bm = textBitmap("HELLO");
        ArrayList<CandidateData> list = new ArrayList<>();
        ImageCandidate image = new ImageCandidate(bm, null);
        list.add(image);
        list.add(new CandidateData("hello world"));
        fvm.showSearchPanel(list, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        OcrResultPanel panel = ReflectionHelpers.getField(fvm, "searchPanel");
        assertTrue(panel.isShown());
        // the shot shows in the image row, the recognised text in the list
        assertSame(image, ReflectionHelpers.getField(OcrResultPanel.getResultAdapter(panel), "imageItem"));
        assertEquals(1, OcrResultPanel.getResultAdapter(panel).getItemCount());
    }

    /** An address in the text gets a title row; when its page does not load, that row goes. */
    @Test
    public void sc15_failedWebTitleRowLeavesTheList() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        ArrayList<CandidateData> list = new ArrayList<>();
        list.add(new CandidateData("see ftp://localhost:9/page"));
        for (String text : new String[]{"one", "two", "three"}) {
            list.add(new CandidateData(text));
        }
        fvm.showSearchPanel(list, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        OcrResultPanel panel = ReflectionHelpers.getField(fvm, "searchPanel");
        androidx.recyclerview.widget.RecyclerView rows = ReflectionHelpers.getField(panel, "textList");
        assertEquals(5, rows.getAdapter().getItemCount()); // the title row follows its text
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11)); // the title load times out
        android.widget.TextView second = rows.getChildAt(1).findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.result_text);
        assertEquals("one", second.getText().toString());
    }

    @Test
    public void sc16_textResultDialogShowsTheText() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        fvm.showTextResult("  hello   world  ", null, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        TextResultDialog dlg = ReflectionHelpers.getField(fvm, "ocrResultPanel");
        assertTrue(dlg.isShown());
        assertEquals("hello   world", ReflectionHelpers.getField(dlg, "currentText"));
    }

    /** Turning AI off (as the wiki result panel does) greys the AI buttons, not translate. */
    @Test
    public void sc16_aiOffLeavesTranslateOn() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        fvm.showTextResult("hello", null, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        TextResultDialog dlg = ReflectionHelpers.getField(fvm, "ocrResultPanel");
        dlg.setAiEnabled(false);
        assertTrue(((View) ReflectionHelpers.getField(dlg, "translateButton")).isEnabled());
        assertFalse(((View) ReflectionHelpers.getField(dlg, "aiExplainButton")).isEnabled());
    }

    @Test
    public void sc16_wordSelectSplitsLatinTextIntoWords() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        fvm.showTextResult("hello world", null, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        TextResultDialog dlg = ReflectionHelpers.getField(fvm, "ocrResultPanel");
        ((View) ReflectionHelpers.getField(dlg, "wordSelectButton")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((View) ReflectionHelpers.getField(dlg, "wordSelectView")).isShown());
    }

    /**
     * Gesture search hands the drawn letter to the main UI's OCR. Neither engine can recognise here:
     * Paddle Lite's library (paddle_lite_jni) is absent, so its load fails, and Tesseract's
     * handwriting model (res/raw/fv_traineddata) is empty in the tree: only the engine's start is
     * checked.
     */
    @Test
    public void sc23_handwritingOcrEngineStartsForGestureSearch() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        com.galnono.android.galnono.IMainUIService ui = ReflectionHelpers.getField(fvm, "binder");
        ui.recognizeText(textBitmap("A")); // the first call starts the engine
        Object engine = null;
        for (int i = 0; i < 50 && engine == null; i++) {
            Thread.sleep(100);
            engine = ReflectionHelpers.getField(fvm, "pendingCallback");
        }
        assertNotNull(engine);
    }

    /** Tapping the shot in the result panel opens the zoom overlay on it. */
    @Test
    public void sc18_zoomOverlayOpensOnTheShot() throws Exception {
        new Start().launch();
        FVMainUIService fvm = FVMainUIService.getInstance();
        ImageCandidate image = new ImageCandidate(textBitmap("ZOOM"), null);
        ArrayList<CandidateData> list = new ArrayList<>();
        list.add(image);
        fvm.showSearchPanel(list, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        OcrResultPanel panel = ReflectionHelpers.getField(fvm, "searchPanel");
        OcrResultPanel.getResultListener(panel).openImage(image, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.getPopupPanel().isShowing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void sc20_drawOnScreenOpensItsPaintPanel() throws Exception {
        new Start().launch();
        com.galnono.android.galnono.IMainUIService stub = ReflectionHelpers.getField(FVMainUIService.getInstance(), "binder");
        stub.reset();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View root = ((app.model.FloatWindow) ReflectionHelpers.getField(stub, "mainWindow")).getRootUI();
        app.web.WebJobsTest.shot(root, "sc20");
        shadowOf(Looper.getMainLooper()).idle(); // the blank canvas made at the image's size
        android.view.View back = root.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.foo_widget_title_paint_back);
        assertTrue(back.isShown() && back.getWidth() > 0);
        assertTrue(root.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.foo_widget_image_content).getWidth() == 400);
    }
}
