package app.screenshot;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.capture.CandidateData;

/**
 * Actions the panel forwards. Most are called only while an item is selected, so data is non-null
 * there. afterSave is called with null after the save button's recommender dialog.
 * One method set for the image panel (ScreenshotPanel), the result list (OCRTextResultAdapter) and
 * the text dialog (TextResultDialog); ResultActionListener and TextSelectPanelListener implement it.
 */
public interface ScreenshotActionListener {

    void zoomIn(CandidateData data);

    void saveLong(CandidateData data);

    void note(CandidateData data);

    void longScreenshot(CandidateData data);

    void shareToApp(ResolveInfo resolveInfo, CandidateData data);

    void send(CandidateData data);

    void showQrCode(CandidateData data);

    void copyLong(CandidateData data);

    void paste(CandidateData data, boolean b, boolean saveFile);

    void setWallpaper(CandidateData data);

    void copy(CandidateData data);

    void recordGif(CandidateData data);

    /**
     * isLongClick is true for a long press on the share button.
     */
    void share(CandidateData data, boolean isLongClick);

    void search(CandidateData data);

    void upgrade();

    void searchLong(CandidateData data);

    void openSettings(int id);

    void searchPhone(CandidateData data);

    void startIntent(CandidateData data, Intent intent);

    void refresh(CandidateData data);

    void call(CandidateData data);

    void copyImage(CandidateData data);

    void runWorkflow(String workflowName, CandidateData data);

    void openFolder(CandidateData data);

    void runActionSet(String s, CandidateData data);

    /**
     * edit is true only from the menu's edit entry; thumbnail taps pass false.
     */
    void openImage(CandidateData data, boolean edit);

    void afterSave(CandidateData data);

    void recordArea(CandidateData data);

    void searchWiki(CandidateData data);

    void pasteWithOptions(CandidateData data, boolean b);

    void showProperty(CandidateData data);

    void translate(CandidateData data);

    void setMainIcon(CandidateData data);

    void copyImageLong(CandidateData data);

    void changeLanguage(CandidateData data);

    void translateLong(CandidateData data);

    void searchSimilar(CandidateData data);

    void gif(CandidateData data);
}
