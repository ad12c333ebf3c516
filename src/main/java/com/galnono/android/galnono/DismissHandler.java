package com.galnono.android.galnono;

import callback.DismissListener2;

import com.galnono.android.FooApp;

class DismissHandler implements DismissListener2 {
  final ShowShortcutGroupTask showTask;

  DismissHandler(ShowShortcutGroupTask showTask) {
    this.showTask = showTask;
  }

  @Override
  public void onDismiss() {
    FVMainUIService service = showTask.mainService;
    service.shortcutGroupPanel = null;
    FooApp.mainHandler.post(service.shortcutGroupTask);
  }
}
