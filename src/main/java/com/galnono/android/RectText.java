/*
 * Represents a piece of text with its rectangle in integer coordinates, plus display flags, and
 * offers geometric tests between such rectangles. The static removeContained uses sameBounds and
 * isInside to order a list by containment and to drop duplicate bounds. Instances pass through a
 * Parcel via writeToParcel and CREATOR, which use the same field order. Timestamp and pinned are
 * not carried and come back as -1 and false.
 */
package com.galnono.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RectText implements Parcelable{
    /**
     * Stored exactly as given. Nothing checks that left <= right or top <= bottom, so width and
     * height can be negative.
     */
    public int left, right, top, bottom;
    protected String text;
    public long timestamp;
    public boolean visible;
    public boolean selected = false;
    public boolean pinned;
    public String note;

    public RectText(int l, int t, int r, int btm, String s, long time, boolean visible) {
        this(l, t, r, btm, s, time, visible, false);
    }

    public RectText(int l, int t, int r, int btm, String s, long time, boolean visible, boolean pinned) {

        left = l;
        top = t;
        bottom = btm;
        right = r;
        text = s;
        timestamp = time;
        this.visible = visible;
        this.pinned = pinned;
    }

    /**
     * Null or empty input returns null, not an empty list. A rectangle is dropped if a kept one
     * scanned before reaching a container has identical bounds. Otherwise it is inserted just
     * before the first kept rectangle that contains it, or appended. Example: [A(0,0,100,100),
     * B(10,10,20,20), C(0,0,100,100)] gives [B, A]; B goes before A, and C matches A and is
     * dropped.
     */
    public static List<RectText> removeContained(List<RectText> list) {
        if (list == null || list.size() == 0)
            return null;
        List<RectText> ret = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            boolean add = true;
            RectText r = list.get(i);

            int j;
            for (j = 0; j < ret.size(); j++) {
                RectText tmp = ret.get(j);
                if (tmp.sameBounds(r)) {
                    add = false;
                    break;
                }
                // Stops at the first container, so kept rectangles after it are not checked for
                // equal bounds.
                if (r.isInside(tmp)) {
                    break;
                }
            }
            if (add) {
                if (j == ret.size()) {
                    ret.add(r);
                } else {
                    ret.add(j, r);
                }
            }
        }
        return ret;
    }

    public boolean contains(int x, int y) {
        // Edges count as inside here, unlike in intersects.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public boolean containsRect(RectText rect) {
        return left <= rect.left && top <= rect.top && right >= rect.right
                && bottom >= rect.bottom;
    }

    /**
     * Overlap width times height, or 0 when the rectangles only touch or lie apart. Example:
     * (0,0,10,10) with (5,5,20,20) gives (10-5)*(10-5) = 25.
     */
    public int intersectionArea(RectText rect) {
        if (!intersects(rect))
            return 0;
        int rl = left < rect.left ? rect.left : left;
        int rr = right >= rect.right ? rect.right : right;
        int rt = top < rect.top ? rect.top : top;
        int rb = bottom >= rect.bottom ? rect.bottom : bottom;
        return (rr - rl) * (rb - rt);
    }

    public String getText() {
        return text;
    }

    public int getHeight() {
        return bottom - top;
    }

    public boolean isInside(RectText rect) {
        return left >= rect.left && right <= rect.right && top >= rect.top && bottom <= rect.bottom;
    }

    public boolean intersects(RectText rect) {
        // Strict comparisons, so rectangles sharing only an edge do not intersect.
        return left < rect.right && rect.left < right && top < rect.bottom && rect.top < bottom;
    }

    public boolean sameBounds(RectText rect) {
        return left == rect.left && right == rect.right && top == rect.top && bottom == rect.bottom;
    }

    public void setText(String txt) {
        text = txt;
    }

    public int getWidth() {
        return right - left;
    }

    @Override
    public String toString() {
        return "RectText(" + left + ", " + top + " - " + right + ", " + bottom + "): " + text + ", " + timestamp + ", " + visible;
    }

    public static final Parcelable.Creator<RectText> CREATOR =
            new Parcelable.Creator<RectText>() {
                public RectText createFromParcel(Parcel in) {
                    String text = in.readString();
                    int left = in.readInt();
                    int top = in.readInt();
                    int right = in.readInt();
                    int bottom = in.readInt();
                    boolean visible = in.readInt() == 1;

                    // Timestamp is not in the parcel, so it becomes -1, and pinned stays false.
                    RectText rectText = new RectText(left, top, right, bottom, text, -1, visible);
                    rectText.selected = in.readInt() == 1;
                    rectText.note = in.readString();
                    return rectText;
                }

                public RectText[] newArray(int size) {
                    return new RectText[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match what CREATOR reads: text, the four bounds, visible, selected, note.
        out.writeString(text);
        out.writeInt(left);
        out.writeInt(top);
        out.writeInt(right);
        out.writeInt(bottom);
        out.writeInt(visible ? 1 : 0);
        out.writeInt(selected ? 1 : 0);
        out.writeString(note);
    }
}
