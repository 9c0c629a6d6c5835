/*
 * Central canvas that owns the game's screens and runs a byte-coded state machine each frame. The
 * constructor reads application properties into static strings, and initGame, which the MIDlet
 * calls after construction, sizes the screen, builds the loading, data, splash, play and menu
 * screens, and parks in state 16 for the sound choice. gameLoop handles input, runs updateState
 * and records the frame time, while renderState paints whichever screen matches the state. State 2
 * picks another loading pass, the splash or the menu from gameData.phase, and the menu and battle
 * run in states 10 to 13. pauseGame and resumeGame share paused, resumeNeeded and pauseStartTime
 * to stop sound and count paused time.
 */
package unnamed;

import Worms2007.Worms2007_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas.
 */
public final class MainGameCanvas extends GameCanvasBase {
  public Worms2007_2 midlet;
  /**
   * Copy of GameCanvasBase.frameTime taken at the end of each gameLoop.
   */
  public long lastFrameTime;
  public byte state;
  public int screenHeight;
  public int screenWidth;
  public int centerX;
  public int centerY;
  /**
   * Time-step bounds in 20.12: "0.09", "0.04" and "0.25" parse to 369, 164 and 1024.
   */
  private static final int DEFAULT_SCALE = FixedMath.parseFixed("0.09");
  private static final int MIN_SCALE = FixedMath.parseFixed("0.04");
  private static final int MAX_SCALE = FixedMath.parseFixed("0.25");
  private SplashScreen splashScreen;
  public MenuScreen menuScreen;
  public GameData gameData;
  private PlayScreen playScreen;
  public ProgressBar loadingScreen;
  public BattleScreen battleScreen;
  public boolean exitRequested;
  /**
   * Static, so shared by every instance; the constructor resets paused and gameStarted.
   */
  public static boolean paused;
  public static boolean resumeNeeded;
  public static boolean gameStarted;
  /**
   * Holds the pause start time while paused, and the length of the last pause after resumeGame.
   */
  public long pauseStartTime = 0L;
  public static boolean confirmQuit;
  /**
   * "gmgwo" sets GameData.menuMode to 1 in initGame; "demo" sets menu state 127 whenever state 14
   * runs.
   */
  public static String gameSelect;
  public static String linkBrowser;
  public static String linkNameEn;
  public static String linkNameFr;
  public static String linkNameIt;
  public static String linkNameDe;
  public static String linkNameEs;
  public static String urlEn;
  public static String urlFr;
  public static String urlIt;
  public static String urlDe;
  public static String urlEs;

  public MainGameCanvas(Worms2007_2 midlet) {
    this.midlet = midlet;
    exitRequested = false;
    splashScreen = null;
    gameData = null;
    menuScreen = null;
    playScreen = null;
    loadingScreen = null;
    paused = false;
    gameStarted = false;
    frameDelay = 35L;
    // Each property except GameSelect passes through unescape, which turns a missing (null) value
    // into an empty string.
    try {
      gameSelect =    ((MIDlet)midlet).getAppProperty("GameSelect");

      linkBrowser =   unescape(((MIDlet)midlet).getAppProperty("GameLinkBrowser"));
      linkNameEn =    unescape(((MIDlet)midlet).getAppProperty("GameLinkName-en"));
      linkNameFr =    unescape(((MIDlet)midlet).getAppProperty("GameLinkName-fr"));
      linkNameIt =    unescape(((MIDlet)midlet).getAppProperty("GameLinkName-it"));
      linkNameDe =    unescape(((MIDlet)midlet).getAppProperty("GameLinkName-de"));
      linkNameEs =    unescape(((MIDlet)midlet).getAppProperty("GameLinkName-es"));

      urlEn =         unescape(((MIDlet)midlet).getAppProperty("GameUrl-en"));
      urlFr =         unescape(((MIDlet)midlet).getAppProperty("GameUrl-fr"));
      urlIt =         unescape(((MIDlet)midlet).getAppProperty("GameUrl-it"));
      urlDe =         unescape(((MIDlet)midlet).getAppProperty("GameUrl-de"));
      urlEs =         unescape(((MIDlet)midlet).getAppProperty("GameUrl-es"));

      String cheat;
      // CHEAT must be defined: a null value makes equals throw, and the catch then calls quitGame,
      // which, with gameData still null, goes straight to midlet.exitApp.
      if((cheat =   ((MIDlet)midlet).getAppProperty("CHEAT")).equals("TRUE")) {
        GameData.unlockAll = true;
      } else if(cheat.equals("true")) {
        GameData.unlockAll = true;
      }
    } catch(Exception shouldnt_happen) {
      quitGame();
    }
  }

