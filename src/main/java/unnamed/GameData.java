/*
 * Holds the game's shared assets and saved settings. It loads images, sprites and localized
 * strings a small piece at a time, stores team names, per-weapon settings and unlock bitmasks, and
 * sets up player loadouts and levels. The owning canvas calls update() over and over: phase
 * chooses one of three loading stages, and loadStep chooses which asset that call loads. Most
 * assets end up in static fields, so other code can reach them once loading ends. Settings are
 * kept as 162 one-byte records, written by buildSaveData and read back by parseSaveData in the
 * same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends RecordBase, whose recordStore and recordName fields back the save and load methods
 * below; the constructor's string argument is handed straight to it.
 */
public final class GameData extends RecordBase {
    private MainGameCanvas game;
    public Random random;
    /**
     * When true, parseSaveData turns on every weapon, utility and challenge bit no matter what
     * byte was stored.
     */
    public static boolean unlockAll = false;
    public static boolean tutorialMode = false;
    public static byte tutorialLevel;
    /**
     * Bitmask with one flag per bit; only bits 0 to 11 are saved, and initTables resets it to bit
     * 0 alone.
     */
    public static int tutorialUnlocks = 0;
    public static byte lastSelection = 7;
    public static boolean soundEnabled = false;
    public static byte campaignLevel;
    /**
     * Same scheme as tutorialUnlocks: bits 0 to 11 are saved, and the default is bit 0 only.
     */
    public static int campaignUnlocks = 0;
    public static byte scoreFlag = 0;
    public static boolean ladderMode = false;
    public static byte ladderLevel;
    /**
     * Same scheme again, but 20 bits (0 to 19) are saved for this mask.
     */
    public static int ladderUnlocks = 0;
    public static boolean partyMode = false;
    /**
     * Challenge of the party, 1 to 5. nextPartyTurn advances it one step at a time; after each step
     * it tests bit challengeNumber-1 of challengesLeft, and once it passes 5 nextPartyTurn returns 1.
     */
    public static byte challengeNumber;
    /**
     * Challenges chosen for the party, one bit each. Bits are cleared one by one by nextPartyTurn
     * as challengeNumber reaches them, so each set bit yields at most one extra pick.
     */
    public static int challengesLeft;
    public static int turnCount;
    /**
     * An entry of -1 marks a slot that nextPartyTurn can hand out; after tallying wins,
     * nextPartyTurn sets every entry back to -1.
     */
    public static int[] teamScores;
    /**
     * Incremented by nextPartyTurn for every team tied at the highest score, so one round can
     * credit several teams.
     */
    public static byte[] teamWins;
    public static byte partyPlayer;
    public static byte pickedSlot;
    public static Image weaponPanel;
    public static Image freelookIcon;
    public static Image aimCursorImage;
    public static Image backIcon;
    public static Image fwdIcon;
    public static Image tickIcon;
    public static Image rpLogo;
    public static Image gmgSplash;
    public static Image gmgIcon;
    public static SpriteFont mainMenuStipple;
    public static SpriteFont optionMenuStipple;
    public static Image demoSplash;
    public static Image titleImage;
    public static Image terrainTypeIcon;
    public static Image[] terrainTypeIcons;
    public static Image multiplayerIcon;
    public static Image[] multiplayerIcons;
    public static Image tinyWorm;
    public static Image tinyStar;
    public SpriteFont aimCursor;
    public static Image thinkingImage;
    public static Image languageFlags;
    public static Image[] flagIcons;
    /**
     * Read position in the string file, shared by successive loadStrings calls; the constructor
     * sets it to 0 and each call carries on from where the last one stopped.
     */
    private static int dataOffset;
    public static String[] menuStrings;
    public static SpriteFont smallFont;
    public static SpriteFont whiteParticle;
    public static SpriteFont orangeParticle;
    public static SpriteFont bazooka;
    public static SpriteFont wormSprite;
    public static SpriteFont teleport;
    public static SpriteFont targetCursor;
    public static SpriteFont waterTiles;
    public static SpriteFont mine;
    public static SpriteFont bazookaOverlay;
    public static SpriteFont shotgunOverlay;
    public static SpriteFont ninjaOverlay;
    public static SpriteFont blowtorchOverlay;
    public static SpriteFont radioOverlay;
    public static SpriteFont blowtorchWorm;
    public static SpriteFont challengeTarget;
    public static SpriteFont ropehook;
    public static SpriteFont wormDeath;
    public static SpriteFont weaponCrate;
    public static SpriteFont utilityCrate;
    public static SpriteFont healthCrate;
    public static SpriteFont grenade;
    public static SpriteFont holyGrenade;
    public static SpriteFont trailWhite;
    public static SpriteFont clusterBomb;
    public static SpriteFont clusterlet;
    public static SpriteFont bananaBomb;
    public static SpriteFont greyParticle;
    public static SpriteFont purpleTrail;
    public static SpriteFont dynamite;
    public static SpriteFont homingMissile;
    public static SpriteFont bigX;
    public static SpriteFont barrel;
    public static SpriteFont whiteClouds;
    public static SpriteFont airstrikePlane;
    public static SpriteFont airstrikeMissile;
    public static SpriteFont mainMenuTiles;
    public static SpriteFont mainMenuHighlight;
    public static SpriteFont menuFont;
    public static SpriteFont smallFontSolid;
    public static SpriteFont optionMenuTiles;
    public static SpriteFont ammo;
    public static SpriteFont delay;
    public static SpriteFont crates;
    public static SpriteFont infinity;
    public static SpriteFont stippledMask;
    public static SpriteFont updownArrows;
    public static SpriteFont soundOnOffSprite;
    public static SpriteFont soundNoteSprite;
    public static Image thqSplash;
    public static SpriteFont mingVase;
    public static Image t17Image;
    public static Image themeTile1;
    public static Image themeTile2;
    public static Image themeTile3;
    public static Image themeTile4;
    public static Image currentThemeTile;
    /**
     * Chooses the stage update() runs: 0, 1 or 2. Any other value runs no stage but still advances
     * loadStep.
     */
    public byte phase = 0;
    /**
     * Position within the current stage; raised by one on each update() call and capped at 100.
     */
    public int loadStep = 0;
    /**
     * Per-character widths for the small fonts, passed to loadGlyphWidths together with 9 by the
     * constructor and by loadSplashStage step 27.
     */
    private byte[] smallFontWidths = {
            3, 2, 4, 6, 4, 5, 5, 3, 3, 3, 5, 4, 3, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 3, 4, 5, 4,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 3, 5, 3, 0, 5, 3, 5, 5,
            5, 5, 5, 4, 5, 5, 4, 4, 5, 4, 5, 5, 5, 5, 5, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };
    /**
     * Per-character widths for menuFont, passed to loadGlyphWidths together with 19 in
     * loadSplashStage step 26.
     */
    private byte[] menuFontWidths = {
            5, 7, 9, 10, 9, 10, 10, 5, 6, 6, 9, 9, 5, 9, 5, 9, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 9, 9,
            9, 9, 1, 11, 9, 9, 9, 9, 9, 9, 9, 6, 9, 9, 9, 11, 10, 9, 9, 9, 9, 9, 8, 9, 9, 11, 10, 11, 9, 7, 9, 7, 8, 9,
            5, 9, 9, 9, 9, 9, 9, 9, 9, 6, 6, 9, 6, 10, 9, 9, 9, 9, 9, 9, 7, 9, 9, 10, 9, 9, 9, 11, 9, 9, 9, 11, 9, 9,
            12, 9, 10, 10, 9, 10, 11, 10, 9, 10, 9, 9, 8, 9, 11, 10, 11, 10, 12, 12, 11, 11, 9, 10, 12, 9, 9, 9, 9, 8,
            9, 9, 9, 10, 9, 10, 10, 9, 10, 10, 10, 9, 10, 9, 9, 8, 9, 10, 9, 10, 9, 10, 10, 10, 10, 9, 9, 10, 9
    };
    /**
     * initTables fills all 45 slots from its default list; only the first five are written to and
     * read from the save data.
     */
    public String[] teamNames = new String[45];
    /**
     * Indexed by languageIndex. Each file is a run of entries, each a little-endian 16-bit length
     * followed by that many bytes of text.
     */
    private static final String[] stringFiles = { "cUItext_ru.bin", "cUItext_fr.bin", "cUItext_it.bin", "cUItext_de.bin", "cUItext_es.bin" };
    /**
     * 127 entries, filled in one pass by loadStringTable or in five slices by loadStrings.
     */
    public static String[] stringTable;
    public static final byte[] zeroBytes = { 0 };
    public static final byte[] patternA = { 0, 1, 2, 1, 0, 3 };
    public static final byte[] patternB = { 4, 5, 6 };
    public static final byte[] patternC = { 14, 13, 12, 11, 10, 9, 8, 7 };
    public static final byte[] patternD = { 7, 8, 9, 10, 11, 12, 13, 14 };
    public static final byte[] fillPattern = { 18, 18, 18, 18 };
    public static final byte[] alternatePattern = { 26, 27, 26, 27, 26, 27, 26, 27 };
    public static final byte[] deathFrames = { 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static final byte[] tailPattern = { 15, 16, 17 };
    public static final byte[] rangePattern = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    public static byte menuMode = 0;
    public static boolean sfxEnabled = true;
    public static boolean terrainTypeA = true;
    /**
     * Level type chosen for a versus match, 0 to 3, or -1 for a random one. Starts at 3 here, but
     * the constructor sets it to -1.
     */
    public static int chosenLevelType = 3;
    /**
     * resetPlayers allocates four slots. Slot 0 is the one that setupPlayer, applyLevelState and
     * advanceLevelState change.
     */
    public static Team[] players;
    /**
     * Team per player slot (9 for an empty slot), which resetPlayers restores before it gives slot 0
     * team 0 with a team size of 4.
     */
    public static int[] slotTeams = { 9, 9, 9, 9 };
    /**
     * Packed 0xRRGGBB colours, one per side (slotSides).
     */
    public static int[] teamColors = { 0xd95d5d, 0xaddead, 0x80ff, 0xc3ab00 };
    public static int[] slotSides = { 0, 1, 2, 3 };
    public static int[] slotTeamSizes = { 0, 0, 0, 0 };
    public static int selectionIndex = 0;
    public static int[] sideTeamCounts = new int[4];
    public static byte turnTimeLevel = 3;
    public static byte matchTimeLevel = 5;
    public static byte healthLevel = 0;
    public static int languageIndex;
    public LandscapeMap terrain;
    /**
     * Fixed-point constants parsed once, when the class initializes, rather than each time they
     * are used.
     */
    public static final int FIXED_0_9 = FixedMath.parseFixed("0.9");
    public static final int FIXED_0_1 = FixedMath.parseFixed("0.1");
    public static final int FIXED_0_2 = FixedMath.parseFixed("0.2");
    public static final int FIXED_0_3 = FixedMath.parseFixed("0.3");
    public static final int FIXED_0_5 = FixedMath.parseFixed("0.5");
    public static final int FIXED_0_6 = FixedMath.parseFixed("0.6");
    public static final int FIXED_0_7 = FixedMath.parseFixed("0.7");
    public static final int FIXED_198_1 = FixedMath.parseFixed("198.1");
    public static final int FIXED_80_1 = FixedMath.parseFixed("80.1");
    public static final int FIXED_70_1 = FixedMath.parseFixed("70.1");
    public static final int FIXED_3_142 = FixedMath.parseFixed("3.142");
    public static byte[] effectOffsetX = {
        (byte)0xf1, 0x13, (byte)0xee, (byte)0xf7, (byte)0xf8, 0x0a, 0x0d, 0x03, (byte)0xf5, (byte)0xee
    };
    public static byte[] effectOffsetY = {
        (byte)0xf3, 0x05, 0x00, (byte)0xff, 0x02, (byte)0xef, (byte)0xf8, (byte)0xf0, (byte)0xfc, 0x08
    };

    static {
        byte[] stepPattern = { 7, 8, 9, 10, 11, 12, 13, 14 };
        byte[] offsetPattern = { 0, 0, 8, 8 };
        int[][] palA = {
            {106, 51, 26}, {110, 180, 229}, {122, 96, 78}, {67, 78, 87}, {80, 49, 54}
        };
        int[][] palB = {
            {255, 255, 255}, {163, 212, 255}, {236, 255, 153}
        };
        int[][] palC = {
            {0, 0, 0}, {24, 29, 79}, {58, 44, 24}
        };
    }
    /**
     * loadLevel sets this to true for levels 9 to 11; nothing in this class sets it back to false.
     */
    public static boolean spaceThemeActive = false;
    public static boolean cacheReady = false;
    public static long pausedTime = 0;
    public EffectPool effects;
    public Intro intro;
    public static boolean introSkipped;
    public static boolean demoMode;
    /**
     * Weapon names by weapon id: 49 slots that initWeaponNames maps from stringTable; slots with no
     * text hold empty strings rather than null.
     */
    public static String[] weaponNames;
    /**
     * Weapon setup, one row per weaponSetupRow: ammo, delay in rounds and crate drop weight. 26
     * rows of three bytes; in the save data they take bytes 40 to 117, right after the five names.
     */
    public static byte[][] weaponSetup;
    public static int menuCounter;
    public static String loadName;
    public static boolean extraFlag;
    /** Sound was on before the computer's turn or a pause turned it off. */
    public static boolean soundWasOn;
    public static boolean campaignMode;
    /** Challenge targets hit in this match; 5 completes it. */
    public static int targetsHit;
    /** One bit per challenge-party player (3, 7 or 15). */
    public static int partyPlayerMask;
    public static boolean muted;
    /** Per-turn flags: jetpack used, low gravity on, super banana split pending. */
    public static boolean jetpackUsed;
    public static boolean lowGravityOn;
    public static boolean specialActive;
    /** Worm label mode 0..3, cycled by key 7. */
    public static byte labelMode;
    public static int teamCount;

    /**
     * Prepares what must exist before staged loading starts: the small font, the effect pool, the
     * title image, the full string table, the default tables, and then any saved settings.
     */
    public GameData(MainGameCanvas canvas, String storeName) {
        super(storeName);
        this.game = canvas;
        this.loadStep = 0;
        this.phase = 0;
        this.random = new Random();
        // languageIndex picks the file that loadStringTable reads, so it must be set first; 0
        // selects the first entry of stringFiles.
        languageIndex = 0;
        chosenLevelType = -1;
        selectionIndex = 0;
        terrainTypeA = true;
        // The small font is loaded here rather than in a stage, so drawLabel can use it as soon as
        // the object exists.
        this.smallFont = new SpriteFont(this.game, this, "small_font_ru.png");
        this.smallFont.loadGlyphWidths(this.smallFontWidths, 9);
        this.smallFont.charSpacing = 0;
        this.effects = new EffectPool(this.game, this, 100);
        titleImage = loadImage("/res/title.png");
        // Must run before initTables, because initTables calls initWeaponNames, which reads
        // stringTable.
        loadStringTable();
        // Puts the shared read position at the start of the file, ready for the sliced loadStrings
        // calls in loadSplashStage.
        dataOffset = 0;
        initTables();
        // Any failure in loadSettings is swallowed, so construction always completes and keeps the
        // defaults that initTables set.
        try {
            loadSettings();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does one small loading step per call. This method never changes phase; the stage's final
     * case jumps loadStep near the end instead.
     */
    public final void update() {
        switch (this.phase) {
            case 0:
                loadStartStage();
                break;
            case 1:
                loadSplashStage();
                break;
            case 2:
                loadBattleStage();
                break;
        }
        // Each stage ends by setting loadStep to 98. This increment makes it 99; the next call
        // finds no stage case for 99 and raises it to 100, which sets game.state to 2.
        this.loadStep++;
        if (this.loadStep >= 100) {
            this.loadStep = 100;
            // Once capped, every later call leaves loadStep at 100 and sets the state to 2 again.
            this.game.state = (byte)2;
        }
        // Ticks the loading screen by 1 on every call, in addition to the larger ticks (64 or 68)
        // that a stage sends on its final step.
        this.game.loadingScreen.advance(1);
    }

    /**
     * The first stage (phase 0): the sound player, icons, weapon overlays and the worm sprite.
     * Each loadStep value loads at most two assets. Steps 0, 15, 26 and 28 load nothing, and any
     * step past 34 falls through with no effect.
     */
    private void loadStartStage() {
        switch (this.loadStep) {
            case 0:
                return;
            case 1:
                this.intro = new Intro();
                this.intro.start();
                return;
            case 2:
                shotgunOverlay = new SpriteFont(this.game, this, "shotgun_overlay_wf.png", 5, 1);
                return;
            case 3:
                challengeTarget = new SpriteFont(this.game, this, "challenge_target.png");
                challengeTarget.setGrid(1, 1, false);
                return;
            case 4:
                ninjaOverlay = new SpriteFont(this.game, this, "ninja_overlay_wf.png", 3, 1);
                return;
            case 5:
                weaponPanel = loadImage("/res/weapon_panel.png");
                return;
            case 6:
                blowtorchOverlay = new SpriteFont(this.game, this, "blowtorch_overlay_wf.png", 1, 1);
                return;
            case 7:
                freelookIcon = loadImage("/res/freelook.png");
                return;
            case 8:
                backIcon = loadImage("/res/icon_back.png");
                return;
            case 9:
                fwdIcon = loadImage("/res/icon_fwd.png");
                tickIcon = loadImage("/res/icon_tick.png");
                return;
            case 10:
                rpLogo = loadImage("/res/rplogo.png");
                return;
            case 11:
                terrainTypeIcon = loadImage("/res/icon_terraintype.png");
                return;
            case 12:
                terrainTypeIcons = new Image[2];
                // Cuts the sheet loaded at step 11 into two 50x30 tiles and then drops the sheet
                // reference, leaving only the tiles held. This step depends on step 11 having run
                // first.
                terrainTypeIcons = cropImages(terrainTypeIcon, 0, 0, 2, 1, 50, 30);
                terrainTypeIcon = null;
                return;
            case 13:
                multiplayerIcon = loadImage("/res/icon_multiplayer_settings.png");
                return;
            case 14:
                multiplayerIcons = new Image[24];
                // A 6x4 grid of 31x31 frames gives 24 icons in row-major order; for example, icon
                // 7 is row 1, column 1, taken from (31, 31).
                multiplayerIcons = cropImages(multiplayerIcon, 0, 0, 6, 4, 31, 31);
                multiplayerIcon = null;
                return;
            case 15:
                return;
            case 16:
                this.aimCursor = new SpriteFont(this.game, this, "aimcursor.png");
                this.aimCursor.setGrid(1, 1, false);
                // aimCursorImage refers to the same image object the sprite holds; no copy is
                // made.
                aimCursorImage = this.aimCursor.imageData;
                return;
            case 17:
                languageFlags = loadImage("/res/language_flags.png");
                return;
            case 18:
                flagIcons = new Image[5];
                // Five flags of equal width across the sheet; a sheet 100 pixels wide would give
                // flags 20 pixels wide, each as tall as the sheet.
                flagIcons = cropImages(languageFlags, 0, 0, 5, 1, languageFlags.getWidth() / 5, languageFlags.getHeight());
                languageFlags = null;
                return;
            case 19:
                wormSprite = new SpriteFont(this.game, this, "worm_wf.png", 28, 1);
                return;
            case 20:
                ammo = new SpriteFont(this.game, this, "ammo.png");
                ammo.setGrid(2, 1, false);
                return;
            case 21:
                crates = new SpriteFont(this.game, this, "crates.png");
                crates.setGrid(2, 1, false);
                return;
            case 22:
                delay = new SpriteFont(this.game, this, "delay.png");
                delay.setGrid(2, 1, false);
                return;
            case 23:
                infinity = new SpriteFont(this.game, this, "infinity.png");
                infinity.setGrid(1, 1, false);
                return;
            case 24:
                stippledMask = new SpriteFont(this.game, this, "stippled_mask.png");
                stippledMask.setGrid(1, 1, false);
                return;
            case 25:
                updownArrows = new SpriteFont(this.game, this, "updown_arrows.png");
                updownArrows.setGrid(1, 4, false);
                return;
            case 26:
                return;
            case 27:
                mingVase = new SpriteFont(this.game, this, "ming_vase.png");
                mingVase.setGrid(1, 1, false);
                return;
            case 28:
                return;
            case 29:
                loadImage("/res/menu_worm.png");
                return;
            case 30:
                whiteParticle = new SpriteFont(this.game, this, "white_particle.png");
                whiteParticle.setGrid(7, 1, false);
                return;
            case 31:
                // The splash is loaded only when linkBrowser is "FALSE" and gameSelect matches the
                // value checked here; otherwise the break leaves the switch and nothing is loaded.
                if (!this.game.linkBrowser.equals("FALSE") || !this.game.gameSelect.equals("gmgwo")) {
                    break;
                } else {
                    gmgSplash = loadImage("/res/splash_gmg_orange.png");
                    return;
                }
            case 32:
                // Picks one of two icons by gameSelect, and the second also needs linkBrowser to
                // be "TRUE". When neither condition holds, the icon field keeps whatever value it
                // had.
                if (this.game.gameSelect.equals("gmgwo")) {
                    gmgIcon = loadImage("/res/icon_gmg_orange.png");
                    return;
                } else {
                    if (!this.game.gameSelect.equals("gmgwt") || !this.game.linkBrowser.equals("TRUE")) {
                        break;
                    }
                    gmgIcon = loadImage("/res/icon_gmg_thq.png");
                    return;
                }
            case 33:
                // The end splash is loaded only when gameSelect is "demo".
                if (!this.game.gameSelect.equals("demo")) {
                    break;
                } else {
                    demoSplash = loadImage("/res/demo_ENDSPLASH.png");
                    return;
                }
            case 34:
                // Last step of the stage: the jump to 98 lets update() finish the stage two calls
                // later, and the loading screen gets a larger tick.
                this.loadStep = 98;
                this.game.loadingScreen.advance(64);
                break;
        }
    }

    /**
     * The second stage (phase 1), run before the splash: strings, fonts, menu tiles, more weapon
     * sprites and the splash logos.
     * Steps 0 to 5 reload the string table in slices and rebuild weaponNames. They do this only when
     * languageIndex is not 0 or gameSelect matches the checked value; otherwise those steps load
     * nothing and the table from the constructor stays.
     */
    private void loadSplashStage() {
        switch (this.loadStep) {
            case 0:
                if (languageIndex != 0 || this.game.gameSelect.equals("gmgwo")) {
                    // A fresh table is allocated before the first slice. The ranges are 0-30,
                    // 31-61, 62-92, 93-123 and 124-154, and loadStrings skips indexes of 127 and
                    // above, so steps 0 to 4 fill all 127 entries.
                    stringTable = new String[127];
                    loadStrings(31 * this.loadStep, 31 * (this.loadStep + 1));
                }
                return;
            case 1:
                if (languageIndex == 0 && !this.game.gameSelect.equals("gmgwo")) {
                    break;
                } else {
                    loadStrings(31 * this.loadStep, 31 * (this.loadStep + 1));
                    return;
                }
            case 2:
                if (languageIndex == 0 && !this.game.gameSelect.equals("gmgwo")) {
                    break;
                } else {
                    loadStrings(31 * this.loadStep, 31 * (this.loadStep + 1));
                    return;
                }
            case 3:
                if (languageIndex == 0 && !this.game.gameSelect.equals("gmgwo")) {
                    break;
                } else {
                    loadStrings(31 * this.loadStep, 31 * (this.loadStep + 1));
                    return;
                }
            case 4:
                if (languageIndex == 0 && !this.game.gameSelect.equals("gmgwo")) {
                    break;
                } else {
                    loadStrings(31 * this.loadStep, 31 * (this.loadStep + 1));
                    return;
                }
            case 5:
                if (languageIndex == 0 && !this.game.gameSelect.equals("gmgwo")) {
                    break;
                } else {
                    // The rebuild is needed because weaponNames holds references to the old strings
                    // until initWeaponNames runs again.
                    initWeaponNames();
                    return;
                }
            case 6:
                tinyWorm = loadImage("/res/tiny_worm.png");
                tinyStar = loadImage("/res/tiny_star.png");
                return;
            case 7:
                mainMenuTiles = new SpriteFont(this.game, this, "main_menu_tiles.png");
                mainMenuTiles.setGrid(3, 4, false);
                return;
            case 8:
                mainMenuHighlight = new SpriteFont(this.game, this, "main_menu_tiles_highlight.png");
                mainMenuHighlight.setGrid(1, 1, false);
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                orangeParticle = new SpriteFont(this.game, this, "orange_particle.png");
                orangeParticle.setGrid(4, 1, false);
                return;
            case 13:
                clusterBomb = new SpriteFont(this.game, this, "cluster_bomb_wf.png", 4, 1);
                return;
            case 14:
                clusterlet = new SpriteFont(this.game, this, "clusterlet.png");
                clusterlet.setGrid(1, 1, false);
                return;
            case 15:
                bananaBomb = new SpriteFont(this.game, this, "banana_bomb_wf.png", 4, 1);
                return;
            case 16:
                greyParticle = new SpriteFont(this.game, this, "grey_particle.png");
                greyParticle.setGrid(4, 1, false);
                return;
            case 17:
                purpleTrail = new SpriteFont(this.game, this, "trail_purple.png");
                purpleTrail.setGrid(4, 1, false);
                return;
            case 18:
                dynamite = new SpriteFont(this.game, this, "dynamite.png");
                dynamite.setGrid(3, 1, false);
                return;
            case 19:
                homingMissile = new SpriteFont(this.game, this, "homing_missile_wf.png", 5, 1);
                return;
            case 20:
                bigX = new SpriteFont(this.game, this, "big_x.png");
                bigX.setGrid(1, 1, false);
                return;
            case 21:
                barrel = new SpriteFont(this.game, this, "barrel.png", 1, 1);
                return;
            case 22:
                thinkingImage = loadImage("/res/thinking.png");
                return;
            case 23:
                whiteClouds = new SpriteFont(this.game, this, "white_clouds_wf.png", 1, 1);
                return;
            case 24:
                airstrikePlane = new SpriteFont(this.game, this, "airstrike_plane_wf.png", 1, 1);
                return;
            case 25:
                airstrikeMissile = new SpriteFont(this.game, this, "airstrike_missile_wf.png", 1, 1);
                return;
            case 26:
                menuFont = new SpriteFont(this.game, this, "menu_font_ru.png");
                // A spacing of -1 draws menu-font glyphs one pixel closer together than their
                // widths alone.
                menuFont.loadGlyphWidths(this.menuFontWidths, 19);
                menuFont.charSpacing = -1;
                return;
            case 27:
                smallFontSolid = new SpriteFont(this.game, this, "small_font_solid_ru.png");
                smallFontSolid.loadGlyphWidths(this.smallFontWidths, 9);
                smallFontSolid.charSpacing = 0;
                return;
            case 28:
                // Needs smallFontSolid from step 27 and stringTable[126]. It wraps that text into
                // lines no wider than 135 pixels, with the line budget worked out from a height of
                // 900 and 2 extra pixels per line.
                menuStrings = wrapText(smallFontSolid, stringTable[126], 135, 900, 2);
                return;
            case 29:
                optionMenuTiles = new SpriteFont(this.game, this, "option_menu_tiles.png");
                optionMenuTiles.setGrid(2, 2, false);
                return;
            case 30:
                thqSplash = loadImage("/res/thq_splash.png");
                return;
            case 31:
                t17Image = loadImage("/res/t17.png");
                return;
            case 32:
                // Steps 32 and 33 load the stipple tiles only when gameSelect is "demo".
                if (!this.game.gameSelect.equals("demo")) {
                    break;
                } else {
                    mainMenuStipple = new SpriteFont(this.game, this, "main_menu_tiles_stipple.png");
                    mainMenuStipple.setGrid(1, 1, false);
                    return;
                }
            case 33:
                if (!this.game.gameSelect.equals("demo")) {
                    break;
                } else {
                    optionMenuStipple = new SpriteFont(this.game, this, "option_menu_tiles_stipple.png");
                    optionMenuStipple.setGrid(1, 1, false);
                    return;
                }
            case 34:
                // Final step of this stage, ended the same way as loadStartStage.
                this.loadStep = 98;
                this.game.loadingScreen.advance(64);
                break;
        }
    }

    /**
     * The third stage (phase 2), run after the splash: the battle sprites and the theme tiles.
     * Steps 9 to 19 and 24 load nothing, and any loadStep outside 0 to 30 reaches the default and
     * returns.
     */
    private void loadBattleStage() {
        switch (this.loadStep) {
            case 0:
                wormDeath = new SpriteFont(this.game, this, "worm_death.png");
                wormDeath.setGrid(9, 1, false);
                blowtorchWorm = new SpriteFont(this.game, this, "worm_blowtorch_wf.png", 2, 1);
                return;
            case 1:
                weaponCrate = new SpriteFont(this.game, this, "weapon_crate.png");
                weaponCrate.setGrid(1, 1, false);
                return;
            case 2:
                ropehook = new SpriteFont(this.game, this, "ropehook.png");
                ropehook.setGrid(1, 1, false);
                utilityCrate = new SpriteFont(this.game, this, "utility_crate.png");
                utilityCrate.setGrid(1, 1, false);
                return;
            case 3:
                healthCrate = new SpriteFont(this.game, this, "health_crate.png");
                healthCrate.setGrid(1, 1, false);
                return;
            case 4:
                teleport = new SpriteFont(this.game, this, "teleport.png");
                teleport.setGrid(6, 1, false);
                return;
            case 5:
                targetCursor = new SpriteFont(this.game, this, "target_cursor.png");
                targetCursor.setGrid(2, 1, false);
                return;
            case 6:
                waterTiles = new SpriteFont(this.game, this, "water_tiles.png");
                waterTiles.setGrid(6, 1, true);
                return;
            case 7:
                mine = new SpriteFont(this.game, this, "mine.png");
                mine.setGrid(16, 1, false);
                return;
            case 8:
                bazooka = new SpriteFont(this.game, this, "bazooka_wf.png", 5, 1);
                return;
            case 9:
                return;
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
            default:
                return;
            case 20:
                themeTile1 = loadImage("/res/theme1_tile2x2.png");
                return;
            case 21:
                themeTile2 = loadImage("/res/theme2_tile2x2.png");
                return;
            case 22:
                themeTile3 = loadImage("/res/theme3_tile2x2.png");
                return;
            case 23:
                themeTile4 = loadImage("/res/theme4_tile2x2.png");
                return;
            case 24:
                return;
            case 25:
                bazookaOverlay = new SpriteFont(this.game, this, "bazooka_overlay_wf.png", 5, 1);
                return;
            case 26:
                radioOverlay = new SpriteFont(this.game, this, "radio_overlay_wf.png", 1, 1);
                return;
            case 27:
                grenade = new SpriteFont(this.game, this, "grenade_wf.png", 4, 1);
                return;
            case 28:
                holyGrenade = new SpriteFont(this.game, this, "holy_grenade_wf.png", 4, 1);
                return;
            case 29:
                trailWhite = new SpriteFont(this.game, this, "trail_white.png");
                trailWhite.setGrid(4, 1, false);
                return;
            case 30:
                // Final step; unlike the other stages it returns straight away, and the loading
                // screen gets a tick of 68.
                this.loadStep = 98;
                this.game.loadingScreen.advance(68);
                return;
        }
    }

    /**
     * Returns null instead of throwing when Image.createImage fails with an IOException, so a
     * missing image shows up later as a null field.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
        }
        return image;
    }

    /**
     * Copies a width x height window starting at (x, y) into a new mutable image by drawing the
     * source shifted by (-x, -y) with its top-left corner as the anchor.
     */
    public static final Image cropImage(Image image, int x, int y, int width, int height) {
        Image result = Image.createImage(width, height);
        // A window that runs past the source only logs a warning. The crop still goes ahead, and
        // the part outside the source keeps the new image's initial fill (white for mutable images
        // under MIDP).
        if (x + width > image.getWidth() || y + height > image.getHeight()) {
            System.out.println(new StringBuffer().append("Warning: attempting extract using (").append(x).append(",").append(y).append(",").append(width).append(",").append(height).append(") when image is ").append("(").append(image.getWidth()).append(",").append(image.getHeight()).append(")").toString());
        }
        result.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    /**
     * Cuts a tileW x tileH grid of srcFrameW x srcFrameH frames in row-major order, so index = row
     * * tileW + col; with tileW 6 and 31-pixel frames, index 8 is row 1, column 2, taken from (62,
     * 31).
     */
    public static final Image[] cropImages(Image srcImage, int x, int y, int tileW, int tileH, int srcFrameW, int srcFrameH) {
        Image[] images = new Image[tileW * tileH];
        int i = 0;
        for (int row = 0; row < tileH; row++) {
            for (int col = 0; col < tileW; col++) {
                images[i++] = cropImage(srcImage, x + (col * srcFrameW), y + (row * srcFrameH), srcFrameW, srcFrameH);
            }
        }
        return images;
    }

    /**
     * Draws s in the small font over a box of the given colour, framed by a white outer outline
     * and a black inner one. A null string draws nothing.
     */
    public final void drawLabel(Graphics g, int x, int y, String s, int color, boolean centered) {
        if (s != null) {
            int boxX = x;
            // The box is 2 pixels narrower than the text; the fill below adds 1 back, and the
            // outlines add 2 and 4.
            int boxWidth = this.smallFont.measureText(s) - 2;
            if (centered) {
                // When centred, x is ignored. For example, screenWidth 176 and text width 42 give
                // boxWidth 40 and boxX = 88 - 20 = 68.
                boxX = (this.game.screenWidth >> 1) - (boxWidth >> 1);
            }
            g.setColor(0xffffff);
            // The layers nest: white starts at y-2 with height 12, black at y-1 with height 10,
            // and the fill covers rows y to y+8, so each layer sits one pixel inside the one
            // before.
            drawBorder(g, boxX, y - 2, boxWidth + 4, 12);
            g.setColor(0);
            drawBorder(g, boxX + 1, y - 1, boxWidth + 2, 10);
            g.setColor(color);
            g.fillRect(boxX + 2, y, boxWidth + 1, 9);
            this.smallFont.drawText(g, s, boxX + 2, y);
        }
    }

    public final void drawNext(Graphics g) {
        // Anchored BOTTOM|RIGHT, so the icon's bottom-right corner sits 2 pixels in from the
        // screen's bottom-right corner.
        g.drawImage(fwdIcon, this.game.screenWidth - 2, this.game.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void drawBack(Graphics g) {
        // Anchored BOTTOM|LEFT, which places the icon in the bottom-left corner with a 2-pixel
        // margin.
        g.drawImage(backIcon, 2, this.game.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws an arrow of updownArrows with its top-left corner at x, y. frame counts clockwise from
     * up (0 up, 1 right, 2 down, 3 left), as the help and credits screens use it, while the sheet
     * holds up, down, left, right.
     */
    public final void drawArrow(Graphics g, int frame, int x, int y) {
        updownArrows.drawFrame(g, arrowFrames[frame], x, y);
    }

    private static final byte[] arrowFrames = { 0, 3, 1, 2 };

    /**
     * Blends each RGB channel linearly in 8.8 fixed point: step = (delta << 8) / steps, then start
     * + (step * currentStep >> 8). For start 0, end 255, steps 4 and currentStep 2, step is 16320
     * and the result is 127. steps must be nonzero, and a currentStep greater than steps
     * overshoots the end colour.
     */
    public static final int[] lerpColor(int[] startColor, int[] endColor, int steps, int currentStep) {
        int[] result = new int[3];
        int step = 0;
        int delta = 0;
        for (int i = 0; i < 3; i++) {
            delta = endColor[i] - startColor[i];
            step = (delta << 8) / steps;
            result[i] = startColor[i] + ((step * currentStep) >> 8);
        }
        return result;
    }

    /**
     * Goes from "from" at elapsed time 0 to "to" at elapsed time duration, in 8.8 fixed point. For
     * now 1500, startTime 1000, duration 1000, from 100, to 0: elapsed is 500, (500 << 8) / 1000 =
     * 128, 128 * 100 >> 8 = 50, so the result is 50. Elapsed times past duration carry on past to.
     */
    public static final int interpolate(long now, long startTime, int duration, int from, int to) {
        return (int) (from - (((((now - startTime) << 8) / duration) * (from - to)) >> 8));
    }

    /**
     * Draws a (width+1) x (height+1) outline in the current colour with the four corner pixels
     * left out. The top and bottom rows run from x+1 to x+width-1, and the sides run from y+1 to
     * y+height-1.
     */
    public static final void drawBorder(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + 1, y, width - 1, 1);
        g.fillRect(x, y + 1, 1, height - 1);
        g.fillRect(x + width, y + 1, 1, height - 1);
        g.fillRect(x + 1, y + height, width - 1, 1);
    }

    /**
     * Inclusive range. nextInt is masked to 0..32767 and then reduced modulo (max - min + 1), so
     * randomInt(0, 2) gives 0, 1 or 2.
     */
    public final int randomInt(int min, int max) {
        int v = this.random.nextInt() & 0x7fff;
        return (v % ((max - min) + 1)) + min;
    }

    /**
     * The new array holds four null slots. players[0] must be assigned elsewhere before
     * setupPlayer or the level methods run, because they use it directly.
     */
    public final void resetPlayers() {
        players = new Team[4];
        for (int i = 0; i < 4; i++) {
            slotSides[i] = i * 1;
            slotTeamSizes[i] = 0;
            slotTeams[i] = 9;
        }
        turnTimeLevel = (byte)0x03;
        matchTimeLevel = (byte)0x05;
        healthLevel = (byte)0x0;
        // Slot 0 departs from the defaults just set: team 0 with a team size of 4.
        slotTeams[0] = 0;
        slotTeamSizes[0] = 4;
    }

    // Layout: five 8-char names, 26x3 aim settings, then 12 + 12 + 20 unlock flags (162 bytes)
    private byte[] buildSaveData() {
        // Names are stored one char per byte, shifted down by 128, so chars 0 to 255 survive the
        // round trip: 'A' (65) becomes -63, and parseSaveData adds 128 back. Shorter names are
        // padded with -96, which reads back as a space (32), and characters past the eighth are
        // dropped.
        byte[] data = new byte[162];
        int offset = 0;
        int pos0 = 0;
        int pos1 = 0;
        while (pos0 < 8) {
            if (pos0 >= this.teamNames[0].length()) {
                data[offset] = (byte) -96;
            } else {
                data[offset] = (byte) (this.teamNames[0].charAt(pos0) - 128);
            }
            offset++;
            pos0++;
        }
        while (pos1 < 8) {
            if (pos1 >= this.teamNames[1].length()) {
                data[offset] = (byte) -96;
            } else {
                data[offset] = (byte) (this.teamNames[1].charAt(pos1) - 128);
            }
            offset++;
            pos1++;
        }
        int pos2 = 0;
        while (pos2 < 8) {
            if (pos2 >= this.teamNames[2].length()) {
                data[offset] = (byte) -96;
            } else {
                data[offset] = (byte) (this.teamNames[2].charAt(pos2) - 128);
            }
            offset++;
            pos2++;
        }
        int pos3 = 0;
        while (pos3 < 8) {
            if (pos3 >= this.teamNames[3].length()) {
                data[offset] = (byte) -96;
            } else {
                data[offset] = (byte) (this.teamNames[3].charAt(pos3) - 128);
            }
            offset++;
            pos3++;
        }
        int pos4 = 0;
        while (pos4 < 8) {
            if (pos4 >= this.teamNames[4].length()) {
                data[offset] = (byte) -96;
            } else {
                data[offset] = (byte) (this.teamNames[4].charAt(pos4) - 128);
            }
            offset++;
            pos4++;
        }
        int k = 0;
        // weaponSetup is written row by row, three bytes per row, in the same order parseSaveData
        // reads it.
        while (k < weaponSetup.length) {
            int m = 0;
            while (m < 3) {
                data[offset] = weaponSetup[k][m];
                offset++;
                m++;
            }
            k++;
        }
        // Each bit becomes a byte of 1 or 0. For example, tutorialUnlocks = 5 (bits 0 and 2)
        // writes 1, 0, 1 and then zeros.
        for (int bit = 0; bit < 12; bit++) {
            if ((tutorialUnlocks & (1 << bit)) == (1 << bit)) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            offset++;
        }
        for (int bit = 0; bit < 12; bit++) {
            if ((campaignUnlocks & (1 << bit)) == (1 << bit)) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            offset++;
        }
        // The 20 challenge bytes fill offsets 142 to 161, the end of the 162-byte array.
        for (int bit = 0; bit < 20; bit++) {
            if ((ladderUnlocks & (1 << bit)) == (1 << bit)) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            offset++;
        }
        return data;
    }

    /**
     * Opens the store with true and closes it again if recordStore ended up non-null. Any failure
     * is rethrown as one Exception whose message includes the cause.
     */
    public final void loadSettings() throws Exception {
        try {
            openStore(true);
            if (super.recordStore != null) {
                closeStore();
            }
        } catch (Exception e) {
            throw new Exception(new StringBuffer().append("Error loading RMS").append(e).toString());
        }
    }

    /**
     * Opens the store with false, writes only the changed bytes through updateData, then closes
     * it. A failure is rethrown with recordName and the method name in front.
     */
    public final void updateSettings() throws Exception {
        try {
            openStore(false);
            updateData();
            if (super.recordStore != null) {
                closeStore();
            }
        } catch (Exception e) {
            throw new Exception(new StringBuffer().append(super.recordName).append("::updateSettings::").append(e).toString());
        }
    }

    /**
     * Reads 162 separate records by id, where record i + 1 holds save byte i. A failed read
     * rethrows before parseSaveData runs, so the loaded state never changes halfway.
     */
    public final void loadData() throws Exception {
        byte[] data = new byte[162];
        try {
            for (int i = 0; i < 162; i++) {
                byte[] record = super.recordStore.getRecord(i + 1);
                // Only the first byte of each record is used.
                data[i] = new DataInputStream(new ByteArrayInputStream(record, 0, record.length)).readByte();
            }
        } catch (Exception e) {
            throw new Exception(new StringBuffer().append(super.recordName).append("::loadData::").append(e).toString());
        }
        parseSaveData(data);
    }

    /**
     * Reads the fields in exactly the order buildSaveData writes them, so both methods must change
     * together.
     */
    private void parseSaveData(byte[] buffer) {
        int offset = 0;
        int i = 0;
        int j = 0;
        char[] charBuf = new char[8];
        String[] nameBuf = new String[5];
        for (int pos = 0; pos < 8; pos++) {
            // Undoes the -128 shift from buildSaveData; padding bytes of -96 become spaces.
            charBuf[pos] = (char) (buffer[offset] + 128);
            offset++;
        }
        nameBuf[0] = new String(charBuf);
        for (int pos = 0; pos < 8; pos++) {
            charBuf[pos] = (char) (buffer[offset] + 128);
            offset++;
        }
        nameBuf[1] = new String(charBuf);
        for (int pos = 0; pos < 8; pos++) {
            charBuf[pos] = (char) (buffer[offset] + 128);
            offset++;
        }
        nameBuf[2] = new String(charBuf);
        for (int pos = 0; pos < 8; pos++) {
            charBuf[pos] = (char) (buffer[offset] + 128);
            offset++;
        }
        nameBuf[3] = new String(charBuf);
        for (int pos = 0; pos < 8; pos++) {
            charBuf[pos] = (char) (buffer[offset] + 128);
            offset++;
        }
        nameBuf[4] = new String(charBuf);
        // Writes into the existing weaponSetup rows, so initTables must have allocated them first.
        for (int k = 0; k < weaponSetup.length; k++) {
            for (int b = 0; b < 3; b++) {
                weaponSetup[k][b] = buffer[offset];
                offset++;
            }
        }
        for (int bit = 0; bit < 12; bit++) {
            // A stored byte of exactly 1 sets the bit and any other value clears it, unless
            // unlockAll forces every bit on.
            if (buffer[offset] != 1 && !unlockAll) {
                tutorialUnlocks &= ~(1 << bit);
            } else {
                tutorialUnlocks |= 1 << bit;
            }
            offset++;
        }
        for (int bit = 0; bit < 12; bit++) {
            if (buffer[offset] != 1 && !unlockAll) {
                campaignUnlocks &= ~(1 << bit);
            } else {
                campaignUnlocks |= 1 << bit;
            }
            offset++;
        }
        for (int bit = 0; bit < 20; bit++) {
            if (buffer[offset] != 1 && !unlockAll) {
                ladderUnlocks &= ~(1 << bit);
            } else {
                ladderUnlocks |= 1 << bit;
            }
            offset++;
        }
        int lastChar = 0;
        for (int name = 0; name < 5; name++) {
            // trim the space padding of each stored name
            lastChar = 0;
            // Scans down from position 7 to 1 for a character that is not a space. For 'Bob'
            // padded to eight chars, lastChar ends at 2 and the name becomes "Bob". If positions 1
            // to 7 are all spaces, lastChar stays 0 and only the first character is kept.
            for (int pos = 7; pos > 0; pos--) {
                if (nameBuf[name].charAt(pos) != ' ') {
                    lastChar = pos;
                    break;
                }
            }
            this.teamNames[name] = nameBuf[name].substring(0, lastChar + 1);
        }
    }

    /**
     * Resets every table to its default and then appends the 162 bytes as new records in byte
     * order, one byte per record: the same layout that loadData and updateData address by id i +
     * 1.
     */
    public final void createDefaultData() throws Exception {
        initTables();
        byte[] data = buildSaveData();
        try {
            for (int i = 0; i < 162; i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                dos.writeByte(data[i]);
                dos.flush();
                dos.close();
                byte[] record = out.toByteArray();
                super.recordStore.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            throw new Exception(new StringBuffer().append(super.recordName).append("::createDefaultData::").append(e).toString());
        }
    }

    /**
     * Builds the current save bytes and rewrites only records whose stored byte differs, so
     * unchanged settings cause no writes. Records 1 to 162 must already exist.
     */
    public final void updateData() throws Exception {
        byte[] data = buildSaveData();
        try {
            for (int i = 0; i < 162; i++) {
                byte[] stored = super.recordStore.getRecord(i + 1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(stored, 0, stored.length));
                if (dis.readByte() != data[i]) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    dos.writeByte(data[i]);
                    dos.flush();
                    dos.close();
                    byte[] record = out.toByteArray();
                    super.recordStore.setRecord(i + 1, record, 0, record.length);
                }
            }
        } catch (Exception e) {
            throw new Exception(new StringBuffer().append(super.recordName).append("::updateData::").append(e).toString());
        }
    }

    /**
     * Restores default names, weaponNames, weaponSetup and unlock masks. It calls initWeaponNames, so
     * stringTable has to be loaded first.
     */
    public final void initTables() {
        char[][] defaultNames = {
            {'È', 'ã', 'ð', 'î', 'ê'},
            {'×', 'Å', 'Ð', 'Â', 'ß', 'Ê', '1'},
            {'×', 'Å', 'Ð', 'Â', 'ß', 'Ê', '2'},
            {'×', 'Å', 'Ð', 'Â', 'ß', 'Ê', '3'},
            {'×', 'Å', 'Ð', 'Â', 'ß', 'Ê', '4'},
            {'Ò', 'Â', 'Î', 'Ð', 'Ö', 'Û'},
            {'Ë', 'Å', 'Í', 'È', 'Â', 'Å', 'Ö'},
            {'Ï', 'Ë', 'Î', 'Õ', 'È', 'Ø'},
            {'Ä', 'Å', 'É', 'Â', 'Ñ', 'Î', 'Í'},
            {'Ñ', 'Ì', 'Å', 'Ë', 'Ü', '×', 'À', 'Ê'},
            {'Ê', 'Ë', 'Þ', 'Â', 'À', '×', 'È'},
            {'Í', 'Î', 'Ñ', 'À', '×'},
            {'Ä', 'Î', 'Í', 'Í', 'À'},
            {'Á', 'Î', '×', 'Ê', 'À'},
            {'Ñ', 'Ë', 'Ó', 'Æ', 'À', 'Ê', 'À'},
            {'Ò', 'À', 'Í', 'Ö', 'Î', 'Ð', 'Û'},
            {'Ì', 'À', 'É', 'Ê'},
            {'Ï', 'È', 'Ò', 'Å', 'Ð'},
            {'Ì', 'È', 'Ê', 'Ê', 'È'},
            {'Ò', 'Î', 'Í', 'È'},
            {'Á', 'Î', 'Ë', 'Â', 'À', 'Í', 'Û'},
            {'Ï', 'Ð', 'Î', 'Ñ', 'Ò', 'Î', 'É'},
            {'Ñ', 'Î', 'Í', 'Í', 'Û', 'É'},
            {'Ê', 'Ð', 'Å', 'Ò', 'È', 'Í'},
            {'È', 'Ä', 'È', 'Î', 'Ò'},
            {'Ê', 'Ó', 'Ì', 'È', 'Ð', 'Û'},
            {'Î', 'Ê'},
            {'Í', 'Å', 'Ï', 'Ë', 'Î', 'Õ', 'Î'},
            {'Â', 'Î', 'Ç', 'Ì', 'Î', 'Æ', 'Í', 'Î'},
            {'Ñ', 'È', 'Ë', 'Ü', 'Í', 'Û', 'É'},
            {'Ð', 'È', 'Ñ', 'Ê', 'È'},
            {'Ì', 'Î', 'Ã', 'Ó'},
            {'Á', 'Ó', 'Ä', 'Ó'},
            {'È', 'Ì', 'Å', 'Þ'},
            {'Â', 'Û', 'Ñ', 'Ò', 'Ð', 'Å', 'Ë'},
            {'Í', 'À', 'Â', 'Û', 'Ê', 'È'},
            {'Í', 'À', 'É', 'Ä', 'Ó'},
            {'Ï', 'Î', 'É', 'Ì', 'À', 'Þ'},
            {'Ï', 'Î', 'Á', 'Ü', 'Þ'},
            {'Ó', 'Á', 'Ü', 'Þ'},
            {'Ì', 'À', 'Ñ', 'Ò', 'Å', 'Ð', 'À'},
            {'Ã', 'Â', 'Î', 'Ç', 'Ä', 'È'},
            {'Ê', 'È', 'Ë', 'Ë', 'Å', 'Ð'},
            {'Ä', 'Î', 'Õ', 'Ë', 'Û', 'É'},
            {'Ð', 'Î', 'Ê', 'À', 'Ð', 'Ä'}
        };
        // The loop runs over teamNames.length (45), so defaultNames needs at least that many rows.
        int i = 0;
        while (i < this.teamNames.length) {
            this.teamNames[i] = String.valueOf(defaultNames[i]);
            i++;
        }
        // New arrays are created on every call, replacing anything parseSaveData loaded before.
        weaponNames = new String[49];
        weaponSetup = new byte[26][3];
        initWeaponNames();
        weaponSetup[0][0] = -1;
        weaponSetup[0][1] = 0;
        weaponSetup[0][2] = 0;
        weaponSetup[1][0] = -1;
        weaponSetup[1][1] = 0;
        weaponSetup[1][2] = 0;
        weaponSetup[2][0] = 1;
        weaponSetup[2][1] = 0;
        weaponSetup[2][2] = 1;
        weaponSetup[3][0] = 1;
        weaponSetup[3][1] = 0;
        weaponSetup[3][2] = 1;
        weaponSetup[4][0] = 1;
        weaponSetup[4][1] = 0;
        weaponSetup[4][2] = 1;
        weaponSetup[5][0] = 3;
        weaponSetup[5][1] = 0;
        weaponSetup[5][2] = 1;
        weaponSetup[6][0] = 2;
        weaponSetup[6][1] = 0;
        weaponSetup[6][2] = 1;
        weaponSetup[7][0] = 1;
        weaponSetup[7][1] = 0;
        weaponSetup[7][2] = 1;
        weaponSetup[8][0] = 1;
        weaponSetup[8][1] = 0;
        weaponSetup[8][2] = 1;
        weaponSetup[9][0] = 1;
        weaponSetup[9][1] = 2;
        weaponSetup[9][2] = 1;
        weaponSetup[10][0] = 1;
        weaponSetup[10][1] = 0;
        weaponSetup[10][2] = 1;
        weaponSetup[11][0] = 2;
        weaponSetup[11][1] = 0;
        weaponSetup[11][2] = 1;
        weaponSetup[12][0] = 2;
        weaponSetup[12][1] = 0;
        weaponSetup[12][2] = 1;
        weaponSetup[13][0] = 1;
        weaponSetup[13][1] = 0;
        weaponSetup[13][2] = 1;
        weaponSetup[14][0] = 1;
        weaponSetup[14][1] = 0;
        weaponSetup[14][2] = 1;
        weaponSetup[15][0] = 2;
        weaponSetup[15][1] = 0;
        weaponSetup[15][2] = 1;
        weaponSetup[16][0] = 0;
        weaponSetup[16][1] = 0;
        weaponSetup[16][2] = 0;
        weaponSetup[17][0] = 1;
        weaponSetup[17][1] = 0;
        weaponSetup[17][2] = 1;
        weaponSetup[18][0] = 0;
        weaponSetup[18][1] = 0;
        weaponSetup[18][2] = 1;
        weaponSetup[19][0] = 0;
        weaponSetup[19][1] = 0;
        weaponSetup[19][2] = 1;
        weaponSetup[20][0] = 1;
        weaponSetup[20][1] = 0;
        weaponSetup[20][2] = 1;
        weaponSetup[21][0] = 2;
        weaponSetup[21][1] = 0;
        weaponSetup[21][2] = 1;
        weaponSetup[22][0] = 0;
        weaponSetup[22][1] = 0;
        weaponSetup[22][2] = 1;
        weaponSetup[23][0] = 0;
        weaponSetup[23][1] = 0;
        weaponSetup[23][2] = 0;
        weaponSetup[24][0] = 0;
        weaponSetup[24][1] = 0;
        weaponSetup[24][2] = 0;
        weaponSetup[25][0] = 0;
        weaponSetup[25][1] = 0;
        weaponSetup[25][2] = 0;
        // After a reset, each mask has only bit 0 set, which buildSaveData stores as a 1 followed
        // by zeros.
        tutorialUnlocks = 0;
        tutorialUnlocks |= 1;
        campaignUnlocks = 0;
        campaignUnlocks |= 1;
        ladderUnlocks = 0;
        ladderUnlocks |= 1;
    }

    /**
     * Points 49 weaponNames slots at entries 76 to 98 of stringTable; slots with no text get empty
     * strings. It stores references, so after stringTable is reloaded it must run again to pick up
     * the new strings.
     */
    public static final void initWeaponNames() {
        weaponNames[0] = stringTable[89];
        weaponNames[1] = stringTable[90];
        weaponNames[2] = stringTable[78];
        weaponNames[3] = "";
        weaponNames[4] = stringTable[97];
        weaponNames[5] = "";
        weaponNames[6] = stringTable[98];
        weaponNames[7] = stringTable[77];
        weaponNames[8] = stringTable[91];
        weaponNames[9] = stringTable[79];
        weaponNames[10] = "";
        weaponNames[11] = "";
        weaponNames[12] = "";
        weaponNames[13] = "";
        weaponNames[14] = stringTable[76];
        weaponNames[15] = stringTable[82];
        weaponNames[16] = "";
        weaponNames[17] = stringTable[83];
        weaponNames[18] = stringTable[84];
        weaponNames[19] = stringTable[92];
        weaponNames[20] = stringTable[93];
        weaponNames[21] = stringTable[88];
        weaponNames[22] = "";
        weaponNames[23] = "";
        weaponNames[24] = "";
        weaponNames[25] = "";
        weaponNames[26] = stringTable[80];
        weaponNames[27] = "";
        weaponNames[28] = stringTable[85];
        weaponNames[29] = "";
        weaponNames[30] = "";
        weaponNames[31] = "";
        weaponNames[32] = "";
        weaponNames[33] = "";
        weaponNames[34] = "";
        weaponNames[35] = "";
        weaponNames[36] = "";
        weaponNames[37] = "";
        weaponNames[38] = stringTable[94];
        weaponNames[39] = stringTable[86];
        weaponNames[40] = stringTable[87];
        weaponNames[41] = "";
        weaponNames[42] = "";
        weaponNames[43] = stringTable[81];
        weaponNames[44] = stringTable[95];
        weaponNames[45] = stringTable[96];
        weaponNames[46] = "";
        weaponNames[47] = "";
        weaponNames[48] = "";
    }

    /**
     * Maps selected weapon ids between 0 and 48 onto weaponSetup rows 0 to 25; for example, 9
     * gives 3 and 43 gives 5. Ids not listed also give 0, the same as id 14, so a result of 0 does
     * not identify the input.
     */
    public static final int weaponSetupRow(int weaponId) {
        int result = 0;
        switch (weaponId) {
            case 0:
                result = 13;
                break;
            case 1:
                result = 14;
                break;
            case 2:
                result = 2;
                break;
            case 4:
                result = 15;
                break;
            case 6:
                result = 16;
                break;
            case 7:
                result = 1;
                break;
            case 8:
                result = 17;
                break;
            case 9:
                result = 3;
                break;
            case 14:
                result = 0;
                break;
            case 15:
                result = 6;
                break;
            case 17:
                result = 7;
                break;
            case 18:
                result = 8;
                break;
            case 19:
                result = 18;
                break;
            case 20:
                result = 19;
                break;
            case 21:
                result = 12;
                break;
            case 26:
                result = 4;
                break;
            case 28:
                result = 9;
                break;
            case 38:
                result = 20;
                break;
            case 39:
                result = 10;
                break;
            case 40:
                result = 11;
                break;
            case 43:
                result = 5;
                break;
            case 44:
                result = 21;
                break;
            case 45:
                result = 22;
                break;
            case 46:
                result = 23;
                break;
            case 47:
                result = 24;
                break;
            case 48:
                result = 25;
                break;
        }
        return result;
    }

    /**
     * Reads the resource twice. resourceLength counts its bytes by reading to the end, then a
     * second stream reads exactly that many into the array. An IOException is logged and the
     * partly filled array is returned.
     */
    public static final byte[] loadByteArray(String name) {
        int size = resourceLength(name);
        byte[] data = new byte[size];
        try {
            // The leading slash makes this an absolute resource path under /res/, so it does not
            // depend on the package of the class used to look it up.
            InputStream is = name.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).toString());
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < size; i++) {
                data[i] = dis.readByte();
            }
            dis.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Error loadByteArray (").append(name).append(") : ").append(e).toString());
        }
        return data;
    }

    /**
     * Counts bytes one read() at a time. On an IOException it returns the count reached so far.
     */
    private static int resourceLength(String name) {
        int size = 0;
        try {
            InputStream is = name.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).toString());
            while (is.read() >= 0) {
                size++;
            }
            is.close();
        } catch (IOException e) {
        }
        return size;
    }

    // little-endian 16-bit value
    public static final short readShort(byte[] buf, int offset) {
        // The low byte comes first. Bytes 0x05, 0x01 give 0x0105 = 261; bytes 0xFF, 0xFF give
        // 65535, which the short cast turns into -1.
        return (short) ((buf[offset] & 255) | ((buf[offset + 1] & 255) << 8));
    }

    /**
     * Greedy word wrap. Characters are added to the current line until its width would pass
     * maxWidth; the text up to the last space then becomes a line. A '|' forces a break and is not
     * part of any line.
     */
    public final String[] wrapText(SpriteFont spr, String str, int maxWidth, int totalHeight, int extraSpacing) {
        int idx = 0;
        int start = 0;
        int count = 0;
        int space = 0;
        String line = "";
        // The buffer holds 10 more lines than the height allows; for example, a cellHeight of 10
        // with spacing 2 and height 900 gives 75 lines and a buffer of 85.
        int maxLines = totalHeight / (spr.cellHeight + extraSpacing);
        int bufLen = maxLines + 10;
        String[] buffer = new String[bufLen];
        for (idx = 0; idx < str.length(); idx++) {
            char ch = str.charAt(idx);
            // Remembers the most recent space as the break point for the current line.
            if (ch == ' ') {
                space = idx;
            }
            // A forced break stores the line built so far and restarts both start and the break
            // point just past the '|'.
            if (ch == '|') {
                buffer[count] = line;
                start = idx + 1;
                line = "";
                space = start;
                count++;
                if (count >= bufLen) {
                    return new String[] {"INPUT STRING TOO LARGE"};
                }
            } else {
                line = new StringBuffer().append(line).append(ch).toString();
                // When the line gets too wide, the text from start to the last space becomes a
                // line. idx is set so the loop's increment lands on the character after that
                // space, and the characters after the space are measured again for the next line.
                if (spr.measureText(line) > maxWidth) {
                    buffer[count] = str.substring(start, space);
                    start = space + 1;
                    idx = start - 1;
                    line = "";
                    space = start;
                    count++;
                    if (count >= bufLen) {
                        return new String[] {"INPUT STRING TOO LARGE"};
                    }
                }
            }
        }
        // Whatever follows the last break becomes the final line.
        buffer[count] = str.substring(start, str.length());
        count++;
        // The result is one entry longer than the line count, and its last entry is null; for
        // example, "AB|CD" gives {"AB", "CD", null}.
        String[] result = new String[count + 1];
        int r = 0;
        while (r < count) {
            result[r] = buffer[r];
            r++;
        }
        return result;
    }

    /**
     * Reads entries from to to-1 starting at the shared dataOffset. Calls must therefore come in
     * ascending, back-to-back ranges after dataOffset is reset to 0, and each call loads the whole
     * file again. Indexes of 127 and above are skipped without reading.
     */
    public static final void loadStrings(int from, int to) {
        byte[] buffer = loadByteArray(stringFiles[languageIndex]);
        int len = 0;
        try {
            for (int i = from; i < to; i++) {
                if (i < 127) {
                    // Each entry is a little-endian 16-bit length followed by that many bytes of
                    // text; dataOffset moves past both.
                    len = readShort(buffer, dataOffset);
                    dataOffset += 2;
                    // new String(byte[], int, int) decodes with the platform's default character
                    // encoding.
                    stringTable[i] = new String(buffer, dataOffset, len);
                    dataOffset += len;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads all 127 entries in one pass with a local read position and leaves dataOffset alone. An
     * exception ends the loop quietly, leaving the remaining entries null.
     */
    public static final void loadStringTable() {
        byte[] buffer = loadByteArray(stringFiles[languageIndex]);
        stringTable = new String[127];
        int start = 0;
        int len = 0;
        try {
            for (int i = 0; i < 127; i++) {
                len = readShort(buffer, start);
                start += 2;
                stringTable[i] = new String(buffer, start, len);
                start += len;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a newly built 49-entry array on every call, so callers may change it. Ids 0 to 2 get
     * the first template, 3 to 5 the second, and everything else the third, each after edits for
     * particular ids. For example, id 4 gives the second template with entry 0 set to 2.
     */
    public final byte[] getWeaponStats(byte weaponId) {
        byte[] lowIdStats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] midIdStats = { 0, 0, 0, 0, 0, 0, 0, 8, 2, 1, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] highIdStats = { 1, 1, 1, 0, 1, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0 };
        // For id 8 both this block and the block for ids 7, 8, 10 and 11 apply, in that order;
        // this one zeros several entries from index 28 upward.
        if (weaponId == 8) {
            highIdStats[28] = 0;
            highIdStats[29] = 0;
            highIdStats[30] = 0;
            highIdStats[31] = 0;
            highIdStats[32] = 0;
            highIdStats[32] = 0;
            highIdStats[34] = 0;
        }
        // Id 11 also passes through the shared block below, which then sets entry 0 to 3.
        if (weaponId == 11) {
            highIdStats[6] = 1;
            highIdStats[28] = 0;
            highIdStats[19] = 1;
        }
        if (weaponId == 0) {
            lowIdStats[0] = 3;
            lowIdStats[4] = 2;
        }
        if (weaponId == 7 || weaponId == 8 || weaponId == 10 || weaponId == 11) {
            highIdStats[0] = 3;
            highIdStats[21] = 3;
            highIdStats[39] = 2;
            highIdStats[40] = 2;
        }
        if (weaponId == 4 || weaponId == 3) {
            midIdStats[0] = 2;
        }
        if (weaponId == 2) {
            lowIdStats[0] = 2;
        }
        if (weaponId < 3) {
            return lowIdStats;
        }
        if (weaponId > 2 && weaponId < 6) {
            return midIdStats;
        }
        return highIdStats;
    }

    /**
     * Gives slot 0 the next party player and returns 0 when it finds one, returns 1 once
     * challengeNumber has passed 5, and returns -1 otherwise. Before falling back to
     * challengesLeft, a full board of scores is tallied into wins and then cleared.
     */
    public final int nextPartyTurn() {
        int min = 0;
        boolean foundAvailable = false;
        int max = 0;
        int i = 0;
        scoreFlag = 0;
        int freeSlot = 0;
        // The first slot with a score of -1 wins at once, and the tally below is skipped.
        while (freeSlot < teamScores.length) {
            if (teamScores[freeSlot] == -1) {
                foundAvailable = true;
                partyPlayer = (byte) freeSlot;
                break;
            }
            freeSlot++;
        }
        if (foundAvailable) {
            slotTeams[0] = partyPlayer;
            slotTeamSizes[0] = 1;
            slotSides[0] = partyPlayer;
            return 0;
        }
        int scoreSlot = 0;
        // max starts at 0 and the test uses >=, so the highest score wins. Every team equal to it
        // gets a win: scores {3, 5, 5, 1} credit slots 1 and 2.
        while (scoreSlot < teamScores.length) {
            if (teamScores[scoreSlot] >= max) {
                max = teamScores[scoreSlot];
            }
            scoreSlot++;
        }
        for (int j = 0; j < teamScores.length; j++) {
            if (teamScores[j] == max) {
                teamWins[j] = (byte) (teamWins[j] + 1);
            }
        }
        int k = 0;
        // After this loop every score is -1 and partyPlayer is 0, so a pick made from
        // challengesLeft always targets slot 0.
        while (k < teamScores.length) {
            partyPlayer = 0;
            teamScores[k] = -1;
            k++;
        }
        // Tries up to five steps of challengeNumber. With challengesLeft 0b100 and challengeNumber
        // 0, bits 0 and 1 are checked and found clear; at challengeNumber 3, bit 2 is set, so it is
        // cleared and 0 is returned.
        for (int l = 0; l < 5; l++) {
            challengeNumber = (byte) (challengeNumber + 1);
            if ((challengesLeft & (1 << (challengeNumber - 1))) == (1 << (challengeNumber - 1))) {
                challengesLeft &= ~(1 << (challengeNumber - 1));
                slotTeams[0] = partyPlayer;
                slotTeamSizes[0] = 1;
                slotSides[0] = partyPlayer;
                return 0;
            }
        }
        if (challengeNumber > 5) {
            return 1;
        }
        return -1;
    }

    /**
     * Clears all 49 counts of players[0], marks one entry per party challenge with -1, then calls
     * the player's resetWeapon. Challenges above 4 leave every count at 0.
     */
    public final void setupPlayer(byte challenge) {
        for (int i = 0; i < 49; i++) {
            players[0].ammo[i] = 0;
        }
        switch (challenge) {
            case 0:
                players[0].ammo[4] = -1;
                break;
            case 1:
                players[0].ammo[43] = -1;
                // Entry 43 is marked and then moved into entry 0, so entry 0 ends at -1 and entry
                // 43 is back to 0; entry 45 is cleared as well.
                players[0].ammo[0] = players[0].ammo[43];
                players[0].ammo[43] = 0;
                players[0].ammo[45] = 0;
                break;
            case 2:
                players[0].ammo[26] = -1;
                break;
            case 3:
                players[0].ammo[14] = -1;
                break;
            case 4:
                players[0].ammo[44] = -1;
                break;
        }
        lastSelection = 47;
        // resetWeapon() runs only after the counts and lastSelection are set.
        players[0].resetWeapon();
    }

    /**
     * Changes players[0]'s counts in place without clearing them first. Only levels 1, 3, 5, 6, 8
     * and 10 have a case; other levels leave the counts as they are.
     */
    public final void applyLevelState(byte level) {
        switch (level) {
            case 1:
                players[0].ammo[13] = 0;
                players[0].ammo[16] = 0;
                players[0].ammo[21] = 0;
                players[0].ammo[22] = 0;
                players[0].ammo[23] = 0;
                players[0].ammo[25] = 0;
                players[0].ammo[26] = 0;
                players[0].ammo[43] = 2;
                players[0].ammo[44] = 1;
                players[0].ammo[0] = 1;
                players[0].ammo[3] = 0;
                players[0].ammo[4] = 1;
                players[0].ammo[5] = 0;
                // Entry 43 is copied into entry 0 and then cleared along with entry 45, so for
                // level 1 entry 0 ends at 2, not the 1 set above.
                players[0].ammo[0] = players[0].ammo[43];
                players[0].ammo[43] = 0;
                players[0].ammo[45] = 0;
                break;
            case 3:
            case 5:
                players[0].ammo[7] = 0;
                players[0].ammo[8] = 0;
                players[0].ammo[9] = 0;
                players[0].ammo[16] = 0;
                players[0].ammo[25] = 0;
                players[0].ammo[26] = 0;
                players[0].ammo[43] = 2;
                players[0].ammo[44] = 1;
                players[0].ammo[1] = 1;
                players[0].ammo[4] = 1;
                players[0].ammo[0] = players[0].ammo[43];
                players[0].ammo[43] = 0;
                players[0].ammo[45] = 0;
                break;
            case 6:
            case 8:
            case 10:
                players[0].ammo[0] = 0;
                players[0].ammo[1] = 0;
                players[0].ammo[2] = 0;
                players[0].ammo[3] = 0;
                players[0].ammo[4] = 0;
                players[0].ammo[5] = 0;
                players[0].ammo[7] = 0;
                // Entries 14 to 45 are cleared before the same move of entry 43 into entry 0,
                // which leaves entry 0 at 2.
                for (int i = 14; i < 46; i++) {
                    players[0].ammo[i] = 0;
                }
                players[0].ammo[43] = 2;
                players[0].ammo[44] = 1;
                players[0].ammo[1] = 1;
                players[0].ammo[0] = players[0].ammo[43];
                players[0].ammo[43] = 0;
                players[0].ammo[45] = 0;
                break;
        }
    }

    /**
     * Adds increments for the level, then, for every level whether listed or not, adds 2 to entry
     * 0 and zeros entries 43 and 45. Level 1 with entry 0 at 2: +1 gives 3, and the final +2 gives
     * 5.
     */
    public final void advanceLevelState(byte level) {
        switch (level) {
            case 1:
                players[0].ammo[0]++;
                players[0].ammo[2] += 2;
                players[0].ammo[14] += 6;
                players[0].ammo[15] += 6;
                players[0].ammo[21] += 2;
                players[0].ammo[26] += 6;
                break;
            case 3:
            case 5:
                players[0].ammo[7] += 8;
                players[0].ammo[8] += 2;
                players[0].ammo[9]++;
                players[0].ammo[14]++;
                players[0].ammo[26]++;
                break;
            case 6:
            case 8:
            case 10:
                players[0].ammo[0]++;
                players[0].ammo[2]++;
                players[0].ammo[4]++;
                players[0].ammo[7] += 4;
                players[0].ammo[14]++;
                players[0].ammo[15]++;
                players[0].ammo[17]++;
                players[0].ammo[18]++;
                players[0].ammo[19]++;
                players[0].ammo[20]++;
                players[0].ammo[21]++;
                players[0].ammo[26]++;
                players[0].ammo[28]++;
                players[0].ammo[38]++;
                players[0].ammo[39]++;
                players[0].ammo[40]++;
                players[0].ammo[43]++;
                players[0].ammo[44]++;
                players[0].ammo[45]++;
                break;
        }
        players[0].ammo[0] += 2;
        players[0].ammo[43] = 0;
        players[0].ammo[45] = 0;
    }

    /**
     * Levels come in groups of three, each group giving a levelType from 0 to 3 and its own
     * terrain file; levels outside 0 to 11 change nothing. levelType is assigned before
     * applyGravity is called, and the terrain is loaded last.
     */
    public final void loadLevel(byte level) {
        switch (level) {
            case 0:
            case 1:
            case 2:
                this.terrain.levelType = 0;
                this.terrain.applyGravity();
                terrainTypeA = false;
                this.terrain.mode = 0;
                loadTerrain("/res/spanish_armada_rle.dat");
                return;
            case 3:
            case 4:
            case 5:
                this.terrain.levelType = 1;
                this.terrain.applyGravity();
                terrainTypeA = false;
                this.terrain.mode = 0;
                loadTerrain("/res/world_warII_rle.dat");
                return;
            case 6:
            case 7:
            case 8:
                this.terrain.levelType = 2;
                this.terrain.applyGravity();
                terrainTypeA = false;
                this.terrain.mode = 0;
                loadTerrain("/res/cold_war_rle.dat");
                return;
            case 9:
            case 10:
            case 11:
                this.terrain.levelType = 3;
                // Set only for the last group and never cleared here, so it stays true for any
                // level loaded later.
                spaceThemeActive = true;
                this.terrain.applyGravity();
                terrainTypeA = false;
                this.terrain.mode = 0;
                loadTerrain("/res/space_future_rle.dat");
                return;
            default:
                return;
        }
    }

    /**
     * Challenge types 0 to 4 share one setup; any other type changes nothing.
     */
    public final void loadChallenge(byte chalType) {
        switch (chalType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                terrainTypeA = false;
                this.terrain.mode = 0;
                // randomInt is inclusive, so levelType ends up as 0, 1 or 2.
                this.terrain.levelType = (byte) randomInt(0, 2);
                this.terrain.applyGravity();
                // terrainTypeA and mode are first set to false and 0, then, after applyGravity, to
                // true and 1; the final values are true and 1.
                terrainTypeA = true;
                this.terrain.mode = 1;
                loadTerrain("/res/mp_challenges_rle.dat");
                return;
            default:
                return;
        }
    }

    /**
     * Clears the terrain's occupancy before stamping the named file, using the same fixed
     * arguments 384, 192, 0, 0 for every level and challenge.
     */
    public final void loadTerrain(String name) {
        this.terrain.clearOccupancy();
        this.terrain.stampSprite(name, 384, 192, 0, 0);
    }
}
