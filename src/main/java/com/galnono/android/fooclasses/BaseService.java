/*
 * Base service whose resource lookups always go through the theme wrapper, with no opt-out like
 * the one BaseActivity has.
 */
package com.galnono.android.fooclasses;

import android.app.Service;
import android.content.res.Resources;

import app.theme.ThemeResources;

public abstract class BaseService extends Service {
    @Override
    public Resources getResources() {
        return ThemeResources.wrap(super.getResources());
    }
}
