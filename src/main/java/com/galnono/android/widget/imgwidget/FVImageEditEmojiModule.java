/*
 * Shows a horizontal strip of stickers and places the chosen one on a CropEditor as a
 * BitmapCopyShape. attach must run first: it stores the editor, fills emojiList with seventeen
 * built-in drawables followed by stored file-based entries, and creates the adapter that every
 * handler refreshes. A tap builds a shape through buildLayer, centred in the editor's display
 * rect, and adds it to the editor; a long press on a file entry offers to delete it. The add
 * button opens a file picker and builds shapes for the picked files on workHandler. Then, on
 * mainHandler, it adds them to the editor and, when the picker's flag is true, stores new paths in
 * the list.
 */
package com.galnono.android.widget.imgwidget;

import app.annotation.BaseShape;
import app.annotation.BitmapCopyShape;
import app.item.PictureFile;
import app.model.FloatWindowManager;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.talretro.StringIds;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.simpleorm.OrmEntity;

import image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import editor.CropEditor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVImageEditEmojiModule extends FrameLayout implements ImageEditPlugin{


    /**
     * Target length of the longer side of a placed shape: 64dp for built-in drawables and 128dp
     * for file images. buildLayer scales the other side to keep the aspect ratio.
     */
    private static final int RES_ICON_SIZE = ViewDimens.dpToPx(64);
    private static final int FILE_ICON_SIZE = ViewDimens.dpToPx(128);
    RecyclerView recyclerView;
    CropEditor editor;
    RecyclerView.Adapter adapter;

    public FVImageEditEmojiModule(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Tap handler shared by every tile; the tag is the EmojiData bound in onBindViewHolder. A file
     * entry whose file is gone only shows a toast. A null layer, meaning no bitmap could be
     * loaded, adds nothing.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EmojiData data = (EmojiData) v.getTag();
            if (data.resId == 0 && !(new File(data.iconPath).exists())) {
                ToastUtils.show(StringIds.file_no_exist, Toast.LENGTH_LONG);
                return;
            }

            BitmapCopyShape layer = buildLayer(data, data.resId == 0 ? FILE_ICON_SIZE : RES_ICON_SIZE);
            if (layer == null) return;

            editor.addObject(layer);
            editor.invalidateView();
        }
    };

    /**
     * Deletion is offered only for file entries (resId 0), so built-ins cannot be removed.
     * Returning true consumes the long press in every case, so the tap handler does not fire as
     * well.
     */
    private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final EmojiData data = (EmojiData) v.getTag();
            if (data != null && data.resId == 0) {
                final MessageDialog d = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_delete), ResourceUtil.getString(StringIds.delete_confirm), FloatWindowManager.getUICreatorOf(v));
                d.setDefaultNegativeButton();
                d.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed first, then the stored record is deleted and the
                        // entry is dropped from the list. Exceptions are swallowed: if delete()
                        // throws, the entry stays listed and the adapter is not refreshed.
                        try {
                            d.dismiss();
                            data.delete();
                            emojiList.remove(data);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) { }
                    }
                });
                d.show();
            }
            return true;
        }
    };

    /**
     * Builds a shape for one entry, or returns null when no bitmap can be obtained. The bitmap is
     * cached on the entry, so later taps on the same entry skip loading.
     */
    private BitmapCopyShape buildLayer(EmojiData d, int size) {
        Rect visibleRect = editor.getDisplayRect();
        int iconWidth, iconHeight;
        // The known dimensions are fitted into a size-by-size box with integer division. For
        // example, with size 128, a 400x200 image gives 128x64 and a 200x400 image gives 64x128.
        // If either dimension is 0, the result is a square.
        if(d.width != 0 && d.height != 0) {
            if (d.width > d.height) {
                iconWidth = size;
                iconHeight = size * d.height / d.width;
            } else {
                iconHeight = size;
                iconWidth = size * d.width / d.height;
            }
        } else {
            iconWidth = iconHeight = size;
        }
        Rect outRect = new Rect();
        // The icon is centred in the display rect. For example, a rect at (0,0) sized 1000x800
        // with a 128x64 icon gives left 436 and top 368.
        outRect.left = visibleRect.left + (visibleRect.width() - iconWidth) / 2;
        outRect.top = visibleRect.top + (visibleRect.height() - iconHeight) / 2;
        outRect.right = outRect.left + iconWidth;
        outRect.bottom = outRect.top + iconHeight;

        RectF r = new RectF();
        r.set(outRect);
        // The centred rect is mapped through the editor's matrix, then rounded back into the
        // integer bounds the shape receives.
        editor.getMatrix().mapRect(r);
        r.round(outRect);

        if (d.bmp == null) {
            // Drawable entries load the resource. File entries are decoded with twice the target
            // size as the size argument, then rotated by their EXIF rotation when it is not 0.
            if (d.resId > 0) {
                d.bmp = ResourceUtil.getBitmap(d.resId);
            } else {
                d.bmp = ImageUtils.decodeBitmap(d.iconPath, size * 2, false);
                int rotateDegree = ImageUtils.getExifRotation(d.iconPath);
                if (rotateDegree != 0)
                    d.bmp = ImageUtils.rotate(d.bmp, rotateDegree);
            }
        }

        if (d.bmp == null) return null;

        BitmapCopyShape layer = new BitmapCopyShape(editor, d.bmp, outRect);
        layer.setRotation(editor.getRotation());
        return layer;
    }

    /**
     * The picker callback hands its work to workHandler, where bitmaps are decoded and layers
     * built. Changes to the list, saving and adding shapes to the editor are posted on to
     * mainHandler.
     */
    private void setupAddButton() {
        ImageView iv = (ImageView) findViewById(R.id.add_new);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FooApp.WebWidgetHelper.createBrowser(new DataCallback() {
                    @Override
                    public void onData(Object flag, final Object files) {
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The callback's flag must be a Boolean and its data a
                                    // List<PictureFile>. A failed cast or any other error drops
                                    // the whole batch silently through the outer catch. A null or
                                    // empty list does nothing.
                                    boolean openAlbum = (Boolean) flag;
                                    List<PictureFile> uris = (List<PictureFile>) files;
                                    if (uris == null || uris.size() == 0) return;
                                    final ArrayList<BaseShape> shapes = new ArrayList<>();
                                    final ArrayList<EmojiData> kept = new ArrayList<>();
                                    for (int i = 0; i < uris.size(); i++) {
                                        try {
                                            PictureFile f = uris.get(i);
                                            EmojiData d = new EmojiData(f.getIdentifier(), 0);
                                            int[] size = f.getDimensions();
                                            // Dimensions are used only when at least two values
                                            // come back; otherwise buildLayer makes a square
                                            // shape.
                                            if(size != null && size.length > 1) {
                                                d.width = size[0];
                                                d.height = size[1];
                                            }
                                            BitmapCopyShape layer = buildLayer(d, FILE_ICON_SIZE);
                                            if (layer != null) {
                                                shapes.add(layer);
                                                // Picked files are remembered for the sticker strip
                                                // only when the flag is true.
                                                if (openAlbum) kept.add(d);
                                            }
                                        } catch (Throwable th) { }
                                    }
                                    // Shapes are added only after the whole loop. A file that
                                    // throws is skipped; the rest of the batch is kept.
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each kept entry is compared with the list by path,
                                            // ignoring case, and k reaches emojiList.size() only
                                            // when nothing matched. A new entry is inserted just
                                            // before the current last entry and then saved. If the
                                            // save fails, the entry still stays listed.
                                            if (openAlbum) {
                                                for (int j = 0; j < kept.size(); j++) {
                                                    EmojiData d = kept.get(j);
                                                    int k = 0;
                                                    for (k = 0; k < emojiList.size(); k++) {
                                                        EmojiData temp = emojiList.get(k);
                                                        if (d.iconPath.equalsIgnoreCase(temp.iconPath)) {
                                                            break;
                                                        }
                                                    }

                                                    if (k >= emojiList.size()) {
                                                        try {
                                                            emojiList.add(emojiList.size() - 1, d);
                                                            d.save();
                                                        } catch (Throwable th) { }
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                            }

                                            // Every shape is added first, and the editor is
                                            // redrawn once at the end.
                                            for (int i = 0; i < shapes.size(); i++) {
                                                editor.addObject(shapes.get(i));
                                            }
                                            editor.invalidateView();
                                        }
                                    });

                                } catch (Throwable th) { }
                            }
                        });

                    }
                }, true, false,FloatWindowManager.getUICreatorOf(v)).show();

            }
        });
    }


    /**
     * The item view is the ImageView itself, with no wrapper layout.
     */
    private class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public EmojiViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }
    /**
     * Backs the adapter: built-in drawable entries first, then stored file entries. The tap and
     * long-press handlers and the mainHandler part of the add flow change it.
     */
    ArrayList<EmojiData> emojiList = new ArrayList<>();
    @Override
    public boolean setActive(boolean active, Runnable onDone) {
        return true;
    }

    @Override
    public boolean onEditTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void attach(CropEditor editor) {
        // Every handler and buildLayer depend on this editor reference.
        this.editor = editor;
        recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(FooApp.context,LinearLayoutManager.HORIZONTAL,false));
        app.task.CancelChecker proj = null;
        // Loads the stored sticker records; the query is given only null arguments and a null
        // cancel checker. A null result leaves just the built-ins in the list.
        List<EmojiData> all = OrmEntity.query(EmojiData.class, false, null, null, null, null, null, null, proj);
        if(all != null) {
            for (int i = 0; i < all.size(); i++) {
                emojiList.add(all.get(i));
            }
        }

        // Each built-in is inserted at index 0, so they end up in reverse order of these calls:
        // pic_face_smile first, pic_face_star2 seventeenth, with stored entries after them.
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_star2));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_star));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_pass));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_vip));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_cry));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_eyes));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_ear));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_rabbit));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_cat));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_panda));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_pig));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_frog));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_done));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_heart));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_great));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_smile2));
        emojiList.add(0, new EmojiData(null, R.drawable.pic_face_smile));

        adapter = new RecyclerView.Adapter() {
            int itemSize = ViewDimens.dpToPx(36);
            int itemMargin = ViewDimens.dpToPx(6);

            @Override
            public int getItemCount() {
                return emojiList.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final EmojiData data = emojiList.get(position);
                final EmojiViewHolder emojiHolder = (EmojiViewHolder) holder;
                // Holders are recycled, so the scale type is reapplied on each bind: CENTER_INSIDE
                // for a toolbar_new entry, FIT_CENTER otherwise. The check skips the call when the
                // scale type already matches.
                if (data.resId == R.drawable.toolbar_new) {
                    if (emojiHolder.imageView.getScaleType() != ImageView.ScaleType.CENTER_INSIDE) {
                        emojiHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                } else {
                    if (emojiHolder.imageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                        emojiHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }

                // Any nonzero resId shows the drawable; file entries are loaded through
                // ImageLoader.
                if (data.resId != 0) {
                    emojiHolder.imageView.setImageResource(data.resId);
                } else {
                    ImageLoader.displayImageWithOptions(data.iconPath, emojiHolder.imageView, ImageLoader.getDisplayOptions());
                }

                // Both listeners read the entry back from this tag.
                emojiHolder.imageView.setTag(data);
                emojiHolder.imageView.setOnClickListener(onItemClickListener);
                emojiHolder.imageView.setOnLongClickListener(onItemLongClickListener);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView iv = new ImageView(FooApp.context);
                // Tiles are 36dp squares with a 6dp margin on each side. The margins are set on
                // the same params object after it is attached, so they still take effect.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setLayoutParams(lp);
                lp.topMargin = itemMargin;
                lp.bottomMargin = itemMargin;
                lp.leftMargin = itemMargin;
                lp.rightMargin = itemMargin;
                return new EmojiViewHolder(iv);
            }
        };
        recyclerView.setAdapter(adapter);

        setupAddButton();
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onDrawContent(Canvas canvas) {

    }

    @Override
    public void onDrawOver(Canvas canvas) {

    }
}
