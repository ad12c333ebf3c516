/*
 * Builds the GIF settings panel, with two rows for maximum resolution and maximum frames per
 * second. Tapping either row opens a single-choice dialog. init attaches the listeners once,
 * guarded by the initialized flag. Each dialog reads the current setting from AppSettings2 to
 * preselect an entry, writes the chosen value back, and then updates that row's description text.
 * Resolution is stored as a pixel count (width times height) and frame rate as a plain integer.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.media3.ScreenSize;

public class FooSettingGif extends FooInternalUI{

    private FVPrefItem maxResolutionPref;
    private FVPrefItem maxFpsPref;

    public FooSettingGif(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set on the first init call, so later calls return early instead of looking up views and
     * attaching listeners again.
     */
    private boolean initialized = false;

    public void init() {
        if (this.initialized)
            return;
        this.initialized = true;

        // Clears any click listener on the panel view itself; clicks are handled by the back
        // button and the two rows.
        this.setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        maxResolutionPref = findViewById(R.id.v_set_gif_max_resolution);
        // The row's starting text comes from ScreenSize.currentSize(), not from the stored GIF
        // resolution that the dialog reads for preselection.
        ScreenSize curSize = ScreenSize.currentSize();
        maxResolutionPref.setDescText(curSize.label);
        maxResolutionPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResolutionDialog();
            }
        });
        maxFpsPref = (FVPrefItem) findViewById(R.id.v_set_gif_max_fps);
        int fps = AppSettings2.getInstance().getVideoToGifFps();
        // Shown as the bare number, so a stored 10 appears as "10".
        maxFpsPref.setDescText(fps + "");
        maxFpsPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFpsDialog();
            }
        });
    }

    /**
     * Offers a fixed list of frame rates as strings. The entry to preselect is found by matching
     * the stored rate's decimal text, so a stored 12 matches no entry and indexOf gives -1.
     */
    private void showFpsDialog() {
        List<String> fpsList = new ArrayList<>();
        int curSelect = AppSettings2.getInstance().getVideoToGifFps();
        fpsList.add("1");
        fpsList.add("3");
        fpsList.add("5");
        fpsList.add("7");
        fpsList.add("10");
        fpsList.add("15");
        fpsList.add("20");
        fpsList.add("30");

        ChoiceDialog dlg = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(this));
        dlg.setTitle(ResourceUtil.getString(R.string.setting_max_frames_per_second));
        dlg.setSingleChoiceItems(fpsList, fpsList.indexOf("" + curSelect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Turns the chosen label back into a number: item 4 is "10", giving 10. That value
                // is stored under video_to_gif_fps and shown on the row.
                int fps = Integer.parseInt(fpsList.get(item));

                AppSettings2.getInstance().setIntPref("video_to_gif_fps", fps);
                dlg.dismiss();
                maxFpsPref.setDescText(fps + "");
            }
        });

        dlg.show();
    }

    /**
     * Lists every ScreenSize label and preselects the entry whose width times height equals the
     * stored pixel count. When none matches, curSelect stays 0 and the first entry is preselected.
     */
    private void showResolutionDialog() {
        final ChoiceDialog dlg = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));
        dlg.setTitle(ResourceUtil.getString(R.string.setting_max_resolution));

        final List<ScreenSize> sizeList = ScreenSize.allSizes();
        int maxSize = AppSettings2.getInstance().getGifResolution();
        List<String> stringList = new ArrayList<>();
        int curSelect = 0;
        for (int i=0; i<sizeList.size(); i++) {
            ScreenSize size = sizeList.get(i);
            // Compares pixel counts rather than labels; a stored 2073600 would match a 1920 by
            // 1080 size.
            if (maxSize == size.width * size.height)
                curSelect = i;
            stringList.add(size.label);
        }
        dlg.setSingleChoiceItems(stringList, curSelect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dlg.dismiss();
                ScreenSize size = sizeList.get(item);
                // Stores the product, not the label, so the next time the dialog opens, the same
                // comparison finds this entry again.
                AppSettings2.getInstance().setGifResolution(size.width * size.height);
                maxResolutionPref.setDescText(size.label);
            }
        });

        dlg.show();
    }

}
