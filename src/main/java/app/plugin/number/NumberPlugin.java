/*
 * Shows a random number in large text over a themed background, under an action bar, and offers a
 * menu entry for choosing the range the number is drawn from. openWithArgs builds the views
 * through ensureViews and picks the mode. applyArgs then draws the first number and sets the
 * title, and post either draws a new number or, in lucky mode, opens the "luckyset" plugin inside
 * the number's TextView. The range is read from AppSettings2 when the views are first built, and
 * NumberRegionDialog later replaces it through setRange and then calls post. The views must exist
 * before applyArgs or post runs, because both write to numberText.
 */
package app.plugin.number;

import android.view.LayoutInflater;
import app.model.FloatWindowManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FvThemeCustomBgImageView;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import app.view.PageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NumberPlugin extends PluginBase {
    /**
     * Built once per process; only the label is refreshed on each getPluginInfo call.
     */
    private static PluginItem cachedInfo;
    Context context;
    ExitListener pluginHost;
    int luckyNumber = 0;
    TextView numberText = null;
    private View contentView;
    private FVActionBarWidget actionBar;
    private ImageView backgroundView;
    private ActionBarPresenter toolbarController;
    private Random random = new Random();
    /**
     * Inclusive {min, max} pair; null means the default 0..99.
     */
    private int[] range = null;
    private boolean luckyMode = false;


    public NumberPlugin(Context context) {
        this.context = context;
    }

    // Picks a number from the configured range, or from 0..99 when none is set
    private int randomNumber() {
        int number = 0;
        int range = 100;
        try {
            if (this.range != null) {
                // With range {5, 10} the span is 10 - 5 + 1 = 6 and the result is 5 + nextInt(6),
                // which gives 5..10 inclusive. If the array has fewer than two entries, the
                // exception is caught before either local changes, and the default 0..99 applies.
                range = this.range[1] - this.range[0] + 1;
                number = this.range[0];
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return number + random.nextInt(range);
    }

    private void ensureViews() {
        // numberText doubles as the built-once flag, so repeated calls from openWithArgs and
        // getViewInfo reuse the same views.
        if (numberText != null) {
            return;
        }
        FrameLayout container = new FrameLayout(context);
        numberText = new TextView(context);
        numberText.setClickable(true);
        numberText.setTextColor(ResourceUtil.getColor2(R.color.text_number_plugin_text));
        numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150.0f);
        numberText.setGravity(Gravity.CENTER);
        numberText.setIncludeFontPadding(false);

        backgroundView = new FvThemeCustomBgImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        updateBackground();

        // The background is added first so that the number text is drawn on top of it.
        container.addView(backgroundView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(numberText,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        // wrapWithTitleBar returns the wrapped content at index 0 and the action bar at index 1.
        View[] views = wrapWithTitleBar(inflater, container, true);
        contentView = views[0];
        actionBar = (FVActionBarWidget) views[1];

        toolbarController = new ActionBarPresenter(FooApp.context, actionBar);
        actionBar.setMenuBtnVisibility(true);
        actionBar.setSearchVisible(true, true);
        actionBar.setAccessIconAndText(R.drawable.toolbar_access,
                ResourceUtil.getString(StringIds.sidebar));
        actionBar.setTitleBarCallback(FooApp.WebWidgetHelper.createViewHolder(this));
        actionBar.setWindowSizeBtnVisibility(true);

        // Loaded only on the first build; later changes arrive through setRange.
        range = AppSettings2.getInstance().getNumberRegion();
    }

    private void updateBackground() {
        BitmapDrawable customBg = ThemeManager2.getInstance().getBackgroundDrawable();
        if (customBg != null) {
            backgroundView.setImageDrawable(customBg);
        } else {
            backgroundView.setImageDrawable(ResourceUtil.getDrawable(R.drawable.cb_plugin_content_bg));
        }
    }

    public static PluginItem getPluginInfo(Context context) {
        if (cachedInfo == null) {
            cachedInfo = new PluginItem();
            cachedInfo.id = "number";
            cachedInfo.hidden = false;
            cachedInfo.iconRes = R.drawable.home_lucky;
            cachedInfo.bgColor = ThemeColorMap.getThemeColor(cachedInfo.iconRes);
            cachedInfo.visibility = 1;
        }
        // Set outside the null check, so a language change is picked up on the next call.
        cachedInfo.label = context.getString(StringIds.number_plugin_name);
        return cachedInfo;
    }

    @Override
    public boolean isViewerActive() {
        return false;
    }

    @Override
    public void onEvent(int event, TypedMap extra) {
        super.onEvent(event, extra);
        // Event 600 reads the theme manager's background again into the existing image view.
        if (event == 600) {
            updateBackground();
        }
    }

    @Override
    public void applyArgs(TypedMap param) {
        super.applyArgs(param);
        luckyNumber = randomNumber();
        numberText.setText(luckyNumber + "");
        pluginName = context.getString(StringIds.number_plugin_name);
        actionBar.setCenterText(pluginName);
        // dataPath carries the displayed number as a string, for example "42".
        dataPath = luckyNumber + "";
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        pluginHost = exitListener;
    }

    @Override
    public int openWithArgs(TypedMap param) {
        ensureViews();
        int type = 2;
        if (param != null) {
            // The default type 2 means normal mode; only luckyType 0 switches post to lucky mode.
            type = param.getIntOr("luckyType", 2);
        }
        luckyMode = (type == 0);
        return 0;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public ExitListener getExitListener() {
        return pluginHost;
    }

    @Override
    public PageView getActionHandler() {
        return toolbarController;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

    public void setRange(int[] range) {
        this.range = range;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void post(Runnable runnable) {
        // Normal mode draws a new number in place. Lucky mode instead hands the number's TextView
        // to the "luckyset" plugin as its container. The runnable runs afterwards in both cases.
        if (!luckyMode) {
            luckyNumber = randomNumber();
            numberText.setText(luckyNumber + "");
            dataPath = luckyNumber + "";
        } else {
            TypedMap luckyParam = new TypedMap();
            luckyParam.putValue("luckyType", 0);
            luckyParam.putValue("open_in_lucky_plugin", true);
            luckyParam.putValue("open_in_container", numberText);
            FooApp.WebWidgetHelper.openPlugin("luckyset", luckyParam);
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public ViewInfo getViewInfo(int viewType) {
        ensureViews();
        // Only view type 0 is supported; any other type returns null.
        if (viewType == 0) {
            viewInfo.viewType = viewType;
            viewInfo.view = contentView;
            viewInfo.layoutParams = null;
            return viewInfo;
        }
        return null;
    }

    @Override
    public List getExtraList() {
        List<PluginMenuItem> itemList = new ArrayList<>();
        itemList.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_setting), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String title) {
                // The dialog gets this plugin as its owner, so confirming a range updates the
                // plugin and draws a new number.
                NumberRegionDialog numberRegionDialog = new NumberRegionDialog(context, NumberPlugin.this, FloatWindowManager.getUICreatorOf(view));
                numberRegionDialog.show();
            }
        }));
        return itemList;
    }

}
