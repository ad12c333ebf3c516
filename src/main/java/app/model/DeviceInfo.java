package app.model;

import app.util2.DisplayUtil;

public abstract class DeviceInfo {
    /**
     * The shorter screen side in pixels, as DisplayUtil.getMinScreenSize reports it.
     */
    public static int getMinScreenSize() {
        return DisplayUtil.getMinScreenSize();
    }

}
