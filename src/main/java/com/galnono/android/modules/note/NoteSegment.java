package com.galnono.android.modules.note;

/**
 * One row of a note: a run of text, or an image, video, audio or file with its caption text.
 */
public abstract class NoteSegment {
    public String text;

    NoteSegment(String text) {
        this.text = text;
    }
}
