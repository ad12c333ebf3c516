/*
 * Wraps an Android LayoutInflater so that views inflated from XML get their colors and drawables
 * re-resolved through ThemeManager2 after they are created. The static from method decides whether
 * to wrap at all: it hands back the plain inflater when isDefaultTheme() is true, when an Activity
 * is not a BaseActivity with themeEnable() true, or when the inflater is already wrapped. The
 * constructor installs a Factory on the wrapped inflater. That factory builds each view through
 * createView and passes the view and its attributes to applyTheme, which reads resource ids from
 * the XML or the style and swaps in themed values.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.fooclasses.IconTextFilterListener;
import com.galnono.android.fooclasses.MenuImageView;

public class ThemeLayoutInflater extends LayoutInflater {

    /**
     * Prefixes tried in this order for tag names without a dot, so a tag such as TextView resolves
     * to android.widget.TextView before the other packages are tried.
     */
    private static final String[] viewPackages = {"android.widget.", "android.webkit.", "android.app.", "android.view."};
    /**
     * One-element attribute arrays for obtainStyledAttributes in readThemeResourceId. With a
     * single entry, index 0 of the resulting TypedArray holds that attribute's value from the
     * view's style.
     */
    static final int[] textColorAttrs = new int[] {android.R.attr.textColor};
    static final int[] textColorHintAttrs = new int[] {android.R.attr.textColorHint};
    static final int[] textColorHighlightAttrs = new int[] {android.R.attr.textColorHighlight};
    static final int[] backgroundAttrs = new int[] {android.R.attr.background};
    static final int[] progressDrawableAttrs = new int[] {android.R.attr.progressDrawable};
    static final int[] buttonAttrs = new int[] {android.R.attr.button};
    static final int[] thumbAttrs = new int[] {android.R.attr.thumb};
    static final int[] trackAttrs = new int[] {android.R.attr.track};
    /**
     * The inflater this wrapper was built from. The factory creates views with it and inflate()
     * delegates to it, so the factory has to live on this inflater.
     */
    private LayoutInflater baseInflater;
    /**
     * Returning null from onCreateView makes LayoutInflater fall back to its normal view creation.
     * That happens for the default theme and when no class could be loaded.
     */
    private LayoutInflater.Factory factory = new LayoutInflater.Factory() {

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            if (ThemeManager2.getInstance().isDefaultTheme()) {
                return null;
            }

            View view = null;

            // Bare names such as Button are tried against each package prefix, and a
            // ClassNotFoundException just moves on to the next prefix.
            if (-1 == name.indexOf('.')) {
                for (String prefix : viewPackages) {
                    try {
                        view = baseInflater.createView(name, prefix, attrs);
                        if (view != null) {
                            break;
                        }
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }

            // Fully qualified names, and bare names that no prefix matched, are tried as written
            // with no prefix. If that class is missing too, returning null hands creation back to
            // the framework.
            if (view == null) {
                try {
                    view = baseInflater.createView(name, null, attrs);
                } catch (ClassNotFoundException ignored) {
                    return null;
                }
            }

            if (view == null) {
                return view;
            }

            return applyTheme(view, attrs);
        }
    };

    public ThemeLayoutInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
        baseInflater = original;

        // The factory is set only when the inflater has none, because LayoutInflater throws if a
        // factory is set a second time. An inflater that already has a factory keeps it, and its
        // views get no theming from this class.
        if (baseInflater.getFactory() == null && baseInflater.getFactory2() == null) {
            baseInflater.setFactory(factory);
        }
    }

    private int readThemeResourceId(AttributeSet attrs, final String attrName, boolean styleAttrSet, int[] styleattr) {
        int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", attrName, 0);
        if (resourceId == 0 && styleAttrSet) {
            int[] attrArr = styleattr;
            if (attrArr != null) {
                TypedArray a = getContext().obtainStyledAttributes(attrs, attrArr);
                if (a != null) {
                    // getIndexCount is 0 when the style does not define the attribute, which
                    // leaves resourceId at 0.
                    if (a.getIndexCount() > 0) {
                        resourceId = a.getResourceId(0, 0);
                    }

                    // TypedArray instances are pooled by the framework and must be recycled after
                    // use.
                    a.recycle();
                }
            }
        }

        return resourceId;
    }

    public static LayoutInflater from(Context context) {
        LayoutInflater original = LayoutInflater.from(context);
        if (ThemeManager2.getInstance().isDefaultTheme()) {
            return original;
        }

        // A context that is not an Activity, such as an application context, skips the
        // BaseActivity check and is wrapped.
        if (context instanceof Activity) {
            if (!(context instanceof BaseActivity) || !((BaseActivity) context).themeEnable()) {
                return original;
            }
        }

        if (original instanceof ThemeLayoutInflater) {
            return original;
        }

        // Cloning first gives the wrapper its own inflater bound to this context, so the factory
        // is set on the copy and not on the inflater the context hands out.
        LayoutInflater copy = original.cloneInContext(context);
        return new ThemeLayoutInflater(copy, context);
    }

    @Override
    public ThemeLayoutInflater cloneInContext(Context newContext) {
        // Each clone wraps a fresh clone of the new context's inflater, so the new wrapper
        // installs its factory on its own baseInflater.
        return new ThemeLayoutInflater(LayoutInflater.from(newContext).cloneInContext(newContext), newContext);
    }

    /**
     * Branches on view type, with the more specific checks nested inside the broader ones. After
     * that it handles IconTextFilterListener and the background for every view. Each attribute is
     * resolved with readThemeResourceId and replaced only when the id is nonzero, so attributes
     * absent from both the XML and the style keep what the view's constructor set.
     */
    protected View applyTheme(View view, AttributeSet attrs) {
        // A nonzero style attribute means the XML element carries style=..., and that is the only
        // case in which readThemeResourceId falls back to the style.
        boolean styleAttrSet = attrs.getStyleAttribute() != 0;
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // src is read only from the XML itself, so a src that comes from a style is not
            // re-themed.
            int srcId = readThemeResourceId(attrs, "src", false, null);
            if (srcId != 0) {
                Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(srcId);
                imageView.setImageDrawable(drawable);
            }

            if (view instanceof MenuImageView) {
                // menuTextColor is read from the res-auto namespace, and only from the XML.
                srcId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "menuTextColor", 0);
                if (srcId != 0) {
                    ((MenuImageView) view).setDrawTextColor(ThemeManager2.getInstance().getThemedColor(srcId));
                }
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int attrResId = readThemeResourceId(attrs, "textColor", styleAttrSet, textColorAttrs);
            if (attrResId != 0) {
                // The current colors come from the view's constructor. A stateful list there, with
                // pressed and normal colors for example, is replaced by a themed ColorStateList; a
                // single color is replaced by a single themed color.
                if (textView.getTextColors().isStateful()) {
                    textView.setTextColor(ThemeManager2.getInstance().getThemedColorStateList(attrResId));
                } else {
                    textView.setTextColor(ThemeManager2.getInstance().getThemedColor(attrResId));
                }
            }

            attrResId = readThemeResourceId(attrs, "textColorHighlight", styleAttrSet, textColorHighlightAttrs);
            if (attrResId != 0) {
                textView.setHighlightColor(ThemeManager2.getInstance().getThemedColor(attrResId));
            }

            attrResId = readThemeResourceId(attrs, "textColorHint", styleAttrSet, textColorHintAttrs);
            if (attrResId != 0) {
                textView.setHintTextColor(ThemeManager2.getInstance().getThemedColor(attrResId));
            }

            // CompoundButton and Switch are TextView subclasses, so their extra drawables are
            // applied on top of the text colors set above.
            if (view instanceof CompoundButton) {
                CompoundButton btn = (CompoundButton) view;
                attrResId = readThemeResourceId(attrs, "button", styleAttrSet, buttonAttrs);
                if (attrResId != 0) {
                    Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(attrResId);
                    btn.setButtonDrawable(drawable);
                }

                if (view instanceof Switch) {
                    Switch switchView = (Switch) view;
                    attrResId = readThemeResourceId(attrs, "thumb", styleAttrSet, thumbAttrs);
                    if (attrResId != 0) {
                        Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(attrResId);
                        switchView.setThumbDrawable(drawable);
                    }

                    attrResId = readThemeResourceId(attrs, "track", styleAttrSet, trackAttrs);
                    if (attrResId != 0) {
                        Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(attrResId);
                        switchView.setTrackDrawable(drawable);
                    }
                }
            }
        } else if (view instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) view;
            int drawableId = readThemeResourceId(attrs, "progressDrawable", styleAttrSet, progressDrawableAttrs);
            if (drawableId != 0) {
                Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(drawableId);
                progressBar.setProgressDrawable(drawable);
            }

            // SeekBar is a ProgressBar, so it receives both the themed progress drawable and its
            // thumb.
            if (view instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) view;
                drawableId = readThemeResourceId(attrs, "thumb", styleAttrSet, thumbAttrs);
                if (drawableId != 0) {
                    Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(drawableId);
                    seekBar.setThumb(drawable);
                }
            }
        }

        if (view instanceof IconTextFilterListener) {
            int attrCount = attrs.getAttributeCount();
            for (int i = 0; i < attrCount; ++i) {
                // The filter color is applied only when enable_color_filter points at a resource
                // for which getThemedBoolean is true and filter_color gives a nonzero reference.
                int filterId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "enable_color_filter", 0);
                if (filterId != 0) {
                    if (ThemeManager2.getInstance().getThemedBoolean(filterId)) {
                        filterId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "filter_color", 0);
                        if (filterId != 0) {
                            ((IconTextFilterListener) view).setIconAndTextFilterColor(ThemeManager2.getInstance().getThemedColor(filterId));
                        }
                    }
                }
            }
        }


        // Runs for every view type. A ColorDrawable background means the attribute resolved to a
        // color, so it is replaced with a themed color. Any other background, including none, is
        // replaced with a themed drawable.
        int drawableId = readThemeResourceId(attrs, "background", styleAttrSet, backgroundAttrs);
        if (drawableId != 0) {
            if (view.getBackground() != null && view.getBackground() instanceof ColorDrawable) {
                int color = ThemeManager2.getInstance().getThemedColor(drawableId);
                view.setBackgroundColor(color);
            } else {
                Drawable drawable = ThemeManager2.getInstance().getThemedDrawable(drawableId);
                view.setBackground(drawable);
            }
        }

        return view;
    }

    @Override
    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        // Inflation runs on baseInflater, so themed views depend on the factory that the
        // constructor installed on it.
        return baseInflater.inflate(resource, root, attachToRoot);
    }
}
