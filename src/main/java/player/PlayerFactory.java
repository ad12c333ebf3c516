/*
 * Supplies the player that AbstractPlayer.createPlayer returns once registered through setFactory.
 */
package player;

public interface PlayerFactory {
    AbstractPlayer create();
}
