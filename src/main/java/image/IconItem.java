package image;

/**
 * One selectable icon: an id, a label (null for a picture-only entry) and a drawable resource (0
 * when the picture comes from elsewhere, such as a custom file).
 */
public class IconItem {
    public int id;
    public String label;
    public int iconRes;

    public IconItem(int id, String label, int iconRes) {
        this.id = id;
        this.label = label;
        this.iconRes = iconRes;
    }
}
