package com.galnono.android.galnono;

import app.search3.SearchEngine;

class EngineSearchTask implements Runnable {
  final EngineSelectHandler handler;
  final SearchEngine searchEngine;

  EngineSearchTask(EngineSelectHandler handler, SearchEngine searchEngine) {
    this.handler = handler;
    this.searchEngine = searchEngine;
  }

  @Override
  public void run() {
    handler.mainService.searchContent(handler.candidate, searchEngine);
  }
}
