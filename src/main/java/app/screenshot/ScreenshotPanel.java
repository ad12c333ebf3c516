/*
 * Drives the screenshot preview panel: it shows the selected capture's bitmap, wires the toolbar
 * buttons and the overflow menu, and forwards most taps to a ScreenshotActionListener. The host
 * passes candidate lists to selectItem, which binds the first visible entry and adjusts the share
 * icon and region buttons. refresh then rereads settings and shows or hides the root view. The
 * field currentItem is the shared state: most click handlers do nothing while it or the listener
 * is null, and hide or clearCurrentItem empties it. A layout pass while the pending flag is still
 * set can play an entry animation on an overlay image supplied by the host.
 */
package app.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.product.FvFileRecommender;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LibLoader;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ViewDimens;
import app.util2.WatermarkHelper;
import workflow.WorkflowManager2;
import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Abstract so that hosts subclass it; the protected onActionSelected hook has an empty default
 * body that subclasses can override.
 */
public abstract class ScreenshotPanel {

	/**
	 * Lower bound that setPanelHeight applies to non-negative heights; it is computed once, when
	 * the class loads.
	 */
	private static final int minHeight = ViewDimens.dpToPx(40);
	
	/**
	 * Overflow menu created once by the TaskContext in the constructor and refilled on each
	 * showMoreMenu call; selectItem repositions it while it is open.
	 */
	private ListPopup popup = null;

	private ImageView imageView = null;
	private MenuImageView btnRegionScreenShot = null;

	/**
	 * Overlay view from the host that carries the bitmap during the entry animation while
	 * imageView is hidden; selectItem loads it with the same bitmap as imageView.
	 */
	private ImageView mAnmationImage = null;

	/**
	 * Selected capture; null means nothing is selected, and most handlers check it before calling
	 * the listener.
	 */
	private CandidateData currentItem = null;

	private ScreenshotActionListener actionListener = null;

	private TaskContext menuFactory = null;

	private Handler handler = new Handler();

	private MenuImageView btnLongScreenshotView;
	private MenuImageView mButtonSearch;
	private MenuImageView mButtonShare;
	private MenuImageView mButton3;
	private MenuImageView mButton4;
	private MenuImageView mButton5;
	private MenuImageView mButton6;
	/**
	 * True until the entry animation has started once or refresh has run. Nothing sets it back to
	 * true, so the animation plays at most once per panel.
	 */
	private boolean mPendingShowAnimation = true;

	private LinearLayout mImageViewWrapper = null;

	/**
	 * Chooses the region button's action: true calls recordArea, false calls recordGif; refresh
	 * reloads it from the capture-to-video setting.
	 */
	private boolean mRecordRegion = true;
	/**
	 * Index of the item last picked by selectItem; it is -1 before any pick, and clearCurrentItem
	 * leaves it unchanged.
	 */
	public int currentId = -1;
	private Context context;
	private View rootView;

