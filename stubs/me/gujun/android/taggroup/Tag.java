// Stand-in for the tag item type of the modified tag-group library (the served taggroup 1.4 takes strings).
package me.gujun.android.taggroup;

public interface Tag {
    CharSequence getTagText();
}
