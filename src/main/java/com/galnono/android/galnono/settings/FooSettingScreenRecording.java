/*
 * Shows and edits the screen-recording settings on a panel whose rows are FVPrefItem views.
 * setup() wires every row once, guarded by the initialized flag: it reads each current value from
 * AppSettings2 or VideoResolution, and it adds listeners that write changes back or open the
 * matching dialog. Later setup() calls only recompute whether the watermark row is visible.
 * Resolution, bitrate and save location each open a picker whose result is saved and echoed into
 * the row's description. The show-touches row either stores an app preference or sends the user to
 * the system developer settings, depending on the device and target SDK levels.
 */
package com.galnono.android.galnono.settings;

import app.accessibility.PermissionUtils;
import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.capture.VideoResolution;
import app.dialogs.PathPickerDialog2;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.screencapture.ScreenRecorderSettingDialog;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows are looked up by id and assigned only inside setup() and initBitrateItem(), so the
 * dialog methods below rely on setup() having run first.
 */
public class FooSettingScreenRecording extends FooInternalUI {
    private FVPrefItem resolutionItem, saveLocationItem, showTouchItem, 
                        functionItem, watermarkItem, bitrateItem;
    private FVPrefItem hideIconItem, internalAudioItem;
    /**
     * Set on the first setup() call so that listeners are attached once; any later call returns
     * after refreshing the watermark row.
     */
    private boolean initialized = false;
    /**
     * The bitrate, in bps, currently shown in the bitrate row. The bitrate dialog uses it to
     * preselect an option, and a choice in that dialog updates it. It stays 0 until
     * initBitrateItem() runs.
     */
    private int bitrate = 0;
    /**
     * True only when both the running SDK and the app's target SDK are at least M. It switches the
     * show-touches row from an app preference to a shortcut into the developer settings.
     */
    private boolean touchViaDevSettings = false;

