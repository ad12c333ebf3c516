/*
 * Hosts a text file viewer and editor: an FVTxtWidget with a normal title bar, an edit title bar,
 * and a title container that can auto-hide. initViews must run once before loadFile, the lifecycle
 * methods or back handling, because those methods use the fields it looks up. In read-only mode,
 * tapping the text shows the toolbar and posts hideToolbarRunnable on FooApp.mainHandler 2000 ms
 * later; each path cancels the pending post before rescheduling it. The menu's Edit item swaps in
 * the edit bar. Save results come back as Integer codes: 0, 1 or anything else. They are run on
 * the main thread, and code 1 leads to confirmSaveCharset, which retries the save with the same
 * callback. The shared state includes the editing flag (search input mode), iconHideOption and
 * textSizeBar.
 */
package com.galnono.android.modules.txtviewer;

import app.model.FloatWindowManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.PluginView;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EncodingPicker;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.AppSettings2;
import com.galnono.android.theme.nightmode.NightModeHelper;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.SeekBarBubble;
import com.galnono.android.widget.textwidget.FVTxtWidget;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.FilePropertyDialog;
import app.talretro.HomeConstants;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.ListPopup;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;
import app.view.ToggleState;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVTxtViewerUI extends FrameLayout {
	public FVTxtViewerUI(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	FVTxtWidget txtWidget;
	FVActionBarWidget titleBar;
	LinearLayout editTitleBar;
	FrameLayout titleContainer;
	View titleSepLine;
	TextView fileNameView;
	ImageView crlfButton;
	ImageView saveButton;
	ExitListener exitListener;
	private SeekBarBubble textSizeBar;

	/**
	 * Takes only -1 and 0 here: showing the toolbar by a tap sets it to 0, and
	 * hideToolbar/showToolbar reset it to -1; each change also calls closeDrawer.
	 */
	private int iconHideOption = -1;

	/**
	 * A single shared instance, so removeCallbacks can cancel the pending auto-hide before a new
	 * one is posted.
	 */
	private Runnable hideToolbarRunnable = new Runnable() {
		@Override
		public void run() {
			hideToolbar();
		}
	};

	/**
	 * Returns null until initViews has found the widget.
	 */
	public String getCurrentPath() {
		return txtWidget != null ? txtWidget.getFilePath() : null;
	}

	/**
	 * Acts as a toolbar toggle only when the edit bar is not visible, search input is not active
	 * and the widget is read-only. Showing the toolbar schedules a hide 2000 ms later, and a
	 * second tap hides it at once.
	 */
	View.OnClickListener widgetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (editTitleBar.getVisibility() != View.VISIBLE && !editing) {
				if (txtWidget.isReadOnly()) {
					FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);

					if (titleContainer.getVisibility() != View.VISIBLE) {
						titleContainer.setVisibility(View.VISIBLE);
						titleSepLine.setVisibility(View.VISIBLE);
						if (iconHideOption != 0) {
							iconHideOption = 0;
							FooApp.WebWidgetHelper.closeDrawer();
						}
						FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
						FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(true);
					} else {
						hideToolbar();
					}
				}
				return;
			}

			// In edit or search mode, a tap keeps the relevant bar visible instead of toggling it.
			if (editTitleBar.getVisibility() == View.VISIBLE) {
				AndroidUtils.setVisibilitySafe(editTitleBar, View.VISIBLE);
			}
			if (editing) {
				AndroidUtils.setVisibilitySafe(titleContainer, View.VISIBLE);
			}
		}
	};

	public int getIconHideOption() {
		return iconHideOption;
	}

	public FVActionBarWidget getTitleBar() {
		return titleBar;
	}

	public void setOnExitListener(ExitListener exitListener) {
		this.exitListener = exitListener;
	}

	/**
	 * Makes initViews idempotent; a second call returns before any listener is registered twice.
	 */
	boolean initialized = false;
	public void initViews() {
		if (initialized)
			return;
		initialized = true;
		
		txtWidget = (FVTxtWidget)findViewById(R.id.txt_viewer_widget);
		txtWidget.init();
		
		titleBar = (FVActionBarWidget) findViewById(R.id.title_bar);
		titleBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(StringIds.sidebar));
		titleBar.setMenuBtnVisibility(true);
		titleBar.setWindowSizeBtnVisibility(true);
		titleBar.setTitleBarCallback(new PluginView() {
			// True after the search text changes in input mode. The next search click runs
			// search(text) and clears the flag, and further clicks with unchanged text call
			// setFastScroll instead. Example: type "abc", click (search runs), click again
			// (setFastScroll(closeImmediately)).
			boolean pendingInput = false;
			@Override
			public void onSearchClick(boolean closeImmediately) {
				if (!AndroidUtils.isEmpty(titleBar.getTitleBarInputText()) && editing) {
					if (pendingInput) {
						pendingInput = false;
						txtWidget.search(titleBar.getTitleBarInputText());
					} else {
						txtWidget.setFastScroll(closeImmediately);
					}

					// Any failure while hiding the keyboard is swallowed so the search still
					// counts as done.
					try {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(titleBar.getInputTextWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						}
					} catch (Exception e) {
					}
				}
			}

			@Override
			public boolean hasSearchOptions() {
				return true;
			}

			@Override
			public void onAccessLongClick() {
				FooApp.WebWidgetHelper.showBackGuide();
			}

			@Override
			public void onWindowSizeLongClick(View v) {
				FooApp.WebWidgetHelper.attachView(v);
			}

			@Override
			public boolean isWindowLocked() {
				return false;
			}

			// Inside a view window, a call with isNexting false hands the window to setEntry. In
			// every other case the search-next button and input mode are turned on.
			@Override
			public void onSearchNext(boolean isNexting) {
				if (FooApp.floatWindowManager.isViewWindow(titleBar)) {
					if (isNexting) {
						titleBar.setSearchNextVisible(true);
						titleBar.setInputMode(true, true);
					} else
						FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(titleBar));
				} else {
					titleBar.setSearchNextVisible(true);
					titleBar.setInputMode(true, true);
				}
			}

			@Override
			public void onSearchLongClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(titleBar.getInputTextWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {

				}
				SearchManager.getInstance().pickDefaultEngineList(getContext(), new SearchManager.EngineSelectListener() {
					@Override
					public void onEngineSelected(SearchEngine engine) {
						FooApp.WebWidgetHelper.openItem(engine, titleBar.getTitleBarInputText(), false);
					}
				}, FloatWindowManager.getUICreatorOf(titleBar));
			}

			// The keyboard action behaves like a search click with closeImmediately true.
			@Override
			public void onInputAction(View v) {
				onSearchClick(true);
			}

			@Override
			public void onAccessClick() {
				FooApp.WebWidgetHelper.onStop();
			}

			@Override
			public void onAddClick() {
			}

			@Override
			public void onWindowSizeClick() {
			}

			// The parameter shadows the field, hence the qualified assignment. Leaving input mode
			// resets scroll, clears the text and, when read-only, schedules the auto-hide.
			// Entering input mode cancels the auto-hide so the bar stays while typing.
			@Override
			public void onInputModeChanged(boolean editing, String text) {
				FVTxtViewerUI.this.editing = editing;
				if (!editing) {
					txtWidget.resetScroll();
					titleBar.setInputTextAndFocus("", false);
					if (txtWidget.isReadOnly())
						FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
				} else {
					FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
				}
			}

			@Override
			public void onMenuClick(View v) {
				showMenu(v);
			}

			@Override
			public void onInputTextChanged(String text) {
				// Text changes count only while in input mode, so programmatic clears after
				// leaving it do not mark a pending search.
				if (editing)
					pendingInput = true;
			}
		});

		editTitleBar = (LinearLayout) findViewById(R.id.edit_title_bar);

		// Starts in view mode: normal title bar shown, edit bar gone.
		titleBar.setVisibility(View.VISIBLE);
		editTitleBar.setVisibility(View.GONE);
		// Same three-way choice as the edit branch of onBackPressed. A big file only shows the
		// saving toast and stays in edit mode. When isScrolling is true, confirmSave asks first.
		// Otherwise it returns directly to view mode and, if read-only, schedules the auto-hide.
		editTitleBar.findViewById(R.id.edit_title_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (txtWidget.isBigFile()) {
					ToastUtils.show(StringIds.saving_file_msg, Toast.LENGTH_LONG);
				} else if (txtWidget.isScrolling()) {
					confirmSave();
				} else {
					editTitleBar.setVisibility(View.GONE);
					titleBar.setVisibility(View.VISIBLE);
					txtWidget.setScrollEnabled(false);
					txtWidget.release();
					if (txtWidget.isReadOnly()) {
						FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
					}
				}
			}
		});

		// These must be found before the click listener below is registered, because the listener
		// and hideToolbar/showToolbar read them.
		titleContainer = (FrameLayout) findViewById(R.id.txt_title_container);
		titleSepLine = findViewById(R.id.txt_title_sep_line);

		txtWidget.setWidgetClickListener(widgetClickListener);

		fileNameView = (TextView) findViewById(R.id.edit_title_bar_filename);

		crlfButton = (ImageView) findViewById(R.id.edit_title_bar_crlf);
		crlfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (txtWidget.isBigFile()) {
					ToastUtils.show(StringIds.saving_file_msg, Toast.LENGTH_LONG);
					return;
				}
				chooseCrlfType();
			}
		});

		// The save callback may arrive on any thread, so its work runs inline on the main thread
		// or is posted there. Code 0 dims and disables the save button until the next content
		// change. Code 1 opens the charset dialog with this same callback, so the retried save
		// reports back here. Any other code shows a failure toast, with the widget's error message
		// appended when there is one.
		saveButton = (ImageView) findViewById(R.id.edit_title_bar_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataCallback callback = new DataCallback() {
					@Override
					public void onData(final Object sender, final Object data) {
						final DataCallback saveCallback = this;
						Runnable run = new Runnable() {
							@Override
							public void run() {
								try {
									switch ((Integer) data) {
										case 0:
											saveButton.setAlpha(0.5F);
											saveButton.setEnabled(false);
											break;
										case 1:
											confirmSaveCharset(saveCallback);
											break;
										default:
											String msg = txtWidget.getSaveErrorMsg();
											if (AndroidUtils.isEmpty(msg)) {
												ToastUtils.show(StringIds.title_failed, Toast.LENGTH_LONG);
											} else {
												ToastUtils.show(ResourceUtil.getString(StringIds.title_failed) + ": " + msg, Toast.LENGTH_LONG);
											}
											break;
									}
								} finally {
									TypedMap params = new TypedMap();
									String path = PathUtils2.getParentPath(txtWidget.getRemoteFilePath());
									if (path == null) {
										path = PathUtils2.getParentPath(txtWidget.getFilePath());
									}
									if (path != null) {
										params.put("parent_path", path);
										FooApp.WebWidgetHelper.setItemData(104, params);
									}
								}
							}
						};
						if (AndroidUtils.isMainThread()) {
							run.run();
						} else {
							FooApp.mainHandler.post(run);
						}
					}
				};
				txtWidget.saveFile(callback, false);
			}
		});

		txtWidget.setWidgetClickListener(widgetClickListener);
		// Any edit re-enables the save button, undoing the disabled state left after code 0 or
		// after entering edit mode.
		txtWidget.setContentChangeListenner(new DataCallback() {
			@Override
			public void onData(Object sender, Object data) {
				saveButton.setAlpha(1.0F);
				saveButton.setEnabled(true);
			}
		});
	}

	/**
	 * Returns true when the press was consumed. The checks run in a fixed order: text size bar,
	 * big file, edit bar, search input. Only when none applies does it cancel the auto-hide, show
	 * the adjust-size icon and return false so the caller can exit.
	 */
	public boolean onBackPressed() {
		if (textSizeBar != null && textSizeBar.isShowing()) {
			textSizeBar.hide();
			textSizeBar = null;
			return true;
		}

		// This check comes before the edit-bar check, so while isBigFile is true, back is consumed
		// even in view mode.
		if (txtWidget.isBigFile()) {
			ToastUtils.show(StringIds.saving_file_msg, Toast.LENGTH_LONG);
			return true;
		} else if (editTitleBar.getVisibility() == View.VISIBLE) {
			if (txtWidget.isScrolling()) {
				confirmSave();
			} else {
				editTitleBar.setVisibility(View.GONE);
				titleBar.setVisibility(View.VISIBLE);
				txtWidget.setScrollEnabled(false);
				txtWidget.release();
				if (txtWidget.isReadOnly()) {
					FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
				}
			}
			return true;
		} else if (editing) {
			editing = false;
			txtWidget.resetScroll();
			titleBar.switchInputMode(false);
			titleBar.setInputTextAndFocus("", false);
			if (txtWidget.isReadOnly()) {
				FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
			}
			return true;
		} else {
			FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
			FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(true);
			return false;
		}
	}

	/**
	 * Leaves the toolbar visible when the viewer pauses in read-only mode, and cancels any pending
	 * hide so it cannot fire while paused.
	 */
	public void onPause() {
		if (textSizeBar != null && textSizeBar.isShowing()) {
			textSizeBar.hide();
			textSizeBar = null;
		}

		LogUtil.logError("EEE", "txtViewer onPause");
		FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
		if (txtWidget.isReadOnly()) {
			showToolbar();
			FooApp.WebWidgetHelper.onResume();
			LogUtil.logError("EEE", "txtViewer onPause show mainIcon");
		}
	}

	/**
	 * Hides the toolbar immediately on resume in read-only mode, with no 2000 ms delay.
	 */
	public void onResume() {
		if (txtWidget.isReadOnly()) {
			hideToolbar();
			FooApp.WebWidgetHelper.setKeepScreenOn(false);
			LogUtil.logError("EEE", "txtViewer onResume hide MainIcon");
		}
	}

	/**
	 * True while the title bar is in search input mode. While it is set, hideToolbar keeps the
	 * title container and the top margin.
	 */
	boolean editing = false;
	/**
	 * Cancels the pending auto-hide so it cannot touch the views after content is cleared, then
	 * restores the toolbar.
	 */
	public void onDestroy() {
		txtWidget.clearContent();
		FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
		FooApp.WebWidgetHelper.onResume();
		showToolbar();
	}

	/**
	 * Outside dismiss is off, so the user must pick Yes or No. Yes disables scrolling during the
	 * save: result 0 releases the widget and returns to view mode, while any other result
	 * re-enables scrolling so editing can continue, with 1 opening the charset dialog and others a
	 * toast. No scrolls to the end and leaves edit mode without calling saveFile.
	 */
	private void confirmSave() {
		final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_save), ResourceUtil.getString(StringIds.txt_save_msg), FloatWindowManager.getUICreatorOf(this));
		dialog.setEnableOutsideDismiss(false);
		dialog.setPositiveButton(StringIds.button_yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				txtWidget.setScrollEnabled(false);
				txtWidget.saveFile(new DataCallback() {
					@Override
					public void onData(Object sender, final Object data) {
						final DataCallback saveCallback = this;
						Runnable run = new Runnable() {
							@Override
							public void run() {
								int result = (Integer) data;
								if (result == 0) {
									txtWidget.release();
									editTitleBar.setVisibility(View.GONE);
									titleBar.setVisibility(View.VISIBLE);
									if (txtWidget.isReadOnly())
										FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
								} else {
									txtWidget.setScrollEnabled(true);
									if (result == 1) {
										confirmSaveCharset(saveCallback);
									} else
										ToastUtils.show(StringIds.title_failed, Toast.LENGTH_LONG);
								}
							}
						};
						if (AndroidUtils.isMainThread()) {
							run.run();
						} else {
							FooApp.mainHandler.post(run);
						}
					}
				}, false);

			}
		});

		dialog.setNegativeButton(StringIds.button_no, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				txtWidget.scrollToEnd();
				editTitleBar.setVisibility(View.GONE);
				titleBar.setVisibility(View.VISIBLE);
				txtWidget.setScrollEnabled(false);
				txtWidget.release();
				if (txtWidget.isReadOnly())
					FooApp.mainHandler.postDelayed(hideToolbarRunnable, 2000);
			}
		});
		dialog.show();
	}

	/**
	 * The container and top margin stay as they are while editing or while title progress is
	 * enabled. The iconHideOption reset, the hidden adjust-size icon and the pinned-window toggle
	 * happen regardless.
	 */
	private void hideToolbar() {
		if (titleContainer.getVisibility() != View.GONE && !editing && !txtWidget.isTitleProgressEnabled()) {
			titleContainer.setVisibility(View.GONE);
			titleSepLine.setVisibility(View.GONE);
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtWidget.getLayoutParams();
		if (params.topMargin != 0 && !editing && !txtWidget.isTitleProgressEnabled()) {
			params.topMargin = 0;
			txtWidget.setLayoutParams(params);
		}
		if (iconHideOption != -1) {
			iconHideOption = -1;
			FooApp.WebWidgetHelper.closeDrawer();
		}

		FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(false);

		FloatWindow floatWindow = FloatWindowManager.getWindowOf(this);
		if (floatWindow != null && floatWindow.isPinned()) {
			ToggleState state = new ToggleState();
			state.enabled = false;
			FooApp.WebWidgetHelper.bindService(null, state, true);

		}
	}

	/**
	 * The top margin of dpToPx(56) + 1 places the text below the shown title container. The margin
	 * comparison skips setLayoutParams, and so a relayout, when it already matches.
	 */
	private void showToolbar() {
		if (titleContainer.getVisibility() != View.VISIBLE) {
			titleContainer.setVisibility(View.VISIBLE);
			titleSepLine.setVisibility(View.VISIBLE);
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtWidget.getLayoutParams();
		if (params.topMargin != ViewDimens.dpToPx(56) + 1) {
			params.topMargin = ViewDimens.dpToPx(56) + 1;
			txtWidget.setLayoutParams(params);
		}
		if (iconHideOption != -1) {
			iconHideOption = -1;
			FooApp.WebWidgetHelper.closeDrawer();
		}
		FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(true);

		FloatWindow floatWindow = FloatWindowManager.getWindowOf(this);
		if (floatWindow != null && floatWindow.isPinned()) {
			ToggleState state = new ToggleState();
			state.enabled = true;
			FooApp.WebWidgetHelper.bindService(null, state, true);
		}
	}

	/**
	 * Posted 300 ms after the user releases the slider, and cancelled when a new drag starts.
	 */
	private Runnable hideTextSizeBarRunnable = new Runnable() {
		@Override
		public void run() {
			// the bar may already be gone after back or pause
			if (textSizeBar == null) {
				return;
			}
			textSizeBar.hide();
			textSizeBar = null;
		}
	};

	private int getDipTextSize() {
		return txtWidget.getTextSize();
	}

	/**
	 * Persists the size under "text_size_dp" before applying it to the widget.
	 */
	private void setDipTextSize(int txtSize) {
		AppSettings2.getInstance().setIntPref("text_size_dp", txtSize);
		txtWidget.setTextSize(txtSize);
	}

	/**
	 * Replaces any earlier bar with a new SeekBarBubble over the root view, which must be a
	 * FrameLayout for the cast to succeed. The new bar ends hidden; the menu item then calls
	 * setTextSizeBarVisible(true).
	 */
	private void showTextSizeBar() {
		if (textSizeBar != null) {
			textSizeBar.hide();
		}
		textSizeBar = new SeekBarBubble((FrameLayout) getRootView(),60, 12);
		textSizeBar.setSeekListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Slider progress is offset by 12: progress 0 gives size 12, and progress 10 gives
				// 22.
				int newSize = progress + 12;
				// Skips equal sizes so the preference is not rewritten on repeated callbacks.
				if (newSize != getDipTextSize()) {
					setDipTextSize(newSize);
					textSizeBar.updateThumb(newSize);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				FooApp.mainHandler.removeCallbacks(hideTextSizeBarRunnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				FooApp.mainHandler.postDelayed(hideTextSizeBarRunnable, 300);
			}
		});

		setTextSizeBarVisible(false);
	}

	/**
	 * With true, shows the bubble at half this view's height with the current size; with false,
	 * only hides it.
	 */
	private void setTextSizeBarVisible(boolean autoHide) {
		if (autoHide) {
			textSizeBar.show(getHeight() / 2, getDipTextSize());
		} else {
			textSizeBar.hide();
		}
	}

	/**
	 * Both buttons dismiss the dialog and call saveFile again with true and the caller's callback.
	 * UTF-8 sets the save charset to "UTF-8", and force save sets it to null.
	 */
	private void confirmSaveCharset(final DataCallback callback) {
		MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getFormattedString(StringIds.save_invalid_char_msg,
				txtWidget.getFileCharset()), FloatWindowManager.getUICreatorOf(this));

		final MessageDialog theD = dialog;
		dialog.setPositiveButton(StringIds.save_as_utf8, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				theD.dismiss();
				txtWidget.setSaveCharset("UTF-8");
				txtWidget.saveFile(callback, true);
			}
		});

		dialog.setNegativeButton(StringIds.force_save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				theD.dismiss();
				txtWidget.setSaveCharset(null);
				txtWidget.saveFile(callback, true);
			}
		});
		dialog.show();
	}

	/**
	 * An empty pick is ignored, and so is the current charset compared case-insensitively ("utf-8"
	 * against "UTF-8" does nothing).
	 */
	private void chooseCharset() {
		final String charset = txtWidget.getFileCharset();
		EncodingPicker cp = new EncodingPicker(charset, null, FloatWindowManager.getUICreatorOf(this));
		cp.setDataListener(new DataCallback() {
			@Override
			public void onData(Object sender, Object data) {
				String newCharset = (String) data;
				if (AndroidUtils.isEmpty(newCharset))
					return;

				if (newCharset.equalsIgnoreCase(charset))
					return;

				txtWidget.setFileCharset(newCharset);
			}
		});
		cp.showChooser();
	}

	/**
	 * The chosen row index is passed straight to setCrlfType and the current type preselects a
	 * row, so the order of the string array must match the widget's type numbering. Picking the
	 * current row only dismisses the dialog.
	 */
	private void chooseCrlfType() {
		final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(this));
		String[] crlfs = FooApp.context.getResources().getStringArray(HomeConstants.crlf_type);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < crlfs.length; i++) {
			l.add(crlfs[i]);
		}
		final int crlfType = txtWidget.getCrlfType();
		dialog.setSingleChoiceItems(l, crlfType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dialog.dismiss();
				if (crlfType == arg1)
					return;
				txtWidget.setCrlfType(arg1);
			}
		});
		dialog.show();
	}

	/**
	 * Share and close are pinned. The main-window item is inserted at index 0 only when the anchor
	 * is not in a view window. Width is capped at four fifths of the display, for example 864 px
	 * on a 1080 px screen.
	 */
	private void showMenu(View anchor) {
		List menuItems = new ArrayList();
		PluginMenuItem shareItem = new PluginMenuItem(ResourceUtil.getString(StringIds.action_share), ResourceUtil.getDrawable(R.drawable.toolbar_share), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				try {
					ShareUtils.shareText(txtWidget.getFilePath());
				} catch (Exception e) {
					ToastUtils.show(ResourceUtil.getString(StringIds.task_fail) + ":" + txtWidget.getFilePath(), Toast.LENGTH_LONG);
				}
			}

		}) {
			// Adds the icon of the app that would handle a send intent for the file as a corner
			// badge, only when a path exists.
			@Override
			public void bindView(MenuImageView target) {
				super.bindView(target);

				String path = txtWidget.getFilePath();
				if (!AndroidUtils.isEmpty(path)) {
					target.setCornerBitmap(ShareUtils.getAppIcon(AndroidUtils.buildSendIntent(FooApp.context, path)));
				}

			}
		}.setLongClickListener(new PluginMenuItem.MenuItemLongClickListener() {
			@Override
			public void onLongClick(View view, String sourceHint) {
				try {
					String path = txtWidget.getFilePath();
					if (!AndroidUtils.isEmpty(path))
						ShareUtils.shareFileVia(path, true, ResourceUtil.getString(StringResources.action_share_via), true, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		menuItems.add(shareItem.setPinned(true));
		menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				exitListener.onExit();
			}
		}).setPinned(true));
		if (!FooApp.floatWindowManager.isViewWindow(anchor)) {
			menuItems.add(0, new PluginMenuItem(ResourceUtil.getString(StringIds.main_window), new PluginMenuItem.ActionCallback() {
				@Override
				public void onAction(View anchorView, String sourceSelectedHint) {
					FooApp.WebWidgetHelper.refreshAll();
				}
			}));
		}
		// Enters edit mode: scrolling on, edit bar in place of the title bar, and save disabled
		// until the content changes. The auto-hide is cancelled and the toolbar shown so the bar
		// stays in edit mode.
		menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				try {
					txtWidget.setScrollEnabled(true);
					editTitleBar.setVisibility(View.VISIBLE);
					titleBar.setVisibility(View.GONE);
					saveButton.setAlpha(0.5F);
					saveButton.setEnabled(false);
				} catch (Exception e) {
					ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
				}

				FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
				showToolbar();
			}
		}));
		menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.charset), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				try {
					chooseCharset();
				} catch (Exception e) {
				}
			}
		}));
		menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.txt_size), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				try {
					showTextSizeBar();
					setTextSizeBarVisible(true);
				} catch (Exception e) {
				}
			}
		}));

		// Toggles between modes 1 and 0: any mode other than 1 becomes 1.
		menuItems.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.view_page_mode), txtWidget.getViewMode() == 1, new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				try {
					int viewModeNew = 0;
					if (txtWidget.getViewMode() != 1) {
						viewModeNew = 1;
					}

					txtWidget.setViewMode(viewModeNew);
				} catch (Exception e) {
					ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
				}
			}
		}));

		// The current isReadOnly value decides the direction: when true the toolbar is shown,
		// otherwise hidden. setAutoWrap then receives its negation, and any pending auto-hide is
		// dropped.
		menuItems.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.menu_fullscreen), txtWidget.isReadOnly(), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				boolean full = txtWidget.isReadOnly();
				try {
					if (full) {
						showToolbar();
						FooApp.WebWidgetHelper.onResume();
					} else {
						hideToolbar();
						FooApp.WebWidgetHelper.setKeepScreenOn(false);
					}
				} catch (Exception e) {
					ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
				}
				FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
				txtWidget.setAutoWrap(!full);
			}
		}));

		menuItems.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.menu_nightmode), AppSettings2.getInstance().getBoolean("night_m", false), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				// Applies the opposite of the stored "night_m" value.
				NightModeHelper.applyNightMode(!AppSettings2.getInstance().getBoolean("night_m", false), false, false);
			}
		}));

		menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.property), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View anchorView, String sourceSelectedHint) {
				// Opening a path from the property dialog closes it and opens the "file" plugin
				// with the url, and with url_pos_file only when a position path is given; editing
				// from the dialog is refused.
				final FilePropertyDialog dialog = new FilePropertyDialog(getContext(), FileItem2.create(txtWidget.getFilePath()), FloatWindowManager.getUICreatorOf(FVTxtViewerUI.this));
				dialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {
					@Override
					public void onOpenPath(String url, String posPath) {
						dialog.dismiss();
						TypedMap data = new TypedMap();
						data.put("url", url);
						if (posPath != null) {
							data.put("url_pos_file", posPath);
						}

						FooApp.WebWidgetHelper.openPlugin("file", data);
					}

					@Override
					public boolean isLinkable(String sourceHint) {
						return true;
					}

					@Override
					public boolean canEdit(FileItem2 fi) {
						return false;
					}

					@Override
					public void onEdit(FileItem2 fi) {

					}

					@Override
					public void onTagsChanged(FileItem2 fi) {

					}
				});
				dialog.show();
			}
		}));

		ListPopup mShowingMenu = FloatWindowManager.getUICreatorOf(this).create(getContext());
		mShowingMenu.setLayout(-2, ViewDimens.dpToPx(140), -2);
		mShowingMenu.setMaxWidth(DisplayUtil.getDisplayWidth(getContext()) * 4 / 5);
		mShowingMenu.setItems(menuItems);
		mShowingMenu.showAt(anchor, null);
	}

	/**
	 * Disables the widget and forces view-mode bars before handing the load to saveAs. The file
	 * name is set on both bars at once, while the runnable passed to saveAs later chooses the
	 * toolbar state from isReadOnly and sets light mode from canSave.
	 */
	public void loadFile(String filePath, String remotePath) {
		txtWidget.setEnabled(false);
		editTitleBar.setVisibility(View.GONE);
		titleBar.setVisibility(View.VISIBLE);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (txtWidget.isReadOnly()) {
					hideToolbar();
					FooApp.WebWidgetHelper.setKeepScreenOn(false);
				} else {
					FooApp.mainHandler.removeCallbacks(hideToolbarRunnable);
					showToolbar();
					FooApp.WebWidgetHelper.onResume();
				}

				txtWidget.setLightMode(txtWidget.canSave());
			}
		};

		txtWidget.saveAs(filePath, remotePath, null, run);

		String fileName = PathUtils2.getName(filePath);
		fileNameView.setText(fileName);
		titleBar.setCenterText(fileName);
	}
}
