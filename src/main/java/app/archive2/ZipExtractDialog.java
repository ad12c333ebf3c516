/*
 * Shows a dialog that picks where an archive is extracted and which charset is used to read it.
 * Three path options are offered: a default target, the archive's parent folder, or a folder
 * chosen in a PathPickerDialog2. Each choice writes the resulting folder into targetPath, and
 * customPath remembers the last picked folder so the picker can reopen there. The charset list is
 * "auto" followed by whatever NativeUtils reports. Callers read getSelectedTargetPath and
 * getCharset once the dialog is done.
 */
package app.archive2;

import android.content.Context;
import android.view.View;

import app.dialogs.PathPickerDialog2;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import callback.ChoicesChangeListener;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVFlatChoiceInput;
import com.galnono.android.utils.NativeUtils;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ZipExtractDialog extends StandardDialog {
    FVFlatChoiceInput pathInput;
    FVChoiceInput charsetInput;
    /**
     * Last folder returned by the picker. It is null until the first pick and is then used as the
     * picker's starting folder.
     */
    public String customPath = null;
    /**
     * Current extraction folder returned by getSelectedTargetPath. It is seeded with the default
     * target and overwritten by each path choice.
     */
    public String targetPath = null;

    public ZipExtractDialog(Context context, String title, String archivePath, String charset, TaskContext taskContext) {
        super(context, title, taskContext);
        String folderName = PathUtils2.getNameWithoutExt(archivePath);
        // The default target is the parent path concatenated directly with the archive name minus
        // its extension. The first choice shows that name followed by "/".
        initViews(context, PathUtils2.getParentPath(archivePath) + folderName, folderName + "/", PathUtils2.getParentPath(archivePath), charset);
    }

    private void initViews(Context context, final String defaultTarget, final String defaultLabel, final String currentPath, String charset) {
        setBodyView(ThemeLayoutInflater.from(context).inflate(R.layout.foo_zip_extract_dlg, null));
        this.pathInput = (FVFlatChoiceInput) this.dialogView.findViewById(R.id.zip_extract_dlg_path);
        this.charsetInput = (FVChoiceInput) this.dialogView.findViewById(R.id.zip_extract_dlg_charset);
        String[] supportedCharsets = NativeUtils.getSupportedCharsets();
        // With no supported charsets, the charset input is hidden and its list holds only the
        // "auto" entry.
        if (supportedCharsets == null) {
            this.charsetInput.setVisibility(View.GONE);
        }
        ArrayList charsetChoices = new ArrayList();
        charsetChoices.add(ResourceUtil.getString(StringIds.auto));
        // Indices are shifted by one because position 0 is "auto". For example, with supported
        // {"UTF-8","GBK"} and charset "gbk", selected becomes 2. With no case-insensitive match it
        // stays 0, and if several entries match, the last one wins.
        int selected = 0;
        if (supportedCharsets != null) {
            for (int index = 0; index < supportedCharsets.length; index++) {
                if (supportedCharsets[index].equalsIgnoreCase(charset)) {
                    selected = index + 1;
                }
                charsetChoices.add(supportedCharsets[index]);
            }
        }
        ArrayList pathChoices = new ArrayList();
        pathChoices.add(defaultLabel);
        pathChoices.add(ResourceUtil.getString(StringIds.current) + StoragePaths.separator + ResourceUtil.getString(StringIds.path));
        pathChoices.add(ResourceUtil.getString(StringIds.select_path));
        // Seeded before the listener is installed because the preselected position 0 does not go
        // through onChoiceChanged here.
        this.targetPath = defaultTarget;
        this.charsetInput.setChoices(charsetChoices, selected);
        this.pathInput.setChoices(pathChoices, 0);
        this.pathInput.setChoicesChangeListener(new ChoicesChangeListener() {

            // Runs when the picker closes. If no folder has ever been picked, the selection goes
            // back to the first choice. Otherwise targetPath is restored to the remembered folder,
            // which covers closing the picker without a new pick after an earlier one.
            class PickerDismissListener implements DismissListener2 { 
                PickerDismissListener() {
                }

                @Override
                public void onDismiss() {
                    if (AndroidUtils.isEmpty(ZipExtractDialog.this.customPath)) {
                        ZipExtractDialog.this.pathInput.setChoice(0);
                    } else {
                        ZipExtractDialog.this.targetPath = ZipExtractDialog.this.customPath;
                    }
                }
            }

            @Override
            public void onChoiceChanged(int position, Object choice) {
                // Position 0 is the default target and position 1 is the archive's parent folder.
                // Both are captured from initViews's arguments.
                if (position == 0) {
                    ZipExtractDialog.this.targetPath = defaultTarget;
                    return;
                }
                if (position == 1) {
                    ZipExtractDialog.this.targetPath = currentPath;
                    return;
                }
                if (position == 2) {
                    // Reopens at the previously picked folder when there is one. Both variants use
                    // the application context and this dialog's uiCreator.
                    PathPickerDialog2 pathPickerDialog2 = ZipExtractDialog.this.customPath == null ? new PathPickerDialog2(FooApp.context, ZipExtractDialog.this.uiCreator) : new PathPickerDialog2(FooApp.context, ZipExtractDialog.this.customPath, ZipExtractDialog.this.uiCreator);
                    pathPickerDialog2.setTitle(ResourceUtil.getString(StringIds.decompress));
                    pathPickerDialog2.setListener(new PathPickerDialog2.OnPathChosenListener() { 
                        @Override 
                        public void onPathChosen(String path) {
                            // The chosen folder is shown on a second line under the "select path"
                            // label of item 2.
                            ZipExtractDialog.this.pathInput.setItemText(2, ResourceUtil.getString(StringIds.select_path) + "\n" + path);
                            ZipExtractDialog.this.customPath = path;
                            ZipExtractDialog.this.targetPath = path;
                        }
                    });
                    pathPickerDialog2.setDismissListener(new PickerDismissListener());
                    pathPickerDialog2.show();
                }
            }
        });
    }

    public String getCharset() {
        // Index 0 maps to the literal "auto" rather than the localized label shown in the list.
        if (this.charsetInput.getSelectedIndex() == 0) {
            return "auto";
        }
        return this.charsetInput.getInputValue();
    }

    public String getSelectedTargetPath() {
        return this.targetPath;
    }

    /**
     * Variant without an archive path. The first choice's label and its target are both the fixed
     * string "*\\", which goes into targetPath unchanged. "auto" is matched against the supported
     * charsets like any other name.
     */
    public ZipExtractDialog(Context context, String title, String currentPath, TaskContext taskContext) {
        super(context, title, taskContext);
        initViews(context, "*\\", "*\\", currentPath, "auto");
    }
}
