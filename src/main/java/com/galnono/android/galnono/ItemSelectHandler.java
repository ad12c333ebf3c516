package com.galnono.android.galnono;

import callback.DataCallback;

import app.items.Shortcut;

class ItemSelectHandler implements DataCallback {
  final ShowShortcutGroupTask showTask;

  ItemSelectHandler(ShowShortcutGroupTask showTask) {
    this.showTask = showTask;
  }

  @Override
  public void onData(Object sender, Object data) {
    if (data == null) return;
    FVMainUIService service = showTask.mainService;
    Shortcut item = (Shortcut) data;
    service.openShortcutItem(item);
  }
}
