/*
 * Contract for a handler that matches cursor positions, consumes tokens, takes input and applies
 * edits.
 */
package editor;

import lexer.Token;
import query.ResultListener;

public interface InputHandler {

  Match findMatch(CursorPosition pos);

  boolean isEnd();

  void reset();

  Token getToken();

  boolean accept(Token t);

  void setInput(CharSequence seq);

  boolean isAborted();

  void applyEdit(ResultListener listener);
}