  /**
   * Replaces each escape made of a backslash, u and four hex digits with its character, copying
   * the text between escapes. For 'a', the escape for hex 0041, then 'b': the escape at index 1
   * copies "a" and appends 'A', and since no further escape exists the tail from index 7, "b", is
   * copied, giving "aAb". chunkStart -2 means no escape was found, so the whole text is copied;
   * null gives an empty string.
   */
  public static final String unescape(String text) {
    String escapeStr = "\\u";
    StringBuffer result = new StringBuffer();
    result.setLength(0);
    if(text != null) {
      int index;
      int chunkStart = -2;
      int chunkEnd = 0;
      index = text.indexOf(escapeStr);
      while(index < text.length() && index >= 0) {
        if(chunkStart >= 0) {
          // From the second escape on, copying resumes six characters after the previous escape,
          // past its backslash, u and four digits.
          chunkEnd = chunkStart + 6;
        }
        if(index > 0) {
          result.append(text.substring(chunkEnd, index));
        }
        chunkStart = index;
        result.append(parseHexChar(text.substring(index + 2, index + 6)));
        index = text.indexOf(escapeStr, index + 1);
      }
      if(chunkStart >= 0) {
        result.append(text.substring(chunkStart + 6));
      } else if(chunkStart == -2) {
        result.append(text);
      }
    }
    return result.toString();
  }

  public static final String parseHexChar(String hex) {
    // Takes four hex digits; values above 7FFF exceed a short and make parseShort throw
    // NumberFormatException.
    return String.valueOf((char)Short.parseShort(hex.trim(), 16));
  }

  public final void initGame() {
    // Uses the size already recorded in GameCanvasBase; centerX and centerY are half of it, e.g.
    // 176 wide gives 88.
    screenHeight = GameCanvasBase.canvasHeight;
    screenWidth = GameCanvasBase.canvasWidth;
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    loadingScreen = new ProgressBar(this);
    gameData = new GameData(this, "rpWoRmS2RMS_074");
    GameData.soundOnOffSprite = new SpriteFont(this, gameData, "sound_onoff.png");
    // Two cells side by side: frames 0 and 1 are drawn at opposite corners of the sound prompt.
    GameData.soundOnOffSprite.setGrid(2, 1, false);
    GameData.soundNoteSprite = new SpriteFont(this, gameData, "sound_note.png");
    GameData.soundNoteSprite.setGrid(1, 1, false);
    splashScreen = new SplashScreen(this, gameData);
    playScreen = new PlayScreen(this, gameData);
    if(gameSelect.equals("gmgwo")) {
      GameData.menuMode = 1;
    }
    menuScreen = new MenuScreen(this, gameData);
    // State 16 paints the sound prompt and waits for key 512 or 256.
    state = 0x00000010;
  }

  public final void tick() {
    updateState();
  }

