/*
 * Keeps a library of drawn gestures, each identified by a numeric id, and matches newly drawn
 * gestures against it. Two shared instances exist, one per library type, and each keeps its own id
 * range, files and recognition threshold. Every library holds a list of GestureEntry records plus
 * two GestureStores, one for simple two-segment strokes and one for free-form strokes; the records
 * are saved to an info file and the stores to two gesture files. load rebuilds all three from disk
 * and drops any record or gesture that has no partner. recognizeId classifies a new stroke with
 * fillEntry, then either compares its directions or asks the free-form store for scored
 * predictions.
 */
package app.gesture;

import android.gesture.Gesture;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseIntArray;

import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import app.config.GestureConfig;
import app.item.FileItem2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.util2.LogUtil;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ViewDimens;
import app.util2.AndroidUtils;

public class GestureLib {
    /**
     * File locations under the app data directory; each instance picks its set of three files
     * through getGesturesPath, getSimpleGesturesPath and getInfoPath.
     */
    private static final String gesturesPath = StoragePaths.galnoNoDataDir + "/gestures";
    private static final String simpleGesturesPath = StoragePaths.galnoNoDataDir + "/gestures_simple";
    private static final String gesturesInfoPath = StoragePaths.galnoNoDataDir + "/gestures_info";
    private static final String iconGesturesPath = StoragePaths.galnoNoDataDir + "/icon_gestures";
    private static final String iconGesturesInfoPath = StoragePaths.galnoNoDataDir + "/icon_gestures_info";
    private static final String iconSimpleGesturesPath = StoragePaths.galnoNoDataDir + "/icon_gestures_simple";

    /**
     * The two shared libraries. Identity comparisons against these fields choose the id offset,
     * threshold and file paths, so any other instance gets offset 0, empty paths and a threshold
     * no score can reach.
     */
    private static final GestureLib mainInstance = new GestureLib();
    private static final GestureLib iconInstance = new GestureLib();
    private GestureStore gestureStore;
    private GestureStore simpleGestureStore;
    /**
     * When false, recognizeId returns -1 without looking at the gesture.
     */
    public boolean enabled;
    private boolean loaded;
    /**
     * GestureEntry records in insertion order; getUserIdAt and getUserCount rely on this order.
     */
    private final List entries;
    /**
     * Action values assigned in this order to the ids of the imported predefined gestures;
     * getPredefinedGesture maps an action value back to the predefined gesture at the same
     * position.
     */
    int[] slotIds;
    /**
     * Loaded lazily by getPredefinedGesture and kept for later calls.
     */
    GestureStore predefinedStore;
    GestureStore predefinedSimpleStore;
    ArrayList predefinedInfos;

    static {
        // Runs at class initialisation, so both libraries have been read from disk before any
        // static accessor returns them.
        mainInstance.load(true);
        iconInstance.load(true);
    }

    public GestureLib() {
        gestureStore = new GestureStore();
        simpleGestureStore = new GestureStore();
        enabled = true;
        loaded = false;
        entries = new ArrayList();
        slotIds = new int[] {57, 55, 15, 17, 13, 52, 53};
        predefinedStore = null;
        predefinedSimpleStore = null;
        predefinedInfos = null;
    }

