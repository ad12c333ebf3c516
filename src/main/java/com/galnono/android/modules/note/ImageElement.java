package com.galnono.android.modules.note;

/**
 * A picture in a note. path is the picture file; imagePath and imageUrl name the file that is shown.
 * newCreate marks a drawing made inside the note, which reopens in the image editor.
 */
public class ImageElement extends NoteElementBase {
    String path;
    String imagePath;
    String imageUrl;
    boolean newCreate;

    ImageElement(String text, String path, boolean newCreate) {
        super(text);
        this.path = path;
        this.imagePath = path;
        this.imageUrl = path;
        this.newCreate = newCreate;
    }
}
