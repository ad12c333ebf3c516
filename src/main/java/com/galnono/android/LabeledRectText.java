/*
 * Extends RectText with a label string that travels through a Parcel. writeToParcel appends the
 * label after the parent's fields, and CREATOR rebuilds the object from the values it reads.
 */
package com.galnono.android;

import android.os.Parcel;
import android.os.Parcelable;

public class LabeledRectText extends RectText {
    public String label;

    public LabeledRectText(int l, int t, int r, int btm, String s, String label, boolean visible) {
        // Timestamp is fixed at -1 and pinned is left false, so neither comes from the caller.
        super(l, t, r, btm, s, -1, visible);
        this.label = label;
    }

    public static final Parcelable.Creator<LabeledRectText> CREATOR =
            new Parcelable.Creator<LabeledRectText>() {
                public LabeledRectText createFromParcel(Parcel in) {
                    String text = in.readString();
                    int left = in.readInt();
                    int top = in.readInt();
                    int right = in.readInt();
                    int bottom = in.readInt();
                    boolean visible = in.readInt() == 1;
                    String label = in.readString();
                    return new LabeledRectText(left, top, right, bottom, text, label, visible);
                }

                public LabeledRectText[] newArray(int size) {
                    return new LabeledRectText[size];
                }
            };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written last, after every field the parent writes.
        out.writeString(label);
    }

    @Override
    public int describeContents() {
        // Zero means no special contents, such as file descriptors, in the parcel.
        return 0;
    }
}
