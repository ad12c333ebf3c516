/*
 * Wraps a label string as a Tag whose equality, hash code and string form all come from its exact,
 * case-sensitive text.
 */
package com.galnono.android.widget;

import me.gujun.android.taggroup.Tag;

public class TagItem implements Tag {

    /**
     * Text must be non-null, because equals, hashCode and toString call methods on it.
     */
    private String text;
    public TagItem(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TagItem) {
            return getTagText().equals(((TagItem)o).getTagText());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getTagText().hashCode();
    }

    @Override
    public CharSequence getTagText() {
        return text;
    }

    @Override
    public String toString() {
        return getTagText().toString();
    }
}
