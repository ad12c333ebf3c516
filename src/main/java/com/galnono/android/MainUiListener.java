package com.galnono.android;

import android.accessibilityservice.AccessibilityService;
import android.view.View;

import java.util.List;

import app.search3.SearchEngine;
import app.translate.TranslateEngine;

/**
 * Hooks of the main UI service that other parts call through FooApp.mainUiListener: matching
 * search engines, a search or a translation of a text, a screenshot, and capture checks.
 */
public interface MainUiListener {
    List queryList(String text);

    void onRefresh();

    boolean isCaptureAllowed(View view);

    void takeScreenshot(AccessibilityService.TakeScreenshotCallback callback);

    void sendString(String text, SearchEngine engine);

    void onTranslateEngine(String text, TranslateEngine engine);

    void openShadowActivity();
}