	/**
	 * Looks up the panel's views under root, installs the layout and click listeners, creates the
	 * popup from menuFactory and then configures the toolbar. The button fields must be assigned
	 * before setupToolbar runs, because it dereferences each of them.
	 */
	public ScreenshotPanel(Context context, View root, final TaskContext menuFactory, ImageView aniView) {
        this.context = context;
        rootView = root;
		handler = new Handler();
		imageView = (ImageView) root.findViewById(R.id.candidate_ocr_image);
		mImageViewWrapper = (LinearLayout) root.findViewById(R.id.candidate_ocr_image_wrapper);
		mAnmationImage = aniView;

		// Runs after every layout of imageView. The animation starts only while it is pending,
		// with a selected item that has bounds, and once the view sits at a positive window
		// position on both axes; a layout before the view is placed is skipped, and a later one
		// tries again.
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				int[] xy = new int[2];
				imageView.getLocationInWindow(xy);
				LogUtil.logError("OCRImageCandidateViewWrapper",
						"#########OnlayoutChanged " + xy[0] + ", " + xy[1] + ", " + left + ", " + top);
				if (mPendingShowAnimation && currentItem != null && currentItem.bounds != null && xy[0] > 0
						&& xy[1] > 0) {

					// Animate the captured bitmap from its screen bounds into the thumbnail position
					imageView.setVisibility(View.INVISIBLE);
					mAnmationImage.setImageBitmap(currentItem.bitmap);
					mAnmationImage.setVisibility(View.VISIBLE);

					AnimationSet set = new AnimationSet(true);

					// Moves the overlay from the capture bounds' top-left corner to imageView's
					// window position, both given as absolute pixel offsets.
					Animation animation = new TranslateAnimation(Animation.ABSOLUTE, currentItem.bounds.left,
							Animation.ABSOLUTE, xy[0], Animation.ABSOLUTE, currentItem.bounds.top,
							Animation.ABSOLUTE, xy[1]);
					// The starting scale is the smaller of the width and height ratios between
					// bitmap and thumbnail. A 1080x600 bitmap in a 360x200 view gives min(3.0,
					// 3.0) = 3, and a 1080x400 bitmap gives min(3.0, 2.0) = 2; the overlay then
					// shrinks from that factor to 1 about its centre.
					float ratio = Math.min((float) currentItem.bitmap.getWidth() / imageView.getWidth(),
							(float) currentItem.bitmap.getHeight() / imageView.getHeight());
					Animation scaleAni = new ScaleAnimation(ratio, 1, ratio, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					// The duration set on the set applies to both child animations, which share
					// the set's interpolator because of the true constructor argument.
					set.setDuration(250);
					set.addAnimation(scaleAni);
					set.addAnimation(animation);
					// The end listener is attached to the translate child, not to the set; it
					// swaps the overlay back out for imageView.
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mAnmationImage.setVisibility(View.GONE);
							imageView.setVisibility(View.VISIBLE);
						}
					});
					// Restores the same visibility state 400 ms after start, 150 ms after the 250
					// ms animation should end, whether or not the end callback ran; running both
					// does no harm, since they set identical states.
					mAnmationImage.postDelayed(new Runnable() {

						@Override
						public void run() {
							mAnmationImage.setVisibility(View.GONE);
							imageView.setVisibility(View.VISIBLE);
						}
					}, 400);
					mAnmationImage.startAnimation(set);

