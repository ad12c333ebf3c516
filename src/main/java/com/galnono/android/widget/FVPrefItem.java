/*
 * Builds a settings row with an optional round icon, a title, an optional description, an optional
 * switch and an optional right-hand icon. Each constructor stores the title, the description and
 * the flags, then calls initViews. initViews picks one of four layouts, inflates it into this
 * frame and binds the child views, which the public setters then change directly. The switch
 * forwards changes to whichever listener is stored when the change happens, so setSwitchEnabled
 * and setOnCheckedChangeListener can be called in either order. The description setters need a
 * description view, which exists only when the row was built with a non-empty description or was
 * given one through setViews.
 */
package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.galnono.android.fooclasses.CircleImageView;

import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVPrefItem extends FrameLayout {
   private CircleImageView iconView;
   private TextView descView;
   private TextView titleView;
   private CompoundButton switchView;
   private ImageView rightIconView;
   private boolean switchEnabled = false;
   private boolean rightIconEnabled = false;
   private CompoundButton.OnCheckedChangeListener checkedChangeListener;
   private String title = null;
   private String desc = null;
   private int iconResId = 0;
   private int iconBgColor = 0;
   /**
    * Becomes false when initViews falls back to the v19 layouts.
    */
   private boolean modernLayout = true;

   /**
    * Builds a row with no title or description, so initViews inflates the single-line layout and,
    * because iconResId is 0, hides the icon.
    */
   public FVPrefItem(Context context) {
      this(context, (String)null, (String)null);
   }

   public FVPrefItem(Context context, String title, String desc) {
      super(context);
      this.title = title;
      this.desc = desc;
      this.initViews();
   }

   /**
    * Reads the row setup from XML attributes. The switch and the right icon default to off, and
    * the icon id and background color default to 0, which initViews treats as no icon and no theme
    * background.
    */
   public FVPrefItem(Context context, AttributeSet attrs) {
      super(context, attrs);
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FVPrefItem);
      this.switchEnabled = ta.getBoolean(R.styleable.FVPrefItem_fvSwitchEnable, false);
      this.rightIconEnabled = ta.getBoolean(R.styleable.FVPrefItem_fvRightIconEnable, false);
      this.title = ta.getString(R.styleable.FVPrefItem_fvPrefTitle);
      this.desc = ta.getString(R.styleable.FVPrefItem_fvPrefDesc);
      this.iconResId = ta.getResourceId(R.styleable.FVPrefItem_fvIcon, 0);
      this.iconBgColor = ta.getColor(R.styleable.FVPrefItem_fvIconBk, 0);
      // The TypedArray can be recycled before initViews because every value it holds has already
      // been copied into fields.
      ta.recycle();
      this.initViews();
   }

   private void initViews() {
      boolean isEmptyDesc = TextUtils.isEmpty(this.desc);
      int LASound;
      // API 21 or later, on a device where DeviceUtils.isSmartisan() is false, gets the regular
      // layouts, and anything else gets the v19 ones. Within each pair, a null or empty
      // description selects the single-line variant; for example, API 19 with the description
      // "Cache" inflates widget_fv_pref_item_v19.
      if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP && !DeviceUtils.isSmartisan()) {
         LASound = isEmptyDesc ? R.layout.widget_fv_pref_item_single : R.layout.widget_fv_pref_item;
      } else {
         this.modernLayout = false;
         LASound = isEmptyDesc ? R.layout.widget_fv_pref_item_single_v19 : R.layout.widget_fv_pref_item_v19;
      }

      View v = ThemeLayoutInflater.from(this.getContext()).inflate(LASound, this);
      this.iconView = (CircleImageView)v.findViewById(R.id.img_setting_item_icon);
      this.iconView.setEnableThemeBitmapBg(true);
      this.titleView = (TextView)v.findViewById(R.id.tv_setting_item_title);
      // Title alignment follows the global LocaleUtils.isRtl flag at build time, not the view's
      // own layout direction.
      if (LocaleUtils.isRtl) {
         this.titleView.setGravity(Gravity.RIGHT);
      } else {
         this.titleView.setGravity(Gravity.LEFT);
      }

      this.setTitleText(this.title);
      this.switchView = (CompoundButton)v.findViewById(R.id.cb_setting_item_switch);
      this.setSwitchEnabled(this.switchEnabled);
      // Only the two-line layouts bind descView; for an empty description it stays null unless
      // setViews supplies one.
      if (!isEmptyDesc) {
         this.descView = (TextView)v.findViewById(R.id.tv_setting_item_desc);
         if (this.desc != null) {
            this.setDescText(this.desc);
         }
      }

      // An id of 0 hides the icon, an id with background color 0 shows the plain resource, and an
      // id with a nonzero color shows the drawable with that color as its theme background. A
      // transparent color value of 0 therefore counts as no background.
      if (this.iconResId == 0) {
         this.iconView.setVisibility(View.GONE);
      } else if (this.iconBgColor == 0) {
         this.iconView.setImageResource(this.iconResId);
      } else {
         this.iconView.setImageDrawable(ResourceUtil.getDrawable(this.iconResId));
         this.iconView.setBgByTheme(true, this.iconBgColor);
      }

      this.rightIconView = (ImageView)v.findViewById(R.id.img_setting_item_right_icon);
      // 0 and 8 are the values of View.VISIBLE and View.GONE.
      AndroidUtils.setVisibilitySafe(this.rightIconView, this.rightIconEnabled ? 0 : 8);
   }

   public void setChecked(boolean checked) {
      this.switchView.setChecked(checked);
   }

   public void setSwitchEnabled(boolean enable) {
      this.switchEnabled = enable;
      if (enable) {
         this.switchView.setVisibility(View.VISIBLE);
         // The inner listener reads checkedChangeListener when the callback fires, so a listener
         // set later still receives changes, and a null listener means changes are ignored.
         // CompoundButton also fires it when a setChecked call changes the state.
         this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (FVPrefItem.this.checkedChangeListener != null) {
                  FVPrefItem.this.checkedChangeListener.onCheckedChanged(buttonView, isChecked);
               }

            }
         });
      } else {
         // Hiding the switch leaves in place any forwarding listener installed by an earlier
         // enable.
         this.switchView.setVisibility(View.GONE);
      }

   }

   public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
      this.checkedChangeListener = checkedChangeListener;
   }

   public void setRightIconClickListener(OnClickListener listener) {
      if (this.rightIconView != null) {
         this.rightIconView.setOnClickListener(listener);
      }

   }

   /**
    * Assumes the first child of the inflated layout is a LinearLayout. Only the left padding
    * becomes 0; top, right and bottom are kept.
    */
   public void removeLeftPadding() {
      LinearLayout itemView = (LinearLayout)this.getChildAt(0);
      itemView.setPadding(0, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
   }

   /**
    * Reports the switch state even while setSwitchEnabled(false) keeps the switch hidden.
    */
   public boolean isChecked() {
      return this.switchView.isChecked();
   }

   public void setIcon(int id) {
      // The theme background is turned off first so a color from an earlier setIconDrawable call
      // or from XML does not show behind the new resource.
      this.iconView.setBgByTheme(false, 0);
      if (id == 0) {
         this.iconView.setVisibility(View.GONE);
      } else {
         this.iconView.setVisibility(View.VISIBLE);
         this.iconView.setBackgroundColor(0);
         this.iconView.setImageResource(id);
         this.iconView.setVisibility(View.VISIBLE);
      }

   }

   public void setIconDrawable(Drawable d, int bgColor) {
      this.setIconDrawableWithCorner(d, bgColor, (Bitmap)null);
   }

   /**
    * Turns the theme background on with bgColor and passes the corner bitmap to
    * setRightCornerImage; setIconDrawable passes null for the corner.
    */
   public void setIconDrawableWithCorner(Drawable d, int bgColor, Bitmap corner) {
      this.iconView.setVisibility(View.VISIBLE);
      this.iconView.setBgByTheme(true, bgColor);
      this.iconView.setImageDrawable(d);
      this.iconView.setRightCornerImage(corner);
   }

   /**
    * A null bitmap hides the icon; otherwise both the theme background and the plain background
    * are cleared before the bitmap is set.
    */
   public void setIcon(Bitmap icon) {
      if (icon == null) {
         this.iconView.setVisibility(View.GONE);
      } else {
         this.iconView.setVisibility(View.VISIBLE);
         this.iconView.setBgByTheme(false, 0);
         this.iconView.setBackgroundColor(0);
         this.iconView.setImageBitmap(icon);
         this.iconView.setVisibility(View.VISIBLE);
      }

   }

   public void setIconBackgroundColor(int color) {
      this.iconView.setBackgroundColor(color);
   }

   public void setTitleTextColor(@ColorInt int color) {
      this.titleView.setTextColor(color);
   }

   public void setTitleText(String text) {
      this.titleView.setText(text);
   }

   /**
    * A null title leaves the TextView empty, so this returns "" rather than null.
    */
   public String getTitleText() {
      return this.titleView.getText().toString();
   }

   /**
    * descView is null on single-line rows unless setViews has replaced it.
    */
   public void setDescText(CharSequence desc) {
      this.descView.setText(desc);
   }

   /**
    * Replaces the views that the description and icon setters act on; these views need not be
    * children of this row.
    */
   public void setViews(TextView descView, CircleImageView iconView) {
      this.descView = descView;
      this.iconView = iconView;
   }

   public void setDescTextColor(@ColorInt int color) {
      this.descView.setTextColor(color);
   }

   /**
    * Unlike the other description setters, this one tolerates a null descView.
    */
   public void setDescTextVisibility(int visibility) {
      if (this.descView != null) {
         this.descView.setVisibility(visibility);
      }

   }

   /**
    * A disabled row is drawn at 40% opacity and its switch is disabled too; the null check covers
    * calls made before initViews has bound the switch.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      this.setAlpha(enabled ? 1.0F : 0.4F);
      if (this.switchView != null) {
         this.switchView.setEnabled(enabled);
      }

   }

   public CompoundButton getSwitchView() {
      return this.switchView;
   }
}
