package app.overlay;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvprocess.UsageStatManager;

import app.monitor.MonitorCallback;

public class GuideCallback implements MonitorCallback {
    @Override
    public void onReportUserInfo() {
        UsageStatManager.reportUserInfo();
    }

    @Override
    public void onMarkGuidePermission() {
        // Sets the value 1073741824 (1 << 30) in the guide_pms_flag setting.
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 1073741824);
    }
}
