package com.galnono.android.galnono;

import callback.DataChangedListener;

class DataChangeHandler implements DataChangedListener {
  final ShowShortcutGroupTask showTask;

  DataChangeHandler(ShowShortcutGroupTask showTask) {
    this.showTask = showTask;
  }

  @Override
  public void onDataChanged(Object key, Object oldV, Object newV) {
    if (key == null) {
      showTask.mainService.openSetting("shortcut_group", showTask.group.name);
    } else {
      int columns = showTask.mainService.shortcutGroupPanel.getColumns();
      int v = ((Integer) key).intValue();
      int newColumns = 3;
      if (v < 3 || v == 4) {
        newColumns = 2;
      }
      if (columns != newColumns) {
        showTask.mainService.shortcutGroupPanel.setColumns(newColumns);
      }
    }
  }
}