					// Cleared so that later layouts, including those caused by the visibility
					// changes above, do not restart the animation.
					mPendingShowAnimation = false;
				}
			}
		});
		// A tap on the thumbnail opens the image with edit set to false; the margin view, when the
		// layout has one, does the same.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null && currentItem != null)
					actionListener.openImage(currentItem, false);
			}
		});

		View marginView = root.findViewById(R.id.margin_view);
		if (marginView != null) {
			marginView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (actionListener != null && currentItem != null)
						actionListener.openImage(currentItem, false);
				}
			});
		}

		// The region button calls recordArea or recordGif depending on mRecordRegion; exceptions
		// thrown by the listener are caught and printed rather than leaving the click handler.
		btnRegionScreenShot = (MenuImageView) root.findViewById(R.id.region_record);
		btnRegionScreenShot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentItem != null) {
					try {
						if (mRecordRegion)
							actionListener.recordArea(currentItem);
						else
							actionListener.recordGif(currentItem);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		btnLongScreenshotView = (MenuImageView) root.findViewById(R.id.long_screenshot);
		btnLongScreenshotView.setDrawText(ResourceUtil.getString(StringResources.long_screenshot));
		btnLongScreenshotView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentItem != null) {
					try {
						actionListener.longScreenshot(currentItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The popup is created here against the panel's context and reused for every overflow
		// menu.
		this.menuFactory = menuFactory;
		popup = menuFactory.create(this.context);

		mButtonSearch = (MenuImageView) root.findViewById(R.id.image_icon_search);
		mButtonShare = (MenuImageView) root.findViewById(R.id.image_icon_share);
		mButton3 = (MenuImageView) root.findViewById(R.id.image_icon3);
		mButton4 = (MenuImageView) root.findViewById(R.id.image_icon4);
		mButton5 = (MenuImageView) root.findViewById(R.id.image_icon5);
		mButton6 = (MenuImageView) root.findViewById(R.id.image_icon6);
		setupToolbar();
	}

	/**
	 * Assigns icons, labels and listeners to the six toolbar buttons. The third button's role
	 * depends on FooApp.isFreeVersion, which is read both here and again at click time.
	 */
	private void setupToolbar() {
		mButtonSearch.setImageResource(R.drawable.toolbar_search);
		mButtonSearch.setDrawText(ResourceUtil.getString(StringResources.action_search));
		mButtonSearch.setCornerBitmapAlpha(255);
		mButtonSearch.setCornerTextAlpha(255);
        // SearchManager sets the search button's icon; refresh repeats this call.
        SearchManager.getInstance().showDefaultIcon(mButtonSearch, true);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null && currentItem != null)
					actionListener.search(currentItem);
			}
		});

        // Long-click handlers that return true consume the press, so no normal click follows it.
        mButtonSearch.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (actionListener != null && currentItem != null)
					actionListener.searchLong(currentItem);
				return true;
			}
		});

		mButtonShare.setImageResource(R.drawable.toolbar_share);
		mButtonShare.setDrawText(ResourceUtil.getString(StringResources.action_share));
		mButtonShare.setCornerBitmapAlpha(255);
		mButtonShare.setCornerTextAlpha(255);
		mButtonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null && currentItem != null)
					actionListener.share(currentItem, false);
			}
		});

		mButtonShare.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (actionListener != null && currentItem != null)
					actionListener.share(currentItem, true);
				return true;
			}
		});

		// In the free version this becomes a settings button with no corner mark; otherwise it
		// copies the image and shows a corner mark.
		if (FooApp.isFreeVersion) {
			mButton3.setImageResource(R.drawable.toolbar_setting);
			mButton3.setDrawText(ResourceUtil.getString(StringResources.menu_setting));
		} else {
			mButton3.setImageResource(R.drawable.toolbar_copy);
			mButton3.setDrawText(ResourceUtil.getString(StringResources.action_copy));

			mButton3.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
			mButton3.setCornerIconSize(ViewDimens.dpToPx(4));
			mButton3.setCornerBitmapAlpha(255);
			mButton3.setCornerTextAlpha(255);
		}
		mButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In the free version the tap opens settings with id 202, the same id the
				// overflow's settings entry passes, but it still requires a selected item.
				if (actionListener != null && currentItem != null) {
					if (FooApp.isFreeVersion)
						actionListener.openSettings(202);
					else
						actionListener.copyImage(currentItem);
				}
			}
		});

		mButton3.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false in the free version leaves the long press unconsumed.
				if (!FooApp.isFreeVersion)
					actionListener.copyImageLong(currentItem);
				return !FooApp.isFreeVersion;
			}
		});

		mButton4.setImageResource(R.drawable.toolbar_send);
		mButton4.setDrawText(ResourceUtil.getString(StringResources.action_send));
		mButton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null && currentItem != null)
					actionListener.send(currentItem);
			}
		});

		mButton5.setImageResource(R.drawable.toolbar_save);
		mButton5.setDrawText(ResourceUtil.getString(StringResources.action_save));
		mButton5.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
		mButton5.setCornerIconSize(ViewDimens.dpToPx(4));
		mButton5.setCornerBitmapAlpha(255);
		mButton5.setCornerTextAlpha(255);
		// The corner overlay shows while FvFileRecommender allows it, and the first save tap turns
		// it off.
		mButton5.setOverlayEnabled(FvFileRecommender.canShowPoint());
		mButton5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves with a true flag and a null name; the cast expects the selected item to be
				// an ImageCandidate. The overlay reset and the recommender check run even when
				// nothing is selected, and the dialog's callback reports to the listener only if
				// one is set.
				if (currentItem != null)
					((ImageCandidate) currentItem).saveImage(null, true, null);
				mButton5.setOverlayEnabled(false);
				if (FvFileRecommender.canAutoShow()) {
					FvFileRecommender.showDialog(true, 2, new Runnable() {

						@Override
						public void run() {
							if (actionListener != null)
								actionListener.afterSave(null);
						}
					});
				}
			}
		});

		// The long press is consumed only when it reached the listener; otherwise returning false
		// lets normal press handling continue.
		mButton5.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (actionListener != null && currentItem != null) {
					actionListener.saveLong(currentItem);
					return true;
				}
				return false;
			}
		});

		mButton6.setImageResource(R.drawable.toolbar_menu);
		mButton6.setDrawText(ResourceUtil.getString(StringResources.more));
		mButton6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu opens only when a listener and an item are both present, which is why
				// the menu callbacks call actionListener without null checks.
				if (actionListener != null && currentItem != null)
					showMoreMenu(mButton6, currentItem);
			}
		});
	}

	/** Told when an image action menu is opened, with its label; panels that host this one react. */
	protected void onActionSelected(String action) {
	}

	private void showMoreMenu(View anchor, final CandidateData candidate) {
        onActionSelected(ResourceUtil.getString(StringResources.more));
        List<PluginMenuItem> menuItems = new ArrayList<PluginMenuItem>();

        // Upgrade appears only in a free build that is not also flagged as pro.
        if (FooApp.isFreeVersion && !FooApp.isProVersion) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.button_upgrade), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View iu, String menu) {
                    actionListener.upgrade();
                }
            }));
        }

        if (!FooApp.isFreeVersion) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_edit),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.openImage(currentItem, true);
                        }
                    }));

            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.watermark),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.openSettings(203);
                        }
                    }));
        }

        // Properties, and open-folder further down, both need a visible ImageCandidate whose
        // filePath is not empty.
        if (!FooApp.isFreeVersion && currentItem.visible && currentItem instanceof ImageCandidate
                && !AndroidUtils.isEmpty(((ImageCandidate) currentItem).filePath)) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.property),
                    new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.showProperty(candidate);
                        }
                    }));
        }

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.setting_main_icon),
                new PluginMenuItem.ActionCallback() {

                    @Override
                    public void onAction(View iu, String menu) {
                        actionListener.setMainIcon(candidate);
                    }
                }));

        if (!AppSettings2.getInstance().isEInkMode()) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.setting_wall_paper),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.setWallpaper(candidate);
                        }

                    }));
        }

        if (!FooApp.isFreeVersion) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.image_gif),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.gif(candidate);
                        }
                    }));

        }

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_rename),
                new PluginMenuItem.ActionCallback() {

                    @Override
                    public void onAction(View iu, String menu) {
                        // Rename starts from the file name with getNameWithoutExt applied,
                        // preselects all of it and caps input at 100 characters.
                        final String name = PathUtils2.getNameWithoutExt(
                                ((ImageCandidate) currentItem).getFileName());
                        final EditTextDialog dialog = new EditTextDialog(FooApp.context,
                                ResourceUtil.getString(StringResources.action_rename), name, FloatWindowManager.getUICreatorOf(anchor));
                        dialog.getEditText().setSelection(0, name.length());
                        dialog.setMaxLength(100);
                        dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Blank input leaves the dialog open. An unchanged name closes it
                                // without saving, and a new name is passed through
                                // getNameWithoutExt and saved via saveImage before the dialog
                                // closes.
                                String txt = dialog.getText().trim();
                                if (!TextUtils.isEmpty(txt)) {
                                    if (!txt.equals(name)) {
                                        ((ImageCandidate) currentItem).saveImage(null, true, PathUtils2.getNameWithoutExt(txt));
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.setDefaultNegativeButton();
                        dialog.show();
                    }
                }));

        if (!FooApp.isFreeVersion && currentItem.visible && currentItem instanceof ImageCandidate
                && !AndroidUtils.isEmpty(((ImageCandidate) currentItem).filePath)) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_open_folder),
                    new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.openFolder(candidate);
                        }
                    }));
        }

        if (!FooApp.isFreeVersion) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.menu_setting),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.openSettings(202);
                        }
                    }));

            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.note),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View iu, String menu) {
                            actionListener.note(currentItem);
                        }
                    }));
        }

        if (!FooApp.isFreeVersion) {
            List workflows = WorkflowManager2.listMatchingWorkflows("image/*");
            if (workflows != null && workflows.size() > 0) {
                // A divider goes under the last fixed entry before the workflow names are
                // appended; the list cannot be empty here, because the main-icon and rename
                // entries are always added.
                PluginMenuItem lastMenu = menuItems.get(menuItems.size() - 1);
                lastMenu.setDivider(true);

                for (int i = 0; i < workflows.size(); i++) {
                    PluginMenuItem menu = new PluginMenuItem(((Workflow) workflows.get(i)).name,
                            new PluginMenuItem.ActionCallback() {

                                @Override
                                public void onAction(View iu, String menu) {
                                    // The callback's menu string is forwarded as the workflow
                                    // name.
                                    actionListener.runWorkflow(menu, candidate);
                                }
                            });
                    menuItems.add(menu);
                }
            }
        }

        // The width is given in dp, and the popup is shown at the anchor, which is the more
        // button.
        popup.setItems(menuItems);
        popup.setPreferredWidthDp(178);
        popup.showAt(anchor, null);
    }

	public CandidateData getCurrentItem() {
		return currentItem;
	}

	/**
	 * Hides the whole root and drops the selection, so later button taps stop at the null checks.
	 */
	public void hide() {
		rootView.setVisibility(View.GONE);
		clearCurrentItem();
	}

	/**
	 * Allows 120 dp of thumbnail height on large screens or in portrait, and 60 dp otherwise.
	 */
	public void updateImageHeight(Configuration config) {
		if (DisplayUtil.isLargeScreen(FooApp.context) || DisplayUtil.isPortrait())
			imageView.setMaxHeight(ViewDimens.dpToPx(120));
		else
			imageView.setMaxHeight(ViewDimens.dpToPx(60));
	}

	public void clearCurrentItem() {
		currentItem = null;
	}

	/**
	 * Binds the first visible entry of the list and returns true only when a new item was bound. A
	 * null or empty list clears the selection, but a list with no visible entry keeps the old one.
	 * For example, with index 0 hidden and index 1 visible, index 1 is picked; if index 1 is
	 * already current, the call returns false and nothing is redrawn.
	 */
	public boolean selectItem(List<CandidateData> mCurrentData) {
		if (mCurrentData == null || mCurrentData.size() == 0) {
			clearCurrentItem();
			return false;
		}
		CandidateData data = null;
		for (CandidateData d : mCurrentData) {
			if (d.visible) {
				data = d;
				break;
			}
		}
		if (data == null)
			return false;
		if (currentItem != null && currentItem.index == data.index)
			return false;

		currentId = data.index;
		// handler.post defers resetPosition on an open popup until after this call has returned.
		if (popup.isShowing()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					popup.resetPosition();
				}
			});
		}

		if (currentItem != null && currentItem.checked && currentItem.index == data.index)
			return false;

		currentItem = data;

		// With watermarking on, applyWatermark runs on the item first. The preview shows the
		// resized bitmap only if image preview is also enabled; otherwise it shows the bitmap
		// field read before that call.
		Bitmap bmp = currentItem.bitmap;
		if (WatermarkHelper.isWatermarkEnabled()) {
			((ImageCandidate) currentItem).applyWatermark();

			if (WatermarkHelper.isImagePreviewEnabled()) {
				bmp = ((ImageCandidate) currentItem).getResizedBitmap();
			}
		}
		imageView.setImageBitmap(bmp);
		mAnmationImage.setImageBitmap(bmp);

		if (currentItem instanceof ImageCandidate) {
			// The share button's corner icon is the app icon resolved for a send intent built on
			// the item's file path.
			Intent shareIntent = AndroidUtils.buildSendIntent(FooApp.context,
					((ImageCandidate) currentItem).createFilePath());
			mButtonShare.setCornerBitmap(ShareUtils.getAppIcon(shareIntent));
			((ImageCandidate) currentItem).setImageView(imageView);

			// Auto-save defaults to off, and it passes false where the save button passes true.
			if (AppSettings2.getInstance().getBoolean("auto_save_screen_capture", false))
				((ImageCandidate) currentItem).saveImage(null, false, null);

			// The region and long-screenshot buttons hide in the free version, or when the shorter
			// side of the capture bounds is under dpToPx(40); bounds of 300x30 pixels, for
			// instance, give minw 30 for that comparison. Items without bounds leave both buttons
			// as they were.
			if (currentItem.bounds != null) {
				int minw = currentItem.bounds.width() < currentItem.bounds.height() ? currentItem.bounds.width()
						: currentItem.bounds.height();
				if (FooApp.isFreeVersion == true || minw < ViewDimens.dpToPx(40)) {
					btnRegionScreenShot.setVisibility(View.GONE);
					btnLongScreenshotView.setVisibility(View.GONE);
				} else {
					btnRegionScreenShot.setVisibility(View.VISIBLE);
					btnLongScreenshotView.setVisibility(View.VISIBLE);
				}
			}
		}

		return true;
	}

	/**
	 * A negative height means wrap content; any other value is raised to at least minHeight, so
	 * both 0 and a height just under minHeight become minHeight.
	 */
	public void setPanelHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mImageViewWrapper.getLayoutParams();
		if (height < 0)
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		else
			lp.height = height < minHeight ? minHeight : height;
		mImageViewWrapper.requestLayout();
	}

	public void setActionListener(ScreenshotActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Rereads settings into the search icon and the region button, cancels a pending entry
	 * animation, then shows the root if an item is selected, or else calls hide, which also clears
	 * the selection.
	 */
	public void refresh() {
		SearchManager.getInstance().showDefaultIcon(mButtonSearch, true);

		mRecordRegion = AppSettings2.getInstance().isCaptureToVideo();
		if (mRecordRegion) {
			btnRegionScreenShot.setImageResource(R.drawable.toolbar_screenrecorder_area);
			btnRegionScreenShot.setDrawText(ResourceUtil.getString(StringResources.region_screenrecorder));
		} else {
			btnRegionScreenShot.setImageResource(R.drawable.toolbar_screenrecorder_gif);
			btnRegionScreenShot.setDrawText(ResourceUtil.getString(StringResources.image_gif));
		}
		mPendingShowAnimation = false;

		if (currentItem != null)
			rootView.setVisibility(View.VISIBLE);
		else
			hide();
	}

	/**
	 * Reveals the ad image in the root view and routes its taps to the given listener.
	 */
	public void setAdClickListener(View.OnClickListener listener) {
		ImageView image = (ImageView) rootView.findViewById(R.id.ad_image);
		image.setVisibility(View.VISIBLE);
		image.setOnClickListener(listener);
	}

	/** Shows or hides the image's action buttons, the region ones with them. */
	public void setToolbarVisible(boolean visible) {
		for (View button : new View[]{mButtonSearch, mButtonShare, mButton3, mButton4, mButton5, mButton6}) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		setRegionButtonsVisible(visible);
	}

	/**
	 * Visibility set here can be overridden by the next selectItem, which decides the region
	 * buttons from the free-version flag and the capture size.
	 */
	public void setRegionButtonsVisible(boolean b) {
		if (!b) {
			btnRegionScreenShot.setVisibility(View.GONE);
			btnLongScreenshotView.setVisibility(View.GONE);
		} else {
			btnRegionScreenShot.setVisibility(View.VISIBLE);
			btnLongScreenshotView.setVisibility(View.VISIBLE);
		}
	}
}
