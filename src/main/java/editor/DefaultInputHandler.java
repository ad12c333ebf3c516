/*
 * InputHandler base with no-op defaults: never ends or aborts, accepts no token and ignores reset,
 * input and edits; subclasses supply findMatch and getToken.
 */
package editor;

import lexer.Token;
import query.ResultListener;

public abstract class DefaultInputHandler implements InputHandler {
  @Override
  public boolean isEnd() {
    return false;
  }

  @Override
  public void reset() {

  }

  @Override
  public boolean accept(Token t) {
    return false;
  }

  @Override
  public boolean isAborted() {
    return false;
  }

  @Override
  public void applyEdit(ResultListener listener) {

  }

  @Override public void setInput(CharSequence seq) {

  }
}
