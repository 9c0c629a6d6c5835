package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * SKELETON: the members MainGameCanvas calls; the start-path helper writes the bodies.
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
