/*
 * Produces translate actions when the text contains the translate word. Text before the word
 * selects engines through SearchManager, one action per engine. With nothing before the word,
 * registered actions are reused with the new query, or one default action is made when none are
 * registered. execute hands the query and the engine, possibly null, to the main UI listener.
 */
package app.action;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.util.ArrayList;
import java.util.List;

import app.search3.SearchManager;
import app.translate.TranslateEngine;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ActionTranslate extends TagAction {
    /**
     * Shared registry guarded by its own monitor. Unlike the open and close registries, removal is
     * by instance rather than by key.
     */
    private static List<ActionTranslate> registeredActions = new ArrayList();
    private static List<String> prefixes = new ArrayList();
    private String query;
    private TranslateEngine resultItem;
    /**
     * Private with no setter in this class, so every instance reports type 1.
     */
    private int type = 1;
    private int colorValue = ResourceUtil.getColor2(R.color.bk_blue);

    static {
        prefixes.add(ResourceUtil.getString(StringResources.translate_plugin_name).toLowerCase());
    }

    public ActionTranslate(String text) {
        this.query = text;
    }

    private static List<ActionTranslate> findByType(int type2) {
        List<ActionTranslate> ret = new ArrayList();
        synchronized (registeredActions) {
            for (ActionTranslate action : registeredActions) {
                if (action.getType() == type2) {
                    ret.add(action);
                }
            }
        }
        return ret;
    }

    /**
     * Matches the word anywhere in the lowercased text, not only at the start.
     */
    private static String findPrefix(String text) {
        String textLower = text.toLowerCase();
        for (String s : prefixes) {
            if (textLower.contains(s)) {
                return s;
            }
        }
        return null;
    }

    public static String getHint() {
        // Example shown to users: the translate word, the StoragePaths separator, then a
        // placeholder. Engine examples are prepended in a Chinese locale.
        String hint = ResourceUtil.getString(StringResources.translate_plugin_name) + StoragePaths.separator + "xxx";
        if (LocaleUtils.isChineseLocale()) {
            hint = "(谷歌、百度...)" + hint;
        }
        return "\"" + hint + "\"";
    }

    public static List<ActionTranslate> parse(String textEx) {
        List<ActionTranslate> ret = new ArrayList();
        if (textEx == null) {
            return ret;
        }
        // Returns null rather than an empty list when the word is absent, so callers must handle
        // both cases.
        String actionStr = findPrefix(textEx);
        if (actionStr == null) {
            return null;
        }
        int pos = textEx.toLowerCase().indexOf(actionStr);
        // The query is what follows the word, trimmed. For example, with a word "translate",
        // "engine translate hello" gives pos 7, query "hello", and "engine " passed to the engine
        // lookup.
        String query = textEx.substring(pos + actionStr.length()).trim();
        if (pos > 0) {
            for (TranslateEngine engine : (List<TranslateEngine>) SearchManager.getInstance().getTranslateEnginesFor(textEx.substring(0, pos))) {
                ActionTranslate action = new ActionTranslate(query);
                action.setItem(engine);
                ret.add(action);
            }
        } else {
            ret.addAll(findByType(0));
            ret.addAll(findByType(1));
            ret.addAll(findByType(2));
            if (ret.size() == 0) {
                ret.add(new ActionTranslate(query));
                return ret;
            }
            // These are the registry's own instances, so setting the query here changes it for
            // every holder until the next parse.
            for (ActionTranslate item : ret) {
                item.setText(query);
            }
        }
        return ret;
    }

    public static void register(ActionTranslate item) {
        synchronized (registeredActions) {
            if (!registeredActions.contains(item)) {
                registeredActions.add(item);
            }
        }
    }

    public static void unregister(ActionTranslate item) {
        synchronized (registeredActions) {
            registeredActions.remove(item);
        }
    }

    @Override
    public boolean execute() {
        if (this.query == null) {
            return false;
        }
        // resultItem is null for actions created without an engine.
        FooApp.mainUiListener.onTranslateEngine(this.query, this.resultItem);
        return true;
    }

    /**
     * Stores the query per instance instead of in the base class's shared static text.
     */
    @Override
    public void setText(String query2) {
        this.query = query2;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public String getLabel() {
        if (this.resultItem != null) {
            return this.resultItem.getName();
        }
        return ResourceUtil.getString(StringResources.translate_plugin_name);
    }

    public String getQuery() {
        return this.query;
    }

    @Override
    public Drawable getIcon() {
        // Without an engine, the toolbar translate drawable is drawn in a 20 dp circle of the
        // bk_blue colour. With an engine, a ring shows the first letter of the engine name in the
        // engine's colour.
        if (this.resultItem == null) {
            return new BitmapDrawable(FooApp.context.getResources(), ImageUtils.createCircleIcon(R.drawable.toolbar_translate, ViewDimens.dpToPx(20), ViewDimens.dpToPx(20), this.colorValue));
        }
        try {
            Bitmap bitmap = ImageUtils.createRingIcon(ViewDimens.dpToPx(20), ResourceUtil.getColor2(R.color.search_engine_ic_bg), ResourceUtil.getColor2(R.color.search_engine_ic_bg), -7829368, 1);
            String engineName = this.resultItem.getName();
            bitmap = ImageUtils.drawText(bitmap, engineName.substring(0, 1), ViewDimens.dpToPx(14), this.resultItem.getColor());
            return new BitmapDrawable(FooApp.context.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setItem(TranslateEngine item) {
        this.resultItem = item;
    }
}
