package unnamed;

/**
 * The game's sound player (GameData.intro). SKELETON: the API every caller points at; the GameData
 * helper writes the bodies.
 */
public final class Intro {
  /** Saved by pause (saveState()), read by resume: 5 means the menu music was playing. */
  public int state;

  public Intro() {
  }

  public final void start() {
  }

  /** Menu music (id 23): starts once and keeps playing; does nothing while it already plays. */
  public final void play(int id) {
  }

  public final void stop() {
  }

  public final void stop(int id) {
  }

  public final boolean isPlaying(int id) {
    return false;
  }

  public final void playSound(int id) {
  }

  public final void playAlert(int id) {
  }

  /** Called every battle frame while sound is on. */
  public final void update() {
  }

  public final int saveState() {
    return 0;
  }
}
