/*
 * Creates home-screen shortcuts that all launch `ShortcutProxyActivity` with an action and extras
 * telling it what to do: show a shortcut group, start a plugin or run a workflow. Plugin shortcuts
 * for workflow keys are redirected to the workflow route. Other plugin shortcuts get a 48 dp icon
 * drawn on a coloured circle. Each creator returns false after printing the stack trace if
 * anything throws. It also fires deep-link intents into two payment/chat apps.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import workflow.WorkflowManager2;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;

import homewidget.SysWidgetPlugin;

import app.backup.ShortcutIntents;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import app.util2.AndroidUtils;

import app.workflow.WorkflowPlugin;

public abstract class ShortcutUtils {

    /**
     * The action string is both the extra and the shortcut label.
     */
    public static boolean createActionShortcut(String action, Bitmap bm) {
        try {
            Intent proxyIntent = new Intent(FooApp.context, ShortcutProxyActivity.class);
            proxyIntent.setAction("com.galnono.android.intent.SHOW_SHORTCUT_GROUP");
            proxyIntent.putExtra("action", action);

            return ShortcutIntents.addShortcut(FooApp.context, proxyIntent, action, bm,-1, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static boolean createPluginShortcut(PluginBase.PluginItem pluginItem) {
        try {
            // Workflow keys have their prefix stripped and use the workflow's own icon instead of
            // a plugin icon.
            if (WorkflowPlugin.isWorkflowKey(pluginItem.id)) {
                String workflowName = WorkflowPlugin.stripWorkflowPrefix(pluginItem.id);
                return createWorkflowShortcut(workflowName, WorkflowManager2.loadIcon(workflowName));
            }

            Intent proxyIntent = new Intent(FooApp.context, ShortcutProxyActivity.class);
            proxyIntent.setAction("com.galnono.android.intent.START_PLUGIN");
            proxyIntent.putExtra("start_plugin_request", pluginItem.id);

            Bitmap bmp = null;
            // Widgets with a bitmap icon draw it directly. Every other plugin loads its icon from
            // `iconRes`.
            if (SysWidgetPlugin.isWidgetKey(pluginItem.id) && pluginItem.icon != null) {
                bmp = ShortcutUtils.createCircleBitmap(pluginItem.icon, ViewDimens.dpToPx(48), ViewDimens.dpToPx(48), pluginItem.bgColor);
            } else {
                bmp = ShortcutUtils.createIconBitmap(pluginItem.iconRes, ViewDimens.dpToPx(48), ViewDimens.dpToPx(48), pluginItem.bgColor);
            }
            return ShortcutIntents.addShortcut(FooApp.context, proxyIntent, pluginItem.label, bmp, -1, false);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * If the resource bitmap is null, `createCircleBitmap` draws only the background circle.
     */
    public static Bitmap createIconBitmap(int id, int width, int height, int bkColor) {
        Bitmap bmp = ResourceUtil.getBitmap(id);
        return createCircleBitmap(bmp, width, height, bkColor);
    }

    public static Bitmap createCircleBitmap(Bitmap bmp, int width, int height, int bkColor) {
        try {
            Bitmap bp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bp);
            // Radius is half the shorter side. For 144x144: radius 72 and padding 48, so the icon
            // fills the box 24..120, two thirds of the circle's diameter.
            int radius = width > height ? height / 2 : width / 2;
            int cx = width / 2;
            int cy = height / 2;

            Rect dst = new Rect();
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);
            p.setColor(bkColor);

            canvas.drawCircle(cx, cy, radius, p);
            int padding = radius * 2 / 3;
            dst.set(cx - padding, cy - padding, cx + padding, cy + padding);
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, dst, null);
            }
            return bp;
        } catch (Exception e) {
            e.printStackTrace();
            return bmp;
        }
    }

    public static boolean createWorkflowShortcut(String workflowName, Bitmap bmp) {
        try {
            Intent proxyIntent = new Intent(FooApp.context, ShortcutProxyActivity.class);
            proxyIntent.setAction("com.galnono.android.intent.RUN_WORKFLOW");
            // The workflow name is both the extra and the shortcut label.
            proxyIntent.putExtra("action", workflowName);

            return ShortcutIntents.addShortcut(FooApp.context, proxyIntent, workflowName, bmp, -1, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public static void openAlipayScan() {
        // Opens the scan page through the app's custom URI scheme.
        Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=20000056");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        AndroidUtils.startActivitySafe(FooApp.context, intent);
    }

    public static void openAlipayPayment() {
        Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=10000007");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        AndroidUtils.startActivitySafe(FooApp.context, intent);
    }

    public static void openWeChatScanner() {
        PackageManager pm = FooApp.context.getPackageManager();
        // Takes WeChat's default launch intent and adds an extra keyed for the scanner shortcut.
        Intent intent = pm.getLaunchIntentForPackage("com.tencent.mm");
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        AndroidUtils.startActivitySafe(FooApp.context, intent);
    }

}