    /**
     * Buckets an angle into one of four direction codes using 90-degree sectors centred on 0, 90
     * and -90, with both ends of the range giving 3. For example 30 gives 4, -90 gives 1, 100
     * gives 2, and both 170 and -170 give 3.
     */
    public static int quantizeDirection(int angle) {
        if (angle < -135) {
            return 3;
        } else if (angle < -45) {
            return 1;
        } else if (angle < 45) {
            return 4;
        } else if (angle < 135) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Swaps codes 3 and 4 and leaves 1 and 2 unchanged. Secondary entries use it to mirror the
     * directions of their primary.
     */
    public static int flipDirection(int direction) {
        if (direction == 3) {
            return 4;
        } else if (direction == 4) {
            return 3;
        }
        return direction;
    }

    /**
     * Stores the fields that readEntry reads back; d_1 holds the start direction and d_2 the end
     * direction. splitIndex is not saved.
     */
    private void writeEntry(BinaryBundle item, GestureEntry entry) {
        item.putString("name", entry.name);
        item.putInt("id", entry.gestureId);
        item.putBoolean("simple", entry.simple);
        item.putInt("d_1", entry.startDirection);
        item.putInt("d_2", entry.endDirection);
    }

    /**
     * Returns null when the name is empty, or for a simple entry when either direction is 0. A
     * value of the wrong type causes a cast failure, which the catch also turns into null, so one
     * bad record is skipped without stopping the load.
     */
    private GestureEntry readEntry(BinaryBundle item) {
        try {
            GestureEntry entry = new GestureEntry();
            entry.name = (String) item.get("name", "");
            entry.gestureId = (Integer) item.get("id", 0);
            entry.simple = (Boolean) item.get("simple", false);
            entry.startDirection = (Integer) item.get("d_1", 0);
            entry.endDirection = (Integer) item.get("d_2", 0);
            if (AndroidUtils.isEmpty(entry.name)) {
                return null;
            } else if (entry.simple) {
                if (entry.startDirection == 0) {
                    return null;
                } else if (entry.endDirection == 0) {
                    return null;
                }
            }
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts null so that callers can pass a secondary entry that may not exist.
     */
    private void removeFromStore(GestureEntry entry) {
        if (entry == null) return;

        if (entry.simple) {
            simpleGestureStore.removeEntry(entry.name);
        } else {
            gestureStore.removeEntry(entry.name);
        }
    }

    /**
     * A missing or empty info file leaves the list empty. Records that readEntry rejects are
     * skipped.
     */
    private void loadEntries() {
        entries.clear();
        byte[] bytes = FileUtils.readFileBytes(getInfoPath());
        if (bytes != null && bytes.length > 0) {
            BinaryBundle data = BinaryBundle.parse(bytes);
            BinaryBundle[] items = (BinaryBundle[]) data.get("items", null);
            for (int i = 0; items != null && i < items.length; ++i) {
                GestureEntry entry = readEntry(items[i]);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
    }

    /**
     * Writes only the info file. The gesture stores are written separately by save.
     */
    private void reloadStoreSave() {
        BinaryBundle data = new BinaryBundle();
        BinaryBundle[] items = new BinaryBundle[entries.size()];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new BinaryBundle();
            writeEntry(items[i], (GestureEntry) entries.get(i));
        }
        data.putObjectArray("items", items);
        FileUtils.writeBytesToPath(getInfoPath(), data.toBytes());
    }

    /**
     * Minimum prediction score for the free-form match in recognizeId. Float.MAX_VALUE for any
     * other instance means no prediction is ever accepted.
     */
    private float getThreshold() {
        if (this == mainInstance) {
            return 2.0F;
        } else {
            return this == iconInstance ? 1.6F : Float.MAX_VALUE;
        }
    }

    /**
     * Classifies the first stroke of a gesture. The defaults mark the entry simple with both
     * directions 4, and they stay in place when there are no strokes, fewer than three points, or
     * the whole stroke is straight, so any straight stroke counts as a simple stroke in one
     * direction. Otherwise the stroke is simple only when it splits into two straight runs, and
     * the direction of each run is quantised into start and end codes.
     */
    public static void fillEntry(int gestureId, Gesture gesture, GestureEntry entry) {
        entry.gestureId = gestureId;
        // Entry names are the decimal form of the id, which is how store gestures are linked to
        // their records.
        entry.name = "" + gestureId;
        entry.simple = true;
        entry.endDirection = 4;
        entry.startDirection = 4;
        if (gesture == null || gesture.getStrokesCount() == 0) return;

        GestureStroke stroke = gesture.getStrokes().get(0);
        // The point array holds x,y pairs, so indexes into it step by 2.
        float[] points = stroke.points;
        if (points != null && points.length > 4) {
            if (AndroidUtils.isStraightLine(points, 0, points.length)) return;

            boolean simple = false;
            int i = 2;

            // Find a split point where both halves are straight lines
            while (!simple && i < points.length - 4) {
                i += 2;
                if (AndroidUtils.isStraightLine(points, 0, i) && AndroidUtils.isStraightLine(points, i, points.length)) {
                    simple = true;
                } else {
                    simple = false;
                }
            }

            // A curve that has no two-line split is handed to the free-form store.
            if (!simple) {
                entry.simple = false;
                return;
            }

            // Move the split point forward while the point stays closer to the first line
            for (; i < points.length - 4; i += 2) {
                float curX = points[i];
                float curY = points[i + 1];
                if (!AndroidUtils.isStraightLine(points, i + 2, points.length)) {
                    break;
                }
                // Distance from the current point to the line from the first point to the point
                // before it, compared with its distance to the line through the rest of the
                // stroke.
                float distToPrevLine = AndroidUtils.pointToLineDistance(points[0], points[1], points[i - 2], points[i - 1], curX, curY);
                float distToNextLine = AndroidUtils.pointToLineDistance(points[i + 2], points[i + 3], points[points.length - 2], points[points.length - 1], curX, curY);
                if (distToPrevLine > distToNextLine || !AndroidUtils.isStraightLine(points, 0, i + 2)) {
                    break;
                }
            }

            // The first run uses points from 0 up to the point before the split, and the second
            // run goes from the split point to the last point.
            int splitIdx = i;
            entry.splitIndex = splitIdx;
            int angle1 = AndroidUtils.getAngleBetween(points[0], points[1], points[splitIdx - 2], points[splitIdx - 1]);
            int angle2 = AndroidUtils.getAngleBetween(points[splitIdx], points[splitIdx + 1], points[points.length - 2], points[points.length - 1]);
            entry.startDirection = quantizeDirection(angle1);
            entry.endDirection = quantizeDirection(angle2);
        }
    }

    /**
     * Deletes store gestures whose name matches no entry and reports whether anything was removed.
     * Names are collected first so the store is not changed while its name set is being read.
     */
    private boolean removeUnknownEntries(GestureStore store2) {
        ArrayList unknownEntries = new ArrayList();
        Set<String> storeEntries = store2.getGestureEntries();

        for (Object storeEntry : storeEntries) {
            String entryName = (String) storeEntry;
            GestureEntry entry = findByName(entryName);
            if (entry == null) {
                unknownEntries.add(entryName);
            }
        }

        for (int i = 0; i < unknownEntries.size(); ++i) {
            store2.removeEntry((String) unknownEntries.get(i));
        }

        return !unknownEntries.isEmpty();
    }

    /**
     * Base of each library's id range. Primary ids start at offset + 1 and their secondary
     * partners sit 500 higher, so for the main library 2001 pairs with 2501.
     */
    private int getIdOffset() {
        if (this == mainInstance) {
            return 2000;
        } else {
            return this == iconInstance ? 1000 : 0;
        }
    }

    /**
     * Type 2 selects the icon library. Every other value, including 1, selects the main library.
     */
    public static GestureLib forType(int type) {
        return type == 1 ? mainInstance : (type == 2 ? iconInstance : mainInstance);
    }

    /**
     * Draws the gesture path scaled to fit the area inside the padding, keeping its aspect ratio,
     * and can mark the start of the first stroke and draw an arrowhead at its end. Any exception
     * falls back to the platform's own Gesture.toBitmap.
     */
    public static Bitmap renderGesture(Gesture gesture, int w, int h, int padding, int color, boolean darwStartPoint) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float STROKE_WIDTH = 8;
            paint.setStrokeWidth(STROKE_WIDTH);
            Path path = gesture.toPath();
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // The smaller of the two axis scales is kept so that the whole path fits. For example,
            // a 100x100 area with padding 10 and bounds 40 wide by 20 high gives 2.0 and 4.0, so
            // 2.0 is used.
            float scale = (float) (w - 2 * padding) / bounds.width();
            float sy = (float) (h - 2 * padding) / bounds.height();
            if (scale > sy) {
                scale = sy;
            }

            // The canvas is scaled afterwards, so dividing by scale keeps the drawn stroke about 8
            // pixels wide.
            paint.setStrokeWidth(STROKE_WIDTH / scale);
            // Offsets are in gesture units. They move the path's top-left corner to the origin and
            // then centre the leftover space. In the example above the y offset adds (80 - 40) / 2
            // / 2 = 10.
            float centerX = (-bounds.left + (w - 2 * padding - bounds.width() * scale) / 2 / scale);
            float centerY = (-bounds.top + (h - 2 * padding - bounds.height() * scale) / 2 / scale);
            path.offset(centerX, centerY);
            canvas.translate((float) padding, (float) padding);
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
            int pointSize;
            int arrowSize;

            if (darwStartPoint) {
                GestureStroke st = gesture.getStrokes().get(0);
                float[] points = st.points;
                if (points.length > 2) {
                    // The start marker is placed with the same offsets as the path, and it is
                    // drawn under the same canvas scale.
                    float sx = points[0] + centerX;
                    float sy2 = points[1] + centerY;
                    paint.setColor(ResourceUtil.getColor2(R.color.gesture_start_point));
                    paint.setStyle(Paint.Style.FILL);
                    pointSize = 64;
                    canvas.drawCircle(sx, sy2, (float) pointSize, paint);

                    if (points.length >= 4) {
                        // Moves the origin to the last point and rotates by the stroke's angle, so
                        // the two arrow lines are drawn relative to the stroke's end.
                        canvas.translate(points[points.length - 2] + centerX, points[points.length - 1] + centerY);
                        int angle = AndroidUtils.computeAngle(points, 0, points.length);
                        canvas.rotate(angle);
                        arrowSize = ViewDimens.dpToPx(40);
                        paint.setColor(ResourceUtil.getColor2(R.color.gesture_end_arrow));
                        canvas.drawLine(0, 0, arrowSize, -arrowSize, paint);
                        canvas.drawLine(0, 0, -arrowSize, -arrowSize, paint);
                    }
                }
            }

            return bitmap;
        } catch (Exception e) {
            return gesture.toBitmap(w, h, padding, color);
        }
    }

    /**
     * Returns null for a null gesture. -65536 is the ARGB value for opaque red.
     */
    public static Bitmap renderGestureIcon(Gesture g, boolean darwStartPoint) {
        if (g == null) return null;
        int ICON_SIZE = ViewDimens.toPixels(FooApp.context, 56);
        int border = ViewDimens.toPixels(FooApp.context, 10);
        return renderGesture(g, ICON_SIZE, ICON_SIZE, border, -65536, darwStartPoint);
    }

    private String getGesturesPath() {
        if (this == mainInstance) {
            return iconGesturesPath;
        } else {
            return this == iconInstance ? gesturesPath : "";
        }
    }

    /**
     * Linear scan over the entries; the first match wins.
     */
    private GestureEntry findById(int gestureId) {
        for (int i = 0; i < entries.size(); ++i) {
            if (((GestureEntry) entries.get(i)).gestureId == gestureId) {
                return (GestureEntry) entries.get(i);
            }
        }
        return null;
    }

    private GestureEntry findByName(String name) {
        for (int i = 0; i < entries.size(); ++i) {
            if (((GestureEntry) entries.get(i)).name.equals(name)) {
                return (GestureEntry) entries.get(i);
            }
        }
        return null;
    }

    private String getInfoPath() {
        if (this == mainInstance) {
            return iconGesturesInfoPath;
        } else {
            return this == iconInstance ? gesturesInfoPath : "";
        }
    }

    private String getSimpleGesturesPath() {
        if (this == mainInstance) {
            return iconSimpleGesturesPath;
        } else {
            return this == iconInstance ? simpleGesturesPath : "";
        }
    }

    /**
     * Ids below the offset count as used, so nextId never hands them out.
     */
    private boolean isIdUsed(int id) {
        if (id < getIdOffset()) return true;
        Iterator iterator = entries.iterator();

        GestureEntry e;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            e = (GestureEntry) iterator.next();
        } while (e.gestureId != id);

        return true;
    }

    /**
     * Pairs the i-th new id with the i-th slot action and writes the pair to GestureConfig. Any
     * ids beyond the number of slots get no action.
     */
    private void saveIconIds(ArrayList tempIds) {
        for (int i = 0; i < tempIds.size() && i < slotIds.length; ++i) {
            int tmpId = (Integer) tempIds.get(i);
            GestureConfig.GestureItem item = new GestureConfig.GestureItem();
            item.id = tmpId;
            item.action = slotIds[i];
            GestureConfig.updateItem(item);
        }

    }

    /**
     * GestureStore keeps a list of gestures under each name, and readers here use only the first
     * one, which is why callers remove the name before adding.
     */
    private void addToStore(GestureEntry entry, Gesture gesture) {
        if (entry.simple) {
            simpleGestureStore.addGesture(entry.name, gesture);
        } else {
            gestureStore.addGesture(entry.name, gesture);
        }
    }

    /**
     * Replaces the entries and both stores with what is on disk, then trims records and gestures
     * that have no partner, imports the predefined set once for the main library, and saves if
     * anything changed. Any exception leaves loaded false, so a later call without reload retries.
     */
    public void load(boolean reload) {
        if (!loaded || reload) {
            try {
                GestureEntry e;
                loadEntries();
                GestureStore newGestureStore = new GestureStore();
                FileItem2 gestureFile = FileItem2.create(getGesturesPath());
                // When a file cannot be loaded the new store stays empty, which then causes every
                // entry of that kind to be deleted below.
                if (gestureFile.loadFromCache()) {
                    InputStream is = gestureFile.openInputStream3(null);
                    newGestureStore.load(is, true);
                }

                gestureStore = newGestureStore;

                GestureStore newSimpleStore = new GestureStore();
                FileItem2 simpleFile = FileItem2.create(getSimpleGesturesPath());
                if (simpleFile.loadFromCache()) {
                    InputStream is = simpleFile.openInputStream3(null);
                    newSimpleStore.load(is, true);
                }
                simpleGestureStore = newSimpleStore;

                // Free-form gestures are checked against gestureStore, which now points at the
                // freshly loaded store.
                boolean changed = removeUnknownEntries(newSimpleStore);
                changed = removeUnknownEntries(gestureStore) || changed;
                ArrayList deletedEntries = new ArrayList();
                Iterator entryIterator = entries.iterator();

                while (entryIterator.hasNext()) {
                    e = (GestureEntry) entryIterator.next();
                    Gesture gesture = getGesture(e);
                    if (gesture == null) {
                        deletedEntries.add(e);
                    } else {
                        // Secondary ids are mapped to their primary before the lookup, because
                        // GestureConfig items are looked up by the primary id.
                        int newId = normalizeId(e.gestureId);
                        GestureConfig.GestureItem item2 = GestureConfig.findItem(newId);
                        if (item2 == null) {
                            LogUtil.logError("EEE", "gesture id: " + newId + " not exists, deleted");
                            deletedEntries.add(e);
                        }
                    }
                }

                if (!deletedEntries.isEmpty()) {
                    // Removal happens after the scan because changing entries while its iterator
                    // is active would make the iterator fail.
                    ArrayList delList = deletedEntries;
                    Iterator deletedIterator = delList.iterator();

                    while (deletedIterator.hasNext()) {
                        GestureEntry delE = (GestureEntry) deletedIterator.next();
                        removeFromStore(delE);
                        entries.remove(delE);
                    }
                    changed = true;
                }

                if (this == mainInstance) {
                    boolean used = AppSettings2.getInstance().getBoolean("addPredefinedGesture", false);
                    if (!used) {
                        // The flag is set before the import is tried, so a failed or partial
                        // import is not repeated until reset clears it.
                        AppSettings2.getInstance().setBooleanPref("addPredefinedGesture", true);
                        ArrayList defaultEntries = new ArrayList();
                        byte[] bytes = FileUtils.readStreamBytes(FooApp.context.getResources().openRawResource(R.raw.predefined_gestures_info));
                        if (bytes != null && bytes.length > 0) {
                            BinaryBundle[] items = (BinaryBundle[]) BinaryBundle.parse(bytes).get("items", null);

                            for (int index = 0; items != null && index < items.length; ++index) {
                                e = readEntry(items[index]);
                                if (e != null) {
                                    defaultEntries.add(e);
                                }
                            }
                        }

                        if (!defaultEntries.isEmpty()) {
                            GestureStore gestureStore1 = new GestureStore();
                            GestureStore simpleGestureStore1 = new GestureStore();
                            gestureStore1.load(FooApp.context.getResources().openRawResource(R.raw.predefined_gestures), true);
                            simpleGestureStore1.load(FooApp.context.getResources().openRawResource(R.raw.predefined_simple_gestures), true);
                            SparseIntArray mapIds = new SparseIntArray();
                            ArrayList usedList = new ArrayList();

                            for (int i = 0; i < defaultEntries.size(); ++i) {
                                GestureEntry item1 = (GestureEntry) defaultEntries.get(i);
                                // nextId looks only at entries, which grow as each item is added,
                                // so every added item gets a fresh id. The id drawn for a
                                // secondary item is replaced.
                                int id = nextId();
                                if (!isSecondaryId(item1.gestureId)) {
                                    mapIds.put(item1.gestureId, id);
                                    usedList.add(id);
                                } else {
                                    // A secondary item takes its primary's new id plus 500. This
                                    // relies on the primary appearing earlier in the resource,
                                    // because SparseIntArray.get returns 0 for a missing key.
                                    id = mapIds.get(item1.gestureId - 500) + 500;
                                }
                                ArrayList getgestureList = item1.simple ? simpleGestureStore1.getGestures(item1.name) : gestureStore1.getGestures(item1.name);
                                if (getgestureList != null && getgestureList.size() > 0) {
                                    item1.gestureId = id;
                                    // The entry is renamed to match its new id, so the store name
                                    // and the record stay linked.
                                    item1.name = "" + item1.gestureId;
                                    addToStore(item1, (Gesture) getgestureList.get(0));
                                    entries.add(item1);
                                }
                            }
                            saveIconIds(usedList);
                        }
                        changed = true;
                    }
                }

                if (changed) {
                    save();
                }

                loaded = true;
            } catch (Exception ex) {
                loaded = false;
            }

        }
    }

    /**
     * Returns the primary id of the match, 0 for a straight or single-direction stroke, or -1 when
     * nothing matches.
     */
    public int recognize(Gesture gesture) {
        return recognizeId(gesture, false);
    }

    /**
     * With fullId false, a matched secondary id is reduced by 500 to its primary. For example, a
     * match on 2503 in the main library returns 2003.
     */
    public int recognizeId(Gesture gesture, boolean fullId) {
        try {
            if (!this.enabled) {
                return -1;
            } else {
                GestureEntry e = new GestureEntry();
                fillEntry(0, gesture, e);
                // A stroke that fillEntry leaves simple with equal directions, including any
                // straight stroke, gives 0 without any lookup.
                if (e.isSimpleSameDirection()) return 0;

                if (e.simple) {
                    GestureEntry result = null;
                    // Simple strokes match by exact start and end direction codes, and the first
                    // matching entry in list order wins.
                    for (int i = 0; i < entries.size(); ++i) {
                        GestureEntry ge = (GestureEntry) entries.get(i);
                        if ((ge).simple) {
                            int startDirection = (ge).startDirection;
                            int endDirection = (ge).endDirection;
                            if (startDirection == e.startDirection && endDirection == e.endDirection) {
                                result = ge;
                                break;
                            }
                        }
                    }

                    if (result != null) {
                        int idx = result.gestureId;
                        if (!fullId && isSecondaryId(idx)) {
                            idx -= 500;
                        }
                        return idx;
                    }
                } else {
                    // Only the free-form store is asked here. Scores below the threshold or NaN
                    // are ignored, and the highest remaining score wins.
                    ArrayList predictions = gestureStore.recognize(gesture);
                    if (predictions != null && predictions.size() > 0) {
                        double best = 0.0;
                        String bestName = null;
                        for (int i = 0; i < predictions.size(); ++i) {
                            Prediction pred = (Prediction) predictions.get(i);
                            if (!Double.isNaN(pred.score)) {
                                LogUtil.logErrorForce("GestureLib", "score:" + pred.score + ", name " + ((Prediction) predictions.get(i)).name);
                                if (!(pred.score < (double) this.getThreshold()) && pred.score > best) {
                                    bestName = pred.name;
                                    best = pred.score;
                                }
                            }
                        }

                        if (!AndroidUtils.isEmpty(bestName)) {
                            GestureEntry ge = findByName(bestName);
                            if (ge != null) {
                                int gestureId = ge.gestureId;
                                if (!fullId && isSecondaryId(gestureId)) {
                                    gestureId -= 500;
                                }
                                return gestureId;
                            }
                        }
                    }
                }

                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Forces a full reread from disk even if the library is already loaded.
     */
    public void reload() {
        load(true);
    }

    /**
     * Deletes the primary entry with this id and its secondary partner at id + 500. It returns
     * true when the id is unknown. If saving fails, the entry list is restored from a copy and the
     * first stored gesture of each removed entry is added back, and the method returns false.
     */
    public boolean removeGesture(int id) {
        GestureEntry e = findById(id);
        GestureEntry e2 = findById(id + 500);
        if (e == null) return true;

        GestureStore gestureStore;
        gestureStore = e.simple ? simpleGestureStore : this.gestureStore;
        ArrayList olds = gestureStore.getGestures(e.name);
        ArrayList olds2 = null;
        if (e2 != null) {
            gestureStore = e.simple ? this.simpleGestureStore : gestureStore;
            olds2 = gestureStore.getGestures(e2.name);
        }

        ArrayList oldEntries = new ArrayList(entries);
        this.removeFromStore(e);
        this.removeFromStore(e2);
        entries.remove(e);
        if (e2 != null) {
            entries.remove(e2);
        }

        if (!this.save()) {
            entries.clear();
            entries.addAll(oldEntries);
            if (olds != null && !olds.isEmpty()) {
                this.addToStore(e, (Gesture) olds.get(0));
            }
            if (olds2 != null && !olds2.isEmpty()) {
                this.addToStore(e2, (Gesture) olds2.get(0));
            }
            return false;
        } else {
            LogUtil.logError("GestureLib", "removeGesture succeed : " + e.name);
            return true;
        }
    }

    /**
     * Has an effect only on the main library. Clearing the flag and deleting the three files makes
     * the following load import the predefined gestures again.
     */
    public void reset() {
        if (this != mainInstance) return;
        AppSettings2.getInstance().setBooleanPref("addPredefinedGesture", false);

        try {
            FileItem2.create(getSimpleGesturesPath()).deleteQuietly();
        } catch (Exception e) {}

        try {
            FileItem2.create(getGesturesPath()).deleteQuietly();
        } catch (Exception e) {}

        try {
            FileItem2.create(getInfoPath()).deleteQuietly();
        } catch (Exception e) {}

        entries.clear();
        gestureStore = new GestureStore();
        simpleGestureStore = new GestureStore();
        load(true);
    }

    /**
     * Writes the info file first and then the free-form and simple gesture files. It returns false
     * if any of these writes throws, in which case the info file has already been replaced.
     */
    public boolean save() {
        FileUtils.ensureDirectory(PathUtils2.getParentPath(getGesturesPath()));
        reloadStoreSave();
        OutputStream os = null;

        try {
            os = FileItem2.create(getGesturesPath()).openOutputStream2(null);
            gestureStore.save(os);
            os.close();
            os = FileItem2.create(getSimpleGesturesPath()).openOutputStream2(null);
            simpleGestureStore.save(os);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reclassifies the entry from the new gesture and moves it to the matching store. If g2 is
     * given, the secondary partner is updated or created with mirrored directions; if g2 is null,
     * an existing partner is dropped. Changes in memory are kept even when the save fails, and the
     * method returns false only if the id is unknown or the save fails.
     */
    public boolean updateGesture(int id, Gesture g, Gesture g2) {
        GestureEntry e = findById(id);
        GestureEntry e2 = findById(id + 500);
        if (e == null) return false;
        GestureEntry newEntry = new GestureEntry();

        // The id passed here is ignored, because only the simple flag and the directions are
        // copied onto the existing entry.
        fillEntry(0, g, newEntry);

        removeFromStore(e);
        e.simple = newEntry.simple;
        e.startDirection = newEntry.startDirection;
        e.endDirection = newEntry.endDirection;

        addToStore(e, g);
        removeFromStore(e2);

        if (g2 != null) {
            if (e2 != null) {
                // The partner gets the primary's directions with codes 3 and 4 swapped, the same
                // as createSecondary.
                e2.simple = e.simple;
                e2.startDirection = flipDirection(e.startDirection);
                e2.endDirection = flipDirection(e.endDirection);
            } else {
                e2 = e.createSecondary();
                entries.add(e2);
            }

            addToStore(e2, g2);
        } else if (e2 != null) {
            entries.remove(e2);
        }

        if (!save()) {
            LogUtil.logError("GestureLib", "updateGesture failed : " + e.name);
            return false;
        } else {
            LogUtil.logError("GestureLib", "updateGesture succeed : " + e.name);
            return true;
        }
    }

    /**
     * Stores g under a new id and g2, if present, under that id + 500. It returns the new id, or
     * -1 after undoing both additions when the save fails.
     */
    public int addGesture(Gesture g, Gesture g2) {
        int newId = nextId();
        GestureEntry e = new GestureEntry();
        fillEntry(newId, g, e);
        // Clears any gestures already stored under the new name, so that the new gesture is the
        // first one returned by getGestureById.
        removeFromStore(e);
        addToStore(e, g);
        entries.add(e);
        GestureEntry e2 = null;
        if (g2 != null) {
            e2 = e.createSecondary();
            removeFromStore(e2);
            addToStore(e2, g2);
            entries.add(e2);
        }

        if (!save()) {
            LogUtil.logError("GestureLib", "addGesture failed : " + e.name);
            entries.remove(e);
            removeFromStore(e);
            if (e2 != null) {
                entries.remove(e2);
                removeFromStore(e2);
            }
            return -1;
        } else {
            LogUtil.logError("GestureLib", "addGesture succeed : " + e.name);
            return newId;
        }
    }

    /**
     * Maps a secondary id to its primary in the main and icon ranges. For example, 2503 becomes
     * 2003 and 1507 becomes 1007; ids in other ranges are returned unchanged.
     */
    public int normalizeId(int id) {
        if (this == mainInstance) {
            if (id > 2500) {
                id -= 500;
            }
        } else if (this == iconInstance && id > 1500) {
            id -= 500;
        }
        return id;
    }

    /**
     * Returns the first gesture stored under the entry's name, taken from the store that matches
     * its simple flag, or null if there is none.
     */
    public Gesture getGestureById(int id) {
        GestureEntry e = findById(id);
        if (e == null) return null;
        boolean result = e.simple;
        GestureStore s = result ? simpleGestureStore : gestureStore;
        if (s == null) return null;
        ArrayList gestures = s.getGestures(e.name);
        Gesture g = null;
        if (gestures != null && gestures.size() > 0) {
            g = (Gesture) gestures.get(0);
        }

        return g;
    }

    public Gesture getGesture(GestureEntry entry) {
        if (entry == null) return null;
        return getGestureById(entry.gestureId);
    }

    /**
     * Counts only primary entries, in list order. It returns -1 when the index is negative or past
     * the end.
     */
    public int getUserIdAt(int index) {
        if (index < 0) return -1;
        int i = 0;
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            GestureEntry e = (GestureEntry) iterator.next();
            if (!isSecondaryId(e.gestureId)) {
                if (i == index) return e.gestureId;
                ++i;
            }

        }
        return -1;
    }

    public int getUserCount() {
        try {
            int count = 0;
            Iterator iterator = entries.iterator();

            while (iterator.hasNext()) {
                GestureEntry e = (GestureEntry) iterator.next();
                if (!isSecondaryId(e.gestureId)) {
                    ++count;
                }
            }

            return count;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Ids below offset + 500 are treated as primaries and shifted up by 500; larger ids are used
     * as they are.
     */
    public Gesture getSecondaryGesture(int id) {
        int id2 = id < getIdOffset() + 500 ? id + 500 : id;
        return getGestureById(id2);
    }

    /**
     * Returns the lowest id from offset + 1 upward that no entry uses. It does not reserve the id,
     * so two calls with no insertion between them return the same value.
     */
    public int nextId() {
        int startIdx = getIdOffset() + 1;

        int nextId;
        for (nextId = startIdx < getIdOffset() ? getIdOffset() : startIdx; isIdUsed(nextId); ++nextId) {
        }

        return nextId;
    }

    public Gesture getPrimaryGesture(int id) {
        return getGestureById(id >= getIdOffset() + 500 ? id - 500 : id);
    }

    /**
     * Returns the predefined gesture shown for a slot action value. The action's position in
     * slotIds chooses the primary predefined entry at that position, skipping secondary ones. It
     * returns null for an unknown action, a missing entry, or any failure while loading.
     */
    public Gesture getPredefinedGesture(int id) {
        try {
            // The resources are read once, and later calls reuse the loaded stores and entry list.
            if (predefinedStore == null) {
                predefinedInfos = new ArrayList();
                byte[] bytes = FileUtils.readStreamBytes(FooApp.context.getResources().openRawResource(R.raw.predefined_gestures_info));
                if (bytes != null && bytes.length > 0) {
                    BinaryBundle[] items = (BinaryBundle[]) BinaryBundle.parse(bytes).get("items", null);
                    for (int i = 0; items != null && i < items.length; ++i) {
                        GestureEntry entry = readEntry(items[i]);
                        if (entry != null) {
                            predefinedInfos.add(entry);
                        }
                    }
                }

                predefinedStore = new GestureStore();
                predefinedSimpleStore = new GestureStore();

                InputStream is = FooApp.context.getResources().openRawResource(R.raw.predefined_gestures);
                predefinedStore.load(is, true);
                is = FooApp.context.getResources().openRawResource(R.raw.predefined_simple_gestures);
                predefinedSimpleStore.load(is, true);
            }

            for (int i = 0; i < slotIds.length; ++i) {
                if (id == slotIds[i]) {
                    if (i >= predefinedInfos.size()) return null;
                    int endIdx = 0;

                    for (int j = 0; j < predefinedInfos.size(); ++j) {
                        if (!((GestureEntry) predefinedInfos.get(j)).isSecondary()) {
                            if (endIdx == i) {
                                GestureEntry entry = (GestureEntry) predefinedInfos.get(j);
                                if (entry.simple) {
                                    return predefinedSimpleStore.getGestures(entry.name).get(0);
                                }
                                return predefinedStore.getGestures(entry.name).get(0);
                            }
                            ++endIdx;
                        }
                    }

                    return null;
                }
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * For the main library, ids from 2500 up are secondary. For the icon library, ids from 1500 up
     * are secondary.
     */
    public boolean isSecondaryId(int id) {
        return id >= getIdOffset() + 500;
    }

    /**
     * One saved gesture record. name is the decimal id and selects the gestures in the store
     * chosen by simple; the two directions are used only for simple entries.
     */
    public static class GestureEntry {
        String name;
        int gestureId;
        boolean simple;
        int startDirection;
        int endDirection;
        /**
         * Position in the point array where fillEntry split the stroke; it is not saved with the
         * record.
         */
        int splitIndex = 0;

        public GestureEntry() {}

        /**
         * Builds the partner record 500 ids above this one, with the same simple flag and the
         * direction codes 3 and 4 swapped.
         */
        public GestureEntry createSecondary() {
            GestureEntry result = new GestureEntry();
            result.gestureId = gestureId + 500;
            result.name = "" + result.gestureId;
            result.simple = simple;
            result.startDirection = flipDirection(startDirection);
            result.endDirection = flipDirection(endDirection);
            return result;
        }

        public boolean isSimpleSameDirection() {
            return simple && startDirection == endDirection;
        }

        /**
         * Checks the id's position within its thousand, so 2501 and 1600 count as secondary and
         * 2001 does not.
         */
        public boolean isSecondary() {
            return gestureId % 1000 >= 500;
        }
    }
}