    public FooSettingScreenRecording(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * The initial value is the bitrate field of VideoResolution.getCurrentResolution(), not a
     * separate lookup. It is called last in setup(), after the other rows are wired.
     */
    private void initBitrateItem() {
        bitrateItem = (FVPrefItem)findViewById(R.id.v_set_screen_record_bitrate);
        bitrate = VideoResolution.getCurrentResolution().bitrate;
        bitrateItem.setDescText(VideoResolution.formatBitrate(bitrate));
        bitrateItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBitrateDialog();
            }            
        });
    }
    
    /**
     * Builds one label per option from VideoResolution.getBitrateOptions() and preselects the last
     * option equal to the bitrate field. If none matches, the preselection falls back to index 0.
     * For example, with options [A, B, C] and a field value equal to B, checkedIndex becomes 1.
     */
    private void showBitrateDialog() {
        ChoiceDialog dialog = new ChoiceDialog(getContext(), ResourceUtil.getString(R.string.bitrate) + "(bps)", FloatWindowManager.getUICreatorOf(this));
        final List<Integer> bitrates = VideoResolution.getBitrateOptions();
        List<String> bitrateStrs = new ArrayList<>();
        int checkedIndex = 0;
        for(int i = 0; i < bitrates.size(); i++){
            int bitrate = bitrates.get(i);
            bitrateStrs.add(VideoResolution.formatBitrate(bitrate));
            // The loop variable shadows the field, so "this." is needed to compare against the
            // stored bitrate.
            if(this.bitrate == bitrate)
                checkedIndex = i;
        }
        dialog.setSingleChoiceItems(bitrateStrs, checkedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The dialog is closed first. The chosen value then updates the field, so a
                // reopened dialog preselects it, and it also updates the row text and the saved
                // setting.
                dialog.dismiss();
                bitrate = bitrates.get(which);
                bitrateItem.setDescText(VideoResolution.formatBitrate(bitrate));
                AppSettings2.getInstance().setScreenRecordBitrate(bitrate);
            }           
        });
        dialog.show();
    }
    
    /**
     * The starting folder is the saved "s_record_location" value, or PathUtils2.getRecordDir()
     * when nothing is saved. The same key and default are used in setup() for the row text.
     */
    private void showSaveLocationDialog() {
        String path = AppSettings2.getInstance().getStringPref("s_record_location", PathUtils2.getRecordDir());
        PathPickerDialog2.openDialog(ResourceUtil.getString(R.string.setting_def_save_location), path, new PathPickerDialog2.PathResultCallback() {
            @Override
            public void onResult(String path) {
                AppSettings2.getInstance().setStringPref("s_record_location", path);
                saveLocationItem.setDescText(ResourceUtil.getString(R.string.current) + ": " + path);
            }
        }, false, FloatWindowManager.getUICreatorOf(this));
    }
    
    /**
     * A resolution is stored as its pixel count, width times height. For example, 1280x720 is
     * stored as 921600. The row whose product equals the saved value is preselected; if none
     * matches, row 0 is, and if two sizes share a product, the later one wins.
     */
    private void showResolutionDialog() {
        ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));
        dialog.setTitle(ResourceUtil.getString(R.string.setting_screen_recording_resolution));
        
        final List<VideoResolution> sizes = VideoResolution.getResolutionList();
        final int currentSize = AppSettings2.getInstance().getScreenRecordResolution();
        List<String> items = new ArrayList<>();
        int checked = 0;
        for (int i = 0; i < sizes.size(); i++) {
            VideoResolution size = sizes.get(i);
            if (currentSize == size.width * size.height)
                checked = i;
            items.add(size.label);
        }
        
        dialog.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
                VideoResolution size = sizes.get(which);
                // The new pixel count is saved and shown before the change check, so picking the
                // same resolution again still rewrites the setting.
                AppSettings2.getInstance().setScreenRecordResolution(size.width * size.height);
                resolutionItem.setDescText(size.label);
                // The remote service is told through onLoad() only when the pixel count actually
                // changed. If no remote service is available, this step is skipped, and a
                // RemoteException is only printed.
                if (currentSize != size.width * size.height) {
                    GalnoNoServiceCallback binder = null;
                    if ((binder = FVMainUIService.getInstance().getRemoteService()) != null)
                        try {
                            binder.onLoad();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
            }            
        });
        dialog.show();
    }
    
    /**
     * Safe to call repeatedly: the first call builds everything, and each later call only
     * re-applies the rule that hides the watermark row in root-capture mode.
     */
    public void setup() {
        if (initialized) {
            // already set up: only refresh the watermark item
            if (AppSettings2.getInstance().isDebugRootScreenRecorder() || AppSettings2.getInstance().getBoolean("rootCapture", false)) {
                watermarkItem.setVisibility(View.GONE);
            } else {
                watermarkItem.setVisibility(View.VISIBLE);
            }
            return;
        }
        
        initialized = true;        
        
        // Android's setOnClickListener makes the view clickable even with a null listener, so taps
        // on empty parts of the panel are consumed here instead of reaching views behind it.
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        
        
        resolutionItem = (FVPrefItem)findViewById(R.id.v_set_screen_record_resolution);
        VideoResolution currentSize = VideoResolution.getCurrentResolution();
        resolutionItem.setDescText(currentSize.label);
        resolutionItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On systems older than Lollipop, only a toast is shown and the resolution dialog
                // is not opened.
                if(!ScreenRecorderManager.isLollipopOrLater()){
                  ToastUtils.show(R.string.ocr_system_constraints, Toast.LENGTH_LONG);
                  return;
                }
                showResolutionDialog();
            }
        });
        
        
        saveLocationItem = (FVPrefItem)findViewById(R.id.v_video_save_location);
        saveLocationItem.setDescText(ResourceUtil.getString(R.string.current) + ": " + AppSettings2.getInstance().getStringPref("s_record_location", PathUtils2.getRecordDir()));
        saveLocationItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveLocationDialog();
            }
        });
        
        // show touches is then toggled in the system developer settings
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M && FooApp.targetSdkVersion >= android.os.Build.VERSION_CODES.M)
            touchViaDevSettings = true;
        
        showTouchItem = (FVPrefItem)findViewById(R.id.v_set_screen_record_show_touch);
        if (touchViaDevSettings) {
            // In developer-settings mode, the check mark mirrors the system value (any value above
            // 0 counts as on), and the description shows how to enable it instead of a stored
            // state.
            showTouchItem.setChecked(DeviceUtils.getShowTouches() > 0);
            showTouchItem.setDescText(ResourceUtil.getString(R.string.how_to_enable_show_touch));
        } else
            showTouchItem.setChecked(AppSettings2.getInstance().getBoolean("screen_record_show_touches", false));
        
        // In preference mode, the new state is simply saved. In developer-settings mode, a toggle
        // opens the system developer settings and switches the floating UI to its icon when
        // overlay drawing is allowed. It also calls onTap() on the remote service, if there is
        // one, and closes this panel.
        showTouchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton comp, boolean checked) {
                if (!touchViaDevSettings)
                    AppSettings2.getInstance().setBooleanPref("screen_record_show_touches", checked);
                else {
                    AndroidUtils.startActivitySafe(FooApp.context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    if (PermissionUtils.canDrawOverlay(getContext()))
                        FVMainUIService.getInstance().switchToIcon(true);
                    try {
                        GalnoNoServiceCallback binder = FVMainUIService.getInstance().getRemoteService();
                        if (binder != null)
                            binder.onTap();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            }
        });
        
        // A click in preference mode flips the check mark relative to the stored preference, which
        // fires the listener above to save it. In developer-settings mode, a click repeats the
        // same sequence as a toggle: open developer settings, switch to the icon, call onTap(),
        // dismiss.
        showTouchItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchViaDevSettings) {
                    AndroidUtils.startActivitySafe(FooApp.context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    if (PermissionUtils.canDrawOverlay(getContext()))
                        FVMainUIService.getInstance().switchToIcon(true);
                    try {
                        GalnoNoServiceCallback binder = FVMainUIService.getInstance().getRemoteService();
                        if (binder != null)
                            binder.onTap();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    dismiss();
                } else {
                    // The new state is derived from the stored preference rather than from the
                    // view, so the toggle follows what was last saved.
                    boolean checked = !AppSettings2.getInstance().getBoolean("screen_record_show_touches", false);
                    showTouchItem.setChecked(checked);
                }
            }
        });
        
        internalAudioItem = (FVPrefItem)findViewById(R.id.v_set_screen_record_internal_audio);
        // The key "s_record_internal_audio_androidq" holds the state; the row's listeners save and
        // invert it the same way the hide-icon row does below.
        internalAudioItem.setChecked(AppSettings2.getInstance().getBoolean("s_record_internal_audio_androidq", false));
        internalAudioItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton comp, boolean checked) {
                AppSettings2.getInstance().setBooleanPref("s_record_internal_audio_androidq", checked);
            }
        });
        
        internalAudioItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("s_record_internal_audio_androidq", false);
                internalAudioItem.setChecked(checked);
            }
        });
        
        // The row is shown only on Q and later, but its listeners are attached on every version.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            internalAudioItem.setVisibility(View.VISIBLE);
        } else {
            internalAudioItem.setVisibility(View.GONE);
        }
        
        hideIconItem = (FVPrefItem)findViewById(R.id.v_set_screen_record_hide_icon);
        hideIconItem.setChecked(AppSettings2.getInstance().getBoolean("s_record_hide_icon", false));
        hideIconItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton comp, boolean checked) {
                AppSettings2.getInstance().setBooleanPref("s_record_hide_icon", checked);
            }
        });
        hideIconItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("s_record_hide_icon", false);
                hideIconItem.setChecked(checked);
            }
        });

        // The first setup() applies the watermark visibility here; later setup() calls adjust it
        // again.
        watermarkItem = (FVPrefItem)findViewById(R.id.v_watermark);
        if (AppSettings2.getInstance().isDebugRootScreenRecorder() || AppSettings2.getInstance().getBoolean("rootCapture", false)) {
            watermarkItem.setVisibility(View.GONE);
        } else {
            watermarkItem.setVisibility(View.VISIBLE);
        }
        watermarkItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click inflates a fresh watermark settings panel, initializes it, and
                // attaches it to the window that holds the clicked view.
                FooSettingVideoWatermark videoWatermark = (FooSettingVideoWatermark) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_video_watermark, null);
                videoWatermark.initialize();
                FloatWindowManager.getWindowOf(v).attachInternalUI(videoWatermark, v);       
            }            
        });
        
        functionItem = (FVPrefItem)findViewById(R.id.v_function_settings);
        functionItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens ScreenRecorderSettingDialog in the window that owns the clicked row.
                new ScreenRecorderSettingDialog(getContext(), FloatWindowManager.getUICreatorOf(v)).show();
            }
            
        });
        
        initBitrateItem();
    }

}
