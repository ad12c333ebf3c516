package editor;

/**
 * Result of InputHandler.findMatch: how the handler continues at a cursor position. The handlers
 * here never look inside it.
 */
public abstract class Match {
}
