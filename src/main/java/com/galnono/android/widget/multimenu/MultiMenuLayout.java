/*
 * A FrameLayout that, after inflation, collects seven MenuImageView children (m1 to m7) into
 * menuItems and lets a MultiMenuProvider drive them. setMultiMenuProvider binds the provider to
 * this layout and has it update the menus at once. It should therefore be called after inflation
 * has filled menuItems.
 */
package com.galnono.android.widget.multimenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.fooclasses.MenuImageView;

import menu.MultiMenuProvider;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;


public class MultiMenuLayout extends FrameLayout {

    public List menuItems = new ArrayList();
    private MultiMenuProvider provider;

    public MultiMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a new list, so callers can change it without touching menuItems.
     */
    public List<View> getMenuViews() {
        List<View> list = new ArrayList<>();
        list.addAll(menuItems);
        return list;
    }

    public MultiMenuProvider getMultiMenuProvider() {
        return provider;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The order m1..m7 fixes the order of getMenuViews; an id that is missing adds null.
        menuItems.add((MenuImageView) findViewById(R.id.m1));
        menuItems.add((MenuImageView) findViewById(R.id.m2));
        menuItems.add((MenuImageView) findViewById(R.id.m3));
        menuItems.add((MenuImageView) findViewById(R.id.m4));
        menuItems.add((MenuImageView) findViewById(R.id.m5));
        menuItems.add((MenuImageView) findViewById(R.id.m6));
        menuItems.add((MenuImageView) findViewById(R.id.m7));
    }

    /**
     * provider must not be null; bindLayout runs before updateMenus so the provider sees this
     * layout when updating.
     */
    public void setMultiMenuProvider(MultiMenuProvider provider) {
        this.provider = provider;
        provider.bindLayout(this);
        this.provider.updateMenus();
    }
}
