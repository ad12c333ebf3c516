/*
 * Shows a PDF page by page inside a title-bar wrapper whose toolbar hides itself, and adds share,
 * close, main-window and property menu entries. openWithArgs reads the "url" key, builds views
 * through initViews and shows "current/total" in the bar. setDataCallback queues ocrTask on the
 * work handler. That task snapshots the page bitmap and its offset, runs text detection twice and
 * reports the regions shifted by the offset. onInsetsChanged moves a selection into page
 * coordinates and posts selectionTask, which crops the page, starts recognition and shows
 * candidates. OCR results return through notifyTask. pageBitmap and pageOffset are written on the
 * work thread and read on the main thread.
 */
package app.plugin.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;
import callback.PluginView;
import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.dialogs.FilePropertyDialog;
import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.ImageUtils;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;
import app.view.PageView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.service.ocrservice.OcrClient;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMultiImageWidget;
import com.galnono.android.widget.FVPdfWidget;
import com.galnono.android.widget.textwidget.TextSegmentManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PdfViewerPlugin extends PluginBase {
	Context context;
	FVPdfWidget pdfWidget = null;
	boolean hasContent = false;
	String pdfPath = null;
	/**
	 * Hides the action bar. It runs directly, or it is posted 2000 ms later by the toggle listener
	 * and by onResume.
	 */
	Runnable hideToolbarTask = new Runnable(){

		@Override
		public void run() {
			actionBar.setVisibility(View.GONE);			
		}		
	};	
	
	/**
	 * A tap on the page toggles the bar. Hiding it also cancels a pending auto-hide, and showing
	 * it schedules a new auto-hide 2000 ms later.
	 */
	View.OnClickListener toggleToolbarListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (actionBar.getVisibility() == View.VISIBLE){				
				hideToolbarTask.run();
				FooApp.mainHandler.removeCallbacks(hideToolbarTask);
			}else{
				actionBar.setVisibility(View.VISIBLE);			
				FooApp.mainHandler.postDelayed(hideToolbarTask, 2000);
			}
		}
	};
	
	/**
	 * Passed to buildRects together with each detection result. It is computed once from 20 dp
	 * when the class loads.
	 */
	private static final int detectRadius = ViewDimens.dpToPx(20);
	private static PluginItem pdfItem;
	private FVActionBarWidget actionBar;
	ExitListener closeCallback = null;
	PluginView titleBarCallback = new PluginView.TitleBarCallback() {
		@Override
		public void onAccessClick() {
			FooApp.WebWidgetHelper.onStop();
		}
		
		@Override
		public void onWindowSizeLongClick(View v) {
			FooApp.WebWidgetHelper.attachView(v);
		}
		
		@Override
		public void onWindowSizeClick() {
			FooApp.WebWidgetHelper.refreshAll();
		}

		@Override
		public void onMenuClick(View v) {
			// The popup is created for the window that holds the menu button. Its items are a
			// fresh copy of getExtraList.
			ListPopup menuListPopupWindow = FloatWindowManager.getUICreatorOf(v).create(context);
			List<PluginMenuItem> menuItemList = new ArrayList();
			menuItemList.addAll(getExtraList());
			
			menuListPopupWindow.setItems(menuItemList);
			menuListPopupWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), ViewGroup.LayoutParams.WRAP_CONTENT);
			// Limits the popup to four fifths of the display width, for example 864 px on a
			// display 1080 px wide.
			menuListPopupWindow.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context)*4/5);
			menuListPopupWindow.showAt(v, null);
		}
	};
	DataCallback ocrCallback = null; 
	/**
	 * The last page snapshot and the screen offset of that page. The pair is replaced together in
	 * ocrTask and read by selectionTask and onInsetsChanged.
	 */
	volatile Bitmap pageBitmap = null;
	volatile int[] pageOffset = new int[2];	
	/**
	 * A direct buffer that is reused across runs. It is reallocated only when a page needs more
	 * bytes than its capacity.
	 */
	ByteBuffer pixelBuffer = null;
	/**
	 * Runs on the work handler. Every path ends by calling ocrCallback exactly once, with null
	 * regions on any early exit.
	 */
	Runnable ocrTask = new Runnable() {		
		@Override
		public void run() {
			Bitmap bmp = pageBitmap;
			int[] offset = pageOffset;
			// When a widget exists, a fresh snapshot replaces the cached one. Transparent pixels
			// are filled with opaque white before detection runs.
			if (pdfWidget != null ){
				// Assigning a new array, instead of writing into the old one, lets a reader that
				// already took the old reference keep a matching bitmap and offset pair.
				offset = new int[2];
				bmp = pdfWidget.getPageBitmap(offset);
				ImageUtils.fillTransparent(bmp, 0xffffffff);
				pageBitmap = bmp;
				pageOffset = offset;
			}
			
			if (bmp == null) {
				ocrCallback.onData(null,null);
				return;
			}
			
			List<Rect> rects = null;
			int version = OpenCV.currentVersion(); 
			// Here ocrCallback receives no regions.
			if (version < 3 && !OpenCV.canDownload()) {
				ocrCallback.onData(null, null);
				return;
			}
			
			// below version 3 the image library is fetched first and no regions are reported
			if (version < 3){
				// The static flag stops later runs from starting a second download. It is cleared
				// only when the result reports failure.
				if (!OpenCV.downloading){
					OpenCV.downloading = true;
					PluginLibManager.downloadLib("imgLib", true, true, new DataCallback() {							
						@Override
						public void onData(Object data1, Object data2) {
							Boolean r = (Boolean)data2;
							if (! r ){
								OpenCV.downloading = false;
							}
						}
					}, null);
				}
				ocrCallback.onData(null, null);
				return;
			}
				
			// Needs 4 bytes per pixel. For example, a 1000x1400 page needs 5,600,000 bytes, and a
			// larger buffer that already exists is kept.
			if (pixelBuffer == null || pixelBuffer.capacity() < bmp.getWidth()*bmp.getHeight()*4){
				pixelBuffer = ByteBuffer.allocateDirect(bmp.getWidth()*bmp.getHeight()*4);
				// Marks position 0 so that reset() can rewind the buffer before every copy.
				// reset() throws if no mark was ever set.
				pixelBuffer.mark();
			}				
			
			pixelBuffer.reset();			
			bmp.copyPixelsToBuffer(pixelBuffer);
			// Regions from the first mode are built and merged. Regions from the second mode are
			// built and appended without merging, so the two sets can overlap.
			rects = AndroidUtils.mergeRects(AndroidUtils.buildRects(OpenCV.textDetect(pixelBuffer, bmp.getWidth(), bmp.getHeight(), ocrModeFirst), detectRadius));
			List<Rect> otherSideRects = AndroidUtils.buildRects(OpenCV.textDetect(pixelBuffer, bmp.getWidth(), bmp.getHeight(), ocrModeSecond), detectRadius);
			if (otherSideRects != null && otherSideRects.size() > 0){
				if (rects == null)
					rects = new ArrayList<Rect>();
				
				rects.addAll(otherSideRects);
			}						
			
			// Regions are found in page-bitmap pixels. Adding the snapshot offset moves them into
			// the same coordinates that onInsetsChanged receives.
			if (rects != null && rects.size() > 0){
				for (Rect r : rects) {
					r.offset(offset[0], offset[1]);
				}
			}
			ocrCallback.onData(null, rects);
		}			
	};

	/**
	 * Posted on the main handler by onInsetsChanged. It works on the last snapshot, and selection
	 * is already page-relative at this point.
	 */
	Runnable selectionTask = new Runnable() {		
		@Override
		public void run() {
			final Bitmap bmp = pageBitmap;
			final int[] offset = pageOffset;
			// A selection that is not larger than the touch slop in both width and height is
			// ignored, so a simple tap opens no menu.
			if (selection.width() > ViewDimens.getTouchSlop() && selection.height() > ViewDimens.getTouchSlop()){
				// pad the selection by 5 pixels, clamped to the page bitmap
				selection.left = selection.left - 5;
				if (selection.left < 0 ) selection.left = 0;
				selection.top = selection.top - 5;
				if (selection.top < 0 ) selection.top = 0;
				
				selection.right = selection.right + 5;
				if (selection.right > bmp.getWidth()) selection.right = bmp.getWidth();
				
				selection.bottom = selection.bottom + 5;
				if (selection.bottom > bmp.getHeight()) selection.bottom = bmp.getHeight();
				
				// Crops the cached page using the padded rectangle in page coordinates.
				Bitmap bitmap = Bitmap.createBitmap(bmp, selection.left, selection.top, selection.width(), selection.height());
				// The cropped image is always a candidate. If recognition starts, a disabled
				// sticky loading entry is placed in front of it.
				final List menu = new ArrayList<>();
				final ImageCandidate imgItem = new ImageCandidate(bitmap, null);					
				menu.add(imgItem);
				try {
					if (ocrService.isBitmapLargeEnough(bitmap)){
						if (ocrService.recognize(bitmap)){
							CandidateData item = new CandidateData(FooApp.context.getString(StringIds.loading));
							item.sticky = true;
							item.enabled = false;
							menu.add(0, item);
							// selectionItem is set only when recognition has started. The OCR
							// listener posts notifyTask only while selectionItem is non-null.
							selectionItem = imgItem;
							if (selectionItem.bounds == null) selectionItem.bounds = new Rect();
							selectionItem.bounds.set(selection);
							// The bounds are shifted back by the snapshot offset into the
							// coordinates of the incoming selection.
							selectionItem.bounds.offset(offset[0], offset[1]);
						}
					}
				}catch(Exception e){}

				// Shows the candidates. Completion closes the plugin on the main thread. Dismissal
				// cancels any recognition still running and clears selectionItem, so later OCR
				// results are not posted.
				FooApp.WebWidgetHelper.runAsync(menu,
						new Runnable() {

					@Override
					public void run() {
						FooApp.mainHandler.post(new Runnable() {							
							@Override
							public void run() {
								if (closeCallback != null)
									closeCallback.onExit();
							}
						});
					}
				}, new DismissListener2() {

					@Override
					public void onDismiss() {
						try {
							ocrService.cancelRecognition();
						}catch(Exception e){}
						selectionItem = null;																				
					}
				}, true);
			}
		}
	};
	
	OcrClient ocrService = null;
	/**
	 * Mode values passed to OpenCV.textDetect for the first and second detection passes in
	 * ocrTask.
	 */
	static private int ocrModeFirst = 2;
	static private int ocrModeSecond = 4;
	/**
	 * The selection in page-bitmap coordinates. onInsetsChanged stores the caller's Rect object
	 * itself and shifts it, so the caller's rectangle changes as well.
	 */
	Rect selection;
	
	ImageCandidate selectionItem = null;
	CandidateData messageItem = null;
	private View contentView;
	/**
	 * Runs on the main thread. It passes the selected image and any recognized text to
	 * setFavorites, then clears both so the next selection starts empty.
	 */
	private Runnable notifyTask = new Runnable() {
		
		@Override
		public void run() {
			List items = new ArrayList<>();
			if ( selectionItem != null)
				items.add(selectionItem);
			if ( messageItem != null)
				items.add(messageItem);
			
			FooApp.WebWidgetHelper.setFavorites(items);
			selectionItem = null;
			messageItem = null;
		}
	};
	
	public PdfViewerPlugin(Context c){
		context = c;
	}
	
	/**
	 * The widget and title bar are built only once, but every call destroys the current OcrClient
	 * and creates a new one. Both openWithArgs and getViewInfo call this method.
	 */
	private void initViews(){
		if( contentView == null){
			LayoutInflater inflater = ThemeLayoutInflater.from(context);
			pdfWidget = (FVPdfWidget)inflater.inflate(R.layout.pdf_widget, null);
			pdfWidget.setPictureClickListener(toggleToolbarListener);
			// The wrapper view comes first in the result and the action bar second.
			View[] res = wrapWithTitleBar(inflater,pdfWidget);
			contentView = res[0];
			actionBar = (FVActionBarWidget)res[1];
			actionBar.setMenuBtnVisibility(true);													
			actionBar.setSearchVisible(false, false);
			actionBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(StringIds.sidebar));
			actionBar.setWindowSizeBtnVisibility(true);
			actionBar.setTitleBarCallback(titleBarCallback);
			actionBar.setCenterTextBg(null);
		}
		
		try{
			if (ocrService != null)
				ocrService.destroy();
			ocrService = new OcrClient();
			// Empty, error and result events all post notifyTask only while a selection is
			// waiting. onResult stores the text first so that it is shown with the image.
			ocrService.setListener(new OcrClient.OcrResultListener(){

				@Override
				public void onEmpty() {
					if (selectionItem != null) {
						FooApp.mainHandler.post(notifyTask);	
					}
				}

				@Override
				public void onResult(final String text) {
					messageItem = new CandidateData(text);
					messageItem.sticky = true;	
					if (selectionItem != null) {
						FooApp.mainHandler.post(notifyTask);	
					}
				}

				@Override
				public void onError() {
					if (selectionItem != null) {
						FooApp.mainHandler.post(notifyTask);	
					}
				}});
		}catch(Exception e){
			
		}
	}
	
	
	/**
	 * Built once. The label is resolved only during that first call.
	 */
	public static PluginItem getPluginInfo(Context c){
		if (pdfItem == null) {
			pdfItem = new PluginItem();
			pdfItem.id = "pdfviewer";
			pdfItem.hidden = false;
			pdfItem.iconRes = R.drawable.home_book;
			pdfItem.bgColor = ThemeColorMap.getThemeColor(pdfItem.iconRes);
			pdfItem.visibleByDefault = false;
			pdfItem.label = ResourceUtil.getString(StringIds.galnono_viewer);
		}
		
		return pdfItem;
	}
	
	
	/**
	 * Clears the content flag, cancels the auto-hide and releases the widget's content, then
	 * reports false.
	 */
	public boolean isViewerActive(){
		hasContent = false;
		FooApp.mainHandler.removeCallbacks(hideToolbarTask);		
		if (pdfWidget != null)
			pdfWidget.onDestroy();
		return false;
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onPause(){
		FooApp.mainHandler.removeCallbacks(hideToolbarTask);
	}
	
	/**
	 * Starts the 2000 ms auto-hide again after a resume. onPause cancels it.
	 */
	public void onResume(){		
		FooApp.mainHandler.postDelayed(hideToolbarTask, 2000);
	}
	
	public void applyArgs(TypedMap data){
		super.applyArgs(data);
		hasContent = true;
		// New arguments hide the toolbar at once, without waiting for the delay.
		hideToolbarTask.run();
	}
	
	@Override
	public void onDestroy(){
		hasContent = false;
		FooApp.mainHandler.removeCallbacks(hideToolbarTask);		
		if (pdfWidget != null)
			pdfWidget.onDestroy();
		
		// Orphan cleanup runs on its own thread, so onDestroy does not wait for the file work.
		new Thread(){
			@Override
			public void run(){						
				TextSegmentManager.cleanupOrphanFiles();
			}
		}.start();
		
		
		// Any exception is swallowed here, including the one thrown when views were never built
		// and ocrService is still null.
		try{
			ocrService.destroy();
		}catch(Exception e){}
		
	}
	

	@Override
	public void setExitListener(ExitListener listener) {
		closeCallback = listener;		
	}
	@Override
	public int openWithArgs(TypedMap data) {
		// A null map or a missing "url" key gives a null path, and that null is still passed to
		// setPdfFile.
		pdfPath = data != null ? data.getStringOr("url", null) : null;
		
		// Must come before the calls below, because pdfWidget and actionBar are created there.
		initViews();

		pdfWidget.setPdfFile( pdfPath );
		pdfWidget.setMultiImageWidgetCallback(new FVMultiImageWidget.MultiImageCallback() {
			@Override
			public void onPageChanged(int nowPage, int lastPage, String url) {
				// The title reads current/total, for example "3/12". It is kept in pluginName and
				// updated on every page change.
				pluginName = pdfWidget.getCurrentPage() + "/" + pdfWidget.getTotalPage();
				actionBar.setCenterText(pluginName);
			}
		});
		pluginName = pdfWidget.getCurrentPage() + "/" + pdfWidget.getTotalPage();
		actionBar.setCenterText(pluginName);

		return 0;
	}

	@Override
	public void onInsetsChanged(Rect rect) {
		// Subtracts the last snapshot offset. For example, a top-left of (120,300) with offset
		// (0,80) becomes (120,220). Nothing is posted until a snapshot exists.
		selection = rect;
		selection.offset(-pageOffset[0], -pageOffset[1]);
		if (pageBitmap == null) return;
		FooApp.mainHandler.post(selectionTask);

	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void post(Runnable r) {
		// Runs the task at once on the calling thread instead of queueing it.
		if (r != null)
			r.run();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setDataCallback(DataCallback callback) {
		ocrCallback = callback;
		// Removing first means repeated calls cancel a queued run that has not started, so a burst
		// of requests leads to one detection.
		FooApp.workHandler.removeCallbacks(ocrTask);
		FooApp.workHandler.post(ocrTask);
	}

	@Override
	public String getCurrentPath(){
		return pdfPath;
	}
	
	@Override
	public ExitListener getExitListener() {
		return closeCallback;
	}

	ActionBarPresenter pageInfo;
	
	@Override
	public PageView getActionHandler() {
		// Created on the first request around the current action bar, then reused.
		if (pageInfo == null)
			pageInfo = new ActionBarPresenter(FooApp.context, actionBar);
		return pageInfo;
	}
	
	@Override
	public PluginItem getItemInfo() {
	
		return getPluginInfo(context);
	}

	@Override
	public ViewInfo getViewInfo(int t) {
		initViews();
		// Only view type 0 has a view, which is the wrapped content. That fills viewInfo in place
		// and returns it, and every other type returns null.
		if (t == 0) {
			viewInfo.viewType = t;
			viewInfo.view = contentView;
			viewInfo.layoutParams = null;
			return viewInfo;
		} else
			return null;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}

	@Override
	public boolean dispatchGesture(int actionId, int d1, int d2, int d3) {
		// Gestures are forwarded to the widget. Without a widget the gesture is reported as not
		// handled.
		if( pdfWidget != null )
			return pdfWidget.forwardTouch(actionId, d1, d2, d3);
		return false;
	}
	
	@Override
	public List getExtraList(){
		// Builds a new list on every call. The order is share, close, property, with an optional
		// main-window entry placed first.
		List fvmenuList = new ArrayList<>();
		PluginMenuItem m = new PluginMenuItem(ResourceUtil.getString(StringIds.action_share),
				ResourceUtil.getDrawable(R.drawable.toolbar_share),
				new PluginMenuItem.ActionCallback() {
					
					@Override
					public void onAction(View source, String value) {						
						try {
							ShareUtils.shareText(pdfPath);
						} catch (Exception e) {
							ToastUtils.show(ResourceUtil.getString(StringIds.task_fail)+":"+pdfPath, Toast.LENGTH_LONG);
						}
					}
				}){

					@Override
					public void bindView(MenuImageView imgView) {
						super.bindView(imgView);
						// Puts a corner icon for the send target on the share button, but only
						// when a path is set.
						String packageName = pdfPath;
						if( !AndroidUtils.isEmpty(packageName)){
							Intent intent = AndroidUtils.buildSendIntent(FooApp.context, packageName);
							Bitmap bitmap = ShareUtils.getAppIcon(intent);
							imgView.setCornerBitmap(bitmap);
						}
					}

				}.setLongClickListener(new PluginMenuItem.MenuItemLongClickListener(){

					@Override
					public void onLongClick(View source, String value) {
						try {
							String packageName = pdfPath;
							if( !AndroidUtils.isEmpty(packageName)){
								// A long press on share sends the file through a chooser titled
								// "share via", again only when a path is set.
								ShareUtils.shareFileVia(pdfPath, true, ResourceUtil.getString(StringResources.action_share_via), true, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).setPinned(true);
		fvmenuList.add(m);
		
		m = new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
			
			@Override
			public void onAction(View source, String value) {
				closeCallback.onExit();
			}
		}).setPinned(true).setPinned(true);
		fvmenuList.add(m);
		
		// The main-window entry is added only when the main window is not blocked, float-only mode
		// is off, and this content is not already shown in a view window.
		if( !FooApp.mainWindowBlocked && !FooApp.floatOnlyMode && !FooApp.floatWindowManager.isViewWindow(contentView)) {
			m = new PluginMenuItem(context.getString(StringIds.main_window), new PluginMenuItem.ActionCallback() {

				@Override
				public void onAction(View target, String menuItemName) {
					FooApp.WebWidgetHelper.refreshAll();
				}
			});
			fvmenuList.add(0, m);
		}
	
		m = new PluginMenuItem(ResourceUtil.getString(StringIds.property), new PluginMenuItem.ActionCallback() {
			
			@Override
			public void onAction(View source, String value) {
				FilePropertyDialog dialog = new FilePropertyDialog(pdfWidget.getContext(), FileItem2.create(pdfPath), FloatWindowManager.getUICreatorOf(pdfWidget));
				dialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {

					@Override
					public void onOpenPath(String path, String posFile) {
						// Opening a path from the dialog closes the dialog. It then opens the
						// "file" plugin with that path and, when one is given, the file to
						// position on.
						dialog.dismiss();
						TypedMap data = new TypedMap();
						data.putValue("url", path);
						if( posFile != null ) {
							data.putValue("url_pos_file", posFile);
						}
						FooApp.WebWidgetHelper.openPlugin("file", data);
					}

					@Override
					public boolean isLinkable(String nativePath) {
						return true;
					}

					@Override
					public boolean canEdit(FileItem2 item) {
						return false;
					}

					@Override
					public void onEdit(FileItem2 item) {
					}

					@Override
					public void onTagsChanged(FileItem2 item) {
					}
				});
				dialog.show();
			}
		});
		fvmenuList.add(m);

		return fvmenuList;
	}
	
}
