/*
 * MIDlet entry that builds the game canvas on the first startApp, shows it and starts its loop.
 * pauseApp yields the game thread, destroyApp drops the canvas and reports destruction, and the
 * canvas shuts down through exitApp.
 */
package Worms2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainGameCanvas;

public class Worms2007_2 extends MIDlet {
  private Worms2007_2 midletInstance = null;
  private MainGameCanvas gameCanvas = null;

  public Worms2007_2() {
    midletInstance = this;
  }

  public final void startApp() {
    // The null check keeps a resume from building a second canvas.
    if (gameCanvas == null) {
      gameCanvas = new MainGameCanvas(midletInstance);
      gameCanvas.attachMidlet(midletInstance);
      gameCanvas.initGame();
      Display.getDisplay(this).setCurrent(gameCanvas);
      Display.getDisplay(this).numColors();
      gameCanvas.startLoop();
    }
  }

  public final void destroyApp(boolean unconditional) {
    gameCanvas = null;
    System.gc();
    notifyDestroyed();
  }

  public final void pauseApp() {
    gameCanvas.yieldThread();
  }

  public final void exitApp() {
    midletInstance.destroyApp(false);
    midletInstance.notifyDestroyed();
    midletInstance = null;
  }
}