  /**
   * State machine run once per frame. States 0 and 1 drive a loading pass; state 2 picks the next
   * step from gameData.phase, which each step increments.
   */
  private void updateState() {
    switch(state) {
      case 0x00000000:
        // Drops the screen used before this loading pass: the play screen after phase 1, the
        // splash after phase 2.
        switch(gameData.phase) {
          case 1:
            playScreen.release();
            playScreen = null;
            break;
          case 2:
            splashScreen = null;
            break;
        }
        // Restarts the progress bar with 100, and resets loadStep so gameData.update begins at the
        // first step.
        loadingScreen.begin(100);
        gameData.loadStep = 0;
        state = 0x00000001;
        return;
      case 0x00000001:
        // One gameData.update call per frame while state 1 paints the loading screen.
        gameData.update();
        return;
      case 0x00000002:
        // Phase 0 loads again, 1 goes to the splash through states 3 and 4, 2 to the menu
        // through 9 and 10.
        switch(gameData.phase) {
          case 0:
            state = 0x00000000;
            gameData.phase++;
            break;
          case 1:
            state = 0x00000003;
            gameData.phase++;
            break;
          case 2:
            state = 0x00000009;
            gameData.phase++;
            break;
        }
        return;
      case 0x00000003:
        // Each logo's three seconds count from here, when the splash first shows.
        splashScreen.lastTime = System.currentTimeMillis();
        state = 0x00000004;
        return;
      // State 4 only waits; SplashScreen moves the game to state 0 itself.
      case 0x00000004:
        return;
      case 0x00000006:
        // State 6 passes straight to 7, where the play screen takes input and paints.
        state = 0x00000007;
        return;
      case 0x00000007:
        return;
      case 0x00000009:
        state = 0x0000000A;
        // gameStarted false marks that the menu, not a battle, is running.
        gameStarted = false;
        return;
      case 0x0000000A:
        // While sound is on and the game is not paused, play(23) is called on every menu frame.
        if(GameData.soundEnabled) {
          if(!paused) {
            gameData.intro.play(23);
            return;
          }
        }
        break;
      case 0x0000000B:
        // The old map is unreferenced before LandscapeMap allocates the new one.
        gameData.terrain = null;
        gameStarted = true;
        if(gameStarted) {
          loadingScreen.begin(100);
          gameData.terrain = new LandscapeMap(this, gameData);
          if(GameData.soundEnabled) {
            gameData.intro.stop();
          }
          battleScreen = new BattleScreen(this, gameData);
          battleScreen.initFonts();
          state = 0x0000000C;
          return;
        }
        break;
      case 0x0000000C:
        // prepareMatch is called once per frame until it reports true, and the progress bar moves
        // by one each time it doesn't.
        if(battleScreen.prepareMatch()) {
          loadingScreen.complete();
          state = 0x0000000D;
          return;
        } else {
          loadingScreen.advance(1);
          return;
        }
      case 0x0000000D:
        // Pause skips the turn update for computer and human players alike, but the sound player
        // still updates.
        if(GameData.players[BattleScreen.activeIndex].isComputer) {
          if(!paused) {
            battleScreen.updateComputerTurn();
          }
        } else if(!paused) {
          battleScreen.updateTurnState();
        }
        if(GameData.soundEnabled) {
          gameData.intro.update();
        }
        if(battleScreen != null) {
          // timeStep is frameTime in milliseconds over 1000.0 (4096000), then clamped. A 35 ms
          // frame gives 143360 * 4096 / 4096000 = 143, which is raised to MIN_SCALE, 164. Without
          // a measured frame it stays at 369.
          battleScreen.timeStep = DEFAULT_SCALE;
          if(GameCanvasBase.frameTime != 0L) {
            battleScreen.timeStep = FixedMath.div(FixedMath.fromInt((int)GameCanvasBase.frameTime), 4096000);
            if(battleScreen.timeStep < MIN_SCALE) {
              battleScreen.timeStep = MIN_SCALE;
            } else if(battleScreen.timeStep > MAX_SCALE) {
              battleScreen.timeStep = MAX_SCALE;
            }
          }
        }
        return;
      case 0x0000000E:
        // State 14 returns to the menu through state 9, forcing menu state 127 when GameSelect is
        // "demo".
        if(gameSelect.equals("demo")) {
          menuScreen.setScreenState(127);
        }
        state = 0x00000009;
        break;
      case 0x0000000F:
        // State 15 resets the menu and its selection, going straight to state 10 without state 9's
        // gameStarted reset.
        menuScreen.resetState();
        GameData.selectionIndex = 0;
        state = 0x0000000A;
        return;
    }
  }

  public final void handleInputState() {
    // Input is routed by the same state code as updateState and renderState; states without a case
    // ignore keys.
    switch(state) {
      case 0x00000004:
        splashScreen.handleInput();
        return;
      case 0x00000007:
        playScreen.handleInput();
        return;
      case 0x0000000A:
        menuScreen.handleKeyInput();
        return;
      case 0x0000000B:
        return;
      case 0x0000000D:
        // The battle gets one decoded action per frame, -99 when no new key arrived.
        battleScreen.handleKey(getKeyAction());
        return;
      case 0x00000010:
        // Both keys choose the value of GameData.soundEnabled and then start the first loading
        // pass.
        if((GameCanvasBase.keyMask & 512) == 512) {
          GameData.soundEnabled = true;
          state = 0x00000000;
        }
        if((GameCanvasBase.keyMask & 256) == 256) {
          GameData.soundEnabled = false;
          state = 0x00000000;
        }
        GameCanvasBase.keyEvent = 0;
        break;
    }
  }

