/*
 * A read-only field that shows a chosen file or folder and opens a chooser when its value row is
 * tapped. The chooser starts at the storage root path. chooseFolder decides how the result is
 * read: a folder arrives as a path string and is normalized, while a file arrives as a file item
 * that is kept in inputFile. Both results are shown in valueView and passed to the optional
 * listener. setErrorText toggles the message line and redraws the underline to match.
 */
package com.galnono.android.dialog.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import app.theme.ThemeLayoutInflater;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import app.item.FileItem2;

import app.model.FloatWindowManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVFileInput extends FrameLayout {
    private String inputName;

    private TextView nameView;
    private TextView valueView;
    private TextView errorView;
    private ImageView lineView;
    private LinearLayout valueRow;

    private FileItem2 inputFile;
    private boolean chooseFolder = false;

    DataCallback fileChooseListener;

    public FVFileInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    /**
     * A visible message gives the error underline; anything else gives the plain one.
     */
    private void updateLineBackground() {
        if (errorView.getVisibility() == View.VISIBLE) {
            lineView.setBackgroundResource(R.drawable.dialog_input_bg_error);
        } else
            lineView.setBackgroundResource(R.drawable.dialog_input_bg);
    }

    private void readAttributes(Context context, AttributeSet attrSet) {
        // In the constructor inputName is still null, so the attributes are always read there.
        if (inputName != null)
            return;
        TypedArray array = context.obtainStyledAttributes(attrSet, R.styleable.FVDialogInput);
        inputName = array.getString(R.styleable.FVDialogInput_fvInputName);
        array.recycle();
    }

    private void initViews() {
        // Inflating with this as parent attaches the layout directly. That is why valueRow can be
        // found through this as well as through view.
        View view = ThemeLayoutInflater.from(getContext()).inflate(R.layout.dlg_file_input, this);
        nameView = (TextView) view.findViewById(R.id.dlg_file_input_name);
        valueView = (TextView) view.findViewById(R.id.dlg_file_input_value);
        lineView = (ImageView) view.findViewById(R.id.dlg_file_input_line);
        valueRow = (LinearLayout) this.findViewById(R.id.dlg_file_input_value_row);
        errorView = (TextView) view.findViewById(R.id.tv_error);

        if (inputName != null)
            nameView.setText(inputName);
        nameView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_name));
        valueView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_value));

        // chooseClickListener is a field initializer, so it is already set when the constructor
        // body calls initViews.
        valueRow.setOnClickListener(chooseClickListener);
    }

    private OnClickListener chooseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            FooApp.WebWidgetHelper.chooseFile(StoragePaths.sdcardPath, false, !chooseFolder, null, null,
                    new DataCallback() {
                        @Override
                        public void onData(Object key, Object d) {
                            if (d != null) {
                                // a folder is delivered as a path string, a file as a file item
                                if (chooseFolder) {
                                    String perssion = null;
                                    perssion = PathUtils2.normalizePath((String) d);
                                    // In folder mode the listener is told before the text changes,
                                    // and inputFile is left as it was. getInputFile can therefore
                                    // still return a file chosen earlier.
                                    if (fileChooseListener != null)
                                        fileChooseListener.onData(null, perssion);
                                    valueView.setText(perssion);

                                } else {
                                    FileItem2 fv = (FileItem2) d;
                                    if (fv == null)
                                        return;

                                    inputFile = fv;
                                    // The identifier is what getInputValue later returns in file
                                    // mode.
                                    valueView.setText(inputFile.getIdentifier());
                                    if (fileChooseListener != null)
                                        fileChooseListener.onData(null, inputFile);
                                }
                            }
                        }
                    }, FloatWindowManager.getUICreatorOf(FVFileInput.this));
        }
    };

    public void setOnFileChooseListener(DataCallback callback) {
        fileChooseListener = callback;
    }

    public FileItem2 getInputFile() {
        return inputFile;
    }

    public String getInputValue() {
        // Returns the shown text: the normalized path in folder mode, or the file's identifier in
        // file mode.
        return valueView.getText().toString();
    }

    public void setChooseFolder(boolean chooseFolder) {
        // Read when the chooser returns, so it should be set before the row is tapped.
        this.chooseFolder = chooseFolder;
    }

    public void setErrorText(CharSequence text) {
        errorView.setText(text);
        // An empty message is made INVISIBLE rather than GONE, so the row keeps its space.
        if (TextUtils.isEmpty(text))
            errorView.setVisibility(View.INVISIBLE);
        else
            errorView.setVisibility(View.VISIBLE);
        updateLineBackground();
    }

    public void setInputValue(String text) {
        // Changes only the shown text; inputFile and the listener are untouched.
        valueView.setText(text);
    }

}
