/*
 * A dialog that shows a Workflow's properties and lets the user edit its description and keyword
 * tags through nested dialogs. Confirmed edits are written directly into uploadInfo.properties,
 * creating it on first use, and set uploadInfo.activityAttached to mark the workflow as changed.
 * The other rows are filled in or hidden depending on which property values are present. After
 * construction, callers can hide the edit buttons with setEditButtonsVisible and toggle the
 * spinner with showProgress.
 */
package workflow;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.widget.WebTagCreateDialog;
import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PropertyEditDialog extends StandardDialog {
    Workflow uploadInfo = null;
    TaskContext config;
    boolean readOnly;

    ImageView editUnique1Button;
    ImageView editUnique2Button;
    ProgressBar progressBar;

    public PropertyEditDialog(Context context, String title, TaskContext config, Workflow info, boolean readOnly) {
        super(context, title, config);

        this.uploadInfo = info;
        this.config = config;
        this.readOnly = readOnly;
        // Runs after the fields are assigned, because init and its click handlers read uploadInfo,
        // config and readOnly.
        init(context);
    }

    private void init(Context context) {
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.workflow_property, null);
        setBodyView(v);

        TextView propertyNameView = (TextView) v.findViewById(R.id.property_type_text);
        // This dereferences uploadInfo, so the workflow must be non-null. The null check further
        // down never sees a null here.
        propertyNameView.setText(uploadInfo.name);

        final TextView unique1View = (TextView) v.findViewById(R.id.property_type_unique1);
        // Written only when non-empty; otherwise the layout's own text stays.
        if (uploadInfo.properties != null && !AndroidUtils.isEmpty(uploadInfo.properties.description)) {
            unique1View.setText(uploadInfo.properties.description);
        }

        editUnique1Button = (ImageView) v.findViewById(R.id.iv_edit_unique1);
        editUnique1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the editor with the current description, or nothing when there are no
                // properties yet.
                String desc = null;
                if (uploadInfo.properties != null)
                    desc = uploadInfo.properties.description;

                final EditTextDialog dlg = new EditTextDialog(context, ResourceUtil.getString(StringResources.description), desc, config);
                dlg.setDefaultNegativeButton();
                dlg.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();

                        // Properties are created only once the user confirms, so cancelling leaves
                        // a null properties object untouched.
                        if (uploadInfo.properties == null)
                            uploadInfo.properties = new WorkflowProperty();

                        // The comparison is case-sensitive, so a case-only edit is kept and does
                        // set activityAttached.
                        if (!AndroidUtils.equalsIgnoreCaseNullable(uploadInfo.properties.description, dlg.getText()) || uploadInfo.properties.description != null && !uploadInfo.properties.description.equals(dlg.getText())) {
                            uploadInfo.properties.description = dlg.getText();
                            uploadInfo.activityAttached = true;
                        }

                        // Refreshed even when nothing changed, so the view always matches the
                        // stored value after confirmation.
                        unique1View.setText(uploadInfo.properties.description);
                    }
                });
                dlg.show();
            }
        });

        final TextView unique2View = (TextView) v.findViewById(R.id.property_type_unique2);
        if (uploadInfo.properties != null)
            unique2View.setText(uploadInfo.properties.getKeywordsText());
        editUnique2Button = (ImageView) v.findViewById(R.id.iv_edit_unique2);
        editUnique2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                List tags;
                // getKeywordList returns null when no keywords are stored, so an empty list is
                // used instead to keep tags.size() below safe.
                if (uploadInfo.properties == null || AndroidUtils.isEmpty(uploadInfo.properties.getKeywordsText()))
                    tags = new ArrayList();
                else
                    tags = uploadInfo.properties.getKeywordList();

                final WebTagCreateDialog dlg = new WebTagCreateDialog(context, tags, config);
                dlg.setDefaultNegativeButton();
                dlg.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();

                        List newTags = dlg.getTags();
                        // An edit counts as a change if the size differs or any old tag is missing
                        // from the new list. Order is ignored: old [a, b] and new [b, a] leave
                        // dirty false, and nothing is written.
                        boolean dirty = newTags.size() != tags.size();
                        if (!dirty) {
                            for (int i = 0; i < tags.size(); i++) {
                                if (!newTags.contains(tags.get(i))) {
                                    dirty = true;
                                    break;
                                }
                            }
                        }

                        if (dirty) {
                            if (uploadInfo.properties == null)
                                uploadInfo.properties = new WorkflowProperty();
                            // Stored as one colon-joined string, then shown as space-separated
                            // text.
                            uploadInfo.properties.setKeywordList(newTags);
                            uploadInfo.activityAttached = true;
                            unique2View.setText(uploadInfo.properties.getKeywordsText());

                        }
                    }
                });
                dlg.show();
            }
        });

        // The alternate-name row is hidden in read-only mode.
        v.findViewById(R.id.row_property_unique4).setVisibility(readOnly ? View.GONE : View.VISIBLE);
        TextView altNameView = (TextView) v.findViewById(R.id.property_type_unique4);
        // Falls back to the device model when no alternate name is stored.
        if (uploadInfo.properties != null && !AndroidUtils.isEmpty(uploadInfo.properties.altName))
            altNameView.setText(uploadInfo.properties.altName);
        else
            altNameView.setText(AndroidUtils.getDeviceModel());

        // The version row is shown only for a positive version.
        if (uploadInfo == null || uploadInfo.properties == null || uploadInfo.properties.version <= 0)
            v.findViewById(R.id.row_property_unique5).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.row_property_unique5).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.property_type_unique5)).setText(uploadInfo.properties.version + "");
        }

        // The user row is shown only for a non-empty user name.
        if (uploadInfo.properties == null || AndroidUtils.isEmpty(uploadInfo.properties.userName))
            v.findViewById(R.id.row_property_unique6).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.row_property_unique6).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.property_type_unique6)).setText(uploadInfo.properties.userName);
        }

        if (uploadInfo.properties == null)
            v.findViewById(R.id.row_property_unique7).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.row_property_unique7).setVisibility(View.VISIBLE);
            TextView reviewText = (TextView) v.findViewById(R.id.property_type_unique7);
            // A reviewState of 1 means published and 0 means under review; any other value is
            // shown as rejected. For example, state 2 with the reason "blurry" shows the rejected
            // text followed by " - blurry".
            if (uploadInfo.properties.reviewState == 1)
                reviewText.setText(ResourceUtil.getString(StringResources.upload_wf_published));
            else if (uploadInfo.properties.reviewState == 0)
                reviewText.setText(ResourceUtil.getString(StringResources.upload_wf_review));
            else {
                String text = ResourceUtil.getString(StringResources.upload_wf_rejected);
                if (!AndroidUtils.isEmpty(uploadInfo.properties.rejectReason)) {
                    text += " - " + uploadInfo.properties.rejectReason;
                }
                reviewText.setText(text);
            }
        }

        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        // The spinner starts hidden until showProgress(true) is called.
        AndroidUtils.setVisibilitySafe((progressBar),View.GONE);
    }

    /**
     * Shows or hides both edit buttons together.
     */
    public void setEditButtonsVisible(boolean vis){

        AndroidUtils.setVisibilitySafe(editUnique1Button,vis ? View.VISIBLE : View.GONE);
        AndroidUtils.setVisibilitySafe(editUnique2Button,vis ? View.VISIBLE : View.GONE);
    }

    public void showProgress(boolean show) {
        AndroidUtils.setVisibilitySafe(progressBar,show ? View.VISIBLE : View.GONE);
    }
}
