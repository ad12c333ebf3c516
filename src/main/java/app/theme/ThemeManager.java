/*
 * Keeps the list of downloadable themes parsed from a theme.json document. It chooses between the
 * copy bundled in assets and a copy saved under the app directory by comparing their version
 * numbers. getInstance creates the singleton and loads the list once, and reload parses it again.
 * getThemeList puts built-in default, optional dark and e-ink entries ahead of the parsed themes,
 * and getCurrentTheme matches the saved package name against that combined list.
 */
package app.theme;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.search3.LocaleValueMap;
import app.source.LocalFile;
import app.util2.ArrayUtils;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import org.json.JSONArray;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ThemeManager {
	/**
	 * saveThemeInfo writes this file and loadThemes reads it back, so saved content takes effect
	 * on the next load.
	 */
	public static final String THEME_FILE = PathUtils2.getAppDir() + "/data/theme/theme.json";
	public static final String BACKGROUND_FILE = PathUtils2.getAppDir() + "/data/theme/bg.jpg";
	private static ThemeManager instance = null;
	private ArrayList themes = new ArrayList();
	/**
	 * Version of the currently parsed list. parseVersion also returns it when a document has no
	 * version key.
	 */
	private int version = 0;

	public static ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager();
			instance.loadThemeInfo();
		}
		return instance;
	}

	/**
	 * Returns the document's version, or the current version field when the key is absent. Text
	 * that is not valid JSON, including null, throws inside the try and yields 0.
	 */
	private int parseVersion(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			return json.optInt("version", version);
		} catch (Exception e) {
			return 0;
		}
	}


	private void loadThemeInfo() {
		loadThemes();
	}

	/**
	 * Maps the known theme package names to bundled icons. Any other package gets -1, the same
	 * value as ThemeInfo's default iconRes.
	 */
	private int getThemeIconRes(String pkgName) {
		if ("com.galnono.android.galnono.theme.blue".equals(pkgName))
			return R.drawable.theme_icon_blue;
		else if ("com.galnono.android.galnono.theme.plasticine".equals(pkgName))
			return R.drawable.theme_icon_plasticine;
		else if ("com.galnono.android.galnono.theme.blackgolden".equals(pkgName))
			return R.drawable.theme_icon_golden;
		else if ("com.galnono.android.galnono.theme.es".equals(pkgName))
			return R.drawable.theme_icon_es;
		else
			return -1;
	}

	/**
	 * Builds the new list completely before swapping it in under the lock, so getThemeList sees
	 * either the old list or the new one. A missing data array, or any parse error, leaves the
	 * previous list and version untouched. Entries that lack fields get defaults: id -999,
	 * versionCode 0, httpSupport false.
	 */
	private void parseThemes(String jsonString) {
		try {
			ArrayList newThemes = new ArrayList();
			int newVersion = 0;
			JSONObject json = new JSONObject(jsonString);
			newVersion = json.optInt("version", 0);
			JSONArray ds = json.optJSONArray("data");
			if (ds == null)
				return;

			for (int i = 0; i < ds.length(); i++) {
				JSONObject entry = ds.getJSONObject(i);
				ThemeInfo t = new ThemeInfo();
				t.id = entry.optInt("id", -999);
				t.versionCode = entry.optInt("versionCode", 0);
				t.packageName = entry.optString("packageName", null);
				t.name = new LocaleValueMap(entry.optString("name", null));
				// httpSupport is stored as an integer flag, and only the value 1 counts as true.
				t.httpSupport = 1 == entry.optInt("httpSupport", 0);
				t.httpUrl = entry.optString("httpUrl", null);
				t.isDefault = false;
				t.isDark = false;
				t.isEink = false;
				t.iconRes = getThemeIconRes(t.packageName);
				newThemes.add(t);
			}

			synchronized (this) {
				themes.clear();
				themes = newThemes;
				version = newVersion;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadThemes() {
		try {
			LocalFile f = LocalFile.fromPath(THEME_FILE);
			String jsonString2 = null;
			jsonString2 = ArrayUtils.readAssetText(FooApp.context, "theme.json");
			// For example, bundled version 3 and saved version 5 selects the saved text. Equal
			// versions keep the bundled text.
			int version2 = parseVersion(jsonString2);
			// a newer downloaded theme list replaces the bundled one
			if (f.loadFromCache()) {
				try {
					String jsonString1 = FileUtils.readStreamText(f.openInputStream3(null), "UTF-8");

					int version1 = parseVersion(jsonString1);

					if (version1 > version2) {
						jsonString2 = jsonString1;
					}
				} catch (Exception e) {
					LogUtil.logErrorThrowable("FvTheme", "parseThemeInfoFile() " + e.getMessage(), e);
					// A saved file that exists but cannot be read ends the load here, so neither
					// the saved list nor the bundled list is parsed.
					return;
				}
			}

			parseThemes(jsonString2);
		} catch (Exception e) {
		}
	}

	/**
	 * When the saved package is neither in the list nor installed, index 0 is returned, and
	 * getThemeList always fills that slot with the default entry.
	 */
	public ThemeInfo getCurrentTheme() {
		String packageName = AppSettings2.getInstance().getThemePackage();

		List<ThemeInfo> themes = getThemeList(true);
		for (ThemeInfo t : themes) {
			if (packageName.equals(t.packageName)) {
				return t;
			}
		}

		// not in the theme list, it may be an installed theme application
		if (PackageUtils.getApplicationInfo(FooApp.context.getPackageManager(), packageName) != null) {
			// An installed theme has no LocaleValueMap name, so getName is overridden to look up
			// the app name for the package through PackageUtils.
			ThemeInfo t = new ThemeInfo() {
				@Override
				public String getName() {
					return PackageUtils.getAppName(packageName);
				}
			};
			t.packageName = packageName;
			return t;
		}

		return themes.get(0);
	}

	/**
	 * Built-in entries always come first: default with id 0, then dark with id -1 only when
	 * isLightTheme is true, then e-ink with id -1. The dark and e-ink entries therefore share an
	 * id and differ only in packageName and flags.
	 */
	public List getThemeList(boolean isLightTheme) {
		List<ThemeInfo> list = new ArrayList<ThemeInfo>();
		ThemeInfo t = new ThemeInfo();
		t.isDefault = true;
		t.setLabel(ResourceUtil.getString(StringResources.setting_default));
		t.packageName = "default";
		t.id = 0;
		t.iconRes = R.drawable.theme_icon_default;
		list.add(t);

		if (isLightTheme) {
			ThemeInfo dark = new ThemeInfo();
			dark.isDark = true;
			dark.setLabel(ResourceUtil.getString(StringResources.menu_dark_mode));
			dark.packageName = "black";
			dark.id = -1;
			dark.iconRes = R.drawable.theme_icon_black;
			list.add(dark);
		}

		ThemeInfo einkTheme = new ThemeInfo();
		einkTheme.isEink = true;
		einkTheme.setLabel(ResourceUtil.getString(StringResources.e_ink_theme));
		einkTheme.packageName = "eink";
		einkTheme.id = -1;
		einkTheme.iconRes = R.drawable.theme_icon_gray;
		list.add(einkTheme);

		synchronized (this) {
			if (themes != null)
				list.addAll(themes);
		}

		return list;
	}

	public synchronized void reload() {
		loadThemes();
	}

	/**
	 * Write errors are caught and ignored, so callers get no sign of a failure.
	 */
	public void saveThemeInfo(String content) {
		try {
			FileUtils.writeStringWithCharsetName(new File(THEME_FILE), content, "UTF-8");
		} catch (Exception e) {
		}
	}
}
