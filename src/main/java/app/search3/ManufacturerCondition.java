/*
 * Matches when Build.MANUFACTURER equals the given name, ignoring case.
 */
package app.search3;

import android.os.Build;

public class ManufacturerCondition implements Checker {

    public ManufacturerCondition(String m) {
        this.manufacturer = m;
    }

    @Override
    public boolean matches() {
        return Build.MANUFACTURER.equalsIgnoreCase(manufacturer);
    }

    private String manufacturer;
}
