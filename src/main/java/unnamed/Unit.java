/*
 * Holds one game object: a unit with a name label and a value (type 0), or a shot, blast, crate,
 * projectile, fragment, mine, barrel, target, rope hook or similar typed object. Each object keeps
 * its physics body in 12-bit fixed point, its size, bit flags, animation frame and a per-type
 * state number. The constructors and reset pick size, sprite, bounce, timer and blastDamage from
 * the type, then create or re-place the PhysicsBody. Each frame, update advances the state machine
 * for the unit's type, handing types 0, 1, 2–4 and 6–8 to UnitHandler, and draw renders the
 * result. To explode, a unit calls spawnIfFree, which places a terrain tile and adds a new blast
 * unit of type 2–4 that inherits blastDamage; reset gives that blast unit its effect burst and the
 * camera focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	/**
	 * Shared by every unit. The labelled constructor sets it on its first call only, while reset
	 * overwrites it on every call.
	 */
	private static MainGameCanvas game;
	private static GameData gameData;
	
	/**
	 * Lets the labelled constructor set the shared statics just once. reset does not check it.
	 */
	private static byte initialized = 0;
	
	/**
	 * Both indexes are set to -1 by reset and stay that way until the caller assigns them.
	 * drawHeldWeapon compares them with BattleScreen.activeIndex and with that player's
	 * activeUnitIndex.
	 */
	public int unitIndex;
	public int playerIndex;
	
	/**
	 * type selects the case used in reset, update and draw. A subtype of 2, given to fragments,
	 * stops types 18 and 30 from splitting again and stops the timers of types 19 and 28.
	 */
	public int type;
	public int subtype;
	public int width;
	public int height;
	
	public int boundWidth;
	public int boundHeight;
	public String label;
	private int colorIndex;
	public int value;
	public int mass;
	
	public PhysicsBody body;
	
	public int teleportX;
	public int teleportY;
	public int screenX;
	public int screenY;
	public int offsetX;
	public int offsetY;
	
	/**
	 * Per-type state number. setState ignores every request once this is 99, but update often
	 * assigns it directly and so bypasses that guard.
	 */
	public int state;
	/**
	 * Bit set tested throughout. Bit 1 mirrors the sprite. When bit 4 is set, projectiles go on to
	 * detonate. Bit 8 is set once a unit has exploded or finished. Bit 0x200 arms mines, barrels
	 * and targets. Bits 0x400 and 0x800 lock setState and hide labels. Bit 0x20000 shows the
	 * countdown.
	 */
	public int flags;
	
	public SpriteFont animation;
	/**
	 * Recomputed from flag bit 1 at the start of every draw. Code that wants the sprite mirrored
	 * sets the flag, not this field.
	 */
	public byte flipped;
	public byte frame;
	public byte frameLimit;
	/**
	 * Set back to 0 by setState whenever the state really changes. Types 9 and 33 count animation
	 * steps in it.
	 */
	public byte stepCounter;
	/**
	 * Used as a counter: mines count blink toggles up to 8, and the airstrike plane counts dropped
	 * missiles up to 5.
	 */
	public byte hitCount;
	public int bounce;
	/**
	 * Measured as currentTimeMillis minus GameData.pausedTime. Every timer check subtracts the
	 * same pause offset, so time spent paused is not counted against durationMs.
	 */
	public long startTime;
	
	/**
	 * Static, so a single value is shared by all units. Type 33 uses it to place a tile at most
	 * once every 2000 ms.
	 */
	private static long lastShotTime = 0;
	
	/**
	 * Length of the unit's timer in ms, counted from startTime. draw shows a countdown only while
	 * this is non-zero and flag 0x20000 is set.
	 */
	public int durationMs;
	/**
	 * Each of these accumulators adds game.lastFrameTime or a scaled time step and acts once it
	 * passes a threshold: 80 ms for animation steps, 100 ms for particles and 480 ms for mine
	 * blinks.
	 */
	public int moveAccumulator;
	public int effectAccumulator;
	public int turnAccumulator;
	public byte aimFrame;
	/**
	 * Holds the negated value while adjustTeamScore runs for a unit that fell below the floor, and
	 * is zeroed straight afterwards.
	 */
	public int healthChange;
	/**
	 * Negative amount that spawnIfFree copies into the blast unit it creates.
	 */
	public int blastDamage;
	public boolean dustReady;
	
	/**
	 * Off-screen images that only the labelled constructor creates. renderLabels paints into them
	 * once, and draw copies them above type 0 units.
	 */
	private Image labelImage;
	private Graphics labelGraphics;
	private Image valueImage;
	private Graphics valueGraphics;
	
	/**
	 * Drawn as a number above a type 0 unit in place of its labels while flag 0x200000 is set.
	 */
	public int fuel;
	
	/**
	 * Builds a type 0 unit with a name label, team colour index, starting value and hitCount. The
	 * shared statics are set only if no earlier unit has set them.
	 */
	public Unit(MainGameCanvas gc, GameData gameData, String label, int color, int x, int y, int value, byte hitCount) {
		if(initialized < 1){
			game = gc;
			Unit.gameData = gameData;
			initialized = 1;
		}
		
		this.type = 0;
		this.subtype = 1;
		width = 10;
		height = 24;
		boundWidth = 20;
		boundHeight = 24;
		offsetX = 10;
		offsetY = 23;

		animation = GameData.wormSprite;
		flags = 0;
		// Bit 0x4000 is needed by drawHeldWeapon, which returns at once without it. reset clears
		// all flags, so units built through reset never show a held weapon.
		flags |= 0x20;
		flags |= 0x4000;
		state = 0;
		frame = 0;
		turnAccumulator = 0;
		durationMs = 0;
		healthChange = 0;
		fuel = 0;
		mass = 1<<12;
		bounce = GameData.FIXED_0_1;	
		dustReady = true;
		
		this.label = label;
		this.colorIndex = color;
		
		startTime = System.currentTimeMillis() - GameData.pausedTime;
		// Positions are passed to the body in 12-bit fixed point (x << 12), and mass 1<<12 stands
		// for 1.0 in the same format.
		body = new PhysicsBody(gc, gameData, x << 12, y << 12, mass);
		
		// The image width is the text width plus 3 and its height is 13. These match the outer
		// rectangle renderLabels draws: for text 30 pixels wide, the frame spans x 0..32 in a
		// 33-pixel image.
		labelImage = Image.createImage(GameData.smallFont.measureText(label)+3, 13);
		labelGraphics = labelImage.getGraphics();
		// The 18×11 value image is framed in renderLabels by a rectangle from 0,0 to 17,10.
		valueImage = Image.createImage(18, 11);
		valueGraphics = valueImage.getGraphics();		
		
		this.value = value;
		this.hitCount = hitCount;		
		
		// Must run after label, value and both images are set, because it measures and paints all
		// of them.
		renderLabels();
	}	
	
	/**
	 * Builds a typed unit through reset. labelImage and valueImage stay null on this path, and
	 * unitIndex and playerIndex start at -1.
	 */
	public Unit(MainGameCanvas game, GameData gameData, int type, int x, int y, int value, byte hitCount) {	
		reset(game, gameData, type, x, y, value, hitCount);
	}
	
	/**
	 * Re-initialises a unit for reuse: timers, indexes, state and counters are cleared, then size,
	 * sprite, bounce and timer are set from the type.
	 */
	public final void reset(MainGameCanvas game, GameData gameData, int type, int x, int y, int value, byte hitCount) {
		// Unlike the labelled constructor, this replaces the shared statics every time a unit is
		// reset.
		Unit.game = game; 
		Unit.gameData = gameData;

		// The timer restarts, so a reused unit counts its durationMs from now.
		startTime = System.currentTimeMillis() - GameData.pausedTime;
		durationMs = 0;		
		unitIndex = -1;
		playerIndex = -1;

		this.type = type;
		// All flags are cleared before each type case sets its own bits. Flags from a previous
		// use, such as the 0x4000 held-weapon bit, do not survive.
		flags = 0;
		this.state = 0;
		frame = 0;
		turnAccumulator = 0;		
		this.value = value;
		this.hitCount = hitCount;
		// bounce, mass, moveAccumulator and stepCounter are not cleared here. A type case that
		// does not assign them leaves the earlier values in place; for a newly built unit those
		// are Java's default 0.
		effectAccumulator = 0;
		healthChange = 0;

		// Resets the unit according to its current type and properties.
		switch (this.type) {
			// Small shot that update hands to handler.updateShot.
			case 1:
				subtype = 2;
				width = 2;
				height = 2;
				boundWidth = 4;
				boundHeight = 4;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				offsetX = 8;
				offsetY = 8;
				mass = 1<<12;
				blastDamage = -25;

				break;
			// Blast units of types 2, 3 and 4 have bounds twice their size. Each spawns a burst of
			// effects (sizes 1, 2 and 3) and takes the camera, with free look turned off.
			case 2:
				subtype = 5;
				width = 24;
				height = 24;
				boundWidth = 24 << 1;
				boundHeight = 24 << 1;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				offsetX = 15;
				offsetY = 28;
				mass = 1<<12;

				spawnEffect((byte) 1, x, y);
				BattleScreen.focusActor = this;
				BattleScreen.freeLook = false;

				break;
			case 3:
				subtype = 5;
				width = 50;
				height = 50;
				boundWidth = 50 << 1;
				boundHeight = 50 << 1;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				offsetX = 32;
				offsetY = 56;
				mass = 1<<12;

				spawnEffect((byte) 2, x, y);
				BattleScreen.focusActor = this;
				BattleScreen.freeLook = false;

				break;				
			case 4:
				subtype = 5;
				width = 60;
				height = 60;
				boundWidth = 60 << 1;
				boundHeight = 60 << 1;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				offsetX = 32;
				offsetY = 56;				
				mass = 1<<12;

				spawnEffect((byte) 3, x, y);
				BattleScreen.focusActor = this;
				BattleScreen.freeLook = false;
				
				break;
			case 5:
				subtype = 0;
				width = 16;
				height = 16;
				boundWidth = width << 1;
				boundHeight = height << 1;
				flags |= 0x20;
				flags |= 0x40;
				offsetX = width;
				offsetY = height;
				mass = 1<<12;

				// Odd coordinates are rounded up to even. In Java a negative odd number gives
				// remainder -1, so 7 becomes 8 but -7 stays -7.
				if (x%2 == 1) {
					x++;
				}
				if (y%2 == 1) {
					y++;
				}

				break;
			case 6:
				subtype = 0;
				width = 9;
				height = 18;
				boundWidth = 19;
				boundHeight = height;
				offsetX = width;
				offsetY = height;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				mass = 1<<12;

				break;
			case 7:
				subtype = 0;
				width = 9;
				height = 13;
				boundWidth = 19;
				boundHeight = height;
				offsetX = width;
				offsetY = height;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				mass = 1<<12;

				break;
			case 8:
				subtype = 0;
				width = 8;
				height = 16;
				boundWidth = 8 << 1;
				boundHeight = height;
				flags |= 0x20;
				flags |= 0x40;
				animation = null;
				offsetX = 8;
				offsetY = 16;
				mass = 1<<12;
				
				break;
			case 9:
				subtype = 0;
				width = 15;
				height = 31;
				boundWidth = 31;
				boundHeight = 31;
				offsetX = width;
				offsetY = height;
				flags |= 0x20;
				flags |= 0x40;
				animation = GameData.teleport;
				mass = 1<<12;

				break;
			// The spawn point is rounded to even in the same way as type 5.
			case 10:
				subtype = 0;
				width = 14;
				height = 14;
				boundWidth = 16;
				boundHeight = 16;
				offsetX = width;
				offsetY = height;
				flags |= 0x20;
				flags |= 0x40;
				animation = GameData.targetCursor;
				mass = 1<<12;

				if (x % 2 == 1) x++;
				if (y % 2 == 1) y++;

				break;
			// Mine. Its low bounce and bit 0x20000 are set here; update arms it through flag
			// 0x200.
			case 12:
				subtype = 4;
				width = 13;
				height = 16;
				boundWidth = 24;
				boundHeight = 24;
				offsetX = 8;
				offsetY = 11;
				flags |= 0x20;
				animation = GameData.mine;
				mass = 1<<12;
				bounce = GameData.FIXED_0_1;
				flags |= 0x20000;
				blastDamage = -35;

				break;				
			case 13:
				subtype = 2;
				width = 8;
				height = 8;
				boundWidth = 8 << 1;
				boundHeight = 8 << 1;
				animation = GameData.bazooka;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				blastDamage = -45;

				break;				
			// Timed throwables (types 14, 15, 16, 18 and 30) set a bounce factor, a timer in
			// durationMs and bit 0x20000, so draw shows their countdown.
			case 14:
				subtype = 6;
				width = 8;
				height = 8;
				boundWidth = 8 << 1;
				boundHeight = 8 << 1;
				flags |= 0x20;				
				animation = GameData.grenade;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				bounce = GameData.FIXED_0_6;
				durationMs = 3000;
				flags |= 0x20000;
				blastDamage = -45;

				break;			
			case 15:
				subtype = 6;
				width = 8;
				height = 8;
				boundWidth = 8 << 1;
				boundHeight = 8 << 1;
				flags |= 0x20;
				animation = GameData.holyGrenade;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				bounce =  GameData.FIXED_0_3;
				durationMs = 3000;
				flags |= 0x20000;
				blastDamage = -90;
		
				break;
			case 16:
				subtype = 6;
				width = 8;
				height = 8;
				boundWidth = 8 << 1;
				boundHeight = 8 << 1;
				flags |= 0x20;
				animation = GameData.clusterBomb;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				bounce = GameData.FIXED_0_1;
				durationMs = 3000;
				flags |= 0x20000;
				blastDamage = -15;
				
				break;
			// Fragment scattered by types 16, 28 and 29. It has no timer and explodes only once
			// flag 4 is set.
			case 17:
				subtype = 2;
				width = 3;
				height = 3;
				boundWidth = 3 << 1;
				boundHeight = 3 << 1;
				flags |= 0x20;				
				animation = GameData.clusterlet;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				blastDamage = -15;

				break;				
			case 18:
				subtype = 6;
				width = 8;
				height = 8;
				boundWidth = 8 << 1;
				boundHeight = 8 << 1;
				flags |= 0x20;				
				animation = GameData.bananaBomb;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				bounce = GameData.FIXED_0_7;
				durationMs = 5000;
				flags |= 0x20000;
				blastDamage = -60;

				break;
			case 19:
				subtype = 4;
				width = 4;
				height = 4;
				boundWidth = 9;
				boundHeight = 9;
				offsetX = width;
				offsetY = 9;
				flags |= 0x20;				
				animation = GameData.dynamite;
				mass = 1<<12;
				durationMs = 5000;
				flags |= 0x20000;
				blastDamage = -70;

				break;				
			// The 500 ms timer ends the first flight phase of this homing projectile; update then
			// sets a 10000 ms timer.
			case 20:
				subtype = 2;
				width = 11;
				height = 11;
				boundWidth = 11 << 1;
				boundHeight = 11 << 1;
				offsetX = width;
				offsetY = width;
				flags |= 0x20;				
				animation = GameData.homingMissile;
				mass = 1<<12;
				durationMs = 500;
				blastDamage = -45;

				break;
			case 21:
				subtype = 4;
				width = 10;
				height = 22;
				boundWidth = 10 << 1;
				boundHeight = 23;
				offsetX = width;
				offsetY = height;
				flags |= 0x20;
				animation = GameData.barrel;
				mass = 1<<12;
				blastDamage = -35;

				break;
			// The airstrike plane does not assign mass, so its body gets whatever mass already
			// holds.
			case 22:
				subtype = 0;
				width = 0;
				height = 20;
				boundWidth = 1;
				boundHeight = 1;
				offsetX = 8;
				offsetY = 20;
				flags |= 0x20;
				flags |= 0x40;
				animation = GameData.airstrikePlane;

				break;
			case 23:
				subtype = 2;
				width = 6;
				height = 8;
				boundWidth = 6 << 1;
				boundHeight = 8 << 1;
				flags |= 0x20;
				animation = GameData.airstrikeMissile;
				offsetX = width;
				offsetY = height;
				mass = 1<<12;
				blastDamage = -40;
				
				break;
			case 28:
				subtype = 4;
				width = 5;
				height = 13;
				boundWidth = 4 << 1;
				boundHeight = 7 << 1;
				offsetX = width - 1;
				offsetY = height - 1;
				flags |= 0x20;
				animation = GameData.mingVase;
				mass = 1<<12;
				durationMs = 5000;
				flags |= 0x20000;
				blastDamage = -70;

				break;
			case 29:
				subtype = 2;
				width = 4;
				height = 4;
				boundWidth = 4 << 1;
				boundHeight = 4 << 1;
				flags |= 0x20;
				animation = GameData.bazooka;
				offsetX = 8;
				offsetY = 8;
				mass = 1<<12;
				blastDamage = -30;

				break;
			// Same settings as type 18. update handles it separately: it counts shots and gives
			// its fragments longer timers.
			case 30:
				subtype = 6;
				width = 8;
				height = 8;
				boundWidth = 8 << 1;
				boundHeight = 8 << 1;
				flags |= 0x20;				
				animation = GameData.bananaBomb;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				bounce = GameData.FIXED_0_7;
				durationMs = 5000;
				flags |= 0x20000;
				blastDamage = -60;

				break;				
			case 31:
				subtype = 4;
				width = 11;
				height = 21;
				boundWidth = 22;
				boundHeight = 22;
				offsetX = 15;
				offsetY = 31;
				flags |= 0x20;
				flags |= 0x40;
				animation = GameData.challengeTarget;
				mass = 1<<12;
				blastDamage = -35;

				break;
			// Rope hook. Its 1000 ms timer is the window in which it must attach, and blastDamage
			// 0 means no damage if it explodes.
			case 32:
				subtype = 0;
				width = 4;
				height = 4;
				boundWidth = width << 1;
				boundHeight = width << 1;
				flags |= 0x20;
				flags |= 0x40;
				animation = GameData.ropehook;
				durationMs = 1000;
				offsetX = width;
				offsetY = width;
				mass = 1<<12;
				blastDamage = 0;

				break;
			case 33:
				subtype = 0;
				width = 10;
				height = 24;
				boundWidth = 10 << 1;
				boundHeight = 12 << 1;
				offsetX = 30;
				offsetY = 24;
				flags |= 0x20;
				flags |= 0x40;
				animation = GameData.blowtorchWorm;
				durationMs = 5000;				
				mass = 1<<12;
				blastDamage = 0;

				break;
			// Types without a case here, such as 0, 11, 24–27 and 34, keep the size, sprite and
			// offsets already in the fields.
			default:
				break;
		}

		// Resets the physics body.
		if (body == null) {
			// A unit being reused keeps its body and only has its position and mass reset.
			body = new PhysicsBody(game, gameData, x << 12, y << 12, mass);
		} else {
			body.setState(x << 12, y << 12, mass);
		}
	}

	// Renders this unit's labels.
	public final void renderLabels() {
		// Name
		int nameWidth = GameData.smallFont.measureText(label) - 2;
		labelGraphics.setColor(0x0);
		labelGraphics.drawRect(1, 1, nameWidth + 2, 10);
		// Black inner border first, then a team-coloured fill inside it, then an outer
		// team-coloured frame drawn last around both.
		labelGraphics.setColor(GameData.teamColors[colorIndex]);
		labelGraphics.fillRect(2, 2, nameWidth + 1, 9);
		labelGraphics.drawRect(0, 0, nameWidth + 4, 12);
		
		GameData.smallFont.drawText(labelGraphics, label, 2, 2);

		// Value
		int valueWidth = GameData.smallFont.measureText(value + "");

		valueGraphics.setColor(0x0);
		// The black background is filled first so digits from an earlier, longer value do not show
		// through when this is called again on the same image.
		valueGraphics.fillRect(1, 1, valueImage.getWidth() - 1, 9);
		valueGraphics.setColor(GameData.teamColors[colorIndex]);
		valueGraphics.fillRect((valueImage.getWidth() >> 1) - (valueWidth >> 1),
							   2,
							   valueWidth,
							   7);
		GameData.smallFont.drawText(valueGraphics, value + "",
					   (valueImage.getWidth() >> 1) - (valueWidth >> 1),
					   2
					   );
		valueGraphics.drawRect(0, 0, valueImage.getWidth() - 1, 10);
	}	

	// Draws the unit.
	public final void draw(Graphics g, int screenWidth, int screenHeight) {

		// Bit 1 is the only source of mirroring, so setFrameFromDirection and update control the
		// facing through flags.
		if ((flags & 1) == 1) {
			flipped = 1;
		} else {
			flipped = 0;
		}
		
		// Only blast units flash an aura, and drawAura limits that to their first frames.
		if ((type == 2) || (type == 3) || (type == 4)) {
			drawAura(g);
		}		
		
		// Off-screen distance markers
		if ((flags & 0x80) == 0x80) {
			if (screenX>game.screenWidth) {
				g.setColor(0xffffff);

				// On the right the number shown is the unit's pixel x minus 768.
				String distanceText = "" + ((body.position.posX >> 12) - 768);

				g.drawLine(game.screenWidth-5, screenY, game.screenWidth, screenY);
				gameData.drawLabel(g, game.screenWidth-18, screenY-6, distanceText, 0xffffff, false);
			}
			
			if (screenX<0) {
				g.setColor(0xffffff);
				g.drawLine(0, screenY, 5, screenY);
				// On the left the negated pixel x is shown, so a unit at x = −40 reads 40.
				String distanceText = "" + (-(body.position.posX >> 12));
				gameData.drawLabel(g, 5, screenY-6, distanceText, 0xffffff, false);
			}
		}

		if (animation!=null) {
			// Sprites without a mirror image hold the mirrored frames in the next row, so the
			// frame drawn moves one row down by adding the column count.
			int shownFrame = frame;
			if ((flipped != 0) && (animation.spriteData == null)) {
				shownFrame += animation.totalCols;
			}

			// Sprites with spriteData mirror themselves through the flipped argument and use the
			// unshifted frame.
			if (animation.spriteData != null) {
				animation.drawSprite(g, frame, screenX, screenY, flipped);
			} else {
				animation.drawFrame(g, shownFrame, screenX, screenY);
			}
			
			// A type 0 unit draws its held weapon only in states 0, 11, 12 and 13, and only while
			// flag 0x2000 is clear.
			if (type == 0) {
				switch (state) {
				case 0:
				case 11:
				case 12:
				case 13:
					if ((flags & 0x2000) != 0x2000) {
						drawHeldWeapon(g);
					}
					break;
				}
			}
			
			// Resets the clip to the whole screen before the rope line and the labels are drawn.
			g.setClip(0, 0, screenWidth, screenHeight);
			
			if (type == 32) {
				switch(state) {
				case 0:
				case 1:
				case 2:
					// While the hook is flying or pulling (states 0–2), a line runs from the hook
					// plus 4 pixels to the active unit's screen position plus (12, 16).
					g.setColor(0xB08F23);
					g.drawLine(screenX+4, screenY+4, GameData.players[BattleScreen.activeIndex].activeUnit.screenX+12, GameData.players[BattleScreen.activeIndex].activeUnit.screenY+16);
					break;
				}
			}
		}

		// The labels need type 0 and neither bit 0x400 nor 0x800, the same bits that lock
		// setState. Any other unit falls through to the countdown branch.
		if (type == 0 && (flags & 0x400) != 0x400 && (flags & 0x800) != 0x800) {
			if ((flags & 0x2000) != 0x2000 && animation!=null) {
				if ((flags & 0x200000) != 0x200000) {
					// labelMode 0 shows both images, 2 only the name and 1 only the value. Both
					// are centred on screenX + 10, the name 26 pixels up and the value 11 pixels
					// up.
					if ((GameData.labelMode == 0)||(GameData.labelMode == 2)) g.drawImage(labelImage, screenX + 10 - (labelImage.getWidth() >> 1), (screenY - 26), 0);
					if ((GameData.labelMode == 0)||(GameData.labelMode == 1)) g.drawImage(valueImage, screenX + 10 - (valueImage.getWidth() >> 1), (screenY - 11), 0);
					return;
				}
				gameData.drawLabel(g, screenX-5, screenY-13, fuel+"", 0xffffff, false);
				return;
			}
		} else if (durationMs != 0 && animation != null && (flags & 0x20000) == 0x20000) {
			// Countdown until the timer runs out
			String s = (1 + durationMs - (System.currentTimeMillis() - GameData.pausedTime - startTime)) / 1000L + "";
			int textWidth = GameData.smallFont.measureText(s);
			// Centred over the animation cell and shown 13 pixels above the sprite.
			gameData.drawLabel(g, (screenX + (animation.cellWidth >> 1) - (textWidth >> 1) - 4), screenY - 13, s, 0xffffff, false);
			gameData.drawLabel(g, (screenX + (animation.cellWidth >> 1) - (textWidth >> 1) - 4), screenY - 13, s, 0xffffff, false);
		}
	}

	
	// Draws the selected weapon on the unit if it is the current player's unit.
	private void drawHeldWeapon(final Graphics g) {
		// Units built through reset never have bit 0x4000, so only labelled units reach the weapon
		// drawing.
		if ((flags & 0x4000) != 0x4000) return;

		SpriteFont weaponSprite = null;
		aimFrame = 0;

		// The weapon is drawn only on the unit whose player and index are the current player and
		// that player's current unit.
		if (playerIndex == BattleScreen.activeIndex && unitIndex == GameData.players[BattleScreen.activeIndex].activeUnitIndex) {
			// The checks run in rising order and each later match overwrites the earlier one. The
			// result is: above 54 gives 0, above 18 gives 1, above −18 gives 2, above −54 gives 3,
			// −90 through −54 gives 4, and below −90 keeps 0. For example, 30 gives 1.
			if (BattleScreen.aimAngle >= -90) {
				aimFrame = 4;
			}
			
			if (BattleScreen.aimAngle > -54) {
				aimFrame = 3;
			}
			
			if (BattleScreen.aimAngle > -18) {
				aimFrame = 2;
			}
			
			if (BattleScreen.aimAngle > 18) {
				aimFrame = 1;
			}

			if (BattleScreen.aimAngle > 54) {
				aimFrame = 0;
			}
		} else {
			return;
		}

		int weaponOffX = 0;
		int weaponOffY = 0;

		// The overlay depends on the active player's selectedWeapon. Weapon numbers with no case
		// leave weaponSprite null, and nothing is drawn.
		switch (GameData.players[BattleScreen.activeIndex].selectedWeapon) {
			case 2:
				weaponSprite = GameData.radioOverlay;
				if (flipped != 0) {
					weaponOffX = -4;
				}

				// The radio overlay always uses frame 0 whatever the aim.
				aimFrame = 0;
				break;
			case 4:
				weaponSprite = GameData.ninjaOverlay;
				weaponOffY = 5;
				if (flipped != 0) weaponOffX = -4;
				break;
			case 7:
			case 8:
			case 9:							
				weaponSprite = GameData.bazookaOverlay;
				weaponOffY = 5;
				if (flipped != 0) weaponOffX = -4;
				break;
			case 14:
				weaponOffY = 8;
				weaponSprite = GameData.grenade;
				if (flipped != 0) {
					weaponOffX = 3;
					// Mirrored throwables count the aim frame back from totalCols: with 5 columns,
					// aim frame 1 becomes 4.
					aimFrame = (byte) (weaponSprite.totalCols - aimFrame);
				}
				break;
			case 15:
				weaponOffY = 8;
				weaponSprite = GameData.clusterBomb;
				if (flipped != 0) {
					weaponOffX = 3;
					aimFrame = (byte) (weaponSprite.totalCols - aimFrame);
				}
				break;
			case 17:
			case 19:
				weaponOffY = 8;
				weaponSprite = GameData.bananaBomb;
				if (flipped != 0) {
					weaponOffX = 3;
					aimFrame = (byte) (weaponSprite.totalCols - aimFrame);
				}
				break;	
			case 18:
				weaponOffY = 8;
				weaponSprite = GameData.holyGrenade;
				if (flipped != 0) {
					weaponOffX = 5;
					aimFrame = (byte) (weaponSprite.totalCols - aimFrame);
				}
				break;
			case 26:							
				weaponSprite = GameData.shotgunOverlay;
				weaponOffY = 5;
				if (flipped != 0) weaponOffX = -4;
				break;				
			case 38:
				weaponOffY = 8;
				weaponOffX = 4;
				weaponSprite = GameData.mingVase;
				// Vase, dynamite and mine overlays ignore the aim and always draw frame 0, shifted
				// right when mirrored.
				aimFrame = 0;
				if (flipped != 0) {
					weaponOffX = 8;
				}
				break;
			case 39:
				weaponOffY = 8;
				weaponOffX = 3;
				weaponSprite = GameData.dynamite;
				aimFrame = 0;
				if (flipped != 0) {
					weaponOffX = 8;
				}
				break;	
			case 40:
				weaponSprite = GameData.mine;
				weaponOffY = 10;
				aimFrame = 0;
				if (flipped != 0) weaponOffX = 4;
				break;				
			case 44:
				weaponSprite = GameData.blowtorchOverlay;
				weaponOffY = 5;
				if (flipped != 0) {
					weaponOffX = -4;
				} else {
					// The blowtorch overlay keeps its aim frame only when mirrored; otherwise it
					// draws frame 0.
					aimFrame = 0;
				}
				break;	
		}

		if (weaponSprite != null) {
			// Uses the same split as draw: sprites with spriteData mirror themselves, while
			// frame-strip sprites draw aimFrame as given.
			if (weaponSprite.spriteData != null) {
				weaponSprite.drawSprite(g, aimFrame, screenX + weaponOffX, screenY + weaponOffY, flipped);
			} else {
				weaponSprite.drawFrame(g, aimFrame, screenX + weaponOffX, screenY + weaponOffY);
			}
		}
	}

	/**
	 * Changes state only if the unit is not in state 99 and has neither bit 0x400 nor 0x800.
	 * stepCounter is reset only when the state really changes, so calling again with the same
	 * state does not restart a step count.
	 */
	public final void setState(int newState) {
		if (state == 99) {
			return;
		} else if (((flags & 0x400) == 0x400) || ((flags & 0x800) == 0x800)) {
			return;
		} else {
			if (state != newState) {
				stepCounter = 0;
				state = newState;
			}
		}
	}


	// Updates the unit and handles what to do when it falls below the floor.	
	public final void update(UnitHandler handler) {
			// Whole-pixel position, taken once and used for the floor check and for spawn points
			// below.
			int ix = body.position.posX>>12;
			int iy = body.position.posY>>12;			
			// Bit 0x8000 is cleared at the start of every update, so it stays set afterwards only
			// if a branch below sets it again this frame.
			flags &= ~0x8000;

			// Below the floor: vanish
			if (iy >= LandscapeMap.groundY
			&& type != 11
			&& (flags & 0x800) != 0x800
			&& type != 5
			&& type != 10 
			&& type != 24
			&& type != 25
			&& type != 26
			&& type != 27
			&& type != 34) {
				// Units that fall below LandscapeMap.groundY are flagged 8 with bits 0x20 and 0x40
				// set and bit 0x1000 cleared. The exempt types and units with bit 0x800 skip this,
				// and hook (32) and blowtorch (33) units are put in state 10 instead.
				if ((type != 32) && (type != 33)) {
					flags |= 8;
					flags |= 0x20;
					flags |= 0x40;
					flags &= ~0x1000;
				} else {
					state = 10;
				}
				if (type == 0) {
					// The value goes out as a negative healthChange before the unit is released, then
					// both are zeroed.
					healthChange = -value;
					// adjustTeamScore must run while healthChange still holds the loss; both
					// fields are zeroed right after.
					game.battleScreen.adjustTeamScore(this, playerIndex);
					setState(5);
				}

				healthChange = 0;
				value = 0;
				animation = null;

				// Every unit that goes below the floor, of any type, plays alert 13 when sound is
				// on.
				if (GameData.soundEnabled) {
					gameData.intro.playAlert(13);
				}

				return;
			}

			switch (type) {
				case 0:					
					handler.updateState(this);
					return;
				case 1:
					handler.updateShot(this);
					return;
				case 2:
				case 3:
				case 4:
					// Blast units only step their animation through UnitHandler's static method.
					UnitHandler.advanceBlastFrame(this);
					return;
				case 6:
				case 7:
				case 8:
					handler.updateCrate(this);
					return;				
				case 9:
					switch (state) {
						case 0:
							// A step counts once more than 80 ms has built up. After six steps
							// (stepCounter above frameLimit 5) the unit asks for state 1, is
							// flagged 8 and drops its sprite.
							moveAccumulator += game.lastFrameTime;

							if (moveAccumulator > 80) {
								moveAccumulator = 0;
								stepCounter++;
							}

							frameLimit = 5;

							if (stepCounter > frameLimit) {
								setState(1);
								flags |= 8;
								animation = null;
							}

							// The step counter has already been capped at 6 by the state change
							// above, which keeps the GameData.rangePattern index in range.
							frame = GameData.rangePattern[stepCounter];

							break;
					}
					return;
				// Mine: in state 0 it rolls through frames 0–7 while its body moves sideways,
				// wrapping by hand because animate(0) does not wrap.
				case 12:
					switch(state) {
						case 0:
							if (body.velocity.posX == 0)
								flags &= ~0x8000;
							else {
								flags |= 0x8000;
								animate(0);

								if (frame > 7) frame = 0;
								if (frame < 0) frame = 7;
							}

							// Once armed by bit 0x200, every blink of more than 480 ms moves the
							// frame between its low set and its high set of 8 and adds one to
							// hitCount. Starting from 0, the eighth toggle, about 3.8 s or more,
							// sends the mine to state 2.
							if ((flags & 0x200) == 0x200) {
								flags |= 0x8000;
								moveAccumulator += game.lastFrameTime;

								if (moveAccumulator > 480) {
									moveAccumulator = 0;

									if (frame > 7)
										frame -= 8;
									else frame += 8;

									hitCount++;

									if (hitCount == 8)
										setState(2);
								}
							}

							break;
						// Explodes with a type 3 blast and moves to state 6, for which there is no
						// case, so later updates do nothing.
						case 2:
							flags |= 0x8000;
							flags |= 8;

							spawnIfFree((body.position.posX >> 12), (body.position.posY >> 12), (byte) 3);
							setState(6);
							break;
					}
					return;
				case 13:
					switch(state) {
						case 0:
							flags |= 0x8000;

							// On flag 4 the state only changes, and the explosion follows in state
							// 1 on the next update.
							if ((flags & 4) == 4) {
								state = 1;
								break;
							}

							// Face the flight direction
							setFrameFromDirection(FixedMath.div((heading() << 12), 184320) >> 12);
							emitParticles((byte) 1);
							break;
						case 1:
							flags |= 0x8000;
							flags |= 8;

							// Projectiles follow the same sequence: blast, then
							// BattleScreen.spawnRequested, then a waiting state until bit 0x800 is
							// set, and finally a last state with no case.
							spawnIfFree((body.position.posX >> 12), (body.position.posY >> 12), (byte) 3);
							BattleScreen.spawnRequested = true;
							state = 2;
							break;
						case 2:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 3;

							break;
					}
					return;
				case 14:
					switch (state) {
						case 0:			
							// Grenade: its frames run continuously while the timer counts; when
							// the timer ends it explodes with a type 3 blast.
							animate(1);			

							// Elapsed time is measured against the game start, the same base as
							// startTime, so both must use GameData.pausedTime.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) state = 2;

							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							spawnIfFree(ix, iy, (byte) 3);
							BattleScreen.spawnRequested = true;

							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;
				case 15:
					switch (state) {
						case 0:						
							// Holy grenade: while the timer runs it animates and leaves particle
							// trail 2.
							flags |= 0x8000;
							animate(1);

							emitParticles((byte) 2);

							// When the timer ends the intro sound stops and bit 0x20000 is
							// cleared, which hides the countdown.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) {
								state = 2;
								gameData.intro.stop();
								flags &= ~0x20000;
							}

							break;
						case 2:
							flags |= 0x8000;
							animate(1);

							// Sound 9 is requested on every update of state 2.
							if (GameData.soundEnabled) gameData.intro.playSound(9);

							// The explosion, a type 4 blast, comes 1800 ms after the timer ends:
							// 4800 ms after the throw for the 3000 ms timer.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= 1800 + durationMs) {
								flags |= 8;

								spawnIfFree(ix, iy, (byte) 4);
								BattleScreen.spawnRequested = true;

								state = 3;
							}
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;
				case 16:
					switch (state) {
						case 0:
							animate(1);

							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs)
								state = 2;

							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							// Rounded to even here as well, so the fragments appear two pixels
							// right of the rounded blast point.
							if (ix % 2 == 1) ix++;
							if (iy % 2 == 1) iy++;

							spawnIfFree(ix, iy, (byte) 2);
							BattleScreen.spawnRequested = true;

							// Scatter three small fragments
							for (int i = 0; i < 3; i++) {
								Unit fragment = new Unit(game, gameData, 17, ix + 2, iy, 1, (byte) 0);

								// Java's remainder takes the sign of the dividend, so r % 100 is
								// −99..99 and −r % 50 is −49..49. The vertical speed −100 − r %
								// 100 is −199..−1 pixels before the shift to fixed point.
								if (gameData.random.nextInt() % 2 == 0)
									fragment.body.velocity.posX = ((gameData.random.nextInt() % 100) << 12);
								else fragment.body.velocity.posX = (-gameData.random.nextInt() % 50) << 12;

								fragment.body.velocity.posY = (-100 - (gameData.random.nextInt() % 100)) << 12;

								if (handler != null)
									handler.addObject(fragment);
							}

							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;
				case 17:
					switch (state) {
						case 0:
							flags |= 0x8000;

							// Fragments leave particle trail 1 in flight and, on flag 4, explode
							// with a type 2 blast.
							emitParticles((byte) 1);
							
							if ((flags & 4) == 4) {
								state = 2;
							}
							
							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							spawnIfFree(ix, iy, (byte) 2);
							BattleScreen.spawnRequested = true;
							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;							
					}
					return;	
				case 18:
					switch (state) {
						case 0:
							// Banana bomb: when the timer ends, a main bomb (subtype not 2) first
							// throws three type 18 fragments, then makes its own type 3 blast.
							animate(1);

							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs)
								state = 2;

							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							if (subtype != 2) {
								for (int i = 0; i < 3; i++) {
									Unit fragment = new Unit(game, gameData, 18, ix + 2, iy, 1, (byte) 0);

									if (gameData.random.nextInt() % 2 == 0)
										fragment.body.velocity.posX = ((gameData.random.nextInt() % 100) << 12);
									else fragment.body.velocity.posX = (-gameData.random.nextInt() % 50) << 12;

									// Fragments are thrown harder than cluster pieces, with
									// vertical speed −399..−1 pixels.
									fragment.body.velocity.posY = (-200 - (gameData.random.nextInt() % 200)) << 12;
									fragment.subtype = 2;
									// Fragment timers of 3000, 3100 and 3200 ms start at their
									// creation, so the three explode one after another.
									fragment.durationMs = 3000 + (i * 100);

									if (handler != null)
										handler.addObject(fragment);
								}
							}

							spawnIfFree(ix, iy, (byte) 3);
							BattleScreen.spawnRequested = true;

							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;	
				case 19:
					switch (state) {
						case 0:
							flags |= 0x8000;

							// Dynamite with subtype 2 never times out and stays in state 0.
							if (subtype != 2 && System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs)
								state = 2;

							moveAccumulator += game.lastFrameTime;

							// The frame alternates between 1 and 2 every time more than 80 ms has
							// built up, whether or not the timer is running.
							if (moveAccumulator > 80) {
								moveAccumulator = 0;

								if (frame == 1) frame = 2;
								else frame = 1;
							}

							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							spawnIfFree(ix, iy, (byte) 3);
							BattleScreen.spawnRequested = true;

							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;				
				case 20:
					switch(state) {
						case 0:
							// State 0 is the straight flight phase: it clears bits 0x40 and
							// 0x40000, which state 2 sets again.
							flags &= ~0x40;
							flags |= 0x8000;
							flags &= ~0x40000;

							if ((flags & 4) == 4) {
								state = 2;
								break;
							}

							// Steps through every cell of the sheet, one per update, wrapping to 0
							// after the last.
							frame++;

							if (frame == animation.totalCols * animation.totalRows)
								frame = 0;

							// After 500 ms the missile enters homing state 2 with a 10000 ms
							// timer. Both timers count from the launch, because startTime is not
							// reset.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) {
								state = 2;
								durationMs = 10000;

								if (GameData.soundEnabled)
									gameData.intro.playAlert(16);
							}

							break;
						case 1:
							flags |= 0x8000;
							flags |= 8;

							spawnIfFree(ix, iy, (byte) 3);
							BattleScreen.spawnRequested = true;

							state = 3;
							break;
						case 2:
							// The heading is shifted to fixed point, divided by 184320 (45 in
							// 12-bit fixed point) and shifted back, which gives the integer
							// heading / 45. A heading of 100 gives 2, and negative headings match
							// no case in setFrameFromDirection.
							flags |= 0x8000;
							flags |= 0x40;
							flags |= 0x40000;

							setFrameFromDirection(FixedMath.div((heading() << 12), 184320) >> 12);

							// After 7000 ms from launch bit 0x20000 is set, which turns on the
							// countdown in draw.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime > 7000L)
								flags |= 0x20000;

							// At 10000 ms the missile goes back to state 0. The timer becomes
							// 1000000 ms, so state 0 no longer times out, and the countdown is
							// hidden.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) {
								state = 0;
								durationMs = 1000000;
								flags &= ~0x20000;
							}

							emitParticles((byte) 1);

							// On flag 4 in state 0 the missile moves to state 2, and state 2 then
							// sends it to state 1, where it explodes. Detonation therefore takes
							// two updates from straight flight.
							if ((flags & 4) == 4)
								state = 1;

							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;							
					}
					return;
				case 21:
					switch (state) {
						case 0:
							// Barrel: once flag 0x200 arms it, it makes a type 4 blast through
							// setState. Unlike the projectiles, it does not set spawnRequested.
							if ((flags & 0x200) == 0x200)
								setState(1);

							break;
						case 1:
							flags |= 8;

							spawnIfFree(ix, iy, (byte) 4);

							setState(2);
							break;
					}
					return;
				case 22:
					switch (state) {
						case 0: {
							flags |= 0x8000;

							if ((flags & 4) == 4) {
								state = 1;
							}

							// A plane moving right is finished once its x passes 3964928, which is
							// 968 pixels in fixed point.
							if (body.velocity.posX > 0) {
								frame = 0;

								if (body.position.posX > 3964928) {
									flags |= 8;
									setState(2);
								}

								// 409600 is 100 pixels in fixed point, the horizontal speed given
								// to every missile.
								int missileSpeed = 409600;
								// Horizontal reach of a drop from the target height
								int reach = FixedMath.mul(missileSpeed, FixedMath.sqrt(FixedMath.div(FixedMath.mul(8192, ((BattleScreen.targetY << 12) - body.position.posY)), UnitHandler.gravity.posY))) >> 12;
								// With a margin of 100 pixels, a fall giving a reach of 200 and
								// targetX 500 set the limit to 200, so drops start once the plane
								// passes x 200.
								reach += 100;
								int limit = BattleScreen.targetX - reach;

								moveAccumulator += game.lastFrameTime;

								// Missiles are dropped more than 80 ms apart, up to five counted
								// in hitCount. The third one (hitCount 2) takes the camera.
								if (moveAccumulator > 80 && hitCount < 5 && (body.position.posX >> 12) > limit) {
									moveAccumulator = 0;

									Unit missile = new Unit(game, gameData, 23, body.position.posX >> 12, 10, 1, (byte) 0);
									missile.body.velocity.posX = missileSpeed;

									if (hitCount == 2) BattleScreen.focusActor = missile;

									game.battleScreen.actors.addObject(missile);
									hitCount++;
								}
								break;
							}

							// Moving left, the plane mirrors itself and is finished below −819200,
							// which is −200 pixels.
							flags |= 1;
							frame = 0;

							if (body.position.posX < -819200) {
								flags |= 8;
								setState(2);
							}

							// reach comes out negative here, and 100 is subtracted from it, so the
							// limit is targetX plus the reach plus 100 pixels and drops happen
							// while x is below it.
							int missileSpeed = -409600;
							int reach = FixedMath.mul(missileSpeed, FixedMath.sqrt(FixedMath.div(FixedMath.mul(8192, ((BattleScreen.targetY << 12) - body.position.posY)), UnitHandler.gravity.posY))) >> 12;
							reach -= 100;
							int limit = BattleScreen.targetX - reach;

							moveAccumulator += game.lastFrameTime;

							if (moveAccumulator > 80 && hitCount < 5 && (body.position.posX >> 12) < limit) {
								moveAccumulator = 0;

								Unit missile = new Unit(game, gameData, 23, body.position.posX >> 12, 10, 1, (byte) 0);
								missile.body.velocity.posX = missileSpeed;

								if (hitCount == 2) BattleScreen.focusActor = missile;

								game.battleScreen.actors.addObject(missile);
								hitCount++;
							}
							break;
						}
						case 1:
							flags |= 8;
							spawnIfFree(ix, iy, (byte) 4);
							BattleScreen.spawnRequested = true;
							setState(2);
							break;
					}
					return;
				case 23:
					switch (state) {
						case 0:
							flags |= 0x8000;

							// An airstrike missile mirrors itself when moving left, leaves trail 1
							// and, on flag 4, explodes with a type 2 blast.
							if (body.velocity.posX > 0) {
								frame = 0;
							} else {
								flags |= 1;
								frame = 0;
							}

							emitParticles((byte) 1);

							if ((flags & 4) == 4) {
								state = 1;
							}
							break;
						case 1:
							flags |= 0x8000;
							flags |= 8;

							// Alert 2 is requested only if it is not already playing, so several
							// missiles landing at once do not restart it.
							if (GameData.soundEnabled && !gameData.intro.isPlaying(2)) {
								gameData.intro.playAlert(2);
							}

							spawnIfFree(ix, iy, (byte) 2);
							BattleScreen.spawnRequested = true;
							state = 2;
							break;
						case 2:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 3;

							break;
					}
					return;
				case 28:
					switch (state) {
						case 0:
							// The vase times out just as dynamite does, then explodes with a type
							// 4 blast and throws three type 17 fragments.
							flags |= 0x8000;

							if (subtype != 2 && System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs)
								state = 2;

							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							if (ix % 2 == 1) ix++;
							if (iy % 2 == 1) iy++;

							spawnIfFree(ix, iy, (byte) 4);
							BattleScreen.spawnRequested = true;

							for (int i = 0; i < 3; i++) {
								Unit fragment = new Unit(game, gameData, 17, ix + 2, iy, 1, (byte) 0);

								if (gameData.random.nextInt() % 2 == 0)
									fragment.body.velocity.posX = ((gameData.random.nextInt() % 100) << 12);
								else fragment.body.velocity.posX = (-gameData.random.nextInt() % 50) << 12;

								fragment.body.velocity.posY = (-100 - (gameData.random.nextInt() % 100)) << 12;

								if (handler != null)
									handler.addObject(fragment);
							}

							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;
				case 29:
					switch(state) {
						case 0:
							flags |= 0x8000;

							if ((flags & 4) == 4) {
								state = 1;
								break;
							}

							setFrameFromDirection(FixedMath.div((heading() << 12), 184320) >> 12);
							break;
						case 1:
							flags |= 0x8000;
							flags |= 8;

							spawnIfFree(ix, iy, (byte) 3);
							BattleScreen.spawnRequested = true;

							// Split out
							for (int i = 0; i < 3; i++) {
								Unit fragment = new Unit(game, gameData, 17, ix + 2, iy, 1, (byte) 0);

								// The spread follows this projectile's horizontal direction:
								// −99..99 pixels when it moves right, otherwise −49..49.
								if (this.body.velocity.posX > 0)
									fragment.body.velocity.posX = ((gameData.random.nextInt() % 100) << 12);
								else fragment.body.velocity.posX = (-gameData.random.nextInt() % 50) << 12;

								fragment.body.velocity.posY = (-100 - (gameData.random.nextInt() % 100)) << 12;

								if (handler != null)
									handler.addObject(fragment);
							}

							state = 2;
							break;
						case 2:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 3;

							break;							
					}
					return;
				case 30:
					switch (state) {
						case 0:
							animate(1);

							// shotCount goes up whenever a banana bomb's timer ends, including for
							// each fragment, since fragments also run state 0.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) {
								state = 2;
								BattleScreen.shotCount++;
							}

							break;
						case 2:
							flags |= 0x8000;
							flags |= 8;

							if (subtype != 2) {
								for (int i = 0; i < 3; i++) {
									Unit fragment = new Unit(game, gameData, 30, ix + 2, iy, 1, (byte) 0);

									if (gameData.random.nextInt() % 2 == 0)
										fragment.body.velocity.posX = ((gameData.random.nextInt() % 100) << 12);
									else fragment.body.velocity.posX = (-gameData.random.nextInt() % 50) << 12;

									fragment.body.velocity.posY = (-200 - (gameData.random.nextInt() % 200)) << 12;
									fragment.subtype = 2;
									// These fragments use 5000, 5100 and 5200 ms timers, and
									// subtype 2 keeps them from splitting again.
									fragment.durationMs = 5000 + (i * 100);

									if (handler != null)
										handler.addObject(fragment);
								}
							}

							spawnIfFree(ix, iy, (byte) 3);
							BattleScreen.spawnRequested = true;

							state = 3;
							break;
						case 3:
							flags |= 0x8000;

							if ((flags & 0x800) == 0x800)
								state = 4;

							break;
					}
					return;
				case 31:
					switch (state) {
						case 0:
							if ((flags & 0x200) == 0x200)
								setState(1);

							break;
						case 1:
							// Each target hit counts once: setState(2) leaves state 1 straight
							// after the hit is counted.
							GameData.targetsHit++;

							// Combo banner from the fifth hit on
							if (GameData.targetsHit >= 5)
								game.battleScreen.showBanner(GameData.stringTable[71], (byte) 3);

							flags |= 8;

							spawnIfFree(ix, iy, (byte) 4);
							BattleScreen.spawnRequested = true;

							setState(2);
							break;
					}
					return;
				case 32:
					// Rope hook. States above 10 are inert. Before state 10, the hook is sent to
					// cleanup if its value no longer equals the active unit's value, if that unit
					// is flagged 8, or if turnState has left 35.
					if (state > 10) {
						return;
					}

					if (state < 10) {
						if (value != GameData.players[BattleScreen.activeIndex].activeUnit.value || ((GameData.players[BattleScreen.activeIndex].activeUnit.flags & 8) == 8)) {
							state = 10;
						}

						if (game.battleScreen.turnState != 35) {
							state = 10;
						}
					}

					switch (state) {
						case 0:					
							// Once the 1000 ms window ends, the hook attaches (state 1) only if
							// flag 4 is set; otherwise it is cancelled.
							if ((System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs)) {
								if ((flags & 4) == 4) {
									state = 1;
									break;
								}
								state = 10;
							}
							
							break;
						case 1:	
							// Assigns the same Vector2 object, so the active unit's body and the
							// hook's body share one velocity from here on.
							GameData.players[BattleScreen.activeIndex].activeUnit.body.velocity = body.velocity;
							BattleScreen.focusActor = GameData.players[BattleScreen.activeIndex].activeUnit;
							GameData.players[BattleScreen.activeIndex].activeUnit.setState(2);
							// The timer restarts with 500 ms, which state 2 waits out before
							// cleanup.
							startTime = System.currentTimeMillis() - GameData.pausedTime;
							durationMs = 500;
							state = 2;
							break;
							
						case 2:
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) {
								state = 10;
							}
							break;
							
						case 10:
							// Clears bit 0x01000000 on the active unit. Camera and turnState 8 are
							// restored only if the turn is still in rope state 35.
							GameData.players[BattleScreen.activeIndex].activeUnit.flags &= 0xfeffffff;
							flags |= 8;
							if (game.battleScreen.turnState == 35) {
								BattleScreen.focusActor = GameData.players[BattleScreen.activeIndex].activeUnit;
								game.battleScreen.turnState = 8;
							}
							state = 11;
							break;
					}
					return;
				case 33:
					// Blowtorch. It uses the same cancel rules as the hook, with turnState 36, and
					// is drawn over the active unit every update.
					if (state > 10) {
						return;
					}

					if (state < 10) {
						if (value != GameData.players[BattleScreen.activeIndex].activeUnit.value || ((GameData.players[BattleScreen.activeIndex].activeUnit.flags & 8) == 8)) {
							state = 10;
						}
						
						if (game.battleScreen.turnState != 36) {
							state = 10;
						}
						
						moveAccumulator += game.lastFrameTime;

						if (moveAccumulator > 80) {
							moveAccumulator = 0;
							stepCounter++;
						}
						frameLimit = 1;
						if (stepCounter > frameLimit) {
							stepCounter = 0;
						}
						
						// stepCounter runs 0, 1, 0, … with one step each time more than 80 ms has
						// built up, giving a two-frame animation.
						frame = stepCounter;

						// Follow the current player unit
						if ((GameData.players[BattleScreen.activeIndex].activeUnit.flags & 1) == 1) {
							// 24 << 10 is 6 pixels in fixed point, so when the active unit is
							// mirrored the torch is placed 6 pixels to its left and mirrored too.
							body.position.posX = GameData.players[BattleScreen.activeIndex].activeUnit.body.position.posX - (24 << 10);
							flags |= 1;
						} else {
							body.position.posX = GameData.players[BattleScreen.activeIndex].activeUnit.body.position.posX;
							flags &= ~1;
						}
						body.position.posY =  GameData.players[BattleScreen.activeIndex].activeUnit.body.position.posY;
					}

					switch (state) {
						case 0:
							GameData.players[BattleScreen.activeIndex].activeUnit.setState(1);
							state = 1;
							// Setting the shared lastShotTime to 0 makes the first check in state
							// 1 pass at once.
							lastShotTime = 0;
							break;
							
						case 1:
							// Every 2000 ms a type 1 tile is placed 8 pixels ahead of the torch,
							// on the side the active unit faces, and 10 pixels up.
							if ((System.currentTimeMillis() - GameData.pausedTime - lastShotTime) >= 2000 ) {
								lastShotTime = System.currentTimeMillis() - GameData.pausedTime;
								
								if (GameData.players[BattleScreen.activeIndex].activeUnit.flipped != 0) {
									gameData.terrain.tryPlaceTile((short) ((body.position.posX>>12)-8), (short) ((body.position.posY>>12)-10), (byte) 1, 1);
								} else {
									gameData.terrain.tryPlaceTile((short) ((body.position.posX>>12)+8), (short) ((body.position.posY>>12)-10), (byte) 1, 1);
								}
							}
							// After the 5000 ms timer, the active unit is returned to state 0 and
							// stopped before cleanup.
							if (System.currentTimeMillis() - GameData.pausedTime - startTime >= durationMs) {
								GameData.players[BattleScreen.activeIndex].activeUnit.setState(0);
								GameData.players[BattleScreen.activeIndex].activeUnit.body.velocity.posX = 0;
								GameData.players[BattleScreen.activeIndex].activeUnit.body.velocity.posY = 0;
								state = 10;
							}
							break;	
							
						case 10:
							flags |= 8;
							if (game.battleScreen.turnState == 36) {
								BattleScreen.focusActor = GameData.players[BattleScreen.activeIndex].activeUnit;
								game.battleScreen.turnState = 8;
							}
							state = 11;
							break;							
					}
					return;
				case 34:
					switch (state) {
						case 0:
							// Wrap around horizontally
							if (body.position.posX < -4358144) {
								body.position.posX = 7651328;
							}
							
							if (body.position.posX > 7651328) {
								body.position.posX = -4358144;	
							}
							return;
						default:
							return;
					}
				default:
					break;
			}
	}
	
	/**
	 * Chooses the reference axis by the sign of the whole-pixel velocity. For posY ≤ 0 it uses the
	 * angle to +x; for posY > 0 it uses the angle to −x plus 180. The arithmetic shift rounds
	 * down, so a posX of −1 in fixed point counts as negative.
	 */
	private int heading() {
		int angle = 0;
		Vector2 axis = new Vector2();

		if ((body.velocity.posX >> 12) >= 0 && (body.velocity.posY >> 12) <= 0) {
			axis = new Vector2(1 << 12, 0);
			angle = body.velocity.angleTo(axis);
		}

		if ((body.velocity.posX >> 12) < 0 && (body.velocity.posY >> 12) <= 0) {
			axis = new Vector2(1 << 12, 0);
			angle = body.velocity.angleTo(axis);
		}

		if ((body.velocity.posX >> 12) < 0 && (body.velocity.posY >> 12) > 0) {
			axis = new Vector2(-1 << 12, 0);
			angle = body.velocity.angleTo(axis) + 180;
		}

		if ((body.velocity.posX >> 12) >= 0 && (body.velocity.posY >> 12) > 0) {
			axis = new Vector2(-1 << 12, 0);
			angle = body.velocity.angleTo(axis) + 180;
		}

		return angle;
	}

	public final void setAimByAngle(int speed, int angle) {
		// Integer division by 360 drops any remainder before the doubling, so angle values under
		// 360 give zero.
		int halfTurns = (angle / 360) << 1;
		// The velocity becomes speed × (cos, −sin) of halfTurns × GameData.FIXED_3_142; the y
		// component is negated.
		int radians =  FixedMath.mul(halfTurns, GameData.FIXED_3_142);
		body.velocity.posX = FixedMath.mul(speed, FixedMath.cos(radians));
		body.velocity.posY = FixedMath.mul(speed, -FixedMath.sin(radians));
	}

	// Spawns an effect at the specified coordinate.
	public final void spawnEffect(byte size, int ix, int iy) {
		// Size 1 spawns ten kind 0 effects at the first ten entries of the offset tables. Sizes 2
		// and 3 add four and eight kind 1 debris pieces, so both offset tables need at least ten
		// entries.
		switch (size) {
			case 1:
				for (int i = 0; i < 10; i++) {
					gameData.effects.spawn((byte) 0, ix + GameData.effectOffsetX[i], iy + GameData.effectOffsetY[i], 0, -1, 2000);
				}

				break;
			case 2:
				for (int i = 0; i < 10; i++) {
					gameData.random.nextInt();
					gameData.effects.spawn((byte) 0, ix + GameData.effectOffsetX[i], iy + GameData.effectOffsetY[i], 0, -1, -2000);
				}

				// Spawn debris particles
				for (int i = 0; i < 4; i++) {
					// Debris x speed is −5..5 and vertical speed 1..9 before negation, so it is
					// passed as −9..−1.
					int velX = gameData.random.nextInt() % 6;
					int velY = 5 + gameData.random.nextInt() % 5;

					if (velX % 1 == 0) velX = -velX;

					gameData.effects.spawn((byte) 1, ix + GameData.effectOffsetX[i], iy + GameData.effectOffsetY[i], velX, -velY, 0);
				}

				break;
			case 3:
				for (int i = 0; i < 10; i++) {
					// The random vertical speed −ey − 1 falls in −2..0 because ey is −1..1.
					int ey = gameData.random.nextInt() % 2;
					gameData.effects.spawn((byte) 0, ix + GameData.effectOffsetX[i], iy + GameData.effectOffsetY[i], 0, -ey - 1, -5000);
				}

				// Spawn debris particles
				for (int i = 0; i < 8; i++) {
					int velX = gameData.random.nextInt() % 6;
					int velY = 5 + gameData.random.nextInt() % 5;

					if (velX % 1 == 0) velX = -velX;

					gameData.effects.spawn((byte) 1, ix + GameData.effectOffsetX[i], iy + GameData.effectOffsetY[i], velX, -velY, 0);
				}

				break;
		}
	}

	/**
	 * Draws a white filled circle in screen coordinates, the world position minus the terrain
	 * scroll, shifted back by about half its diameter. Blasts of types 2, 3 and 4 use diameters
	 * 25, 50 and 85.
	 */
	private void drawAura(final Graphics g) {
		// Flash only during the first frames.
		if (frame >= 3) return;

		switch (type) {
			case 2:
				g.setColor(0xffffff);
				g.fillArc((body.position.posX >> 12) - gameData.terrain.getScrollX() - 12, (body.position.posY >> 12) - gameData.terrain.getScrollY() - 12, 25, 25, 0, 360);
			break;
			case 3:
				g.setColor(0xffffff);
				g.fillArc((body.position.posX >> 12) - gameData.terrain.getScrollX() - 25, (body.position.posY >> 12) - gameData.terrain.getScrollY() - 25, 50, 50, 0, 360);
			break;
			case 4:
				g.setColor(0xffffff);
				g.fillArc((body.position.posX >> 12) - gameData.terrain.getScrollX() - 42, (body.position.posY >> 12) - gameData.terrain.getScrollY() - 42, 85, 85, 0, 360);
			break;
		}
	}	
	
	// Emits particles with the current unit's position.
	public final void emitParticles(byte kind) {
		// Throttle particle emission to the specified rate.
		effectAccumulator += game.lastFrameTime;

		// At most one particle per 100 ms of built-up frame time. animation must be set, because
		// its cell size places the particle.
		if (effectAccumulator > 100) {
			effectAccumulator = 0;

			// Determine the top-left origin of the unit
			int dx = (body.position.posX >> 12) - (animation.cellWidth >> 1);
			int dy = (body.position.posY >> 12) - (animation.cellHeight >> 1);

			// Kind 1 spawns effect 2 and kind 2 spawns effect 4; any other kind only resets the
			// accumulator.
			switch (kind) {
				case 1:
					gameData.effects.spawn((byte) 2, dx, dy, 0, 0, 0);
					break;
				case 2:
					gameData.effects.spawn((byte) 4, dx, dy, 0, 0, 0);
					break;
			}
		}
	}

	// Steps the animation frame according to the horizontal speed.
	private void animate(int wrapMode) {
		flags |= 0x8000;
		// The ratio is |velocity x| divided by 200 pixels: a speed of 100 pixels gives 0.5 in
		// fixed point.
		int speedRatio = FixedMath.div(FixedMath.abs(body.velocity.posX), 200 << 12);

		int frameTime = game.battleScreen.timeStep << 12;
		// The frame time scales how fast the accumulator fills, so with a zero time step the
		// frame never advances here.
		turnAccumulator += FixedMath.mul(frameTime, speedRatio) >> 12;

		// With a ratio of 0.5 and a time step of 20, each update adds 10, so the frame moves after
		// nine updates. It moves down when the body is moving left and up otherwise.
		if (turnAccumulator > 80) {
			if (body.velocity.posX < 0)
				frame--;
			else
				frame++;

			turnAccumulator = 0;
		}

		// Only wrapMode 1 wraps the frame into 0..columns*rows-1; with wrapMode 0 the caller must
		// keep the frame in range itself, as the type 12 branch does for 0..7.
		if (wrapMode == 1) {
			if (frame >= (animation.totalCols * animation.totalRows))
				frame = 0;

			if (frame < 0)
				frame = (byte) ((animation.totalCols * animation.totalRows) - 1);
		}
	}

	// Spawns a unit of the given type if the specified position is free.
	public final void spawnIfFree(int x, int y, byte blastType) {
		// Rounds odd coordinates up to even, as in reset; negative odd values stay as they are.
		if (x % 2 == 1) ++x;
		if (y % 2 == 1) ++y;

		// The terrain is checked at half resolution in columns of 32. For x = 100, x >> 1 is 50,
		// so the column is 1 and the offset within it is 50 − 32 = 18.
		int mapX = (x >> 1) / 32;

		// Outside the map nothing happens: no tile, no blast unit, no sound and no shake. Callers
		// still flag themselves 8 and move to their next state.
		if (LandscapeMap.inBounds(mapX, y >> 1, ((x >> 1) - (mapX << 5)))) {
			// The shape index is one less than the unit type passed in, so type 3 places shape 2.
			gameData.terrain.tryPlaceTile((short) x, (short) y, (byte) (blastType - 1), 1);

			// The new unit is placed two pixels right of the spawn point and takes this unit's
			// blastDamage.
			Unit blast = new Unit(game, gameData, blastType, x + 2, y, 1, (byte) 0);
			blast.blastDamage = blastDamage;

			// The blast unit is added only if the battle screen's actor list exists; the tile,
			// sound and shake happen either way.
			if (game.battleScreen.actors != null) {
				game.battleScreen.actors.addObject(blast);
			}

			if (GameData.soundEnabled && !gameData.intro.isPlaying(2)) {
				gameData.intro.playAlert(2);
			}

			game.battleScreen.setShake(200);
		}
	}

	// Picks the frame and mirroring for one of eight directions.
	private void setFrameFromDirection(int direction) {
		// The mirror bit is cleared first, so it stays set only for directions 3, 4 and 5. Those
		// reuse frames 1, 0 and 3 mirrored. A direction outside 0..7 keeps the current frame,
		// unmirrored.
		flags &= ~1;

		switch (direction) {
			case 0:
				frame = 0;
				break;
			case 1:
				frame = 1;
				break;
			case 2:
				frame = 2;
				break;
			case 3:
				frame = 1;
				flags |= 1;
				break;
			case 4:
				frame = 0;
				flags |= 1;
				break;
			case 5:
				frame = 3;
				flags |= 1;
				break;
			case 6:
				frame = 4;
				break;
			case 7:
				frame = 3;
				break;
		}
	}
}
