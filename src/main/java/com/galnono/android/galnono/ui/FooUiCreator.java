package com.galnono.android.galnono.ui;

import android.content.Context;
import android.view.View;

import app.model.DialogHost;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;

/**
 * Makes the menus, dialogs and dialog window for task code, all from one menu container and one
 * dialog container. The constructor registers this creator with the dialog container. Each popup
 * it creates is a new FooMenuPresenter that shares the single menu container, so showing one popup
 * replaces whatever the others had placed there.
 */
public class FooUiCreator implements TaskContext {
    private FooDlgContainer dlgContainer;
    private FooMenuContainer menuContainer;

    public FooUiCreator(FooDlgContainer dlgContainer, FooMenuContainer menuContainer) {
        this.dlgContainer = dlgContainer;
        this.menuContainer = menuContainer;
        dlgContainer.setUiCreator(this);
    }

    @Override
    public ListPopup create(Context context) {
        return new FooMenuPresenter(menuContainer);
    }

    @Override
    public FloatWindow getDlgContainer() {
        // Looks up the float window that holds the dialog container. The result depends on where
        // that container is currently attached.
        return FloatWindowManager.getWindowOf(dlgContainer);
    }

    @Override
    public DialogHost createDialog(Context context, View v, DialogHost parent) {
        return new FooDlgWrapper(dlgContainer, v, parent);
    }
}
