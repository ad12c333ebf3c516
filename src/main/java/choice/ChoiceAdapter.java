package choice;

/**
 * The items of a floating action bar: how many there are and each one's icon (a Drawable) or
 * title (a String).
 */
public interface ChoiceAdapter {
    int getCount();

    Object getIcon(int position);
}
