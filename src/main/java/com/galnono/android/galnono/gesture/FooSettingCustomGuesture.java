package com.galnono.android.galnono.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FooGestureSetting;
import com.galnono.android.ui.itemdecoration.DividerItemDecoration;

import app.config.GestureConfig;

import app.theme.ThemeLayoutInflater;

import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import app.gesture.GestureEditDialog;
import app.gesture.GestureLib;

import app.model.FloatWindowManager;
import app.model.TaskContext;

/**
 * Settings page listing the user-defined gestures of one gestureType, with add, edit and delete.
 */
public class FooSettingCustomGuesture extends FooInternalUI {
    static class GestureViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public GestureViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * Rows follow the GestureLib user gestures by position, and getUserIdAt maps each position to
     * a gesture id.
     */
    public class GestureAdapter extends RecyclerView.Adapter<GestureViewHolder> {

        @Override
        public void onBindViewHolder(GestureViewHolder holder, final int position) {
            try {

                TextView actionName = holder.view.findViewById(R.id.gesture_setting_action_name);
                ImageView itemDelete = holder.view.findViewById(R.id.gesture_setting_item_delete);
                ImageView itemEdit = holder.view.findViewById(R.id.gesture_setting_item_edit);
                ImageView itemIcon = holder.view.findViewById(R.id.gesture_setting_item_icon);
                ImageView itemIconMirror = holder.view.findViewById(R.id.mirror_gesture_setting_item_icon);
                CircleImageView actionIcon = holder.view.findViewById(R.id.gesture_setting_action_icon);

                final int gesturePos = position;
                final int gestureId = GestureLib.forType(gestureType).getUserIdAt(gesturePos);
                // The delete listener is attached before the config lookup, so it is wired even
                // when the rest of the row cannot be filled.
                itemDelete.setOnClickListener(view -> {
                    final MessageDialog dlg = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.delete_confirm), FloatWindowManager.getUICreatorOf(FooSettingCustomGuesture.this));
                    dlg.setDefaultNegativeButton();
                    dlg.setPositiveButton(R.string.button_confirm, view1 -> {
                        // The config item is removed only after the library delete succeeds. On
                        // failure the row stays and a toast is shown.
                        if (GestureLib.forType(gestureType).removeGesture(gestureId)) {
                            GestureConfig.removeItem(gestureId);

                            GalnoNoMainUI.getInstance().sendKeyValue("iconGestureSetting", null);
                            FooSettingCustomGuesture.this.adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                        }
                        dlg.dismiss();
                    });

                    dlg.show();

                });

                final GestureConfig.GestureItem ri = GestureConfig.findItem(gestureId);
                if (ri == null) {
                    LogUtil.logErrorForce("FooSettingCustomGuesture", "failed to get gesture pos " + gesturePos + ", gestureId " + gestureId);
                    return;
                }
                FooGestureSetting.fillGestureInfo(ri);

                itemEdit.setOnClickListener(view -> FooSettingCustomGuesture.this.showGestureDialog(FloatWindowManager.getUICreatorOf(FooSettingCustomGuesture.this), ri));

                actionName.setText(ri.tag);
                actionIcon.setImageDrawable(ri.icon);

                // An iconSize of 0 selects the themed background without a size.
                if (ri.iconSize != 0)
                    actionIcon.setBgByTheme(true, ri.iconSize);
                else
                    actionIcon.setBgByTheme(false, 0);
                if (ri.iconBitmap != null) {
                    actionIcon.setRightCornerImage(ri.iconBitmap);
                }

                // Type 1 passes true to the renderer. The mirror icon is a horizontal flip of this
                // bitmap, not a render of the secondary gesture.
                Bitmap bmp = GestureLib.renderGestureIcon(GestureLib.forType(gestureType).getGestureById(gestureId), gestureType == 1);
                itemIcon.setImageBitmap(bmp);
                Gesture mirrorGesture = GestureLib.forType(gestureType).getSecondaryGesture(gestureId);
                if (mirrorGesture != null) {
                    itemIconMirror.setImageBitmap(ImageUtils.flip(bmp, 1));
                    itemIconMirror.setVisibility(View.VISIBLE);
                } else {
                    itemIconMirror.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public GestureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout params are set here to fill the row width.
            LinearLayout v = (LinearLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.gesture_setting_item,
                    null);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            return new GestureViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return GestureLib.forType(gestureType).getUserCount();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an item's id shifts when an earlier item is deleted.
            return position;
        }

    }

    private RecyclerView listView = null;
    private GestureAdapter adapter = null;
    private boolean initialized = false;
    public int gestureType = 2;

