package app.translate2;

import app.translate.BaiduTranslateEngine;

/**
 * Baidu's translator. Its text service needs an account of the app's own, which this build does
 * not hold, so translate() declines and the callers open the translate page instead.
 */
public class BaiduTranslator extends TranslateEngine {
    private static BaiduTranslator instance;

    public static synchronized BaiduTranslator getInstance() {
        if (instance == null) {
            instance = new BaiduTranslator();
        }
        return instance;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    protected String[][] getLanguages() {
        return BaiduTranslateEngine.languages;
    }

    @Override
    protected String getTargetCode() {
        return BaiduTranslateEngine.getBaiduTargetLang();
    }

    @Override
    protected void setTargetCode(String code) {
        BaiduTranslateEngine.setBaiduTargetLang(code);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean translate(String text) {
        return false;
    }
}
