/*
 * Holds one theme entry's fields. getName returns the stored label for the default, dark and e-ink
 * entries, and otherwise the localized value from the name map.
 */
package app.theme;

import app.search3.LocaleValueMap;

public class ThemeInfo {
	public LocaleValueMap name;
	public int id;
	public String packageName;
	protected String label;
	public int versionCode;
	public boolean isDefault = false;
	public boolean isDark = false;
	public boolean isEink = false;
	public boolean httpSupport = false;
	public String httpUrl;
	public int iconRes = -1;

	public String getName() {
		if (isDefault || isDark || isEink)
			return label;

		return name.getLocalizedValue();
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
