/*
 * Plugin item for one system widget, equal to another item only when their widget ids match. A
 * packed int, read lazily from the pref id + "_widgetinfo" (default 0), holds a low-byte value and
 * an enable bit.
 */
package app.widget;

import com.galnono.android.AppSettings2;
import com.galnono.android.plugin.PluginBase;

public class WidgetPluginItem extends PluginBase.PluginItem {
    public int widgetId;
    public boolean isWidget;
    // packed widget info from settings, -1 until loaded
    private int flags = -1;

    public WidgetPluginItem(int widgetId) {
        this.widgetId = widgetId;
        isWidget = true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WidgetPluginItem && ((WidgetPluginItem) obj).widgetId == widgetId;
    }

    @Override
    protected void loadState() {
        super.loadState();
        if (flags == -1) {
            flags = AppSettings2.getInstance().getIntPref(id + "_widgetinfo", 0);
        }
    }

    public int getFlags() {
        loadState();
        // Keeps only the low 8 bits: a stored 0x1A3 (419) gives 0xA3 (163).
        return flags & 0xFF;
    }

    public boolean isFlagEnabled() {
        loadState();
        // Tests bit 0x100, which 419 has set, so that value gives true.
        return (flags & 0x100) == 256;
    }
}