  /**
   * Decodes keyMask into an action code once per key event and clears keyEvent, so one press
   * yields one action; otherwise it returns -99. Checks run in order and later matches win, and
   * the exact masks 1 to 10 override the single-bit tests. keyMask 5 gives 1, while 16 together
   * with 512 gives 5.
   */
  public final int getKeyAction() {
    int action;
    action = -99;
    if(GameCanvasBase.keyEvent == 1) {
      if((GameCanvasBase.keyMask & 512) == 512) {
        action = 11;
      }
      if((GameCanvasBase.keyMask & 256) == 256) {
        action = 10;
      }
      if((GameCanvasBase.keyMask & 16) == 16) {
        action = 5;
      }
      if((GameCanvasBase.keyMask & 32) == 32) {
        action = 13;
      }
      if((GameCanvasBase.keyMask & 64) == 64) {
        action = 0;
      }
      if((GameCanvasBase.keyMask & 128) == 128) {
        action = 12;
      }
      if(GameCanvasBase.keyMask == 5) {
        action = 1;
      }
      if(GameCanvasBase.keyMask == 1) {
        action = 2;
      }
      if(GameCanvasBase.keyMask == 9) {
        action = 3;
      }
      if(GameCanvasBase.keyMask == 4) {
        action = 4;
      }
      if(GameCanvasBase.keyMask == 8) {
        action = 6;
      }
      if(GameCanvasBase.keyMask == 6) {
        action = 7;
      }
      if(GameCanvasBase.keyMask == 2) {
        action = 8;
      }
      if(GameCanvasBase.keyMask == 10) {
        action = 9;
      }
      GameCanvasBase.keyEvent = 0;
    }
    // Runs even without a key event. With keyMode 0 the pending action is cleared and a stage-1
    // aim is reset to stage 0 with zero power, unless the turn is over or the battle phase is 36;
    // otherwise held keys are mirrored into BattleScreen.lastKeyAction every frame.
    if(GameCanvasBase.keyMode == 0) {
      BattleScreen.lastKeyAction = -99;
      switch(GameData.players[BattleScreen.activeIndex].activeUnit.state) {
        case 1:
          if(!GameData.players[BattleScreen.activeIndex].isComputer) {
            if(battleScreen.turnState != 36) {
              GameData.players[BattleScreen.activeIndex].activeUnit.setState(0);
              GameData.players[BattleScreen.activeIndex].activeUnit.body.velocity
                .posX = 0;
            }
          }
          break;
      }
    } else {
      // The mapping matches the one above, so held and pressed keys share codes.
      if((GameCanvasBase.keyMask & 512) == 512) {
        BattleScreen.lastKeyAction = 11;
      }
      if((GameCanvasBase.keyMask & 256) == 256) {
        BattleScreen.lastKeyAction = 10;
      }
      if((GameCanvasBase.keyMask & 16) == 16) {
        BattleScreen.lastKeyAction = 5;
      }
      if((GameCanvasBase.keyMask & 32) == 32) {
        BattleScreen.lastKeyAction = 13;
      }
      if((GameCanvasBase.keyMask & 64) == 64) {
        BattleScreen.lastKeyAction = 0;
      }
      if((GameCanvasBase.keyMask & 128) == 128) {
        BattleScreen.lastKeyAction = 12;
      }
      if(GameCanvasBase.keyMask == 5) {
        BattleScreen.lastKeyAction = 1;
      }
      if(GameCanvasBase.keyMask == 1) {
        BattleScreen.lastKeyAction = 2;
      }
      if(GameCanvasBase.keyMask == 9) {
        BattleScreen.lastKeyAction = 3;
      }
      if(GameCanvasBase.keyMask == 4) {
        BattleScreen.lastKeyAction = 4;
      }
      if(GameCanvasBase.keyMask == 8) {
        BattleScreen.lastKeyAction = 6;
      }
      if(GameCanvasBase.keyMask == 6) {
        BattleScreen.lastKeyAction = 7;
      }
      if(GameCanvasBase.keyMask == 2) {
        BattleScreen.lastKeyAction = 8;
      }
      if(GameCanvasBase.keyMask == 10) {
        BattleScreen.lastKeyAction = 9;
      }
    }
    return action;
  }

  /**
   * Requests collection twice, then sleeps half a second on the calling thread; an interrupt is
   * swallowed.
   */
  public final void collectGarbage() {
    try {
      System.gc();
      System.gc();
      Thread.sleep(500L);
      return;
    } catch(Exception e) {
      return;
    }
  }

  /**
   * Only yields when the base class's gameThread is set.
   */
  public final synchronized void yieldThread() {
    if(super.gameThread != null) {
      Thread.yield();
    }
  }

