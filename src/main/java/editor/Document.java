/*
 * Gives access to a text and its InputHandler.
 */
package editor;

public interface Document {
  public CharSequence getText();

	public InputHandler getHandler();
}
