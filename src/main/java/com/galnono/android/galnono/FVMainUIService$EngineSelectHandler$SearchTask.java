package com.galnono.android.galnono;

import app.search3.SearchEngine;

class FVMainUIService$EngineSelectHandler$SearchTask implements Runnable {
  final FVMainUIService$EngineSelectHandler handler;
  final SearchEngine searchEngine;

  FVMainUIService$EngineSelectHandler$SearchTask(FVMainUIService$EngineSelectHandler handler, SearchEngine searchEngine) {
    this.handler = handler;
    this.searchEngine = searchEngine;
  }

  @Override
  public void run() {
    handler.mainService.searchContent(handler.candidate, searchEngine);
  }
}
