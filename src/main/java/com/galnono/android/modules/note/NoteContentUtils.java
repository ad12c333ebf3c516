package com.galnono.android.modules.note;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.item.FileItem2;
import app.util2.DisplayItem;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.PathUtils2;

/**
 * A note's content is its segments as a JSON array of {"t": kind, "v": text, "p": path, "n": number}
 * (kinds: text, image, video, audio, file). Content that is not such an array is one text segment,
 * so plain-text notes read back as they were saved.
 */
public class NoteContentUtils {
    public static final String PIC_DIR = PathUtils2.getAppDir() + "/note/pic/";
    public static final String AUDIO_DIR = PathUtils2.getAppDir() + "/note/audio/";

    /** editing leaves a text row at the end, so the caret has a place after the last element. */
    public static List<NoteSegment> parseSegments(String content, boolean editing) {
        List<NoteSegment> list = new ArrayList<>();
        JSONArray array = null;
        if (content != null && content.startsWith("[")) {
            try {
                array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) == null) {
                        array = null;
                        break;
                    }
                }
            } catch (Exception e) {
                array = null;
            }
        }
        if (array == null) {
            if (content != null && (content.length() > 0 || editing)) {
                list.add(new SimpleNote(content));
            }
        } else {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                String text = o.optString("v", "");
                String path = o.optString("p", null);
                String kind = o.optString("t", "text");
                if (kind.equals("image")) {
                    list.add(new ImageElement(text, path, o.optLong("n") != 0));
                } else if (kind.equals("video")) {
                    list.add(new LabeledNote(text, path));
                } else if (kind.equals("audio")) {
                    list.add(new NoteUrlElement(text, path, o.optLong("n")));
                } else if (kind.equals("file")) {
                    list.add(new NoteFileElement(text, path));
                } else {
                    list.add(new SimpleNote(text));
                }
            }
        }
        if (editing && (list.isEmpty() || !(list.get(list.size() - 1) instanceof SimpleNote))) {
            list.add(new SimpleNote(""));
        }
        return list;
    }

    /** The content string for the segments (stored and used as the undo snapshot). */
    public static String toPlainText(List items) {
        JSONArray array = new JSONArray();
        try {
            for (Object item : items) {
                NoteSegment s = (NoteSegment) item;
                JSONObject o = new JSONObject();
                o.put("v", s.text == null ? "" : s.text);
                if (s instanceof ImageElement) {
                    o.put("t", "image").put("p", ((ImageElement) s).path).put("n", ((ImageElement) s).newCreate ? 1 : 0);
                } else if (s instanceof LabeledNote) {
                    o.put("t", "video").put("p", ((LabeledNote) s).label);
                } else if (s instanceof NoteUrlElement) {
                    o.put("t", "audio").put("p", ((NoteUrlElement) s).url).put("n", ((NoteUrlElement) s).length);
                } else if (s instanceof NoteFileElement) {
                    o.put("t", "file").put("p", ((NoteFileElement) s).path);
                } else {
                    o.put("t", "text");
                }
                array.put(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /** [0] the first non-empty text line, [1] the first picture's path (null when none). */
    public static String[] summarize(String content) {
        String[] result = new String[2];
        for (NoteSegment s : parseSegments(content, false)) {
            if (result[0] == null && s instanceof SimpleNote && s.text != null) {
                for (String line : s.text.split("\n")) {
                    if (line.trim().length() > 0) {
                        result[0] = line.trim();
                        break;
                    }
                }
            }
            if (result[1] == null && s instanceof ImageElement) {
                result[1] = ((ImageElement) s).imagePath;
            }
        }
        if (result[0] == null) {
            result[0] = "";
        }
        return result;
    }

    /** Segments for picked files (FileItem2 or DisplayItem): pictures, videos, audio, other files. */
    public static List buildSegments(List data) {
        List list = new ArrayList();
        if (data == null) return list;
        for (Object o : data) {
            FileItem2 file = o instanceof DisplayItem ? ((DisplayItem) o).file : (FileItem2) o;
            if (file == null) continue;
            String path = file.getIdentifier();
            String name = file.getTitle2();
            if (FileTypes.isImageFile(path)) {
                list.add(newImageSegment(path, name, false));
            } else if (FileTypes.isVideoFile(path)) {
                list.add(new LabeledNote(name, path));
            } else if (FileTypes.isAudioFile(path)) {
                list.add(new NoteUrlElement(name, path, FileUtils.getMediaDuration(path)));
            } else {
                list.add(new NoteFileElement(name, path));
            }
        }
        return list;
    }

    public static ImageElement newImageSegment(String path, String name, boolean newCreate) {
        return new ImageElement(name, path, newCreate);
    }

    public static NoteUrlElement newAudioSegment(String path, long duration) {
        return new NoteUrlElement(PathUtils2.getName(path), path, duration);
    }

    public static boolean saveNote(String text) {
        return saveTextNote(text);
    }

    public static boolean saveTextNote(String text) {
        if (text == null || text.length() == 0) return false;
        FVNoteItem note = new FVNoteItem();
        note.setContent(text);
        return note.save();
    }

    public static boolean saveBitmapNote(Bitmap bitmap) {
        if (bitmap == null) return false;
        FileUtils.getOrCreateDirectory(PIC_DIR);
        String name = "P_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg";
        if (!ImageUtils.saveBitmap(bitmap, PIC_DIR + name, Bitmap.CompressFormat.JPEG, 90)) return false;
        List list = new ArrayList();
        list.add(newImageSegment(PIC_DIR + name, name, true));
        FVNoteItem note = new FVNoteItem();
        note.setContent(toPlainText(list));
        return note.save();
    }

    /** Deletes the notes and the pictures and recordings made inside them. */
    public static void deleteNotes(List items) {
        for (Object o : items) {
            FVNoteItem note = (FVNoteItem) o;
            for (NoteSegment s : parseSegments(note.getContent(), false)) {
                if (s instanceof ImageElement && ((ImageElement) s).newCreate) {
                    FileUtils.deletePathRecursive(((ImageElement) s).path);
                } else if (s instanceof NoteUrlElement && ((NoteUrlElement) s).url != null && ((NoteUrlElement) s).url.startsWith(AUDIO_DIR)) {
                    FileUtils.deletePathRecursive(((NoteUrlElement) s).url);
                }
            }
            note.delete();
        }
    }
}
