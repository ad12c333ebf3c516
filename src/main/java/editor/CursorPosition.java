/*
 * Read-only view of a cursor: line, column, index, mark, end flag and handler.
 */
package editor;

public interface CursorPosition {
  public boolean isEof();

  public int getColumn();

  public int getLineNumber();

  public InputHandler getHandler();

  public int getMark();

  public int getIndex();

  public CharSequence getLine();
}
