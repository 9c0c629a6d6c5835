package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screen of states 6 and 7. Nothing in this build sets state 6, so it is never shown; the
 * members are the ones MainGameCanvas calls.
 */
public final class PlayScreen {
  public PlayScreen(MainGameCanvas game, GameData data) {
  }

  public final void handleInput() {
  }

  public final void render(Graphics g) {
  }

  public final void release() {
  }
}
