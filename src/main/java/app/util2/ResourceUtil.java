/*
 * Every method is a thin static wrapper that returns the platform Resources or Context result
 * unchanged, except the bitmap methods, which convert the drawable through AndroidUtils. Each
 * variant that takes a Resources argument does the same lookup against that object, so it works
 * without the app context.
 */
package app.util2;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;

/**
 * Static resource lookups. Methods without a Resources argument go through FooApp.context,
 * which must be set before any call.
 */
public abstract class ResourceUtil {
    
    public static final Bitmap getBitmap(int id) {
        // Goes through the scaled path with factor 1.0, so it uses drawableToBitmapScaled rather
        // than the plain converter.
        return getScaledBitmap(id, 1.0f);
    }

    public static final Bitmap getScaledBitmap(int id, float scale) {
        return getScaledBitmapFromResources(FooApp.context.getResources(), id, scale);
    }

    public static final Bitmap getBitmapFromResources(Resources res, int id) {
        // Uses the unscaled drawableToBitmap, unlike getBitmap, which goes through the scaled
        // converter.
        return AndroidUtils.drawableToBitmap(res.getDrawable(id));
    }

    public static final Bitmap getScaledBitmapFromResources(Resources res, int id, float scale) {
        return AndroidUtils.drawableToBitmapScaled(res.getDrawable(id), scale);
    }

    public static final boolean getBoolean2(int id) {
        return FooApp.context.getResources().getBoolean(id);
    }

    public static final int getColor2(int id) {
        // The result is a packed color int taken from the resources, not a resource id.
        return FooApp.context.getResources().getColor(id);
    }
    
    public static final int getColorFromResources(Resources res, int id) {
        return res.getColor(id);
    }

    public static final ColorStateList getColorStateList2(int id) {
        return FooApp.context.getResources().getColorStateList(id);
    }

    public static final float getDimension2(int id) {
        return FooApp.context.getResources().getDimension(id);
    }

    public static final Drawable getDrawable(int id) {
        return getDrawableFromResources(FooApp.context.getResources(), id);
    }

    public static final Drawable getDrawableFromResources(Resources res, int id) {
        return res.getDrawable(id);
    }

    public static final int getInteger2(int id) {
        return FooApp.context.getResources().getInteger(id);
    }

    public static final String getString(int id) {
        // Unlike most methods here, the string lookups go through the Context directly rather than
        // through its Resources.
        return FooApp.context.getString(id);
    }

    public static final String getFormattedString(int id, Object... args) {
        // The args are filled into the resource string by Context.getString, with String.format
        // rules.
        return FooApp.context.getString(id, args);
    }

    public static final String[] getStringArray2(int id) {
        return FooApp.context.getResources().getStringArray(id);
    }
}
