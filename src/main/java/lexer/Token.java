package lexer;

/**
 * A parsed block handed between input handlers (editor.InputHandler.getToken/accept); the
 * handlers here never look inside it.
 */
public abstract class Token {
}
