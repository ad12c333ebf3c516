/*
 * Note segment that carries a link target and a length.
 */
package com.galnono.android.modules.note;

class NoteUrlElement extends NoteElementBase {
    String url;
    long length;

    NoteUrlElement(String text, String url, long length) {
        super(text);
        this.url = url;
        this.length = length;
    }

    /**
     * Equality uses only the inherited text; url and length play no part.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof NoteUrlElement && ((NoteUrlElement)obj).text.equals(text);
    }
}
