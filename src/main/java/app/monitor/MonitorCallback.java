package app.monitor;

/**
 * What the guide pages report back to the running service (FooApp.guideCallback).
 */
public interface MonitorCallback {
    void onReportUserInfo();

    void onMarkGuidePermission();
}
