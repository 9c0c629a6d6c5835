/*
 * Runs one match as a per-frame state machine, with paint, onKey, handleHeldKey, stepState and
 * loadLevel as its entry points; loadLevel is called repeatedly until it returns true, and after
 * that paint is the main driver. The byte field state picks the current phase: turn start, aiming,
 * spell grid, charging, flight, damage display and result, with states 17 to 36 used by computer
 * turns. Almost all shared data is static: current indexes Game.players, actor is the object the
 * camera follows and the keys steer, and aimAngle, turnActions and the timers carry a turn from one
 * method to the next. tickTimers runs at the end of every paint and moves all time-based counters
 * in 100 ms ticks. Positions are 20.12 fixed point and are shifted right by 12 to get pixels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameMap
{
  /**
   * Supplies screen size, frameDelta, screenState and pause control to the drawing and state code.
   */
  private GameCanvas host;
  private Game game;
  /**
   * Time of the last 100 ms tick handled by tickTimers; the constructor and loadLevel reset it so
   * the first tick is a full 100 ms away.
   */
  public long lastTime;
  /**
   * Milliseconds added from host.frameDelta each frame; handleHeldKey state 5 and stepState 29
   * zero it when a shot is fired, so the waits in states 7, 8, 31 and 32 are counted from firing,
   * not from entering each state.
   */
  public int stateTimer;
  /**
   * Key currently held, read each frame by handleHeldKey and moveCursor; loadLevel sets -99 to
   * mean no key, which also keeps state 16 waiting.
   */
  public static int pressedKey;
  private static Font font;
  /**
   * Aim in degrees, held by the aiming code within -90..90 (0..90 for spell 4, -45..45 for spell
   * 13, 0 for spell 44); getHeading turns it into a full-circle heading that depends on the unit's
   * facing.
   */
  public static int aimAngle;
  // set once the charging sound has started for the current shot
  private static byte chargeSoundPlayed = 0;
  /**
   * Counts 100 ms ticks; every tenth one (about one second) the turn and match clocks step down by
   * one.
   */
  private static int tickCount;
  /**
   * Index into Game.players of the player whose turn it is; all per-turn code reads
   * Game.players[current].
   */
  public static int current;
  /**
   * Object the camera follows and the cursor keys move; it is swapped between the active unit, a
   * projectile, a cursor, a new crate and the unit whose damage is being shown.
   */
  public static Actor actor;
  /**
   * Camera centre in pixels; updateCamera copies actor's position into it unless showSelector is
   * set, in which case moveCursor moves it instead.
   */
  public static int scrollX;
  public static int scrollY;
  public static int prevX;
  public static int prevY;
  /**
   * Highlighted cell of the 7-by-7 spell grid, kept in 0..48 by the wrap rules in onKey state 3.
   */
  private static byte spellFocus;
  /**
   * Free-look flag: the camera follows scrollX and scrollY instead of actor and paintHud draws the
   * cursor icon.
   */
  public static boolean showSelector;
  /**
   * Set once spell 26 starts charging or the computer plans it, and cleared at each turn change;
   * while set, key 1 can't open free look and moveCursor does nothing.
   */
  public static boolean shellsStarted;
  private static boolean hideTerrain;
  private static boolean firstTurn;
  /**
   * While settling is set, tickTimers raises settleTicks each tick and clears settling at 30
   * (about 3 s); states 1, 8 and 32 hold until then, which gives falling objects time to settle.
   */
  public static int settleTicks;
  public static boolean settling;
  /**
   * Actions taken this turn (shots, placements, detonations); spells 26, 45 and 19 compare it with
   * their per-turn limits of 2, 5 and 3.
   */
  public static byte turnActions;
  /**
   * Time step passed to effects, entity updates and the AI simulations; loadLevel sets it to 0.
   */
  public int timeStep;
  /**
   * Seconds left in the turn, drawn by paintHud in HUD mode 1 and reset by advanceTurn from the
   * turn-length setting.
   */
  private static int turnTime;
  /**
   * Set by tickTimers when turnTime reaches zero; paintHud then forces state 15, which ends the
   * turn.
   */
  private static boolean timeUp;
  /**
   * After a key-13 jump, flipQueued stays set for about 0.7 s, during which a second key-13 press
   * adds another launch.
   */
  private static boolean flipQueued;
  private static byte flipTicks;
  /**
   * Key 12 arms jumpQueued; a second press within about 0.3 s launches one way at once, otherwise
   * tickTimers performs the other launch when the window runs out.
   */
  private static boolean jumpQueued;
  private static byte jumpTicks;
  /**
   * Shot power being charged, 0..400; chargeAndFire raises it by 10 per held-key frame and
   * paintCharge draws it.
   */
  private static int chargePower;
  /**
   * Frame 0..3 of the computer's thinking bubble; state 17 moves on once tickTimers has raised it
   * to 3.
   */
  public static int thinkFrame;
  /**
   * Set while a human turn waits in state 16 for its first key; paintHud then shows "--" instead
   * of the turn time.
   */
  private static boolean awaitingKey;
  /**
   * Banner drawn at the top of the HUD; messageTicks is its remaining life in 100 ms ticks and
   * tickTimers clears it at zero.
   */
  private static String banner;
  private static byte messageTicks;
  /**
   * Entry side for spell 28, chosen on the cursor with keys 12 and 13: false spawns the plane at x
   * -200 moving right, true at x 968 moving left.
   */
  public static boolean planeFromRight;
  /**
   * Pixel target chosen on the cursor; while targetMode is set paintWorld draws the target sprite
   * there, and simulateFlight pulls probes with flag 0x40000 toward it.
   */
  public static int targetX;
  public static int targetY;
  public static boolean targetMode;
  /**
   * Every live object of the level; loadLevel releases the old objects and builds a new manager.
   */
  public EntityManager entities;
  /**
   * Current phase of the state machine; each entry point switches on it.
   */
  public byte state;
  /**
   * Outcome read by state 10 and paintResult: 0 none yet, 1 no side left, 2 a side has won (or a
   * challenge succeeded), 3 a loss.
   */
  public byte outcome;
  /**
   * Start time of the damage number now on screen in animateDamage; 0 means no number is showing.
   */
  private long damageShownAt;
  /**
   * Fuse in milliseconds for spells 14 and 15, cycled 1000..5000 by key 3 through cycleFuse and
   * reset to 3000 each turn.
   */
  private static int fuseTime;
  /**
   * Largest team health total found when a level loads; paintMeter uses it as the full scale of
   * every team meter.
   */
  private static int maxTeamHealth;
  /**
   * Milliseconds gathered while spell 26 charges; a shell leaves once it passes 1000.
   */
  private static int shellTimer;
  /**
   * Screen-shake window: start time and length in milliseconds, set by startShake and read by
   * updateCamera.
   */
  private static long shakeStart;
  private static int shakeLength;
  /**
   * Match clock in seconds; tickTimers counts it down only in free play and resets it to the full
   * match length in every other mode.
   */
  public static int timer;
  /**
   * Set once the match clock reaches zero; from then on each turn end waits for
   * chapter.advanceFlood before the next turn.
   */
  public static boolean suddenDeath;
  /**
   * One row per team that had health at load: [0] is the team's current total, [1] its team index;
   * paintHud draws them as meters and applyDamage keeps them current.
   */
  public int[][] teamHealth;
  /**
   * Slots a common crate (Actor type 6) can hold; pickWeightedType picks one by the weights in
   * Game.spellInfo.
   */
  private static final byte[] crateSpells = { 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
    25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41 };
  /**
   * Slots a rarer crate (Actor type 7) can hold, picked the same way.
   */
  private static final byte[] rareCrateSpells = { 0, 1, 2, 3, 4, 43, 44, 45 };

  /**
   * Resets the static match values, which outlive any one instance: fuse 3 s, turn owner 0,
   * first-turn flag, match clock, and Terrain.loadProgress 0 so the next loadLevel call starts a
   * level from scratch.
   */
  public GameMap(GameCanvas host, Game game) {
    this.host = host;
    this.game = game;
    fuseTime = 3000;
    maxTeamHealth = 0;
    current = 0;
    firstTurn = true;
    damageShownAt = 0L;
    stateTimer = 0;
    shellTimer = 0;
    Terrain.loadProgress = 0;
    timer = 1800;
    this.lastTime = System.currentTimeMillis();
  }

  /**
   * Creates the font paintWorld sets every frame (MIDP face 32, style 1, size 8: monospaced, bold,
   * small), so this must run before the first paintWorld.
   */
  public final void loadFonts()
  {
    font = Font.getFont(32, 1, 8);
    Font.getFont(0, 0, 8);
  }

  /**
   * Pause screen: redraws the terrain alone (entities and effects are neither updated nor drawn),
   * darkens it, then shows either the pause texts or, while quitPrompt is set, the quit-confirm
   * texts with their key labels at the bottom corners.
   */
  private void paintPaused(Graphics graphics)
  {
    updateCamera();
    if (!this.game.chapter.hasBackground) {
      paintBackground(graphics);
    }
    if (!hideTerrain) {
      if (this.game.chapter.hasBackground) {
        this.game.chapter.drawLayered(graphics);
      } else {
        this.game.chapter.draw(graphics);
      }
    }
    // Tiles Game.shadeSprite every 14 px over the whole screen to dim the frozen map.
    for (int x = 0; x < this.host.screenWidth; x += 14) {
      for (int y = 0; y < this.host.screenHeight; y += 14) {
        Game.shadeSprite.drawFrame(graphics, 0, x, y);
      }
    }
    // The quit prompt is toggled by key 10 in onKey's paused branch; the two text sets share the
    // same layout.
    if (!GameCanvas.quitPrompt) {
      this.game.drawText(graphics, this.host.screenWidth >> 1, this.host.screenHeight >> 1, Game.text[119], 16777215, true);
      this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[120]) - 5,
        this.host.screenHeight - 14, Game.text[120], 16777215, false);
      this.game.drawText(graphics, 4, this.host.screenHeight - 14, Game.text[8].toUpperCase(), 16777215, false);
      return;
    }
    this.game.drawText(graphics, this.host.screenWidth >> 1, this.host.screenHeight >> 1, Game.text[124], 16777215, true);
    this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[5]) - 5,
      this.host.screenHeight - 14, Game.text[5], 16777215, false);
    this.game.drawText(graphics, 2, this.host.screenHeight - 14, Game.text[6], 16777215, false);
  }

  /**
   * Every frame: unless paused, runs the handler for the current state, which usually draws the
   * world (paintWorld also moves entities and may change state), draws the HUD and checks the next
   * transition, then draws the charge indicator; paused frames draw the splash. Any exception is
   * printed and dropped so one bad frame does not stop the loop, and tickTimers runs after either
   * branch.
   */
  public final void paint(Graphics graphics)
  {
    try {
      if (!GameCanvas.paused) {
        switch (this.state) {
        case 1:
          // Turn start holds until nothing moves and the settle period is over; a frame that
          // finds motion starts a new settle period instead.
          if (this.entities.allStill() && !settling) {
            // The first turn of a match skips advanceTurn so the player loadLevel picked goes
            // first; a computer player starts planning through beginComputerTurn, a human waits in
            // state 16 for a key.
            if (firstTurn) {
              if (Game.players[current].isComputer) {
                beginComputerTurn();
                firstTurn = false;
              } else {
                awaitingKey = true;
                this.state = 16;
                firstTurn = false;
              }
            } else if (!Game.challengeMode) {
              advanceTurn();
            } else {
              resetTurn();
            }
            if (!Game.challengeMode) {
              showBanner(Game.players[current].name, (byte) 3);
            }
            // The grid opens on the player's last spell while it still has stock, otherwise on
            // Game.defaultSpell.
            if (Game.players[current].spellStock[Game.players[current].spell] > 0) {
              spellFocus = Game.players[current].spell;
            } else {
              spellFocus = Game.defaultSpell;
            }
            // Each turn starts with a level aim, the camera on the turn's unit and a 3 s fuse.
            aimAngle = 0;
            actor = Game.players[current].unit;
            fuseTime = 3000;
          } else if (!settling) {
            settleTicks = 0;
            settling = true;
          }
          paintWorld(graphics);
          paintHud(graphics, 0);
          break;
        // Aiming phase: paintCrosshair draws the crosshair and HUD mode 1 adds the turn time.
        case 2:
          paintWorld(graphics);
          paintCrosshair(graphics);
          paintHud(graphics, 1);
          break;
        case 3:
          paintWorld(graphics);
          paintSpellGrid(graphics);
          break;
        case 4:
        case 5:
        case 16:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 33:
        case 34:
        case 35:
        case 36:
          paintWorld(graphics);
          paintHud(graphics, 1);
          break;
        case 6:
          paintWorld(graphics);
          paintHud(graphics, 1);
          break;
        case 7:
          // Clearing chargeSoundPlayed lets chargeAndFire play the charge sound on the next shot.
          chargeSoundPlayed = 0;
          paintWorld(graphics);
          this.stateTimer = (int) (this.stateTimer + this.host.frameDelta);
          // Flight ends after 3000 ms counted from firing, at once in detonator mode, or early
          // when the followed object sets flag 8; only that last case starts a settle period.
          if (this.stateTimer <= 3000 && !Game.detonatorMode) {
            if ((actor.flags & 8) == 8) {
              this.state = 8;
              settleTicks = 0;
              settling = true;
            }
            paintHud(graphics, 1);
            break;
          }
          this.state = 8;
          break;
        // After-shot phase: holds while settling; if the active unit has pending damage the turn goes
        // straight to 15, otherwise each spell decides when its turn ends.
        case 8:
          paintWorld(graphics);
          if (!settling) {
            if (hasPendingDamage()) {
              // Spell 40 still calls useSpell on this early exit, which the other spells skip when
              // their unit is hit.
              if (Game.players[current].spell == 40) {
                Game.players[current].useSpell();
              }
              this.state = 15;
            } else {
              // Spells 0 and 1 end through input handling in onKey and handleHeldKey, so nothing
              // happens here for them.
              switch (Game.players[current].spell) {
              case 0:
              case 1:
                break;
              case 6:
              case 7:
              case 8:
              case 9:
              case 15:
              case 17:
              case 18:
              case 19:
              case 21:
              case 39:
                // stateTimer is still counting from the fire press, so these spells wait 3000 ms
                // (5000 ms for spell 19) in total, not from entering state 8.
                this.stateTimer = (int) (this.stateTimer + this.host.frameDelta);
                if (Game.players[current].spell == 19) {
                  if (this.stateTimer > 5000) {
                    Game.players[current].useSpell();
                    this.state = 15;
                  }
                  break;
                }
                if (this.stateTimer > 3000) {
                  Game.players[current].useSpell();
                  this.state = 15;
                }
                break;
              case 26:
                // Spell 26: after the first shell's damage has been shown, control returns to
                // state 9 to aim the second; once turnActions reaches 2 the turn ends.
                if (turnActions < 2) {
                  if (animateDamage(graphics)) {
                    this.state = 9;
                    actor = Game.players[current].unit;
                  }
                  break;
                }
                Game.players[current].useSpell();
                this.state = 15;
                break;
              case 40:
                this.stateTimer = (int) (this.stateTimer + this.host.frameDelta);
                if (this.stateTimer > 3000) {
                  Game.players[current].useSpell();
                  this.state = 15;
                }
                break;
              case 45:
                // Spell 45: after each block's damage, a fresh cursor object (Actor type 5)
                // appears at the unit and state 14 places another, up to five per turn.
                if (turnActions < 5) {
                  if (animateDamage(graphics)) {
                    this.state = 14;
                    actor = new Actor(this.host, this.game, 5,
                      Game.players[current].unit.body.position.x >> 12,
                      Game.players[current].unit.body.position.y >> 12, 0, (byte) 0);
                  }
                  break;
                }
                Game.players[current].useSpell();
                Game.players[current].finishSpell();
                this.state = 15;
                break;
              default:
                Game.players[current].useSpell();
                this.state = 15;
                break;
              }
            }
            // Spells 2 and 43 also call finishSpell here, whichever branch ran above.
            switch (Game.players[current].spell) {
            case 2:
            case 43:
              Game.players[current].finishSpell();
              break;
            default:
              break;
            }
            // checkMatchOver true means the match is over and outcome holds the result; state 10
            // resolves it next frame.
            if (checkMatchOver()) {
              this.state = 10;
            }
          }
          paintHud(graphics, 1);
          break;
        case 9:
          paintWorld(graphics);
          paintCrosshair(graphics);
          paintHud(graphics, 1);
          break;
        case 10:
          // The demo edition leaves the match at this point instead of showing a result.
          if (GameCanvas.edition.equals("demo")) {
            this.host.screenState = 14;
            break;
          }
          switch (this.outcome) {
          case 1:
            this.state = 11;
            break;
          // A win first stops every living unit, then the mode decides which of them get action 99
          // and facing flag 1.
          case 2:
            for (int p = 0; p < Game.playerCount; p++) {
              for (int u = 0; u < Game.players[p].units.size(); u++) {
                if ((Game.players[p].aliveMask & 1 << u) == 1 << u) {
                  Actor unit;
                  actor = unit = (Actor) Game.players[p].units.elementAt(u);
                  unit.body.velocity.x = 0;
                  // Free play marks all living units; story and mission mark players 1 and up once
                  // player 0 has no living units; story also marks player 0's living units, while
                  // mission leaves them unmarked.
                  if (!Game.storyMode && !Game.missionMode) {
                    unit.setAction(99);
                    unit.flags |= 1;
                  } else if (p >= 1 && Game.players[0].aliveCount <= 0) {
                    unit.setAction(99);
                    unit.flags |= 1;
                  } else if (p == 0 && !Game.missionMode) {
                    unit.setAction(99);
                    unit.flags |= 1;
                  }
                  // current and that player's unit end up on the last player with a living unit,
                  // so paintResult and the camera refer to that player.
                  if (current != p) {
                    current = p;
                    Game.players[p].unit = (Actor) Game.players[p].units.elementAt(u);
                  }
                }
              }
            }
            this.state = 11;
            break;
          case 3:
            this.state = 11;
            break;
          default:
            break;
          }
          paintWorld(graphics);
          // With showSelector set, updateCamera holds the camera at scrollX and scrollY.
          showSelector = true;
          break;
        case 11:
          paintWorld(graphics);
          paintResult(graphics);
          break;
        case 14:
          paintWorld(graphics);
          // The cursor object is not managed by entities, so its screen position is worked out
          // here each frame from its fixed-point body position minus the camera before it is
          // updated and drawn.
          actor.screenX = (actor.body.position.x >> 12) - actor.offsetX - this.game.chapter.cameraX();
          actor.screenY = (actor.body.position.y >> 12) - actor.offsetY - this.game.chapter.cameraY();
          actor.update(null);
          actor.paint(graphics, this.host.screenWidth, this.host.screenHeight);
          paintHud(graphics, 1);
          break;
        // End of turn: once everything is still, animateDamage shows one unit's pending damage per
        // call and returns true when none remain; the match clock then decides the next step.
        // While objects move, the camera can be scrolled and a settle period starts.
        case 15:
          paintWorld(graphics);
          paintHud(graphics, 0);
          if (this.entities.allStill()) {
            if (animateDamage(graphics)) {
              // timer counts down in seconds, so 1680 is reached two minutes into a 30-minute
              // (1800 s) match; with a shorter setting it starts below 1680 and the demo ends at
              // the first completed turn.
              if (GameCanvas.edition.equals("demo") && timer <= 1680) {
                this.host.screenState = 14;
                break;
              }
              if (!suddenDeath) {
                // Sudden death: every living unit above 1 health gets pendingDamage that leaves it
                // at exactly 1, for example 75 health gives -74; the state stays 15 so
                // animateDamage shows those numbers on later frames, under a 50-tick (about 5 s)
                // banner.
                if (timer <= 0) {
                  suddenDeath = true;
                  for (int p = 0; p < Game.playerCount; p++) {
                    for (int u = 0; u < Game.players[p].units.size(); u++) {
                      Actor unit;
                      if ((Game.players[p].aliveMask & 1 << u) == 1 << u
                        && (unit = (Actor) Game.players[p].units.elementAt(u)).health > 1) {
                        unit.pendingDamage = -(unit.health - 1);
                      }
                    }
                  }
                  if (Game.soundOn) {
                    this.game.sound.playEffect(12);
                  }
                  showBanner(Game.text[107], (byte) 5);
                  break;
                }
                targetMode = false;
                this.state = 1;
                break;
              }
              // Once sudden death is on, the next turn only starts when chapter.advanceFlood
              // returns true.
              if (this.game.chapter.advanceFlood()) {
                targetMode = false;
                this.state = 1;
              }
            }
            break;
          }
          moveCursor();
          if (!settling) {
            settleTicks = 0;
            settling = true;
          }
          break;
        // Computer thinking bubble: tickTimers raises thinkFrame to 3 and endThinking then moves to
        // state 18.
        case 17:
          paintWorld(graphics);
          paintHud(graphics, 0);
          if (thinkFrame == 3) {
            endThinking();
          }
          break;
        case 18:
          // planComputerTurn always leaves state 18 within this call, so it runs only once per
          // computer decision.
          planComputerTurn();
          paintWorld(graphics);
          paintHud(graphics, 0);
          break;
        // Computer projectile in flight, with the same end rules as state 7: 3000 ms since
        // stepState 29 zeroed stateTimer, or flag 8 on the followed object.
        case 31:
          paintWorld(graphics);
          this.stateTimer = (int) (this.stateTimer + this.host.frameDelta);
          if (this.stateTimer > 3000) {
            this.state = 32;
            break;
          }
          if ((actor.flags & 8) == 8) {
            this.state = 32;
            settleTicks = 0;
            settling = true;
          }
          paintHud(graphics, 1);
          break;
        case 32:
          // After 3000 ms the camera goes back to the computer's unit even if the shot's objects
          // are still around.
          this.stateTimer = (int) (this.stateTimer + this.host.frameDelta);
          if (this.stateTimer > 3000) {
            actor = Game.players[current].unit;
          }
          paintWorld(graphics);
          if (!settling) {
            if (hasPendingDamage()) {
              this.state = 15;
            } else {
              switch (Game.players[current].spell) {
              case 26:
                // Before the second shell of spell 26, state 33 sends stepState back into
                // beginComputerTurn so the computer plans that shell.
                if (turnActions < 2) {
                  this.state = 33;
                  break;
                }
                Game.players[current].useSpell();
                this.state = 15;
                break;
              default:
                Game.players[current].useSpell();
                this.state = 15;
                break;
              }
            }
            // Unlike state 8, spell 45 is also finished here.
            switch (Game.players[current].spell) {
            case 2:
            case 43:
            case 45:
              Game.players[current].finishSpell();
              break;
            default:
              break;
            }
            if (checkMatchOver()) {
              this.state = 10;
            }
          }
          paintHud(graphics, 1);
          break;
        default:
          break;
        }
        // Runs on every unpaused frame; outside state 6 it only resets the charge value.
        paintCharge(graphics);
      } else {
        paintPaused(graphics);
      }
    } catch (Exception ex) {
      System.out.println("ERROR IN STATE: " + this.state);
      ex.printStackTrace();
    }
    // Runs while paused too; tickTimers then only refreshes lastTime and leaves the game counters
    // alone.
    tickTimers();
  }

  // Charge indicator drawn along the aiming direction while powering a shot
  private void paintCharge(Graphics graphics) {
    if (this.state == 6) {
      int[] startColor = { 170, 0, 0 };
      int[] endColor = { 232, 191, 90 };
      // Degrees to FixedMath angle: heading 90 gives (368640/360)*2 = 2048, 0.5 in 12-bit fixed
      // point, which is then multiplied by Game.fixedPi.
      int angle = FixedMath.mul((getHeading() << 12) / 360 * 2, Game.fixedPi);
      int originX = Game.players[current].unit.screenX + 10 << 12;
      int originY = Game.players[current].unit.screenY + 16 << 12;
      for (int j = chargePower - 1; j > 0; j -= 8) {
        int[] color = Game.blendColor(startColor, endColor, 400, j);
        graphics.setColor(color[0], color[1], color[2]);
        int dist;
        // 20480 is 5 in 12-bit fixed point, so the distance is j/5 px; x uses sin and y uses -cos,
        // so heading 0 points up the screen and 90 to the right.
        int dx = FixedMath.mul(dist = FixedMath.div(j << 12, 20480), FixedMath.sin(angle));
        int dy = FixedMath.mul(dist, -FixedMath.cos(angle));
        graphics.fillArc((dx + originX >> 12) - j / 40, (dy + originY >> 12) - j / 40, j / 20, j / 20, 0, 360);
      }
      return;
    }
    // Leaving state 6 resets the charge so the next shot starts from zero.
    chargePower = 0;
  }

  /**
   * Plain fill used when the chapter has no background image of its own.
   */
  private void paintBackground(Graphics graphics) {
    graphics.setColor(3687009);
    graphics.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
  }

  /**
   * Replaces any banner; its life is seconds*10 ticks of 100 ms, so 3 lasts about 3 s and 5 about
   * 5 s.
   */
  public final void showBanner(String text, byte seconds) {
    banner = text.toUpperCase();
    messageTicks = (byte) (seconds * 10);
  }

  /**
   * Draws the HUD: thinking bubble, free-look cursor, current spell icon, banner, centre message,
   * turn clock in mode 1, wind bar and team meters. It is also where a timed-out turn (timeUp) is
   * forced into state 15.
   */
  private void paintHud(Graphics graphics, int mode) {
    if (this.state == 17 || this.state == 18) {
      // thinkImage is a strip of 24-px frames; the clip shows frame thinkFrame just above and to
      // the right of actor.
      graphics.setClip(actor.screenX + 10, actor.screenY - 16, 24, 25);
      graphics.drawImage(Game.thinkImage, actor.screenX + 10 - thinkFrame * 24, actor.screenY - 16, 0);
      graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
    }
    if (showSelector) {
      graphics.drawImage(Game.cursorImage, 2, this.host.screenHeight - 41, 20);
    }
    switch (this.state) {
    case 2:
    case 9:
    case 14:
      graphics.setClip(this.host.screenWidth - 18, this.host.screenHeight - 41, 16, 16);
      // The icon sheet holds 7 icons per row, 15 px apart; spell 10 (column 3, row 1) shifts the
      // sheet to (w-65, h-58) so that icon falls inside the 16-by-16 clip.
      graphics.drawImage(Game.spellIcons,
        this.host.screenWidth - 20 - 15 * (Game.players[current].spell - Game.players[current].spell / 7 * 7),
        this.host.screenHeight - 43 - 15 * (Game.players[current].spell / 7), 0);
      graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
      break;
    default:
      break;
    }
    if (banner != null) {
      this.game.drawText(graphics, this.host.screenWidth >> 1, 4, banner, 16777215, true);
    }
    if (Game.centerMessage != null) {
      this.game.drawText(graphics, this.host.screenWidth >> 1, this.host.screenHeight >> 1, Game.centerMessage, 16777215, true);
    }
    if (mode == 1) {
      // The turn clock is hidden as "--" while a human turn still waits for its first key.
      if (awaitingKey) {
        this.game.drawText(graphics, 3, this.host.screenHeight - 13, "--", 16777215, false);
      } else {
        this.game.drawText(graphics, 3, this.host.screenHeight - 13, "" + turnTime, 16777215, false);
      }
    }
    paintBar(graphics, this.host.screenWidth - 52, this.host.screenHeight - 14, 40, 10);

    // Team meters: rows with a positive total are copied to liveRows, then each is moved into
    // sortedArray by swapping whenever it beats a slot, so [50, 80] becomes [80, 50].
    int c = 0;
    for (int i = 0; i < this.teamHealth.length; i++) {
      if (this.teamHealth[i][0] > 0) {
        c++;
      }
    }
    int[][] sortedArray = new int[c][2];
    int[][] liveRows = new int[c][2];
    int z = 0;
    for (int i = 0; i < this.teamHealth.length; i++) {
      if (this.teamHealth[i][0] > 0) {
        liveRows[z][0] = this.teamHealth[i][0];
        liveRows[z][1] = this.teamHealth[i][1];
        z++;
      }
    }
    int[] temp = new int[2];
    for (int j = 0; j < liveRows.length; j++) {
      for (int k = 0; k < liveRows.length; k++) {
        if (liveRows[j][0] > sortedArray[k][0]) {
          temp[0] = sortedArray[k][0];
          temp[1] = sortedArray[k][1];
          sortedArray[k][0] = liveRows[j][0];
          sortedArray[k][1] = liveRows[j][1];
          liveRows[j][0] = temp[0];
          liveRows[j][1] = temp[1];
          k = 0;
        }
      }
    }
    // Drawn from the last entry upward, 12 px per row, so with [80, 50] the 50 bar sits at the
    // bottom and the 80 bar above it.
    int row = 1;
    for (int i = sortedArray.length - 1; i >= 0; i--) {
      paintMeter(graphics, (this.host.screenWidth >> 1) - 25, this.host.screenHeight - 12 * row, 50,
        Game.teamColors[sortedArray[i][1]], sortedArray[i][0], maxTeamHealth);
      row++;
    }
    // Checked after drawing so the frame where time ran out still shows the HUD before state 15
    // takes over.
    if (timeUp) {
      this.state = 15;
    }
  }

  // Wind indicator
  private void paintBar(Graphics g, int x, int y, int w, int h) {
    g.setColor(16777215);
    Game.drawBox(g, x, y, w, h);
    g.setColor(0);
    g.fillRect(x + 1, y + 1, w - 1, h - 1);
    g.setColor(1025023);
    int value = EntityManager.wind.x >> 12;
    int width = (w << 8) / 280 * value >> 8;
    if (value < 0) {
      width = -width;
      g.fillRect(x + (w >> 1) - (width >> 1), y + 1, width >> 1, h - 1);
    }
    if (value > 0) {
      g.fillRect(x + (w >> 1), y + 1, width >> 1, h - 1);
    }
    g.setColor(16777215);
    // Centre line marks zero wind.
    g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), y + h - 1);
  }

  /**
   * Fill is width*value/total in 16-bit fixed point: width 50, total 600, value 300 gives
   * 3276800/600 = 5461, then 5461*300>>16 = 24 px; total is maxTeamHealth, the largest team total
   * at load.
   */
  private void paintMeter(Graphics g, int x, int y, int width, int color, int value, int total) {
    int fill = (width << 16) / total * value >> 16;
    g.setColor(color);
    g.fillRect(x + 2, y + 2, fill + 2, 7);
    g.setColor(16777215);
    Game.drawBox(g, x, y, width + 4, 10);
    g.setColor(0);
    Game.drawBox(g, x + 1, y + 1, width + 2, 8);
  }

  /**
   * Damage on the active unit not yet applied; callers treat it as a reason to stop player control
   * and move to the after-shot or damage states.
   */
  private boolean hasPendingDamage() {
    if (Game.players[current].unit.pendingDamage != 0) {
      return true;
    }
    return false;
  }

  /**
   * Decides whether the match is over: true means outcome is set and the caller should go to
   * state 10. It also has side effects: it removes dead units, may send the turn to state 15 when
   * the active unit died, and in challenge mode sets state 10 itself. It is called on nearly every
   * frame from paintWorld, onKey, handleHeldKey and stepState.
   */
  private boolean checkMatchOver() {
    // Challenge scores: -1 unrecorded, -2 failed, otherwise seconds left; with recordTime 1 the
    // current turnTime is written on each call, and every failure path sets state 10 itself and
    // returns false.
    if (Game.challengeMode) {
      if (Game.recordTime == 1) {
        Game.challengeScores[Game.challengeIndex] = turnTime;
      }
      // Fewer than 5 targets counted (challengeTargets starts at 0 in the target challenges) while
      // a score is recorded counts as failure.
      if (Game.challengeTargets < 5 && Game.challengeScores[Game.challengeIndex] != -1) {
        Game.challengeScores[Game.challengeIndex] = -2;
        this.state = 10;
        this.outcome = 3;
        return false;
      }
      // The unit must carry none of flags 0x800, 0x1000 and 8 and keep at least 100 health; then
      // running out of time fails, a recorded score succeeds, and anything else lets the challenge
      // go on.
      if ((Game.players[current].unit.flags & 0x800) != 2048 && (Game.players[current].unit.flags & 0x1000) != 4096
        && (Game.players[current].unit.flags & 8) != 8 && Game.players[current].unit.health >= 100) {
        if (turnTime <= 0) {
          Game.challengeScores[Game.challengeIndex] = -2;
          this.state = 10;
          this.outcome = 3;
          return false;
        }
        if (Game.challengeScores[Game.challengeIndex] != -1) {
          this.state = 10;
          this.outcome = 2;
          return true;
        }
        return false;
      }
      Game.challengeScores[Game.challengeIndex] = -2;
      this.state = 10;
      this.outcome = 3;
      return false;
    }
    // In the first two story levels, player 0 holding any stock of slot 48, the slot of the goal
    // object loadLevel places there, wins the level.
    if (Game.storyMode && Game.storyLevel - 1 < 2 && Game.players[0].spellStock[48] > 0) {
      this.outcome = 2;
      return true;
    }
    // In skirmish and mission, player 0 with no living unit goes straight to a loss (outcome
    // 3).
    if (!Game.skirmishMode && !Game.missionMode || Game.players[0].aliveCount >= 1) {
      int livePlayers = 0;
      boolean oneTeam = true;
      int firstTeam = -1;
      // Dead-unit sweep: flag 0x800, flag 8 or health at or below 0, not yet marked 0x1000; the
      // mark keeps later sweeps from counting the same unit twice.
      for (int j = 0; j < Game.playerCount; j++) {
        int deadCount = 0;
        for (int k = 0; k < Game.players[j].units.size(); k++) {
          Actor check;
          if ((((check = (Actor) Game.players[j].units.elementAt(k)).flags & 0x800) == 2048 || (check.flags & 8) == 8
            || check.health <= 0) && (check.flags & 0x1000) != 4096) {
            check.flags |= 0x1000;
            Game.players[j].removeUnit(k);
            deadCount++;
            // If the active unit has just died, the turn ends through state 15; aliveCount is
            // reduced only by the deaths counted so far for this player.
            if (current == j && Game.players[current].unitIndex == k) {
              Game.players[j].aliveCount -= deadCount;
              this.state = 15;
              return false;
            }
          }
        }
        Game.players[j].aliveCount -= deadCount;
      }
      // The while loop stops at each player's first living unit, so livePlayers counts players,
      // not units, and oneTeam stays true while they all share one team.
      for (int j = 0; j < Game.playerCount; j++) {
        int k = 0;
        while (k < Game.players[j].units.size()) {
          if ((Game.players[j].aliveMask & 1 << k) != 1 << k) {
            k++;
            continue;
          }
          livePlayers++;
          if (firstTeam == -1) {
            firstTeam = Game.players[j].team;
          }
          if (Game.players[j].team != firstTeam) {
            oneTeam = false;
          }
          break;
        }
      }
      // A single remaining team, or none at all, leaves oneTeam true and ends the match as a
      // win.
      if (oneTeam) {
        this.outcome = 2;
        return true;
      }
      if (livePlayers == 1) {
        this.outcome = 2;
        return true;
      }
      if (livePlayers == 0) {
        this.outcome = 1;
        return true;
      }
      return false;
    }
    this.outcome = 3;
    return true;
  }

  /**
   * Per frame: camera, effects, terrain, entities (update, process, paint) and target marker.
   * Then, in player-controlled states 2 to 14 (and computer states 19 to 33), damage on the active
   * unit or a finished match forces state 8 (or 32) with a settle period, which takes control away
   * for the rest of the turn.
   */
  public final void paintWorld(Graphics graphics) {
    if (!this.game.chapter.hasBackground) {
      paintBackground(graphics);
    }
    updateCamera();
    // Camera values are taken before entities move; the target marker uses these, while entities
    // are drawn with fresh values.
    int camX = this.game.chapter.cameraX();
    int camY = this.game.chapter.cameraY();
    this.game.effects.update(this.timeStep);
    if (!hideTerrain) {
      if (this.game.chapter.hasBackground) {
        this.game.chapter.drawLayered(graphics);
      } else {
        this.game.chapter.draw(graphics);
      }
    }
    this.game.effects.paint(graphics);
    this.entities.update(this.timeStep);
    this.entities.process();
    this.entities.paint(graphics, this.game.chapter.cameraX(), this.game.chapter.cameraY());
    if (targetMode) {
      Game.targetSprite.drawFrame(graphics, 0, targetX - (Game.targetSprite.width >> 1) - camX,
        targetY - (Game.targetSprite.height >> 1) - camY);
    }
    switch (this.state) {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 9:
    case 14:
      // checkMatchOver runs here on every frame of these states, so its dead-unit sweep and
      // challenge checks happen continuously.
      if (!hasPendingDamage() && !checkMatchOver()) {
        break;
      }
      this.state = 8;
      settleTicks = 0;
      settling = true;
      break;
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 33:
      if (!hasPendingDamage() && !checkMatchOver()) {
        break;
      }
      this.state = 32;
      settleTicks = 0;
      settling = true;
      break;
    default:
      break;
    }
    graphics.setFont(font);
    if (Game.centerMessage != null) {
      this.game.drawText(graphics, this.host.screenWidth >> 1, this.host.screenHeight >> 1, Game.centerMessage, 16777215, true);
    }
  }

  /**
   * Centres the chapter on the followed object, or on the free-look position while showSelector is
   * set; does nothing until actor exists.
   */
  private void updateCamera()
  {
    if (actor == null) {
      return;
    }
    if (showSelector) {
      this.game.chapter.centerOn(scrollX, scrollY);
    } else {
      prevX = scrollX;
      prevY = scrollY;
      scrollX = actor.body.position.x >> 12;
      scrollY = actor.body.position.y >> 12;
      // An actor at exactly (0,0) keeps the previous centre, so the camera does not jump to the
      // map corner.
      if (scrollX == 0 && scrollY == 0) {
        scrollX = prevX;
        scrollY = prevY;
      }
    }
    // screen shake
    if (shakeLength != 0) {
      if (System.currentTimeMillis() - shakeStart < shakeLength) {
        if (this.game.random(0, 1) == 1) {
          scrollX += this.game.random(2, 8);
        } else {
          scrollX -= this.game.random(2, 8);
        }
        if (this.game.random(0, 1) == 1) {
          scrollY += this.game.random(2, 8);
        } else {
          scrollY -= this.game.random(2, 8);
        }
      } else {
        shakeLength = 0;
      }
    }
    this.game.chapter.centerOn(scrollX, scrollY);
  }

  /**
   * Result text by mode, drawn every frame in state 11: story wins if player 0's first unit is
   * alive, mission if player 0 has units and recordTime is 1, skirmish if player 0 has units,
   * challenge if the score is not negative; free play shows a generic end screen.
   */
  private void paintResult(Graphics graphics) {
    if (Game.storyMode) {
      if ((Game.players[0].aliveMask & 1) == 1) {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[109], 16776960, true);
        // The progress bit for the level is tested first because paintResult runs every frame;
        // without the test the game would be saved on every frame of the result screen.
        if ((Game.storyProgress & 1 << Game.storyLevel) != 1 << Game.storyLevel) {
          Game.storyProgress |= 1 << Game.storyLevel;
          try {
            this.game.save();
          } catch (Exception ex) {
            System.out.println("couldn't save RMS following mission success because: " + ex);
          }
        }
      } else {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[110], 16711680, true);
      }
      this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[112]) - 5,
        this.host.screenHeight - 14, Game.text[112], 16777215, false);
      return;
    }
    if (Game.missionMode) {
      if (Game.players[0].aliveCount > 0 && Game.recordTime == 1) {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[109], 16776960, true);
        if ((Game.missionProgress & 1 << Game.mission) != 1 << Game.mission) {
          Game.missionProgress |= 1 << Game.mission;
          try {
            this.game.save();
          } catch (Exception ex) {
            System.out.println("couldn't save RMS following mission success because: " + ex);
          }
        }
      } else {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[110], 16711680, true);
      }
      this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[112]) - 5,
        this.host.screenHeight - 14, Game.text[112], 16777215, false);
      return;
    }
    if (Game.skirmishMode) {
      if (Game.players[0].aliveCount > 0) {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[109], 16776960, true);
        if ((Game.skirmishProgress & 1 << Game.skirmishLevel) != 1 << Game.skirmishLevel) {
          Game.skirmishProgress |= 1 << Game.skirmishLevel;
          try {
            this.game.save();
          } catch (Exception ex) {
            System.out.println("couldn't save RMS following mission success because: " + ex);
          }
        }
      } else {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[110], 16711680, true);
      }
      this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[112]) - 5,
        this.host.screenHeight - 14, Game.text[112], 16777215, false);
      return;
    }
    if (Game.challengeMode) {
      if (Game.challengeScores[Game.challengeIndex] < 0) {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[110], 16711680, true);
      } else {
        this.game.drawText(graphics, 0, this.host.screenHeight - 16, Game.text[109], 16776960, true);
      }
      this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[112]) - 5,
        this.host.screenHeight - 14, Game.text[112], 16777215, false);
      return;
    }
    // Free play: outcome 1 (no side left) adds an extra line above the standard end text and
    // key labels.
    if (this.outcome == 1) {
      this.game.drawText(graphics, 0, this.host.screenHeight - 36, Game.text[70], 16777215, true);
    }
    this.game.drawText(graphics, 0, this.host.screenHeight - 20, Game.text[111], 16777215, true);
    this.game.drawText(graphics, 2, this.host.screenHeight - 12, Game.text[6], 16777215, false);
    this.game.drawText(graphics, this.host.screenWidth - Game.bitmapFont.stringWidth(Game.text[5]) - 5,
      this.host.screenHeight - 12, Game.text[5], 16777215, false);
  }

  /**
   * Draws the 7-by-7 spell grid. Each frame it first zeroes stock that the settings rule out:
   * slots 28 to 34 without extraSpells, and slot 1 on chapter theme 3. Slot i sits at column i%7,
   * row i/7, so slot 10 is drawn at (113, 82).
   */
  private void paintSpellGrid(Graphics graphics) {
    if (Game.challengeMode) {
      Game.jetpackUsed = false;
    }
    if (!Game.extraSpells) {
      Game.players[current].spellStock[28] = 0;
      Game.players[current].spellStock[29] = 0;
      Game.players[current].spellStock[30] = 0;
      Game.players[current].spellStock[31] = 0;
      Game.players[current].spellStock[32] = 0;
      Game.players[current].spellStock[33] = 0;
      Game.players[current].spellStock[34] = 0;
    }
    if (this.game.chapter.theme == 3) {
      Game.players[current].spellStock[1] = 0;
    }
    graphics.drawImage(Game.spellIcons, 65, 64, 0);
    graphics.setColor(0);
    for (int i = 0; i < 49; i++) {
      // Empty slots are blacked out; slots in stock but locked by round, and slot 0 once used this
      // turn, are only shaded.
      if (Game.players[current].spellStock[i] == 0) {
        graphics.fillRect(68 + (i - 7 * (i / 7)) * 15, 67 + i / 7 * 15, 14, 14);
      } else {
        // Rounds played are turnsPlayed/playerCount: 2 players after 5 turns gives 2, so a spell
        // whose spellInfo[..][1] is 3 stays locked; story and challenge ignore this lock.
        if (Game.turnsPlayed / Game.playerCount < Game.spellInfo[Game.spellIndex(i)][1] && !Game.storyMode
          && !Game.challengeMode) {
          Game.shadeSprite.drawFrame(graphics, 0, 68 + (i - 7 * (i / 7)) * 15, 67 + i / 7 * 15);
        }
        if (i == 0 && Game.jetpackUsed) {
          Game.shadeSprite.drawFrame(graphics, 0, 68 + (i - 7 * (i / 7)) * 15, 67 + i / 7 * 15);
        }
      }
    }
    // The focus frame switches between two colours depending on whether the current millisecond
    // count is odd.
    if (System.currentTimeMillis() % 2L == 1L) {
      graphics.setColor(16776960);
    } else {
      graphics.setColor(16777215);
    }
    graphics.drawRect(67 + (spellFocus - 7 * (spellFocus / 7)) * 15, 66 + spellFocus / 7 * 15, 15, 15);
    if (Game.players[current].spellStock[spellFocus] != 0) {
      Game.bitmapFont.drawString(graphics, Game.spellNames[spellFocus],
        175 - Game.smallFont.stringWidth(Game.spellNames[spellFocus]) - 2, 176);
      // Negative stock is shown as 99; the stock code elsewhere only lowers positive counts, so
      // negative stock never runs out.
      if (Game.players[current].spellStock[spellFocus] < 0) {
        Game.bitmapFont.drawString(graphics, "99", 67, 176);
      } else {
        Game.bitmapFont.drawString(graphics, "" + Game.players[current].spellStock[spellFocus], 67, 176);
      }
    }
    // Free-play match clock: timer 125 gives 2 minutes and 5 seconds, shown as "2:05" after the
    // label.
    if (!Game.challengeMode && !Game.skirmishMode && !Game.missionMode && !Game.storyMode && timer > 0) {
      byte minutes = (byte) (timer / 60);
      byte seconds = (byte) (timer - minutes * 60);
      String prefix = "" + Game.text[26].toUpperCase() + " ";
      String buf;
      if (seconds < 10) {
        buf = prefix + minutes + ":0" + seconds;
      } else {
        buf = prefix + minutes + ":" + seconds;
      }
      this.game.drawText(graphics, 1, 3, buf, 16777215, false);
    }
  }

  /**
   * Loads a level in steps, one per call, and returns true only when it is fully ready. At
   * progress 0 it clears the old level and starts terrain; below 89 it runs one terrain step; at
   * 89 it runs setup once and sets progress to 100. After that it keeps returning false until
   * FrameClock.progress reaches 100.
   */
  public final boolean loadLevel()
  {
    if (Terrain.loadProgress == 0) {
      shellsStarted = false;
      // Old objects are released before the manager is replaced, so nothing from the previous
      // level stays registered.
      if (this.entities != null) {
        int count = this.entities.objects.count;
        for (int i = 0; i < count; i++) {
          this.entities.objects.release(i);
        }
      }
      this.entities = new EntityManager(this.host, this.game);
      if (this.game.effects != null) {
        this.game.effects.reset();
      }
      Game.levelSpellUsed = false;
      Game.detonatorMode = false;
      // Free play generates a map from mapIndex (mode 1 with extraSpells, 0 without); story,
      // mission and challenge load a fixed map.
      if (Game.extraSpells) {
        if (!Game.storyMode && !Game.missionMode && !Game.challengeMode) {
          this.game.chapter.generate((byte) Game.mapIndex, 1);
        } else {
          this.game.chapter.loadFixed();
        }
      } else if (!Game.storyMode && !Game.missionMode && !Game.challengeMode) {
        this.game.chapter.generate((byte) Game.mapIndex, 0);
      } else {
        this.game.chapter.loadFixed();
      }
    }
    if (Terrain.loadProgress < 89) {
      // chapter.loadMode picks the step routine: story always uses loadStoryStep, mission and
      // challenge loadFixedStep, other modes generateStep or generateAltStep.
      if (this.game.chapter.loadMode == 0) {
        if (Game.storyMode) {
          this.game.chapter.loadStoryStep();
        } else if (!Game.missionMode && !Game.challengeMode) {
          this.game.chapter.generateStep();
        } else {
          this.game.chapter.loadFixedStep();
        }
      } else if (this.game.chapter.loadMode == 1) {
        if (Game.storyMode) {
          this.game.chapter.loadStoryStep();
        } else if (!Game.missionMode && !Game.challengeMode) {
          this.game.chapter.generateAltStep();
        } else {
          this.game.chapter.loadFixedStep();
        }
      }
      return false;
    }
    if (Terrain.loadProgress == 89) {
      // Setting progress to 100 first makes this block run only once, even though the method keeps
      // being called.
      Terrain.loadProgress = 100;
      // finishGeneration runs only for free play; skirmish generates its map above but skips this
      // step.
      if (!Game.storyMode && !Game.missionMode && !Game.skirmishMode && !Game.challengeMode) {
        this.game.chapter.finishGeneration();
      }
      this.game.chapter.dirty = false;
      if (this.game.chapter.hasBackground) {
        this.game.chapter.prepareBackground();
      }
      // Players are packed from the four setup slots, skipping types 9 and up: types {0, 9, 1, 9}
      // give two players at indices 0 and 1.
      Game.playerCount = 0;
      for (int i = 0; i < 4; i++) {
        if (Game.playerTypes[i] < 9) {
          Game.players[Game.playerCount] = new Player(this.host, this.game, this.game.chapter, Game.playerTypes[i],
            Game.playerTeams[i], Game.playerControls[i]);
          Game.playerCount++;
        }
      }
      if (Game.missionMode) {
        this.game.setupMission((byte) (Game.mission - 1));
      }
      if (Game.challengeMode) {
        this.game.setupChallenge((byte) (Game.challenge - 1));
      }
      if (Game.missionMode) {
        // Mission player 0 gets one extra of slots 17 and 18 on top of what setupMission gave.
        Game.players[0].spellStock[17]++;
        Game.players[0].spellStock[18]++;
      }
      if (Game.playerTeams[0] == Game.playerTeams[1]) {
        int p = 0;
        for (int i = 0; i < 4; i++) {
          if (Game.playerTypes[i] < 9) {
            Game.players[p++].hasPlayed = false;
          }
        }
      }
      for (int i = 0; i < Game.playerCount; i++) {
        Game.players[i].active = Game.players[i].checkActive();
      }
      // Registers every unit with entities, numbers it within its player, and sums health per
      // player and per team; those team totals become the meter rows and maxTeamHealth becomes the
      // largest of them.
      int[] teamTotals = new int[4];
      for (int j = 0; j < Game.playerCount; j++) {
        int total = 0;
        for (int i = 0; i < Game.players[j].units.size(); i++) {
          Actor unit = (Actor) Game.players[j].units.elementAt(i);
          this.entities.add(unit);
          unit.index = i;
          unit.owner = j;
          total += unit.health;
        }
        Game.players[j].totalHealth = total;
        teamTotals[Game.players[j].team] += total;
      }
      int bars = 0;
      for (int m = 0; m < 4; m++) {
        int value;
        if ((value = teamTotals[m]) != 0) {
          bars++;
        }
        if (value > maxTeamHealth) {
          maxTeamHealth = value;
        }
      }
      this.teamHealth = new int[bars][2];
      int z = 0;
      for (int m = 0; m < 4; m++) {
        if (teamTotals[m] != 0) {
          this.teamHealth[z][0] = teamTotals[m];
          this.teamHealth[z][1] = m;
          z++;
        }
      }
      // Free play, skirmish and mission scatter four Actors of type 12 and four of type 21 on open
      // ground.
      if (!Game.storyMode && !Game.challengeMode) {
        spawnRandomObjects(4, 12);
      }
      if (!Game.storyMode && !Game.challengeMode) {
        spawnRandomObjects(4, 21);
      }
      if (Game.storyMode && Game.storyLevel - 1 < 2) {
        this.entities.add(new Actor(this.host, this.game, 6, 704, 150, 0, (byte) 48));
      }
      // Certain missions place a goal object (type 6, slot 48) and start with recordTime 0; all
      // others start with recordTime 1.
      if (Game.missionMode && Game.missionMode) {
        switch (Game.mission - 1) {
        case 1: {
          Game.recordTime = 0;
          this.entities.add(new Actor(this.host, this.game, 6, 722, 306, 0, (byte) 48));
          break;
        }
        case 3: {
          Game.recordTime = 0;
          this.entities.add(new Actor(this.host, this.game, 6, 530, 338, 0, (byte) 48));
          break;
        }
        case 5: {
          Game.recordTime = 0;
          this.entities.add(new Actor(this.host, this.game, 6, 530, 338, 0, (byte) 48));
          break;
        }
        case 6: {
          Game.recordTime = 0;
          this.entities.add(new Actor(this.host, this.game, 6, 306, 82, 0, (byte) 48));
          break;
        }
        case 8: {
          Game.recordTime = 0;
          this.entities.add(new Actor(this.host, this.game, 6, 306, 82, 0, (byte) 48));
          break;
        }
        case 10: {
          Game.recordTime = 0;
          this.entities.add(new Actor(this.host, this.game, 6, 306, 34, 0, (byte) 48));
          break;
        }
        default:
          Game.recordTime = 1;
          break;
        }
      }
      // challengeTargets defaults to 5; the two target challenges place five type-31 targets and
      // start at 0, which checkMatchOver treats as unfinished while below 5.
      Game.challengeTargets = 5;
      if (Game.challengeMode) {
        switch (Game.challenge - 1) {
        case 0: {
          this.entities.add(new Actor(this.host, this.game, 6, 720, 84, 0, (byte) 48));
          break;
        }
        case 1: {
          this.entities.add(new Actor(this.host, this.game, 6, 732, 160, 0, (byte) 48));
          break;
        }
        case 2: {
          this.entities.add(new Actor(this.host, this.game, 6, 228, 298, 0, (byte) 48));
          this.entities.add(new Actor(this.host, this.game, 31, 75, 97, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 255, 50, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 251, 124, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 421, 171, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 301, 320, 0, (byte) 0));
          Game.challengeTargets = 0;
          break;
        }
        case 3: {
          this.entities.add(new Actor(this.host, this.game, 6, 78, 304, 0, (byte) 48));
          this.entities.add(new Actor(this.host, this.game, 31, 55, 127, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 406, 110, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 321, 224, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 395, 260, 0, (byte) 0));
          this.entities.add(new Actor(this.host, this.game, 31, 487, 210, 0, (byte) 0));
          Game.challengeTargets = 0;
          break;
        }
        case 4: {
          this.entities.add(new Actor(this.host, this.game, 6, 614, 320, 0, (byte) 48));
          break;
        }
        default:
          break;
        }
      }
      // Resets every per-turn and per-match value so nothing carries over from the previous level.
      pressedKey = -99;
      tickCount = 0;
      this.lastTime = System.currentTimeMillis();
      scrollX = 0;
      scrollY = 0;
      showSelector = false;
      hideTerrain = false;
      aimAngle = 0;
      spellFocus = Game.defaultSpell;
      this.outcome = 0;
      settleTicks = 0;
      settling = false;
      turnTime = turnLength();
      timeUp = false;
      planeFromRight = false;
      turnActions = 0;
      Game.turnsPlayed = 0;
      timer = matchLength();
      suddenDeath = false;
      Game.jetpackUsed = false;
      EntityManager.wind.x = 0;
      // After the first level, each new level starts with the next player, wrapping to 0.
      if (!firstTurn && ++current >= Game.playerCount) {
        current = 0;
      }
      Game.players[current].hasPlayed = true;
      Game.players[current].nextUnit();
      for (int e = 0; e < Game.playerCount; e++) {
        // teamPlayerCounts is only added to here, never reset.
        Game.teamPlayerCounts[Game.players[e].team]++;
      }
      System.gc();
      this.timeStep = 0;
      this.state = 1;
      // State 1 on the next paint starts the first turn with the camera on this unit.
      actor = (Actor) Game.players[current].units.elementAt(Game.players[current].unitIndex);
      if (Game.soundOn) {
        this.game.sound.playSound(20);
      }
      Game.elapsedTime = 0L;
      if (Game.challengeMode) {
        Game.recordTime = 0;
      }
    }
    // Terrain may be done but the caller keeps calling until FrameClock.progress reaches 100.
    if (FrameClock.progress < 100) {
      return false;
    }
    return true;
  }

  // Match length in seconds
  private int matchLength() {
    // Settings 0..5 give 5 to 30 minutes in 5-minute steps, so setting 2 returns 900 s; any other
    // value keeps 30 minutes.
    int minutes = 30;
    switch (Game.matchLengthSetting) {
    case 0:
      minutes = 5;
      break;
    case 1:
      minutes = 10;
      break;
    case 2:
      minutes = 15;
      break;
    case 3:
      minutes = 20;
      break;
    case 4:
      minutes = 25;
      break;
    case 5:
      minutes = 30;
      break;
    default:
      break;
    }
    return minutes * 60;
  }

  // Turn length in seconds
  private int turnLength()
  {
    // Settings 0..5 give 15, 20, 30, 45, 60 or 90 s, other values 45; challenge mode always gets
    // 120 s.
    int time = 45;
    switch (Game.turnLengthSetting) {
    case 0:
      time = 15;
      break;
    case 1:
      time = 20;
      break;
    case 2:
      time = 30;
      break;
    case 3:
      time = 45;
      break;
    case 4:
      time = 60;
      break;
    case 5:
      time = 90;
      break;
    default:
      break;
    }
    if (Game.challengeMode) {
      time = 120;
    }
    return time;
  }

  /**
   * Adds one second to the fuse and wraps past 5 s back to 1 s (5000 becomes 6000, then 1000),
   * then shows the new value for about 3 s.
   */
  private void cycleFuse()
  {
    fuseTime += 1000;
    if (fuseTime > 5000) {
      fuseTime = 1000;
    }
    showBanner("" + fuseTime / 1000 + " " + Game.text[108], (byte) 3);
  }

  /**
   * Handles single key presses. Unpaused, keys 7 and 9 change HUD options outside free look, key
   * 11 pauses except in result and computer states, and the current state handles the rest;
   * paused, keys 10 and 11 drive the quit prompt.
   */
  public final void onKey(int key)
  {
    if (!GameCanvas.paused) {
      if (!showSelector) {
        if (key == 7) {
          KeyState.heldTicks = 0;
          Game.hudMode++;
          if (Game.hudMode > 3) {
            Game.hudMode = 0;
          }
        }
        if (key == 9) {
          KeyState.heldTicks = 0;
          Game.hudToggle = !Game.hudToggle;
        }
      }
      if (key == 11) {
        switch (this.state) {
        case 11:
        case 17:
        case 18:
        case 19:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 32:
        case 33:
        case 34:
          break;
        default:
          this.host.pause();
          break;
        }
      }
      switch (this.state) {
      case 2:
        if (!Game.detonatorMode) {
          // Flag 2 is cleared by every jump in this method, so these actions need the unit on the
          // ground.
          if (key == 10 && (Game.players[current].unit.flags & 2) == 2) {
            targetMode = false;
            this.state = 3;
          }
          // Key 1 enters free look (state 4), except once spell 26 has started.
          if (key == 1) {
            KeyState.heldTicks = 0;
            if (!shellsStarted && (Game.players[current].unit.flags & 2) == 2) {
              this.state = 4;
              showSelector = true;
            }
          }
          // Key 3 cycles the fuse, but only for the timed spells 14 and 15.
          if (key == 3) {
            KeyState.heldTicks = 0;
            switch (Game.players[current].spell) {
            case 14:
            case 15:
              cycleFuse();
              break;
            default:
              break;
            }
          }
        }
        // Firing needs stock and a grounded unit; slot 0 fires at most once per turn through
        // jetpackUsed. State 5 is then resolved by handleHeldKey.
        if (!Game.detonatorMode && (key == 5 || key == 5) && (Game.players[current].unit.flags & 2) == 2
          && Game.players[current].spellStock[Game.players[current].spell] != 0) {
          if (Game.players[current].spell == 0 && !Game.jetpackUsed) {
            Game.jetpackUsed = true;
            this.state = 5;
            showSelector = false;
          } else if (Game.players[current].spell != 0) {
            this.state = 5;
            showSelector = false;
          }
        }
        // The first press arms a delayed jump that tickTimers launches after about 0.3 s at (120,
        // 130 or 50) px in fixed point; a second press inside that window launches at once with
        // power 90 (368640) and angle 70 or 110 by facing flag 1.
        if (key == 12 && !Game.players[current].isComputer && (Game.players[current].unit.flags & 2) == 2) {
          if (jumpQueued) {
            jumpQueued = false;
            Game.players[current].unit.flags &= ~2;
            Game.players[current].unit.setAction(2);
            if ((Game.players[current].unit.flags & 1) == 1) {
              Game.players[current].unit.launch(368640, 286720);
            } else {
              Game.players[current].unit.launch(368640, 450560);
            }
          } else {
            jumpQueued = true;
            jumpTicks = 0;
            if (Game.soundOn) {
              this.game.sound.playEffect(8);
            }
          }
        }
        // On the ground, key 13 launches at power 120 and angle 90 and opens the flip window;
        // pressed again in the air inside that window, it adds a launch of power 100 at 70 or 110
        // and sets action 14.
        if (key == 13 && !Game.players[current].isComputer) {
          if ((Game.players[current].unit.flags & 2) == 2) {
            Game.players[current].unit.flags &= ~2;
            Game.players[current].unit.launch(491520, 368640);
            Game.players[current].unit.setAction(2);
            flipQueued = true;
            flipTicks = 0;
            if (Game.soundOn) {
              this.game.sound.playEffect(8);
            }
            break;
          }
          if (flipQueued) {
            flipQueued = false;
            if ((Game.players[current].unit.flags & 1) == 1) {
              Game.players[current].unit.launch(409600, 286720);
            } else {
              Game.players[current].unit.launch(409600, 450560);
            }
            Game.players[current].unit.setAction(14);
          }
        }
        break;
      // Up and down move by a whole row of 7 and wrap within the column (focus 3 minus 7 gives -4,
      // then 45); left and right move by 1 and wrap between 0 and 48.
      case 3:
        if (key == 2 || key == 2) {
          spellFocus -= 7;
          if (spellFocus < 0) {
            spellFocus += 49;
          }
        }
        if (key == 8 || key == 8) {
          spellFocus += 7;
          if (spellFocus > 48) {
            spellFocus -= 49;
          }
        }
        if ((key == 4 || key == 4) && --spellFocus < 0) {
          spellFocus = 48;
        }
        if ((key == 6 || key == 6) && ++spellFocus > 48) {
          spellFocus = 0;
        }
        // Only keys 10 and 5 confirm the choice; any other key ends here after moving the focus.
        if (key != 10 && key != 5 && key != 5) {
          break;
        }
        if (Game.players[current].spellStock[spellFocus] != 0) {
          // A spell still locked by round is refused with sound 22 and the grid stays open.
          if (Game.turnsPlayed / Game.playerCount < Game.spellInfo[Game.spellIndex((int) spellFocus)][1]
            && !Game.storyMode && !Game.challengeMode) {
            if (Game.soundOn) {
              this.game.sound.playEffect(22);
            }
            break;
          }
          // Slot 0 is refused once used this turn, slot 1 while levelSpellUsed is set.
          if (spellFocus == 0 && Game.jetpackUsed || spellFocus == 1 && Game.levelSpellUsed) {
            if (Game.soundOn) {
              this.game.sound.playEffect(22);
            }
            break;
          }
          Game.players[current].spell = spellFocus;
          // In story mode the chosen slot becomes the default for later turns, except for the
          // listed slots.
          if (Game.storyMode && spellFocus != 2 && spellFocus != 9 && spellFocus != 28 && spellFocus != 43
            && spellFocus != 11 && spellFocus != 29 && spellFocus != 30 && spellFocus != 31 && spellFocus != 32
            && spellFocus != 34 && spellFocus != 45) {
            Game.defaultSpell = spellFocus;
          }
        }
        // Routing uses the player's spell, which stays the previous one when the focused slot is
        // empty; cursor spells open state 14 with a cursor object (type 10, or type 5 for slots 43
        // and 45), all others return to aiming.
        switch (Game.players[current].spell) {
        case 2:
        case 9:
        case 11:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 34:
          this.state = 14;
          actor = new Actor(this.host, this.game, 10, Game.players[current].unit.body.position.x >> 12,
            Game.players[current].unit.body.position.y >> 12, 0, (byte) 0);
          return;
        case 43:
        case 45:
          this.state = 14;
          actor = new Actor(this.host, this.game, 5, Game.players[current].unit.body.position.x >> 12,
            Game.players[current].unit.body.position.y >> 12, 0, (byte) 0);
          return;
        default:
          this.state = 2;
          return;
        }
      case 4:
        // Leaving free look goes to state 9 when a shot was already fired this turn, otherwise
        // back to state 2.
        if (key == 1) {
          KeyState.heldTicks = 0;
          if (turnActions > 0) {
            this.state = 9;
          } else {
            this.state = 2;
          }
          showSelector = false;
        }
        break;
      case 7:
        // While a projectile flies, the listed spells still allow jump and flip, and the camera is
        // moved back to the unit when they are used.
        if (!hasPendingDamage() && !checkMatchOver()) {
          switch (Game.players[current].spell) {
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
          case 40:
          case 46:
            if (key == 12 && (Game.players[current].unit.flags & 2) == 2) {
              actor = Game.players[current].unit;
              if (jumpQueued) {
                jumpQueued = false;
                Game.players[current].unit.flags &= ~2;
                Game.players[current].unit.setAction(2);
                if ((Game.players[current].unit.flags & 1) == 1) {
                  Game.players[current].unit.launch(368640, 286720);
                } else {
                  Game.players[current].unit.launch(368640, 450560);
                }
              } else {
                jumpQueued = true;
                jumpTicks = 0;
                if (Game.soundOn) {
                  this.game.sound.playEffect(8);
                }
              }
            }
            if (key == 13) {
              if ((Game.players[current].unit.flags & 2) == 2) {
                actor = Game.players[current].unit;
                Game.players[current].unit.flags &= ~2;
                Game.players[current].unit.launch(491520, 368640);
                Game.players[current].unit.setAction(2);
                flipQueued = true;
                flipTicks = 0;
                if (Game.soundOn) {
                  this.game.sound.playEffect(8);
                }
                break;
              }
              if (flipQueued) {
                flipQueued = false;
                if ((Game.players[current].unit.flags & 1) == 1) {
                  Game.players[current].unit.launch(409600, 286720);
                } else {
                  Game.players[current].unit.launch(409600, 450560);
                }
                Game.players[current].unit.setAction(14);
              }
            }
            break;
          default:
            break;
          }
        }
        break;
      case 8:
        if (!hasPendingDamage() && !checkMatchOver()) {
          switch (Game.players[current].spell) {
          case 0:
            // The jetpack ends on fire, when fuel drops below 0, or when under 2 s of turn time
            // remain; the unit returns to aiming in state 2.
            if (key != 5 && key != 5 && actor.fuel >= 0 && turnTime >= 2) {
              break;
            }
            actor.setAction(6);
            Game.players[current].finishSpell();
            this.state = 2;
            break;
          case 1:
            // Any key ends spell 1 and returns to aiming.
            Game.players[current].finishSpell();
            this.state = 2;
            break;
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 26:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
          case 40:
          case 43:
          case 45:
          case 46:
            if (key == 12 && (Game.players[current].unit.flags & 2) == 2) {
              actor = Game.players[current].unit;
              if (jumpQueued) {
                jumpQueued = false;
                Game.players[current].unit.flags &= ~2;
                Game.players[current].unit.setAction(2);
                if ((Game.players[current].unit.flags & 1) == 1) {
                  Game.players[current].unit.launch(368640, 286720);
                } else {
                  Game.players[current].unit.launch(368640, 450560);
                }
              } else {
                jumpQueued = true;
                jumpTicks = 0;
                if (Game.soundOn) {
                  this.game.sound.playEffect(8);
                }
              }
            }
            if (key == 13) {
              if ((Game.players[current].unit.flags & 2) == 2) {
                actor = Game.players[current].unit;
                Game.players[current].unit.flags &= ~2;
                Game.players[current].unit.launch(491520, 368640);
                Game.players[current].unit.setAction(2);
                flipQueued = true;
                flipTicks = 0;
                if (Game.soundOn) {
                  this.game.sound.playEffect(8);
                }
                break;
              }
              if (flipQueued) {
                flipQueued = false;
                if ((Game.players[current].unit.flags & 1) == 1) {
                  Game.players[current].unit.launch(409600, 286720);
                } else {
                  Game.players[current].unit.launch(409600, 450560);
                }
                Game.players[current].unit.setAction(14);
              }
            }
            break;
          case 19:
            // Detonator: each fire press sets action 2 on the first waiting charge (type 30,
            // action 0), one per press; after three, the spell is used up and the turn ends.
            if (Game.detonatorMode) {
              if ((key == 5 || key == 5) && (Game.players[current].unit.flags & 2) == 2) {
                boolean detonated = false;
                for (int i = 0; i < this.entities.objects.count; i++) {
                  Actor charge;
                  if ((charge = this.entities.objects.get(i)).type == 30 && charge.action == 0) {
                    detonated = true;
                    turnActions++;
                    charge.setAction(2);
                  }
                  if (detonated) {
                    break;
                  }
                }
              }
              if (turnActions >= 3) {
                Game.players[current].useSpell();
                this.state = 15;
              }
              if (key == 12 && !Game.players[current].isComputer && (Game.players[current].unit.flags & 2) == 2) {
                if (jumpQueued) {
                  jumpQueued = false;
                  Game.players[current].unit.flags &= ~2;
                  Game.players[current].unit.setAction(2);
                  if ((Game.players[current].unit.flags & 1) == 1) {
                    Game.players[current].unit.launch(368640, 286720);
                  } else {
                    Game.players[current].unit.launch(368640, 450560);
                  }
                } else {
                  jumpQueued = true;
                  jumpTicks = 0;
                  if (Game.soundOn) {
                    this.game.sound.playEffect(8);
                  }
                }
              }
              if (key == 13 && !Game.players[current].isComputer) {
                if ((Game.players[current].unit.flags & 2) == 2) {
                  Game.players[current].unit.flags &= ~2;
                  Game.players[current].unit.launch(491520, 368640);
                  Game.players[current].unit.setAction(2);
                  flipQueued = true;
                  flipTicks = 0;
                  if (Game.soundOn) {
                    this.game.sound.playEffect(8);
                  }
                  break;
                }
                if (flipQueued) {
                  flipQueued = false;
                  if ((Game.players[current].unit.flags & 1) == 1) {
                    Game.players[current].unit.launch(409600, 286720);
                  } else {
                    Game.players[current].unit.launch(409600, 450560);
                  }
                  Game.players[current].unit.setAction(14);
                }
              }
            }
            break;
          default:
            break;
          }
        }
        break;
      case 9:
        // Second-shot aiming for spell 26: free look, fire (no stock check here), jump and flip
        // all act on the unit and move the camera back to it.
        if (key == 1) {
          KeyState.heldTicks = 0;
          if (!shellsStarted && (Game.players[current].unit.flags & 2) == 2) {
            this.state = 4;
            showSelector = true;
          }
        }
        if (key == 5 || key == 5) {
          actor = Game.players[current].unit;
          if ((Game.players[current].unit.flags & 2) == 2) {
            this.state = 5;
            showSelector = false;
          }
        }
        if (key == 12) {
          actor = Game.players[current].unit;
          if ((Game.players[current].unit.flags & 2) == 2) {
            if (jumpQueued) {
              jumpQueued = false;
              Game.players[current].unit.flags &= ~2;
              Game.players[current].unit.setAction(2);
              if ((Game.players[current].unit.flags & 1) == 1) {
                Game.players[current].unit.launch(368640, 286720);
              } else {
                Game.players[current].unit.launch(368640, 450560);
              }
            } else {
              jumpQueued = true;
              jumpTicks = 0;
              if (Game.soundOn) {
                this.game.sound.playEffect(8);
              }
            }
          }
        }
        if (key == 13) {
          actor = Game.players[current].unit;
          if ((Game.players[current].unit.flags & 2) == 2) {
            Game.players[current].unit.flags &= ~2;
            Game.players[current].unit.launch(491520, 368640);
            Game.players[current].unit.setAction(2);
            flipQueued = true;
            flipTicks = 0;
            if (Game.soundOn) {
              this.game.sound.playEffect(8);
            }
            break;
          }
          if (flipQueued) {
            flipQueued = false;
            if ((Game.players[current].unit.flags & 1) == 1) {
              Game.players[current].unit.launch(409600, 286720);
            } else {
              Game.players[current].unit.launch(409600, 450560);
            }
            Game.players[current].unit.setAction(14);
          }
        }
        break;
      case 11:
        // In free play, key 10 sets screenState 14 and key 11 reloads the match by resetting
        // Terrain.loadProgress; the other modes leave on key 11, closing the challenge first.
        if (!Game.storyMode && !Game.missionMode && !Game.skirmishMode && !Game.challengeMode) {
          if (key == 10) {
            this.host.screenState = 14;
          }
          if (key == 11) {
            Terrain.loadProgress = 0;
            this.host.screenState = 11;
          }
          break;
        }
        if (key == 11) {
          if (Game.challengeMode) {
            this.host.menu.closeChallenge();
          }
          this.host.screenState = 15;
        }
        break;
      case 14:
        switch (Game.players[current].spell) {
        // Teleport: valid ground leaves a marker (type 9) at the unit, sets action 11 with the
        // cursor's position as the unit's target, and goes to state 5; invalid ground is refused
        // with sound 22 and the cursor stays.
        case 2: {
          if (key != 5 && key != 5) {
            break;
          }
          if (this.game.chapter.canTeleport((short) (actor.body.position.x >> 12),
            (short) (actor.body.position.y >> 12))) {
            this.entities.add(new Actor(this.host, this.game, 9, Game.players[current].unit.body.position.x >> 12,
              Game.players[current].unit.body.position.y >> 12, 0, (byte) 0));
            Game.players[current].unit.setAction(11);
            Game.players[current].unit.targetX = actor.body.position.x;
            Game.players[current].unit.targetY = actor.body.position.y;
            this.state = 5;
            if (Game.soundOn) {
              this.game.sound.playEffect(21);
            }
            break;
          }
          if (Game.soundOn) {
            this.game.sound.playEffect(22);
          }
          break;
        }
        case 9:
        // Spells 9 and 11 store the cursor position as the target, show the marker and go back to
        // aiming with the unit.
        case 11:
          if (key != 5 && key != 5) {
            break;
          }
          targetX = actor.body.position.x >> 12;
          targetY = actor.body.position.y >> 12;
          targetMode = true;
          if (Game.soundOn) {
            this.game.sound.playSound(17);
          }
          actor = Game.players[current].unit;
          this.state = 2;
          break;
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 34:
          // Keys 13 and 12 choose cursor frame 0 or 1 and the matching planeFromRight entry side
          // used by spell 28.
          if (key == 13) {
            actor.frame = 0;
            planeFromRight = false;
          }
          if (key == 12) {
            actor.frame = 1;
            planeFromRight = true;
          }
          if (key != 5 && key != 5) {
            break;
          }
          targetX = actor.body.position.x >> 12;
          targetY = actor.body.position.y >> 12;
          // Targets are kept at least 40 px below the top edge; these spells skip aiming and go
          // straight to state 6.
          if (targetY < 40) {
            targetY = 40;
          }
          targetMode = true;
          actor = Game.players[current].unit;
          this.state = 6;
          break;
        case 43:
        case 45: {
          // Keys 13 and 12 rotate the block among four frames, wrapping 0 and 3.
          if (key == 13) {
            actor.frame--;
            if (actor.frame < 0) {
              actor.frame = 3;
            }
          }
          if (key == 12) {
            actor.frame++;
            if (actor.frame > 3) {
              actor.frame = 0;
            }
          }
          if (key != 5 && key != 5) {
            break;
          }
          boolean canPlace = true;
          // A block must be within 100 px of the unit and pass chapter.canBuild at the cursor's
          // top-left (16 px up and left) before placeBlock writes it at the cursor; a marker
          // appears 16 px below.
          if (FixedVector.distance(Game.players[current].unit.body.position, actor.body.position) >> 12 > 100) {
            canPlace = false;
          }
          if (canPlace) {
            canPlace = this.game.chapter.canBuild((short) ((actor.body.position.x >> 12) - 16),
              (short) ((actor.body.position.y >> 12) - 16), (byte) (actor.frame + 8));
          }
          if (canPlace) {
            this.game.chapter.placeBlock((short) (actor.body.position.x >> 12), (short) (actor.body.position.y >> 12),
              (byte) (actor.frame + 8), 1);
            this.entities.add(new Actor(this.host, this.game, 9, actor.body.position.x >> 12,
              (actor.body.position.y >> 12) + 16, 0, (byte) 0));
            this.state = 5;
            if (Game.soundOn) {
              this.game.sound.playEffect(18);
            }
            break;
          }
          if (Game.soundOn) {
            this.game.sound.playEffect(22);
          }
          break;
        }
        default:
          break;
        }
        // Key 10 cancels back to the grid, unless this press already placed or teleported (state
        // 5).
        if (key == 10 && this.state != 5) {
          this.state = 3;
        }
        break;
      case 36: {
        Actor found;
        // Fire sets action 10 on the first type-33 object (the drill from spell 44) once, while
        // its action is still below 10.
        if (key != 5 && key != 5 || ((found = this.entities.findByType(33)) == null || found.action >= 10)) {
          break;
        }
        found.setAction(10);
        break;
      }
      default:
        break;
      }
      return;
    }
    // Paused: the first key 10 raises the quit prompt and the second confirms it (screenState 13).
    if (key == 10) {
      if (GameCanvas.quitPrompt) {
        this.host.screenState = 13;
        GameCanvas.quitPrompt = false;
      } else {
        GameCanvas.quitPrompt = true;
      }
    }
    if (key == 11) {
      // With the prompt up, key 11 leaves for the menu (screenState 10, inGame cleared); otherwise
      // it resumes through screenState 13.
      if (GameCanvas.quitPrompt) {
        this.host.clearPause();
        this.host.menu.reset();
        this.host.menu.select(1);
        if (GameCanvas.edition.equals("demo")) {
          this.host.menu.select(127);
        }
        this.host.screenState = 10;
        GameCanvas.inGame = false;
        return;
      }
      this.host.screenState = 13;
      this.host.clearPause();
    }
  }

  /**
   * updateCamera shakes the view until duration ms have passed since this call.
   */
  public final void startShake(int duration) {
    shakeLength = duration;
    shakeStart = System.currentTimeMillis();
  }

  /**
   * Handles keys held during a frame through pressedKey. In state 16 any key ends the wait at the
   * start of a human turn; other states adjust aim, walking, charging, jetpack thrust or the
   * cursor.
   */
  public final void handleHeldKey() {
    if (awaitingKey && this.state == 16 && pressedKey != -99) {
      awaitingKey = false;
      this.state = 2;
      return;
    }
    switch (this.state) {
    case 0:
      return;
    case 1:
      return;
    case 2:
      // Aim rises 3° per frame within each spell's limits: spell 13 at 42 goes to 45 and stops
      // there, spell 24 has no limit, and spell 44 is held at 0.
      if (pressedKey == 2 || pressedKey == 2) {
        aimAngle += 3;
        switch (Game.players[current].spell) {
        case 4:
          if (aimAngle > 90) {
            aimAngle = 90;
          }
          break;
        case 13:
          if (aimAngle > 45) {
            aimAngle = 45;
          }
          break;
        case 24:
          break;
        case 44:
          aimAngle = 0;
          break;
        default:
          if (aimAngle > 90) {
            aimAngle = 90;
          }
          break;
        }
      }
      if (pressedKey == 8 || pressedKey == 8) {
        aimAngle -= 3;
        switch (Game.players[current].spell) {
        case 4:
          if (aimAngle < 0) {
            aimAngle = 0;
          }
          break;
        case 13:
          if (aimAngle < -45) {
            aimAngle = -45;
          }
          break;
        case 24:
          break;
        case 44:
          aimAngle = 0;
          break;
        default:
          if (aimAngle < -90) {
            aimAngle = -90;
          }
          break;
        }
      }
      // Walking needs flag 2; left sets facing flag 1, which getHeading and the jump launches
      // read, right clears it.
      if ((pressedKey == 4 || pressedKey == 4) && (Game.players[current].unit.flags & 2) == 2) {
        Game.players[current].unit.flags |= 1;
        Game.players[current].unit.setAction(1);
        actor = Game.players[current].unit;
      }
      if (pressedKey != 6 && pressedKey != 6 || (Game.players[current].unit.flags & 2) != 2) {
        break;
      }
      Game.players[current].unit.flags &= ~1;
      Game.players[current].unit.setAction(1);
      actor = Game.players[current].unit;
      return;
    case 3:
      return;
    case 4:
      moveCursor();
      return;
    // Decides how a fire press goes on: most spells go to state 6 to charge and launch, while 43
    // and 45 go straight to state 8 for the block just placed. The zeroed stateTimer is what
    // states 7 and 8 later measure from.
    case 5:
      switch (Game.players[current].spell) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 41:
      case 42:
      case 44:
      case 46:
        this.state = 6;
        break;
      case 40:
        this.state = 6;
        break;
      case 43:
      case 45:
        this.state = 8;
        settleTicks = 0;
        settling = true;
        turnActions++;
        break;
      default:
        break;
      }
      this.stateTimer = 0;
      return;
    // Performs the spell, once per frame while in state 6; most spells call chargeAndFire, which
    // charges while the fire key is held and launches a projectile of the given type.
    case 6:
      switch (Game.players[current].spell) {
      case 0:
        // Jetpack setup: action 16, 60 units of fuel for state 8 to burn, frame 22 (48 for variant
        // 1); only positive stock is lowered.
        Game.players[current].unit.setAction(16);
        Game.players[current].unit.fuel = 60;
        Game.players[current].unit.frame = 22;
        if (Game.players[current].unit.variant == 1) {
          Game.players[current].unit.frame = 48;
        }
        if (Game.players[current].spellStock[Game.players[current].spell] > 0) {
          Game.players[current].spellStock[Game.players[current].spell]--;
        }
        this.state = 8;
        break;
      case 1:
        Game.levelSpellUsed = true;
        this.game.chapter.refresh();
        if (Game.players[current].spellStock[Game.players[current].spell] > 0) {
          Game.players[current].spellStock[Game.players[current].spell]--;
        }
        this.state = 8;
        break;
      case 2:
        // Spell 2 waits until the unit reaches action 13, after onKey set action 11 for the
        // teleport.
        if (Game.players[current].unit.action == 13) {
          this.state = 8;
          settleTicks = 0;
          settling = true;
          turnActions++;
        }
        break;
      case 3:
        chargeAndFire(13);
        break;
      case 4: {
        // Spell 4 launches a rider (type 32) 12 px above the unit at power 200 along the heading;
        // the rider takes the unit's health and becomes the followed object, and the unit gets
        // flag 0x1000000.
        Actor rider = new Actor(this.host, this.game, 32, Game.players[current].unit.body.position.x >> 12,
          (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        rider.launch(819200, getHeading() << 12);
        this.entities.add(rider);
        actor = rider;
        this.state = 35;
        Game.players[current].unit.flags |= 0x1000000;
        rider.health = Game.players[current].unit.health;
        turnActions++;
        if (Game.soundOn) {
          this.game.sound.playEffect(4);
        }
        break;
      }
      case 6:
        Game.players[current].unit.setAction(25);
        this.state = 8;
        break;
      case 7:
        chargeAndFire(13);
        break;
      case 8:
        chargeAndFire(29);
        break;
      case 9:
        chargeAndFire(20);
        break;
      case 10:
        chargeAndFire(13);
        break;
      case 11:
        chargeAndFire(13);
        break;
      case 12:
        chargeAndFire(13);
        break;
      case 14:
        chargeAndFire(14);
        // The fuse can only be set after chargeAndFire has launched, because actor is replaced by
        // the new projectile only then; while charging it still holds the old object.
        if (actor.type == 14) {
          actor.fuse = fuseTime;
        }
        break;
      case 15:
        chargeAndFire(16);
        if (actor.type == 16) {
          actor.fuse = fuseTime;
        }
        break;
      case 16:
        chargeAndFire(13);
        break;
      case 17:
        chargeAndFire(18);
        break;
      case 18:
        chargeAndFire(15);
        break;
      case 19:
        Game.detonatorMode = true;
        chargeAndFire(30);
        break;
      case 20:
        balanceHealth();
        this.state = 8;
        break;
      case 21:
        Game.players[current].unit.setAction(15);
        this.state = 8;
        break;
      case 22:
        chargeAndFire(13);
        break;
      case 23:
        chargeAndFire(13);
        break;
      case 24:
        chargeAndFire(13);
        break;
      case 25:
        chargeAndFire(13);
        break;
      case 26:
        // Spell 26: the first frame plays the launch sound; once more than 1000 ms have gathered,
        // a shell leaves at power 200 along the heading and the state moves to 7, so each visit to
        // state 6 fires one shell.
        shellsStarted = true;
        if (shellTimer == 0 && Game.soundOn) {
          this.game.sound.playEffect(3);
        }
        shellTimer = (int) (shellTimer + this.host.frameDelta);
        if (shellTimer > 1000) {
          shellTimer = 0;
          Actor shell = new Actor(this.host, this.game, 1, Game.players[current].unit.body.position.x >> 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
          shell.team = Game.players[current].unit.team;
          shell.launch(819200, getHeading() << 12);
          this.entities.add(shell);
          actor = this.entities.lastAdded();
          this.state = 7;
          turnActions++;
          if (Game.soundOn) {
            this.game.sound.playEffect(4);
          }
        }
        break;
      case 27:
        chargeAndFire(13);
        break;
      case 28: {
        Actor plane;
        if (!planeFromRight) {
          (plane = new Actor(this.host, this.game, 22, -200, 30, 0, (byte) 0)).body.velocity.x = 1228800;
        } else {
          (plane = new Actor(this.host, this.game, 22, 968, 30, 0, (byte) 0)).body.velocity.x = -1228800;
        }
        planeFromRight = false;
        this.entities.add(plane);
        actor = this.entities.lastAdded();
        this.state = 7;
        turnActions++;
        if (Game.soundOn) {
          this.game.sound.playEffect(11);
        }
        break;
      }
      case 29:
        chargeAndFire(13);
        break;
      case 30:
        chargeAndFire(13);
        break;
      case 31:
        chargeAndFire(13);
        break;
      case 32:
        chargeAndFire(13);
        break;
      case 33:
        chargeAndFire(13);
        break;
      case 34:
        chargeAndFire(13);
        break;
      case 35:
        chargeAndFire(13);
        break;
      case 36:
        chargeAndFire(13);
        break;
      case 37:
        chargeAndFire(13);
        break;
      case 38: {
        // Spells 38, 39 and 40 spawn 12 px above the unit and are pushed 10 px along the heading
        // so they start clear of the unit; 40 goes straight to state 8.
        Actor shot = new Actor(this.host, this.game, 28, Game.players[current].unit.body.position.x >> 12,
          (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        pushForward(shot, 10);
        this.entities.add(shot);
        actor = this.entities.lastAdded();
        this.state = 7;
        turnActions++;
        break;
      }
      case 39: {
        Actor shot = new Actor(this.host, this.game, 19, Game.players[current].unit.body.position.x >> 12,
          (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        pushForward(shot, 10);
        this.entities.add(shot);
        actor = this.entities.lastAdded();
        this.state = 7;
        turnActions++;
        break;
      }
      case 40: {
        Actor shot = new Actor(this.host, this.game, 12, Game.players[current].unit.body.position.x >> 12,
          (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        pushForward(shot, 10);
        this.entities.add(shot);
        actor = this.entities.lastAdded();
        this.state = 8;
        turnActions++;
        break;
      }
      case 41:
        chargeAndFire(13);
        break;
      case 42:
        chargeAndFire(13);
        break;
      case 44: {
        // The drill (type 33) starts at the unit and takes the unit's health; the camera stays on
        // the unit and state 36 waits for fire in onKey.
        Actor drill = new Actor(this.host, this.game, 33, Game.players[current].unit.body.position.x >> 12,
          Game.players[current].unit.body.position.y >> 12, 0, (byte) 0);
        this.entities.add(drill);
        actor = Game.players[current].unit;
        this.state = 36;
        drill.health = Game.players[current].unit.health;
        turnActions++;
        break;
      }
      case 45:
        chargeAndFire(13);
        break;
      default:
        break;
      }
      return;
    case 7:
      // The listed spells allow walking while the projectile flies.
      if (!hasPendingDamage() && !checkMatchOver()) {
        switch (Game.players[current].spell) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 26:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 46:
          if ((pressedKey == 4 || pressedKey == 4) && (Game.players[current].unit.flags & 2) == 2) {
            actor = Game.players[current].unit;
            Game.players[current].unit.flags |= 1;
            Game.players[current].unit.setAction(1);
          }
          if (pressedKey != 6 && pressedKey != 6 || (Game.players[current].unit.flags & 2) != 2) {
            break;
          }
          actor = Game.players[current].unit;
          Game.players[current].unit.flags &= ~1;
          Game.players[current].unit.setAction(1);
          return;
        default:
          return;
        }
      }
      break;
    case 8:
      if (!hasPendingDamage() && !checkMatchOver()) {
        switch (Game.players[current].spell) {
        case 0:
          // Thrust is reset each frame: up sets y to -350 px in fixed point, left and right set x
          // to ∓300 and switch the frame; each direction held costs one fuel.
          EntityManager.thrust.x = 0;
          EntityManager.thrust.y = 0;
          actor = Game.players[current].unit;
          actor.setAction(16);
          if (pressedKey == 2 || pressedKey == 2) {
            EntityManager.thrust.y = -1433600;
            actor.fuel--;
            actor.boost((byte) 1);
          }
          if (pressedKey == 4 || pressedKey == 4) {
            EntityManager.thrust.x = -1228800;
            actor.frame = 48;
            actor.fuel--;
            actor.boost((byte) 1);
          }
          if (pressedKey == 6 || pressedKey == 6) {
            EntityManager.thrust.x = 1228800;
            actor.frame = 22;
            actor.fuel--;
            actor.boost((byte) 1);
          }
          // Flight continues while fuel is at least 0 and 2 s or more of turn time remain;
          // otherwise the jetpack ends and aiming resumes.
          if (actor.fuel >= 0 && turnTime >= 2) {
            break;
          }
          actor.setAction(6);
          Game.players[current].finishSpell();
          this.state = 2;
          return;
        case 1:
          // Spell 1 ends on the first frame it is handled here.
          Game.players[current].finishSpell();
          return;
        case 7:
        case 8:
        case 9:
        case 14:
        case 15:
        case 17:
        case 18:
        case 19:
        case 26:
        case 38:
        case 39:
        case 40:
        case 43:
        case 45:
          if ((pressedKey == 4 || pressedKey == 4) && (Game.players[current].unit.flags & 2) == 2) {
            actor = Game.players[current].unit;
            Game.players[current].unit.flags |= 1;
            Game.players[current].unit.setAction(1);
            if (Game.soundOn) {
              this.game.sound.playSound(9);
            }
          }
          if (pressedKey != 6 && pressedKey != 6 || (Game.players[current].unit.flags & 2) != 2) {
            break;
          }
          actor = Game.players[current].unit;
          Game.players[current].unit.flags &= ~1;
          Game.players[current].unit.setAction(1);
          return;
        default:
          return;
        }
      }
      break;
    case 9:
      // In state 9 the aim moves 2° per frame, finer than the 3° of state 2, with the same
      // per-spell limits.
      if (pressedKey == 2 || pressedKey == 2) {
        actor = Game.players[current].unit;
        aimAngle += 2;
        switch (Game.players[current].spell) {
        case 4:
          if (aimAngle > 90) {
            aimAngle = 90;
          }
          break;
        case 13:
          if (aimAngle > 45) {
            aimAngle = 45;
          }
          break;
        case 24:
          break;
        case 44:
          aimAngle = 0;
          break;
        default:
          if (aimAngle > 90) {
            aimAngle = 90;
          }
          break;
        }
      }
      if (pressedKey == 8 || pressedKey == 8) {
        actor = Game.players[current].unit;
        aimAngle -= 2;
        switch (Game.players[current].spell) {
        case 4:
          if (aimAngle < 0) {
            aimAngle = 0;
          }
          break;
        case 13:
          if (aimAngle < -45) {
            aimAngle = -45;
          }
          break;
        case 24:
          break;
        case 44:
          aimAngle = 0;
          break;
        default:
          if (aimAngle < -90) {
            aimAngle = -90;
          }
          break;
        }
      }
      if (pressedKey == 4 || pressedKey == 4) {
        actor = Game.players[current].unit;
        if ((Game.players[current].unit.flags & 2) == 2) {
          Game.players[current].unit.flags |= 1;
          Game.players[current].unit.setAction(1);
        }
      }
      if (pressedKey != 6 && pressedKey != 6) {
        break;
      }
      actor = Game.players[current].unit;
      if ((Game.players[current].unit.flags & 2) == 2) {
        Game.players[current].unit.flags &= ~1;
        Game.players[current].unit.setAction(1);
        if (Game.soundOn) {
          this.game.sound.playSound(9);
          return;
        }
      }
      break;
    case 10:
      return;
    case 11:
      return;
    case 12:
      return;
    case 13:
      return;
    case 14: {
      // moves the placement cursor
      int step = 4;
      if (Game.players[current].spell == 43 || Game.players[current].spell == 45) {
        step = 2;
      }
      if (pressedKey == 2 || pressedKey == 2) {
        actor.body.position.y = actor.body.position.y - (step << 12);
        if (actor.body.position.y >> 12 < 0) {
          actor.body.position.y = 0;
        }
      }
      if (pressedKey == 8 || pressedKey == 8) {
        actor.body.position.y = actor.body.position.y + (step << 12);
        if (actor.body.position.y >> 12 > 512) {
          actor.body.position.y = 2097152;
        }
      }
      if (pressedKey == 4 || pressedKey == 4) {
        actor.body.position.x = actor.body.position.x - (step << 12);
        if (actor.body.position.x >> 12 < 10) {
          actor.body.position.x = 40960;
        }
      }
      if (pressedKey != 6 && pressedKey != 6) {
        break;
      }
      actor.body.position.x = actor.body.position.x + (step << 12);
      if (actor.body.position.x >> 12 > 758) {
        actor.body.position.x = 3104768;
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Free-look scrolling: 8 px per frame within x 0..768 and y 0..512, setting showSelector so
   * updateCamera uses these values; nothing moves while spell 26 is active.
   */
  private void moveCursor()
  {
    if (!shellsStarted) {
      if (pressedKey == 2 || pressedKey == 2) {
        scrollY -= 8;
        if (scrollY < 0) {
          scrollY = 0;
        }
        showSelector = true;
      }
      if (pressedKey == 8 || pressedKey == 8) {
        scrollY += 8;
        if (scrollY > 512) {
          scrollY = 512;
        }
        showSelector = true;
      }
      if (pressedKey == 4 || pressedKey == 4) {
        scrollX -= 8;
        if (scrollX < 0) {
          scrollX = 0;
        }
        showSelector = true;
      }
      if (pressedKey == 6 || pressedKey == 6) {
        scrollX += 8;
        if (scrollX > 768) {
          scrollX = 768;
        }
        showSelector = true;
      }
    }
  }

  /**
   * At most one 100 ms tick per call, even when more time has passed, since lastTime is reset to
   * now instead of advanced by 100.
   */
  private void tickTimers()
  {
    if (System.currentTimeMillis() - this.lastTime >= 100L) {
      this.lastTime = System.currentTimeMillis();
      if (!GameCanvas.paused) {
        if (banner != null && --messageTicks <= 0) {
          banner = null;
          messageTicks = 0;
        }
        // thinkFrame stops at 3, the last bubble frame, which paint checks to leave state 17.
        if (this.state == 17 && ++thinkFrame > 3) {
          thinkFrame = 3;
        }
        // flipTicks goes 0..6 during the window, so it closes on the seventh tick, about 0.7 s
        // after the jump.
        if (flipQueued && flipTicks++ >= 6) {
          flipQueued = false;
        }
        // The delayed jump fires on the third tick after arming (about 0.3 s), launching at power
        // 120 with angle 130 or 50 by facing flag 1.
        if (jumpQueued && jumpTicks++ >= 2) {
          Game.players[current].unit.flags &= ~2;
          Game.players[current].unit.setAction(2);
          if ((Game.players[current].unit.flags & 1) == 1) {
            Game.players[current].unit.launch(491520, 532480);
          } else {
            Game.players[current].unit.launch(491520, 204800);
          }
          jumpQueued = false;
        }
        // once per second
        if (++tickCount >= 10) {
          tickCount = 0;
          switch (this.state) {
          case 2:
          case 5:
          case 8:
          case 9:
          case 14:
            if (--turnTime <= 0) {
              turnTime = 0;
              timeUp = true;
              switch (Game.players[current].spell) {
              case 2:
              case 9:
              case 11:
              case 28:
              case 29:
              case 30:
              case 31:
              case 32:
              case 34:
              case 43:
              case 45:
                Game.players[current].finishSpell();
                break;
              default:
                break;
              }
            }
            // Only free play runs the match clock down; other modes hold it at the full length, so
            // sudden death never starts there.
            if (!Game.challengeMode && !Game.skirmishMode && !Game.missionMode && !Game.storyMode) {
              timer--;
              break;
            }
            timer = matchLength();
            break;
          default:
            break;
          }
        }
        switch (Game.players[current].spell) {
        // Spell 45 cancels the settle period every tick, so block placement does not wait for it.
        case 45:
          settleTicks = 0;
          settling = false;
          break;
        default:
          break;
        }
        if (settling) {
          // A settle period lasts 30 ticks; at tick 10, if everything is still and the turn did not
          // use spell 26, dropCrate may drop one.
          if (++settleTicks >= 30) {
            settleTicks = 0;
            settling = false;
          }
          if (settleTicks == 10 && this.entities.allStill() && Game.players[current].spell != 26) {
            dropCrate();
          }
        }
      }
    }
  }

  // Drops a random crate onto free ground
  private void dropCrate()
  {
    // Only in free play and skirmish outside the demo edition, and only half the time.
    if (!Game.storyMode && !Game.missionMode && !Game.challengeMode) {
      if (GameCanvas.edition.equals("demo")) {
        return;
      }
      if (this.game.random(0, 1) != 0) {
        return;
      }
      boolean success = false;
      int newX = 0;
      int newY = 0;
      int attempts = 0;
      // Up to 100 tries for an even point with x in 80..688 and y in 20..364 whose terrain cell
      // and the cell 20 px above are both empty, at least 4 px above Terrain.height; the crate
      // appears at that upper point.
      while (!success && attempts < 100) {
        attempts++;
        newX = this.game.random(80, 688);
        newY = this.game.random(20, 364);
        if (newX % 2 == 1) {
          newX++;
        }
        if (newY % 2 == 1) {
          newY++;
        }
        // The terrain mask uses 2-px cells: row is y/2 and x/2 is split into a 32-bit word and a
        // bit, so (100, 200) gives row 100, upper row 90, word 1, bit 18.
        int row = newY >> 1;
        int upperRow = newY - 20 >> 1;
        int column = (newX >> 1) / 32;
        int bit = (newX >> 1) - 32 * column;
        if (Terrain.isValid(column, row, bit) && (Terrain.mask[row][column] & 1 << bit) != 1 << bit
          && Terrain.isValid(column, upperRow, bit) && (Terrain.mask[upperRow][column] & 1 << bit) != 1 << bit
          && newY < Terrain.height - 4) {
          success = true;
        }
      }
      if (success) {
        // The roll picks a special crate (type 7) below 2, a weapon crate (type 6) below 9,
        // otherwise a type 8 object with no slot; each comes with a type 9 object a few pixels
        // lower, and the camera moves to the crate.
        byte roll = (byte) this.game.random(0, 9);
        Actor crate;
        Actor shadow;
        if (roll < 2) {
          byte weaponType;
          if ((weaponType = pickWeightedType(rareCrateSpells)) < 0) {
            return;
          }
          crate = new Actor(this.host, this.game, 7, newX, newY - 20, 0, weaponType);
          shadow = new Actor(this.host, this.game, 9, newX, newY - 20 + 8, 0, (byte) 0);
          if (Game.soundOn) {
            this.game.sound.playEffect(19);
          }
        } else if (roll < 9) {
          byte weaponType;
          if ((weaponType = pickWeightedType(crateSpells)) < 0) {
            return;
          }
          // Extra slots 28 to 34 picked while extraSpells is off cancel this drop.
          if (!Game.extraSpells && (weaponType == 28 || weaponType == 29 || weaponType == 30 || weaponType == 31
            || weaponType == 32 || weaponType == 33 || weaponType == 34)) {
            return;
          }
          crate = new Actor(this.host, this.game, 6, newX, newY - 20, 0, weaponType);
          shadow = new Actor(this.host, this.game, 9, newX, newY - 20 + 6, 0, (byte) 0);
          if (Game.soundOn) {
            this.game.sound.playEffect(19);
          }
        } else {
          crate = new Actor(this.host, this.game, 8, newX, newY - 20, 0, (byte) 0);
          shadow = new Actor(this.host, this.game, 9, newX, newY - 20 + 8, 0, (byte) 0);
          if (Game.soundOn) {
            this.game.sound.playEffect(19);
          }
        }
        this.entities.add(crate);
        this.entities.add(shadow);
        actor = crate;
      }
      return;
    }
  }

  /**
   * Weighted choice over slots: each slot's weight spellInfo[..][2] becomes a band of
   * weight*(1000/total) on a 0..1000 roll. With weights 2, 3 and 5, the bands are (0,200),
   * (200,500) and (500,1000), and 350 picks the second slot. A roll of 0, one exactly on a band
   * edge, or one past the last band matches nothing and returns -1, as does a zero total; callers
   * then drop nothing.
   */
  private byte pickWeightedType(byte[] slots)
  {
    int totalWeight = 0;
    for (int i = 0; i < slots.length; i++) {
      totalWeight += Game.spellInfo[Game.spellIndex((int) slots[i])][2];
    }
    if (totalWeight == 0) {
      return -1;
    }
    int bandSize = 1000 / totalWeight;
    int cumulative = 0;
    byte picked = -1;
    int roll = this.game.random(0, 1000);
    for (int i = 0; i < slots.length; i++) {
      if (roll > cumulative && roll < cumulative + Game.spellInfo[Game.spellIndex((int) slots[i])][2] * bandSize) {
        picked = slots[i];
        break;
      }
      cumulative += Game.spellInfo[Game.spellIndex((int) slots[i])][2] * bandSize;
    }
    return picked;
  }

  /**
   * Challenge version of advanceTurn: player 0 plays again with a fresh unit, then the same checks
   * as checkMatchOver's challenge branch run; an ongoing challenge goes to state 16 to wait for the
   * player's key.
   */
  private void resetTurn()
  {
    current = 0;
    turnActions = 0;
    timeUp = false;
    showSelector = false;
    shellsStarted = false;
    Game.players[current].hasPlayed = false;
    Game.players[current].finishSpell();
    Game.players[current].nextUnit();
    if (Game.players[current].unit.action == 1) {
      Game.players[current].unit.setAction(0);
      Game.players[current].unit.body.velocity.x = 0;
    }
    if (Game.recordTime == 1) {
      Game.challengeScores[Game.challengeIndex] = turnTime;
    }
    if (Game.challengeTargets < 5 && Game.challengeScores[Game.challengeIndex] != -1) {
      Game.challengeScores[Game.challengeIndex] = -2;
      this.state = 10;
      this.outcome = 3;
      return;
    }
    if ((Game.players[current].unit.flags & 0x800) != 2048 && (Game.players[current].unit.flags & 0x1000) != 4096
      && (Game.players[current].unit.flags & 8) != 8 && Game.players[current].unit.health >= 100) {
      if (turnTime <= 0) {
        Game.challengeScores[Game.challengeIndex] = -2;
        this.state = 10;
        this.outcome = 3;
        return;
      }
      if (Game.challengeScores[Game.challengeIndex] != -1) {
        this.state = 10;
        this.outcome = 2;
        return;
      }
      awaitingKey = true;
      this.state = 16;
      return;
    }
    Game.challengeScores[Game.challengeIndex] = -2;
    this.state = 10;
    this.outcome = 3;
  }

  /**
   * Ends the finished turn and picks the next one: clears per-turn flags, rolls wind, resets the
   * turn clock, removes dead units, then ends the match if at most one player has a living unit,
   * or else hands the turn to the next eligible player.
   */
  private void advanceTurn()
  {
    int alivePlayers = 0;
    boolean chosen = false;
    int nextP = current;
    boolean wrapped = false;
    Game.levelSpellUsed = false;
    Game.detonatorMode = false;
    this.game.chapter.refresh();
    Game.players[current].aiMoved = false;
    Game.jetpackUsed = false;
    Game.turnsPlayed++;
    Game.players[current].finishSpell();
    // Wind is a random 0..280 px in fixed point with a random sign; story level 6 fixes it at 280
    // (1146880) and story level 5 at 0.
    if (Game.storyMode) {
      if (Game.storyLevel == 6) {
        EntityManager.wind.x = 1146880;
      } else if (Game.storyLevel == 5) {
        EntityManager.wind.x = 0;
      } else {
        EntityManager.wind.x = this.game.random(0, 280) << 12;
        if (this.game.random(0, 1) == 0) {
          EntityManager.wind.x = -EntityManager.wind.x;
        }
      }
    } else {
      EntityManager.wind.x = this.game.random(0, 280) << 12;
      if (this.game.random(0, 1) == 0) {
        EntityManager.wind.x = -EntityManager.wind.x;
      }
    }
    turnActions = 0;
    turnTime = turnLength();
    timeUp = false;
    if (Game.players[current].unit.action == 1) {
      Game.players[current].unit.setAction(0);
      Game.players[current].unit.body.velocity.x = 0;
    }
    showSelector = false;
    shellsStarted = false;
    // Same dead-unit sweep as in checkMatchOver, but it goes through all units without stopping at
    // the active one.
    for (int i = 0; i < Game.playerCount; i++) {
      int deadCount = 0;
      for (int c = 0; c < Game.players[i].units.size(); c++) {
        Actor check;
        if ((((check = (Actor) Game.players[i].units.elementAt(c)).flags & 0x800) == 2048 || (check.flags & 8) == 8
          || check.health <= 0) && (check.flags & 0x1000) != 4096) {
          check.flags |= 0x1000;
          Game.players[i].removeUnit(c);
          deadCount++;
        }
      }
      Game.players[i].aliveCount -= deadCount;
    }
    for (int i = 0; i < Game.playerCount; i++) {
      Game.players[i].active = Game.players[i].checkActive();
    }
    // Counts players with at least one living unit; the break makes each player count once.
    for (int i = 0; i < Game.playerCount; i++) {
      for (int c = 0; c < Game.players[i].units.size(); c++) {
        if ((Game.players[i].aliveMask & 1 << c) == 1 << c) {
          alivePlayers++;
          break;
        }
      }
    }
    // Skirmish and mission end as a loss as soon as player 0 has no living units.
    if (!Game.skirmishMode && !Game.missionMode || Game.players[0].aliveCount >= 1) {
      if (alivePlayers == 1) {
        this.state = 10;
        this.outcome = 2;
        return;
      }
      if (alivePlayers == 0) {
        this.state = 10;
        this.outcome = 1;
        return;
      }
      // Steps through player indices with wrap-around. Once everyone has played, all hasPlayed
      // flags are cleared so the rotation can repeat.
      while (!chosen) {
        nextP++;
        if (nextP == Game.playerCount) {
          nextP = 0;
        }
        int count = 0;
        for (int i = 0; i < Game.playerCount; i++) {
          if (Game.players[i].hasPlayed) {
            count++;
          }
        }
        if (count == Game.playerCount) {
          for (int i = 0; i < Game.playerCount; i++) {
            Game.players[i].hasPlayed = false;
          }
        }
        // Coming back to the current player once clears the flags and allows another pass; a
        // second return means nobody else can play, and the match ends as a win.
        if (nextP == current) {
          if (wrapped) {
            this.state = 10;
            this.outcome = 2;
            return;
          }
          wrapped = true;
          for (int i = 0; i < Game.playerCount; i++) {
            Game.players[i].hasPlayed = false;
          }
        }
        // Skipped: players that have played and are inactive, players with no living units, and
        // teammates of the current player, so a team never plays twice in a row.
        if (Game.players[nextP].hasPlayed && !Game.players[nextP].active || Game.players[nextP].aliveCount <= 0
          || Game.players[nextP].team == Game.players[current].team) {
          continue;
        }
        current = nextP;
        Game.players[current].hasPlayed = true;
        Game.players[current].nextUnit();
        if (Game.players[current].isComputer) {
          beginComputerTurn();
        } else {
          awaitingKey = true;
          this.state = 16;
        }
        chosen = true;
      }
      // Every player's status is refreshed once a new turn owner is chosen.
      for (int i = 0; i < Game.playerCount; i++) {
        Game.players[i].updateStatus();
      }
      return;
    }
    this.state = 10;
    this.outcome = 3;
  }

  /**
   * Crosshair 40 px (163840) from the unit along the heading, drawn only while the unit stands
   * still (action 0) and only for spells that are aimed.
   */
  private void paintCrosshair(Graphics graphics) {
    if (Game.players[current].unit.action != 0) {
      return;
    }
    switch (Game.players[current].spell) {
    case 4:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 24:
    case 26:
      graphics.drawImage(Game.crosshairImage,
        Game.players[current].unit.screenX + 4
          + (FixedMath.mul(163840, FixedMath.sin(FixedMath.mul((getHeading() << 12) / 360 * 2, Game.fixedPi))) >> 12),
        Game.players[current].unit.screenY + 4
          + (FixedMath.mul(163840, -FixedMath.cos(FixedMath.mul((getHeading() << 12) / 360 * 2, Game.fixedPi))) >> 12),
        20);
      return;
    default:
      return;
    }
  }

  // Moves a new projectile forward along the aiming direction
  private void pushForward(Actor shot, int distance) {
    // Uses the same sin and -cos direction as paintCharge: heading 90 with distance 10 moves
    // the shot 10 px right, heading 0 moves it 10 px up.
    int angle = FixedMath.mul((getHeading() << 12) / 360 * 2, Game.fixedPi);
    int offset;
    int dx = FixedMath.mul(offset = distance << 12, FixedMath.sin(angle));
    int dy = FixedMath.mul(offset, -FixedMath.cos(angle));
    shot.body.position.x = shot.body.position.x + dx;
    shot.body.position.y = shot.body.position.y + dy;
  }

  /**
   * Full-circle heading from aimAngle: -30 becomes 330, and with facing flag 1 it is mirrored to
   * 180+(360-330) = 210; aim 30 facing that way gives 150.
   */
  private int getHeading() {
    int heading;
    if (aimAngle < 0) {
      heading = 360 + aimAngle;
    } else {
      heading = aimAngle;
    }
    if ((Game.players[current].unit.flags & 1) == 1) {
      if (heading < 180) {
        heading = 180 - heading;
      } else {
        heading = 180 + (360 - heading);
      }
    }
    return heading;
  }

  /**
   * Folds a heading back into the -90..90 aim range, as used for the computer's aiAngle: 120 gives
   * 60, 200 gives -20, 300 gives -60, and 360 or more gives 0.
   */
  private int normalizeAngle(int angle)
  {
    int result = 0;
    if (angle >= 360) {
      angle = 0;
    }
    if (angle >= 0 && angle <= 90) {
      result = angle;
    }
    if (angle > 90 && angle <= 180) {
      result = FixedMath.abs(angle - 180);
    }
    if (angle > 180 && angle <= 270) {
      result = -(angle - 180);
    }
    if (angle > 270 && angle <= 359) {
      result = angle - 360;
    }
    return result;
  }

  // Charges while the fire key is held and launches the projectile when released or fully charged
  private void chargeAndFire(int projectileType) {
    // Spell 8's projectile type 29 always goes at full power of 400.
    if (projectileType == 29) {
      chargePower = 400;
    }
    // On release the projectile leaves at the power reached so far, so releasing at once fires
    // with whatever chargePower held (0 after leaving state 6).
    if (pressedKey != 5 && pressedKey != 5) {
      if (Game.soundOn) {
        this.game.sound.stop();
        if (projectileType != 13 && projectileType != 20 && projectileType != 29) {
          this.game.sound.playSound(14);
        } else {
          this.game.sound.playSound(1);
        }
      }
      Actor shot;
      actor = shot = new Actor(this.host, this.game, projectileType, Game.players[current].unit.body.position.x >> 12,
        (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
      // Types 13, 20 and 29 start 15 px along the heading on release but 40 px at full charge.
      if (projectileType == 13 || projectileType == 20 || projectileType == 29) {
        pushForward(shot, 15);
      }
      shot.launch(chargePower << 12, getHeading() << 12);
      this.entities.add(shot);
      this.state = 7;
      turnActions++;
    } else {
      chargePower += 10;
      // The charge sound starts once per shot; chargeSoundPlayed keeps it from restarting on every
      // frame until state 7 clears it.
      if (projectileType != 29 && Game.soundOn && chargeSoundPlayed == 0) {
        chargeSoundPlayed = 1;
        this.game.sound.playSound(0);
      }
      // At 400 the shot goes out on its own even though the key is still held.
      if (chargePower >= 400) {
        if (Game.soundOn) {
          this.game.sound.stop();
          if (projectileType != 13 && projectileType != 20 && projectileType != 29) {
            this.game.sound.playSound(14);
          } else {
            this.game.sound.playSound(1);
          }
        }
        chargePower = 400;
        Actor shot;
        actor = shot = new Actor(this.host, this.game, projectileType, Game.players[current].unit.body.position.x >> 12,
          (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        if (projectileType == 13 || projectileType == 20 || projectileType == 29) {
          pushForward(shot, 40);
        }
        shot.launch(chargePower << 12, getHeading() << 12);
        this.entities.add(shot);
        this.state = 7;
        turnActions++;
        return;
      }
    }
  }

  // Shows pending damage of one unit at a time; true once none is left
  private boolean animateDamage(Graphics graphics) {
    // Goes through units in player and unit order and handles only the first living unit with a
    // sprite and pending damage, so numbers appear one unit at a time, and the result is true only
    // when none remain.
    for (int j = 0; j < Game.playerCount; j++) {
      for (int k = 0; k < Game.players[j].units.size(); k++) {
        Actor unit;
        if ((Game.players[j].aliveMask & 1 << k) == 1 << k
          && (unit = (Actor) Game.players[j].units.elementAt(k)).sprite != null && unit.pendingDamage != 0) {
          actor = unit;
          showSelector = false;
          // First frame for this unit: the team meter is updated, health is changed and clamped at
          // 0 only long enough for refreshHealth to see the new value, then put back, so the real
          // change waits for the 2 s display.
          if (this.damageShownAt == 0L) {
            this.damageShownAt = System.currentTimeMillis();
            applyDamage(unit, j);
            unit.health += unit.pendingDamage;
            if (unit.health < 0) {
              unit.health = 0;
            }
            unit.refreshHealth();
            unit.health -= unit.pendingDamage;
          } else if (System.currentTimeMillis() - this.damageShownAt <= 2000L) {
            int textWidth;
            if (unit.pendingDamage > 0) {
              textWidth = Game.smallFont.stringWidth("" + unit.pendingDamage);
            } else {
              textWidth = Game.smallFont.stringWidth("" + unit.pendingDamage);
            }
            // The number rises from 13 px to 60 px above the unit over 2000 ms.
            int y = Game.interpolate(System.currentTimeMillis(), this.damageShownAt, 2000, unit.screenY - 13,
              unit.screenY - 60);
            if (unit.pendingDamage > 0) {
              this.game.drawText(graphics, unit.screenX + (unit.sprite.width >> 1) - (textWidth >> 1) - 4, y,
                "" + unit.pendingDamage, 16777215, false);
            } else {
              this.game.drawText(graphics, unit.screenX + (unit.sprite.width >> 1) - (textWidth >> 1) - 4, y,
                "" + unit.pendingDamage, 16777215, false);
            }
          } else {
            // After 2 s the damage is applied for real; a unit at 0 or below gets action 4, and
            // clearing pendingDamage lets the next unit's number start.
            unit.health += unit.pendingDamage;
            if (unit.health <= 0) {
              unit.setAction(4);
            }
            unit.pendingDamage = 0;
            this.damageShownAt = 0L;
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Applies a unit's pending damage to its team's meter row: a lethal hit takes off only the
   * health left (health 30 with -50 pending takes off 30), any other hit adds pendingDamage.
   */
  public final void applyDamage(Actor unit, int player)
  {
    for (int k = 0; k < this.teamHealth.length; k++) {
      if (this.teamHealth[k][1] == Game.players[player].team) {
        if (unit.health + unit.pendingDamage <= 0) {
          this.teamHealth[k][0] -= unit.health;
        } else {
          this.teamHealth[k][0] += unit.pendingDamage;
        }
      }
    }
  }

  /**
   * Places amount objects of objectType, each from up to 100 random even points in x 20..748 and y
   * 20..364. A point qualifies when its cell is empty, the cell below is solid, the cells above
   * are clear (4 cells, or 32 for type 21), and entities.canPlace agrees. An object that finds no
   * spot in 100 tries is left out.
   */
  private void spawnRandomObjects(int amount, int objectType)
  {
    for (int i = 0; i < amount; i++) {
      boolean success = false;
      int attempts = 0;
      while (!success && attempts < 100) {
        attempts++;
        int newX = this.game.random(20, 748);
        int newY = this.game.random(20, 364);
        if (newX % 2 == 1) {
          newX++;
        }
        if (newY % 2 == 1) {
          newY++;
        }
        int row = newY >> 1;
        int column = (newX >> 1) / 32;
        int bit = (newX >> 1) - 32 * column;
        if (Terrain.isValid(column, row, bit) && (Terrain.mask[row][column] & 1 << bit) != 1 << bit
          && (Terrain.mask[row + 1][column] & 1 << bit) == 1 << bit) {
          int clearance = 4;
          if (objectType == 21) {
            clearance = 32;
          }
          boolean clearAbove = true;
          for (int h = 1; h < clearance; h++) {
            if (row - h >= 0) {
              if ((Terrain.mask[row - h][column] & 1 << bit) == 1 << bit) {
                clearAbove = false;
              }
            } else {
              clearAbove = false;
            }
          }
          if (clearAbove && this.entities.canPlace(newX, newY, objectType)) {
            this.entities.add(new Actor(this.host, this.game, objectType, newX, newY, 0, (byte) 0));
            success = true;
          }
        }
      }
    }
  }

  /**
   * Makes every player's total equal to the average and splits it among that player's living units
   * through pendingDamage, so animateDamage shows the change: totals 300 and 100 average 200, and
   * a player with two living units gets 100 each, so a unit at 150 receives -50. A share of 0 or
   * less becomes 10.
   */
  private void balanceHealth()
  {
    int cumulative = 0;
    for (int i = 0; i < Game.playerCount; i++) {
      cumulative += Game.players[i].totalHealth;
    }
    int averageHealth = cumulative / Game.playerCount;
    for (int i = 0; i < Game.playerCount; i++) {
      if (Game.players[i].aliveCount != 0) {
        int averageUnitHealth = averageHealth / Game.players[i].aliveCount;
        for (int k = 0; k < Game.players[i].units.size(); k++) {
          if ((Game.players[i].aliveMask & 1 << k) == 1 << k) {
            Actor unit = (Actor) Game.players[i].units.elementAt(k);
            if (averageUnitHealth <= 0) {
              averageUnitHealth = 10;
            }
            unit.pendingDamage = averageUnitHealth - unit.health;
          }
        }
      }
      Game.players[i].updateStatus();
    }
  }

  // Starts a computer turn; sound is muted while it plans
  private void beginComputerTurn()
  {
    // Story computer turns are fixed to spell 47; sound is muted and soundWasOn remembers whether
    // restoreSound may turn it back on; state 17 shows the thinking bubble from frame 0.
    if (Game.storyMode) {
      Game.players[current].spell = 47;
    }
    Game.soundWasOn = false;
    if (Game.soundOn) {
      Game.soundWasOn = true;
      Game.soundOn = false;
    }
    this.state = 17;
    thinkFrame = 0;
  }

  /**
   * Called once the thinking bubble has reached its last frame.
   */
  private void endThinking()
  {
    this.state = 18;
  }

  /**
   * Sound comes back only if it was on before beginComputerTurn and the game is not paused.
   */
  private void restoreSound() {
    if (Game.soundWasOn && !GameCanvas.paused) {
      Game.soundOn = true;
    }
  }

  /**
   * Computer decision: with a target found, story turns end at once, a weapon from chooseWeapon
   * leads to state 29, and otherwise the computer walks once per turn, or else ends the turn.
   */
  private void planComputerTurn()
  {
    if (findTarget()) {
      if (Game.storyMode) {
        this.state = 15;
        restoreSound();
        return;
      }
      if (chooseWeapon()) {
        this.state = 29;
        restoreSound();
      } else if (!Game.players[current].aiMoved) {
        Game.players[current].aiMoved = true;
        Actor self = (Actor) Game.players[current].units.elementAt(Game.players[current].unitIndex);
        int direction;
        // Both branches flip walkDirection; direction takes the new value, 1 walking with facing
        // flag 1 set (state 20) and 0 walking with it cleared (state 21).
        if (Game.players[current].target.body.position.x >> 12 < self.body.position.x >> 12) {
          if (Game.players[current].walkDirection == 1) {
            direction = 0;
            Game.players[current].walkDirection = 0;
          } else {
            direction = 1;
            Game.players[current].walkDirection = 1;
          }
        } else if (Game.players[current].walkDirection == 0) {
          direction = 1;
          Game.players[current].walkDirection = 1;
        } else {
          direction = 0;
          Game.players[current].walkDirection = 0;
        }
        // A walk happens only when tryMove's simulation ends somewhere else; otherwise the turn
        // ends in state 15.
        if (tryMove(self, (byte) direction) == 1) {
          if (direction == 1) {
            this.state = 20;
            restoreSound();
          } else {
            this.state = 21;
            restoreSound();
          }
        } else if (tryMove(self, (byte) direction) == 1) {
          if (direction == 1) {
            this.state = 20;
            restoreSound();
          } else {
            this.state = 21;
            restoreSound();
          }
        } else {
          this.state = 15;
          restoreSound();
        }
      } else {
        this.state = 15;
        restoreSound();
      }
    } else {
      this.state = 15;
    }
    restoreSound();
  }

  private boolean findTarget()
  {
    // Picks the nearest enemy unit without flag 0x1000 that is closer than 1000 px; in mission
    // mode only human-controlled enemies count. Sets target and targetDistance for the rest of the
    // planning.
    Game.players[current].targetDistance = 1000;
    boolean foundTarget = false;
    Actor self = (Actor) Game.players[current].units.elementAt(Game.players[current].unitIndex);
    for (int i = 0; i < Game.playerCount; i++) {
      if (Game.players[i].team != Game.players[current].team
        && (Game.missionMode && !Game.players[i].isComputer || !Game.missionMode)) {
        for (int j = 0; j < Game.players[i].units.size(); j++) {
          Actor other;
          int distance;
          if (((other = (Actor) Game.players[i].units.elementAt(j)).flags & 0x1000) != 4096
            && (distance = FixedMath.abs(FixedVector.distance(self.body.position, other.body.position) >> 12))
              < Game.players[current].targetDistance) {
            Game.players[current].targetDistance = distance;
            foundTarget = true;
            Game.players[current].target = other;
          }
        }
      }
    }
    return foundTarget;
  }

  /**
   * Builds a throwaway walker from the unit's pixel position with the value 100 + 50 × aiLevel,
   * sets its facing from direction, and simulates its walk; the stopping x is stored in
   * walkTargetX, and the result is 1 only if that differs from the unit's x in whole pixels.
   */
  private byte tryMove(Actor unit, byte direction)
  {
    Actor walker = new Actor(this.host, this.game, this.game.unitTypes[0], 0, unit.body.position.x >> 12,
      unit.body.position.y >> 12, 100 + 50 * Game.aiLevel, (byte) 0);
    walker.team = unit.team;
    if (direction == 1) {
      unit.flags |= 1;
      walker.flags |= 1;
      walker.setAction(1);
      Game.players[current].walkTargetX = simulateWalk(walker, this.timeStep);
    } else {
      unit.flags &= ~1;
      walker.flags &= ~1;
      walker.setAction(1);
      Game.players[current].walkTargetX = simulateWalk(walker, this.timeStep);
    }
    if (Game.players[current].walkTargetX >> 12 != unit.body.position.x >> 12) {
      return 1;
    }
    return 0;
  }

  // Simulates walking and returns the x position where the walker stops
  public final int simulateWalk(Actor walker, int simulatedTime)
  {
    // Walks at 30 px (122880) against or with facing flag 1, cutting each time slice into
    // sub-steps no longer than Game.stepSize; a slice of 100 with a step size of 30 runs 4
    // sub-steps of 25.
    int px = walker.body.position.x;
    int stuck = 0;
    while ((walker.flags & 0x800) != 2048) {
      int stepTime = simulatedTime;
      if ((walker.flags & 1) == 1) {
        walker.body.velocity.x = -122880;
      } else {
        walker.body.velocity.x = 122880;
      }
      if ((walker.flags & 8) == 8) {
        walker.flags |= 0x800;
        return walker.body.position.x;
      }
      if ((walker.flags & 0x80) != 128) {
        int steps;
        if ((steps = (FixedMath.div(stepTime, Game.stepSize) >> 12) + 1) != 0) {
          stepTime = FixedMath.div(stepTime, steps << 12);
        }
        for (int step = 0; step < steps; step++) {
          walker.body.clearForces();
          if ((walker.flags & 0x40) != 64) {
            walker.body.addForce(EntityManager.gravity);
          }
          // stuck counts sub-steps that started at the same x as the last one; at 20 the walk
          // counts as blocked.
          if (walker.body.position.x == px) {
            stuck++;
          }
          px = walker.body.position.x;
          int py = walker.body.position.y;
          walker.body.move(walker, stepTime);
          // The walk ends on flag 0x80, on falling faster than 80 px, on flag 0x400000, or when
          // blocked. Each case puts back the previous position and sets flag 8, and the next outer
          // pass then returns that x.
          if ((walker.flags & 0x80) == 128) {
            walker.body.position.x = px;
            walker.body.position.y = py;
            walker.flags |= 8;
            break;
          }
          if (walker.body.velocity.y >> 12 > 80) {
            walker.body.position.x = px;
            walker.body.position.y = py;
            walker.flags |= 8;
            break;
          }
          if (walker.body.position.x >> 12 == px >> 12 && walker.body.position.y >> 12 == py >> 12
            && (walker.flags & 0x400000) == 4194304) {
            walker.body.position.x = px;
            walker.body.position.y = py;
            walker.flags |= 8;
            break;
          }
          if ((walker.flags & 0x400000) == 4194304) {
            walker.body.position.x = px;
            walker.body.position.y = py;
            walker.flags |= 8;
            break;
          }
          if (stuck >= 20) {
            walker.body.position.x = px;
            walker.body.position.y = py;
            walker.flags |= 8;
            break;
          }
        }
      }
    }
    return 0;
  }

  // Computer weapon choice: simulates candidate shots and keeps the best one
  private boolean chooseWeapon()
  {
    // Each candidate has a priority (7: 25, 14: 30, 26: 31, 39: 34, 21: 100), and a later slot
    // replaces the current choice only when its priority is at least as high and, for aimed shots,
    // its simulated landing is closer to the target.
    boolean found = false;
    int bestPriority = -1;
    int priority = 0;
    int bestDistance = 1000;
    Actor self = (Actor) Game.players[current].units.elementAt(Game.players[current].unitIndex);
    int power = 0;
    int heading = 0;
    // turnActions 1 means the first shell of spell 26 has already gone, so the code skips the scan
    // and only re-aims spell 26.
    if (turnActions != 1) {
      byte slot = 0;
      while (true) {
        if (slot >= 49) {
          return found;
        }
        // A slot is considered if it has any stock, negative meaning unlimited, and its round lock
        // has passed.
        if ((Game.players[current].spellStock[slot] < 0 || Game.players[current].spellStock[slot] > 0)
          && Game.turnsPlayed / Game.playerCount >= Game.spellInfo[Game.spellIndex((int) slot)][1]) {
          switch (slot) {
          case 7: {
            priority = 25;
            if (bestPriority > 25 || Game.players[current].targetDistance <= 40) {
              break;
            }
            // The sweep starts facing the target: heading -5 when it is to the right, 185 when it
            // is to the left, then moves 5° per step, 32 steps with power from 400 down by 50.
            if (self.body.position.x <= Game.players[current].target.body.position.x) {
              self.flags &= ~1;
              heading = -5;
            } else {
              self.flags |= 1;
              heading = 185;
            }
            Actor probe = new Actor(this.host, this.game, 13, self.body.position.x >> 12,
              (self.body.position.y >> 12) - 12, 0, (byte) 0);
            for (int s = 0; s < 32; s++) {
              if ((self.flags & 1) == 1) {
                heading -= 5;
              } else {
                heading += 5;
              }
              for (power = 400; power > 0; power -= 50) {
                probe.launch(power << 12, heading << 12);
                probe.body.position.x = self.body.position.x;
                probe.body.position.y = self.body.position.y - 49152;
                probe.flags &= ~4;
                probe.flags &= ~8;
                probe.flags &= ~0x80;
                probe.flags &= ~0x800;
                simulateFlight(probe, this.timeStep);
                int distance;
                // A shot counts when it lands within 100 px of the target and more than 100 px
                // from the computer's own unit; the facing is set to match the chosen heading.
                if ((distance = FixedMath.abs(FixedVector.distance(probe.body.position,
                  Game.players[current].target.body.position) >> 12)) < bestDistance && distance < 100
                  && FixedMath.abs(FixedVector.distance(probe.body.position, self.body.position) >> 12) > 100
                  && 25 >= bestPriority) {
                  bestPriority = 25;
                  bestDistance = distance;
                  Game.players[current].aiAngle = heading;
                  Game.players[current].aiPower = power;
                  Game.players[current].aiFuse = 3000;
                  Game.players[current].spell = slot;
                  found = true;
                  if (heading > 90 && heading <= 270) {
                    self.flags |= 1;
                  } else {
                    self.flags &= ~1;
                  }
                  // A landing within 32 px is good enough and ends both sweeps at once.
                  if (bestDistance <= 32) {
                    power = 350;
                    s = 32;
                    break;
                  }
                }
              }
            }
            break;
          }
          case 14: {
            if (slot == 14) {
              priority = 30;
            }
            // Timed throws are skipped when the target is within 40 px; they sweep 16 headings
            // with power steps of 20 and need a landing within 40 px, more than 80 px away from
            // self.
            if (bestPriority > priority || Game.players[current].targetDistance <= 40) {
              break;
            }
            if (self.body.position.x <= Game.players[current].target.body.position.x) {
              self.flags &= ~1;
              heading = -5;
            } else {
              self.flags |= 1;
              heading = 185;
            }
            Actor probe = new Actor(this.host, this.game, 14, self.body.position.x >> 12,
              (self.body.position.y >> 12) - 12, 0, (byte) 0);
            for (int s = 0; s < 16; s++) {
              if ((self.flags & 1) == 1) {
                heading -= 5;
              } else {
                heading += 5;
              }
              for (power = 400; power > 0; power -= 20) {
                probe.launch(power << 12, heading << 12);
                probe.body.position.x = self.body.position.x;
                probe.body.position.y = self.body.position.y - 49152;
                probe.flags &= ~4;
                probe.flags &= ~8;
                probe.flags &= ~0x80;
                probe.flags &= ~0x800;
                int flightTime = simulateFlight(probe, this.timeStep);
                int distance;
                if ((distance = FixedMath.abs(FixedVector.distance(probe.body.position,
                  Game.players[current].target.body.position) >> 12)) < bestDistance && distance <= 40
                  && FixedMath.abs(FixedVector.distance(probe.body.position, self.body.position) >> 12) > 80
                  && priority >= bestPriority) {
                  bestPriority = priority;
                  bestDistance = distance;
                  Game.players[current].aiAngle = heading;
                  Game.players[current].aiPower = power;
                  Game.players[current].aiFuse = flightTime;
                  // The simulated flight time becomes the fuse, clamped to 100..10000 ms.
                  if (Game.players[current].aiFuse < 100) {
                    Game.players[current].aiFuse = 100;
                  }
                  if (Game.players[current].aiFuse > 10000) {
                    Game.players[current].aiFuse = 10000;
                  }
                  // The weapon is then picked at random from slots 14 to 18, with 16 turned into
                  // 15.
                  Game.players[current].spell = (byte) this.game.random(14, 18);
                  if (Game.players[current].spell == 16) {
                    Game.players[current].spell = 15;
                  }
                  found = true;
                  if (bestDistance <= 32) {
                    power = 350;
                    s = 16;
                    break;
                  }
                }
              }
            }
            break;
          }
          // Within 20 px the close-range slot 21 wins outright at priority 100, with no
          // simulation.
          case 21:
            priority = 100;
            if (bestPriority > 100 || Game.players[current].targetDistance > 20) {
              break;
            }
            if (self.body.position.x <= Game.players[current].target.body.position.x) {
              self.flags &= ~1;
            } else {
              self.flags |= 1;
            }
            bestPriority = 100;
            Game.players[current].aiAngle = 0;
            Game.players[current].aiPower = power;
            Game.players[current].aiFuse = 3000;
            Game.players[current].spell = slot;
            found = true;
            break;
          // Spell 26 aims straight at a point 10 px (40960) below the target at power 200 and only
          // needs the landing to be more than 40 px from self.
          case 26: {
            shellsStarted = true;
            priority = 31;
            if (bestPriority > 31) {
              break;
            }
            Actor probe = new Actor(this.host, this.game, 1, self.body.position.x >> 12,
              (self.body.position.y >> 12) - 12, 0, (byte) 0);
            FixedVector aim = new FixedVector(Game.players[current].target.body.position.x,
              Game.players[current].target.body.position.y + 40960);
            heading = probe.body.position.angleTo(aim) >> 12;
            power = 200;
            probe.launch(200 << 12, heading << 12);
            simulateFlight(probe, this.timeStep);
            int distance;
            if ((distance = FixedMath.abs(FixedVector.distance(probe.body.position,
              Game.players[current].target.body.position) >> 12)) < bestDistance
              && FixedMath.abs(FixedVector.distance(probe.body.position, self.body.position) >> 12) > 40
              && 31 >= bestPriority) {
              bestPriority = 31;
              bestDistance = distance;
              Game.players[current].aiAngle = heading;
              Game.players[current].aiPower = 200;
              Game.players[current].aiFuse = 0;
              Game.players[current].spell = slot;
              found = true;
              if (heading > 90 && heading <= 270) {
                self.flags |= 1;
                break;
              }
              self.flags &= ~1;
            }
            break;
          }
          case 39: {
            // Slot 39's probe is not launched, only simulated from 12 px beside the unit toward
            // the target; the chosen weapon is picked at random from slots 38 to 40.
            if (slot == 39) {
              priority = 34;
            }
            if (bestPriority > priority) {
              break;
            }
            Actor probe;
            if (self.body.position.x <= Game.players[current].target.body.position.x) {
              self.flags &= ~1;
              probe = new Actor(this.host, this.game, 19, (self.body.position.x >> 12) + 12,
                (self.body.position.y >> 12) - 12, 0, (byte) 0);
            } else {
              self.flags |= 1;
              probe = new Actor(this.host, this.game, 19, (self.body.position.x >> 12) - 12,
                (self.body.position.y >> 12) - 12, 0, (byte) 0);
            }
            simulateFlight(probe, this.timeStep);
            int distance;
            if ((distance = FixedMath.abs(FixedVector.distance(probe.body.position,
              Game.players[current].target.body.position) >> 12)) < bestDistance
              && FixedMath.abs(FixedVector.distance(probe.body.position, self.body.position) >> 12) > 80
              && priority >= bestPriority) {
              bestPriority = priority;
              bestDistance = distance;
              Game.players[current].aiAngle = heading;
              Game.players[current].aiPower = power;
              Game.players[current].aiFuse = 5000;
              Game.players[current].spell = (byte) this.game.random(38, 40);
              found = true;
            }
            break;
          }
          default:
            break;
          }
        }
        slot++;
      }
    }
    // Second shell of spell 26: aimed at the same point below the target as in the scan; found is
    // true either way, so the computer always fires it.
    shellsStarted = true;
    Actor probe = new Actor(this.host, this.game, 1, self.body.position.x >> 12, (self.body.position.y >> 12) - 12, 0,
      (byte) 0);
    FixedVector aim = new FixedVector(Game.players[current].target.body.position.x,
      Game.players[current].target.body.position.y + 40960);
    int targetAngle = probe.body.position.angleTo(aim) >> 12;
    probe.launch(200 << 12, targetAngle << 12);
    simulateFlight(probe, this.timeStep);
    if (FixedMath.abs(FixedVector.distance(probe.body.position, self.body.position) >> 12) > 40) {
      Game.players[current].aiAngle = targetAngle;
      Game.players[current].aiPower = 200;
      Game.players[current].aiFuse = 0;
      Game.players[current].spell = 26;
      found = true;
      if (targetAngle > 90 && targetAngle <= 270) {
        self.flags |= 1;
      } else {
        self.flags &= ~1;
      }
    } else {
      found = true;
    }
    return found;
  }

  // Walking direction for the computer while it waits for its shot
  private int computerWalkDirection()
  {
    return 0;
  }

  /**
   * State 33 uses this to send the computer back through the thinking bubble to plan its second
   * shell.
   */
  private void planSecondShell()
  {
    beginComputerTurn();
  }

  /**
   * Runs the computer's turn states: walking (20, 21), aim steps (26, 27), converting the planned
   * angle (29), firing (30), and waiting while shots fly (31, 32).
   */
  public final void stepState()
  {
    switch (this.state) {
    case 19:
      return;
    case 20:
      // Flag 0x400000 stops the walk early; the unit is snapped to 8 px (32768) beside walkTargetX
      // and the turn ends in state 15.
      if ((Game.players[current].unit.flags & 0x400000) == 4194304) {
        Game.players[current].unit.setAction(0);
        Game.players[current].unit.body.position.x = Game.players[current].walkTargetX + 32768;
        Game.players[current].unit.body.velocity.x = 0;
        Game.players[current].unit.body.velocity.y = 0;
        this.state = 15;
        return;
      }
      // Walks with facing flag 1 while more than 8 px to the right of the target x; a unit off the
      // ground just waits until it lands.
      if (Game.players[current].unit.body.position.x > Game.players[current].walkTargetX + 32768) {
        if ((Game.players[current].unit.flags & 2) == 2) {
          Game.players[current].unit.flags |= 1;
          Game.players[current].unit.setAction(1);
          return;
        }
        break;
      }
      Game.players[current].unit.setAction(0);
      Game.players[current].unit.body.position.x = Game.players[current].walkTargetX + 32768;
      Game.players[current].unit.body.velocity.x = 0;
      Game.players[current].unit.body.velocity.y = 0;
      this.state = 15;
      return;
    case 21:
      if ((Game.players[current].unit.flags & 0x400000) == 4194304) {
        Game.players[current].unit.setAction(0);
        Game.players[current].unit.body.position.x = Game.players[current].walkTargetX - 32768;
        Game.players[current].unit.body.velocity.x = 0;
        Game.players[current].unit.body.velocity.y = 0;
        this.state = 15;
        return;
      }
      if (Game.players[current].unit.body.position.x < Game.players[current].walkTargetX - 32768) {
        if ((Game.players[current].unit.flags & 2) == 2) {
          Game.players[current].unit.flags &= ~1;
          Game.players[current].unit.setAction(1);
          return;
        }
        break;
      }
      Game.players[current].unit.setAction(0);
      Game.players[current].unit.body.position.x = Game.players[current].walkTargetX - 32768;
      Game.players[current].unit.body.velocity.x = 0;
      Game.players[current].unit.body.velocity.y = 0;
      this.state = 15;
      return;
    case 22:
    case 23:
    case 24:
    case 25:
      return;
    case 26:
      aimAngle += 3;
      switch (Game.players[current].spell) {
      case 4:
        if (aimAngle > 90) {
          aimAngle = 90;
          return;
        }
        break;
      case 13:
        if (aimAngle > 45) {
          aimAngle = 45;
          return;
        }
        break;
      case 24:
        return;
      case 44:
        aimAngle = 0;
        return;
      default:
        if (aimAngle > 90) {
          aimAngle = 90;
          return;
        }
        break;
      }
      break;
    case 27:
      aimAngle -= 3;
      switch (Game.players[current].spell) {
      case 4:
        if (aimAngle < 0) {
          aimAngle = 0;
          return;
        }
        break;
      case 13:
        if (aimAngle < -45) {
          aimAngle = -45;
          return;
        }
        break;
      case 24:
        return;
      case 44:
        aimAngle = 0;
        return;
      default:
        if (aimAngle < -90) {
          aimAngle = -90;
          return;
        }
        break;
      }
      break;
    case 28:
      return;
    case 29:
      // The planned heading is folded into aimAngle so the HUD and crosshair code see it; only the
      // listed spells go on to fire, the others stay in 29.
      aimAngle = normalizeAngle(Game.players[current].aiAngle);
      switch (Game.players[current].spell) {
      case 2:
      case 7:
      case 14:
      case 15:
      case 17:
      case 18:
      case 19:
      case 21:
      case 26:
      case 38:
      case 39:
      case 40:
        this.state = 30;
        break;
      default:
        break;
      }
      this.stateTimer = 0;
      return;
    case 30:
      switch (Game.players[current].spell) {
      case 2:
        // Spell 2 waits for the unit to reach action 13, like the human teleport in handleHeldKey.
        if (Game.players[current].unit.action == 13) {
          this.state = 32;
          settleTicks = 0;
          settling = true;
          turnActions++;
        }
        break;
      case 7:
        firePlannedShot(13);
        break;
      case 14:
        firePlannedShot(14);
        break;
      case 15:
        firePlannedShot(16);
        break;
      case 17:
      case 19:
        firePlannedShot(18);
        break;
      case 18:
        firePlannedShot(15);
        break;
      case 21:
        fireCloseRange(21);
        break;
      case 26:
        firePlannedShot(1);
        break;
      case 38: {
        // Spells 38 to 40 are not aimed: the shot simply appears 12 px to the target's side.
        Actor shot;
        if (Game.players[current].unit.body.position.x <= Game.players[current].target.body.position.x) {
          shot = new Actor(this.host, this.game, 28, (Game.players[current].unit.body.position.x >> 12) + 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        } else {
          shot = new Actor(this.host, this.game, 28, (Game.players[current].unit.body.position.x >> 12) - 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        }
        this.entities.add(shot);
        actor = this.entities.lastAdded();
        this.state = 31;
        turnActions++;
        break;
      }
      case 39: {
        Actor shot;
        if (Game.players[current].unit.body.position.x <= Game.players[current].target.body.position.x) {
          shot = new Actor(this.host, this.game, 19, (Game.players[current].unit.body.position.x >> 12) + 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        } else {
          shot = new Actor(this.host, this.game, 19, (Game.players[current].unit.body.position.x >> 12) - 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        }
        this.entities.add(shot);
        actor = this.entities.lastAdded();
        this.state = 31;
        turnActions++;
        break;
      }
      case 40: {
        Actor shot;
        if (Game.players[current].unit.body.position.x <= Game.players[current].target.body.position.x) {
          shot = new Actor(this.host, this.game, 12, (Game.players[current].unit.body.position.x >> 12) + 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        } else {
          shot = new Actor(this.host, this.game, 12, (Game.players[current].unit.body.position.x >> 12) - 12,
            (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
        }
        this.entities.add(shot);
        actor = this.entities.lastAdded();
        this.state = 31;
        turnActions++;
        break;
      }
      default:
        break;
      }
      return;
    case 31:
      // Reached through the step calls while the computer's shot flies.
      if (!hasPendingDamage() && !checkMatchOver()) {
        switch (Game.players[current].spell) {
        case 7:
        case 14:
        case 15:
        case 17:
        case 18:
        case 19:
        case 26:
        case 38:
        case 39:
        case 40: {
          int direction;
          if ((direction = computerWalkDirection()) == -1 && (Game.players[current].unit.flags & 2) == 2) {
            actor = Game.players[current].unit;
            Game.players[current].unit.flags |= 1;
            Game.players[current].unit.setAction(1);
          }
          if (direction == 1 && (Game.players[current].unit.flags & 2) == 2) {
            actor = Game.players[current].unit;
            Game.players[current].unit.flags &= ~1;
            Game.players[current].unit.setAction(1);
          }
          break;
        }
        default:
          break;
        }
        return;
      }
      break;
    case 32:
      if (!hasPendingDamage() && !checkMatchOver()) {
        switch (Game.players[current].spell) {
        case 7:
        case 14:
        case 15:
        case 17:
        case 18:
        case 19:
        case 26:
        case 38:
        case 39:
        case 40: {
          int direction;
          if ((direction = computerWalkDirection()) == -1 && (Game.players[current].unit.flags & 2) == 2) {
            actor = Game.players[current].unit;
            Game.players[current].unit.flags |= 1;
            Game.players[current].unit.setAction(1);
          }
          if (direction == 1 && (Game.players[current].unit.flags & 2) == 2) {
            actor = Game.players[current].unit;
            Game.players[current].unit.flags &= ~1;
            Game.players[current].unit.setAction(1);
          }
          break;
        }
        default:
          break;
        }
        return;
      }
      break;
    case 33:
      planSecondShell();
      break;
    default:
      break;
    }
  }

  // Simulates a projectile flight; returns the flight time in milliseconds
  public final int simulateFlight(Actor probe, int initialTime)
  {
    int iterations = 0;
    if (probe == null) {
      return 3000;
    }
    int currentTime = initialTime;
    while ((probe.flags & 0x800) != 2048) {
      int stepTime = currentTime;
      if ((probe.flags & 8) == 8) {
        probe.flags |= 0x800;
        return (FixedMath.mul(currentTime, iterations << 12) >> 12) * 1000;
      }
      if ((probe.flags & 0x80) != 128) {
        int steps;
        if ((steps = (FixedMath.div(stepTime, Game.stepSize) >> 12) + 1) != 0) {
          stepTime = FixedMath.div(stepTime, steps << 12);
        }
        for (int step = 0; step < steps; step++) {
          probe.body.clearForces();
          if ((probe.flags & 0x40) != 64) {
            probe.body.addForce(EntityManager.gravity);
          }
          if ((probe.flags & 0x20) != 32) {
            probe.body.addForce(EntityManager.wind);
          }
          if ((probe.flags & 0x40000) == 262144) {
            FixedVector force = new FixedVector();
            force.x = (targetX << 12) - probe.body.position.x << 2;
            force.y = (targetY << 12) - probe.body.position.y << 2;
            probe.body.addForce(force);
          }
          switch (probe.type) {
          case 1:
          case 12:
          case 13:
          case 19:
            probe.body.integrate(probe, stepTime);
            if ((probe.flags & 0x80) != 128 && (probe.flags & 4) != 4) {
              break;
            }
            probe.flags |= 8;
            break;
          case 14:
          case 16:
            probe.body.integrate(probe, stepTime);
            if ((probe.flags & 0x80) == 128) {
              probe.flags |= 8;
            }
            break;
          default:
            break;
          }
        }
        if (++iterations > 200) {
          return 3000;
        }
      }
    }
    return 3000;
  }

  /**
   * The computer's close-range spell 21 only needs action 15 on the unit; it then waits in state
   * 31 like a shot.
   */
  private void fireCloseRange(int type)
  {
    Game.players[current].unit.setAction(15);
    this.state = 31;
    turnActions++;
  }

  /**
   * Fires the computer's planned shot: spawned 12 px above the unit with the stored aiPower,
   * aiAngle and aiFuse, then followed by the camera in state 31.
   */
  private void firePlannedShot(int type) {
    Actor shot;
    actor = shot = new Actor(this.host, this.game, type, Game.players[current].unit.body.position.x >> 12,
      (Game.players[current].unit.body.position.y >> 12) - 12, 0, (byte) 0);
    shot.launch(Game.players[current].aiPower << 12, Game.players[current].aiAngle << 12);
    shot.fuse = Game.players[current].aiFuse;
    this.entities.add(shot);
    this.state = 31;
    turnActions++;
  }
}
