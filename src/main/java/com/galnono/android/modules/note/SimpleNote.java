/*
 * A note segment built only from content, adding no fields.
 */
package com.galnono.android.modules.note;

class SimpleNote extends NoteSegment {
    SimpleNote(String content) {
        super(content);
    }
}