    public FooSettingCustomGuesture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs at most once per view.
     */
    private void initViews() {
        if (initialized)
            return;
        initialized = true;

        setOnClickListener(null);

        TextView textV = findViewById(R.id.title_text);
        textV.setText(ResourceUtil.getString(R.string.customize) + StoragePaths.separator
                + ResourceUtil.getString(R.string.custom_gesture));

        adapter = new GestureAdapter();
        listView = findViewById(R.id.foo_setting_custom_gesture_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(1
                , 1, ResourceUtil.getColor2(R.color.item_divider)).setMargins(0, 0, 0, 0);
        listView.addItemDecoration(dividerItemDecoration);
        listView.setAdapter(adapter);

        findViewById(R.id.title_bar_back).setOnClickListener(v -> dismiss());

        findViewById(R.id.title_bar_add).setOnClickListener(v -> FooSettingCustomGuesture.this.showGestureDialog(FloatWindowManager.getUICreatorOf(FooSettingCustomGuesture.this), null));
    }

    /**
     * An id of 0 means the input was not accepted, and only a message is shown. Otherwise both
     * stored strokes for id are drawn next to the action that owns conflictId. Errors are
     * swallowed, and listener then never fires.
     */
    public static void showConflictDialog(Context context, int gestureType, int id, int conflictId, final DismissListener2 listener, TaskContext tc) {
        try {
            if (id == 0) {
                MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.input_gesture_error_1), tc);
                dialog.setPositiveButton(R.string.button_confirm, v -> dialog.dismiss());
                dialog.setDismissListener(listener);
                dialog.show();
            } else {
                StandardDialog dlg = new StandardDialog(context, ResourceUtil.getString(R.string.title_failed), tc);
                View v = ThemeLayoutInflater.from(context).inflate(R.layout.gesture_conflict_dlg_content, null);
                dlg.setBodyView(v);

                ImageView preIcon = v.findViewById(R.id.gesture_setting_item_icon);
                ImageView mirror_preIcon = v.findViewById(R.id.mirror_gesture_setting_item_icon);

                CircleImageView actionIcon = v.findViewById(R.id.gesture_setting_action_icon);
                TextView actionTxt = v.findViewById(R.id.gesture_setting_action_name);

                Gesture g = GestureLib.forType(gestureType).getPrimaryGesture(id);
                Gesture mirrorGesture = GestureLib.forType(gestureType).getSecondaryGesture(id);
                GestureConfig.GestureItem ri = GestureConfig.findItem(conflictId);
                FooGestureSetting.fillGestureInfo(ri);

                if (g != null) {
                    // Draws a 100 x 100 dp bitmap with stroke width 4 in opaque red.
                    Bitmap bmp = GestureLib.renderGesture(g, ViewDimens.dpToPx(100), ViewDimens.dpToPx(100), 4, 0xFFFF0000, gestureType == 1);
                    preIcon.setImageBitmap(bmp);
                }

                if (mirrorGesture != null) {
                    mirror_preIcon.setVisibility(View.VISIBLE);
                    Bitmap bmp = GestureLib.renderGesture(mirrorGesture, ViewDimens.dpToPx(100), ViewDimens.dpToPx(100), 4, 0xFFFF0000, gestureType == 1);
                    mirror_preIcon.setImageBitmap(bmp);
                }

                // Action details are filled only when conflictId maps to a config item.
                if (ri != null) {
                    actionTxt.setText(ri.tag);
                    actionIcon.setImageDrawable(ri.icon);
                    if (ri.iconSize != 0)
                        actionIcon.setBgByTheme(true, ri.iconSize);
                    else
                        actionIcon.setBgByTheme(false, 0);
                }

                dlg.setPositiveButton(R.string.button_confirm, v1 -> dlg.dismiss());
                dlg.setDismissListener(listener);
                dlg.show();

            }
        } catch (Exception e) {

        }
    }

    /**
     * ri is null when adding a gesture and holds the existing item when editing one.
     */
    private void showGestureDialog(TaskContext tc, final GestureConfig.GestureItem ri) {
        final GestureEditDialog dialog = new GestureEditDialog(context, ResourceUtil.getString(R.string.custom_gesture), tc, ri, gestureType);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, v -> {
            final GestureConfig.GestureItem ri1 = dialog.getGestureRecord();
            Gesture g = dialog.getGesture();
            // An empty record, or a gesture with no strokes, is refused before any recognition
            // runs.
            if (ri1 == null || g == null || g.getStrokesCount() == 0) {
                ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                return;
            }
            Gesture mirrorG = dialog.getMirroredGesture();


            // A result of 0 is refused. A positive result passes only when normalizeId maps it to
            // this record's id, for example editing item 5 and matching item 5 itself. Negative
            // results pass.
            int tmpGid = GestureLib.forType(gestureType).recognizeId(g, true);
            int tmpId = GestureLib.forType(gestureType).normalizeId(tmpGid);
            if (tmpGid == 0 || (tmpGid > 0 && tmpId != ri1.id)) {
                // invalid input, or gesture already used by another action
                FooSettingCustomGuesture.showConflictDialog(context, gestureType, tmpGid, tmpId, () -> dialog.clearGesture(), tc);
                return;
            }

            // The mirror stroke gets the same check, so neither stroke may collide with another
            // action.
            if (mirrorG != null) {
                int tmpGid1 = GestureLib.forType(gestureType).recognizeId(mirrorG, true);
                int tmpId1 = GestureLib.forType(gestureType).normalizeId(tmpGid1);
                if (tmpGid1 == 0 || (tmpGid1 > 0 && tmpId1 != ri1.id)) {
                    // invalid input, or gesture already used by another action
                    FooSettingCustomGuesture.showConflictDialog(context, gestureType, tmpGid1, tmpId1, () -> dialog.clearGesture(), tc);
                    return;
                }
            }

            // Only type 1 remembers whether a mirror was added.
            if (gestureType == 1) {
                AppSettings2.getInstance().setBooleanPref("addMirrorGesture", mirrorG != null);
            }
            // A positive id marks an existing entry to update. Otherwise the gesture is added, and
            // its new id, which must be positive, is stored in the record.
            if (ri1.id > 0) {
                GestureLib.forType(gestureType).updateGesture(ri.id, g, mirrorG);
            } else {
                int newGId = GestureLib.forType(gestureType).addGesture(g, mirrorG);
                if (newGId <= 0) {
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                    return;
                }
                ri1.id = newGId;
            }
            // The config is written only once the library holds the gesture, so a failed add
            // leaves no orphan item.
            GestureConfig.updateItem(ri1);
            FooSettingCustomGuesture.this.adapter.notifyDataSetChanged();
            // The main UI is told to refresh its gesture icon after every save, as it is after a
            // delete.
            GalnoNoMainUI.getInstance().sendKeyValue("iconGestureSetting", null);
            FooApp.actionHandler.performAction(86);

            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }
}
