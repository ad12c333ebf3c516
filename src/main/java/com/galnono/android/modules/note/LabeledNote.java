/*
 * A note element that keeps its content together with a label string.
 */
package com.galnono.android.modules.note;

class LabeledNote extends NoteElementBase {
    String label;
    LabeledNote(String content, String label) {
        super(content);
        this.label = label;
    }
}
