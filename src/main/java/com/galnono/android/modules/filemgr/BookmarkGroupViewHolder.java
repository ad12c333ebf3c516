/*
 * Holds a bookmark group row's views: the file row views from FileViewHolder plus two operation
 * icons looked up by id.
 */
package com.galnono.android.modules.filemgr;

import android.view.View;
import android.widget.ImageView;
import com.galnono.android.galnono.fvvideoplayer.R;


public class BookmarkGroupViewHolder extends FileViewHolder {
    public ImageView opIcon1;
    public ImageView opIcon2;

    public BookmarkGroupViewHolder(View view) {
        super(view);
        opIcon1 = (ImageView) view.findViewById(R.id.item_op_icon1);
        opIcon2 = (ImageView) view.findViewById(R.id.item_op_icon2);
    }
}
