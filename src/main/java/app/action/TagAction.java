/*
 * Base for every action shown as a tag chip. Subclasses give a label, an icon and execute
 * behaviour, and getTagText combines icon and label into the chip text.
 */
package app.action;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;

import app.util2.CenteredImageSpan;
import app.util2.ViewDimens;

import me.gujun.android.taggroup.Tag;

public abstract class TagAction implements Tag {
    /**
     * Static, so every subclass that does not override setText shares one value.
     */
    protected static String text;

    public abstract String getLabel();

    public abstract Drawable getIcon();

    public abstract boolean execute();

    public void setText(String text2) {
        text = text2;
    }

    @Override
    public CharSequence getTagText() {
        Drawable icon = getIcon();
        String label = getLabel();
        // Labels over 12 characters are cut to 12 plus "...", so a 15-character name shows as its
        // first 12 characters and "...".
        if (label != null && label.length() > 12) {
            label = label.substring(0, 12) + "...";
        }
        if (icon == null || label == null) {
            return label;
        }
        // The two leading spaces give the image span a character to cover at index 0 and a gap
        // before the label.
        SpannableString spannableString = new SpannableString("  " + label);
        icon.setBounds(0, 0, ViewDimens.dpToPx(20), ViewDimens.dpToPx(20));
        spannableString.setSpan(new CenteredImageSpan(icon), 0, 1, 18);
        return spannableString;
    }
}
