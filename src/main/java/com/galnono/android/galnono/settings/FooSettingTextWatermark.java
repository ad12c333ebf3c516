/*
 * Builds and runs the text-watermark settings page: a show-on-share switch, the watermark text and
 * the watermark URL, all read from and written to WatermarkHelper. Each edit is saved at once, so
 * nothing is flushed on dismiss. The text and URL rows share showInputDialog, which pre-fills the
 * current stored value and hands the confirmed string back through a DataCallback that saves it
 * and updates the row.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import callback.DataCallback;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.widget.FVPrefItem;

import app.util2.WatermarkHelper;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;

import app.model.FloatWindowManager;
import app.model.TaskContext;

public class FooSettingTextWatermark extends AccessibilityWarningView {
  private FVPrefItem showOnShareItem;
  private FVPrefItem watermarkTextItem;
  private FVPrefItem watermarkUrlItem;
  private boolean initialized = false;

  public FooSettingTextWatermark(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initViews() {
    setOnClickListener(null);
    View back = findViewById(R.id.title_bar_back);
    back.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    showOnShareItem = (FVPrefItem) findViewById(R.id.show_on_share);
    boolean isEnabled = WatermarkHelper.isTextWatermarkEnabled();
    showOnShareItem.setChecked(isEnabled);
    showOnShareItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checked-change listener is the only place the enabled flag is written, both for
        // direct toggles and for row clicks.
        WatermarkHelper.setTextWatermarkEnabled(isChecked);
      }
    });

    showOnShareItem.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A row click flips the stored value rather than the widget's state, and setChecked then
        // triggers the listener above to persist it.
        boolean isEnabled = !WatermarkHelper.isTextWatermarkEnabled();
        showOnShareItem.setChecked(isEnabled);
      }
    });

    watermarkTextItem = (FVPrefItem) findViewById(R.id.watermark_text);
    String text = WatermarkHelper.getTextContent();
    watermarkTextItem.setDescText(text);

    watermarkTextItem.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showInputDialog(true, FloatWindowManager.getUICreatorOf(v), new DataCallback() {
          @Override
          public void onData(Object keys, Object result) {
            String text = (String) result;
            // When AndroidUtils.isEmpty reports the result empty, an empty string is stored, so an
            // empty result is always saved as "".
            if (AndroidUtils.isEmpty(text)) {
              text = "";
            }
            WatermarkHelper.setTextWatermark(text);
            watermarkTextItem.setDescText(text);
          }
        });
      }
    });


    watermarkUrlItem = (FVPrefItem) findViewById(R.id.watermark_url);
    // The local text is reused for the URL, which is shown as stored.
    text = WatermarkHelper.getTextUrl();
    watermarkUrlItem.setDescText(text);

    watermarkUrlItem.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showInputDialog(false, FloatWindowManager.getUICreatorOf(v), new DataCallback() {
          @Override
          public void onData(Object keys, Object result) {
            String text = (String) result;
            if (AndroidUtils.isEmpty(text)) {
              text = "";
            }
            WatermarkHelper.setTextWatermarkUrl(text);
            watermarkUrlItem.setDescText(text);
          }
        });
      }
    });


  }

  /**
   * isWatermark picks the mode. In text mode the title is the text label and the stored text
   * pre-fills the box. In URL mode the title is the URL label, the stored URL pre-fills it, and a
   * hint plus a check value from WatermarkHelper's share URL template are added.
   */
  private void showInputDialog(boolean isWatermark, TaskContext wndUI, DataCallback callback) {
    String title;
    String inputText;
    if (isWatermark) {
      title = ResourceUtil.getString(R.string.txt);
      inputText = WatermarkHelper.getTextContent();
    } else {
      title = ResourceUtil.getString(R.string.url);
      inputText = WatermarkHelper.getTextUrl();
    }

    EditTextDialog editDlg = new EditTextDialog(FooApp.context, title, inputText, wndUI);

    if (!isWatermark) {
      editDlg.setDesc(ResourceUtil.getString(R.string.url_watermark_hint));
      editDlg.setCheckValue(WatermarkHelper.getShareUrlTemplate());
    }
    editDlg.setDefaultNegativeButton();
    editDlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog closes before the callback runs. The callback gets null keys and the dialog's
        // text unchanged, and any empty-value handling happens in the caller.
        editDlg.dismiss();
        callback.onData(null, editDlg.getText());
      }
    });
    editDlg.show();
    // The keyboard is requested after show, once the dialog is on screen.
    editDlg.showKeyboard();
  }
}
