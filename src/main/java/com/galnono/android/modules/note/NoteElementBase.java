/*
 * Abstract note segment whose constructor only passes text to NoteSegment.
 */
package com.galnono.android.modules.note;

public abstract class NoteElementBase extends NoteSegment {

    NoteElementBase(String text) {
        super(text);
    }

}
