package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartPathTest {
  /**
   * The start path with sound on (the other test classes choose sound off through Phone.toMenu):
   * the sound prompt; the canvas hidden during the first load (another Displayable on the
   * display) pauses the game; two loads to 100%; the logos (one skipped with fire, one with the
   * right soft key, the last shown its three seconds); the last load; the main menu, still paused
   * and silent until the right soft key resumes it and its music starts; then a loading bar's first
   * frame.
   */
  @Test
  public void soundOnHiddenWhileLoadingSplashesMenuAndResume() throws Exception {
    Object canvas = Phone.start();
    assertEquals(16, Phone.state());
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.waitFor(5000, () -> Phone.state() != 16));
    assertEquals(Boolean.TRUE, Phone.get("GameData.soundEnabled"));

    Phone.display().setCurrent(new Form(""));
    assertTrue(Phone.waitFor(5000, () -> Boolean.TRUE.equals(Phone.get("MainGameCanvas.paused"))));
    assertEquals(Boolean.FALSE, Phone.get("GameData.soundEnabled"));
    Phone.display().setCurrent((Displayable) canvas);

    assertTrue(Phone.waitFor(30000, () -> Phone.state() == 4));
    assertEquals(100, Phone.getInt("ProgressBar.progress"));
    // A skip one second into a logo leaves the next logo its full three seconds.
    assertTrue(Phone.waitFor(3000, () -> Phone.getInt("SplashScreen.secondCounter") == 1));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(2000, () -> Phone.getInt("SplashScreen.phase") == 1));
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.waitFor(2000, () -> Phone.getInt("SplashScreen.phase") == 2));
    long shown = System.currentTimeMillis();
    assertTrue(Phone.waitFor(10000, () -> Phone.state() != 4));
    long lastLogo = System.currentTimeMillis() - shown;
    assertTrue("last logo shown " + lastLogo + " ms", lastLogo >= 2500);
    assertTrue(Phone.waitFor(30000, () -> Phone.state() == 10));
    assertEquals(100, Phone.getInt("ProgressBar.progress"));

    assertFalse(playing());
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.waitFor(2000, () -> Boolean.FALSE.equals(Phone.get("MainGameCanvas.paused"))));
    assertEquals(Boolean.TRUE, Phone.get("GameData.soundEnabled"));
    assertTrue(Phone.waitFor(2000, () -> playing()));
    assertEquals(0, Phone.getInt("menuScreen.screenState"));

    // A bar begun with 50 steps paints its background on its first frame too (progress 1, 2%):
    // the top row is the gradient's, not the blank image's white.
    Object bar = Phone.get("loadingScreen");
    Phone.call("loadingScreen", "begin", new int[] {50});
    Image frame = Image.createImage(Phone.getInt("screenWidth"), Phone.getInt("screenHeight"));
    bar.getClass().getMethod("paint", Graphics.class).invoke(bar, frame.getGraphics());
    int[] topLeft = new int[1];
    frame.getRGB(topLeft, 0, 1, 0, 0, 1, 1);
    assertEquals(0xfc5c1e, topLeft[0] & 0xffffff);
    Phone.call("loadingScreen", "complete", new int[0]);
  }

  private static boolean playing() throws Exception {
    return Boolean.TRUE.equals(Phone.call("gameData.intro", "isPlaying", new int[] {23}));
  }
}
