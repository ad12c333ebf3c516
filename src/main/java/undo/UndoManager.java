package undo;

import java.util.ArrayList;
import java.util.List;

/**
 * A history of saved states. record adds the state after the current one (dropping any states that
 * were undone); undo and redo step through the history and restore the state they reach.
 */
public class UndoManager {
    private final List<UndoCallback> states = new ArrayList<>();
    private int current = -1;

    /** Starts a new history whose only state is initial. */
    public void reset(UndoCallback initial) {
        states.clear();
        states.add(initial);
        current = 0;
    }

    public void record(UndoCallback state) {
        while (states.size() > current + 1) {
            states.remove(states.size() - 1);
        }
        states.add(state);
        current = states.size() - 1;
    }

    public boolean canUndo() {
        return current > 0;
    }

    public boolean canRedo() {
        return current >= 0 && current < states.size() - 1;
    }

    public void undo() {
        if (canUndo()) {
            states.get(--current).restoreContent();
        }
    }

    public void redo() {
        if (canRedo()) {
            states.get(++current).restoreContent();
        }
    }
}
