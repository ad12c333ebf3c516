// Stand-in for the modified tag-group library's TagGroup, which shows tag objects (Tag) rather than
// strings: built on the served TagGroup, each tag shown by its text.
package me.gujun.android.taggroup;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemTagGroup extends TagGroup {
    /** Border colour of a tag, or -1 for the group's own. */
    public interface BorderColorProvider {
        int getBorderColor(Tag tag);
    }

    public interface OnTagChangeListener {
        void onDelete(ItemTagGroup group, Tag tag);

        void onAppend(ItemTagGroup group, Tag tag);
    }

    /** isCheckable: whether a click also checks or unchecks the tag. */
    public interface OnTagClickListener {
        boolean isCheckable(Tag tag);

        void onTagClick(Tag tag);
    }

    private final List<Object> items = new ArrayList<>();
    private final Set<String> checked = new HashSet<>();
    private BorderColorProvider borderColors;

    public ItemTagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static String text(Object tag) {
        return tag instanceof Tag ? String.valueOf(((Tag) tag).getTagText()) : String.valueOf(tag);
    }

    private Tag find(String text) {
        for (Object o : items)
            if (o instanceof Tag && text(o).equals(text)) return (Tag) o;
        return null;
    }

    private TagView viewOf(String text) {
        for (int i = 0; i < getChildCount(); i++) {
            TagView v = getTagAt(i);
            if (v != null && text.equals(String.valueOf(v.getText()))) return v;
        }
        return null;
    }

    /** Shows these tags (Tag items or strings) in place of the current ones. */
    @Override
    public void setTags(List tags) {
        items.clear();
        List<String> texts = new ArrayList<>();
        for (Object o : tags) {
            items.add(o);
            texts.add(text(o));
        }
        super.setTags(texts);
        checked.retainAll(texts);
        for (String t : checked) {
            TagView v = viewOf(t);
            if (v != null) v.setChecked(true);
        }
        if (borderColors != null) {
            for (Object o : items) {
                int color = o instanceof Tag ? borderColors.getBorderColor((Tag) o) : -1;
                TagView v = viewOf(text(o));
                if (color != -1 && v != null) v.setTextColor(color);
            }
        }
    }

    /** Removes every tag. */
    public void clearTags() {
        setTags(new ArrayList<>());
    }

    /** Checks the tag if unchecked, else unchecks it. */
    public void toggleChecked(Tag tag) {
        String t = text(tag);
        boolean on = checked.add(t) || !checked.remove(t);
        TagView v = viewOf(t);
        if (v != null) v.setChecked(on);
    }

    public void setBorderColorProvider(BorderColorProvider provider) {
        borderColors = provider;
    }

    public void setOnTagClickListener(final OnTagClickListener listener) {
        setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String text) {
                Tag tag = find(text);
                if (tag == null) return;
                if (listener.isCheckable(tag)) toggleChecked(tag);
                listener.onTagClick(tag);
            }
        });
    }

    public void setOnTagChangeListener(final OnTagChangeListener listener) {
        setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup group, String text) {
                listener.onAppend(ItemTagGroup.this, find(text));
            }

            @Override
            public void onDelete(TagGroup group, String text) {
                Tag tag = find(text);
                items.remove(tag);
                checked.remove(text);
                listener.onDelete(ItemTagGroup.this, tag);
            }
        });
    }
}
