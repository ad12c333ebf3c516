/*
 * Drives a full panel and a home-screen toggle that start, stop and report the server hosted by
 * FtpService. When ftpService is null, statusChecker starts the service if its "ftpServerSocket"
 * local socket is not alive, or binds to it otherwise, and re-posts itself every 200 ms.
 * FtpServiceConnection then fills ftpService, serviceBinder and binding. Panel clicks go through
 * switchListener and home-toggle clicks through startTask; both read isRunning() and the status
 * code from getPort(). They push the result to the panel text and, through the static
 * updateSwitchState, to the home toggle. onDestroy stops the polling and releases the binding.
 */
package ftpserver.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.galnono.service.ftpservice.FtpService;
import com.galnono.android.galnono.service.ftpservice.IFtpService;
import com.galnono.android.modules.ftpserver.FooFtpServerSetting;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVPrefItemImgSwitch;
import com.galnono.android.widget.ToggleSwitch;

import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;
import app.view.PageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FtpServerPlugin extends PluginBase {

    View rootView = null;
    ImageView homeBackground;

    ActionBarPresenter titleBarHelper;
    FVActionBarWidget titleBar;

    FVPrefItemImgSwitch switchItem;
    FrameLayout hintContainer;

    /**
     * Shared across instances and built once by getPluginInfo; only its label is refreshed on
     * later calls.
     */
    private static PluginItem pluginItem;
    ImageView hintImage;
    TextView addressText;
    TextView hintText;

    /**
     * Created in initViews; statusChecker calls it directly when switchItem exists, so the panel
     * must be inflated before that path runs.
     */
    CompoundButton.OnCheckedChangeListener switchListener = null;

    IFtpService ftpService = null;

    private static HomeViewPlugin homeViewPlugin;

    /**
     * Written by FtpServiceConnection on connect and cleared by ServiceDeathRecipient, which uses
     * it to unlink itself.
     */
    IBinder serviceBinder = null;

    /**
     * True while a bindService call is outstanding, so repeated statusChecker runs do not stack
     * binds; cleared on connect, on disconnect, in onDestroy or 2 s after the attempt.
     */
    boolean binding = false;

    ServiceConnection serviceConnection = new FtpServiceConnection(this);

    // Starts or binds the service until it is connected, then mirrors its state in the UI.
    Runnable statusChecker = new Runnable() {
        public void run() {
            // Until the connection callback sets ftpService, nothing can be queried, so this
            // branch only gets the service up and schedules another check.
            if (ftpService == null) {
                if (!LocalSocketService.isServerAlive("ftpServerSocket"))
                    FooApp.context.startService(new Intent(FooApp.context, FtpService.class));
                else if (!binding)
                    bindFtpService();
                // Polls every 200 ms until bound; onDestroy and startTask remove pending runs so
                // only one chain stays queued.
                FooApp.mainHandler.postDelayed(this, 200);
                return;
            }

            // Without Wi-Fi, Ethernet or a hotspot the panel and home toggle are forced to the off
            // state regardless of what the service reports.
            if (!NetworkUtil.isWifiOrEthernetConnected() && !NetworkUtil.isHotspotEnabled()) {
                if (switchItem != null) {
                    switchItem.setDescText(ResourceUtil.getString(StringIds.ftpserver_status_not_start));
                    // The listener's finally block reads isRunning() back, so the switch ends up
                    // matching the service even when false is passed here.
                    switchListener.onCheckedChanged(null, false);
                }
                updateSwitchState(false);
                return;
            }

            try {
                // Remote calls can throw; the catch leaves the UI as it was rather than guessing a
                // state.
                if (ftpService.isRunning()) {
                    if (switchItem != null) {
                        switchItem.setDescText(ResourceUtil.getString(StringIds.started));
                        switchListener.onCheckedChanged(null, true);
                    }
                    updateSwitchState(true);
                } else {
                    if (switchItem != null) {
                        switchItem.setDescText(ResourceUtil.getString(StringIds.ftpserver_status_not_start));
                        switchListener.onCheckedChanged(null, false);
                    }
                    updateSwitchState(false);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Positions the two hint texts relative to the centred hint image. A width of 0 means the
     * image is not laid out yet, so it retries every 200 ms. Example: screen 1080 px, image
     * 800x600 gives sw = 140. The hint text gets left 140 plus 10 dp, width 800 minus 20 dp and
     * top (int)127.2 = 127. The address gets left 140 + 256 = 396 and top 24. The views are made
     * visible only after placement.
     */
    private void layoutHints() {
        if (hintImage.getWidth() == 0) {
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutHints();
                }
            }, 200);
        } else {
            // Left offset of the image when it is horizontally centred on the screen width.
            int sw = (FooApp.WebWidgetHelper.getScreenSize(false).x - hintImage.getWidth()) / 2;
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) hintText.getLayoutParams();
            flp.leftMargin = sw + ViewDimens.dpToPx(10);
            flp.width = hintImage.getWidth() - ViewDimens.dpToPx(20);
            flp.topMargin = (int) (hintImage.getHeight() * 0.212f);
            hintText.setLayoutParams(flp);

            flp = (FrameLayout.LayoutParams) addressText.getLayoutParams();
            flp.leftMargin = sw + (int) (hintImage.getWidth() * 0.321f);
            flp.topMargin = (int) (hintImage.getHeight() * 0.04);
            addressText.setLayoutParams(flp);
            addressText.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
        }
    }

    ExitListener pluginCallback = null;

    /**
     * Shared count of startTask's waits for a binding; each toggle click resets it to 0 before
     * running startTask.
     */
    private static int retryCount = 0;

    /**
     * The guard makes this a no-op while already bound or binding.
     */
    private void bindFtpService() {
        if (ftpService == null && !binding) {
            binding = true;
            Intent intent = new Intent(FooApp.context, FtpService.class);
            // When bindService returns false the connection is unbound right away so no
            // half-registered connection remains.
            if (!FooApp.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                FooApp.context.unbindService(serviceConnection);
            }
            // Clears the flag after 2 s even if no callback arrived, letting statusChecker try
            // binding again.
            FooApp.workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding = false;
                }
            }, 2000);
        }
    }

    /**
     * Inflates the panel only once; later calls from openWithArgs and getViewInfo reuse rootView
     * and its listeners.
     */
    private void initViews() {
        if (rootView != null)
            return;

        rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.ftp_server, null);
        homeBackground = rootView.findViewById(R.id.iv_home_bg);

        titleBar = rootView.findViewById(R.id.title_bar);
        titleBarHelper = new ActionBarPresenter(FooApp.context, titleBar);
        titleBar.setMenuBtnVisibility(true);
        titleBar.setCenterText(ResourceUtil.getString(StringIds.ftpserver_plugin_name));
        titleBar.setTitleBarCallback(FooApp.WebWidgetHelper.createViewHolder(this));

        switchItem = rootView.findViewById(R.id.ftp_server_switch);
        hintImage = rootView.findViewById(R.id.ftp_server_hint_img);
        addressText = rootView.findViewById(R.id.ftp_server_address);
        hintText = rootView.findViewById(R.id.ftp_server_hint);
        hintContainer = rootView.findViewById(R.id.ftp_server_hint_container);
        // The hint area stays hidden until the listener's finally block confirms the server is
        // running.
        hintContainer.setVisibility(View.GONE);

        switchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no bound service there is nothing to query; statusChecker calls this again
                // once bound.
                if (ftpService == null)
                    return;

                try {

                    if (isChecked) {
                        String failedTitle = ResourceUtil.getString(StringIds.ftpserver_status_start_failed);
                        // Already running: only the switch is brought in line, without a new start
                        // request.
                        if (ftpService.isRunning()) {
                            if (!switchItem.isChecked())
                                switchItem.setChecked(true);
                        } else {

                            if (NetworkUtil.isWifiOrEthernetConnected() || NetworkUtil.isHotspotEnabled()) {
                                // The value is used as a start status: 0 means started, 2 and 3
                                // map to network and port errors, and any other value shows a
                                // network error with a try-later note.
                                int startStatus = ftpService.getPort();
                                if (startStatus == 0) {
                                    switchItem.setDescText(ResourceUtil.getString(StringIds.started));
                                    // This return still runs the finally block, which reads the
                                    // running state back into the switch and hint area.
                                    return;
                                } else if (startStatus == 2) {
                                    switchItem.setDescText(failedTitle + ": " + ResourceUtil.getString(StringIds.network_error));
                                } else if (startStatus == 3) {
                                    switchItem.setDescText(failedTitle + ": " + ResourceUtil.getString(StringIds.port_error));
                                } else {
                                    switchItem.setDescText(failedTitle + ": " + ResourceUtil.getString(StringIds.network_error) + " " + ResourceUtil.getString(StringIds.try_later));
                                }
                            } else {
                                switchItem.setDescText(failedTitle + ": " + ResourceUtil.getString(StringIds.wifi_not_available));
                            }

                        }
                    } else {
                        if (ftpService.isRunning()) {
                            // Called only while the server reports running, before the text is
                            // reset to not-started.
                            ftpService.isStarted();
                        }

                        switchItem.setDescText(ResourceUtil.getString(StringIds.ftpserver_status_not_start));
                    }
                } catch (Exception e) {
                } finally {
                    // Runs after every branch, including early returns and exceptions, so the
                    // switch, hint area and home toggle always reflect isRunning() as read here.
                    try {
                        if (ftpService == null)
                            return;
                        boolean running = ftpService.isRunning();
                        switchItem.setChecked(running);
                        if (running) {
                            hintContainer.setVisibility(View.VISIBLE);
                            // The address is filled now but kept hidden; layoutHints shows it once
                            // it has been positioned.
                            addressText.setText(ftpService.getAddress());
                            addressText.setVisibility(View.GONE);
                            hintText.setVisibility(View.GONE);
                            layoutHints();
                            updateSwitchState(true);
                        } else {
                            hintContainer.setVisibility(View.GONE);
                            updateSwitchState(false);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };

        switchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Without all required permissions nothing is toggled. Once they are granted, the
                // click is replayed on the main thread so this same path runs again with
                // permissions in place.
                if (!PermissionManager.getInstance().isAllGranted()) {
                    PermissionManager.getInstance().requestPermissions(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                        @Override
                        public void onResult(HashMap result) {
                            if (!PermissionManager.getInstance().isAllGranted()) {
                                ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
                                return;
                            }

                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.performClick();
                                }
                            });

                        }

                    }, FooApp.context, FooApp.uiCreator, ResourceUtil.getString(StringIds.ftpserver_plugin_name));
                    return;
                }

                if (ftpService == null)
                    return;
                try {
                    // Requests the opposite of the current server state, so each click flips it.
                    boolean isChecked = !(ftpService.isRunning());
                    switchListener.onCheckedChanged(null, isChecked);
                } catch (Exception e) {
                }

            }
        });

        updateBackground();
    }

    /**
     * A theme background wins; the bundled drawable is used only when the theme supplies none.
     */
    private void updateBackground() {
        BitmapDrawable bg = ThemeManager2.getInstance().getBackgroundDrawable();
        if (bg != null) {
            homeBackground.setImageDrawable(bg);
        } else {
            homeBackground.setImageDrawable(ResourceUtil.getDrawable(R.drawable.cb_plugin_content_bg));
        }
    }

    /**
     * Created in the home item's refreshItems; until then updateSwitchState does nothing.
     */
    private static ToggleSwitch toggleSwitch;

    /**
     * Static so the home item can be updated from any instance. The home description shows
     * FtpService.getFtpUrl() when on and is cleared when off. It relies on homeViewPlugin being
     * set, which createPluginView does before refreshItems can create the toggle.
     */
    public static void updateSwitchState(boolean isChecked) {
        if (null != toggleSwitch) {
            toggleSwitch.setChecked(isChecked);
            if (isChecked) {
                homeViewPlugin.setDesc(FtpService.getFtpUrl());
            } else
                homeViewPlugin.setDesc(null);
        }
    }

    // Toggles the server from the home item; retries while the service is not yet bound.
    private Runnable startTask = new Runnable() {
        public void run() {
            try {
                String failedTitle = ResourceUtil.getString(StringIds.ftpserver_status_start_failed);
                // Not bound yet: restarts the statusChecker chain and retries every 400 ms. With
                // retryCount reset to 0 by the click, ten retries run (about 4 s), and the
                // eleventh run with retryCount 10 shows the failure toast.
                if (ftpService == null) {
                    FooApp.mainHandler.removeCallbacks(statusChecker);
                    if (retryCount >= 10) {
                        ToastUtils.show(failedTitle + ": " + ResourceUtil.getString(StringIds.network_error) + " " + ResourceUtil.getString(StringIds.try_later), Toast.LENGTH_LONG);
                        return;
                    }

                    FooApp.mainHandler.post(statusChecker);
                    FooApp.mainHandler.postDelayed(this, 400);
                    retryCount++;
                    return;
                }

                // A checked toggle means the user is turning the server off; onDestroy also stops
                // polling and releases the binding.
                if (toggleSwitch.isChecked()) {
                    if (ftpService != null)
                        ftpService.isStarted();
                    onDestroy();
                    updateSwitchState(false);
                    return;
                }

                // Already running although the toggle was off, so only the toggle is corrected.
                if (ftpService.isRunning()) {
                    updateSwitchState(true);
                    return;
                }

                if (!NetworkUtil.isWifiOrEthernetConnected() && !NetworkUtil.isHotspotEnabled()) {
                    ToastUtils.show(failedTitle + ": " + ResourceUtil.getString(StringIds.wifi_not_available), Toast.LENGTH_LONG);
                    updateSwitchState(false);
                    return;
                }

                // Same status codes as the panel listener: 0 turns the toggle on, and every other
                // value shows a toast and leaves it off.
                int startStatus = ftpService.getPort();
                if (startStatus == 0) {
                    updateSwitchState(true);
                    return;
                } else if (startStatus == 2) {
                    ToastUtils.show(failedTitle + ": " + ResourceUtil.getString(StringIds.network_error), Toast.LENGTH_LONG);
                } else if (startStatus == 3) {
                    ToastUtils.show(failedTitle + ": " + ResourceUtil.getString(StringIds.port_error), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(failedTitle + ": " + ResourceUtil.getString(StringIds.network_error) + " " + ResourceUtil.getString(StringIds.try_later), Toast.LENGTH_LONG);
                }
                updateSwitchState(false);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Builds the shared item on first use, with type 3 in e-ink mode and 2 otherwise. The label is
     * re-read from the given context on each call so it follows the current language.
     */
    public static PluginItem getPluginInfo(Context context) {
        if (pluginItem == null) {
            int pluginType = 2;
            if (AppSettings2.getInstance().isEInkMode()) {
                pluginType = 3;
            }

            pluginItem = new PluginItem(pluginType);
            pluginItem.systemPlugin = true;
            pluginItem.id = "ftpsvr";
            pluginItem.hidden = true;
            pluginItem.iconRes = R.drawable.home_remote;
            // The colour is looked up by the icon resource, so it must be set after iconRes.
            pluginItem.bgColor = ThemeColorMap.getThemeColor(pluginItem.iconRes);
        }

        pluginItem.label = context.getString(StringIds.ftpserver_plugin_name);

        return pluginItem;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width changes on rotation, so the hint texts are placed again.
        layoutHints();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops any existing binding and sets ftpService to null, so the next statusChecker run
        // binds again.
        if (ftpService != null) {
            try {
                FooApp.context.unbindService(serviceConnection);
            } catch (Exception e) {
            } finally {
                ftpService = null;
            }
        }
    }

    @Override
    public void onEvent(int eventType, TypedMap variables) {
        switch (eventType) {
            // Event types 3 and 4 trigger a fresh status check, and 600 reloads the background;
            // all events still reach the base class.
            case 3:
            case 4:
                FooApp.mainHandler.post(statusChecker);
                break;
            case 600:
                updateBackground();
                break;
        }
        super.onEvent(eventType, variables);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FooApp.mainHandler.removeCallbacks(statusChecker);
        // Unbinds also while a bind is pending so its connection is released; the finally block
        // resets both fields even if unbindService throws.
        if (ftpService != null || binding) {
            try {
                FooApp.context.unbindService(serviceConnection);
            } catch (Exception e) {
            } finally {
                ftpService = null;
                binding = false;
            }
        }
    }

    @Override
    public void setExitListener(ExitListener action) {
        pluginCallback = action;
    }

    /**
     * Always returns 0. The panel first shows "checking" when a network is available, or
     * not-started otherwise, until statusChecker reports the real state.
     */
    @Override
    public int openWithArgs(TypedMap param) {
        initViews();
        if (NetworkUtil.isWifiOrEthernetConnected() || NetworkUtil.isHotspotEnabled())
            switchItem.setDescText(ResourceUtil.getString(StringIds.checking));
        else
            switchItem.setDescText(ResourceUtil.getString(StringIds.ftpserver_status_not_start));
        FooApp.mainHandler.post(statusChecker);
        return 0;
    }

    @Override
    public PluginContent createPluginView(ViewGroup root) {
        // Replaces the shared home item; updateSwitchState always writes to the latest one.
        homeViewPlugin = new HomeViewPlugin();
        homeViewPlugin.setListener(new HomeViewPlugin.ItemListener() {
            @Override
            public void updateData(TypedMap data) {
            }

            @Override
            public List getSubItems() {
                return null;
            }

            @Override
            public void refreshItems() {
                toggleSwitch = new ToggleSwitch(FooApp.context);

                FrameLayout.LayoutParams toggleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                toggleParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

                homeViewPlugin.addToRightLayout(toggleSwitch, toggleParam);
                homeViewPlugin.setRightWidth(ViewDimens.dpToPx(80));

                // The liveness check runs on the work handler, and the result is posted back to
                // the main handler because the toggle is a view.
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isRunning = FtpService.isServerAlive();
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateSwitchState(isRunning);
                            }
                        });
                    }
                });

                toggleSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When tryEnable(true) succeeds but access to "lse_file" is not granted,
                        // the click only shows the unlock message.
                        if (FooApp.WebWidgetHelper.tryEnable(true) && !AndroidUtils.checkAccess(FooApp.context, "lse_file", true)) {
                            ToastUtils.show(StringIds.action_unlock_view, Toast.LENGTH_LONG);
                            return;
                        }

                        if (!PermissionManager.getInstance().isAllGranted()) {
                            PermissionManager.getInstance().requestPermissions(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                                @Override
                                public void onResult(HashMap result) {
                                    if (!PermissionManager.getInstance().isAllGranted()) {
                                        ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
                                        return;
                                    }

                                    // After a grant, startTask runs on the main thread with a
                                    // fresh retry count, like a normal click.
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryCount = 0;
                                            startTask.run();
                                        }
                                    });

                                }

                            }, FooApp.context, FooApp.uiCreator, ResourceUtil.getString(StringIds.ftpserver_plugin_name));
                            return;
                        }

                        retryCount = 0;
                        startTask.run();
                    }
                });
            }
        });
        homeViewPlugin.setParentView(root);
        return homeViewPlugin;
    }

    @Override
    public ExitListener getExitListener() {
        return pluginCallback;
    }

    @Override
    public PageView getActionHandler() {
        return titleBarHelper;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    @Override
    public List getExtraList() {
        List ret = new ArrayList<>();
        // The settings item goes at index 0 and opens its view inside the float window holding
        // rootView; nothing happens if rootView is not in a window.
        ret.add(0, new PluginMenuItem(ResourceUtil.getString(StringIds.menu_setting), ResourceUtil.getDrawable(R.drawable.toolbar_setting), new PluginMenuItem.ActionCallback() {

            @Override
            public void onAction(View v, String id) {
                FooFtpServerSetting setting = (FooFtpServerSetting) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_ftp_server_setting, null);
                setting.bindViews();

                FloatWindow window = FloatWindowManager.getWindowOf(rootView);
                if (window != null)
                    window.showInternalUI(setting);
            }
        }).setPinned(true));

        ret.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                // Uses the listener stored by setExitListener; it is null until that has been
                // called.
                pluginCallback.onExit();
            }
        }).setPinned(true).setDivider());

        return ret;
    }

    @Override
    public ViewInfo getViewInfo(int startMode) {
        initViews();
        // Only start mode 0 is served, by returning the inherited viewInfo filled with the panel;
        // other modes get null.
        if (startMode == 0) {
            viewInfo.viewType = startMode;
            viewInfo.view = rootView;
            viewInfo.layoutParams = null;
            return viewInfo;
        }
        return null;
    }
}
