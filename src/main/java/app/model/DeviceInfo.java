package app.model;

import app.util2.DisplayUtil;

public abstract class DeviceInfo {
    /**
     * The device type value is whatever DisplayUtil reports as the minimum screen size.
     */
    public static int getDeviceType() {
        return DisplayUtil.getMinScreenSize();
    }

}
