package callback;

/**
 * Told which workflow activity the user picked (its id, or 0 or less when none) and any extra
 * value the picker gives with it.
 */
public interface ActivityPickCallback {
    void onActivityPicked(int id, Object extra);
}
