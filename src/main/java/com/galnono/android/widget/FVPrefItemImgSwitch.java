/*
 * Builds a settings row that shows its on/off state with two views instead of a CompoundButton.
 * The constructor reads the title, the description and the icon from the FVPrefItem styleable,
 * then initViews inflates a single fixed layout and binds the views. The checked state lives only
 * in the visibility of the on view: setChecked swaps the two views and isChecked reads the on view
 * back, so there is no separate flag to keep in sync. The padding helpers act on the inner
 * v_setting_item view, not on this frame.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.theme.ThemeLayoutInflater;
import app.util2.LocaleUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVPrefItemImgSwitch extends FrameLayout {
   private String title = null;
   private String desc = null;
   private int iconResId = 0;
   private ImageView iconView;
   /**
    * Public so callers can reach the description view directly; it is bound even when the
    * description container is hidden.
    */
   public TextView descView;
   private TextView titleView;
   private View switchOnView;
   private View switchOffView;
   private ImageView warningIconView;

   public FVPrefItemImgSwitch(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Only the title, description and icon are read; the switch, right-icon and icon-background
      // attributes of the same styleable are ignored here.
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FVPrefItem);
      this.title = ta.getString(R.styleable.FVPrefItem_fvPrefTitle);
      this.desc = ta.getString(R.styleable.FVPrefItem_fvPrefDesc);
      this.iconResId = ta.getResourceId(R.styleable.FVPrefItem_fvIcon, 0);
      ta.recycle();
      this.initViews();
   }

   private void initViews() {
      View v = ThemeLayoutInflater.from(this.getContext()).inflate(R.layout.widget_fv_pref_item_img_switch, this);
      this.iconView = (ImageView)v.findViewById(R.id.img_setting_item_icon);
      this.titleView = (TextView)v.findViewById(R.id.tv_setting_item_title);
      this.warningIconView = (ImageView)v.findViewById(R.id.iv_warning);
      if (LocaleUtils.isRtl) {
         this.titleView.setGravity(Gravity.RIGHT);
      } else {
         this.titleView.setGravity(Gravity.LEFT);
      }

      this.setTitleText(this.title);
      this.switchOnView = v.findViewById(R.id.v_switch_on);
      this.switchOffView = v.findViewById(R.id.v_switch_off);
      this.descView = (TextView)v.findViewById(R.id.tv_setting_item_desc);
      // Only null hides the description block, so an empty string keeps it visible with no text,
      // unlike FVPrefItem, which checks for empty. Hiding targets the container
      // v_setting_item_desc, so a later setDescText fills in text that stays out of sight.
      if (this.desc != null) {
         this.setDescText(this.desc);
      } else {
         v.findViewById(R.id.v_setting_item_desc).setVisibility(View.GONE);
      }

      if (this.iconResId == 0) {
         this.iconView.setVisibility(View.GONE);
      } else {
         this.iconView.setImageResource(this.iconResId);
      }

   }

   public void setChecked(boolean checked) {
      this.switchOnView.setVisibility(checked ? View.VISIBLE : View.GONE);
      this.switchOffView.setVisibility(checked ? View.GONE : View.VISIBLE);
   }

   /**
    * Before any setChecked call, this reports whatever visibility the inflated layout gave the on
    * view.
    */
   public boolean isChecked() {
      return this.switchOnView.getVisibility() == View.VISIBLE;
   }

   public void setIcon(int id) {
      if (id == 0) {
         this.iconView.setVisibility(View.GONE);
      } else {
         this.iconView.setVisibility(View.VISIBLE);
         // Clearing the plain background keeps a color from setIconBackgroundColor from staying
         // behind the new image.
         this.iconView.setBackgroundColor(0);
         this.iconView.setImageResource(id);
         this.iconView.setVisibility(View.VISIBLE);
      }

   }

   public void setIcon(Bitmap icon) {
      if (icon == null) {
         this.iconView.setVisibility(View.GONE);
      } else {
         this.iconView.setVisibility(View.VISIBLE);
         this.iconView.setBackgroundColor(0);
         this.iconView.setImageBitmap(icon);
         this.iconView.setVisibility(View.VISIBLE);
      }

   }

   public void setIconBackgroundColor(int color) {
      this.iconView.setBackgroundColor(color);
   }

   public void setTitleText(String text) {
      this.titleView.setText(text);
   }

   public void setDescText(String desc) {
      this.descView.setText(desc);
   }

   public void setDescTextColor(int color) {
      this.descView.setTextColor(color);
   }

   /**
    * Top and bottom padding are kept; for example, setHorizontalPadding(16, 8) on padding (4, 4,
    * 4, 4) gives (16, 4, 8, 4).
    */
   public void setHorizontalPadding(int left, int right) {
      View view = this.findViewById(R.id.v_setting_item);
      view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
   }

   public void setVerticalPadding(int top, int bottom) {
      View view = this.findViewById(R.id.v_setting_item);
      view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
   }

   /**
    * Returns the padding in left, top, right, bottom order, the same order setPadding takes.
    */
   public int[] getInternalPadding() {
      int[] s = new int[4];
      View view = this.findViewById(R.id.v_setting_item);
      s[0] = view.getPaddingLeft();
      s[1] = view.getPaddingTop();
      s[2] = view.getPaddingRight();
      s[3] = view.getPaddingBottom();
      return s;
   }

   public void setWarningIconVisible(boolean v) {
      this.warningIconView.setVisibility(v ? View.VISIBLE : View.GONE);
   }
}