  /**
   * Runs once per pause, so a second hide before resume does nothing. resumeNeeded records whether
   * soundEnabled must be restored on resume.
   */
  public final void pauseGame() {
    if(!paused) {
      resumeNeeded = GameData.soundEnabled || GameData.soundWasOn;
      if(resumeNeeded == true) {
        GameData.soundEnabled = false;
        if(gameData.intro != null) {
          // The player's state is saved before stopping, so resumeGame can tell from it whether to
          // restart the tune.
          gameData.intro.state = gameData.intro.saveState();
          gameData.intro.stop();
        }
        collectGarbage();
      }
      paused = true;
      confirmQuit = false;
      pauseStartTime = System.currentTimeMillis();
    }
  }

  public final void resumeGame() {
    if(paused) {
      paused = false;
      // pauseStartTime now becomes the pause length: paused at 10000 ms and resumed at 12500 adds
      // 2500 to GameData.pausedTime.
      pauseStartTime = System.currentTimeMillis() - pauseStartTime;
      GameData.pausedTime += pauseStartTime;
      confirmQuit = false;
      // Restores the flag cleared by pauseGame; the menu music (23) is played again only when the
      // sound player's saved state is 5.
      if(GameData.soundEnabled == false && resumeNeeded == true) {
        GameData.soundEnabled = true;
        if(gameData.intro.state == 5) {
          gameData.intro.play(23);
        }
      }
    }
  }

  public final void onHide() {
    pauseGame();
  }

  /**
   * Stops the sound player when one exists, then hands shutdown to the MIDlet's exitApp.
   */
  public final void quitGame() {
    if(gameData != null) {
      if(gameData.intro != null) {
        gameData.intro.stop();
      }
    }
    midlet.exitApp();
  }

  public final void renderState(Graphics graphics) {
    int[] topColor;
    int[] bottomColor;
    int[] blendedColor;


    // Paints only what the current state owns; states 0, 2, 3 and others without a case draw
    // nothing here.
    switch(state) {
      case 0x00000001:
        loadingScreen.paint(graphics);
        return;
      case 0x00000004:
        splashScreen.render(graphics);
        return;
      case 0x00000007:
        playScreen.render(graphics);
        return;
      case 0x0000000A:
        menuScreen.paint(graphics);
        return;
      case 0x0000000B:
        return;
      case 0x0000000C:
        loadingScreen.paint(graphics);
        return;
      case 0x0000000D:
        battleScreen.paintFrame(graphics);
        return;
      case 0x00000010:
        // vertical gradient background with title and sound on/off choice
        topColor = new int[]{253,
          92,
          30};
        bottomColor = new int[]{227,
          183,
          101};
        blendedColor = null;
        // The gradient is drawn as 1-pixel rows, each colored by lerpColor for its row; because of
        // the i - 1 offset, the rows run from -1 to screenHeight - 1.
        for(int i = 0; i <= screenHeight; i++) {
          blendedColor = GameData.lerpColor(topColor, bottomColor,
            screenHeight, i);
          graphics.setColor(blendedColor[0], blendedColor[1], blendedColor[2]);
          graphics.fillRect(0, i - 1, screenWidth, 1);
        }
        // The title is centred horizontally 20 pixels from the top, and the note icon sits near
        // the centre. The two sound frames sit 5 pixels from the left and right edges and 30 above
        // the bottom.
        graphics.drawImage(GameData.titleImage,
          (screenWidth >> 1) - (GameData.titleImage.getWidth() >> 1),
          20, 0);
        GameData.soundNoteSprite.drawFrame(graphics, 0,
            (screenWidth >> 1) - 10, (screenHeight >> 1) - 8);
        GameData.soundOnOffSprite.drawFrame(graphics, 1,
            5, screenHeight - 30);
        GameData.soundOnOffSprite.drawFrame(graphics, 0,
            screenWidth - (GameData.soundOnOffSprite.cellWidth + 5),
            screenHeight - 30);
        break;
    }
  }

  /**
   * Input goes first, so a state set by a key is acted on by updateState in the same frame; the
   * frame time is recorded after the update.
   */
  public final void gameLoop() {
    handleInputState();
    tick();
    saveFrameTime();
    if(exitRequested) {
      // On an exit request, sound is disabled and stopped and the menu's collectGarbage runs,
      // before destroyApp.
      GameData.soundEnabled = false;
      gameData.intro.stop();
      if(menuScreen != null) {
        menuScreen.collectGarbage();
      }
      midlet.destroyApp(false);
    }
  }

  private void saveFrameTime() {
    lastFrameTime = GameCanvasBase.frameTime;
  }
}
