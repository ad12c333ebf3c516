/*
 * Floating button whose behaviour depends on a type number kept in the "ai_button_current_type"
 * preference, which is 6 when unset. refreshIcon reads that preference into currentType and picks
 * the icon. onClick dispatches on the cached currentType to an AI panel toggle, the service's
 * circle container or a service action. onLongPress moves the preference to the next entry of the
 * configured type list and refreshes, so the icon and the click behaviour change together. The
 * button's position is read from and saved to AppSettings2.
 */
package app.ai2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.ai.BasePanel;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;

import app.config.GestureConfig;
import app.plugin.action.ActionPlugin;
import app.util2.ImageUtils;
import app.util2.VibrateUtil;
import app.util2.ViewDimens;

public class AiButton extends FloatButton {
    /**
     * Cached copy of the preferred type. Only refreshIcon assigns it, so a preference changed
     * elsewhere takes effect on the next refresh.
     */
    private int currentType = 0;

    public AiButton(Context context) {
        super(context);
        refreshIcon();
    }

    private void startVoiceAction() {
        startAction(16);
    }

    private void startAppSwitch() {
        startAction(17);
    }

    private void refreshIcon() {
        // Types 3, 4 and 5 draw the icon of the same action id that onClick starts for them (52,
        // 17 and 16). An unknown type leaves the previous icon in place.
        this.currentType = AppSettings2.getInstance().getIntPref("ai_button_current_type", 6);
        switch (this.currentType) {
            case 0:
                setIconResource(R.drawable.ai_logo_search);
                return;
            case 1:
                setIconResource(R.drawable.ai_logo_scan);
                return;
            case 2:
                setIconBitmap(loadIcon(8));
                return;
            case 3:
                setIconBitmap(loadIcon(52));
                return;
            case 4:
                setIconBitmap(loadIcon(17));
                return;
            case 5:
                setIconBitmap(loadIcon(16));
                return;
            case 6:
                setIconResource(R.drawable.ai_logo);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a gesture item that carries only the action id and hands it to the running service to
     * perform, with no extra arguments.
     */
    private void startAction(int action_id) {
        GestureConfig.GestureItem item = new GestureConfig.GestureItem();
        item.action = action_id;
        GalnoNoService.getInstance().performAction(0, item, null, null);
    }

    private Bitmap loadIcon(int action_id) {
        PluginBase.PluginItem item = ActionPlugin.getOrCreateAction(action_id);
        // Renders the plugin's icon resource on its background colour as a 50dp by 50dp circular
        // bitmap.
        return ImageUtils.createCircleIcon(item.iconRes, ViewDimens.dpToPx(50), ViewDimens.dpToPx(50), item.bgColor);
    }

    private void startScreenOcr() {
        startAction(52);
    }

    private void toggleAiPanel(int whichTab) {
        // Tab 1 selects panel 1; every other value selects panel 0.
        BasePanel ai = BasePanel.get(whichTab == 1 ? 1 : 0);
        if (ai.isShown()) {
            ai.hide();
        } else {
            ai.show();
        }
    }

    private void toggleService() {
        GalnoNoService fv = GalnoNoService.getInstance();
        // With no running service there is nothing to toggle.
        if (fv == null) {
            return;
        }
        if (fv.isCircleShown()) {
            fv.hideAppContainer();
        } else {
            fv.initCircleContainer();
        }
    }

    public void showPanel() {
        int i = this.currentType;
        // Only type 0 opens a panel from here; other types ignore the call.
        if (i == 0) {
            BasePanel.get(i).show();
        }
    }

    @Override
    protected int[] computePosition() {
        return AppSettings2.getInstance().getAiButtonPosition();
    }

    @Override
    protected void onClick() {
        int i = this.currentType;
        // Types 0 and 1 toggle panel 0 or 1. None of the branches below match them, so the chain
        // below handles types 2 to 6 only.
        if (i == 0 || i == 1) {
            toggleAiPanel(i);
        }
        if (this.currentType == 6) {
            // Type 6 calls removeGroup on the service's action handler instead of opening
            // anything.
            GalnoNoService.getInstance().actionHandler.removeGroup("");
        } else if (this.currentType == 2) {
            toggleService();
        } else if (this.currentType == 3) {
            startScreenOcr();
        } else if (this.currentType == 4) {
            startAppSwitch();
        } else if (this.currentType == 5) {
            startVoiceAction();
        }
    }

    @Override
    public void onConfigurationChanged4(Configuration newConfig) {
        super.onConfigurationChanged4(newConfig);
        int i = this.currentType;
        // Only in type 0 is the configuration change forwarded to panel 0.
        if (i == 0) {
            BasePanel.get(i).onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onLongPress() {
        VibrateUtil.vibrate(this.context, 200L);
        // Expects a non-empty list. If the current type appears more than once the last match
        // wins; if it is absent, pos stays 0 and the entry after the first is chosen. Example:
        // types {6, 0, 3} with current 3 gives pos 2 and nextPos 3, and 3 % 3 = 0 picks 6.
        int[] types = AppSettings2.getInstance().getAiButtonTypes();
        int pos = 0;
        for (int i = 0; i < types.length; i++) {
            if (this.currentType == types[i]) {
                pos = i;
            }
        }
        int nextPos = pos + 1;
        int nextType = types[nextPos % types.length];
        // Saving before refreshIcon lets refreshIcon load the new type into currentType and update
        // the icon.
        AppSettings2.getInstance().setIntPref("ai_button_current_type", nextType);
        refreshIcon();
    }

    @Override
    protected void setPosition(int x, int y) {
        AppSettings2.getInstance().setAiButtonPosition(x, y);
    }
}
