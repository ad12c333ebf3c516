package callback;

/**
 * Told a new position or size as two numbers (x and y, or width and height).
 */
public interface LocationListener2 {
    void onLocationChanged(int x, int y);
}
