package callback;

/**
 * A view or picker that can be dismissed from outside, or that reports its own dismissal through dismiss().
 */
public interface DismissListener {
    void dismiss();
}
