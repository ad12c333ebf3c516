package com.galnono.android.galnono;

import com.galnono.android.FooApp;

import app.config.ShortcutGroupCache;

class ShowShortcutGroupTask implements Runnable {
  final ShortcutGroupCache.Group group;
  final FVMainUIService mainService;

  ShowShortcutGroupTask(FVMainUIService service, ShortcutGroupCache.Group group) {
    this.mainService = service;
    this.group = group;
  }

  @Override
  public void run() {
    if (mainService.shortcutGroupPanel != null) {
      mainService.shortcutGroupPanel.close();
    }
    int row = group.items != null && group.items.size() >= 3 && group.items.size() != 4 ? 3 : 2;
    if (mainService.mainIconPosition.y <= 0) {
      mainService.updateIconPosition();
    }
    mainService.shortcutGroupPanel = new ShortcutGroupPanel(group, 3, row, FVMainUIService.isLeftSide, mainService.mainIconPosition.y);
    mainService.shortcutGroupPanel.setDismissListener(new DismissHandler(this));
    mainService.shortcutGroupPanel.setItemSelectedListener(new ItemSelectHandler(this));
    mainService.shortcutGroupPanel.setDataChangedListener(new DataChangeHandler(this));
    mainService.shortcutGroupPanel.show();
    FooApp.mainHandler.post(mainService.shortcutGroupTask);
  }
}
