package app.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.BaseBundle;

import app.util2.LogUtil;
import app.util2.ViewDimens;

public class WidgetSizeRatio {
    public int minWidth = 0;
    public int minHeight = 0;
    
    public int cellColumns = 0;
    public int cellRows = 0;

    /**
     * Sizes and cell counts stay 0 when neither the options nor the provider give a size.
     */
    public WidgetSizeRatio(int widgetId) {
        BaseBundle options = SysWidgetManager.getInstance().getWidgetOptions(widgetId);
        if (options != null) {
            minWidth = options.getInt("appWidgetMinWidth");
            minHeight = options.getInt("appWidgetMinHeight");
            LogUtil.logError("SysWidgetRatio", "bundle " + minWidth + ", " + minHeight);
        }

        // Options come first; the provider's minimum size is used if either option value is 0.
        if (minWidth == 0 || minHeight == 0) {
            AppWidgetProviderInfo providerInfo = SysWidgetManager.getInstance().getWidgetInfo(widgetId);
            if (providerInfo != null) {
                minWidth = providerInfo.minWidth;
                minHeight = providerInfo.minHeight;
                LogUtil.logError("SysWidgetRatio", "provider " + minWidth + ", " + minHeight);
            }
        }

        if (minWidth > 0 && minHeight > 0) {
            cellColumns = toCells(minWidth);
            cellRows = toCells(minHeight);
            // Width is capped at 4 cells, and rows become the cell rows divided by the ratio, at
            // least 1. For example, 600x140 gives 8 columns and ratio 2, so 4 columns and 1 row.
            if (cellColumns > 4) {
                int ratio = cellColumns / 4;
                cellColumns = 4;
                cellRows = Math.max(1, cellRows / ratio);
            }
            // A square multi-cell size under 180 wide collapses to 1x1, e.g. 150x150 gives 2x2,
            // then 1x1.
            if (cellColumns == cellRows && cellColumns > 1 && minWidth < 180) {
                cellColumns = 1;
                cellRows = 1;
            }
        }
    }

    // one cell per 70 units, any positive size below that counts as one cell
    private static int toCells(int size) {
        if (size > 0 && size < 70) {
            return 1;
        }
        // Integer division floors, e.g. 139 gives 1 and 140 gives 2.
        return size / 70;
    }

    /**
     * Fixed at 60dp whatever the cell counts.
     */
    public int getSideLength() {
        return ViewDimens.dpToPx(60);
    }

    public boolean isSquare() {
        return cellColumns == 1 && cellRows == 1;
    }
}
