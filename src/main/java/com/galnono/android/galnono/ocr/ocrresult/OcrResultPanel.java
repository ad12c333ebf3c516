/*
 * Shows OCR recognition candidates in a floating window as a selectable text list above a
 * screenshot image, and sends the user's choice to search, translation, AI explain or chat, or a
 * GIF slicer. The constructor looks up views in the layout built by createViews, then sets up the
 * text list, image panel, title bars, AI buttons and ad row. The first showResult fills the
 * adapter and image panel and opens the window; later calls while it is shown go through
 * updateResultList. A runnable given to showResult is held in pendingAction, and the search and
 * translate paths run it once before they leave the panel. dismissPanel clears and closes
 * everything unless the window is pinned. The static package methods at the end let the listener
 * and callback classes this panel builds read its private state and call its private flows.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.ai.AiChatTask;
import app.ai2.AbstractAiClient;
import app.capture.CandidateData;
import app.gif.GifCreatorManager;
import app.image.recognize.ImageRecognizer;
import app.model.FloatWindow;
import app.model.TaskContext;
import app.model.WindowContent;
import app.ocr3.OcrServiceManager;
import app.permission2.PermissionManager;
import app.screenshot.ScreenshotActionListener;
import app.screenshot.ScreenshotPanel;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.theme.ThemeLayoutInflater;
import app.translate.TranslateEngine;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.ai.chat.ChatPanel;
import com.galnono.android.galnono.fvprocess.AccessibilityGuideContainer;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.GifCreatorPanel;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.gesture.ocrresult.OCRTextResultAdapter;
import com.galnono.android.widget.FVBaseActionBarWidget;

import galnono.ads.AdConfigManager;
import ads.AdConfigListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ocr.zoom.OCRImageZoomView;

import resultpanel.BaseResultPanel;

import ui.SetDefaultDialog;

public class OcrResultPanel extends BaseResultPanel implements WindowContent {  
	protected View imageScrollLayout;
    private FVBaseActionBarWidget titleBar;
    private FVBaseActionBarWidget secondTitleBar;
	private RecyclerView textList;
	private OCRImageZoomView popupPanel;
    private View textLayout;
	private View imageTitleBar;
	private View textTitleBar;
	private View imageLayout;
	/**
	 * Handed to the ScreenshotPanel in initImagePanel, so that panel works on this same view.
	 */
	private ImageView aniImage = null;
	private View textMenuLayout;
	private View imageContentMenuLayout;
	private View textContentMenuLayout;
	private ImageView imageTitleBarIndicator;
	private ImageView textTitleBarIndicator;
	private View accessibilitySettingLayout;
	private View textResultLayout;
	private View switchOffView;
	private View switchOnView;
	private View dividerView;

    private WindowManager windowManager;
    private ClipboardManager clipboardManager = null;
    private Handler handler = null;
    private OCRTextResultAdapter resultAdapter = null;
    protected ScreenshotPanel imagePanel = null;
    private ScreenshotActionListener resultListener = null;
    /**
     * Read by updateButtonVisibility: when false, the accessibility prompt and both text sections
     * are hidden. This field is separate from the isExpanded() override, which reports whether the
     * image layout is visible.
     */
    protected boolean isExpanded = true;
    /**
     * Chooses which preference key stores the text section's open state:
     * "ocr_result_show_text_collapse" (default closed) or "ocr_result_show_text" (default open).
     */
    private boolean isCollapseMode;
    /**
     * While true, updateResultList ignores new lists. It is set from outside through setUpdating,
     * and the first-show path of showResult clears it.
     */
    private boolean isUpdating = false;
    /**
     * Set through setEditingImage. When true, updateResultList returns before it auto-dismisses or
     * pins the window.
     */
    private boolean isAutoShowDisabled = false;
    /**
     * Supplied by showResult and replaced on each call. finishWithResult, openSearchUrl,
     * sendTextResult and startProcessing run it and null it, so it runs at most once per result.
     */
    Runnable pendingAction = null;

	/**
	 * Row height that updateListHeight uses to cap the list. Five portrait rows give 200dp.
	 */
	private static int itemHeightDp = 40;

    private ViewGroup adLayout;
	private ViewGroup adContent;
    private FVMainUIService uiService = null;
	public OcrResultPanel(final FVMainUIService service) {
		super(FooApp.context);
        this.uiService = service;
        // Only gravity changes are handled. The reported value is compared with the overlay types
        // derived from TYPE_SYSTEM_ERROR and TYPE_PHONE, which switch the zoom popup to its float
        // or OCR form. Other values, or a popup not yet set, do nothing.
        floatWnd.addWndListener(new FloatWindow.WndListener() {
            @Override
            public void onRectChanged(int newRect, int oldRect, int delta, int deltaVertical) {

            }

            @Override
            public void onPositionChanged(int x, int y, boolean b) {

            }

            @Override
            public void onGravityChanged(int g) {
                if (g == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)) {
                    if (popupPanel != null) {
                        popupPanel.showWithFloatType();
                    }
                } else if (g == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE)) {
                    if (popupPanel != null) {
                        popupPanel.showWithOcrType();
                    }
                }
            }

            @Override
            public void onVisibilityChanged(boolean b) {

            }
        });
        aniImage = (ImageView) contentView.findViewById(R.id.ani_image);

        accessibilitySettingLayout = contentView.findViewById(R.id.accessibility_setting_layout);
        // Once the privacy dialog is confirmed, this opens the system accessibility settings and
        // calls onConfirm(false), which leaves a pinned panel as it is. It then pauses the remote
        // service, switches the UI to its icon and shows the permission guide overlay with 500
        // passed to showGuide.
        accessibilitySettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.showAccessibilityPrivacyDialog(context, new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.startActivitySafe(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        onConfirm(false);
                        service.pauseRemote();
                        service.switchToIcon(true);
                        AccessibilityGuideContainer guideContainer
                                = (AccessibilityGuideContainer) LayoutInflater.from(context).inflate(R.layout.accessibility_permission_guide, null);
                        guideContainer.showGuide(500);
                    }
                }, null, uiCreator);
            }
        });
        
        textResultLayout = contentView.findViewById(R.id.text_result_layout);
        switchOffView = contentView.findViewById(R.id.v_switch_off);
        switchOnView = contentView.findViewById(R.id.v_switch_on);
        dividerView = contentView.findViewById(R.id.divider);

		
        // Created on the thread that builds the panel. It runs the delayed counter in dismissPanel
        // and the loading refresh posted from showResult.
        this.handler = new Handler();
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // One listener instance is shared by the image panel and the text adapter, so actions from
        // either reach the same handler.
        resultListener = new ResultActionListener(this, service);

        // initTextPanel must run before initAiButtons, because updateAiIcons refreshes the
        // adapter's search icon once resultAdapter exists. The anonymous overrides reach
        // imagePanel and the title bar views only when events fire, after every init step has
        // finished.
        initTextPanel();
        initImagePanel();
        initTitleBars();
        initAiButtons();
		initAdViews();
    }


    /**
     * Set and read through the static accessors. startProcessing dismisses it if it is still
     * showing once an engine is chosen.
     */
    private TextSearchResultPanel aiPanel;

    /**
     * Runs the pending action and calls dismissPanel(false, true), which collapses a pinned panel
     * instead of closing it. Only then does it pass the candidate and engine to the service
     * search.
     */
    private void finishWithResult(CandidateData candidateData, SearchEngine engine) {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
		dismissPanel(false, true);
		uiService.searchContent(candidateData, engine);
	}

	/**
	 * AI client type used by all four AI buttons. It starts from the saved default, and the type
	 * picker changes it for this panel whether or not the new choice is saved as default.
	 */
	private int currentTypeId;
    private MenuImageView imageAiExplainButton;
    private MenuImageView imageAiChatButton;
    private MenuImageView textAiExplainButton;
    private MenuImageView textAiChatButton;
	/**
	 * Replaced on every explain click. handleBack closes whichever one is showing.
	 */
	private TextResultDialog aiExplainDialog;
	private TextResultDialog aiChatDialog = null;

	/**
	 * The ad row is looked up only in the lite build. In other builds adLayout stays null, so
	 * updateAdVisibility returns at once. Tapping the close icon records hint 4 as shown, shows a
	 * toast and hides the row.
	 */
	private void initAdViews() {
		if (FooApp.isFvLite) {
			adLayout = (ViewGroup) contentView.findViewById(R.id.ad_layout);
			adContent = (ViewGroup) adLayout.findViewById(R.id.ad_content);
			View closeIcon = adLayout.findViewById(R.id.close_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdConfigManager.getInstance().markHintShown(4);
					ToastUtils.show(R.string.not_show_msg, Toast.LENGTH_LONG);
					updateAdVisibility(false);
				}
			});
		}

	}

	/**
	 * Each click reads currentTypeId when it fires. A long press opens the type picker, and after
	 * a pick the same button's click runs again with the new type. Image buttons save the current
	 * screenshot item to a temp JPEG and send its path. Text buttons send the selected adapter
	 * item's text.
	 */
	private void initAiButtons() {
        currentTypeId = AbstractAiClient.getClientType();
        imageAiExplainButton = contentView.findViewById(R.id.image_ai_explain);
        imageAiExplainButton.setDrawText(ResourceUtil.getString(R.string.ai_explaination));
        imageAiExplainButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        imageAiExplainButton.setOnClickListener(v -> {
            AiChatTask aiTask = new AiChatTask(currentTypeId);
            aiExplainDialog = aiTask.getOutputView();
            aiExplainDialog.setAiButtonsVisible(false);
            aiExplainDialog.setIconTintEnabled(true);
            aiExplainDialog.setDoneVisible(true);
            aiTask.sendMessage(saveTempImage(imagePanel.getCurrentItem().bitmap));
        });
        imageAiExplainButton.setOnLongClickListener(v -> {
            // The callback ignores its arguments because showTypePicker has already stored the new
            // type in currentTypeId before it calls back.
            showTypePicker((typeId, data) -> imageAiExplainButton.callOnClick());
            return true;
        });

        imageAiChatButton = contentView.findViewById(R.id.image_ai_chat);
        imageAiChatButton.setDrawText(ResourceUtil.getString(R.string.ai_chat_hint));
        imageAiChatButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        imageAiChatButton.setOnClickListener(v -> {
            ChatPanel chatPanel = ChatPanel.show(true);
            chatPanel.switchModelType(currentTypeId);
            chatPanel.sendImage(saveTempImage(imagePanel.getCurrentItem().bitmap));
        });
        imageAiChatButton.setOnLongClickListener(v -> {
            showTypePicker((typeId, data) -> imageAiChatButton.callOnClick());
            return true;
        });
        
        textAiExplainButton = contentView.findViewById(R.id.text_ai_explain);
        textAiExplainButton.setDrawText(ResourceUtil.getString(R.string.ai_explaination));
        textAiExplainButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        textAiExplainButton.setOnClickListener(v -> {
            // Text explain passes the text with setText and starts it with execute, while image
            // explain passes a file path to sendMessage.
            AiChatTask aiTask = new AiChatTask(currentTypeId);
            aiExplainDialog = aiTask.getOutputView();
            aiExplainDialog.setAiButtonsVisible(false);
            aiExplainDialog.setDoneVisible(true);
            aiTask.setText(resultAdapter.getSelectedItem().text);
            aiTask.execute();
        });
        textAiExplainButton.setOnLongClickListener(v -> {
            showTypePicker((typeId, data) -> textAiExplainButton.callOnClick());
            return true;
        });

        textAiChatButton = contentView.findViewById(R.id.text_ai_chat);
        textAiChatButton.setDrawText(ResourceUtil.getString(R.string.ai_chat_hint));
        textAiChatButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        textAiChatButton.setOnClickListener(v -> {
            ChatPanel chatPanel = ChatPanel.show(true);
            chatPanel.switchModelType(currentTypeId);
            chatPanel.sendMessage(resultAdapter.getSelectedItem().text);
        });
        textAiChatButton.setOnLongClickListener(v -> {
            showTypePicker((typeId, data) -> textAiChatButton.callOnClick());
            return true;
        });

        updateAiIcons(currentTypeId);
    }

    /**
     * After any image action, if the text menu is open, a click is performed on the text title
     * bar. The view's own id matches, so findViewById returns it. The click closes the text
     * section and saves that state. The lite build hides the region buttons.
     */
    private void initImagePanel() {
        imageLayout = contentView.findViewById(R.id.candidate_ocr_image_layout);
        imagePanel = new ScreenshotPanel(this.context, imageLayout, uiCreator, aniImage) {
            @Override
            protected void onActionSelected(String string) {
                super.onActionSelected(string);
                if (textList != null && textContentMenuLayout.getVisibility() == View.VISIBLE) {
                    textTitleBar.findViewById(R.id.text_title_bar).performClick();
                }
            }
        };
        imagePanel.setActionListener(resultListener);
        if (FooApp.isFvLite) {
            imagePanel.setRegionButtonsVisible(false);
        }
        imageScrollLayout = contentView.findViewById(R.id.image_scroll_layout);
    }

    /**
     * Rows are laid out vertically with no item animator. Selecting a row shows the ad row in the
     * lite build, then mirrors the choice to the image panel as a one-item list.
     */
    private void initTextPanel() {
        textLayout = contentView.findViewById(R.id.candidate_ocr_text_layout);
		textMenuLayout = contentView.findViewById(R.id.text_menu_layout);
        textList = (RecyclerView) contentView.findViewById(R.id.candidate_ocr_text_list);
        FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        textList.setLayoutManager(layoutManager);
        resultAdapter = new OCRTextResultAdapter(context, textLayout) {
            @Override
            protected void onItemSelected(CandidateData item, int index, int records) {
                super.onItemSelected(item, index, records);

				if (FooApp.isFvLite) {
					updateAdVisibility(true);
				}

				imagePanel.selectItem(java.util.Collections.singletonList(item));
            }
        };
        resultAdapter.setCallback(uiCreator);
        textList.setAdapter(resultAdapter);
        textList.setItemAnimator(null);
        resultAdapter.setActionListener(resultListener);
    }

    /**
     * Both title bars' exit calls onConfirm(true), which closes the panel even when pinned. Menu
     * flag 4 is turned off on both bars.
     */
    private void initTitleBars() {
		titleBar = (FVBaseActionBarWidget) this.contentView.findViewById(R.id.v_title_bar);
		titleBar.setOnExitListener(new ExitListener() {
			@Override
			public void onExit() {
				onConfirm(true);
			}

		});
		titleBar.setMenuFlag(4, false);

		secondTitleBar = (FVBaseActionBarWidget) contentView.findViewById(R.id.v_title_bar_2);
		secondTitleBar.setEnableTitleDragMove(false);
		secondTitleBar.setMenuFlag(4, false);
		secondTitleBar.setOnExitListener(new ExitListener() {

			@Override
			public void onExit() {
				onConfirm(true);
			}
		});

        toggleModeButton = (ImageView) contentView.findViewById(R.id.v_toggle_mode);
        secondToggleModeButton = (ImageView) contentView.findViewById(R.id.v_toggle_mode_2);
        secondToggleModeButton.setVisibility(View.INVISIBLE);
        // Stores the inverse of the current pinned flag and posts show() to the main thread, so it
        // runs after the preference write. Both toggle buttons do the same.
        toggleModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings2.getInstance().setBooleanPref("select_ret_window_pinned", !pinned);
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }
        });

        secondToggleModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings2.getInstance().setBooleanPref("select_ret_window_pinned", !pinned);
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }
        });
        // Toggles the text section. !open is the new visible state, and it is saved under the key
        // that matches the current collapse mode.
        textTitleBar = titleBar.findViewById(R.id.text_title_bar);
		textTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean open = textContentMenuLayout.getVisibility() == View.VISIBLE;
				if (open) {
					textContentMenuLayout.setVisibility(View.GONE);
					textTitleBarIndicator.setImageResource(R.drawable.indicator_open);
				} else {
					textContentMenuLayout.setVisibility(View.VISIBLE);
					textTitleBarIndicator.setImageResource(R.drawable.indicator_close);
				}
				if (isCollapseMode) {
					AppSettings2.getInstance().setBooleanPref("ocr_result_show_text_collapse", !open);
				} else {
					AppSettings2.getInstance().setBooleanPref("ocr_result_show_text", !open);
				}
            }
        });
        
        textTitleBarIndicator = (ImageView)contentView.findViewById(R.id.text_title_bar_indicator);
        textContentMenuLayout = contentView.findViewById(R.id.text_content_menu_layout);

        imageTitleBar = contentView.findViewById(R.id.image_title_bar);
		// Same toggle for the image section, saved under one key that does not depend on collapse
		// mode.
		imageTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean open = imageContentMenuLayout.getVisibility() == View.VISIBLE;
				if (open) {
					imageContentMenuLayout.setVisibility(View.GONE);
					imageTitleBarIndicator.setImageResource(R.drawable.indicator_open);
				} else {
					imageContentMenuLayout.setVisibility(View.VISIBLE);
					imageTitleBarIndicator.setImageResource(R.drawable.indicator_close);
				}
				AppSettings2.getInstance().setBooleanPref("ocr_result_show_image", !open);
            }
        });
        imageTitleBarIndicator = (ImageView)contentView.findViewById(R.id.image_title_bar_indicator);
        imageContentMenuLayout = contentView.findViewById(R.id.image_content_menu_layout);
    }


	/**
	 * Every call writes to the same cache file name at JPEG quality 90, so each new image
	 * overwrites the previous one.
	 */
	public static String saveTempImage(Bitmap bitmap) {
		String path = StoragePaths.cacheDirPath + "/aiTmp.jpg";
		ImageUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, 90);
		return path;
	}

    /**
     * Lists each AI client by display name. On a pick it dismisses the dialog and saves the client
     * as the global default only when the checkbox is ticked. It always updates currentTypeId and
     * the icons, then calls back with the id and null.
     */
    private void showTypePicker(DataCallback callback) {
        SetDefaultDialog dialog = new SetDefaultDialog(context, uiCreator);
        dialog.setTitle(ResourceUtil.getString(R.string.action_choose));
        List<AbstractAiClient> clients = AbstractAiClient.createClients();
        List data = new ArrayList<>();
        for (AbstractAiClient client : clients) {
            data.add(client.getDisplayName());
        }

        dialog.setupCheckbox();
        dialog.setItems(data, clients, new GridListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dialog.dismiss();
                AbstractAiClient client = clients.get(position);
                if (dialog.isDefaultChecked()) {
                    AbstractAiClient.setClientType(client.getClientId());
                }
                currentTypeId = client.getClientId();
                updateAiIcons(currentTypeId);
                if (callback != null) {
                    callback.onData(currentTypeId, null);
                }
            }
        });

        dialog.show();
    }

    private GifCreatorPanel gifCreatorPanel;

    /**
     * Takes the shared GIF creator panel and adds a listener that closes this panel with
     * onConfirm(false) when that panel is hidden. A new listener is added on each call. A
     * candidate with no bitmap returns after the listener is added, with no images shown. When
     * highlights are present they are used and ranges are ignored.
     */
    private void showImageSlices(CandidateData candidateData) {
        gifCreatorPanel = GifCreatorManager.getInstance().getPanel();
        gifCreatorPanel.addListener(new GifCreatorPanel.PanelListener() {
            @Override
            public void onHidden() {
                onConfirm(false);
            }

            @Override
            public void onDestroyed() {

            }
        });

        if (candidateData.bitmap == null) {
            return;
        }

        // cut the bitmap into slices proportional to the recorded heights or widths
        ArrayList items = new ArrayList();
        if (candidateData.highlights != null) {
            int length = 0;
            for (int i : candidateData.highlights) {
                length += i;
            }
            int offSet = 0;
            // Example: bitmap height 1000 and highlights [100, 300] give length 400 and scale 2.5.
            // The slices are 250 rows at offset 0 and 750 rows at offset 250. The int cast
            // truncates each slice height.
            float scale = candidateData.bitmap.getHeight() * 1.0f / length;
            for (int height : candidateData.highlights) {
                LogUtil.logError("OCRResultPanel", "##########height " + candidateData.bitmap.getHeight() + " offset " + offSet + " height " + height + ", scale "+ scale);
                int h = (int) (height * scale);
                Bitmap bitmap = Bitmap.createBitmap(candidateData.bitmap, 0, offSet, candidateData.bitmap.getWidth(), h);
                offSet += h;
                items.add(new DisplayItem(bitmap));
            }
        } else if (candidateData.ranges != null) {
            int length = 0;
            for (int i : candidateData.ranges) {
                length += i;
            }
            int offSet = 0;
            // The same scaling is applied across the width. Bitmap width 600 and ranges [1, 2]
            // give scale 200, so the slices are 200 and 400 pixels wide.
            float scale = candidateData.bitmap.getWidth() * 1.0f / length;
            for (int w : candidateData.ranges) {
                LogUtil.logError("OCRResultPanel", "##########width " + w + " offset " + offSet + " height " + candidateData.bitmap.getHeight() + ", scale "+ scale);
                int width = (int) (w * scale);
                Bitmap bitmap = Bitmap.createBitmap(candidateData.bitmap, offSet, 0, width, candidateData.bitmap.getHeight());
                offSet += width;
                items.add(new DisplayItem(bitmap));
            }
        } else {
            items.add(new DisplayItem(candidateData.bitmap));
        }

        gifCreatorPanel.showImages(items);
    }

	/**
	 * Returns early when the ad panel is off or there is no ad row. When slot 4 has no app ad, the
	 * image panel gets an ad click handler that leaves web full screen and dismisses this panel,
	 * and the row is forced hidden. Hiding clears the ad content and unregisters adShowListener.
	 * Showing stops if the current time is before the slot's last time.
	 */
	private void updateAdVisibility(boolean show) {
		if (!FooApp.adPanelEnabled || adLayout == null) {
			return;
		}

		if (!AdConfigManager.getInstance().hasAdFor(AdConfigManager.TYPE_APP, 4)) {
			imagePanel.setAdClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FooApp.WebWidgetHelper.setFullScreen(false);
					dismissPanel(false, true);
				}
			});
			show = false;
		}

		if (!show) {
			adLayout.setVisibility(View.GONE);
			adContent.removeAllViews();
			AdConfigManager.getInstance().removeListener(adShowListener);
			return;
		}

		long lastTime = AdConfigManager.getInstance().getLastTime(4);
		if (System.currentTimeMillis() < lastTime) {
			return;
		}

		// The else branch runs only if this second hasAdFor call returns false after the first one
		// returned true.
		if (AdConfigManager.getInstance().hasAdFor(AdConfigManager.TYPE_APP, 4)) {
			updateImageViewHeight();
			adLayout.setVisibility(View.VISIBLE);
			AdConfigManager.getInstance().showAdAt(adContent, AdConfigManager.TYPE_APP, 4);
			AdConfigManager.getInstance().addListener(adShowListener);
		} else {
			AdConfigManager.getInstance().showAdAtPosition(AdConfigManager.TYPE_APP, 4);
		}
	}

	/**
	 * When the ad closes, the row is hidden, which also unregisters this listener, and a click is
	 * performed on the image section indicator.
	 */
	private AdConfigListener adShowListener = new AdConfigListener() {
		@Override
		public void onClosed() {
			updateAdVisibility(false);
			imageTitleBarIndicator.performClick();
		}
	};

	/**
	 * Uses the translate2 engine, not the imported app.translate one. If translate returns false,
	 * the text goes to the default translate engine and the panel is confirmed without ignoring
	 * the pin.
	 */
	private void handleSearchText(String text) {
		app.translate2.TranslateEngine engine = app.translate2.TranslateEngine.chooseEngine();
		engine.setListener(new TranslateCallback(this, engine, text));
		if (!engine.translate(text)){
			sendTextResult(text);
			onConfirm(false);
		}
    }

    /**
     * A null url is logged and ignored before the pending action runs. If the main UI is ready,
     * the url opens directly. Otherwise the service switches to main with action 3 and a runnable
     * that opens the url afterwards, passing true for the show flag.
     */
    private void openSearchUrl(String url, String text, String linkTitle) {
        if (url == null){
            LogUtil.logErrorForce("OCRResultPanel", "getSearchUrl error");
            return;
        }

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        final String url1 = url;
        final String text1 = text;
        final String linkTitle1 = linkTitle;
        boolean showMainView = uiService.isReady();
        if (showMainView) {
            uiService.getMainView().openUrl(url1, text1, null, showMainView, linkTitle1, false);
        } else {
            TypedMap data = new TypedMap();
            data.putValue("action", 3);
            data.putValue("actionRunnable",new Runnable() {
                @Override
                public void run() {
					uiService.getMainView().openUrl(url1, text1, null, true, linkTitle1, false);
				}
            });

            uiService.switchToMain(false, true, data);
        }
    }

    /**
     * If the default engine's app is installed, the text is copied to the clipboard when
     * "store_to_clipboard" is set (default true), opened in that app, and the UI moves to its icon
     * before the panel is dismissed. The unbraced if covers only the clipboard line. Otherwise the
     * provider path is used with no link. Any exception is printed and swallowed.
     */
    private void sendTextResult(String text) {
        try {
			TranslateEngine engine = SearchManager.getInstance().getDefaultTranslateEngine();
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            if (engine.isAppInstalled()) {
                if (AppSettings2.getInstance().getBoolean("store_to_clipboard", true))
                ClipboardMgr.addTextClipAndGet(text);
                engine.openInApp(text, null);

                if (uiService != null && uiService.isReady()) {
                    uiService.switchToIcon(true);
                }
                dismissPanel(false, true);
            } else {
                sendTextWithProvider(text, null, engine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The clipboard copy here happens before the engine check. A null engine falls back to the
	 * default one. When called from sendTextResult, the engine's app is not installed, so that
	 * call reaches requestTranslation with a callback carrying the engine name.
	 */
	private void sendTextWithProvider(String text, String link, TranslateEngine engine) {
		try {
			if (AppSettings2.getInstance().getBoolean("store_to_clipboard", true)) {
				ClipboardMgr.addTextClipAndGet(text);
			}
			if (engine == null) {
				engine = SearchManager.getInstance().getDefaultTranslateEngine();
			}
            if (engine.isAppInstalled()) {
                engine.openInApp(text, null);
                if (uiService.isReady()) {
                    uiService.switchToIcon(true);
                }
                dismissPanel(false, true);
            } else {
                String name = engine.getName();
				engine.requestTranslation(text, link, new SearchCallback(this, name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The service picks the translate engine. If that engine's app is installed, the panel is
	 * dismissed, which collapses a pinned one. Otherwise onConfirm(false) leaves a pinned panel
	 * unchanged. Nothing happens without a service.
	 */
	private void processImageResult(CandidateData candidateData) {
		try {
			if (uiService != null) {
				OcrResultCallback searchCallback = new OcrResultCallback() {
					@Override
					public void onResult(TranslateEngine engine) {
						if (engine.isAppInstalled()) {
							dismissPanel(false, true);
						} else {
							onConfirm(false);
						}
					}
				};
				uiService.selectTranslateEngine(candidateData, true, searchCallback, floatWnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the application-wide uiCreator as the task context for the engine list.
	 * finishWithResult already consumes pendingAction, so the later check only matters if
	 * something sets it again in between.
	 */
	private void startProcessing(final CandidateData candidateData) {
		TaskContext context1 = FooApp.uiCreator;
		SearchManager.EngineSelectListener engineListListener =
				new SearchManager.EngineSelectListener() {
					@Override
					public void onEngineSelected(final SearchEngine engine) {
						finishWithResult(candidateData, engine);
						onConfirm(false);
						if (pendingAction != null) {
							pendingAction.run();
							pendingAction = null;
						}
						if (aiPanel != null && aiPanel.isShowing()) {
							aiPanel.dismiss2();
						}
						
					}
				};

		SearchManager.getInstance().pickDefaultEngineList(context, engineListListener, context1);

	}

	/**
	 * Called from dismissPanel after the window is dismissed. Errors from the remote call are
	 * printed and ignored.
	 */
	private void finishSession() {
        try {
            this.uiService.resumeRemote();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Circle-crops the selected client's icon to 50dp on white and sets it, fully opaque, as the
	 * corner badge of all four AI buttons. The adapter's search icon is refreshed once the adapter
	 * exists.
	 */
	private void updateAiIcons(int type) {
        AbstractAiClient client = AbstractAiClient.createClient(type);
        Bitmap drawable = client.getIcon();
        Bitmap bitmap = ImageUtils.circleCrop(drawable, ViewDimens.dpToPx(50), ViewDimens.dpToPx(50),
                ResourceUtil.getColor2(R.color.white), null);
        imageAiExplainButton.setCornerBitmapAlpha(255);
        imageAiExplainButton.setCornerBitmap(bitmap);
        imageAiChatButton.setCornerBitmap(bitmap);
        imageAiChatButton.setCornerBitmapAlpha(255);
        textAiChatButton.setCornerBitmap(bitmap);
        textAiChatButton.setCornerBitmapAlpha(255);
        textAiExplainButton.setCornerBitmap(bitmap);
        textAiExplainButton.setCornerBitmapAlpha(255);

        if (resultAdapter != null) {
            resultAdapter.updateSearchIcon();
        }

    }

	/**
	 * Three layouts. Not expanded: text sections are hidden and the second bar's dragging follows
	 * pinned. No lock permission: the accessibility prompt replaces the results. Otherwise: the
	 * results show, and the text list and divider appear only when there are candidates. The
	 * second bar can be dragged only when there are none and the panel is pinned.
	 */
	private void updateButtonVisibility() {
		if (!isExpanded) {
			accessibilitySettingLayout.setVisibility(View.GONE);
			textResultLayout.setVisibility(View.GONE);
			textLayout.setVisibility(View.GONE);
			if (secondTitleBar != null) {
				secondTitleBar.setEnableTitleDragMove(pinned);
			}
			secondToggleModeButton.setVisibility(View.VISIBLE);
			
			return;
		}
		
		if (!AccessServiceManager.hasLockPermission(context)) {
			accessibilitySettingLayout.setVisibility(View.VISIBLE);
			switchOffView.setVisibility(View.VISIBLE);
			textResultLayout.setVisibility(View.GONE);
			textLayout.setVisibility(View.VISIBLE);
			if (secondTitleBar != null) {
				secondTitleBar.setEnableTitleDragMove(false);
			}
			secondToggleModeButton.setVisibility(View.INVISIBLE);
		}  else {
			accessibilitySettingLayout.setVisibility(View.GONE);
			textResultLayout.setVisibility(View.VISIBLE);
			textLayout.setVisibility(resultAdapter.hasCandidates() ? View.VISIBLE : View.GONE);
			dividerView.setVisibility(resultAdapter.hasCandidates() ? View.VISIBLE: View.GONE);
			if (secondTitleBar != null) {
				secondTitleBar.setEnableTitleDragMove(resultAdapter.hasCandidates() ? false : pinned);
			}
			secondToggleModeButton.setVisibility(resultAdapter.hasCandidates() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Restores both sections from preferences. Collapse mode defaults the text section closed,
	 * normal mode defaults it open, and the image section defaults open. The "close" indicator
	 * marks an open section.
	 */
	private void refreshCollapseState() {
		boolean open;
		if (isCollapseMode) {
			open = AppSettings2.getInstance().getBoolean("ocr_result_show_text_collapse", false);
		} else {
			open = AppSettings2.getInstance().getBoolean("ocr_result_show_text", true);
		}
		textContentMenuLayout.setVisibility(open ? View.VISIBLE : View.GONE);
		textTitleBarIndicator.setImageResource(open ? R.drawable.indicator_close : R.drawable.indicator_open);

		open = AppSettings2.getInstance().getBoolean("ocr_result_show_image", true);
		imageContentMenuLayout.setVisibility(open ? View.VISIBLE : View.GONE);
		imageTitleBarIndicator.setImageResource(open ? R.drawable.indicator_close : R.drawable.indicator_open);
	}


    public OCRImageZoomView getPopupPanel() {
        return popupPanel;
    }

    ImageView toggleModeButton;
    ImageView secondToggleModeButton;

    /**
     * Nothing happens unless shown. onConfirm(true) passes ignorePinned and always closes.
     * dismissPanel(false, true) only collapses a pinned panel. onConfirm(false) leaves a pinned
     * panel untouched. A full close clears the list and image selection, closes the AI chat
     * dialog, hides the ad, dismisses the window and resumes the remote service.
     */
    public void dismissPanel(boolean ignorePinned, boolean fromClose) {
		FileLogger.log("ocr result panel dimiss");

		if (isShown()) {
			if (!ignorePinned && pinned) {
				if (fromClose) {
					updateExpandState(false);
				}
				return;
			}

			if (resultAdapter != null) {
				resultAdapter.setItems(null);
			}
			imagePanel.selectItem(null);

            if (aiChatDialog != null) {
                aiChatDialog.onConfirm(true);
            }

			updateAdVisibility(false);

			floatWnd.dismiss();

			finishSession();

            // The counter is read 100 ms later. The first two dismissals raise it from 0 to 1 and
            // then 2. From the third on, it stays at 2 and runWhenReady is called instead.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
					int count = AppSettings2.getInstance().getIntPref("circle_result_show_count", 0);
					if (count >= 2) {
						OcrServiceManager.getInstance().runWhenReady(null, null);
						return;
					}

					count++;
					AppSettings2.getInstance().setIntPref("circle_result_show_count", count);
                }
            }, 100);

			AdConfigManager.getInstance().showAdAtPosition(AdConfigManager.TYPE_APP, 4);

			if (dismissListener2 != null) {
				dismissListener2.onDismiss();
			}
		}
	}

    /**
     * Returns false while shown, for a null list, or on any exception, including a
     * non-CandidateData element. Otherwise it finds the first visible candidate and matches when
     * the image panel's positive currentId equals that candidate's index.
     */
    public boolean isSameResult(List list) {
        try {
            if (isShown() || list == null) {
                return false;
            }

			CandidateData candidateData = null;
			Iterator it = list.iterator();
			while (it.hasNext()) {
				CandidateData next = (CandidateData) it.next();
				if (next.visible) {
					candidateData = next;
					break;
				}
			}

			return candidateData != null && imagePanel.currentId > 0 && imagePanel.currentId == candidateData.index;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isContentViewMissing() {
        return floatWnd.getContentView() == null;
    }

    /**
     * The list height is set first because in landscape updateImageViewHeight subtracts the list's
     * layout height.
     */
    public void onConfigurationChanged(Configuration configuration) {
        updateListHeight();
        updateImageViewHeight();
        resultAdapter.handleConfigChange(configuration);
        imagePanel.updateImageHeight(configuration);
    }

	/**
	 * Only the field and divider change here. The sections follow the next time
	 * updateButtonVisibility runs.
	 */
	public void setExpanded(boolean expanded) {
		isExpanded = expanded;
		dividerView.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * Takes effect the next time refreshCollapseState or the text title bar reads it.
	 */
	public void setCollapseMode(boolean collapseMode) {
		isCollapseMode = collapseMode;
	}

    DismissListener2 dismissListener2 = null;
    /**
     * Disables the permission manager first. With OCR type 2 and recognizer progress 2, an async
     * internet check reloads the adapter's loading state on the handler once connected. The action
     * and listener replace any earlier ones without running them. Any Throwable is logged and
     * shown as a failure toast.
     */
    public void showResult(List list, Runnable action, DismissListener2 dismissListener) {
        try {
            PermissionManager.getInstance().setEnabled(false);
            boolean isOfflineMethod = AppSettings2.getInstance().getOcrType() == 2;
            if (isOfflineMethod) {
                if (ImageRecognizer.create().getProgress() == 2) {
                    NetworkUtil.checkInternetAsync(new NetworkUtil.ResultCallback2() {
                        @Override
                        public void onResult(boolean connected) {
                            if (connected) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultAdapter.notifyLoadingChanged();
                                    }
                                });
                            }
                        }
                    });
                }
            }
            try {
                uiService.getRemoteService().onCandidateDialogShown();
            } catch (Exception e) {
                e.printStackTrace();
            }
			this.pendingAction = action;
			this.dismissListener2 = dismissListener;
			// Resets any vertical offset left by adjustPanelOffset or dragging before the content
			// is shown again.
			containerView.setTranslationY(0);
            if (isShown()) {
                updateResultList(list);
            } else {
				// Order matters: updateListHeight needs the items set, updateImageViewHeight reads
				// the list's new height, and show() reads textLayout visibility, which
				// updateButtonVisibility sets first.
				refreshCollapseState();
                resultAdapter.setItems(list);
                resultAdapter.setOnlineMode(isOfflineMethod);
                imagePanel.selectItem(list);

                updateListHeight();
                textList.scrollToPosition(0);
                updateImageViewHeight();
                updateButtonVisibility();

                if (pinned && floatWnd.isFullScreen()) {
                    floatWnd.setStatusBarVisible(false);
                }

                show();

                imagePanel.refresh();
				updateAdVisibility(true);
				isUpdating = false;

                // Posted so that the refresh check runs after show() and the current main-thread
                // work finish.
                FooApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (FVMainUIService.getInstance().isOcrRefreshing) {
							resultAdapter.markPendingFocus();
						}
					}
				});
            }
        } catch (Throwable e) {
            e.printStackTrace();
            FileLogger.logException(e);
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        }
    }

	@Override
	protected View[] createViews() {
		// Returns the root, action bar and content container to the base class. The container
		// carries the marker tag.
		contentView = (FrameLayout) ThemeLayoutInflater.from(context).inflate(R.layout.candidate_ocr_result, null);
		actionBar = (FVBaseActionBarWidget) contentView.findViewById(R.id.ret_titlebar);
		containerView = (LinearLayout) contentView.findViewById(R.id.content_panel);
		containerView.setTag(StoragePaths.marker);
		return new View[] {contentView, actionBar, containerView};
	}

	@Override
	public void onConfirm(boolean cancel) {
		dismissPanel(cancel, false);
	}

	@Override
	protected boolean isExpanded() {
		return imageLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean handleBack() {
        if (aiChatDialog != null && aiChatDialog.isShown()) {
            aiChatDialog.onConfirm(true);
			return true;
		}

		if (aiExplainDialog != null && aiExplainDialog.isShown()) {
			aiExplainDialog.onConfirm(true);
			return true;
		}

		if (popupPanel != null && popupPanel.isShowing()) {
			popupPanel.close();
			return true;
		}
		onConfirm(true);
		return true;
	}

	@Override
	protected void updateExpandState(boolean expanded) {
		super.updateExpandState(expanded);
		if (expanded) {
			updateButtonVisibility();
			imageLayout.setVisibility(View.VISIBLE);
		} else {
			dividerView.setVisibility(View.GONE);
			textLayout.setVisibility(View.GONE);
			imageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored when hidden or while isUpdating is set. If the candidate count shrinks, for example
	 * from 5 to 3, the list height is recalculated and adjustPanelOffset(3, 5) moves the panel. If
	 * selectItem reports a change, a pinned panel expands and the zoom popup closes.
	 */
	public void updateResultList(List list) {
		if (!isShown() || isUpdating) {
			return;
		}

		int count = resultAdapter.getCandidateCount();
		resultAdapter.setItems(list);
		if (count != resultAdapter.getCandidateCount()) {
			updateListHeight();

			if (count > resultAdapter.getCandidateCount()) {
				adjustPanelOffset(resultAdapter.getCandidateCount(), count);
			}
		}
		updateButtonVisibility();
		if (imagePanel.selectItem(list)) {
			if (pinned) {
				updateExpandState(true);
			}
			if (popupPanel != null && popupPanel.isShowing()) {
				popupPanel.close();
			}
		}

		if (floatWnd.isFullScreen()) {
			floatWnd.setStatusBarVisible(false);
		}

		// Short-circuit order matters: setAutoDismiss(true) is called only when the window is not
		// on top and auto-show is not disabled. The window is pinned only when
		// that call also returns false.
		if (FooApp.floatWindowManager.isWindowShowing(floatWnd) || isAutoShowDisabled || floatWnd.setAutoDismiss(true)) {
			return;
		}

		floatWnd.setPinned(true);
	}

	/**
	 * Applies only when unpinned and shrinking. With container y 300 and 5 rows falling to 3, the
	 * new top is 300 plus 20dp times 2. When the list empties, the top moves down by the text menu
	 * height minus 10dp if that menu is open, or by the title bar height if not.
	 */
	public void adjustPanelOffset(int pos, int oldSize) {
		if (!pinned && pos < oldSize) {
			float posY = containerView.getY();
			float newTop = posY + ViewDimens.dpToPx(20) * (oldSize - pos);
			if (pos == 0) {
				newTop = textContentMenuLayout.getVisibility() == View.VISIBLE ? posY + textContentMenuLayout.getHeight() - ViewDimens.dpToPx(10) : posY + textTitleBar.getHeight();
			}
			containerView.setY(newTop);
		}
	}

	@Override
	protected void show() {
		super.show();
		if (pinned) {
			containerView.setTranslationY(0);
		}
		updateListHeight();
		updateImageViewHeight();
		titleBar.setEnableTitleDragMove(pinned);
		boolean hasCandidate = textLayout.getVisibility() == View.VISIBLE;
		secondTitleBar.setEnableTitleDragMove(hasCandidate ? false : pinned);
		secondToggleModeButton.setVisibility(hasCandidate ? View.INVISIBLE : View.VISIBLE);
		toggleModeButton.setImageResource(pinned ? R.drawable.toolbar_unpin : R.drawable.toolbar_pin);
		secondToggleModeButton.setImageResource(pinned ? R.drawable.toolbar_unpin : R.drawable.toolbar_pin);
	}

	/** Pushes the window's current layout params to the window manager. */
	private void updateWindowLayout() {
		floatWnd.onResume();
	}

	/**
	 * Portrait or large screens use the full height with 16dp bottom padding. Otherwise the image
	 * height is the display height minus 260dp and the list height, or minus 280dp and the list
	 * height when pinned, with 4dp padding. Example at density 2: display 1080, list 80, unpinned
	 * gives 1080 − 600 = 480. A wrap-content list contributes its -2.
	 */
	public void updateImageViewHeight() {
		updateWindowLayout();

		if (DisplayUtil.isPortrait() || DisplayUtil.isLargeScreen(FooApp.context)) {
			imagePanel.setPanelHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			FileLogger.log("updateImageViewHeight isPortrait true ");
			imageLayout.setPadding(0, 0, 0, ViewDimens.dpToPx(16));
			return;
		}

		DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(FooApp.context);
		LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) textList.getLayoutParams();
		int listHeight = ViewDimens.dpToPx(260) + lParam.height;
		int padding = ViewDimens.dpToPx(24);
		if (pinned) {
			listHeight = lParam.height + ViewDimens.dpToPx(220);
			listHeight += ViewDimens.dpToPx(60);
			padding = ViewDimens.dpToPx(4);
		}

		imagePanel.setPanelHeight(info.height - listHeight);
		imageLayout.setPadding(0,0,0, padding);
		if (FileLogger.enabled) {
			FileLogger.log("updateImageViewHeight ori " + FooApp.context.getResources().getConfiguration().orientation + ", width " + info.width + ", height " + info.height);
		}
	}

	/**
	 * The list defaults to WRAP_CONTENT height and MATCH_PARENT width. The threshold is 5 rows in
	 * portrait and 1 otherwise. Reaching it fixes the height at threshold times 40dp and turns on
	 * the scrollbar: 7 portrait candidates give 200dp, and 3 stay wrapped. An empty list always
	 * wraps.
	 */
	public void updateListHeight() {
		int i = 1;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textList.getLayoutParams();
		params.height = -2;
		params.width = -1;

		boolean portrait = DisplayUtil.isPortrait();
		if (portrait) {
			i = 5;
		}

		if (resultAdapter.getCandidateCount() >= i) {
			params.height = i * ViewDimens.toPixels(context, itemHeightDp);
			textList.setVerticalScrollBarEnabled(true);
		} else {
			textList.setVerticalScrollBarEnabled(false);
		}
		textList.setLayoutParams(params);

		if (portrait || DisplayUtil.isLargeScreen(FooApp.context)) {
			textLayout.setPadding(0, 0, 0, ViewDimens.dpToPx(16));
		} else {
			textLayout.setPadding(0, 0, 0, ViewDimens.dpToPx(4));
		}
	}

    /**
     * Package-level getters that give helper classes in this package the context, task context,
     * window and container.
     */
    Context getContext() {
        return this.context;
    }

    TaskContext getUICreator() {
        return this.uiCreator;
    }

    FooFloatWndUI getFloatWnd() {
        return this.floatWnd;
    }

    LinearLayout getContentContainer() {
        return this.containerView;
    }

    /**
     * Shows or hides the window's loading indicator.
     */
    void setLoading(boolean loading) {
        if (loading) {
            this.floatWnd.showLoading();
        } else {
            this.floatWnd.dismissLoading();
        }
    }

    /**
     * These static methods take the panel as an argument and read or replace its private fields
     * directly, or run its private flows, with no checks of their own.
     */
    static Handler getHandler(OcrResultPanel p) {
        return p.handler;
    }

    static ClipboardManager getClipboardManager(OcrResultPanel p) {
        return p.clipboardManager;
    }

    static WindowManager getWindowManager(OcrResultPanel p) {
        return p.windowManager;
    }

    static FVMainUIService getUiService(OcrResultPanel p) {
        return p.uiService;
    }

    static ScreenshotActionListener getResultListener(OcrResultPanel p) {
        return p.resultListener;
    }

    static OCRTextResultAdapter getResultAdapter(OcrResultPanel p) {
        return p.resultAdapter;
    }

    static View getTextLayout(OcrResultPanel p) {
        return p.textLayout;
    }

    static TextSearchResultPanel getAiPanel(OcrResultPanel p) {
        return p.aiPanel;
    }

    static void setAiPanel(OcrResultPanel p, TextSearchResultPanel panel) {
        p.aiPanel = panel;
    }

    static TextResultDialog getAiChatDialog(OcrResultPanel p) {
        return p.aiChatDialog;
    }

    static void setAiChatDialog(OcrResultPanel p, TextResultDialog dialog) {
        p.aiChatDialog = dialog;
    }

    static OCRImageZoomView getPopupPanelFrom(OcrResultPanel p) {
        return p.popupPanel;
    }

    static void setPopupPanel(OcrResultPanel p, OCRImageZoomView view) {
        p.popupPanel = view;
    }

    /**
     * While true, updateResultList drops incoming lists until the next first-show of showResult
     * clears the flag.
     */
    static void setUpdating(OcrResultPanel p, boolean updating) {
        p.isUpdating = updating;
    }

    /**
     * Sets the flag that stops updateResultList from auto-dismissing or pinning the window.
     */
    static void setEditingImage(OcrResultPanel p, boolean editing) {
        p.isAutoShowDisabled = editing;
    }

    static void callFinishWithResult(OcrResultPanel p, CandidateData item, SearchEngine engine) {
        p.finishWithResult(item, engine);
    }

    static void callFinishSession(OcrResultPanel p) {
        p.finishSession();
    }

    static void callSendTextResult(OcrResultPanel p, String text) {
        p.sendTextResult(text);
    }

    static void callHandleSearchText(OcrResultPanel p, String text) {
        p.handleSearchText(text);
    }

    static void callStartProcessing(OcrResultPanel p, CandidateData item) {
        p.startProcessing(item);
    }

    /**
     * Routes to processImageResult, the translate-engine selection path for an image candidate.
     */
    static void callHandleCandidate(OcrResultPanel p, CandidateData item) {
        p.processImageResult(item);
    }

    static void callShowImageSlices(OcrResultPanel p, CandidateData item) {
        p.showImageSlices(item);
    }

    static void callOpenSearchUrl(OcrResultPanel p, String url, String text, String linkTitle) {
        p.openSearchUrl(url, text, linkTitle);
    }

    static void callUpdateButtonVisibility(OcrResultPanel p) {
        p.updateButtonVisibility();
    }
}
