/*
 * A variant of ClipShapeAdapter for recording aspect ratio choices. It uses ids 0 to 3 from
 * getRatioList, and binding uses getRatioIconRes instead of shape icons. Click handling and the
 * last-item label come from the parent unchanged.
 */
package com.galnono.android.regionclip;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;


public class RecordRatioAdapter extends ClipShapeAdapter {
	
	public RecordRatioAdapter(Context context) {
		super(context);
	}
	
	public static List getRatioList() {
		ArrayList list = new ArrayList();
		list.add(0);
		list.add(1);
		list.add(2);
		list.add(3);
		return list;
	}
	
	/**
	 * Maps id 0 to proportion4, 1 to proportion3 and 2 to proportion2; any other id, including 3,
	 * falls back to proportion1.
	 */
	public static int getRatioIconRes(int position) {
		int res = R.drawable.screenrecorder_proportion1;
		if (position == 0) {
			res = R.drawable.screenrecorder_proportion4;
		} else if (position == 1) {
			res = R.drawable.screenrecorder_proportion3;
		} else if (position == 2) {
			res = R.drawable.screenrecorder_proportion2;
		}
		
		return res;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		int shapeId = (Integer)items.get(position);
		holder.imageView.setImageResource(getRatioIconRes(shapeId));
		// Stores the ratio id in the holder, so the selection listener receives that id.
		holder.position = shapeId;
		
		if (position == (getItemCount() - 1) && !TextUtils.isEmpty(drawText)) {
			holder.imageView.setDrawText(drawText);
		} else {
			holder.imageView.setDrawText("");
		}
	}
	
}
