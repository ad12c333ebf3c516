/*
 * Note segment that also records a file path.
 */
package com.galnono.android.modules.note;

class NoteFileElement extends NoteElementBase {
    String path;

    NoteFileElement(String text, String path) {
        super(text);
        this.path = path;
    }
}
