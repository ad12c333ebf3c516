package app.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.gesture.FVCandidateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ShareUtils;
import app.talretro.StringIds;
import app.util2.ToastUtils;

/**
 * Parcelable candidate. On unparcelling, the visible flag decides whether a plain CandidateData or
 * an ImageCandidate is built.
 */
public class CandidateData implements Parcelable {

    public String text;
    public String title;
    public Bitmap bitmap;
    public boolean visible;
    public boolean enabled = true;
    public boolean sticky;
    public boolean checked = false;
    public boolean selected;
    public boolean fromHistory;
    public int type = -1;
    public String historyText;
    public Rect bounds = null;
    public int index;
    public String label = null;
    public FVCandidateAdapter adapter = null;
    public int[] highlights = null;
    public int[] ranges = null;
    public FVClipboardItem clipboardItem;

    public CandidateData(String text) {
        this(text, null, false);
    }

    public CandidateData(String text, Bitmap bitmap, boolean visible) {
        this.text = text;
        this.bitmap = bitmap;
        this.visible = visible;
    }

    public CandidateData(String text, Bitmap bitmap, boolean visible, boolean enabled, boolean sticky) {
        this.text = text;
        this.bitmap = bitmap;
        this.visible = visible;
        this.enabled= enabled;
        this.sticky = sticky;
    }

    /**
     * A null or empty input gives an empty list, never null.
     */
    public static ArrayList<CandidateData> fromStrings(List<String> texts) {
        ArrayList<CandidateData> datas = new ArrayList<>();
        if (texts != null) {
            if (texts.size() > 0) {
                for (String text : texts) {
                    datas.add(new CandidateData(text));
                }
            }
        }
        return datas;
    }

    public static ArrayList<CandidateData> fromItems(List<NamedCount> items) {
        ArrayList<CandidateData> datas = new ArrayList<>();
        if (items != null) {
            if (items.size() > 0) {
                for (NamedCount item : items) {
                    CandidateData data = new CandidateData(item.label);
                    // A count of two or more marks the item as sticky and from history. A count of
                    // 0 is sticky only. The raw count is kept in type.
                    data.sticky = data.fromHistory = NamedCount.isTwoOrMore(item.count);
                    if (item.count == 0) {
                        data.sticky = true;
                    }
                    data.type = item.count;
                    datas.add(data);
                }
            }
        }
        return datas;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * URLs and paths are shared trimmed. Any other text keeps its original whitespace. Null text
     * does nothing.
     */
    public void search(boolean searchSpecific) {
        if (text != null) {
            String text2 = text.trim();
            String content = text2;

            if (PathUtils2.isUrl(content) || PathUtils2.isFilePath(content)) {
                // do nothing
            } else {
                content = text;
            }
            content = AndroidUtils.appendSuffix(content);
            ShareUtils.shareTextContent(content, null, true, searchSpecific, null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // writeValue boxes each boolean, which is what the (boolean) casts in readValue expect.
        dest.writeValue(visible);
        dest.writeValue(enabled);
        dest.writeValue(sticky);
        dest.writeValue(fromHistory);
        dest.writeInt(type);
        dest.writeInt(index);
        dest.writeParcelable(bounds, flags);
        dest.writeParcelable(bitmap, flags);
        // The length goes first because readIntArray needs an array of the written size. A null
        // array and an empty array both read back as null.
        dest.writeInt(highlights == null ? 0 : highlights.length);
        if (highlights != null && highlights.length > 0) {
            dest.writeIntArray(highlights);
        }
        dest.writeInt(ranges == null ? 0 : ranges.length);
        if (ranges != null && ranges.length > 0) {
            dest.writeIntArray(ranges);
        }
    }

    public static final Creator<CandidateData> CREATOR = new Creator<CandidateData>() {
        @Override
        public CandidateData createFromParcel(Parcel source) {
            try {
                LogUtil.logDebug("CandidateData", "createFromParcel");
                String text = source.readString();
                boolean visible = (boolean) source.readValue(null);
                boolean enabled = (boolean) source.readValue(null);
                boolean sticky = (boolean) source.readValue(null);
                boolean fromHistory = (boolean) source.readValue(null);
                int type = source.readInt();
                int index = source.readInt();
                Rect bounds = source.readParcelable(Rect.class.getClassLoader());
                Bitmap bitmap = source.readParcelable(Bitmap.class.getClassLoader());

                CandidateData data;
                // Plain candidates keep type and fromHistory, and historyText is copied from text
                // when fromHistory is set. Image candidates keep bounds and index instead.
                if (!visible) {
                    data = new CandidateData(text, bitmap, visible, enabled, sticky);
                    data.fromHistory = fromHistory;
                    data.type = type;
                    if (fromHistory) {
                        data.historyText = text;
                    }
                } else {
                    data = new ImageCandidate(text, bitmap, bounds, enabled, sticky);
                    data.index = index;
                }
                int length = source.readInt();
                if (length > 0) {
                    int[] highlights = new int[length];
                    source.readIntArray(highlights);
                    data.highlights = highlights;
                }
                length = source.readInt();
                if (length > 0) {
                    int[] ranges = new int[length];
                    source.readIntArray(ranges);
                    data.ranges = ranges;
                }
                return data;
            } catch (Throwable e) {
                e.printStackTrace();
                ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                return null;
            }
        }

        @Override
        public CandidateData[] newArray(int size) {
            LogUtil.logDebug("CandidateData", "newArray");
            return new CandidateData[size];
        }
    };

}
