// Stand-in for the modified tag-group library's TagGroup, which shows tag objects (a_2) rather than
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
    public interface c_2 {
        int a(a_2 tag);
    }

    /** a: a tag was deleted; b: a tag was appended. */
    public interface f_2 {
        void a(ItemTagGroup group, a_2 tag);

        void b(ItemTagGroup group, a_2 tag);
    }

    /** a: whether a click also checks or unchecks the tag; b: the tag was clicked. */
    public interface g_2 {
        boolean a(a_2 tag);

        void b(a_2 tag);
    }

    private final List<Object> items = new ArrayList<>();
    private final Set<String> checked = new HashSet<>();
    private c_2 borderColors;

    public ItemTagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static String text(Object tag) {
        return tag instanceof a_2 ? String.valueOf(((a_2) tag).getTagText()) : String.valueOf(tag);
    }

    private a_2 find(String text) {
        for (Object o : items)
            if (o instanceof a_2 && text(o).equals(text)) return (a_2) o;
        return null;
    }

    private TagView viewOf(String text) {
        for (int i = 0; i < getChildCount(); i++) {
            TagView v = getTagAt(i);
            if (v != null && text.equals(String.valueOf(v.getText()))) return v;
        }
        return null;
    }

    /** Shows these tags (a_2 items or strings) in place of the current ones. */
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
                int color = o instanceof a_2 ? borderColors.a((a_2) o) : -1;
                TagView v = viewOf(text(o));
                if (color != -1 && v != null) v.setTextColor(color);
            }
        }
    }

    /** Removes every tag. */
    public void z() {
        setTags(new ArrayList<>());
    }

    /** Checks the tag if unchecked, else unchecks it. */
    public void D(a_2 tag) {
        String t = text(tag);
        boolean on = checked.add(t) || !checked.remove(t);
        TagView v = viewOf(t);
        if (v != null) v.setChecked(on);
    }

    public void setBorderColorProvider(c_2 provider) {
        borderColors = provider;
    }

    public void setOnTagClickListener(final g_2 listener) {
        setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(String text) {
                a_2 tag = find(text);
                if (tag == null) return;
                if (listener.a(tag)) D(tag);
                listener.b(tag);
            }
        });
    }

    public void setOnTagChangeListener(final f_2 listener) {
        setOnTagChangeListener(new OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup group, String text) {
                listener.b(ItemTagGroup.this, find(text));
            }

            @Override
            public void onDelete(TagGroup group, String text) {
                a_2 tag = find(text);
                items.remove(tag);
                checked.remove(text);
                listener.a(ItemTagGroup.this, tag);
            }
        });
    }
}
