/*
 * Implements a search bar with a back button, a text field, a button that either clears or pastes,
 * a search button and a progress bar. Views are bound in onFinishInflate through initViews, which
 * calls initListeners and then optionally tints the icons and the text. User actions and every
 * text change go to a SearchBarCallback. Most listeners call it without a null check, so
 * setSearchBarCallback must be called before the user interacts or any text is set. After each
 * text change, updateClearButton decides whether the button beside the field clears text, offers
 * to paste a link from the clipboard, or is hidden.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.fooclasses.MenuImageView;

import app.util2.PathUtils2;
import app.util2.ResIds;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVSearchBarWidget extends LinearLayout {
   private FooEditText inputEditText = null;
   private View clearButton = null;
   private MenuImageView backButton = null;
   private ImageView clearIcon = null;
   private ProgressBar progressBar = null;
   private MenuImageView searchButtonView;
   private FVSearchBarWidget.SearchBarCallback callback;
   /**
    * Only records the last setSoftInputEnable value, for isSoftInputDisabled.
    */
   private boolean softInputEnabled = true;
   /**
    * A click deletes the current selection; the long-click listener below clears all the text.
    */
   private OnClickListener clearClickListener = new OnClickListener() {
      public void onClick(View v) {
         FVSearchBarWidget.this.inputEditText.deleteSelection();
      }
   };
   /**
    * Pastes the clipboard text and stores it under savedPastedUrl, so updateClearButton stops
    * offering that same text once the field is empty again. Empty clipboard text does nothing.
    */
   private OnClickListener pasteClickListener = new OnClickListener() {
      public void onClick(View v) {
         String text = AndroidUtils.getClipboardText();
         if (AndroidUtils.isEmpty(text)) {
            return;
         }

         AppSettings2.getInstance().setStringPref("savedPastedUrl", text);
         FVSearchBarWidget.this.setTitleBarInputText(text);
      }
   };
   private OnLongClickListener clearLongClickListener = new OnLongClickListener() {
      public boolean onLongClick(View v) {
         FVSearchBarWidget.this.clearText();
         return true;
      }
   };
   /**
    * Set only when tinting is enabled. LightingColorFilter multiplies each channel by the color
    * and then adds the color, so a black pixel (0) ends up as the color itself.
    */
   LightingColorFilter colorFilter;
   /**
    * Dispatches by view id; the back and search buttons share this listener.
    */
   private OnClickListener navClickListener = new OnClickListener() {
      public void onClick(View v) {
         if (v.getId() == R.id.title_bar_back) {
            FVSearchBarWidget.this.callback.onBackClick();
         } else if (v.getId() == R.id.title_bar_input_clean) {
            FVSearchBarWidget.this.inputEditText.deleteSelection();
         } else if (v.getId() == R.id.internal_search) {
            FVSearchBarWidget.this.callback.onSearch();
         }

      }
   };

   public FVSearchBarWidget(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   private void initViews() {
      this.inputEditText = (FooEditText)this.findViewById(R.id.title_bar_input);
      this.clearButton = this.findViewById(R.id.title_bar_input_clean);
      this.clearIcon = (ImageView)this.findViewById(R.id.title_bar_input_clean_icon);
      this.progressBar = (ProgressBar)this.findViewById(R.id.pb_progress);
      this.searchButtonView = (MenuImageView)this.findViewById(R.id.iv_search);
      // initListeners must run before the tint block, because initListeners is what assigns
      // backButton; in the reverse order backButton would still be null there.
      this.initListeners();
      // The tint block also looks up the range-setting and type-switch icons, so any layout used
      // with enable_filter_title_bar_icon set needs those ids.
      if (ResourceUtil.getBoolean2(ResIds.enable_filter_title_bar_icon)) {
         int color = ResourceUtil.getColor2(R.color.filter_title_bar_icon_color);
         this.colorFilter = new LightingColorFilter(color, color);
         this.backButton.setColorFilter(this.colorFilter);
         this.backButton.setDrawTextColor(color);
         this.clearIcon.setColorFilter(this.colorFilter);
         this.searchButtonView.setColorFilter(this.colorFilter);
         this.searchButtonView.setDrawTextColor(color);
         MenuImageView mSettingView = (MenuImageView)this.findViewById(R.id.iv_input_range_setting);
         mSettingView.setColorFilter(this.colorFilter);
         mSettingView.setDrawTextColor(color);
         MenuImageView iconTypeAll = (MenuImageView)this.findViewById(R.id.iv_input_type_switch);
         iconTypeAll.setColorFilter(this.colorFilter);
         iconTypeAll.setDrawTextColor(color);
         this.inputEditText.setTextColor(color);
      }

   }

   private void initListeners() {
      int id = R.id.title_bar_back;
      this.backButton = (MenuImageView)this.findViewById(id);
      this.backButton.setOnClickListener(this.navClickListener);
      this.backButton.setOnLongClickListener(new OnLongClickListener() {
         public boolean onLongClick(View v) {
            FVSearchBarWidget.this.callback.onBackLongClick();
            return true;
         }
      });
      this.findViewById(id).setOnClickListener(this.navClickListener);
      id = R.id.internal_search;
      this.findViewById(id).setOnClickListener(this.navClickListener);
      this.findViewById(id).setOnLongClickListener(new OnLongClickListener() {
         public boolean onLongClick(View v) {
            if (FVSearchBarWidget.this.callback != null) {
               FVSearchBarWidget.this.callback.onSearchLongClick();
            }

            return true;
         }
      });
      this.clearButton.setOnClickListener(this.clearClickListener);
      this.clearButton.setOnLongClickListener(this.clearLongClickListener);
      // The button starts hidden and appears only through updateClearButton.
      this.clearButton.setVisibility(View.GONE);
      this.inputEditText.addTextChangedListener(new TextWatcher() {
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

         }

         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

         }

         // updateClearButton runs before the callback hears of the change, so the button state is
         // already current when onInputChanged fires.
         public void afterTextChanged(Editable editable) {
            String text = FVSearchBarWidget.this.inputEditText.getText().toString();
            FVSearchBarWidget.this.updateClearButton();
            FVSearchBarWidget.this.callback.onInputChanged(text);
         }
      });
      this.inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // The IME search action, or any event carrying the Enter key code, triggers onSearch
            // and is consumed; other actions return false so the default handling continues.
            if (i != EditorInfo.IME_ACTION_SEARCH && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
               return false;
            } else {
               FVSearchBarWidget.this.callback.onSearch();
               return true;
            }
         }
      });
      this.inputEditText.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            FVSearchBarWidget.this.callback.onInputClick();
         }
      });
      this.inputEditText.setOnTouchListener(new OnTouchListener() {
         public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false keeps the EditText's own touch handling, so focus and the cursor
            // still work, and the click listener above can also call onInputClick for the same
            // tap.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
               FVSearchBarWidget.this.callback.onInputClick();
            }

            return false;
         }
      });
   }

   public void insertInputText(String text) {
      this.inputEditText.insertText(text);
   }

   /**
    * With allText false, only the selection is removed, the same as a tap on the clear button.
    */
   public void clearInput(boolean allText) {
      if (allText) {
         this.inputEditText.setText("");
      } else {
         this.inputEditText.deleteSelection();
      }

   }

   public void clearText() {
      this.inputEditText.setText("");
   }

   public void hideSoftInput() {
      InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService("input_method");
      // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
      imm.hideSoftInputFromWindow(this.inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
   }

   public MenuImageView getSearchButtonImageView() {
      return this.searchButtonView;
   }

   public String getTitleBarInputText() {
      return this.inputEditText.getText().toString();
   }

   public void selectAllInput() {
      this.inputEditText.selectAll();
   }

   public boolean isInputFocused() {
      return this.inputEditText.isFocused();
   }

   public boolean isSoftInputDisabled() {
      return !this.softInputEnabled;
   }

   public void showSoftInput2() {
      InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService("input_method");
      imm.showSoftInput(this.inputEditText, 0);
   }

   /**
    * Non-empty text shows the clear icon with its listeners. Empty text shows the paste icon only
    * when enable_address_bar_paste_button is on, the clipboard holds a URL or a domain, and that
    * text differs, ignoring case, from savedPastedUrl. Otherwise the listeners revert to clearing
    * and the button is hidden. Any exception stops the update and is ignored.
    */
   public void updateClearButton() {
      try {
         String text = this.inputEditText.getText().toString();
         if (text != null && text.length() != 0) {
            this.clearIcon.setImageResource(R.drawable.toolbar_clear);
            this.clearButton.setOnClickListener(this.clearClickListener);
            this.clearButton.setOnLongClickListener(this.clearLongClickListener);
            this.clearButton.setVisibility(View.VISIBLE);
         } else {
            boolean showPaste = false;
            if (AppSettings2.getInstance().getBoolean("enable_address_bar_paste_button", false)) {
               String url = AndroidUtils.getClipboardText();
               if (!PathUtils2.isUrl(url) && !PathUtils2.isDomain(url)) {
                  showPaste = false;
               } else {
                  showPaste = !AndroidUtils.equalsIgnoreCaseNullable(url, AppSettings2.getInstance().getStringPref("savedPastedUrl", ""));
               }
            }

            if (showPaste) {
               this.clearIcon.setImageResource(R.drawable.toolbar_paste);
               this.clearButton.setOnClickListener(this.pasteClickListener);
               // The paste state has no long-click action.
               this.clearButton.setOnLongClickListener((OnLongClickListener)null);
               this.clearButton.setVisibility(View.VISIBLE);
            } else {
               this.clearIcon.setImageResource(R.drawable.toolbar_clear);
               this.clearButton.setOnClickListener(this.clearClickListener);
               this.clearButton.setOnLongClickListener(this.clearLongClickListener);
               this.clearButton.setVisibility(View.GONE);
            }
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Views are bound here because the child views exist only after inflation, so the constructor
    * cannot look them up.
    */
   protected void onFinishInflate() {
      super.onFinishInflate();
      this.initViews();
   }

   /**
    * Sets the image of the back button.
    */
   public void setAccessBtnDrawable(int resid) {
      this.backButton.setImageResource(resid);
   }

   public void setBackBtnDrawable(Drawable drawable) {
      this.backButton.setImageDrawable(drawable);
   }

   public void setProgressVisible(boolean visible) {
      // INVISIBLE keeps the bar's space, so the layout does not shift when the bar toggles.
      this.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
   }

   public void setSearchBarCallback(FVSearchBarWidget.SearchBarCallback callback) {
      this.callback = callback;
   }

   public void setSoftInputEnable(boolean enable) {
      this.softInputEnabled = enable;
      // setShowSoftInputOnFocus stops the keyboard from opening when the field gains focus; the
      // field still accepts focus.
      this.inputEditText.setShowSoftInputOnFocus(enable);
   }

   /**
    * The null guard covers calls made before onFinishInflate. Setting the text fires the
    * TextWatcher, so onInputChanged runs before the caret moves to the end.
    */
   public void setTitleBarInputText(String text) {
      if (this.inputEditText != null) {
         this.inputEditText.setText(text);
         if (text != null) {
            this.inputEditText.setSelection(text.length());
         }

      }
   }

   /**
    * Receives the bar's user actions and text changes from the view listeners set up in
    * initListeners.
    */
   public interface SearchBarCallback {
      void onBackClick();

      void onBackLongClick();

      void onSearch();

      void onSearchLongClick();

      void onInputClick();

      void onInputChanged(String text);
   }
}
