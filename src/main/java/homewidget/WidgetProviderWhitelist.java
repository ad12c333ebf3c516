/*
 * Decides which widget providers get the special touch handling in HomeWidgetView by matching them
 * against a fixed table of package names and class-name fragments.
 */
package homewidget;

public abstract class WidgetProviderWhitelist {
    private static String[][] providerWhitelist = {
        {"com.android.chrome","bookmarks"},{ "com.sina.weibo", "GoWidgetProvider" }, {"com.suda.yzune.wakeupschedule", "ScheduleAppWidget"},{"com.microsoft.office.onenote","ONMRecentsWidgetReceiver"},
    };
    private static String[] excludedPackages = { "com.suda.yzune.wakeupschedule" };

    /**
     * A match needs the exact package name and a class name containing the fragment, so
     * .GoWidgetProvider matches GoWidgetProvider.
     */
    public static boolean isWhitelisted(String pkgName, String clsName) {
        for (String[] item : providerWhitelist) {
            if (pkgName.equals(item[0]) && clsName.contains(item[1])) {
                return true;
            }
        }
        return false;
    }


}
