/*
 * Line stroke description; drawing code reads only its width.
 */
package graphics;

public interface StrokeSpec {
    float getWidth();
}
