/*
 * Runs one battle: prepareMatch builds the level over repeated calls, then each frame paintFrame
 * steps a numbered turnState machine, paints the world and HUD, and ends with updateTimers on a
 * 100 ms tick. Single key presses arrive in handleKey, held keys arrive through lastKeyAction in
 * updateTurnState, and computer turns run in updateComputerTurn after planAiMove and chooseAiWeapon
 * simulate walks and shots. Almost all turn data is static and shared with GameData, UnitHandler and
 * LandscapeMap, and the active team is always GameData.players[activeIndex]. A turn runs aim, fire
 * and wait, then state 15 commits damage, and state 1 or checkRoundEnd picks the next team or
 * ends the round.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
	/**
	 * Supplies screen size, lastFrameTime, the outer state number and pause handling. It is set
	 * once in the constructor and never replaced.
	 */
	private MainGameCanvas owner;
	/**
	 * Shared services used throughout: terrain, effects, sound, text painting and random numbers.
	 */
	private GameData session;
	/**
	 * Wall-clock stamp of the last 100 ms tick in updateTimers. The constructor and prepareMatch
	 * reset it, so the first tick after loading waits a full interval.
	 */
	public long lastTickTime;
	/**
	 * Milliseconds added from owner.lastFrameTime while a shot resolves. paintFrame compares it
	 * with 3000 or 5000, and updateTurnState state 5 and updateComputerTurn state 29 zero it.
	 */
	public int elapsedTime;
	/**
	 * Held direction or fire code that updateTurnState and moveFreeCamera read on every update.
	 * prepareMatch stores -99 so that state 16 can tell that no key has arrived yet.
	 */
	public static int lastKeyAction;
	private static Font font;
	/**
	 * Signed elevation in degrees. It is kept within -90..90 for most weapons, and currentAimAngle
	 * turns it into 0..359, mirrored for a unit facing left.
	 */
	public static int aimAngle;
	/**
	 * Makes the charge sound in spawnThrownActor play only once per shot. paintFrame state 7
	 * clears it again.
	 */
	private static byte effectPlayed = 0;
	/**
	 * Counts 100 ms ticks. Every tenth tick drives the once-per-second turn and match clocks.
	 */
	private static int frameCounter;
	/**
	 * Index into GameData.players of the team whose turn it is. It stays 0 for the first match
	 * because firstTurn stops prepareMatch from advancing it.
	 */
	public static int activeIndex;
	/**
	 * Unit the camera follows and several states act on. It may be a unit that is not held in
	 * actors, such as the target cursor made in handleKey, which paintFrame state 14 updates and
	 * draws by hand.
	 */
	public static Unit focusActor;
	/**
	 * Camera point in world pixels. It tracks focusActor unless freeLook is set; moveFreeCamera then
	 * steers it within 0..768 by 0..512.
	 */
	public static int cursorX;
	public static int cursorY;
	/**
	 * Previous camera point, restored when focusActor reports a position of exactly 0,0.
	 */
	public static int prevCursorX;
	public static int prevCursorY;
	/**
	 * Highlighted cell of the 7 by 7 weapon grid, 0..48. The cell's row is slot/7 and its column
	 * is slot%7.
	 */
	private static byte selectedSlot;
	// free camera mode
	public static boolean freeLook;
	/** Set by Unit and UnitHandler after each explosion; nothing reads it. */
	public static boolean spawnRequested;
	/**
	 * Once set, free look (pendingKey 49 and moveFreeCamera) is refused for the rest of the turn.
	 * beginNextTurn, resetTurn and prepareMatch clear it.
	 */
	public static boolean actionDone;
	/**
	 * While false and the terrain has a backdrop, the backdrop is painted every frame.
	 */
	private static boolean backgroundDrawn;
	/**
	 * True from construction until the first human turn starts. It makes paintFrame state 1 use
	 * activeIndex as it is instead of advancing, and it keeps prepareMatch from rotating the
	 * starting team.
	 */
	private static boolean firstTurn;
	/**
	 * Together with animating, forms a 3 second wait: updateTimers counts 100 ms ticks and clears
	 * animating at 30. At tick 10 it may also drop a crate.
	 */
	public static int idleTicks;
	public static boolean animating;
	/**
	 * Shots fired this turn. Several weapons allow a second, third or fifth action by comparing
	 * against it, and chooseAiWeapon switches to its direct-aim plan when it equals 1.
	 */
	public static byte shotCount;
	/**
	 * Simulation step passed to effects, actors and both simulators. prepareMatch sets it to 0.
	 */
	public int timeStep;
	/**
	 * Whole seconds left in the turn. updateTimers counts it down once per second during the
	 * player's active states; the HUD shows it, and stage mode stores it as the score.
	 */
	private static int turnTimeLeft;
	/**
	 * Set when turnTimeLeft reaches 0. paintHud then forces state 15 on every paint until a new
	 * turn clears the flag.
	 */
	private static boolean timeOut;
	/**
	 * Stays open for 7 ticks after a first key-13 press, so that a second press can add the
	 * follow-up impulse and unit state 14.
	 */
	private static boolean modifierActive;
	private static byte modifierTicks;
	/**
	 * Armed by a first key-12 press. A second press within 3 ticks applies one impulse; otherwise
	 * updateTimers applies a different one and disarms the flag.
	 */
	private static boolean chargeActive;
	private static byte chargeTicks;
	/**
	 * Shot power from 0 to 400. It rises by 10 per update while fire is held in state 6, and
	 * paintAimArc resets it to 0 whenever the state is not 6.
	 */
	private static int powerLevel;
	/**
	 * Frame of the computer-thinking icon, 0..3, advanced each tick in state 17. Reaching 3 moves
	 * the turn on to planning.
	 */
	public static int spriteFrame;
	/**
	 * True while a human turn waits in state 16 for its first key. During that time the HUD shows
	 * -- instead of the turn timer.
	 */
	private static boolean pendingReveal;
	/**
	 * Upper-cased banner drawn at the top of the screen. updateTimers clears it when bannerTimer
	 * runs out.
	 */
	private static String bannerText;
	private static byte bannerTimer;
	/**
	 * Chosen with keys 12 and 13 on the target cursor for weapons 28 to 34. Weapon 28 reads it to
	 * pick its entry side and then resets it.
	 */
	public static boolean strikeFromRight;
	/**
	 * World-pixel point taken from the target cursor. It is drawn as the marker while targetMode
	 * is set, and simulateTrajectory uses it as the homing point.
	 */
	public static int targetX;
	public static int targetY;
	public static boolean targetMode;
	/**
	 * World that holds every simulated unit. Stage 0 of prepareMatch rebuilds it.
	 */
	public UnitHandler actors;
	/**
	 * Current step of the turn machine. paintFrame, handleKey, updateTurnState and updateComputerTurn
	 * all read it and move it.
	 */
	public byte turnState;
	/**
	 * How the round ended, set together with state 10. The values 1, 2 and 3 select the branch in
	 * paintFrame state 10 and the text in paintRoundResult; it is 0 while play goes on.
	 */
	public byte endMode;
	/**
	 * Start time of the floating number that drawDamageText is showing. 0 means the next unit's
	 * display has not begun.
	 */
	private long damageTextStart;
	/**
	 * Fuse time in ms for weapons 14 and 15. cycleFuseTime cycles it through 1000..5000, and
	 * each new turn resets it to 3000.
	 */
	private static int countdown;
	/**
	 * Largest side's starting health total, used to scale every team bar. prepareMatch only ever
	 * raises it; the constructor clears it.
	 */
	private static int maxTeamTotal;
	/**
	 * Frame time gathered for weapon 26. A shot leaves once it passes 1000 ms.
	 */
	private static int pendingShotTimer;
	/**
	 * Set together with shakeDuration by setShake. updateCamera jitters the camera until the
	 * duration has passed, then clears shakeDuration.
	 */
	private static long shakeStart;
	private static int shakeDuration;
	/**
	 * Seconds left in a versus match. Reaching 0 in state 15 starts sudden death; outside versus
	 * it is refilled every second instead.
	 */
	public static int matchTimeLeft;
	/**
	 * Set once sudden death has begun, so that state 15 then waits on the terrain transition
	 * before the next turn.
	 */
	public static boolean matchEnding;
	/**
	 * One row of {health total, side index} for each side with nonzero health. prepareMatch builds
	 * it, adjustTeamScore changes it, and paintHud sorts a copy for the bars.
	 */
	public int[][] teamScores;

	/**
	 * Candidate ids for the ordinary crate drop in dropRandomCrate, chosen by weight in
	 * pickWeightedId.
	 */
	private static final byte[] weaponIds = new byte[] { 7, 8, 9, 10, 11, 12,
			14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
			31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41 };

	/**
	 * Candidate ids for the rarer drop. An id listed twice gets two weight slices in
	 * pickWeightedId.
	 */
	private static final byte[] rareDropIds = new byte[] { 0, 1, 2, 3, 4, 2,
			44, 0 };

	/**
	 * Resets the static turn fields that would otherwise carry over from an earlier battle.
	 * Setting LandscapeMap.stage to 0 makes the next prepareMatch load from scratch.
	 */
	public BattleScreen(MainGameCanvas canvas, GameData gameData) {
		owner = canvas;
		session = gameData;
		countdown = 3000;
		maxTeamTotal = 0;
		activeIndex = 0;
		firstTurn = true;
		damageTextStart = 0L;
		elapsedTime = 0;
		pendingShotTimer = 0;
		LandscapeMap.stage = 0;
		// prepareMatch overwrites this with matchLengthSeconds() before play starts.
		matchTimeLeft = 1800;
		lastTickTime = System.currentTimeMillis();
	}

	public final void initFonts() {
		// Only this bold monospace font is kept; paintWorld sets it on the Graphics every frame.
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Paints the pause screen.
	 *
	 * @param g
	 */
	private void paintOverlay(Graphics g) {
		// Keeps the scroll current while paused, so the frozen scene under the overlay lines up
		// with the last frame.
		updateCamera();

		// With no backdrop the plain fill is used; with one, the backdrop is painted unless
		// backgroundDrawn is set.
		if (!session.terrain.skipDraw) {
			paintBackground(g);
		}

		if (!backgroundDrawn && session.terrain.skipDraw) {
			session.terrain.paint(g);
		}
		// Tiles the stipple mask every 14 pixels over the whole screen, dimming the scene under
		// the menu text.
		for (int i = 0; i < owner.screenWidth; i += 14) {
			for (int j = 0; j < owner.screenHeight; j += 14) {
				GameData.stippledMask.drawFrame(g, 0, i, j);
			}
		}
		// The first key-10 press while paused sets confirmQuit. The overlay then swaps the pause
		// strings 119, 120 and 8 for the confirm strings 124, 5 and 6, matching what handleKey
		// does with keys 10 and 11.
		if (!MainGameCanvas.confirmQuit) {
			session.drawLabel(g, owner.screenWidth >> 1, owner.screenHeight >> 1,
					GameData.stringTable[119], 0xFFFFFF, true);
			// Right-aligns the soft-key label: x is the screen width minus the text width minus 5.
			session.drawLabel(g, owner.screenWidth
					- GameData.smallFontSolid.measureText(GameData.stringTable[120])
					- 5, owner.screenHeight - 14,
					GameData.stringTable[120], 0xFFFFFF, false);
			session.drawLabel(g, 4, owner.screenHeight - 14,
					GameData.stringTable[8].toUpperCase(), 0xFFFFFF, false);
			return;
		}
		session.drawLabel(g, owner.screenWidth >> 1, owner.screenHeight >> 1,
				GameData.stringTable[124], 0xFFFFFF, true);
		session.drawLabel(g, owner.screenWidth
				- GameData.smallFontSolid.measureText(GameData.stringTable[5])
				- 5, owner.screenHeight - 14, GameData.stringTable[5],
				0xFFFFFF, false);
		session.drawLabel(g, 2, owner.screenHeight - 14,
				GameData.stringTable[6], 0xFFFFFF, false);
	}

	/**
	 *
	 * @param g
	 */
	public final void paintFrame(Graphics g) {
		// Any exception while painting or stepping a state is swallowed, so updateTimers below
		// still runs and the next frame tries again.
		try {
			if (!MainGameCanvas.paused) {
				// Almost every state paints the world first. paintWorld also steps the physics and
				// may itself move the state to 8 or 32.
				switch (turnState) {
				case 1:
					// The next turn starts only once every object has settled and the 3 second
					// animating wait has run out. If objects are still busy, the wait is started
					// here.
					if (actors.allObjectsFinished() && !animating) {
						// On the very first turn, the activeIndex left by prepareMatch is used as
						// it is. Later turns go through beginNextTurn, or through resetTurn in
						// stage mode.
						if (firstTurn) {
							if (GameData.players[activeIndex].isComputer) {
								beginAiTurn();
								firstTurn = false;
							} else {
								pendingReveal = true;
								turnState = 16;
								firstTurn = false;
							}
						} else if (!GameData.partyMode) {
							beginNextTurn();
						} else {
							resetTurn();
						}

						if (!GameData.partyMode) {
							showBanner(GameData.players[activeIndex].teamName,
									(byte) 3);
						}
						// Keeps the team's last weapon highlighted in the grid while it still has
						// a positive ammo count; otherwise the grid opens on
						// GameData.lastSelection.
						if (GameData.players[activeIndex].ammo[GameData.players[activeIndex].selectedWeapon] > 0) {
							selectedSlot = GameData.players[activeIndex].selectedWeapon;
						} else {
							selectedSlot = GameData.lastSelection;
						}

						aimAngle = 0;
						focusActor = GameData.players[activeIndex].activeUnit;
						// The fuse for weapons 14 and 15 returns to 3000 ms at the start of each
						// turn.
						countdown = 3000;
					} else if (!animating) {
						idleTicks = 0;
						animating = true;
					}

					paintWorld(g);
					paintHud(g, 0);
					break;
				case 2:
					paintWorld(g);
					paintCrosshair(g);
					paintHud(g, 1);
					break;
				case 3:
					paintWorld(g);
					paintWeaponGrid(g);
					break;
				// These states only need the world and HUD here. Their logic runs in
				// updateTurnState, updateComputerTurn or the transitions in paintWorld.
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
					paintWorld(g);
					paintHud(g, 1);
					break;
				case 6:
					paintWorld(g);
					paintHud(g, 1);
					break;
				// Shot in flight. Clearing effectPlayed lets the charge sound play again on the
				// next shot.
				case 7:
					effectPlayed = 0;

					paintWorld(g);
					elapsedTime += owner.lastFrameTime;

					// Waits up to 3000 ms of frame time, or until focusActor sets flag 8, before
					// moving to state 8. specialActive skips straight to state 8.
					if (elapsedTime <= 3000 && !GameData.specialActive) {
						if ((focusActor.flags & 8) == 8) {
							turnState = 8;
							idleTicks = 0;
							animating = true;
						}
						paintHud(g, 1);
						break;
					}
					turnState = 8;
					break;
				// Acts once the animating wait has ended. Pending healthChange on the active unit sends
				// the turn to state 15; otherwise the weapon decides whether its effect has
				// finished.
				case 8:
					paintWorld(g);

					if (!animating) {
						if (hasPendingDamage()) {
							if (GameData.players[activeIndex].selectedWeapon == 40) {
								GameData.players[activeIndex].finishAction();
							}

							turnState = 15;
						} else {
							switch (GameData.players[activeIndex].selectedWeapon) {
							case 0:
							case 1:
								break;
							// These weapons leave effects running, so the turn ends after more
							// accumulated frame time: 3000 ms, or 5000 for weapon 19. elapsedTime
							// carries over from state 7, so the wait counts from the start of the
							// flight.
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
								elapsedTime += owner.lastFrameTime;
								if (GameData.players[activeIndex].selectedWeapon == 19) {
									if (elapsedTime > 5000) {
										GameData.players[activeIndex].finishAction();
										turnState = 15;
									}
									break;
								}
								if (elapsedTime > 3000) {
									GameData.players[activeIndex].finishAction();
									turnState = 15;
								}
								break;
							// Weapon 26 fires twice. After the first shot's damage has been shown,
							// state 9 lets the player aim again; the second shot ends the turn.
							case 26:
								if (shotCount < 2) {
									if (drawDamageText(g)) {
										turnState = 9;
										focusActor = GameData.players[activeIndex].activeUnit;
									}
									break;
								}
								GameData.players[activeIndex].finishAction();
								turnState = 15;
								break;
							case 40:
								elapsedTime += owner.lastFrameTime;
								if (elapsedTime > 3000) {
									GameData.players[activeIndex].finishAction();
									turnState = 15;
								}
								break;
							// Weapon 45 allows up to five placements. Each time the damage display
							// finishes, a fresh type 5 cursor is made at the shooter and state 14
							// resumes; ammo is taken once, after the fifth.
							case 45:
								if (shotCount < 5) {
									if (drawDamageText(g)) {
										turnState = 14;
										focusActor = new Unit(owner, session, 5,
												GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
												GameData.players[activeIndex].activeUnit.body.position.posY >> 12,
												0, (byte) 0);
									}
									break;
								}
								GameData.players[activeIndex].finishAction();
								GameData.players[activeIndex].resetWeapon();
								turnState = 15;
								break;
							default:
								GameData.players[activeIndex].finishAction();
								turnState = 15;
								break;
							}
						}

						switch (GameData.players[activeIndex].selectedWeapon) {
						case 2:
						case 43:
							GameData.players[activeIndex].resetWeapon();
							break;
						default:
							break;
						}

						// Round-end check after the weapon branch. checkRoundEnd may also sweep
						// dead units, or may already have set state 10 itself.
						if (checkRoundEnd()) {
							turnState = 10;
						}
					}

					paintHud(g, 1);
					break;
				case 9:
					paintWorld(g);
					paintCrosshair(g);
					paintHud(g, 1);
					break;
				// Round over. When Game.gameSelect is "demo" the owner leaves through state 14;
				// otherwise endMode decides whether surviving units are posed before the result
				// screen.
				case 10:
					if (MainGameCanvas.gameSelect.equals("demo")) {
						owner.state = 14;
						break;
					}
					switch (endMode) {
					case 1:
						turnState = 11;
						break;
					case 2:
						// For endMode 2, every alive unit is stopped, and its team becomes active,
						// so activeUnit and focusActor end on the last survivor found. Versus
						// poses everyone with state 99 and flag 1. Tutorial poses the player's
						// team, and both tutorial and campaign pose the other teams only when
						// player 0 has no units left.
						for (int i = 0; i < GameData.teamCount; i++) {
							for (int j = 0; j < GameData.players[i].units.size(); j++) {
								if ((GameData.players[i].aliveMask & (1 << j)) == (1 << j)) {
									Unit actor;
									focusActor = actor = (Unit) GameData.players[i].units
											.elementAt(j);
									actor.body.velocity.posX = 0;

									if (!GameData.tutorialMode
											&& !GameData.campaignMode) {
										actor.setState(99);
										actor.flags |= 1;
									} else if (i >= 1
											&& GameData.players[0].unitsLeft <= 0) {
										actor.setState(99);
										actor.flags |= 1;
									} else if (i == 0 && !GameData.campaignMode) {
										actor.setState(99);
										actor.flags |= 1;
									}
									if (activeIndex != i) {
										activeIndex = i;
										GameData.players[i].activeUnit = (Unit) GameData.players[i].units
												.elementAt(j);
									}
								}
							}
						}
						turnState = 11;
						break;
					case 3:
						turnState = 11;
						break;
					default:
						break;
					}
					paintWorld(g);
					// Frees the camera from focusActor on the result screen and shows the freelook
					// icon.
					freeLook = true;
					break;
				case 11:
					paintWorld(g);
					paintRoundResult(g);
					break;
				// The target cursor is not in actors, so this state computes its screen position
				// from the terrain scroll, updates it and draws it here.
				case 14:
					paintWorld(g);

					focusActor.screenX = (focusActor.body.position.posX >> 12)
							- focusActor.offsetX - session.terrain.getScrollX();
					focusActor.screenY = (focusActor.body.position.posY >> 12)
							- focusActor.offsetY - session.terrain.getScrollY();

					focusActor.update(null);
					focusActor.draw(g, owner.screenWidth, owner.screenHeight);

					paintHud(g, 1);
					break;
				// End of turn. Once all objects have settled, drawDamageText shows and commits
				// each unit's pending healthChange, and the turn moves on only when it reports nothing
				// left.
				case 15:
					paintWorld(g);
					paintHud(g, 0);

					if (actors.allObjectsFinished()) {
						if (drawDamageText(g)) {
							// When Game.gameSelect is "demo", the match stops once matchTimeLeft
							// falls to 1680, for example after 120 counted seconds of an 1800
							// second match.
							if (MainGameCanvas.gameSelect.equals("demo")
									&& matchTimeLeft <= 1680) {
								owner.state = 14;
								break;
							}

							if (!matchEnding) {
								// Sudden death starts only once, guarded by matchEnding. This pass
								// returns without moving on, so the new healthChange is displayed before
								// the next turn.
								if (matchTimeLeft <= 0) {
									matchEnding = true;

									// sudden death: every unit drops to one point
									for (int i = 0; i < GameData.teamCount; i++) {
										for (int j = 0; j < GameData.players[i].units
												.size(); j++) {
											Unit actor;
											if ((GameData.players[i].aliveMask & (1 << j)) == (1 << j)
													&& (actor = (Unit) GameData.players[i].units
															.elementAt(j)).value > 1) {
												// For example, value 75 gets healthChange -74, and
												// drawDamageText later adds it to leave exactly 1.
												// Units already at 1 are skipped.
												actor.healthChange = -(actor.value - 1);
											}
										}
									}

									if (GameData.soundEnabled) {
										session.intro.playAlert(12);
									}
									showBanner(GameData.stringTable[107], (byte) 5);
									break;
								}
								targetMode = false;
								turnState = 1;
								break;
							}
							// During sudden death the next turn waits until the terrain transition
							// reports that it is done.
							if (session.terrain.updateTransition()) {
								targetMode = false;
								turnState = 1;
							}
						}
						break;
					}
					// While objects are still moving, the player may pan the camera, and the 3
					// second wait is started.
					moveFreeCamera();
					if (!animating) {
						idleTicks = 0;
						animating = true;
					}
					break;
				// Computer thinking icon. updateTimers advances spriteFrame, and frame 3 starts
				// planning.
				case 17:
					paintWorld(g);
					paintHud(g, 0);
					if (spriteFrame == 3) {
						startAiPlanning();
					}
					break;
				// planAiMove runs once and moves on to a firing, walking or ending state.
				case 18:
					planAiMove();
					paintWorld(g);
					paintHud(g, 0);
					break;
				// Computer shot in flight. It works like state 7 but leads to 32, the computer's
				// waiting state.
				case 31:
					paintWorld(g);
					elapsedTime += owner.lastFrameTime;
					if (elapsedTime > 3000) {
						turnState = 32;
						break;
					}
					if ((focusActor.flags & 8) == 8) {
						turnState = 32;
						idleTicks = 0;
						animating = true;
					}
					paintHud(g, 1);
					break;
				// Computer counterpart of state 8. After 3000 ms the camera returns to the
				// shooter. Weapon 26 with fewer than 2 shots goes to state 33, which restarts the
				// computer turn for its second shot.
				case 32:
					elapsedTime += owner.lastFrameTime;
					if (elapsedTime > 3000) {
						focusActor = GameData.players[activeIndex].activeUnit;
					}

					paintWorld(g);

					if (!animating) {
						if (hasPendingDamage()) {
							turnState = 15;
						} else {
							switch (GameData.players[activeIndex].selectedWeapon) {
							case 26:
								if (shotCount < 2) {
									turnState = 33;
									break;
								}
								GameData.players[activeIndex].finishAction();
								turnState = 15;
								break;
							default:
								GameData.players[activeIndex].finishAction();
								turnState = 15;
								break;
							}
						}

						switch (GameData.players[activeIndex].selectedWeapon) {
						case 2:
						case 43:
						case 45:
							GameData.players[activeIndex].resetWeapon();
							break;
						default:
							break;
						}

						if (checkRoundEnd()) {
							turnState = 10;
						}
					}
					paintHud(g, 1);
					break;
				default:
					break;
				}
				// Drawn last so that the power dots sit above the world and the HUD.
				paintAimArc(g);
			} else {
				paintOverlay(g);
			}
		} catch (Exception ex) {
		}

		// Runs on every frame, paused or not, and even after a caught exception.
		updateTimers();
	}

	/**
	 * In state 6, draws the power gauge as dots along the aim from the shooter, the farthest dot
	 * first; each dot's size and colour depend on its index. In every other state it resets
	 * powerLevel to 0, so the next charge starts from nothing.
	 */
	private void paintAimArc(Graphics g) {
		if (turnState == 6) {
			int[] lowPowerColor = new int[] { 170, 0, 0 };
			int[] fullPowerColor = new int[] { 232, 191, 90 };
			// Degrees are converted for FixedMath as (deg<<12)/360*2 times GameData.FIXED_3_142.
			// For 45 degrees the first part is 184320/360 = 512, doubled to 1024.
			int angle = FixedMath.mul((currentAimAngle() << 12) / 360 * 2,
					GameData.FIXED_3_142);

			// The start point is 10 px right of and 16 px below the unit's screen origin, in
			// 12-bit fixed point.
			int startX = (GameData.players[activeIndex].activeUnit.screenX + 10) << 12;
			int startY = (GameData.players[activeIndex].activeUnit.screenY + 16) << 12;

			// Steps down from powerLevel-1 by 8, so powerLevel 400 draws dots for i = 399, 391,
			// ... 7, fifty in all.
			for (int i = powerLevel - 1; i > 0; i -= 8) {
				int[] col = GameData.lerpColor(lowPowerColor, fullPowerColor, 400, i);
				g.setColor(col[0], col[1], col[2]);

				// A larger i places the dot farther out and gives it diameter i/20, for example 19
				// px at i = 399; subtracting i/40 centres it.
				int r = FixedMath.div(i << 12, 20480);
				int dx = FixedMath.mul(r, FixedMath.cos(angle));
				int dy = FixedMath.mul(r, -FixedMath.sin(angle));

				g.fillArc(((dx + startX) >> 12) - i / 40,
						((dy + startY) >> 12) - i / 40, i / 20, i / 20, 0, 360);
			}
			return;
		}
		powerLevel = 0;
	}

	/**
	 *
	 * @param g
	 */
	private void paintBackground(Graphics g) {
		g.setColor(0x384261);
		g.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
	}

	/**
	 *
	 * @param text
	 * @param seconds
	 *            display time in seconds
	 */
	public final void showBanner(String text, byte seconds) {
		bannerText = text.toUpperCase();
		// Duration is kept in 100 ms ticks, so seconds = 3 gives 30 ticks, about 3 seconds. A value
		// above 12 wraps negative in the byte cast, and the banner then clears on the next tick.
		bannerTimer = (byte) (seconds * 10);
	}

	/**
	 *
	 * @param g
	 * @param mode
	 *            1 shows the turn timer
	 */
	private void paintHud(Graphics g, int mode) {
		// During computer thinking, the icon strip is clipped to one 24 by 25 frame above the
		// unit. Shifting the image left by 24 px per spriteFrame shows frames 0..3.
		if (turnState == 17 || turnState == 18) {
			g.setClip(focusActor.screenX + 10, focusActor.screenY - 16, 24, 25);
			g.drawImage(GameData.thinkingImage, focusActor.screenX + 10 - spriteFrame
					* 24, focusActor.screenY - 16, 0);
			g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
		}
		if (freeLook) {
			g.drawImage(GameData.freelookIcon, 2, owner.screenHeight - 41,
					Graphics.TOP | Graphics.LEFT);
		}

		// In the aiming and targeting states the weapon icon is cut from the weapon panel. The
		// panel is shifted by 15 px per column (slot%7) and per row (slot/7) so that the selected
		// cell falls under the 16 by 16 clip; weapon 10 shifts by 45 and 15.
		switch (turnState) {
		case 2:
		case 9:
		case 14:
			g.setClip(owner.screenWidth - 18, owner.screenHeight - 41, 16, 16);
			g.drawImage(GameData.weaponPanel, owner.screenWidth - 20 - 15
					* (GameData.players[activeIndex].selectedWeapon
							- GameData.players[activeIndex].selectedWeapon / 7 * 7),
					owner.screenHeight - 43 - 15
							* (GameData.players[activeIndex].selectedWeapon / 7), 0);
			g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
			break;
		default:
			break;
		}

		if (bannerText != null) {
			session.drawLabel(g, owner.screenWidth >> 1, 4, bannerText, 0xFFFFFF,
					true);
		}
		if (GameData.loadName != null) {
			session.drawLabel(g, owner.screenWidth >> 1, owner.screenHeight >> 1,
					GameData.loadName, 0xFFFFFF, true);
		}

		// Mode 1 adds the turn timer at the bottom left.
		if (mode == 1) {
			if (pendingReveal) {
				session.drawLabel(g, 3, owner.screenHeight - 13, "--",
						0xFFFFFF, false);
			} else {
				session.drawLabel(g, 3, owner.screenHeight - 13, ""
						+ turnTimeLeft, 0xFFFFFF, false);
			}
		}

		// Wind gauge, 40 by 10, at the bottom right.
		paintWindGauge(g, owner.screenWidth - 52, owner.screenHeight - 14, 40, 10);

		// Only sides with health left get a bar. Their rows are copied out and then sorted into
		// descending order.
		int nTeams = 0;
		for (int k = 0; k < teamScores.length; k++) {
			if (teamScores[k][0] > 0) {
				nTeams++;
			}
		}

		int[][] sorted = new int[nTeams][2];
		int[][] scores = new int[nTeams][2];

		int j = 0;
		for (int k = 0; k < teamScores.length; k++) {
			if (teamScores[k][0] > 0) {
				scores[j][0] = teamScores[k][0];
				scores[j][1] = teamScores[k][1];
				j++;
			}
		}

		int[] t = new int[2];
		// Each score is pushed into the first smaller slot of sorted, the displaced row is swapped
		// back into scores, and the scan of the later slots restarts. Scores 100 and 300 end as
		// sorted 300, 100.
		for (int k = 0; k < scores.length; k++) {
			for (int l = 0; l < scores.length; l++) {
				if (scores[k][0] > sorted[l][0]) {
					t[0] = sorted[l][0];
					t[1] = sorted[l][1];

					sorted[l][0] = scores[k][0];
					sorted[l][1] = scores[k][1];

					scores[k][0] = t[0];
					scores[k][1] = t[1];

					l = 0;
				}
			}
		}

		// team health bars
		j = 1;
		// Bars stack upward from the bottom, lowest total first, so the leader is on top. With two
		// sides the lower bar sits at height-12 and the leader at height-24.
		for (int k = sorted.length - 1; k >= 0; k--) {
			paintTeamBar(g, (owner.screenWidth >> 1) - 25, owner.screenHeight
					- 12 * j, 50, GameData.teamColors[sorted[k][1]],
					sorted[k][0], maxTeamTotal);
			j++;
		}

		// A turn timeout forces the end-of-turn state on every HUD paint.
		if (timeOut) {
			turnState = 15;
		}
	}

	/**
	 * Paints the wind gauge.
	 */
	private void paintWindGauge(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xFFFFFF);
		GameData.drawBorder(g, x, y, w, h);

		g.setColor(0x000000);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(0x0FA3FF);

		// Wind in whole units, taken from the fixed-point UnitHandler.wind. A magnitude of 280 fills
		// half the gauge, measured from the centre line.
		int value = UnitHandler.wind.posX >> 12;
		// Computes (w<<8)/280 times value, shifted back by 8. For w = 40 and value 140: 10240/280
		// = 36, 36*140 = 5040, 5040>>8 = 19, so the bar is 19>>1 = 9 px wide.
		int scale = (w << 8) / 280 * value >> 8;
		// Negative wind is drawn left of the centre: the width is made positive, and the bar
		// starts that many pixels left of the middle.
		if (value < 0) {
			scale = -scale;
			g.fillRect(x + (w >> 1) - (scale >> 1), y + 1, scale >> 1, h - 1);
		}

		if (value > 0) {
			g.fillRect(x + (w >> 1), y + 1, scale >> 1, h - 1);
		}

		g.setColor(0xFFFFFF);
		g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), y + h - 1);
	}

	/**
	 *
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param color
	 * @param value
	 * @param maxValue
	 */
	private void paintTeamBar(Graphics g, int x, int y, int w, int color,
			int value, int maxValue) {
		// Bar length scales value against maxValue in 16-bit fixed point. For w = 50, maxValue 400
		// and value 200: (3276800/400)*200>>16 = 25. maxValue must not be zero.
		int barW = (w << 16) / maxValue * value >> 16;

		g.setColor(color);
		g.fillRect(x + 2, y + 2, barW + 2, 7);
		g.setColor(0xFFFFFF);
		GameData.drawBorder(g, x, y, w + 4, 10);
		g.setColor(0x000000);
		GameData.drawBorder(g, x + 1, y + 1, w + 2, 8);
	}

	/**
	 * True while the active unit still has healthChange waiting for drawDamageText to commit. Many
	 * states take this as the signal to stop acting and move on to the damage display.
	 */
	private boolean hasPendingDamage() {
		if (GameData.players[activeIndex].activeUnit.healthChange != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the round is over and sets the end mode.
	 *
	 * @return true when the round ends
	 */
	private boolean checkRoundEnd() {
		// Stage mode judges only the single active unit against the stage score slot.
		if (GameData.partyMode) {
			// With scoreFlag 1, the seconds left in the turn become this attempt's score.
			if (GameData.scoreFlag == 1) {
				GameData.teamScores[GameData.partyPlayer] = turnTimeLeft;
			}

			// When targetsHit is below 5 and a score is already recorded, the stage fails with -2
			// and endMode 3. Failure paths set state 10 themselves and return false, so callers do
			// not overwrite the state.
			if (GameData.targetsHit < 5
					&& GameData.teamScores[GameData.partyPlayer] != -1) {
				GameData.teamScores[GameData.partyPlayer] = -2;
				turnState = 10;
				endMode = 3;
				return false;
			}

			// The unit counts as standing while flags 0x800, 0x1000 and 8 are clear and value is
			// at least 100. Then running out of time fails, a recorded score ends the round with
			// endMode 2, and otherwise play continues.
			if ((GameData.players[activeIndex].activeUnit.flags & 0x800) != 2048
					&& (GameData.players[activeIndex].activeUnit.flags & 0x1000) != 4096
					&& (GameData.players[activeIndex].activeUnit.flags & 8) != 8
					&& GameData.players[activeIndex].activeUnit.value >= 100) {
				if (turnTimeLeft <= 0) {
					GameData.teamScores[GameData.partyPlayer] = -2;
					turnState = 10;
					endMode = 3;
					return false;
				}

				if (GameData.teamScores[GameData.partyPlayer] != -1) {
					turnState = 10;
					endMode = 2;
					return true;
				}
				return false;
			}

			// Any other condition of the unit fails the stage.
			GameData.teamScores[GameData.partyPlayer] = -2;
			turnState = 10;
			endMode = 3;
			return false;
		}

		// Early tutorial levels count as won once player 0 holds ammo in slot 48.
		if (GameData.tutorialMode && GameData.tutorialLevel - 1 < 2
				&& GameData.players[0].ammo[48] > 0) {
			endMode = 2;
			return true;
		}

		// In survival and campaign, the round ends with endMode 3 as soon as player 0 has no units
		// left. Otherwise dead units are swept and the surviving sides are counted.
		if (!GameData.ladderMode && !GameData.campaignMode
				|| GameData.players[0].unitsLeft >= 1) {
			int aliveTeams = 0;
			int oneSide = 1;
			int firstSide = -1;
			// A unit with flag 0x800 or 8, or with value 0 or less, is removed once. Flag 0x1000
			// marks it as handled, so later calls never count it twice.
			for (int i = 0; i < GameData.teamCount; i++) {
				int removed = 0;
				for (int j = 0; j < GameData.players[i].units.size(); j++) {
					Unit actor;
					if ((((actor = (Unit) GameData.players[i].units.elementAt(j)).flags & 0x800) == 2048
							|| (actor.flags & 8) == 8 || actor.value <= 0)
							&& (actor.flags & 0x1000) != 4096) {
						actor.flags |= 0x1000;
						GameData.players[i].removeUnit(j);
						removed++;

						// If the active team's current unit has just been removed, the turn ends
						// at state 15 at once, and the remaining teams are swept on a later call.
						if (activeIndex == i
								&& GameData.players[activeIndex].activeUnitIndex == j) {
							GameData.players[i].unitsLeft -= removed;
							turnState = 15;
							return false;
						}
					}
				}
				GameData.players[i].unitsLeft -= removed;
			}

			// Counts teams that have an alive unit, one per team, using the aliveMask bit. oneSide
			// stays 1 only while every alive team shares one side, or while none is alive.
			for (int i = 0; i < GameData.teamCount; i++) {
				int j = 0;
				while (j < GameData.players[i].units.size()) {
					if ((GameData.players[i].aliveMask & (1 << j)) != (1 << j)) {
						j++;
						continue;
					}

					aliveTeams++;

					if (firstSide == -1) {
						firstSide = GameData.players[i].side;
					}

					if (GameData.players[i].side != firstSide) {
						oneSide = 0;
					}
					break;
				}
			}

			// When all survivors share one side, for example two allied teams, the round ends with
			// endMode 2.
			if (oneSide != 0 && aliveTeams != 0) {
				endMode = 2;
				return true;
			}
			if (aliveTeams == 1) {
				endMode = 2;
				return true;
			}
			if (aliveTeams == 0) {
				endMode = 1;
				return true;
			}
			return false;
		}

		endMode = 3;
		return true;
	}

	/**
	 *
	 * @param g
	 */
	public final void paintWorld(Graphics g) {
		// Order matters here. The camera moves first, so the scroll values read below match this
		// frame; then effects and the backdrop; then actors are stepped by timeStep, collided and
		// drawn. The simulation therefore advances only as often as frames are painted.
		if (!session.terrain.skipDraw) {
			paintBackground(g);
		}
		updateCamera();
		int scrollX = session.terrain.getScrollX();
		int scrollY = session.terrain.getScrollY();

		session.effects.update(timeStep);
		if (!backgroundDrawn && session.terrain.skipDraw) {
			session.terrain.paint(g);
		}
		session.effects.render(g);

		actors.updateObjects(timeStep);
		actors.resolveCollisions();
		actors.displayObjects(g, session.terrain.getScrollX(),
				session.terrain.getScrollY());

		// The marker is centred on targetX/targetY in world pixels and offset by the scroll that
		// was read before the actors moved.
		if (targetMode) {
			GameData.bigX.drawFrame(g, 0, targetX
					- (GameData.bigX.cellWidth >> 1) - scrollX, targetY
					- (GameData.bigX.cellHeight >> 1) - scrollY);
		}
		// The human aiming, firing and targeting states jump to state 8 as soon as the active unit
		// takes damage or the round ends; the computer and special states go to state 32 instead.
		// Either way the 3 second animating wait starts.
		switch (turnState) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 14:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				break;
			}
			turnState = 8;
			idleTicks = 0;
			animating = true;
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
			if (!hasPendingDamage() && !checkRoundEnd()) {
				break;
			}
			turnState = 32;
			idleTicks = 0;
			animating = true;
			break;
		default:
			break;
		}

		// Sets the bold font kept by initFonts for any text painted after this point.
		g.setFont(font);
		if (GameData.loadName != null) {
			session.drawLabel(g, owner.screenWidth >> 1, owner.screenHeight >> 1,
					GameData.loadName, 0xFFFFFF, true);
		}
	}

	/**
	 * Moves the terrain scroll to cursorX/cursorY every call. The cursor tracks focusActor in
	 * world pixels unless freeLook has frozen it, and setShake adds jitter on top.
	 */
	private void updateCamera() {
		if (focusActor == null) {
			return;
		}

		if (freeLook) {
			session.terrain.setScroll(cursorX, cursorY);
		} else {
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			cursorX = focusActor.body.position.posX >> 12;
			cursorY = focusActor.body.position.posY >> 12;

			// A focus that reports exactly 0,0 is ignored, and the previous point is kept.
			if (cursorX == 0 && cursorY == 0) {
				cursorX = prevCursorX;
				cursorY = prevCursorY;
			}
		}

		// screen shake
		if (shakeDuration != 0) {
			// While the shake lasts, each axis moves 2 to 8 px in a random direction on every
			// call. In follow mode the next call recomputes the point from focusActor, so the
			// offsets do not build up.
			if (System.currentTimeMillis() - shakeStart < shakeDuration) {
				if (session.randomInt(0, 1) == 1) {
					cursorX += session.randomInt(2, 8);
				} else {
					cursorX -= session.randomInt(2, 8);
				}

				if (session.randomInt(0, 1) == 1) {
					cursorY += session.randomInt(2, 8);
				} else {
					cursorY -= session.randomInt(2, 8);
				}
			} else {
				shakeDuration = 0;
			}
		}

		session.terrain.setScroll(cursorX, cursorY);
	}

	/**
	 * Paints the end of round result.
	 *
	 * @param g
	 */
	private void paintRoundResult(Graphics g) {
		// Each special mode shows won text (109, yellow) or lost text (110, red) and the continue
		// label 112. A won level sets its bit in the progress mask and saves; save errors are
		// ignored so the screen still shows.
		if (GameData.tutorialMode) {
			if ((GameData.players[0].aliveMask & 1) == 1) {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[109], 0xFFFF00, true);
				// The bit check makes the save happen only once, even though this screen is
				// painted every frame.
				if ((GameData.tutorialUnlocks & (1 << GameData.tutorialLevel)) != (1 << GameData.tutorialLevel)) {
					GameData.tutorialUnlocks |= 1 << GameData.tutorialLevel;
					try {
						session.updateSettings();
					} catch (Exception ex) {
					}
				}
			} else {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[110], 0xFF0000, true);
			}
			session.drawLabel(g, owner.screenWidth
					- GameData.smallFontSolid.measureText(GameData.stringTable[112])
					- 5, owner.screenHeight - 14, GameData.stringTable[112],
					0xFFFFFF, false);
			return;
		}
		if (GameData.campaignMode) {
			// Campaign counts as won only if player 0 still has units and scoreFlag is 1.
			// prepareMatch clears scoreFlag on some levels, so it must be set again before the
			// result for a win to show.
			if (GameData.players[0].unitsLeft > 0 && GameData.scoreFlag == 1) {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[109], 0xFFFF00, true);
				if ((GameData.campaignUnlocks & (1 << GameData.campaignLevel)) != (1 << GameData.campaignLevel)) {
					GameData.campaignUnlocks |= 1 << GameData.campaignLevel;
					try {
						session.updateSettings();
					} catch (Exception ex) {
					}
				}
			} else {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[110], 0xFF0000, true);
			}
			session.drawLabel(g, owner.screenWidth
					- GameData.smallFontSolid.measureText(GameData.stringTable[112])
					- 5, owner.screenHeight - 14, GameData.stringTable[112],
					0xFFFFFF, false);
			return;
		}
		if (GameData.ladderMode) {
			if (GameData.players[0].unitsLeft > 0) {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[109], 0xFFFF00, true);
				if ((GameData.ladderUnlocks & (1 << GameData.ladderLevel)) != (1 << GameData.ladderLevel)) {
					GameData.ladderUnlocks |= 1 << GameData.ladderLevel;
					try {
						session.updateSettings();
					} catch (Exception ex) {
					}
				}
			} else {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[110], 0xFF0000, true);
			}
			session.drawLabel(g, owner.screenWidth
					- GameData.smallFontSolid.measureText(GameData.stringTable[112])
					- 5, owner.screenHeight - 14, GameData.stringTable[112],
					0xFFFFFF, false);
			return;
		}
		if (GameData.partyMode) {
			// The stage result comes from the score slot: any negative value, such as the -2
			// failure mark, is shown as lost.
			if (GameData.teamScores[GameData.partyPlayer] < 0) {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[110], 0xFF0000, true);
			} else {
				session.drawLabel(g, 0, owner.screenHeight - 16,
						GameData.stringTable[109], 0xFFFF00, true);
			}
			session.drawLabel(g, owner.screenWidth
					- GameData.smallFontSolid.measureText(GameData.stringTable[112])
					- 5, owner.screenHeight - 14, GameData.stringTable[112],
					0xFFFFFF, false);
			return;
		}
		// Versus: endMode 1 adds string 70 above the shared result line, followed by the two
		// soft-key labels that handleKey state 11 responds to.
		if (endMode == 1) {
			session.drawLabel(g, 0, owner.screenHeight - 36,
					GameData.stringTable[70], 0xFFFFFF, true);
		}
		session.drawLabel(g, 0, owner.screenHeight - 20,
				GameData.stringTable[111], 0xFFFFFF, true);
		session.drawLabel(g, 2, owner.screenHeight - 12,
				GameData.stringTable[6], 0xFFFFFF, false);
		session.drawLabel(g, owner.screenWidth
				- GameData.smallFontSolid.measureText(GameData.stringTable[5]) - 5,
				owner.screenHeight - 12, GameData.stringTable[5], 0xFFFFFF,
				false);
	}

	/**
	 * Paints the weapon selection grid.
	 *
	 * @param g
	 */
	private void paintWeaponGrid(Graphics g) {
		// In stage mode jetpackUsed is cleared on every frame the grid is shown, so slot 0 is never
		// greyed out as used there.
		if (GameData.partyMode) {
			GameData.jetpackUsed = false;
		}

		// Ammo is zeroed on every frame the grid is shown: slots 28 to 34 without terrainTypeA,
		// slot 1 on levelType 3, and 43 and 45 always. Those cells appear empty, and handleKey
		// will not select them.
		if (!GameData.terrainTypeA) {
			GameData.players[activeIndex].ammo[28] = 0;
			GameData.players[activeIndex].ammo[29] = 0;
			GameData.players[activeIndex].ammo[30] = 0;
			GameData.players[activeIndex].ammo[31] = 0;
			GameData.players[activeIndex].ammo[32] = 0;
			GameData.players[activeIndex].ammo[33] = 0;
			GameData.players[activeIndex].ammo[34] = 0;
		}
		if (session.terrain.levelType == 3) {
			GameData.players[activeIndex].ammo[1] = 0;
		}
		GameData.players[activeIndex].ammo[43] = 0;
		GameData.players[activeIndex].ammo[45] = 0;

		g.drawImage(GameData.weaponPanel, 33, 43, 0);

		g.setColor(0x000000);

		// Cell i sits at column i%7 and row i/7, 15 px apart, starting from 36,46; slot 17 is
		// drawn at 81,76. Empty cells are blacked out.
		for (int i = 0; i < 49; i++) {
			if (GameData.players[activeIndex].ammo[i] == 0) {
				g.fillRect(36 + (i - 7 * (i / 7)) * 15, 46 + i / 7 * 15, 14, 14);
			} else {
				// still locked this early in the match
				if (GameData.turnCount / GameData.teamCount < GameData.weaponSetup[GameData
						.weaponSetupRow(i)][1]
						&& !GameData.tutorialMode && !GameData.partyMode) {
					// A weapon is locked while completed rounds, turnCount/teamCount, are below
					// column 1 of its weaponSetup row. For example, 7 turns with 2 teams is round
					// 3, so a weapon that needs 4 is still stippled. Tutorial and stage ignore
					// locks.
					GameData.stippledMask.drawFrame(g, 0, 36 + (i - 7 * (i / 7)) * 15,
							46 + i / 7 * 15);
				}
				if (i == 0 && GameData.jetpackUsed) {
					GameData.stippledMask.drawFrame(g, 0, 36 + (i - 7 * (i / 7)) * 15,
							46 + i / 7 * 15);
				}
			}
		}

		// The highlight colour follows the parity of the clock's milliseconds at paint time, so it
		// flickers between yellow and white.
		if (System.currentTimeMillis() % 2L == 1L) {
			g.setColor(0xFFFF00);
		} else {
			g.setColor(0xFFFFFF);
		}

		g.drawRect(35 + (selectedSlot - 7 * (selectedSlot / 7)) * 15,
				45 + selectedSlot / 7 * 15, 15, 15);

		// The name is right-aligned to end at x = 141 on the bottom line. Negative ammo is shown
		// as 99.
		if (GameData.players[activeIndex].ammo[selectedSlot] != 0) {
			int textWidth = GameData.smallFont
					.measureText(GameData.weaponNames[selectedSlot]);

			GameData.smallFontSolid.drawText(g, GameData.weaponNames[selectedSlot],
					143 - textWidth - 2, 155);

			if (GameData.players[activeIndex].ammo[selectedSlot] < 0) {
				GameData.smallFontSolid.drawText(g, "99", 35, 155);
			} else {
				GameData.smallFontSolid.drawText(g, ""
						+ GameData.players[activeIndex].ammo[selectedSlot], 35,
						155);
			}
		}

		// Versus only: the remaining match time as minutes:seconds, with a leading zero for
		// seconds below 10, so 125 s shows 2:05.
		if (!GameData.partyMode && !GameData.ladderMode
				&& !GameData.campaignMode && !GameData.tutorialMode
				&& matchTimeLeft > 0) {
			byte min = (byte) (matchTimeLeft / 60);
			byte sec = (byte) (matchTimeLeft - min * 60);
			String prefix = "" + GameData.stringTable[26].toUpperCase() + " ";
			String timeDisplay;

			if (sec < 10) {
				timeDisplay = prefix + min + ":0" + sec;
			} else {
				timeDisplay = prefix + min + ":" + sec;
			}

			session.drawLabel(g, 1, 3, timeDisplay, 0xFFFFFF, false);
		}
	}

	/**
	 * Builds the level step by step.
	 *
	 * @return true when loading is complete
	 */
	public final boolean prepareMatch() {
		// Stage 0 does the one-time reset: it empties the old world, makes a new UnitHandler, resets
		// effects and flags, and starts the terrain. Versus generates the terrain from
		// chosenLevelType, with a second argument of 1 when terrainTypeA is on; tutorial, campaign
		// and stage read level data.
		if (LandscapeMap.stage == 0) {
			actionDone = false;

			if (actors != null) {
				int size = actors.objects.count;
				for (int i = 0; i < size; i++) {
					actors.objects.removeAt(0);
				}
			}

			actors = new UnitHandler(owner, session);

			if (session.effects != null) {
				session.effects.clear();
			}

			GameData.lowGravityOn = false;
			GameData.specialActive = false;

			if (GameData.terrainTypeA) {
				if (!GameData.tutorialMode && !GameData.campaignMode
						&& !GameData.partyMode) {
					session.terrain.setupLevel((byte) GameData.chosenLevelType, 1);
				} else {
					session.terrain.readLevel();
				}
			} else if (!GameData.tutorialMode && !GameData.campaignMode
					&& !GameData.partyMode) {
				session.terrain.setupLevel((byte) GameData.chosenLevelType, 0);
			} else {
				session.terrain.readLevel();
			}
		}

		// Below stage 89, each call runs one terrain build step and reports not ready. This branch
		// does not change stage, so progress comes from the build calls.
		if (LandscapeMap.stage < 89) {
			if (session.terrain.mode == 0) {
				if (GameData.tutorialMode) {
					session.terrain.buildGround();
				} else if (!GameData.campaignMode && !GameData.partyMode) {
					session.terrain.buildStep();
				} else {
					session.terrain.nextStage();
				}
			} else if (session.terrain.mode == 1) {
				if (GameData.tutorialMode) {
					session.terrain.buildGround();
				} else if (!GameData.campaignMode && !GameData.partyMode) {
					session.terrain.advanceBuild();
				} else {
					session.terrain.nextStage();
				}
			}
			return false;
		}

		// Stage 89 runs once and jumps straight to 100; teams, units, pickups and per-match state
		// are all set up here.
		if (LandscapeMap.stage == 89) {
			LandscapeMap.stage = 100;
			GameData.teamCount = 0;

			// Slots whose slotTeams entry is below 9 become teams, packed into
			// players[0..teamCount-1] in slot order.
			for (int i = 0; i < 4; i++) {
				if (GameData.slotTeams[i] < 9) {
					GameData.players[GameData.teamCount] = new Team(owner,
							session, session.terrain, GameData.slotTeams[i],
							GameData.slotSides[i], GameData.slotTeamSizes[i]);
					GameData.teamCount++;
				}
			}
			if (GameData.campaignMode) {
				session.applyLevelState((byte) (GameData.campaignLevel - 1));
			}

			if (GameData.partyMode) {
				session.setupPlayer((byte) (GameData.challengeNumber - 1));
			}

			if (GameData.campaignMode) {
				GameData.players[0].ammo[17]++;
				GameData.players[0].ammo[18]++;
			}

			if (GameData.slotSides[0] == GameData.slotSides[1]) {
				int p = 0;
				for (int i = 0; i < 4; i++) {
					if (GameData.slotTeams[i] < 9) {
						GameData.players[p++].turnStarted = false;
					}
				}
			}
			for (int i = 0; i < GameData.teamCount; i++) {
				GameData.players[i].isDone = GameData.players[i].checkDone();
			}

			// Adds every unit to the world, tags it with its index and team number, and sums
			// health per team and per side (Team.side).
			int[] totals = new int[4];
			for (int i = 0; i < GameData.teamCount; i++) {
				int teamTotal = 0;
				for (int j = 0; j < GameData.players[i].units.size(); j++) {
					Unit actor = (Unit) GameData.players[i].units.elementAt(j);
					actors.addObject(actor);
					actor.unitIndex = j;
					actor.playerIndex = i;

					teamTotal += actor.value;
				}
				GameData.players[i].totalHealth = teamTotal;
				totals[GameData.players[i].side] += teamTotal;
			}

			// teamScores keeps one {total, side} row for each side with nonzero health. Totals
			// {300, 0, 200, 0} give rows {300, 0} and {200, 2}, and maxTeamTotal becomes at least
			// 300.
			int count = 0;
			for (int i = 0; i < 4; i++) {
				int val = totals[i];
				if (val != 0) {
					count++;
				}
				if (val > maxTeamTotal) {
					maxTeamTotal = val;
				}
			}
			teamScores = new int[count][2];
			int j = 0;
			for (int i = 0; i < 4; i++) {
				if (totals[i] != 0) {
					teamScores[j][0] = totals[i];
					teamScores[j][1] = i;
					j++;
				}
			}

			// Every mode except tutorial and stage gets four actors each of types 12 and 21,
			// placed on free ground.
			if (!GameData.tutorialMode && !GameData.partyMode) {
				addRandomActors(4, 12);
			}
			if (!GameData.tutorialMode && !GameData.partyMode) {
				addRandomActors(4, 21);
			}
			if (GameData.tutorialMode && GameData.tutorialLevel - 1 < 2) {
				Unit crate = new Unit(owner, session, 6, 704, 150, 0, (byte) 48);
				actors.addObject(crate);
			}

			// The campaign levels listed here place a type 6 unit with id 48 and clear scoreFlag;
			// every other campaign level sets scoreFlag to 1.
			if (GameData.campaignMode) {
				if (GameData.campaignMode) {
					switch (GameData.campaignLevel - 1) {
					case 1: {
						GameData.scoreFlag = 0;
						Unit crate = new Unit(owner, session, 6, 722, 306, 0,
								(byte) 48);
						actors.addObject(crate);
						break;
					}
					case 3: {
						GameData.scoreFlag = 0;
						Unit crate = new Unit(owner, session, 6, 530, 338, 0,
								(byte) 48);
						actors.addObject(crate);
						break;
					}
					case 5: {
						GameData.scoreFlag = 0;
						Unit crate = new Unit(owner, session, 6, 530, 338, 0,
								(byte) 48);
						actors.addObject(crate);
						break;
					}
					case 6: {
						GameData.scoreFlag = 0;
						Unit crate = new Unit(owner, session, 6, 306, 82, 0,
								(byte) 48);
						actors.addObject(crate);
						break;
					}
					case 8: {
						GameData.scoreFlag = 0;
						Unit crate = new Unit(owner, session, 6, 306, 82, 0,
								(byte) 48);
						actors.addObject(crate);
						break;
					}
					case 10: {
						GameData.scoreFlag = 0;
						Unit crate = new Unit(owner, session, 6, 306, 34, 0,
								(byte) 48);
						actors.addObject(crate);
						break;
					}
					default:
						GameData.scoreFlag = 1;
						break;
					}
				}
			}
			// targetsHit starts at 5. Stage indexes 2 and 3 place five type 31 units and set it to
			// 0, which turns on the targetsHit check in checkRoundEnd and resetTurn.
			GameData.targetsHit = 5;
			if (GameData.partyMode) {
				switch (GameData.challengeNumber - 1) {
				case 0: {
					Unit crate = new Unit(owner, session, 6, 720, 84, 0,
							(byte) 48);
					actors.addObject(crate);
					break;
				}
				case 1: {
					Unit crate = new Unit(owner, session, 6, 732, 160, 0,
							(byte) 48);
					actors.addObject(crate);
					break;
				}
				case 2: {
					Unit crate = new Unit(owner, session, 6, 228, 298, 0,
							(byte) 48);
					actors.addObject(crate);
					actors.addObject(new Unit(owner, session, 31, 75, 97, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 255, 50, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 251, 124, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 421, 171, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 301, 320, 0, (byte) 0));
					GameData.targetsHit = 0;
					break;
				}
				case 3: {
					Unit crate = new Unit(owner, session, 6, 78, 304, 0,
							(byte) 48);
					actors.addObject(crate);
					actors.addObject(new Unit(owner, session, 31, 55, 127, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 406, 110, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 321, 224, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 395, 260, 0, (byte) 0));
					actors.addObject(new Unit(owner, session, 31, 487, 210, 0, (byte) 0));
					GameData.targetsHit = 0;
					break;
				}
				case 4: {
					Unit crate = new Unit(owner, session, 6, 614, 320, 0,
							(byte) 48);
					actors.addObject(crate);
					break;
				}
				default:
					break;
				}
			}

			// Per-match resets. A lastKeyAction of -99 holds state 16 until a real key arrives;
			// the cursor goes to 0,0, the selection to lastSelection, the turn and match clocks
			// are refilled, and the wind is calm.
			lastKeyAction = -99;
			frameCounter = 0;

			lastTickTime = System.currentTimeMillis();

			cursorX = 0;
			cursorY = 0;

			freeLook = false;
			backgroundDrawn = false;
			aimAngle = 0;
			selectedSlot = GameData.lastSelection;
			endMode = 0;
			idleTicks = 0;
			animating = false;

			turnTimeLeft = turnDuration();
			timeOut = false;
			strikeFromRight = false;
			shotCount = 0;
			GameData.turnCount = 0;
			matchTimeLeft = matchLengthSeconds();
			matchEnding = false;
			GameData.jetpackUsed = false;

			UnitHandler.wind.posX = 0;

			// On a rematch, with firstTurn already false, the starting team moves on by one and
			// wraps at teamCount.
			if (!firstTurn && ++activeIndex >= GameData.teamCount) {
				activeIndex = 0;
			}

			GameData.players[activeIndex].turnStarted = true;
			GameData.players[activeIndex].startTurn();

			// Counts one game played for each team, under its side index.
			for (int i = 0; i < GameData.teamCount; i++) {
				GameData.sideTeamCounts[GameData.players[i].side]++;
			}

			// Requests a garbage collection, so the previous world's objects can go before play
			// starts.
			System.gc();

			timeStep = 0;
			turnState = 1;
			// The camera starts on the starting team's current unit; paintFrame state 1 then
			// begins the first turn.
			focusActor = (Unit) GameData.players[activeIndex].units
					.elementAt(GameData.players[activeIndex].activeUnitIndex);

			if (GameData.soundEnabled) {
				session.intro.playSound(20);
			}

			GameData.pausedTime = 0L;

			// Music follows the terrain's levelType 0..3; any other value uses the first theme.
			switch (session.terrain.levelType) {
			case 0:
				GameData.currentThemeTile = GameData.themeTile1;
				break;
			case 1:
				GameData.currentThemeTile = GameData.themeTile2;
				break;
			case 2:
				GameData.currentThemeTile = GameData.themeTile3;
				break;
			case 3:
				GameData.currentThemeTile = GameData.themeTile4;
				break;
			default:
				GameData.currentThemeTile = GameData.themeTile1;
				break;
			}

			if (GameData.partyMode) {
				GameData.scoreFlag = 0;
			}
		}

		// Loading reports complete only once ProgressBar.progress reaches 100, so calls after setup
		// simply wait on it.
		if (ProgressBar.progress < 100) {
			return false;
		}

		return true;
	}

	/**
	 * Maps matchTimeLevel 0..5 to 5..30 minutes in steps of 5 and returns seconds, so level 2 gives
	 * 900. Any other level keeps 30 minutes.
	 */
	private int matchLengthSeconds() {
		int mins = 30;
		switch (GameData.matchTimeLevel) {
		case 0:
			mins = 5;
			break;
		case 1:
			mins = 10;
			break;
		case 2:
			mins = 15;
			break;
		case 3:
			mins = 20;
			break;
		case 4:
			mins = 25;
			break;
		case 5:
			mins = 30;
			break;
		default:
			break;
		}
		return mins * 60;
	}

	/**
	 * Turn length in seconds from turnTimeLevel: 15, 20, 30, 45, 60 and 90 for 0..5, and 45 for any
	 * other value. Stage mode always gets 120.
	 */
	private int turnDuration() {
		int duration = 45;
		switch (GameData.turnTimeLevel) {
		case 0:
			duration = 15;
			break;
		case 1:
			duration = 20;
			break;
		case 2:
			duration = 30;
			break;
		case 3:
			duration = 45;
			break;
		case 4:
			duration = 60;
			break;
		case 5:
			duration = 90;
			break;
		default:
			break;
		}

		if (GameData.partyMode) {
			duration = 120;
		}

		return duration;
	}

	/**
	 * Cycles the fuse time between one and five seconds.
	 */
	private void cycleFuseTime() {
		// Steps 3000 → 4000 → 5000 → 1000 → 2000 and so on. The banner shows whole seconds, such
		// as 4 followed by string 108, for 3 seconds.
		countdown += 1000;

		if (countdown > 5000) {
			countdown = 1000;
		}
		showBanner("" + countdown / 1000 + " " + GameData.stringTable[108],
				(byte) 3);
	}

	/**
	 * Handles single key presses. When not paused, keyCode and the separate GameCanvasBase.pendingKey
	 * are dispatched by turnState, and each pendingKey is set to 0 once used so it acts only once.
	 * When paused, keys 10 and 11 drive the quit confirmation drawn by paintOverlay.
	 */
	public final void handleKey(int keyCode) {
		if (!MainGameCanvas.paused) {
			// Outside free look, pendingKey 55 cycles labelMode through 0..3 and 57 toggles
			// muted.
			if (!freeLook) {
				if (GameCanvasBase.pendingKey == 55) {
					GameCanvasBase.pendingKey = 0;
					GameData.labelMode++;
					if (GameData.labelMode > 3) {
						GameData.labelMode = 0;
					}
				}

				if (GameCanvasBase.pendingKey == 57) {
					GameCanvasBase.pendingKey = 0;
					GameData.muted = !GameData.muted;
				}
			}

			// Key 11 pauses the game, except in the result, computer and special states listed
			// here.
			if (keyCode == 11) {
				switch (turnState) {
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
					owner.pauseGame();
					break;
				}
			}

			switch (turnState) {
			// Aiming state. Unless specialActive is set, key 10 opens the weapon grid, pendingKey
			// 49 enters free look unless actionDone is set, and pendingKey 51 steps the fuse for
			// weapons 14 and 15. Most actions need bit 2 of the active unit's flags.
			case 2:
				if (!GameData.specialActive) {
					if (keyCode == 10
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						targetMode = false;
						turnState = 3;
					}

					if (GameCanvasBase.pendingKey == 49) {
						GameCanvasBase.pendingKey = 0;
						if (!actionDone
								&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
							turnState = 4;
							freeLook = true;
						}
					}
					if (GameCanvasBase.pendingKey == 51) {
						GameCanvasBase.pendingKey = 0;
						switch (GameData.players[activeIndex].selectedWeapon) {
						case 14:
						case 15:
							cycleFuseTime();
							break;
						default:
							break;
						}
					}
				}

				// Firing needs ammo that is not zero, so negative ammo also fires. Slot 0 may be
				// fired once per turn, tracked by jetpackUsed, which beginNextTurn clears.
				if (!GameData.specialActive
						&& (keyCode == 5 || keyCode == 5)
						&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2
						&& GameData.players[activeIndex].ammo[GameData.players[activeIndex].selectedWeapon] != 0) {
					if (GameData.players[activeIndex].selectedWeapon == 0
							&& !GameData.jetpackUsed) {
						GameData.jetpackUsed = true;
						turnState = 5;
						freeLook = false;
					} else if (GameData.players[activeIndex].selectedWeapon != 0) {
						turnState = 5;
						freeLook = false;
					}
				}

				// A first key-12 press arms chargeActive and plays alert 8. A second press before
				// updateTimers expires it (3 ticks) clears bit 2 and applies the impulse chosen by
				// the facing bit. Computer teams are excluded.
				if (keyCode == 12 && !GameData.players[activeIndex].isComputer
						&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
					if (chargeActive) {
						chargeActive = false;
						GameData.players[activeIndex].activeUnit.flags &= ~2;
						GameData.players[activeIndex].activeUnit.setState(2);

						if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
							GameData.players[activeIndex].activeUnit
									.setAimByAngle(368640, 286720);
						} else {
							GameData.players[activeIndex].activeUnit
									.setAimByAngle(368640, 450560);
						}
					} else {
						chargeActive = true;
						chargeTicks = 0;

						if (GameData.soundEnabled) {
							session.intro.playAlert(8);
						}
					}
				}

				// Key 13 with bit 2 set applies an impulse at once and opens modifierActive for 7
				// ticks. A second press inside that window, with bit 2 now clear, adds a second
				// impulse chosen by facing and sets unit state 14.
				if (keyCode == 13 && !GameData.players[activeIndex].isComputer) {
					if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						GameData.players[activeIndex].activeUnit.flags &= ~2;
						GameData.players[activeIndex].activeUnit.setAimByAngle(
								491520, 368640);
						GameData.players[activeIndex].activeUnit.setState(2);

						modifierActive = true;
						modifierTicks = 0;

						if (GameData.soundEnabled) {
							session.intro.playAlert(8);
						}
						break;
					}
					if (modifierActive) {
						modifierActive = false;

						if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
							GameData.players[activeIndex].activeUnit
									.setAimByAngle(409600, 286720);
						} else {
							GameData.players[activeIndex].activeUnit
									.setAimByAngle(409600, 450560);
						}
						GameData.players[activeIndex].activeUnit.setState(14);
					}
				}
				break;
			// Grid navigation wraps within 0..48. Up from slot 3 gives -4 + 49 = 45, down from 45
			// gives 52 - 49 = 3, and left and right wrap between 0 and 48.
			case 3:
				if (keyCode == 2 || keyCode == 2) {
					selectedSlot -= 7;
					if (selectedSlot < 0) {
						selectedSlot += 49;
					}
				}
				if (keyCode == 8 || keyCode == 8) {
					selectedSlot += 7;
					if (selectedSlot > 48) {
						selectedSlot -= 49;
					}
				}
				if ((keyCode == 4 || keyCode == 4) && --selectedSlot < 0) {
					selectedSlot = 48;
				}
				if ((keyCode == 6 || keyCode == 6) && ++selectedSlot > 48) {
					selectedSlot = 0;
				}
				// Only keys 10 and 5 confirm. A refused choice (a locked weapon, or slot 0 or 1
				// already used) plays alert 22, and break leaves the grid open.
				if (keyCode != 10 && keyCode != 5 && keyCode != 5) {
					break;
				}
				if (GameData.players[activeIndex].ammo[selectedSlot] != 0) {
					if (GameData.turnCount / GameData.teamCount < GameData.weaponSetup[GameData
							.weaponSetupRow(selectedSlot)][1]
							&& !GameData.tutorialMode && !GameData.partyMode) {
						if (GameData.soundEnabled) {
							session.intro.playAlert(22);
						}
						break;
					}
					if (selectedSlot == 0 && GameData.jetpackUsed
							|| selectedSlot == 1 && GameData.lowGravityOn) {
						if (GameData.soundEnabled) {
							session.intro.playAlert(22);
						}
						break;
					}
					GameData.players[activeIndex].selectedWeapon = selectedSlot;
					// In the tutorial, choosing any weapon other than the listed ids also makes it
					// the default weapon for later turns.
					if (GameData.tutorialMode && selectedSlot != 2
							&& selectedSlot != 9 && selectedSlot != 28
							&& selectedSlot != 43 && selectedSlot != 11
							&& selectedSlot != 29 && selectedSlot != 30
							&& selectedSlot != 31 && selectedSlot != 32
							&& selectedSlot != 34 && selectedSlot != 45) {
						GameData.lastSelection = selectedSlot;
					}
				}
				// The current weapon decides the next state. If the chosen slot had no ammo, the
				// previous weapon is used. The listed weapons open a target cursor unit at the
				// shooter in state 14, type 10 or type 5 for 43 and 45; all others return to
				// aiming.
				switch (GameData.players[activeIndex].selectedWeapon) {
				case 2:
				case 9:
				case 11:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
					turnState = 14;
					focusActor = new Unit(owner, session, 10,
							GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
							GameData.players[activeIndex].activeUnit.body.position.posY >> 12,
							0, (byte) 0);
					return;
				case 43:
				case 45:
					turnState = 14;
					focusActor = new Unit(owner, session, 5,
							GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
							GameData.players[activeIndex].activeUnit.body.position.posY >> 12,
							0, (byte) 0);
					return;
				default:
					turnState = 2;
					return;
				}
			// Leaving free look returns to state 9 after a first shot, or to state 2 otherwise.
			case 4:
				if (GameCanvasBase.pendingKey == 49) {
					GameCanvasBase.pendingKey = 0;
					if (shotCount > 0) {
						turnState = 9;
					} else {
						turnState = 2;
					}
					freeLook = false;
				}
				break;
			// While a shot flies, these weapons still accept keys 12 and 13 as in state 2 and pull
			// the camera back to the unit. Nothing happens once damage is pending or the round is
			// over.
			case 7:
				if (!hasPendingDamage() && !checkRoundEnd()) {
					switch (GameData.players[activeIndex].selectedWeapon) {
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
						if (keyCode == 12
								&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
							focusActor = GameData.players[activeIndex].activeUnit;

							if (chargeActive) {
								chargeActive = false;
								GameData.players[activeIndex].activeUnit.flags &= ~2;
								GameData.players[activeIndex].activeUnit.setState(2);

								if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(368640, 286720);
								} else {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(368640, 450560);
								}
							} else {
								chargeActive = true;
								chargeTicks = 0;

								if (GameData.soundEnabled) {
									session.intro.playAlert(8);
								}
							}
						}

						if (keyCode == 13) {
							if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
								focusActor = GameData.players[activeIndex].activeUnit;

								GameData.players[activeIndex].activeUnit.flags &= ~2;
								GameData.players[activeIndex].activeUnit
										.setAimByAngle(491520, 368640);
								GameData.players[activeIndex].activeUnit.setState(2);

								modifierActive = true;
								modifierTicks = 0;

								if (GameData.soundEnabled) {
									session.intro.playAlert(8);
								}
								break;
							}
							if (modifierActive) {
								modifierActive = false;
								if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(409600, 286720);
								} else {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(409600, 450560);
								}
								GameData.players[activeIndex].activeUnit.setState(14);
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			// After firing, weapon 0 ends on key 5, on empty fuel or with under 2 seconds left,
			// and returns to aiming; weapon 1 returns at once. The listed weapons accept keys 12
			// and 13 as in state 2.
			case 8:
				if (!hasPendingDamage() && !checkRoundEnd()) {
					switch (GameData.players[activeIndex].selectedWeapon) {
					case 0:
						if (keyCode != 5 && keyCode != 5 && focusActor.fuel >= 0
								&& turnTimeLeft >= 2) {
							break;
						}
						focusActor.setState(6);
						GameData.players[activeIndex].resetWeapon();
						turnState = 2;
						break;
					case 1:
						GameData.players[activeIndex].resetWeapon();
						turnState = 2;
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
						if (keyCode == 12
								&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
							focusActor = GameData.players[activeIndex].activeUnit;

							if (chargeActive) {
								chargeActive = false;
								GameData.players[activeIndex].activeUnit.flags &= ~2;
								GameData.players[activeIndex].activeUnit.setState(2);

								if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(368640, 286720);
								} else {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(368640, 450560);
								}
							} else {
								chargeActive = true;
								chargeTicks = 0;

								if (GameData.soundEnabled) {
									session.intro.playAlert(8);
								}
							}
						}

						if (keyCode == 13) {
							if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
								focusActor = GameData.players[activeIndex].activeUnit;

								GameData.players[activeIndex].activeUnit.flags &= ~2;
								GameData.players[activeIndex].activeUnit
										.setAimByAngle(491520, 368640);
								GameData.players[activeIndex].activeUnit.setState(2);

								modifierActive = true;
								modifierTicks = 0;

								if (GameData.soundEnabled) {
									session.intro.playAlert(8);
								}
								break;
							}
							if (modifierActive) {
								modifierActive = false;
								if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(409600, 286720);
								} else {
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(409600, 450560);
								}
								GameData.players[activeIndex].activeUnit.setState(14);
							}
						}
						break;
					case 19:
						// While specialActive is set, shotCount counts the triggers, and at three
						// the turn ends through finishAction and state 15.
						if (GameData.specialActive) {
							// detonate the next idle mine
							if ((keyCode == 5 || keyCode == 5)
									&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
								int found = 0;
								// Only the first type 30 actor still in state 0 is triggered per
								// press; the found flag stops the scan.
								for (int i = 0; i < actors.objects.count; i++) {
									Unit actor;
									if ((actor = actors.objects.get(i)).type == 30
											&& actor.state == 0) {
										found = 1;
										shotCount++;
										actor.setState(2);
									}

									if (found == 1) {
										break;
									}
								}
							}
							if (shotCount >= 3) {
								GameData.players[activeIndex].finishAction();
								turnState = 15;
							}
							if (keyCode == 12
									&& !GameData.players[activeIndex].isComputer
									&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
								if (chargeActive) {
									chargeActive = false;
									GameData.players[activeIndex].activeUnit.flags &= ~2;
									GameData.players[activeIndex].activeUnit.setState(2);

									if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
										GameData.players[activeIndex].activeUnit
												.setAimByAngle(368640, 286720);
									} else {
										GameData.players[activeIndex].activeUnit
												.setAimByAngle(368640, 450560);
									}
								} else {
									chargeActive = true;
									chargeTicks = 0;

									if (GameData.soundEnabled) {
										session.intro.playAlert(8);
									}
								}
							}

							if (keyCode == 13
									&& !GameData.players[activeIndex].isComputer) {
								if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
									GameData.players[activeIndex].activeUnit.flags &= ~2;
									GameData.players[activeIndex].activeUnit
											.setAimByAngle(491520, 368640);
									GameData.players[activeIndex].activeUnit.setState(2);

									modifierActive = true;
									modifierTicks = 0;

									if (GameData.soundEnabled) {
										session.intro.playAlert(8);
									}
									break;
								}
								if (modifierActive) {
									modifierActive = false;
									if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
										GameData.players[activeIndex].activeUnit
												.setAimByAngle(409600, 286720);
									} else {
										GameData.players[activeIndex].activeUnit
												.setAimByAngle(409600, 450560);
									}
									GameData.players[activeIndex].activeUnit.setState(14);
								}
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			// Aiming the second shot works like state 2 but without the grid. Key 5 fires again
			// through state 5, and each of these keys brings the camera back to the unit.
			case 9:
				if (GameCanvasBase.pendingKey == 49) {
					GameCanvasBase.pendingKey = 0;

					if (!actionDone
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						turnState = 4;
						freeLook = true;
					}
				}

				if (keyCode == 5 || keyCode == 5) {
					focusActor = GameData.players[activeIndex].activeUnit;

					if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						turnState = 5;
						freeLook = false;
					}
				}

				if (keyCode == 12) {
					focusActor = GameData.players[activeIndex].activeUnit;

					if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						if (chargeActive) {
							chargeActive = false;
							GameData.players[activeIndex].activeUnit.flags &= ~2;
							GameData.players[activeIndex].activeUnit.setState(2);

							if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
								GameData.players[activeIndex].activeUnit
										.setAimByAngle(368640, 286720);
							} else {
								GameData.players[activeIndex].activeUnit
										.setAimByAngle(368640, 450560);
							}
						} else {
							chargeActive = true;
							chargeTicks = 0;
							if (GameData.soundEnabled) {
								session.intro.playAlert(8);
							}
						}
					}
				}
				if (keyCode == 13) {
					focusActor = GameData.players[activeIndex].activeUnit;
					if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						GameData.players[activeIndex].activeUnit.flags &= ~2;
						GameData.players[activeIndex].activeUnit.setAimByAngle(
								491520, 368640);
						GameData.players[activeIndex].activeUnit.setState(2);

						modifierActive = true;
						modifierTicks = 0;

						if (GameData.soundEnabled) {
							session.intro.playAlert(8);
						}
						break;
					}
					if (modifierActive) {
						modifierActive = false;
						if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
							GameData.players[activeIndex].activeUnit
									.setAimByAngle(409600, 286720);
						} else {
							GameData.players[activeIndex].activeUnit
									.setAimByAngle(409600, 450560);
						}
						GameData.players[activeIndex].activeUnit.setState(14);
					}
				}
				break;
			// Versus results: key 10 leaves through owner state 14, and key 11 resets
			// LandscapeMap.stage so prepareMatch reloads, restarting through owner state 11. Other
			// modes continue to owner state 15 on key 11, closing the menu screen first in stage
			// mode.
			case 11:
				if (!GameData.tutorialMode && !GameData.campaignMode
						&& !GameData.ladderMode && !GameData.partyMode) {
					if (keyCode == 10) {
						owner.state = 14;
					}

					if (keyCode == 11) {
						LandscapeMap.stage = 0;
						owner.state = 11;
					}
					break;
				}
				if (keyCode == 11) {
					if (GameData.partyMode) {
						owner.menuScreen.chooseNextScreen();
					}
					owner.state = 15;
				}
				break;
			// Target cursor. The weapon decides what confirming with key 5 does, and key 10 goes
			// back to the grid unless a placement has just moved the turn to state 5.
			case 14:
				switch (GameData.players[activeIndex].selectedWeapon) {
				case 2: {
					if (keyCode != 5 && keyCode != 5) {
						break;
					}

					// Weapon 2 needs the cursor over solid terrain. The unit then gets state 11
					// with the cursor point as its target, and a type 9 unit is added at the
					// shooter.
					if (session.terrain.isEmpty(
							(short) (focusActor.body.position.posX >> 12),
							(short) (focusActor.body.position.posY >> 12))) {
						Unit actor = new Unit(owner, session, 9,
								GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
								GameData.players[activeIndex].activeUnit.body.position.posY >> 12,
								0, (byte) 0);
						actors.addObject(actor);

						GameData.players[activeIndex].activeUnit.setState(11);
						GameData.players[activeIndex].activeUnit.teleportX = focusActor.body.position.posX;
						GameData.players[activeIndex].activeUnit.teleportY = focusActor.body.position.posY;

						turnState = 5;
						if (GameData.soundEnabled) {
							session.intro.playAlert(21);
						}
						break;
					}
					if (GameData.soundEnabled) {
						session.intro.playAlert(22);
					}
					break;
				}
				// Weapons 9 and 11 only store the marker point and return to aiming; the shot
				// itself is fired later from state 2.
				case 9:
				case 11:
					if (keyCode != 5 && keyCode != 5) {
						break;
					}
					targetX = focusActor.body.position.posX >> 12;
					targetY = focusActor.body.position.posY >> 12;
					targetMode = true;

					if (GameData.soundEnabled) {
						session.intro.playSound(17);
					}

					focusActor = GameData.players[activeIndex].activeUnit;
					turnState = 2;
					break;
				// Keys 13 and 12 choose variant 0 or 1 and the strike side. Confirming keeps
				// targetY at 40 or more and goes to state 6 to fire.
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
					if (keyCode == 13) {
						focusActor.frame = 0;
						strikeFromRight = false;
					}

					if (keyCode == 12) {
						focusActor.frame = 1;
						strikeFromRight = true;
					}

					if (keyCode != 5 && keyCode != 5) {
						break;
					}
					targetX = focusActor.body.position.posX >> 12;
					targetY = focusActor.body.position.posY >> 12;

					if (targetY < 40) {
						targetY = 40;
					}

					targetMode = true;
					focusActor = GameData.players[activeIndex].activeUnit;
					turnState = 6;
					break;
				// Keys 13 and 12 rotate variant through 0..3 with wrap. A tile is placed only
				// within 100 px of the shooter and where canPlaceTheme allows, with a type 9 unit
				// added 16 px below; otherwise alert 22 plays.
				case 43:
				case 45: {
					if (keyCode == 13) {
						focusActor.frame--;
						if (focusActor.frame < 0) {
							focusActor.frame = 3;
						}
					}

					if (keyCode == 12) {
						focusActor.frame++;
						if (focusActor.frame > 3) {
							focusActor.frame = 0;
						}
					}

					if (keyCode != 5 && keyCode != 5) {
						break;
					}
					boolean canPlace = true;
					if (Vector2.distance(
							GameData.players[activeIndex].activeUnit.body.position,
							focusActor.body.position) >> 12 > 100) {
						canPlace = false;
					}

					if (canPlace) {
						canPlace = session.terrain.canPlaceTheme(
								(short) ((focusActor.body.position.posX >> 12) - 16),
								(short) ((focusActor.body.position.posY >> 12) - 16),
								(byte) (focusActor.frame + 8));
					}

					if (canPlace) {
						session.terrain.tryPlaceTile(
								(short) (focusActor.body.position.posX >> 12),
								(short) (focusActor.body.position.posY >> 12),
								(byte) (focusActor.frame + 8), 1);

						Unit actor = new Unit(owner, session, 9,
								focusActor.body.position.posX >> 12,
								(focusActor.body.position.posY >> 12) + 16, 0,
								(byte) 0);
						actors.addObject(actor);

						turnState = 5;

						if (GameData.soundEnabled) {
							session.intro.playAlert(18);
						}
						break;
					}
					if (GameData.soundEnabled) {
						session.intro.playAlert(22);
					}
					break;
				}
				default:
					break;
				}

				if (keyCode == 10 && turnState != 5) {
					turnState = 3;
				}
				break;
			// Key 5 sets the type 33 actor made by weapon 44 to state 10, and only while it is
			// still below 10, so it fires once.
			case 36: {
				Unit actor;
				if ((keyCode == 5 || keyCode == 5)
						&& (actor = actors.findObjectByType(33)) != null
						&& actor.state < 10) {
					actor.setState(10);
				}
				break;
			}
			default:
				break;
			}
			return;
		}

		// While paused, the first key 10 asks for confirmation and the second leaves through owner
		// state 13.
		if (keyCode == 10) {
			if (MainGameCanvas.confirmQuit) {
				owner.state = 13;
				MainGameCanvas.confirmQuit = false;
			} else {
				MainGameCanvas.confirmQuit = true;
			}
		}
		// Key 11 with confirmation pending returns to the main menu list, adding item 127 when
		// Game.gameSelect is "demo", and marks the game as not started. Otherwise it just resumes.
		if (keyCode == 11) {
			if (MainGameCanvas.confirmQuit) {
				owner.resumeGame();
				owner.menuScreen.resetState();
				owner.menuScreen.setScreenState(1);
				if (MainGameCanvas.gameSelect.equals("demo")) {
					owner.menuScreen.setScreenState(127);
				}
				owner.state = 10;
				MainGameCanvas.gameStarted = false;
				return;
			}
			owner.state = 13;
			owner.resumeGame();
		}
	}

	/**
	 * Starts a camera shake lasting duration ms; a new call restarts the timing.
	 */
	public final void setShake(int duration) {
		shakeDuration = duration;
		shakeStart = System.currentTimeMillis();
	}

	/**
	 * Called each update for held input in lastKeyAction and for the firing steps of the human
	 * states; the computer states are handled by updateComputerTurn.
	 */
	public final void updateTurnState() {
		// The first key of a human turn only reveals the turn: state 16 becomes 2, and the key
		// does nothing else.
		if (pendingReveal && turnState == 16 && lastKeyAction != -99) {
			pendingReveal = false;
			turnState = 2;
			return;
		}
		switch (turnState) {
		case 0:
			return;
		case 1:
			return;
		// Up and down move aimAngle 3 degrees per update within each weapon's range: 0..90 for 4,
		// -45..45 for 13, no limit for 24, fixed at 0 for 44, and -90..90 otherwise.
		case 2:
			if (lastKeyAction == 2 || lastKeyAction == 2) {
				aimAngle += 3;
				switch (GameData.players[activeIndex].selectedWeapon) {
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
			if (lastKeyAction == 8 || lastKeyAction == 8) {
				aimAngle -= 3;
				switch (GameData.players[activeIndex].selectedWeapon) {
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

			// Left and right set or clear the facing bit and start walking with unit state 1, but
			// only while bit 2 is set.
			if ((lastKeyAction == 4 || lastKeyAction == 4)
					&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
				GameData.players[activeIndex].activeUnit.flags |= 1;
				GameData.players[activeIndex].activeUnit.setState(1);
				focusActor = GameData.players[activeIndex].activeUnit;
			}
			if (lastKeyAction != 6 && lastKeyAction != 6
					|| (GameData.players[activeIndex].activeUnit.flags & 2) != 2) {
				break;
			}
			GameData.players[activeIndex].activeUnit.flags &= ~1;
			GameData.players[activeIndex].activeUnit.setState(1);
			focusActor = GameData.players[activeIndex].activeUnit;
			return;
		case 3:
			return;
		case 4:
			moveFreeCamera();
			return;
		// Fire confirmed. Most weapons go to state 6 for power and release. Weapons 43 and 45 have
		// already placed their tile, so they count the shot and wait in state 8. elapsedTime
		// restarts for the flight timers.
		case 5:
			switch (GameData.players[activeIndex].selectedWeapon) {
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
				turnState = 6;
				break;
			case 40:
				turnState = 6;
				break;
			case 43:
			case 45:
				turnState = 8;
				idleTicks = 0;
				animating = true;
				shotCount++;
				break;
			default:
				break;
			}
			elapsedTime = 0;
			return;
		// State 6 runs on every update until the weapon leaves it. Thrown weapons stay here while
		// fire is held, so spawnThrownActor can build power.
		case 6:
			switch (GameData.players[activeIndex].selectedWeapon) {
			// Weapon 0 puts the unit in state 16 with 60 fuel, which state 8 spends while
			// steering.
			case 0:
				GameData.players[activeIndex].activeUnit.setState(16);
				GameData.players[activeIndex].activeUnit.fuel = 60;
				GameData.players[activeIndex].activeUnit.frame = 22;
				if (GameData.players[activeIndex].ammo[GameData.players[activeIndex].selectedWeapon] > 0) {
					GameData.players[activeIndex].ammo[GameData.players[activeIndex].selectedWeapon]--;
				}
				turnState = 8;
				break;
			case 1:
				GameData.lowGravityOn = true;
				session.terrain.applyGravity();
				if (GameData.players[activeIndex].ammo[GameData.players[activeIndex].selectedWeapon] > 0) {
					GameData.players[activeIndex].ammo[GameData.players[activeIndex].selectedWeapon]--;
				}
				turnState = 8;
				break;
			// Weapon 2 waits until the unit reports state 13, then counts the shot and starts the
			// wait in state 8.
			case 2:
				if (GameData.players[activeIndex].activeUnit.state == 13) {
					turnState = 8;
					idleTicks = 0;
					animating = true;
					shotCount++;
				}
				break;
			case 3:
				spawnThrownActor(13);
				break;
			// Spawns a type 32 unit 12 px above the shooter, launched along the aim and carrying
			// the shooter's value. The shooter gets flag 0x1000000, and the turn waits in state
			// 35.
			case 4: {
				Unit hook = new Unit(owner, session, 32,
						GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
						(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
						0, (byte) 0);
				hook.setAimByAngle(819200, currentAimAngle() << 12);
				actors.addObject(hook);

				focusActor = hook;

				turnState = 35;
				GameData.players[activeIndex].activeUnit.flags |= 0x1000000;
				hook.value = GameData.players[activeIndex].activeUnit.value;
				shotCount++;

				if (GameData.soundEnabled) {
					session.intro.playAlert(4);
				}
				break;
			}
			case 6:
				GameData.players[activeIndex].activeUnit.setState(25);
				turnState = 8;
				break;
			case 7:
				spawnThrownActor(13);
				break;
			case 8:
				spawnThrownActor(29);
				break;
			case 9:
				spawnThrownActor(20);
				break;
			case 10:
				spawnThrownActor(13);
				break;
			case 11:
				spawnThrownActor(13);
				break;
			case 12:
				spawnThrownActor(13);
				break;
			// The fuse copies countdown, chosen with pendingKey 51, into the thrown actor. The
			// type check confirms a throw actually happened, since spawnThrownActor does not throw
			// while fire is still held.
			case 14:
				spawnThrownActor(14);
				if (focusActor.type == 14) {
					focusActor.durationMs = countdown;
				}
				break;
			case 15:
				spawnThrownActor(16);
				if (focusActor.type == 16) {
					focusActor.durationMs = countdown;
				}
				break;
			case 16:
				spawnThrownActor(13);
				break;
			case 17:
				spawnThrownActor(18);
				break;
			case 18:
				spawnThrownActor(15);
				break;
			case 19:
				// Sets specialActive so that state 8 can later trigger the thrown actors with key
				// 5.
				GameData.specialActive = true;
				spawnThrownActor(30);
				break;
			case 20:
				rebalanceHealth();
				turnState = 8;
				break;
			case 21:
				GameData.players[activeIndex].activeUnit.setState(15);
				turnState = 8;
				break;
			case 22:
				spawnThrownActor(13);
				break;
			case 23:
				spawnThrownActor(13);
				break;
			case 24:
				spawnThrownActor(13);
				break;
			case 25:
				spawnThrownActor(13);
				break;
			// Weapon 26 launches a type 1 unit each time more than 1000 ms of frame time has built
			// up in state 6, with alert 3 at the start of each wait. Setting actionDone blocks
			// free look.
			case 26:
				actionDone = true;
				if (pendingShotTimer == 0 && GameData.soundEnabled) {
					session.intro.playAlert(3);
				}
				pendingShotTimer += owner.lastFrameTime;
				if (pendingShotTimer > 1000) {
					pendingShotTimer = 0;
					Unit shot = new Unit(owner, session, 1,
							GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
					shot.label = GameData.players[activeIndex].activeUnit.label;
					shot.setAimByAngle(819200, currentAimAngle() << 12);
					actors.addObject(shot);
					focusActor = actors.getLastObject();
					turnState = 7;
					shotCount++;
					if (GameData.soundEnabled) {
						session.intro.playAlert(4);
					}
				}
				break;
			case 27:
				spawnThrownActor(13);
				break;
			case 28: {
				// air strike enters from the chosen side
				Unit plane;
				// The unit starts at x = -200 moving right or at x = 968 moving left, at height
				// 30. strikeFromRight is reset afterward for the next use.
				if (!strikeFromRight) {
					plane = new Unit(owner, session, 22, -200, 30, 0, (byte) 0);
					plane.body.velocity.posX = 1228800;
				} else {
					plane = new Unit(owner, session, 22, 968, 30, 0, (byte) 0);
					plane.body.velocity.posX = -1228800;
				}

				strikeFromRight = false;

				actors.addObject(plane);

				focusActor = actors.getLastObject();
				turnState = 7;
				shotCount++;

				if (GameData.soundEnabled) {
					session.intro.playAlert(11);
				}
				break;
			}
			case 29:
				spawnThrownActor(13);
				break;
			case 30:
				spawnThrownActor(13);
				break;
			case 31:
				spawnThrownActor(13);
				break;
			case 32:
				spawnThrownActor(13);
				break;
			case 33:
				spawnThrownActor(13);
				break;
			case 34:
				spawnThrownActor(13);
				break;
			case 35:
				spawnThrownActor(13);
				break;
			case 36:
				spawnThrownActor(13);
				break;
			case 37:
				spawnThrownActor(13);
				break;
			// Weapons 38 to 40 start 12 px above the shooter and are pushed 10 px along the aim.
			// Weapon 40 waits in state 8 rather than following the flight in state 7.
			case 38: {
				Unit explosive = new Unit(owner, session, 28,
						GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
						(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
						0, (byte) 0);
				moveActorByAngle(explosive, 10);

				actors.addObject(explosive);

				focusActor = actors.getLastObject();
				turnState = 7;
				shotCount++;
				break;
			}
			case 39: {
				Unit explosive = new Unit(owner, session, 19,
						GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
						(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
						0, (byte) 0);
				moveActorByAngle(explosive, 10);

				actors.addObject(explosive);

				focusActor = actors.getLastObject();
				turnState = 7;
				shotCount++;
				break;
			}
			case 40: {
				Unit explosive = new Unit(owner, session, 12,
						GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
						(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
						0, (byte) 0);
				moveActorByAngle(explosive, 10);

				actors.addObject(explosive);

				focusActor = actors.getLastObject();
				turnState = 8;
				shotCount++;
				break;
			}
			case 41:
				spawnThrownActor(13);
				break;
			case 42:
				spawnThrownActor(13);
				break;
			// Weapon 44 adds a type 33 unit carrying the shooter's value and waits in state 36,
			// where key 5 can set it off.
			case 44: {
				Unit blowtorch = new Unit(owner, session, 33,
						GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
						GameData.players[activeIndex].activeUnit.body.position.posY >> 12,
						0, (byte) 0);

				actors.addObject(blowtorch);

				focusActor = GameData.players[activeIndex].activeUnit;
				turnState = 36;

				blowtorch.value = GameData.players[activeIndex].activeUnit.value;
				shotCount++;
				break;
			}
			case 45:
				spawnThrownActor(13);
				break;
			default:
				break;
			}
			return;
		// During the flight, units holding the listed weapons may still walk with left and right.
		case 7:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameData.players[activeIndex].selectedWeapon) {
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
					if ((lastKeyAction == 4 || lastKeyAction == 4)
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						focusActor = GameData.players[activeIndex].activeUnit;
						GameData.players[activeIndex].activeUnit.flags |= 1;
						GameData.players[activeIndex].activeUnit.setState(1);
					}
					if (lastKeyAction != 6 && lastKeyAction != 6
							|| (GameData.players[activeIndex].activeUnit.flags & 2) != 2) {
						break;
					}
					focusActor = GameData.players[activeIndex].activeUnit;
					GameData.players[activeIndex].activeUnit.flags &= ~1;
					GameData.players[activeIndex].activeUnit.setState(1);
					return;
				default:
					return;
				}
			}
			break;
		case 8:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameData.players[activeIndex].selectedWeapon) {
				case 0:
					// jet pack steering
					UnitHandler.thrust.posX = 0;
					UnitHandler.thrust.posY = 0;
					focusActor = GameData.players[activeIndex].activeUnit;
					focusActor.setState(16);
					// Each held direction sets a thrust, uses one fuel and applies it; thrust is
					// cleared first, so letting go stops the push. Fuel below 0, or less than 2
					// seconds of turn time, ends the flight, uses up the ammo and returns to
					// aiming.
					if (lastKeyAction == 2 || lastKeyAction == 2) {
						UnitHandler.thrust.posY = -1433600;
						focusActor.fuel--;
						focusActor.emitParticles((byte) 1);
					}
					if (lastKeyAction == 4 || lastKeyAction == 4) {
						UnitHandler.thrust.posX = -1228800;
						focusActor.flags |= 1;
						focusActor.frame = 22;
						focusActor.fuel--;
						focusActor.emitParticles((byte) 1);
					}
					if (lastKeyAction == 6 || lastKeyAction == 6) {
						UnitHandler.thrust.posX = 1228800;
						focusActor.flags &= ~1;
						focusActor.frame = 22;
						focusActor.fuel--;
						focusActor.emitParticles((byte) 1);
					}
					if (focusActor.fuel >= 0 && turnTimeLeft >= 2) {
						break;
					}
					focusActor.setState(6);
					GameData.players[activeIndex].resetWeapon();
					turnState = 2;
					return;
				case 1:
					GameData.players[activeIndex].resetWeapon();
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
					if ((lastKeyAction == 4 || lastKeyAction == 4)
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						focusActor = GameData.players[activeIndex].activeUnit;
						GameData.players[activeIndex].activeUnit.flags |= 1;
						GameData.players[activeIndex].activeUnit.setState(1);
						if (GameData.soundEnabled) {
							session.intro.playSound(9);
						}
					}
					if (lastKeyAction != 6 && lastKeyAction != 6
							|| (GameData.players[activeIndex].activeUnit.flags & 2) != 2) {
						break;
					}
					focusActor = GameData.players[activeIndex].activeUnit;
					GameData.players[activeIndex].activeUnit.flags &= ~1;
					GameData.players[activeIndex].activeUnit.setState(1);
					return;
				default:
					return;
				}
			}
			break;
		// The second shot aims 2 degrees per update, within the same weapon ranges as state 2.
		case 9:
			if (lastKeyAction == 2 || lastKeyAction == 2) {
				focusActor = GameData.players[activeIndex].activeUnit;
				aimAngle += 2;
				switch (GameData.players[activeIndex].selectedWeapon) {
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
			if (lastKeyAction == 8 || lastKeyAction == 8) {
				focusActor = GameData.players[activeIndex].activeUnit;
				aimAngle -= 2;
				switch (GameData.players[activeIndex].selectedWeapon) {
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
			if (lastKeyAction == 4 || lastKeyAction == 4) {
				focusActor = GameData.players[activeIndex].activeUnit;
				if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
					GameData.players[activeIndex].activeUnit.flags |= 1;
					GameData.players[activeIndex].activeUnit.setState(1);
				}
			}
			if (lastKeyAction != 6 && lastKeyAction != 6) {
				break;
			}
			focusActor = GameData.players[activeIndex].activeUnit;
			if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
				GameData.players[activeIndex].activeUnit.flags &= ~1;
				GameData.players[activeIndex].activeUnit.setState(1);
				if (GameData.soundEnabled) {
					session.intro.playSound(9);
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
			// move the target cursor
			int step = 4;
			// The cursor moves 4 px per update, or 2 for weapons 43 and 45. The clamp values are
			// the pixel limits in 12-bit fixed point: y 0..512 (2097152 = 512<<12) and x 10..758
			// (40960 and 3104768).
			if (GameData.players[activeIndex].selectedWeapon == 43
					|| GameData.players[activeIndex].selectedWeapon == 45) {
				step = 2;
			}
			if (lastKeyAction == 2 || lastKeyAction == 2) {
				focusActor.body.position.posY -= step << 12;
				if (focusActor.body.position.posY >> 12 < 0) {
					focusActor.body.position.posY = 0;
				}
			}
			if (lastKeyAction == 8 || lastKeyAction == 8) {
				focusActor.body.position.posY += step << 12;
				if (focusActor.body.position.posY >> 12 > 512) {
					focusActor.body.position.posY = 2097152;
				}
			}
			if (lastKeyAction == 4 || lastKeyAction == 4) {
				focusActor.body.position.posX -= step << 12;
				if (focusActor.body.position.posX >> 12 < 10) {
					focusActor.body.position.posX = 40960;
				}
			}
			if (lastKeyAction != 6 && lastKeyAction != 6) {
				break;
			}
			focusActor.body.position.posX += step << 12;
			if (focusActor.body.position.posX >> 12 > 758) {
				focusActor.body.position.posX = 3104768;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Free look pans 8 px per update in the held direction, within 0..768 by 0..512. It sets
	 * freeLook, so updateCamera stops following focusActor, and it does nothing once actionDone is
	 * set.
	 */
	private void moveFreeCamera() {
		if (!actionDone) {
			if (lastKeyAction == 2 || lastKeyAction == 2) {
				cursorY -= 8;
				if (cursorY < 0) {
					cursorY = 0;
				}
				freeLook = true;
			}
			if (lastKeyAction == 8 || lastKeyAction == 8) {
				cursorY += 8;
				if (cursorY > 512) {
					cursorY = 512;
				}
				freeLook = true;
			}
			if (lastKeyAction == 4 || lastKeyAction == 4) {
				cursorX -= 8;
				if (cursorX < 0) {
					cursorX = 0;
				}
				freeLook = true;
			}
			if (lastKeyAction == 6 || lastKeyAction == 6) {
				cursorX += 8;
				if (cursorX > 768) {
					cursorX = 768;
				}
				freeLook = true;
			}
		}
	}

	/**
	 * Runs at most once per 100 ms of wall time, however fast frames arrive, and does nothing
	 * while paused. All tick counts below are in these 100 ms units.
	 */
	private void updateTimers() {
		if (System.currentTimeMillis() - lastTickTime >= 100L) {
			lastTickTime = System.currentTimeMillis();
			if (!MainGameCanvas.paused) {
				if (bannerText != null && --bannerTimer <= 0) {
					bannerText = null;
					bannerTimer = 0;
				}

				if (turnState == 17 && ++spriteFrame > 3) {
					spriteFrame = 3;
				}

				// Because of the post-increment, modifierActive lasts ticks 0..6 and closes on the
				// 7th, while chargeActive applies its timeout impulse on the 3rd tick.
				if (modifierActive && modifierTicks++ >= 6) {
					modifierActive = false;
				}

				// A single key-12 press has timed out: the unit loses bit 2, enters state 2 and
				// gets the timeout impulse chosen by its facing.
				if (chargeActive && chargeTicks++ >= 2) {
					GameData.players[activeIndex].activeUnit.flags &= ~2;
					GameData.players[activeIndex].activeUnit.setState(2);

					if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
						GameData.players[activeIndex].activeUnit.setAimByAngle(
								491520, 532480);
					} else {
						GameData.players[activeIndex].activeUnit.setAimByAngle(
								491520, 204800);
					}

					chargeActive = false;
				}

				// once per second
				if (++frameCounter >= 10) {
					frameCounter = 0;
					// Turn seconds count down only in the human active states 2, 5, 8, 9 and 14.
					// At 0, timeOut is set, and the listed target-based weapons use up their ammo.
					switch (turnState) {
					case 2:
					case 5:
					case 8:
					case 9:
					case 14:
						if (--turnTimeLeft <= 0) {
							turnTimeLeft = 0;
							timeOut = true;

							switch (GameData.players[activeIndex].selectedWeapon) {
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
								GameData.players[activeIndex].resetWeapon();
								break;
							default:
								break;
							}
						}

						// The match clock runs only in versus. Other modes keep refilling it, so
						// sudden death never starts there.
						if (!GameData.partyMode && !GameData.ladderMode
								&& !GameData.campaignMode
								&& !GameData.tutorialMode) {
							matchTimeLeft--;
							break;
						}
						matchTimeLeft = matchLengthSeconds();
						break;
					default:
						break;
					}
				}

				// Weapon 45 switches the animating wait off on every tick, so state 8 never waits
				// between its placements.
				switch (GameData.players[activeIndex].selectedWeapon) {
				case 45:
					idleTicks = 0;
					animating = false;
					break;
				default:
					break;
				}

				// The animating wait ends after 30 ticks. At exactly tick 10, if everything has
				// settled and weapon 26 is not selected, a crate may drop.
				if (animating) {
					if (++idleTicks >= 30) {
						idleTicks = 0;
						animating = false;
					}

					if (idleTicks == 10 && actors.allObjectsFinished()
							&& GameData.players[activeIndex].selectedWeapon != 26) {
						dropRandomCrate();
					}
				}
			}
		}
	}

	/**
	 * Sometimes drops a crate at a random free spot.
	 */
	private void dropRandomCrate() {
		// Drops happen only outside tutorial, campaign, stage and "demo", and only when
		// randomInt(0,1) returns 0.
		if (!GameData.tutorialMode && !GameData.campaignMode
				&& !GameData.partyMode) {
			if (MainGameCanvas.gameSelect.equals("demo")) {
				return;
			}

			if (session.randomInt(0, 1) != 0) {
				return;
			}

			int found = 0;
			int tx = 0;
			int ty = 0;
			int tries = 0;

			// Tries up to 100 random even points. occupancy is a half-resolution bitmap: row =
			// y/2, and each int holds 32 columns of x/2. x 130 and y 202 give row 101, word 2, bit
			// 1, and the row 20 px higher is 91. Both cells must be free, and y must sit more than
			// 4 above the map height.
			while (found == 0 && tries < 100) {
				tries++;

				tx = session.randomInt(80, 688);
				ty = session.randomInt(20, 364);

				if (tx % 2 == 1) {
					tx++;
				}

				if (ty % 2 == 1) {
					ty++;
				}

				int row = ty >> 1;
				int rowAbove = ty - 20 >> 1;
				int col = (tx >> 1) / 32;
				int bit = (tx >> 1) - 32 * col;

				if (LandscapeMap.inBounds(col, row, bit)
						&& (LandscapeMap.occupancy[row][col] & (1 << bit)) != (1 << bit)
						&& LandscapeMap.inBounds(col, rowAbove, bit)
						&& (LandscapeMap.occupancy[rowAbove][col] & (1 << bit)) != (1 << bit)
						&& ty < LandscapeMap.groundY - 4) {
					found = 1;
				}
			}

			if (found != 0) {
				// A roll below 2 picks from rareDropIds as type 7, below 9 from weaponIds as type
				// 6, and anything else makes a type 8 unit; each comes with a type 9 unit a few
				// pixels lower. A failed weighted pick, or an id from 28 to 34 without
				// terrainTypeA, drops nothing.
				byte roll = (byte) session.randomInt(0, 9);
				Unit crate;
				Unit teleportEffect;
				if (roll < 2) {
					byte weaponId;
					if ((weaponId = pickWeightedId(rareDropIds)) < 0) {
						return;
					}

					crate = new Unit(owner, session, 7, tx, ty - 20, 0, weaponId);
					teleportEffect = new Unit(owner, session, 9, tx, ty - 20 + 8, 0,
							(byte) 0);

					if (GameData.soundEnabled) {
						session.intro.playAlert(19);
					}
				} else if (roll < 9) {
					byte weaponId;
					if ((weaponId = pickWeightedId(weaponIds)) < 0) {
						return;
					}

					if (!GameData.terrainTypeA
							&& (weaponId == 28 || weaponId == 29
									|| weaponId == 30 || weaponId == 31
									|| weaponId == 32 || weaponId == 33 || weaponId == 34)) {
						return;
					}

					crate = new Unit(owner, session, 6, tx, ty - 20, 0, weaponId);
					teleportEffect = new Unit(owner, session, 9, tx, ty - 20 + 6, 0,
							(byte) 0);

					if (GameData.soundEnabled) {
						session.intro.playAlert(19);
					}
				} else {
					crate = new Unit(owner, session, 8, tx, ty - 20, 0, (byte) 0);
					teleportEffect = new Unit(owner, session, 9, tx, ty - 20 + 8, 0,
							(byte) 0);

					if (GameData.soundEnabled) {
						session.intro.playAlert(19);
					}
				}
				// The camera follows the new drop.
				actors.addObject(crate);
				actors.addObject(teleportEffect);
				focusActor = crate;
			}
			return;
		}
	}

	/**
	 * Each id gets a slice of 0..1000 proportional to column 2 of its weaponSetup row, using the
	 * truncated base 1000/total. Weights 1, 2, 1 give base 250 and slices (0,250), (250,750),
	 * (750,1000). The ends are exclusive, so a draw on a boundary or past the last slice returns
	 * -1, as does a zero total.
	 */
	private byte pickWeightedId(byte[] ids) {
		int total = 0;
		for (int i = 0; i < ids.length; i++) {
			total += GameData.weaponSetup[GameData.weaponSetupRow(ids[i])][2];
		}

		if (total == 0) {
			return -1;
		}

		int base = 1000 / total;
		int min = 0;
		byte chosen = -1;
		int randomValue = session.randomInt(0, 1000);

		for (int i = 0; i < ids.length; i++) {
			if (randomValue > min
					&& randomValue < min
							+ GameData.weaponSetup[GameData.weaponSetupRow(ids[i])][2]
							* base) {
				chosen = ids[i];
				break;
			}

			min += GameData.weaponSetup[GameData.weaponSetupRow(ids[i])][2] * base;
		}

		return chosen;
	}

	/**
	 * Starts the next attempt in stage mode.
	 */
	private void resetTurn() {
		// Stage attempts always restart with team 0 and clear the per-turn flags.
		activeIndex = 0;
		shotCount = 0;
		timeOut = false;
		freeLook = false;
		actionDone = false;

		GameData.players[activeIndex].turnStarted = false;
		GameData.players[activeIndex].resetWeapon();
		GameData.players[activeIndex].startTurn();

		if (GameData.players[activeIndex].activeUnit.state == 1) {
			GameData.players[activeIndex].activeUnit.setState(0);
			GameData.players[activeIndex].activeUnit.body.velocity.posX = 0;
		}

		// Then applies the same score and survival rules as the stage branch of checkRoundEnd. If
		// the attempt may go on, the turn waits for its first key in state 16.
		if (GameData.scoreFlag == 1) {
			GameData.teamScores[GameData.partyPlayer] = turnTimeLeft;
		}

		if (GameData.targetsHit < 5
				&& GameData.teamScores[GameData.partyPlayer] != -1) {
			GameData.teamScores[GameData.partyPlayer] = -2;
			turnState = 10;
			endMode = 3;
			return;
		}

		if ((GameData.players[activeIndex].activeUnit.flags & 0x800) != 2048
				&& (GameData.players[activeIndex].activeUnit.flags & 0x1000) != 4096
				&& (GameData.players[activeIndex].activeUnit.flags & 8) != 8
				&& GameData.players[activeIndex].activeUnit.value >= 100) {
			if (turnTimeLeft <= 0) {
				GameData.teamScores[GameData.partyPlayer] = -2;
				turnState = 10;
				endMode = 3;
				return;
			}
			if (GameData.teamScores[GameData.partyPlayer] != -1) {
				turnState = 10;
				endMode = 2;
				return;
			}
			pendingReveal = true;
			turnState = 16;
			return;
		}

		GameData.teamScores[GameData.partyPlayer] = -2;
		turnState = 10;
		endMode = 3;
	}

	/**
	 * Closes the finished turn and hands play to the next eligible team. It clears per-turn flags,
	 * counts the turn, rolls new wind, sweeps dead units, and ends the round when at most one team
	 * is left.
	 */
	private void beginNextTurn() {
		int aliveTeams = 0;
		int found = 0;
		int nextIndex = activeIndex;
		int wrapped = 0;

		GameData.lowGravityOn = false;
		GameData.specialActive = false;

		session.terrain.applyGravity();
		GameData.players[activeIndex].hasWalked = false;

		GameData.jetpackUsed = false;

		GameData.turnCount++;

		GameData.players[activeIndex].resetWeapon();

		// Tutorial levels 6 and 5 use fixed wind. Everything else rolls 0..280 whole units with a
		// random sign, stored in 12-bit fixed point.
		if (GameData.tutorialMode) {
			if (GameData.tutorialLevel == 6) {
				UnitHandler.wind.posX = 1146880;
			} else if (GameData.tutorialLevel == 5) {
				UnitHandler.wind.posX = 0;
			} else {
				UnitHandler.wind.posX = session.randomInt(0, 280) << 12;
				if (session.randomInt(0, 1) == 0) {
					UnitHandler.wind.posX = -UnitHandler.wind.posX;
				}
			}
		} else {
			UnitHandler.wind.posX = session.randomInt(0, 280) << 12;

			if (session.randomInt(0, 1) == 0) {
				UnitHandler.wind.posX = -UnitHandler.wind.posX;
			}
		}

		shotCount = 0;

		turnTimeLeft = turnDuration();

		timeOut = false;

		if (GameData.players[activeIndex].activeUnit.state == 1) {
			GameData.players[activeIndex].activeUnit.setState(0);
			GameData.players[activeIndex].activeUnit.body.velocity.posX = 0;
		}

		freeLook = false;
		actionDone = false;

		// Same dead-unit sweep as in checkRoundEnd, but without the early exit.
		for (int i = 0; i < GameData.teamCount; i++) {
			int removed = 0;
			for (int j = 0; j < GameData.players[i].units.size(); j++) {
				Unit actor;
				if ((((actor = (Unit) GameData.players[i].units.elementAt(j)).flags & 0x800) == 2048
						|| (actor.flags & 8) == 8 || actor.value <= 0)
						&& (actor.flags & 0x1000) != 4096) {
					actor.flags |= 0x1000;
					GameData.players[i].removeUnit(j);
					removed++;
				}
			}

			GameData.players[i].unitsLeft -= removed;
		}

		for (int i = 0; i < GameData.teamCount; i++) {
			GameData.players[i].isDone = GameData.players[i].checkDone();
		}

		// Counts teams with any alive unit; unlike checkRoundEnd, this ignores sides.
		for (int i = 0; i < GameData.teamCount; i++) {
			for (int j = 0; j < GameData.players[i].units.size(); j++) {
				if ((GameData.players[i].aliveMask & (1 << j)) == (1 << j)) {
					aliveTeams++;
					break;
				}
			}
		}

		if (!GameData.ladderMode && !GameData.campaignMode
				|| GameData.players[0].unitsLeft >= 1) {
			if (aliveTeams == 1) {
				turnState = 10;
				endMode = 2;
				return;
			}
			if (aliveTeams == 0) {
				turnState = 10;
				endMode = 1;
				return;
			}

			// Round-robin search from the current team. Once every team has turnStarted, all flags
			// are cleared so a new round begins, and reaching the current team a second time ends
			// the round as won. A team is skipped if it started this round and is not done, has no
			// units left, or shares the current side.
			while (found == 0) {
				nextIndex++;

				if (nextIndex == GameData.teamCount) {
					nextIndex = 0;
				}

				int started = 0;
				for (int i = 0; i < GameData.teamCount; i++) {
					if (GameData.players[i].turnStarted) {
						started++;
					}
				}

				if (started == GameData.teamCount) {
					for (int i = 0; i < GameData.teamCount; i++) {
						GameData.players[i].turnStarted = false;
					}
				}

				if (nextIndex == activeIndex) {
					if (wrapped != 0) {
						turnState = 10;
						endMode = 2;
						return;
					}
					wrapped = 1;

					for (int i = 0; i < GameData.teamCount; i++) {
						GameData.players[i].turnStarted = false;
					}
				}

				if (GameData.players[nextIndex].turnStarted
						&& !GameData.players[nextIndex].isDone
						|| GameData.players[nextIndex].unitsLeft <= 0
						|| GameData.players[nextIndex].side == GameData.players[activeIndex].side) {
					continue;
				}

				activeIndex = nextIndex;
				GameData.players[activeIndex].turnStarted = true;
				GameData.players[activeIndex].startTurn();

				// Computer teams start planning, while human teams wait in state 16 for a key.
				if (GameData.players[activeIndex].isComputer) {
					beginAiTurn();
				} else {
					pendingReveal = true;
					turnState = 16;
				}

				found = 1;
			}

			// Refreshes every team after a successful handover; this is not reached when the round
			// ends here.
			for (int i = 0; i < GameData.teamCount; i++) {
				GameData.players[i].refresh();
			}
			return;
		}

		turnState = 10;
		endMode = 3;
	}

	/**
	 *
	 * @param g
	 */
	private void paintCrosshair(Graphics g) {
		// Draws only while the active unit is in state 0 and holds one of the listed weapons. The
		// crosshair sits 163840>>12 = 40 px along the mirrored aim from the unit's screen point
		// plus 4.
		if (GameData.players[activeIndex].activeUnit.state != 0) {
			return;
		}
		switch (GameData.players[activeIndex].selectedWeapon) {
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
			g.drawImage(GameData.aimCursorImage,
					GameData.players[activeIndex].activeUnit.screenX + 4
							+ (FixedMath.mul(163840, FixedMath.cos(FixedMath.mul(
									(currentAimAngle() << 12) / 360 * 2,
									GameData.FIXED_3_142))) >> 12),
					GameData.players[activeIndex].activeUnit.screenY + 4
							+ (FixedMath.mul(163840, -FixedMath.sin(FixedMath.mul(
									(currentAimAngle() << 12) / 360 * 2,
									GameData.FIXED_3_142))) >> 12),
					Graphics.TOP | Graphics.LEFT);
			return;
		default:
			return;
		}
	}

	/**
	 * Pushes actor distance pixels along the current aim, mirrored for facing. y is negated
	 * because screen y grows downward, as the camera clamps show.
	 */
	private void moveActorByAngle(Unit actor, int distance) {
		int angle = FixedMath.mul((currentAimAngle() << 12) / 360 * 2,
				GameData.FIXED_3_142);

		int step = distance << 12;

		int dx = FixedMath.mul(step, FixedMath.cos(angle));
		int dy = FixedMath.mul(step, -FixedMath.sin(angle));

		actor.body.position.posX = actor.body.position.posX + dx;
		actor.body.position.posY = actor.body.position.posY + dy;
	}

	/**
	 * Turns the signed aimAngle into 0..359 and mirrors it across the vertical for a unit facing
	 * left. aimAngle 30 gives 30, or 150 facing left; aimAngle -30 gives 330, or 210 facing left.
	 */
	private int currentAimAngle() {
		int angle;

		if (aimAngle < 0) {
			angle = 360 + aimAngle;
		} else {
			angle = aimAngle;
		}

		// mirror when facing left
		if ((GameData.players[activeIndex].activeUnit.flags & 1) == 1) {
			if (angle < 180) {
				angle = 180 - angle;
			} else {
				angle = 180 + (360 - angle);
			}
		}
		return angle;
	}

	/**
	 * Folds an angle in 0..359 back into the -90..90 aimAngle range, mirroring the left half: 150
	 * gives 30, 210 gives -30 and 300 gives -60. 360 or more, and any negative input, give 0.
	 */
	private int toSignedAngle(int t) {
		int angle = 0;

		if (t >= 360) {
			t = 0;
		}

		if (t >= 0 && t <= 90) {
			angle = t;
		}

		if (t > 90 && t <= 180) {
			angle = FixedMath.abs(t - 180);
		}

		if (t > 180 && t <= 270) {
			angle = -(t - 180);
		}

		if (t > 270 && t <= 359) {
			angle = t - 360;
		}

		return angle;
	}

	/**
	 * Fires a projectile, or builds up power while the fire key is held.
	 */
	private void spawnThrownActor(int type) {
		// Type 29 always throws at full power. powerLevel is forced to 400, so a release throws at
		// 400, and a held key reaches 410 and throws at once.
		if (type == 29) {
			powerLevel = 400;
		}

		// When fire is released, the throw uses the power built so far and starts 15 px along the
		// aim for types 13, 20 and 29. Each update with fire held adds 10, so full power takes 40
		// updates and then throws automatically from 40 px out.
		if (lastKeyAction != 5 && lastKeyAction != 5) {
			if (GameData.soundEnabled) {
				session.intro.stop();

				if (type != 13 && type != 20 && type != 29) {
					session.intro.playSound(14);
				} else {
					session.intro.playSound(1);
				}
			}

			Unit projectile;
			focusActor = projectile = new Unit(owner, session, type,
					GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
					(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
					0, (byte) 0);
			if (type == 13 || type == 20 || type == 29) {
				moveActorByAngle(projectile, 15);
			}

			projectile.setAimByAngle(powerLevel << 12, currentAimAngle() << 12);
			actors.addObject(projectile);
			turnState = 7;
			shotCount++;
		} else {
			powerLevel += 10;

			if (type != 29 && GameData.soundEnabled && effectPlayed == 0) {
				effectPlayed = 1;
				session.intro.playSound(0);
			}

			if (powerLevel >= 400) {
				if (GameData.soundEnabled) {
					session.intro.stop();

					if (type != 13 && type != 20 && type != 29) {
						session.intro.playSound(14);
					} else {
						session.intro.playSound(1);
					}
				}
				powerLevel = 400;
				Unit projectile;
				focusActor = projectile = new Unit(owner, session, type,
						GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
						(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
						0, (byte) 0);

				if (type == 13 || type == 20 || type == 29) {
					moveActorByAngle(projectile, 40);
				}
				projectile.setAimByAngle(powerLevel << 12, currentAimAngle() << 12);
				actors.addObject(projectile);
				turnState = 7;
				shotCount++;
				return;
			}
		}
	}

	/**
	 * Shows floating damage numbers one unit at a time.
	 *
	 * @param g
	 * @return true when no damage is left to show
	 */
	private boolean drawDamageText(Graphics g) {
		for (int i = 0; i < GameData.teamCount; i++) {
			for (int j = 0; j < GameData.players[i].units.size(); j++) {
				Unit actor;
				// Handles only the first alive unit that has an animation and nonzero healthChange, then
				// returns false. Units are visited team by team, so each one waits for the one
				// before.
				if ((GameData.players[i].aliveMask & (1 << j)) == (1 << j)
						&& (actor = (Unit) GameData.players[i].units.elementAt(j)).animation != null
						&& actor.healthChange != 0) {
					focusActor = actor;
					freeLook = false;

					// Phase 1 records the start time, updates the side's bar score, and renders
					// the labels with the new value floored at 0. It then restores value, so the
					// unit keeps its old value while the number floats.
					if (damageTextStart == 0L) {
						damageTextStart = System.currentTimeMillis();

						adjustTeamScore(actor, i);

						actor.value += actor.healthChange;

						if (actor.value < 0) {
							actor.value = 0;
						}

						actor.renderLabels();

						actor.value -= actor.healthChange;
					} else if (System.currentTimeMillis() - damageTextStart <= 2000L) {
						int textWidth;
						if (actor.healthChange > 0) {
							textWidth = GameData.smallFont.measureText("" + actor.healthChange);
						} else {
							textWidth = GameData.smallFont.measureText("" + actor.healthChange);
						}

						int textY = GameData.interpolate(System.currentTimeMillis(),
								damageTextStart, 2000, actor.screenY - 13,
								actor.screenY - 60);

						if (actor.healthChange > 0) {
							session.drawLabel(g, actor.screenX
									+ (actor.animation.cellWidth >> 1)
									- (textWidth >> 1) - 4, textY, ""
									+ actor.healthChange, 0xFFFFFF, false);
						} else {
							session.drawLabel(g, actor.screenX
									+ (actor.animation.cellWidth >> 1)
									- (textWidth >> 1) - 4, textY, ""
									+ actor.healthChange, 0xFFFFFF, false);
						}
					} else {
						// Phase 3 commits the healthChange, puts units at 0 or below into state 4, and
						// clears the start time for the next unit.
						actor.value += actor.healthChange;

						if (actor.value <= 0) {
							actor.setState(4);
						}
						actor.healthChange = 0;

						damageTextStart = 0L;
					}

					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Applies a unit's pending healthChange to its side's bar total without taking more than
	 * the unit had. Value 30 with healthChange -50 takes 30 off, value 80 with healthChange -50
	 * takes 50, and positive healthChange adds in full.
	 */
	public final void adjustTeamScore(Unit actor, int team) {
		for (int h = 0; h < teamScores.length; h++) {
			if (teamScores[h][1] == GameData.players[team].side) {
				if (actor.value + actor.healthChange <= 0) {
					teamScores[h][0] -= actor.value;
				} else {
					teamScores[h][0] += actor.healthChange;
				}
			}
		}
	}

	/**
	 * Places actors of the given type on free ground with clear space above.
	 */
	private void addRandomActors(int count, int type) {
		// Places count actors, trying up to 100 random even points for each, so fewer may appear
		// on a crowded map. The point's bit must be clear, the row below set, and the rows above
		// clear (3 for most types, 31 for type 21); running off the top fails, and isAreaClear has
		// the final say.
		for (int n = 0; n < count; n++) {
			int placed = 0;
			int tries = 0;
			while (placed == 0 && tries < 100) {
				tries++;

				int x = session.randomInt(20, 748);
				int y = session.randomInt(20, 364);

				if (x % 2 == 1) {
					x++;
				}

				if (y % 2 == 1) {
					y++;
				}

				int row = y >> 1;
				int col = (x >> 1) / 32;
				int bit = (x >> 1) - 32 * col;

				if (LandscapeMap.inBounds(col, row, bit)
						&& (LandscapeMap.occupancy[row][col] & (1 << bit)) != (1 << bit)
						&& (LandscapeMap.occupancy[row + 1][col] & (1 << bit)) == (1 << bit)) {
					int clearHeight = 4;
					if (type == 21) {
						clearHeight = 32;
					}
					int clear = 1;
					for (int k = 1; k < clearHeight; k++) {
						if (row - k >= 0) {
							if ((LandscapeMap.occupancy[row - k][col] & (1 << bit)) == (1 << bit)) {
								clear = 0;
							}
						} else {
							clear = 0;
						}
					}

					if (clear != 0 && actors.isAreaClear(x, y, type)) {
						Unit actor = new Unit(owner, session, type, x, y, 0,
								(byte) 0);
						actors.addObject(actor);
						placed = 1;
					}
				}
			}
		}
	}

	/**
	 * Splits the average of the teams' totalHealth evenly over each team's remaining units and
	 * writes it as healthChange, so drawDamageText animates every unit to its share. Totals 300 and 100
	 * average 200; a team with 4 units gets 50 each, so a unit at 80 gets -30. A share of 0 or
	 * less becomes 10, and teams with no units are skipped.
	 */
	private void rebalanceHealth() {
		int total = 0;
		for (int i = 0; i < GameData.teamCount; i++) {
			total += GameData.players[i].totalHealth;
		}
		int average = total / GameData.teamCount;

		for (int i = 0; i < GameData.teamCount; i++) {
			if (GameData.players[i].unitsLeft != 0) {
				int target = average / GameData.players[i].unitsLeft;
				for (int j = 0; j < GameData.players[i].units.size(); j++) {
					if ((GameData.players[i].aliveMask & (1 << j)) == (1 << j)) {
						Unit actor = (Unit) GameData.players[i].units.elementAt(j);

						if (target <= 0) {
							target = 10;
						}

						actor.healthChange = target - actor.value;
					}
				}
			}
			GameData.players[i].refresh();
		}
	}

	/**
	 * Starts a computer turn; sound stays muted while it thinks.
	 */
	private void beginAiTurn() {
		// In the tutorial the computer always uses weapon 47.
		if (GameData.tutorialMode) {
			GameData.players[activeIndex].selectedWeapon = 47;
		}
		// soundWasOn remembers whether to unmute, and restoreSound uses it once planning ends.
		GameData.soundWasOn = false;
		if (GameData.soundEnabled) {
			GameData.soundWasOn = true;
			GameData.soundEnabled = false;
		}
		turnState = 17;
		spriteFrame = 0;
	}

	/**
	 * Called from paintFrame once the thinking icon reaches frame 3.
	 */
	private void startAiPlanning() {
		turnState = 18;
	}

	/**
	 * Unmutes only if sound was on before the computer turn and the game is not paused.
	 */
	private void restoreSound() {
		if (GameData.soundWasOn && !MainGameCanvas.paused) {
			GameData.soundEnabled = true;
		}
	}

	/**
	 * One planning pass. With a target in range, a tutorial computer passes the turn; otherwise a
	 * planned shot goes to state 29, and failing that the unit walks once per turn. No target, or
	 * no possible walk, ends the turn in state 15.
	 */
	private void planAiMove() {
		if (findNearestEnemy()) {
			if (GameData.tutorialMode) {
				turnState = 15;
				restoreSound();
				return;
			}

			if (chooseAiWeapon()) {
				turnState = 29;
				restoreSound();
			} else if (!GameData.players[activeIndex].hasWalked) {
				GameData.players[activeIndex].hasWalked = true;
				Unit unit = (Unit) GameData.players[activeIndex].units
						.elementAt(GameData.players[activeIndex].activeUnitIndex);
				int direction;
				// For a stored walkDirection of 0 or 1 both branches flip it, so the walk
				// alternates whichever side the enemy is on.
				if (GameData.players[activeIndex].nearestEnemy.body.position.posX >> 12 < unit.body.position.posX >> 12) {
					if (GameData.players[activeIndex].walkDirection == 1) {
						direction = 0;
						GameData.players[activeIndex].walkDirection = 0;
					} else {
						direction = 1;
						GameData.players[activeIndex].walkDirection = 1;
					}
				} else if (GameData.players[activeIndex].walkDirection == 0) {
					direction = 1;
					GameData.players[activeIndex].walkDirection = 1;
				} else {
					direction = 0;
					GameData.players[activeIndex].walkDirection = 0;
				}

				// If the first try finds no movement, an identical second tryWalk runs. Direction
				// 1 walks through state 20 and direction 0 through state 21.
				if (tryWalk(unit, (byte) direction) == 1) {
					if (direction == 1) {
						turnState = 20;
						restoreSound();
					} else {
						turnState = 21;
						restoreSound();
					}
				} else if (tryWalk(unit, (byte) direction) == 1) {
					if (direction == 1) {
						turnState = 20;
						restoreSound();
					} else {
						turnState = 21;
						restoreSound();
					}
				} else {
					turnState = 15;
					restoreSound();
				}
			} else {
				turnState = 15;
				restoreSound();
			}
		} else {
			turnState = 15;
		}
		restoreSound();
	}

	/**
	 * Finds the closest unit of another side in pixels, starting from a limit of 1000; in campaign
	 * only human teams are targets. Units with flag 0x1000 are skipped, and the distance and unit
	 * are stored on the active team.
	 */
	private boolean findNearestEnemy() {
		GameData.players[activeIndex].nearestDistance = 1000;
		boolean found = false;
		Unit unit = (Unit) GameData.players[activeIndex].units
				.elementAt(GameData.players[activeIndex].activeUnitIndex);
		for (int i = 0; i < GameData.teamCount; i++) {
			if (GameData.players[i].side != GameData.players[activeIndex].side
					&& (GameData.campaignMode && !GameData.players[i].isComputer || !GameData.campaignMode)) {
				for (int j = 0; j < GameData.players[i].units.size(); j++) {
					Unit other;
					int dist;
					if (((other = (Unit) GameData.players[i].units.elementAt(j)).flags & 0x1000) != 4096
							&& (dist = FixedMath.abs(Vector2.distance(
									unit.body.position, other.body.position) >> 12)) < GameData.players[activeIndex].nearestDistance) {
						GameData.players[activeIndex].nearestDistance = dist;
						found = true;
						GameData.players[activeIndex].nearestEnemy = other;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Simulates a walk in the given direction.
	 *
	 * @return 1 when the unit would end up somewhere else
	 */
	private byte tryWalk(Unit unit, byte direction) {
		// A fresh probe with the walker's team is built for each try. The walker and the probe get
		// the same facing, so the real unit also ends up turned toward the walk.
		Unit probe;
		(probe = new Unit(owner, session, session.teamNames[0], 0,
				unit.body.position.posX >> 12, unit.body.position.posY >> 12,
				100 + 50 * GameData.healthLevel, (byte) 0)).label = unit.label;
		if (direction == 1) {
			unit.flags |= 1;
			probe.flags |= 1;
			probe.setState(1);
			GameData.players[activeIndex].landingX = simulateWalk(probe, timeStep);
		} else {
			unit.flags &= ~1;
			probe.flags &= ~1;
			probe.setState(1);
			GameData.players[activeIndex].landingX = simulateWalk(probe, timeStep);
		}
		// landingX keeps the probe's end point in fixed point, and comparing whole pixels decides
		// whether the walk goes anywhere.
		if (GameData.players[activeIndex].landingX >> 12 != unit.body.position.posX >> 12) {
			return 1;
		}
		return 0;
	}

	/**
	 * Walks the probe at a fixed horizontal speed set by its facing, in substeps counted from
	 * GameData.FIXED_0_1. A stop sets flag 8 and restores the last position: on flag 0x80 or
	 * 0x400000, a downward speed above 80 whole units, or 20 substeps without x moving. The next
	 * pass then sets 0x800 and returns x in fixed point.
	 */
	public final int simulateWalk(Unit probe, int dt) {
		int step = dt;
		int ox = probe.body.position.posX;
		int stuck = 0;

		while ((probe.flags & 0x800) != 2048) {
			int frameStep = step;

			if ((probe.flags & 1) == 1) {
				probe.body.velocity.posX = -122880;
			} else {
				probe.body.velocity.posX = 122880;
			}

			if ((probe.flags & 8) == 8) {
				probe.flags |= 0x800;
				return probe.body.position.posX;
			}

			if ((probe.flags & 0x80) != 128) {
				int steps;
				if ((steps = (FixedMath.div(frameStep, GameData.FIXED_0_1) >> 12) + 1) != 0) {
					frameStep = FixedMath.div(frameStep, steps << 12);
				}

				for (int j = 0; j < steps; j++) {
					probe.body.clearForce();

					if ((probe.flags & 0x40) != 64) {
						probe.body.addForce(UnitHandler.gravity);
					}

					if (probe.body.position.posX == ox) {
						stuck++;
					}

					ox = probe.body.position.posX;
					int oy = probe.body.position.posY;
					probe.body.moveWithCollision(probe, frameStep);
					if ((probe.flags & 0x80) == 128) {
						probe.body.position.posX = ox;
						probe.body.position.posY = oy;
						probe.flags |= 8;
						break;
					}

					if (probe.body.velocity.posY >> 12 > 80) {
						probe.body.position.posX = ox;
						probe.body.position.posY = oy;
						probe.flags |= 8;
						break;
					}

					if (probe.body.position.posX >> 12 == ox >> 12
							&& probe.body.position.posY >> 12 == oy >> 12
							&& (probe.flags & 0x400000) == 4194304) {
						probe.body.position.posX = ox;
						probe.body.position.posY = oy;
						probe.flags |= 8;
						break;
					}

					if ((probe.flags & 0x400000) == 4194304) {
						probe.body.position.posX = ox;
						probe.body.position.posY = oy;
						probe.flags |= 8;
						break;
					}

					if (stuck >= 20) {
						probe.body.position.posX = ox;
						probe.body.position.posY = oy;
						probe.flags |= 8;
						break;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Picks a weapon, angle and power for the computer player.
	 *
	 * @return true when a plan was made
	 */
	private boolean chooseAiWeapon() {
		// bestPriority and bestDistance are shared by all weapons, so a later weapon replaces the
		// plan only with priority at least as high and a closer landing. Weapon 21 at priority 100
		// makes 26 (31) and 39 (34) skip.
		boolean chosen = false;
		int bestPriority = -1;
		int priority = 0;
		int bestDistance = 1000;
		Unit unit = (Unit) GameData.players[activeIndex].units
				.elementAt(GameData.players[activeIndex].activeUnitIndex);
		int power = 0;
		int angle = 0;
		// First shot: scans every slot whose ammo is not 0 (negative counts as available) and that
		// is unlocked by rounds played, as in the weapon grid.
		if (shotCount != 1) {
			for (byte weapon = 0; weapon < 49; weapon++) {
				if ((GameData.players[activeIndex].ammo[weapon] < 0 || GameData.players[activeIndex].ammo[weapon] > 0)
						&& GameData.turnCount / GameData.teamCount >= GameData.weaponSetup[GameData
								.weaponSetupRow(weapon)][1]) {
					switch (weapon) {
					// Weapon 7, priority 25, is tried only when the enemy is more than 40 px away.
					// The unit faces the enemy and sweeps 32 angles in 5 degree steps outward from
					// horizontal (0..155 facing right, 180 down to 25 facing left) and powers 400
					// down to 50 in steps of 50.
					case 7: {
						priority = 25;
						if (bestPriority > 25
								|| GameData.players[activeIndex].nearestDistance <= 40) {
							break;
						}
						if (unit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
							unit.flags &= ~1;
							angle = -5;
						} else {
							unit.flags |= 1;
							angle = 185;
						}
						Unit probe = new Unit(owner, session, 13,
								unit.body.position.posX >> 12,
								(unit.body.position.posY >> 12) - 12, 0, (byte) 0);
						for (int n = 0; n < 32; n++) {
							if ((unit.flags & 1) == 1) {
								angle -= 5;
							} else {
								angle += 5;
							}
							for (power = 400; power > 0; power -= 50) {
								probe.setAimByAngle(power << 12, angle << 12);
								probe.body.position.posX = unit.body.position.posX;
								probe.body.position.posY = unit.body.position.posY - 49152;
								probe.flags &= ~4;
								probe.flags &= ~8;
								probe.flags &= ~0x80;
								probe.flags &= ~0x800;
								simulateTrajectory(probe, timeStep);
								int dist;
								// A landing counts when it beats the best distance, lies within
								// 100 px of the enemy and more than 100 px from the shooter.
								// Within 32 px the whole search stops at once.
								if ((dist = FixedMath.abs(Vector2.distance(
										probe.body.position,
										GameData.players[activeIndex].nearestEnemy.body.position) >> 12)) < bestDistance
										&& dist < 100
										&& FixedMath.abs(Vector2.distance(
												probe.body.position,
												unit.body.position) >> 12) > 100
										&& 25 >= bestPriority) {
									bestPriority = 25;
									bestDistance = dist;
									GameData.players[activeIndex].plannedAngle = angle;
									GameData.players[activeIndex].plannedPower = power;
									GameData.players[activeIndex].plannedTimer = 3000;
									GameData.players[activeIndex].selectedWeapon = weapon;
									chosen = true;
									if (angle > 90 && angle <= 270) {
										unit.flags |= 1;
									} else {
										unit.flags &= ~1;
									}
									if (bestDistance <= 32) {
										power = 350;
										n = 32;
										break;
									}
								}
							}
						}
						break;
					}
					// Weapon 14, priority 30: 16 angles and powers in steps of 20, needing a
					// landing within 40 px of the enemy and over 80 px from the shooter. The fuse
					// is the simulated flight time clamped to 100..10000 ms, and the weapon is
					// drawn from 14..18, with 16 turned into 15.
					case 14: {
						if (weapon == 14) {
							priority = 30;
						}
						if (bestPriority > priority
								|| GameData.players[activeIndex].nearestDistance <= 40) {
							break;
						}
						if (unit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
							unit.flags &= ~1;
							angle = -5;
						} else {
							unit.flags |= 1;
							angle = 185;
						}
						Unit probe = new Unit(owner, session, 14,
								unit.body.position.posX >> 12,
								(unit.body.position.posY >> 12) - 12, 0, (byte) 0);
						for (int n = 0; n < 16; n++) {
							if ((unit.flags & 1) == 1) {
								angle -= 5;
							} else {
								angle += 5;
							}
							for (power = 400; power > 0; power -= 20) {
								probe.setAimByAngle(power << 12, angle << 12);
								probe.body.position.posX = unit.body.position.posX;
								probe.body.position.posY = unit.body.position.posY - 49152;
								probe.flags &= ~4;
								probe.flags &= ~8;
								probe.flags &= ~0x80;
								probe.flags &= ~0x800;
								int flightTime = simulateTrajectory(probe, timeStep);
								int dist;
								if ((dist = FixedMath.abs(Vector2.distance(
										probe.body.position,
										GameData.players[activeIndex].nearestEnemy.body.position) >> 12)) < bestDistance
										&& dist <= 40
										&& FixedMath.abs(Vector2.distance(
												probe.body.position,
												unit.body.position) >> 12) > 80
										&& priority >= bestPriority) {
									bestPriority = priority;
									bestDistance = dist;
									GameData.players[activeIndex].plannedAngle = angle;
									GameData.players[activeIndex].plannedPower = power;
									GameData.players[activeIndex].plannedTimer = flightTime;
									if (GameData.players[activeIndex].plannedTimer < 100) {
										GameData.players[activeIndex].plannedTimer = 100;
									}
									if (GameData.players[activeIndex].plannedTimer > 10000) {
										GameData.players[activeIndex].plannedTimer = 10000;
									}
									GameData.players[activeIndex].selectedWeapon = (byte) session
											.randomInt(14, 18);
									if (GameData.players[activeIndex].selectedWeapon == 16) {
										GameData.players[activeIndex].selectedWeapon = 15;
									}
									chosen = true;
									if (bestDistance <= 32) {
										power = 350;
										n = 16;
										break;
									}
								}
							}
						}
						break;
					}
					// Weapon 21, priority 100, is used only when the enemy is within 20 px. The
					// unit faces the enemy with angle 0, and nothing is simulated.
					case 21:
						priority = 100;
						if (bestPriority > 100
								|| GameData.players[activeIndex].nearestDistance > 20) {
							break;
						}
						if (unit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
							unit.flags &= ~1;
						} else {
							unit.flags |= 1;
						}
						bestPriority = 100;
						GameData.players[activeIndex].plannedAngle = 0;
						GameData.players[activeIndex].plannedPower = power;
						GameData.players[activeIndex].plannedTimer = 3000;
						GameData.players[activeIndex].selectedWeapon = weapon;
						chosen = true;
						break;
					// Weapon 26, priority 31, aims straight at a point 10 px below the enemy's
					// origin (40960 is 10 in 12-bit fixed point) at power 200. The landing must be
					// more than 40 px from the shooter.
					case 26: {
						actionDone = true;
						priority = 31;
						if (bestPriority > 31) {
							break;
						}
						Unit probe = new Unit(owner, session, 1,
								unit.body.position.posX >> 12,
								(unit.body.position.posY >> 12) - 12, 0, (byte) 0);
						Vector2 aimPoint = new Vector2(
								GameData.players[activeIndex].nearestEnemy.body.position.posX,
								GameData.players[activeIndex].nearestEnemy.body.position.posY + 40960);
						angle = probe.body.position.angleTo(aimPoint) >> 12;
						power = 200;
						probe.setAimByAngle(200 << 12, angle << 12);
						simulateTrajectory(probe, timeStep);
						int dist;
						if ((dist = FixedMath.abs(Vector2.distance(
								probe.body.position,
								GameData.players[activeIndex].nearestEnemy.body.position) >> 12)) < bestDistance
								&& FixedMath.abs(Vector2.distance(
										probe.body.position, unit.body.position) >> 12) > 40
								&& 31 >= bestPriority) {
							bestPriority = 31;
							bestDistance = dist;
							GameData.players[activeIndex].plannedAngle = angle;
							GameData.players[activeIndex].plannedPower = 200;
							GameData.players[activeIndex].plannedTimer = 0;
							GameData.players[activeIndex].selectedWeapon = weapon;
							chosen = true;
							if (angle > 90 && angle <= 270) {
								unit.flags |= 1;
								break;
							}
							unit.flags &= ~1;
						}
						break;
					}
					// Weapon 39, priority 34: a type 19 probe 12 px ahead toward the enemy is
					// simulated as placed, with no aim set. The weapon is drawn from 38..40, with
					// a 5000 ms timer.
					case 39: {
						if (weapon == 39) {
							priority = 34;
						}
						if (bestPriority > priority) {
							break;
						}
						Unit probe;
						if (unit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
							unit.flags &= ~1;
							probe = new Unit(owner, session, 19,
									(unit.body.position.posX >> 12) + 12,
									(unit.body.position.posY >> 12) - 12, 0, (byte) 0);
						} else {
							unit.flags |= 1;
							probe = new Unit(owner, session, 19,
									(unit.body.position.posX >> 12) - 12,
									(unit.body.position.posY >> 12) - 12, 0, (byte) 0);
						}
						simulateTrajectory(probe, timeStep);
						int dist;
						if ((dist = FixedMath.abs(Vector2.distance(
								probe.body.position,
								GameData.players[activeIndex].nearestEnemy.body.position) >> 12)) < bestDistance
								&& FixedMath.abs(Vector2.distance(
										probe.body.position, unit.body.position) >> 12) > 80
								&& priority >= bestPriority) {
							bestPriority = priority;
							bestDistance = dist;
							GameData.players[activeIndex].plannedAngle = angle;
							GameData.players[activeIndex].plannedPower = power;
							GameData.players[activeIndex].plannedTimer = 5000;
							GameData.players[activeIndex].selectedWeapon = (byte) session
									.randomInt(38, 40);
							chosen = true;
						}
						break;
					}
					default:
						break;
					}
				}
			}
			return chosen;
		}

		// Second shot (shotCount 1): plans weapon 26 aimed at the enemy as above when its probe
		// lands more than 40 px away, and reports a plan in either case.
		actionDone = true;
		Unit probe = new Unit(owner, session, 1, unit.body.position.posX >> 12,
				(unit.body.position.posY >> 12) - 12, 0, (byte) 0);
		Vector2 aimPoint = new Vector2(
				GameData.players[activeIndex].nearestEnemy.body.position.posX,
				GameData.players[activeIndex].nearestEnemy.body.position.posY + 40960);
		int shotAngle = probe.body.position.angleTo(aimPoint) >> 12;
		probe.setAimByAngle(200 << 12, shotAngle << 12);
		simulateTrajectory(probe, timeStep);
		if (FixedMath.abs(Vector2.distance(probe.body.position,
				unit.body.position) >> 12) > 40) {
			GameData.players[activeIndex].plannedAngle = shotAngle;
			GameData.players[activeIndex].plannedPower = 200;
			GameData.players[activeIndex].plannedTimer = 0;
			GameData.players[activeIndex].selectedWeapon = 26;
			chosen = true;
			if (shotAngle > 90 && shotAngle <= 270) {
				unit.flags |= 1;
			} else {
				unit.flags &= ~1;
			}
		} else {
			chosen = true;
		}
		return chosen;
	}

	private int checkAimResult() {
		return 0;
	}

	/**
	 * Used by state 33 to plan the second weapon-26 shot, starting again from the thinking state.
	 */
	private void restartAiTurn() {
		beginAiTurn();
	}

	/**
	 * Runs the computer player's turn states.
	 */
	public final void updateComputerTurn() {
		// States 20 and 21 walk the unit toward landingX. It keeps walking while more than 8 px
		// (32768) away on the approach side, pauses while bit 2 is clear, and stops at once on
		// flag 0x400000. It is then placed 8 px from the target and stopped, and the turn ends in
		// state 15.
		switch (turnState) {
		case 19:
			return;
		case 20:
			if ((GameData.players[activeIndex].activeUnit.flags & 0x400000) == 4194304) {
				GameData.players[activeIndex].activeUnit.setState(0);
				GameData.players[activeIndex].activeUnit.body.position.posX = GameData.players[activeIndex].landingX + 32768;
				GameData.players[activeIndex].activeUnit.body.velocity.posX = 0;
				GameData.players[activeIndex].activeUnit.body.velocity.posY = 0;
				turnState = 15;
				return;
			}
			if (GameData.players[activeIndex].activeUnit.body.position.posX > GameData.players[activeIndex].landingX + 32768) {
				if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
					GameData.players[activeIndex].activeUnit.flags |= 1;
					GameData.players[activeIndex].activeUnit.setState(1);
					return;
				}
				break;
			}
			GameData.players[activeIndex].activeUnit.setState(0);
			GameData.players[activeIndex].activeUnit.body.position.posX = GameData.players[activeIndex].landingX + 32768;
			GameData.players[activeIndex].activeUnit.body.velocity.posX = 0;
			GameData.players[activeIndex].activeUnit.body.velocity.posY = 0;
			turnState = 15;
			return;
		case 21:
			if ((GameData.players[activeIndex].activeUnit.flags & 0x400000) == 4194304) {
				GameData.players[activeIndex].activeUnit.setState(0);
				GameData.players[activeIndex].activeUnit.body.position.posX = GameData.players[activeIndex].landingX - 32768;
				GameData.players[activeIndex].activeUnit.body.velocity.posX = 0;
				GameData.players[activeIndex].activeUnit.body.velocity.posY = 0;
				turnState = 15;
				return;
			}
			if (GameData.players[activeIndex].activeUnit.body.position.posX < GameData.players[activeIndex].landingX - 32768) {
				if ((GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
					GameData.players[activeIndex].activeUnit.flags &= ~1;
					GameData.players[activeIndex].activeUnit.setState(1);
					return;
				}
				break;
			}
			GameData.players[activeIndex].activeUnit.setState(0);
			GameData.players[activeIndex].activeUnit.body.position.posX = GameData.players[activeIndex].landingX - 32768;
			GameData.players[activeIndex].activeUnit.body.velocity.posX = 0;
			GameData.players[activeIndex].activeUnit.body.velocity.posY = 0;
			turnState = 15;
			return;
		case 22:
		case 23:
		case 24:
		case 25:
			return;
		// States 26 and 27 turn the aim 3 degrees per update within the same weapon ranges as a
		// human player.
		case 26:
			aimAngle += 3;
			switch (GameData.players[activeIndex].selectedWeapon) {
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
			switch (GameData.players[activeIndex].selectedWeapon) {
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
		// Turns plannedAngle into aimAngle so the HUD and the unit match the plan, then sends the
		// listed weapons to state 30 to fire.
		case 29:
			aimAngle = toSignedAngle(GameData.players[activeIndex].plannedAngle);

			switch (GameData.players[activeIndex].selectedWeapon) {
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
				turnState = 30;
				break;
			default:
				break;
			}
			elapsedTime = 0;
			return;
		// Fires the planned weapon once: projectiles through spawnPlanned, weapon 21 as a unit
		// action, and 38 to 40 spawned 12 px toward the enemy's side; all then wait in state 31.
		// Weapon 2 waits for unit state 13.
		case 30:
			switch (GameData.players[activeIndex].selectedWeapon) {
			case 2:
				if (GameData.players[activeIndex].activeUnit.state == 13) {
					turnState = 32;
					idleTicks = 0;
					animating = true;
					shotCount++;
				}
				break;
			case 7:
				spawnPlanned(13);
				break;
			case 14:
				spawnPlanned(14);
				break;
			case 15:
				spawnPlanned(16);
				break;
			case 17:
			case 19:
				spawnPlanned(18);
				break;
			case 18:
				spawnPlanned(15);
				break;
			case 21:
				activateUnitAction(21);
				break;
			case 26:
				spawnPlanned(1);
				break;
			case 38: {
				Unit explosive;
				if (GameData.players[activeIndex].activeUnit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
					explosive = new Unit(owner, session, 28,
							(GameData.players[activeIndex].activeUnit.body.position.posX >> 12) + 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
				} else {
					explosive = new Unit(owner, session, 28,
							(GameData.players[activeIndex].activeUnit.body.position.posX >> 12) - 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
				}
				actors.addObject(explosive);

				focusActor = actors.getLastObject();
				turnState = 31;
				shotCount++;
				break;
			}
			case 39: {
				Unit explosive;
				if (GameData.players[activeIndex].activeUnit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
					explosive = new Unit(owner, session, 19,
							(GameData.players[activeIndex].activeUnit.body.position.posX >> 12) + 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
				} else {
					explosive = new Unit(owner, session, 19,
							(GameData.players[activeIndex].activeUnit.body.position.posX >> 12) - 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
				}
				actors.addObject(explosive);

				focusActor = actors.getLastObject();
				turnState = 31;
				shotCount++;
				break;
			}
			case 40: {
				Unit explosive;
				if (GameData.players[activeIndex].activeUnit.body.position.posX <= GameData.players[activeIndex].nearestEnemy.body.position.posX) {
					explosive = new Unit(owner, session, 12,
							(GameData.players[activeIndex].activeUnit.body.position.posX >> 12) + 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
				} else {
					explosive = new Unit(owner, session, 12,
							(GameData.players[activeIndex].activeUnit.body.position.posX >> 12) - 12,
							(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
							0, (byte) 0);
				}
				actors.addObject(explosive);

				focusActor = actors.getLastObject();
				turnState = 31;
				shotCount++;
				break;
			}
			default:
				break;
			}
			return;
		case 31:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameData.players[activeIndex].selectedWeapon) {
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
					int result;
					if ((result = checkAimResult()) == -1
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						focusActor = GameData.players[activeIndex].activeUnit;
						GameData.players[activeIndex].activeUnit.flags |= 1;
						GameData.players[activeIndex].activeUnit.setState(1);
					}

					if (result == 1
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						focusActor = GameData.players[activeIndex].activeUnit;
						GameData.players[activeIndex].activeUnit.flags &= ~1;
						GameData.players[activeIndex].activeUnit.setState(1);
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
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameData.players[activeIndex].selectedWeapon) {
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
					int result;
					if ((result = checkAimResult()) == -1
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						focusActor = GameData.players[activeIndex].activeUnit;
						GameData.players[activeIndex].activeUnit.flags |= 1;
						GameData.players[activeIndex].activeUnit.setState(1);
					}

					if (result == 1
							&& (GameData.players[activeIndex].activeUnit.flags & 2) == 2) {
						focusActor = GameData.players[activeIndex].activeUnit;
						GameData.players[activeIndex].activeUnit.flags &= ~1;
						GameData.players[activeIndex].activeUnit.setState(1);
					}
					break;
				}
				default:
					break;
				}
				return;
			}
			break;
		// Restarts the computer turn, which plans the second weapon-26 shot because shotCount is 1
		// by then.
		case 33:
			restartAiTurn();
			break;
		default:
			break;
		}
	}

	/**
	 * Simulates a projectile flight.
	 *
	 * @return estimated flight time in milliseconds
	 */
	public final int simulateTrajectory(Unit probe, int dt) {
		int ticks = 0;
		// A null probe gets the default 3000.
		if (probe == null) {
			return 3000;
		}

		int step = dt;
		// Flies the probe under gravity unless flag 0x40 is set, and wind unless 0x20, in substeps
		// as in simulateWalk. Types 1, 12, 13 and 19 stop on flag 0x80 or 4, and 14 and 16 only on
		// 0x80. A stop returns step times ticks, in whole units, times 1000; other types never
		// move here and hit the 200-tick limit, which returns 3000.
		while ((probe.flags & 0x800) != 2048) {
			int frameStep = step;

			if ((probe.flags & 8) == 8) {
				probe.flags |= 0x800;
				return (FixedMath.mul(step, ticks << 12) >> 12) * 1000;
			}

			if ((probe.flags & 0x80) != 128) {
				int steps;
				if ((steps = (FixedMath.div(frameStep, GameData.FIXED_0_1) >> 12) + 1) != 0) {
					frameStep = FixedMath.div(frameStep, steps << 12);
				}

				for (int j = 0; j < steps; j++) {
					probe.body.clearForce();

					if ((probe.flags & 0x40) != 64) {
						probe.body.addForce(UnitHandler.gravity);
					}

					if ((probe.flags & 0x20) != 32) {
						probe.body.addForce(UnitHandler.wind);
					}

					// homing towards the target point
					if ((probe.flags & 0x40000) == 262144) {
						// The pull is four times the remaining offset to the target, so it weakens
						// as the probe closes in. The probe is left where it stopped, which
						// chooseAiWeapon reads as the landing point.
						Vector2 pull;
						(pull = new Vector2()).posX = ((targetX << 12) - probe.body.position.posX) << 2;
						pull.posY = ((targetY << 12) - probe.body.position.posY) << 2;
						probe.body.addForce(pull);
					}

					switch (probe.type) {
					case 1:
					case 12:
					case 13:
					case 19:
						probe.body.moveWithTileCollision(probe, frameStep);
						if ((probe.flags & 0x80) != 128 && (probe.flags & 4) != 4) {
							break;
						}
						probe.flags |= 8;
						break;
					case 14:
					case 16:
						probe.body.moveWithTileCollision(probe, frameStep);
						if ((probe.flags & 0x80) == 128) {
							probe.flags |= 8;
						}
						break;
					default:
						break;
					}
				}

				if (++ticks > 200) {
					return 3000;
				}
			}
		}
		return 3000;
	}

	/**
	 * Unit action for weapon 21: sets unit state 15, counts a shot, then waits in state 31.
	 */
	private void activateUnitAction(int type) {
		GameData.players[activeIndex].activeUnit.setState(15);
		turnState = 31;
		shotCount++;
	}

	/**
	 * Fires a computer projectile of the given type from 12 px above the shooter with the planned
	 * power and angle, uses plannedTimer as its fuse, and then waits in state 31.
	 */
	private void spawnPlanned(int type) {
		Unit projectile;
		focusActor = projectile = new Unit(owner, session, type,
				GameData.players[activeIndex].activeUnit.body.position.posX >> 12,
				(GameData.players[activeIndex].activeUnit.body.position.posY >> 12) - 12,
				0, (byte) 0);
		projectile.setAimByAngle(GameData.players[activeIndex].plannedPower << 12,
				GameData.players[activeIndex].plannedAngle << 12);

		projectile.durationMs = GameData.players[activeIndex].plannedTimer;
		actors.addObject(projectile);

		turnState = 31;
		shotCount++;
	}
}
