package com.galnono.android.galnono;

import app.capture.CandidateData;

import com.galnono.android.galnono.ui.FooFloatWndUI;

import app.search3.SearchEngine;
import app.search3.SearchManager;

class EngineSelectHandler implements SearchManager.EngineSelectListener {
  final CandidateData candidate;
  final Runnable dismissAction;
  final FooFloatWndUI window;
  final boolean keepContext;
  final FVMainUIService mainService;

  EngineSelectHandler(
      FVMainUIService service,
      boolean keepContext,
      FooFloatWndUI fooFloatWndUI,
      Runnable runnable,
      CandidateData candidateData) {
    this.mainService = service;
    this.keepContext = keepContext;
    window = fooFloatWndUI;
    dismissAction = runnable;
    candidate = candidateData;
  }

  @Override
  public void onEngineSelected(SearchEngine searchEngine) {
    if (keepContext) {
      FooFloatWndUI fooFloatWndUI = window;
      if (fooFloatWndUI != mainService.mainWindow) {
        Runnable runnable = dismissAction;
        if (runnable != null) {
          runnable.run();
        } else fooFloatWndUI.dismiss();
      }
    }
    mainService.mainHandler.post(new EngineSearchTask(this, searchEngine));
  }
}
