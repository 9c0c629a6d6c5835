/*
 * Shows three full-screen logos in turn on solid backgrounds, each for three seconds unless a key
 * skips it. render drives the clock through advanceTimer, so time only counts while frames are
 * painted. After the third logo, both the timer and a key set game.state to 0 to start the next
 * loading pass. phase and secondCounter are static and reset by the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
  private MainGameCanvas game;
  private GameData gameData;
  private static int secondCounter;
  private static int phase;
  public long lastTime;

  public SplashScreen(MainGameCanvas canvas, GameData gameData) {
    game = canvas;
    this.gameData = gameData;
    secondCounter = 0;
    phase = 0;
    lastTime = System.currentTimeMillis();
  }

  public final void render(Graphics graphics) {
    int width = game.screenWidth;
    int height = game.screenHeight;
    advanceTimer();
    // Any exception while drawing, such as a missing image, leaves just the background for that
    // frame.
    try {
      switch(phase) {
        case 0:
          graphics.setColor(0xffffff);
          graphics.fillRect(0, 0, width, height);
          graphics.drawImage(GameData.thqSplash,
            (width >> 1) - (GameData.thqSplash.getWidth() >> 1),
            (height >> 1) - (GameData.thqSplash.getHeight() >> 1),
            0);
          break;
        case 1:
          graphics.setColor(0x2f63b3);
          graphics.fillRect(0, 0, width, height);
          graphics.drawImage(GameData.t17Image,
            (width >> 1) - (GameData.t17Image.getWidth() >> 1),
            (height >> 1) - (GameData.t17Image.getHeight() >> 1),
            0);
          break;
        case 2:
          graphics.setColor(0x7c87a9);
          graphics.fillRect(0, 0, width, height);
          graphics.drawImage(GameData.rpLogo,
            (width >> 1) - (GameData.rpLogo.getWidth() >> 1),
            (height >> 1) - (GameData.rpLogo.getHeight() >> 1),
            0);
          break;
      }
    } catch(Exception e) {
    }
  }

  public final void handleInput() {
    if(GameCanvasBase.keyEvent == 1) {
      // Only masks 16 and 512 skip to the next logo.
      if((GameCanvasBase.keyMask & 16) == 16 || (GameCanvasBase.keyMask & 512) == 512 || (GameCanvasBase.keyMask & 16) == 16) {
        phase++;
        // The next logo gets its own three seconds.
        secondCounter = 0;
        lastTime = System.currentTimeMillis();
        // phase is pulled back to 2, so render keeps drawing the last logo until the state change
        // takes effect.
        if(phase > 2) {
          phase--;
          game.state = 0x00000000;
        }
      }
      GameCanvasBase.keyEvent = 0;
    }
  }

  private void advanceTimer() {
    // lastTime is reset at each tick, so even a long gap between frames counts as one second.
    if(System.currentTimeMillis() - lastTime >= 1000L) {
      lastTime = System.currentTimeMillis();
      if(++secondCounter == 3) {
        secondCounter = 0;
        if(++phase > 2) {
          phase--;
          game.state = 0x00000000;
        }
      }
    }
  }
}
