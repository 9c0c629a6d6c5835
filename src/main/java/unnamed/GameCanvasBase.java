package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the frame loop on its own thread and keeps the key state the
 * screens read. Key bits: 1 up, 2 down, 4 left, 8 right (keypad 1/3/7/9 give the corners 5/9/6/10),
 * 16 fire, 32 star, 64 zero, 128 hash, 256 left soft key, 512 right soft key.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {
  public static int canvasWidth;
  public static int canvasHeight;
  /** Length of the last frame in ms, sleep included. */
  public static long frameTime;
  /** Bits of the key pressed last; kept after release so a short press is not lost. */
  public static int keyMask;
  /** 1 while a press has not been consumed. */
  public static int keyEvent;
  /** Non-zero while a key is held. */
  public static int keyMode;
  /** Raw code of the last key pressed. */
  public static int pendingKey;
  public Thread gameThread;
  public long frameDelay = 35L;
  protected MIDlet midletOwner;

  public GameCanvasBase() {
    setFullScreenMode(true);
    canvasWidth = getWidth();
    canvasHeight = getHeight();
  }

  public final void attachMidlet(MIDlet midlet) {
    midletOwner = midlet;
  }

  public final void startLoop() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void run() {
    long start = System.currentTimeMillis();
    while (gameThread == Thread.currentThread()) {
      gameLoop();
      repaint();
      serviceRepaints();
      long elapsed = System.currentTimeMillis() - start;
      if (elapsed < frameDelay) {
        try {
          Thread.sleep(frameDelay - elapsed);
        } catch (InterruptedException e) {
          return;
        }
      }
      long now = System.currentTimeMillis();
      frameTime = now - start;
      start = now;
    }
  }

  public final void paint(Graphics g) {
    renderState(g);
  }

  protected final void hideNotify() {
    onHide();
  }

  protected final void keyPressed(int keyCode) {
    if (keyMode == 0) {
      keyMask = 0;
    }
    keyMask |= keyBits(keyCode);
    pendingKey = keyCode;
    keyEvent = 1;
    keyMode = 1;
  }

  protected final void keyReleased(int keyCode) {
    keyMode = 0;
  }

  private int keyBits(int keyCode) {
    switch (keyCode) {
      case KEY_NUM1: return 5;
      case KEY_NUM2: return 1;
      case KEY_NUM3: return 9;
      case KEY_NUM4: return 4;
      case KEY_NUM5: return 16;
      case KEY_NUM6: return 8;
      case KEY_NUM7: return 6;
      case KEY_NUM8: return 2;
      case KEY_NUM9: return 10;
      case KEY_STAR: return 32;
      case KEY_NUM0: return 64;
      case KEY_POUND: return 128;
      case -6: case -21: return 256;
      case -7: case -22: return 512;
    }
    switch (getGameAction(keyCode)) {
      case UP: return 1;
      case DOWN: return 2;
      case LEFT: return 4;
      case RIGHT: return 8;
      case FIRE: return 16;
    }
    return 0;
  }

  public abstract void gameLoop();

  public abstract void renderState(Graphics g);

  public abstract void onHide();
}
