/*
 * Runs the game as a stage machine driven by one repeating frame callback. Each run() advances the
 * current stage (loading, menu, match), sleeps to hold about 35 ms per frame, repaints
 * synchronously and reschedules itself with callSerially. paint(), keyPressed() and keyReleased()
 * switch on the same stage byte, so a stage value selects both what is updated and what is drawn
 * and which keys apply. init() must run before the first frame, because it creates the loading
 * bar, assets and menu that the stages use.
 */
package unnamed;

import Worms2007.Worms2007_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public boolean quitting;
	public long pausedAt = 0;
	/**
	 * Set by the MIDlet in startApp; paint() draws nothing until it is true.
	 */
	public boolean started;
	private volatile Thread thread;
	private Worms2007_2 midlet;
	private long frameStart;
	private long frameEnd;
	public long frameMillis;
	private long sleepMillis;
	public byte stage;
	public int height;
	public int width;
	private GameMenu scene;
	public GameAssets data;
	private LoadingBar loadingBar;
	public Match match;
	/**
	 * Static, so the pause state is shared by every instance and read by the stage and key logic
	 * without a canvas reference.
	 */
	public static boolean paused;
	public static boolean pauseHandled;

	public GameCanvas(final Worms2007_2 midlet) {
		this.midlet = midlet;
		started = false;
		quitting = false;
		data = null;
		scene = null;
		loadingBar = null;
		paused = false;
		setFullScreenMode(true);
	}

	public final void init() {
		// Size is read once here, after the constructor has switched to full-screen mode, and is
		// reused for every repaint and layout.
		height = getHeight();
		width = getWidth();

		loadingBar = new LoadingBar(this);
		data = new GameAssets(this);
		scene = new GameMenu(this, data);

		// Texts are loaded before prepareLoading() so that stage 1 can begin loading straight
		// away.
		GameAssets.loadTexts();

		data.prepareLoading();
		stage = 1;
	}

	/**
	 * Runs once on the thread from startThread(), then again each time callSerially hands it back,
	 * so frames repeat until the MIDlet is gone.
	 */
	public final synchronized void run() {
		if (quitting == false) {
			// start time
			frameStart = System.currentTimeMillis();

			// limit frame rate
			limitFrameRate();

			// display screen
			repaint(0, 0, width, height);
			serviceRepaints();

			// end time
			frameEnd = System.currentTimeMillis();
			// This time includes the sleep taken in limitFrameRate(), so it is the length of the
			// whole frame, not only of the drawing.
			frameMillis = frameEnd - frameStart;
		} else {
			// exit game
			data.release();
			if (scene != null) {
				scene.release();
			}
			if (match != null) {
				match.release();
			}
			// Releases assets, menu and match before the MIDlet is destroyed; the menu and match
			// may never have been created, hence the null checks.
			midlet.destroyApp(false);
		}

		// request the next frame
		Display.getDisplay(midlet).callSerially(this);
	}

	public final void limitFrameRate() {
		updateStage();

		try {
			// wait out the rest of a 35 ms frame; the last frame's sleep is taken off its length so
			// only its own work counts
			if (frameMillis - sleepMillis < 35) {
				sleepMillis = 35 - (frameMillis - sleepMillis);
				Thread.sleep(sleepMillis);
			} else {
				sleepMillis = 0;
				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateStage() {
		switch (stage) {
		// Stage 1 starts the bar and moves to stage 2, where each frame loads one more item; this
		// method never leaves stage 2 by itself.
		case 1:
			loadingBar.start(88);

			// switch stage
			stage = 2;
			break;
		case 2:
			data.loadNext();
			loadingBar.update();
			break;
		case 3:
			stage = 4;
			break;
		case 4:
			// load menu images
			GameAssets.menuBackground = GameAssets.loadImage("/res/7");
			GameAssets.menuTitle = GameAssets.loadImage("/res/8");
			GameAssets.menuSprites = GameAssets.loadImage("/res/9");

			stage = 5;
			break;
		case 5:
			break;
		// Dropping the menu images and running gc frees memory before the later stages; case 4
		// loads them again if the menu is reached once more.
		case 6:
			// clean menu images
			GameAssets.menuBackground = null;
			GameAssets.menuTitle = null;
			GameAssets.menuSprites = null;
			System.gc();

			stage = 7;
			break;
		case 7:
			stage = 8;
			break;
		case 8:
			break;
		case 9:
			data.level = new Level(this, data);
			if (GameAssets.lowMemory) {
				loadingBar.start(100);
			} else {
				loadingBar.start(100);
			}

			match = new Match(this, data);
			match.loadPhase = 0;
			stage = 10;
			break;
		// Two phases: while loadPhase is 0, one loadStep runs per frame until it returns true;
		// phase 1 then only updates the bar until it finishes, and only then does the match begin
		// at stage 11.
		case 10:
			if (match.loadPhase != 0) {
				loadingBar.update();
				if (loadingBar.isFinished()) {
					stage = 11;
				}
				break;
			}

			if (match.loadStep()) {
				match.loadPhase = 1;
			} else {
				loadingBar.update();
			}
			break;
		case 11:
			// The current team decides whether AI or player input updates the match; neither
			// update runs while paused.
			if (GameAssets.teams[Match.currentTeam].computerControlled) {
				if (!paused) {
					match.updateComputer();
				}
			} else if (!paused) {
				match.updatePlayer();
			}

			// frame time in seconds as a fixed-point value
			match.frameDelta = FixedMath.fromInt((int) frameMillis);
			match.frameDelta = (FixedMath.div(match.frameDelta, FixedMath.fromInt(1000)));
			break;
		case 12:
			stage = 7;
			break;
		case 13:
			scene.reset();
			stage = 8;
			break;
		}
	}

	public final void paint(final Graphics g) {
		int i;
		String s = "";
		int textWidth = 0;

		if (started != true) {
			return;
		}

		// clear screen
		g.setColor(0xFFAB39);
		g.fillRect(0, 0, width, height);

		// render game
		switch (stage) {
		// Language picker: five entries centred horizontally, 18 pixels apart from y = 39, with a
		// red frame around the selected one.
		case 0:
			// display language options
			for (i = 0; i < 5; i++) {
				if (i == 0) {
					s = "ENGLISH";
				}
				if (i == 1) {
					s = "FRANÇAIS";
				}
				if (i == 2) {
					s = "ITALIANO";
				}
				if (i == 3) {
					s = "DEUTSCH";
				}
				if (i == 4) {
					s = "ESPAÑOL";
				}

				textWidth = GameAssets.font.stringWidth(s);
				if (GameAssets.language == i) {
					g.setColor(0xFF0000);
					g.drawRect((width >> 1) - (textWidth >> 1) - 4,
							39 + (18 * i) - 4, textWidth + 7, 16);
				}
				g.setColor(0xFFFFFF);
				g.fillRect((width >> 1) - (textWidth >> 1) - 2,
						39 + (18 * i) - 2, textWidth + 4, 13);
				g.setColor(0x000000);
				g.drawRect((width >> 1) - (textWidth >> 1) - 1,
						39 + (18 * i) - 1, textWidth + 1, 10);

				GameAssets.font.drawString(g, s, (width >> 1) - (textWidth >> 1),
						39 + (18 * i));
			}

			data.paintOverlay(g);

			break;
		case 2:
			loadingBar.render(g);

			break;
		case 5:
			// display menu
			scene.render(g);

			break;
		case 8:
			scene.render(g);

			break;
		case 9:
			break;
		case 10:
			loadingBar.render(g);
			break;
		case 11:
			// display game
			match.paint(g);

			break;
		}
	}

	public final void keyPressed(final int keyCode) {
		switch (stage) {
		case 0:
			// Up and down move through the five languages and wrap around, so moving up from 0
			// gives 4.
			if ((keyCode == KEY_NUM2) || (keyCode == -59)) {
				GameAssets.language--;
				if (GameAssets.language < 0) {
					GameAssets.language = 4;
				}
			}
			if ((keyCode == KEY_NUM8) || (keyCode == -60)) {
				GameAssets.language++;
				if (GameAssets.language > 4) {
					GameAssets.language = 0;
				}
			}
			// Confirming reloads the texts in the chosen language and restarts loading from stage
			// 1.
			if ((keyCode == KEY_NUM5) || (keyCode == -4) || (keyCode == -26)) {
				GameAssets.loadTexts();
				data.prepareLoading();
				stage = 1;
			}
			break;
		case 8:
			scene.handleKey(keyCode);
			break;
		case 9:
			break;
		case 11:
			// match interface
			match.keyPressed(keyCode);
			break;
		default:
			// In the other stages the only key handled is -4, and only to end a pause.
			if ((keyCode == -4) && (paused == true)) {
				resumeGame();
			}
			break;
		}
	}

	public final void keyReleased(final int keyCode) {
		switch (stage) {
		case 11:
			match.keyReleased(keyCode);
			break;
		}
	}

	public final synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void yieldThread() {
		if (thread != null) {
			Thread.yield();
		}
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void pauseGame() {
		// Sounds are left playing during the loading stages 2 and 10; the pause start time is
		// recorded only on the first call, so repeated hides keep the earlier time.
		if (!((this.stage == 2) || (this.stage == 10))) {
			this.data.stopSounds();
		}
		if (!paused) {
			paused = true;
			pauseHandled = false;
			pausedAt = System.currentTimeMillis();
		}
	}

	public final void resumeGame() {
		if (paused) {
			paused = false;
			// time spent paused
			pausedAt = System.currentTimeMillis() - pausedAt;
			GameAssets.pausedTime += pausedAt;
			pauseHandled = false;
		}
	}
}
