/*
 * Runs the game's front-end menus as one state machine keyed by the static screenState: paint()
 * draws the screen for the current state and handleKeyInput() reads one pending key event from
 * GameCanvasBase and moves between states. Most choices are written straight into static GameData
 * fields such as slotTeams, slotTeamSizes, slotSides, the unlock masks and weaponSetup. Setting
 * game.state to 11 is how a choice is handed back to MainGameCanvas. Every cursor and selection
 * field is static, so all MenuScreen instances share them, and resetState() is called on most
 * backward moves to put them back to their starting values. paint() calls updateBlink() first, so
 * the blinking cursors and highlights flip every 100 ms of wall-clock time, however often frames
 * are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Holds no game logic of its own: it reads and writes GameData statics and MainGameCanvas
 * fields, draws through the given Graphics, and changes screens only by assigning screenState or
 * game.state.
 */
public final class MenuScreen {
    
    /**
     * Owning screen: gives the canvas size, the mode string, the frame time, the centre
     * point, and the quitGame(), resumeGame() and state hooks used by this class.
     */
    private MainGameCanvas game;    
    /**
     * Shared helper that supplies the random numbers, soft-key drawing, word wrapping, the team
     * names, audio, resetPlayers() and preference saving used throughout.
     */
    private GameData gameData;
    
    //Menu stuff
    private static boolean subMenuOpen; 
    /**
     * Cursor on the main menu (states 0 and 1): 0 to 4 in the standard layout, 0 to 5 when
     * GameData.gmgIcon is loaded and a sixth button is shown.
     */
    private static byte selectedIndex;
    /**
     * Cursor on the four-button grid of state 2; the key handler keeps it in 0 to 3.
     */
    private static byte selectedOption;
    /**
     * Cursor on the two-button row of state 3; the key handler keeps it in 0 to 1.
     */
    private static byte selectedChoice;
    /**
     * Standard main-menu button positions: indices 0 and 1 share y 44, 2 and 3 share y 70, and 4
     * sits alone near the centre at y 96. States 2 and 3 reuse the first entries with a fixed y
     * offset added.
     */
    private static final int[] buttonX = {25, 78, 25, 78, 50};
    private static final int[] buttonY = {44, 44, 70, 70, 96};
    /**
     * Six-button positions used while GameData.gmgIcon is present: three rows of two, so
     * index arithmetic of plus or minus 2 moves a row and plus or minus 4 wraps between the first
     * and last rows.
     */
    private static final int[] altButtonX = {25, 78, 25, 78, 25, 78};
    private static final int[] altButtonY = {44, 44, 70, 70, 96, 96};
    /**
     * Cursor of state 5; its value also picks the cursor y (30 + choiceIndex * 30) and the text
     * entry stringTable[20 + choiceIndex].
     */
    private static int choiceIndex;
    /**
     * Panel anchors; the drawing code in this class only reads entry 2, giving the top-left corner
     * (0, 28) of the framed text panels.
     */
    private static final int[] panelX = {4, 42, 0, 11, 88};
    private static final int[] panelY = {18, 28, 28, 167, 161};
    /**
     * Name row being edited in state 10: 0 is the top entry box, 1 to 4 the four rows below it,
     * matching entryNames indices.
     */
    private static int cursorRow;
    /**
     * True while state 10 edits single characters; key codes 1 and 2 then change a character
     * instead of moving between rows.
     */
    private static boolean isEditing;
    /**
     * Character position inside the edited name, kept in 0 to 7 without wrapping because each
     * entry is exactly eight characters.
     */
    private static int cursorColumn;
    /**
     * Focused element of the custom-setup screen (state 4): 0 to 3 the slot team boxes, 8 to 11
     * the colour boxes, 12 to 15 the count boxes, 17 the toggle panel and 18 to 21 the icon boxes.
     * Moves follow focusNavTable.
     */
    private static byte focusIndex;
    /**
     * Row cursor of state 19: 0 to 4 are the five selectable rows and 5 is the box whose lock
     * icons follow partyPlayerMask.
     */
    private static byte toggleIndex;
    /**
     * When true in state 4, key codes 1 and 2 change the focused slot's team through
     * nextFreeTeam/previousFreeTeam instead of moving focus.
     */
    private static boolean teamEditMode;
    /**
     * Bit set of teams already claimed by a slot, so nextFreeTeam and previousFreeTeam can skip a
     * team another slot holds. Bit n stands for team n; team 9 (an empty slot) is never
     * recorded.
     */
    private static int claimedTeamMask = 0;
    
    /**
     * Focus moves for state 4: row r gives the next focusIndex from r for key codes 1, 2, 4 and 8
     * in that column order. For example from focus 0, key 8 reads column 3 and lands on 8, the
     * colour box of the same row.
     */
    private static final byte[][] focusNavTable = {
        {18, 1, 12, 8},
        {1, 2, 13, 9},
        {1, 3, 14, 10},
        {2, 17, 15, 11},
        {20, 5, 1, 8},
        {4, 6, 1, 9},
        {5, 7, 2, 10},
        {6, 17, 3, 11},
        {20, 9, 1, 12},
        {8, 10, 1, 13},
        {9, 11, 2, 14},
        {10, 17, 3, 15},
        {21, 13, 8, 1},
        {12, 14, 9, 1},
        {13, 15, 10, 2},
        {14, 17, 11, 3},
        {3, 18, 17, 17},
        {3, 18, 17, 17},
        {17, 1, 21, 19},
        {17, 1, 18, 20},
        {17, 8, 19, 21},
        {17, 12, 20, 18}
    };
    
    /**
     * Current menu state. The values used are 0 to 21 plus 126 and 127, and each has matching
     * cases in both paint() and handleKeyInput().
     */
    private static int screenState;
    /**
     * Flips every 100 ms in updateBlink(); drawing code shows cursors and highlight frames only
     * while it is true, which makes them blink.
     */
    private static boolean blinkOn;
    /**
     * Flipped together with blinkOn; state 10 uses it to swap the character cursor between two
     * colours instead of hiding it.
     */
    private static boolean blinkAlt;
    
    /**
     * Five fixed-width, eight-character copies of gameData.teamNames used by the name editor of state 10.
     * They are filled only when state 5 is confirmed with choiceIndex 0, before state 10 reads
     * them with charAt.
     */
    public String[] entryNames;
    /**
     * Background clouds, one row per cloud as {x, y, horizontal step}; the step is ±1 or ±2
     * pixels and is applied in drawBackground().
     */
    private int[][] clouds;
    /**
     * Counter advanced by game.lastFrameTime each background draw; the clouds move only on the draw
     * where it wraps to 0.
     */
    private int animFrame;
    /**
     * Working copy of one column of GameData.weaponSetup for the weapon setup editors: each row is
     * {tile x, tile y, value} for one weapon. A value of -2 marks a row that drawWeaponSetup skips.
     */
    private static int[][] weaponRows;
    /**
     * Weapon setup cursor: 0 is the header line that switches editor, 1 to 12 select
     * weaponRows rows 0 to 11.
     */
    private static int subCursor;
    /**
     * Help page shown in state 18, kept in 0 to 3 and shown to the user as helpPage + 1.
     */
    private static int helpPage;
    /**
     * First wrapped help line shown in state 18; paint() clamps it so at most seven lines are
     * drawn.
     */
    private static int scrollOffset;
    /**
     * First entry of the scrolling list of state 17; lower-bounded by the key handler and
     * upper-bounded by paint().
     */
    private static int listScroll;
    /**
     * Time of the last blink flip; resetState() sets it to now, so a freshly entered screen starts
     * a full 100 ms before its first flip.
     */
    public long lastBlinkTime;
    
    /**
     * Builds the menu with blinkOn true and scatters the five background clouds at random
     * positions. The statics for the weapon setup and help pages are re-zeroed here, so a new
     * instance discards any earlier cursor positions.
     */
    public MenuScreen(MainGameCanvas canvas, GameData gameData) {
        
        this.game = canvas;
        this.gameData = gameData;
        // resetState() runs before initDefaults(), so claimedTeamMask is built from whatever
        // slotTeams[0] holds at this moment.
        this.resetState();
        this.setScreenState(0);
        this.initDefaults();
        blinkOn = true;
        this.entryNames = new String[5];
        this.clouds = new int[5][3];

        // Starting x can be up to 10 px past the right edge and y stays 20 px above the bottom,
        // the same ranges drawBackground uses when a cloud wraps.
        for (int i = 0; i < this.clouds.length; i++) {
            // x start
            this.clouds[i][0] = gameData.randomInt(0, this.game.screenWidth + 10);
            // y start
            this.clouds[i][1] = gameData.randomInt(0, this.game.screenHeight - 20);
            
            // A coin flip picks the direction; the speed is a second random pick of 1 or 2, so the
            // step is never 0 and every cloud drifts.
            if (gameData.randomInt(0, 1) == 1) {
                // drift right
                this.clouds[i][2] = gameData.randomInt(1, 2);
            } else {
                // drift left
                this.clouds[i][2] = -gameData.randomInt(1, 2);
            }
        }

        this.animFrame = 0;
        // Eighteen rows although loadWeaponColumn fills only rows 0 to 11 with coordinates; rows 12 to
        // 17 only ever get the -2 hidden marker.
        weaponRows = new int[18][3];
        subCursor = 0;
        helpPage = 0;
        scrollOffset = 0;
        listScroll = 0;
        
    }
    
    /**
     * Puts the progress bookkeeping back to its starting point: item 1 of each of the three lists
     * is unlocked and selected, row 1 is the only selected entry of state 19, and the per-player
     * result arrays are recreated for two players.
     */
    private void initDefaults() {
        
        //Default values
        GameData.tutorialLevel = (byte) 1;
        // Item numbers are 1-based while mask bits are 0-based, so item n lives in bit n - 1:
        // tutorialLevel 1 sets bit 0 (value 1). The |= keeps any bits already unlocked.
        GameData.tutorialUnlocks |= 1 << (GameData.tutorialLevel - 1);
        
        GameData.campaignLevel = (byte) 1;
        GameData.campaignUnlocks |= 1 << (GameData.campaignLevel - 1);
        
        GameData.ladderLevel = (byte) 1;
        GameData.ladderUnlocks |= 1 << (GameData.ladderLevel - 1);
        
        GameData.challengeNumber = (byte) 1;
        // challengesLeft is cleared before setting bit 0, unlike the unlock masks above, so any rows
        // chosen earlier in state 19 are dropped.
        GameData.challengesLeft = 0;
        GameData.challengesLeft |= 1 << (GameData.challengeNumber - 1);
        // partyPlayerMask ends as 3 (bits 0 and 1). State 19 only steps it between 3, 7 and 15, so the
        // number of set bits, and with it the player count, is always 2 to 4.
        GameData.partyPlayerMask = 0;
        GameData.partyPlayerMask |= 1 << (0);
        GameData.partyPlayerMask |= 1 << (1);
        // Length 2 matches the two bits set in partyPlayerMask above. States 20 and 21 loop over
        // teamScores.length, so both arrays must keep the same length.
        GameData.teamScores = new int[2];
        GameData.teamWins = new byte[2];
        GameData.pickedSlot = (byte) 0;
    }
    
    /**
     * Only a request; System.gc() lets the VM decide whether and when memory is reclaimed.
     */
    public final void collectGarbage() {
        System.gc();
    }
    
    /**
     * Draws one frame for screenState on a full-screen fill. Exceptions from any drawing step are
     * caught at the end and ignored, so a failure leaves that frame partly drawn instead of
     * stopping the paint loop.
     */
    public final void paint(Graphics graphicsObj) {
        
        int screenW = this.game.screenWidth;
        int screenH = this.game.screenHeight;
        // An empty string kept as the fallback caption when a cursor value has no matching text
        // entry, so toUpperCase() below always has an object to work on.
        String infoText = new String();
        // The blink state advances before anything is drawn, so every highlight in this frame uses
        // the same blinkOn value.
        this.updateBlink();
        
        try {
            graphicsObj.setColor(92, 81, 186);
            graphicsObj.fillRect(0, 0, screenW, screenH);
            
            // While the game is paused, both blink flags are forced off so no cursor shows under
            // the overlay drawn at the end of paint(). updateBlink() may flip them back on a later
            // frame.
            if (MainGameCanvas.paused) {
                blinkOn = false;
                blinkAlt = false;
            }
            
            String displayText;
            
            // Each case draws one whole screen. Most start with their own background, end with the
            // soft keys, and leave the next state to handleKeyInput().
            switch (screenState) {
                // States 0 and 1 draw the same main menu; the key handler also treats them alike.
                case 0: 
                case 1: 
                    String menuTitle;

                    // Clearing the four mode flags on every frame of the top menus means none of
                    // the flags chosen earlier survives a return here.
                    GameData.tutorialMode = false;
                    GameData.campaignMode = false;
                    GameData.ladderMode = false;
                    GameData.partyMode = false;
                        
                    this.drawBackground(graphicsObj);
                    graphicsObj.drawImage(GameData.titleImage, 5, 3, 20);

                    // Only the demo build shows an extra caption under the banner, centred and
                    // tucked 2 px into the banner's bottom edge.
                    if (this.game.gameSelect.equals("demo")) {
                        menuTitle = GameData.stringTable[4];
                        displayText = menuTitle.toUpperCase();

                        GameData.menuFont.drawText(graphicsObj, 
                                displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 
                                GameData.titleImage.getHeight() - 2);
                    }
                    // Five icons are drawn in both layouts. In the six-button layout the sixth
                    // slot is filled by GameData.gmgIcon below instead of an icon frame.
                    for (int sprIdx = 0; sprIdx < 5; sprIdx++) {

                        // A loaded gmgIcon switches every position in this state to the
                        // six-entry alt tables. The key handler tests the same field, so cursor
                        // range and positions always agree.
                        if (GameData.gmgIcon != null) {
                            GameData.mainMenuTiles.drawFrame(graphicsObj, sprIdx, altButtonX[sprIdx], altButtonY[sprIdx]);
                        } else {
                            GameData.mainMenuTiles.drawFrame(graphicsObj, sprIdx, buttonX[sprIdx], buttonY[sprIdx]);

                            if (this.game.gameSelect.equals("demo")) {

                                // In demo mode the second button gets an overlay frame from
                                // checkSprite; states 2 and 3 mark their unavailable buttons the
                                // same way.
                                if (sprIdx == 1) {
                                    GameData.mainMenuStipple.drawFrame(graphicsObj, sprIdx, buttonX[sprIdx], buttonY[sprIdx]);
                                }
                            }
                        }
                    }

                    if (GameData.gmgIcon != null) {
                        graphicsObj.drawImage(GameData.gmgIcon, altButtonX[5], altButtonY[5], 0);
                    }

                    // selectedIndex indexes the table of the active layout, so index 5 is only
                    // ever read from altButtonX/altButtonY, which have six entries.
                    if (blinkOn) {

                        if (GameData.gmgIcon != null) {
                            GameData.mainMenuHighlight.drawFrame(graphicsObj, 0, altButtonX[selectedIndex], altButtonY[selectedIndex]);
                        } else {
                            GameData.mainMenuHighlight.drawFrame(graphicsObj, 0, buttonX[selectedIndex], buttonY[selectedIndex]);
                        }
                    }

                    String focusText;

                    // An open sub-menu replaces the caption with stringTable[125]; the key handler
                    // then turns the confirm keys into a quit request.
                    if (subMenuOpen == true) {
                        focusText = GameData.stringTable[125];
                    } else {
                        // Buttons 0 to 4 take stringTable[9] to stringTable[13]; index 5 exists only in
                        // the six-button layout and gets a MainGameCanvas link name chosen by
                        // languageIndex, with linkNameEn for an unknown language.
                        if (selectedIndex < 5) {
                            focusText = GameData.stringTable[9 + selectedIndex];
                        } else {

                            switch (GameData.languageIndex) {
                                case 0:
                                    focusText = MainGameCanvas.linkNameEn;
                                    break;
                                case 1:
                                    focusText = MainGameCanvas.linkNameFr;
                                    break;
                                case 2:
                                    focusText = MainGameCanvas.linkNameIt;
                                    break;
                                case 3:
                                    focusText = MainGameCanvas.linkNameDe;
                                    break;
                                case 4:
                                    focusText = MainGameCanvas.linkNameEs;
                                    break;
                                default:
                                    focusText = MainGameCanvas.linkNameEn;
                                    break;
                            }
                        }
                    }

                    // Captions are centred by subtracting half the measured width from half the
                    // screen width: a 60 px wide caption on a 176 px screen starts at x = 88 - 30
                    // = 58.
                    displayText = focusText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 132);
                        
                    this.gameData.drawBack(graphicsObj);
                    this.gameData.drawNext(graphicsObj);
                    break;

                // Four-button play menu. Frames 6, 5, 8 and 7 sit at the first four standard
                // positions, each moved 10 px lower.
                case 2: 

                    String playText;

                    GameData.tutorialMode = false;
                    GameData.campaignMode = false;
                    GameData.ladderMode = false;
                    GameData.partyMode = false;
                        
                    this.drawBackground(graphicsObj);
                    graphicsObj.drawImage(GameData.titleImage, 5, 3, 20);

                    GameData.mainMenuTiles.drawFrame(graphicsObj, 6, buttonX[0], buttonY[0] + 10);
                    GameData.mainMenuTiles.drawFrame(graphicsObj, 5, buttonX[1], buttonY[1] + 10);
                    GameData.mainMenuTiles.drawFrame(graphicsObj, 8, buttonX[2], buttonY[2] + 10);
                    GameData.mainMenuTiles.drawFrame(graphicsObj, 7, buttonX[3], buttonY[3] + 10);

                    // In demo mode buttons 1 to 3 carry the check overlay; the key handler refuses
                    // those three options when the mode is "demo".
                    if (this.game.gameSelect.equals("demo")) {
                        GameData.mainMenuStipple.drawFrame(graphicsObj, 0, buttonX[1], buttonY[1] + 10);
                        GameData.mainMenuStipple.drawFrame(graphicsObj, 0, buttonX[2], buttonY[2] + 10);
                        GameData.mainMenuStipple.drawFrame(graphicsObj, 0, buttonX[3], buttonY[3] + 10);
                    }

                    if (blinkOn) {
                        GameData.mainMenuHighlight.drawFrame(graphicsObj, 0, buttonX[selectedOption], buttonY[selectedOption] + 10);
                    }

                    // The caption order (stringTable 14, 17, 15, 16) follows the icon frames above,
                    // not the text numbering; selectedOption is kept in 0 to 3, so the empty fallback
                    // is not reached by the key handler.
                    switch (selectedOption) {
                        case 0:
                            playText = GameData.stringTable[14];
                            break;
                        case 1:
                            playText = GameData.stringTable[17];
                            break;
                        case 2:
                            playText = GameData.stringTable[15];
                            break;
                        case 3:
                            playText = GameData.stringTable[16];
                            break;
                        default:
                            playText = infoText;
                            break;
                    }

                    displayText = playText.toUpperCase();

                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 132);

                    this.gameData.drawBack(graphicsObj);
                    this.gameData.drawNext(graphicsObj);
                    break;

                // Two-button menu, with icon frames 9 and 10 moved 30 px lower than the standard
                // positions.
                case 3: 

                    String modeLabel;
                
                    GameData.tutorialMode = false;
                    GameData.campaignMode = false;
                    GameData.ladderMode = false;
                    GameData.partyMode = false;
                        
                    this.drawBackground(graphicsObj);
                    graphicsObj.drawImage(GameData.titleImage, 5, 3, 20);

                    GameData.mainMenuTiles.drawFrame(graphicsObj, 9, buttonX[0], buttonY[0] + 30);
                    GameData.mainMenuTiles.drawFrame(graphicsObj, 10, buttonX[1], buttonY[1] + 30);

                    if (this.game.gameSelect.equals("demo")) {
                        GameData.mainMenuStipple.drawFrame(graphicsObj, 0, buttonX[0], buttonY[0] + 30);
                        GameData.mainMenuStipple.drawFrame(graphicsObj, 0, buttonX[1], buttonY[1] + 30);
                    }

                    if (blinkOn) {
                        GameData.mainMenuHighlight.drawFrame(graphicsObj, 0, buttonX[selectedChoice], buttonY[selectedChoice] + 30);
                    }

                    // Caption is stringTable[18] or [19] by selectedChoice; the key handler wraps
                    // selectedChoice within 0 to 1.
                    switch (selectedChoice) {
                        case 0:
                            modeLabel = GameData.stringTable[18];
                            break;
                        case 1:
                            modeLabel = GameData.stringTable[19];
                            break;
                        default:
                            modeLabel = infoText;
                            break;
                    }

                    displayText = modeLabel.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 132);
 
                    this.gameData.drawBack(graphicsObj);
                    this.gameData.drawNext(graphicsObj);
                    break;

                // Custom-setup editor: four slot rows, each with a team box (focus 0 to 3), a
                // human/computer marker, a colour box (8 to 11) and a count box (12 to 15), then the
                // toggle panel (17) and four icon boxes (18 to 21).
                case 4: 

                    String labelText;
                
                    // While a team is being edited the focus frame stays lit on every frame
                    // instead of blinking.
                    if (teamEditMode) {
                        blinkOn = true;
                    }

                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);

                    labelText = GameData.stringTable[10];
                    displayText = labelText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);
                
                    // Rows are 10 px apart from y 24, so row 2 has its outline at y 44 and its
                    // fill one pixel lower.
                    for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(10, 24 + slotIdx * 10, 75, 8);
                        graphicsObj.setColor(0x5a2f43);
                        graphicsObj.fillRect(11, 24 + slotIdx * 10 + 1, 74, 7);

                        // A focused element is shown by redrawing its outline in the highlight
                        // colour on top of the grey frame, and only on blink-on frames.
                        if (focusIndex == slotIdx && blinkOn) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.drawRect(10, 24 + slotIdx * 10, 75, 8);
                        }
                    
                        graphicsObj.setColor(0xffffff);

                        // Team 9 marks an empty slot, so only teams 0 to 8 show a name. Names
                        // come from every fifth entry of gameData.teamNames: team 2 reads teamNames[10].
                        if (GameData.slotTeams[slotIdx] < 9) {
                            GameData.smallFont.drawText(graphicsObj, 
                                    this.gameData.teamNames[GameData.slotTeams[slotIdx] * 5], 12, 24 + slotIdx * 10);
                        }
                    }

                    // The two arrow frames are drawn at fixed spots for whichever team row has
                    // focus, and only while teamEditMode is on.
                    for (int slotIdx = 0; slotIdx < 4; slotIdx++) {

                        if (focusIndex == slotIdx && blinkOn) {

                            if (teamEditMode) {
                                GameData.updownArrows.drawFrame(graphicsObj, 0, 10, 16);
                                GameData.updownArrows.drawFrame(graphicsObj, 1, 10, 65);
                            }
                        }
                    }
                
                    // Teams 0 to 3 all show "H" and teams 4 to 8 show their number minus 3, so
                    // team 5 shows "2"; an empty slot (9) shows nothing.
                    for (int slotIdx = 0; slotIdx < 4; slotIdx++) {

                        switch (GameData.slotTeams[slotIdx]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                GameData.smallFont.drawText(graphicsObj, "H", 88, 24 + slotIdx * 10);
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                GameData.smallFont.drawText(graphicsObj, 
                                        "" + (GameData.slotTeams[slotIdx] - 3), 88, 24 + slotIdx * 10);
                                break;
                            default:
                                break;
                        }
                    }

                    // Colour boxes take their fill from teamColors indexed by the slot's
                    // colour; the key handler cycles slotSides within 0 to 3.
                    for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(97, 24 + slotIdx * 10, 8, 8);
                        graphicsObj.setColor(GameData.teamColors[GameData.slotSides[slotIdx]]);
                        graphicsObj.fillRect(98, 24 + slotIdx * 10 + 1, 7, 7);

                        if (focusIndex == slotIdx + 8 && blinkOn) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.drawRect(97, 24 + slotIdx * 10, 8, 8);
                        }
                    }

                    // Count boxes carry focus 12 to 15, so focusIndex - 12 gives the slot whose
                    // count the key handler changes.
                    for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(108, 24 + slotIdx * 10, 8, 8);
                        graphicsObj.setColor(0x5a2f43);
                        graphicsObj.fillRect(109, 24 + slotIdx * 10 + 1, 7, 7);

                        if (focusIndex == slotIdx + 12 && blinkOn) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.drawRect(108, 24 + slotIdx * 10, 8, 8);
                        }

                        // Counts of empty slots are hidden; isSetupValid() sets those counts to
                        // 0 anyway.
                        if (GameData.slotTeams[slotIdx] < 9) {
                            GameData.smallFont.drawText(graphicsObj, 
                                    "" + GameData.slotTeamSizes[slotIdx], 110, 24 + slotIdx * 10);
                        }
                    }
                
                    // The toggle panel is centred on the width of terrainTypeIcons[0] while its frame
                    // is a fixed 51 by 31, so both images are drawn at the same spot.
                    graphicsObj.setColor(0x8c8c8c);
                    graphicsObj.drawRect((screenW >> 1) - (GameData.terrainTypeIcons[0].getWidth() >> 1), 68, 51, 31);
                    graphicsObj.setColor(0x4a88f3);
                    graphicsObj.fillRect((screenW >> 1) - (GameData.terrainTypeIcons[0].getWidth() >> 1) + 1, 69, 50, 30);

                    if (focusIndex == 17 && blinkOn) {
                        graphicsObj.setColor(0xffffff);
                        graphicsObj.drawRect((screenW >> 1) - (GameData.terrainTypeIcons[0].getWidth() >> 1), 68, 51, 31);
                    }

                    if (GameData.terrainTypeA) {
                        graphicsObj.drawImage(GameData.terrainTypeIcons[1], (screenW >> 1) - (GameData.terrainTypeIcons[0].getWidth() >> 1) + 1, 69, 0);
                    } else {
                        graphicsObj.drawImage(GameData.terrainTypeIcons[0], (screenW >> 1) - (GameData.terrainTypeIcons[0].getWidth() >> 1) + 1, 69, 0);
                    }

                    // Icon boxes sit 30 px apart from x 10 and carry focus 18 to 21.
                    for (int iconSlot = 0; iconSlot < 4; iconSlot++) {
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(10 + iconSlot * 30, 104, 16, 16);

                        if (focusIndex == iconSlot + 18 && blinkOn) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.drawRect(10 + iconSlot * 30, 104, 16, 16);
                        }
                    
                        // Boxes 0 to 2 pick from multiplayerIcons, which holds six frames per box:
                        // frame + 6 * box, so box 1 with matchTimeLevel 2 shows multiplayerIcons[8].
                        switch (iconSlot) {
                            case 0:
                                graphicsObj.drawImage(GameData.multiplayerIcons[GameData.turnTimeLevel + 6 * iconSlot], 10 + iconSlot * 30 + 1, 105, 0);
                                break;
                            case 1:
                                graphicsObj.drawImage(GameData.multiplayerIcons[GameData.matchTimeLevel + 6 * iconSlot], 10 + iconSlot * 30 + 1, 105, 0);
                                break;
                            case 2:
                                graphicsObj.drawImage(GameData.multiplayerIcons[GameData.healthLevel + 6 * iconSlot], 10 + iconSlot * 30 + 1, 105, 0);
                                break;
                            case 3:
                                // Box 3 shows one of four separate images. Each is shifted 32 px
                                // left and clipped to a 15 px square so that only the part
                                // starting 32 px into the image shows. The clip is reset to the
                                // whole screen right after.
                                graphicsObj.setClip(10 + iconSlot * 30 + 1, 105, 15, 15);

                                switch (GameData.chosenLevelType) {
                                    case 0:
                                        graphicsObj.drawImage(GameData.themeTile1, 10 + iconSlot * 30 + 1 - 32, 105, 0);
                                        break;
                                    case 1:
                                        graphicsObj.drawImage(GameData.themeTile2, 10 + iconSlot * 30 + 1 - 32, 105, 0);
                                        break;
                                    case 2:
                                        graphicsObj.drawImage(GameData.themeTile3, 10 + iconSlot * 30 + 1 - 32, 105, 0);
                                        break;
                                    case 3:
                                        graphicsObj.drawImage(GameData.themeTile4, 10 + iconSlot * 30 + 1 - 32, 105, 0);
                                        break;
                                    // A chosenLevelType outside 0 to 3, such as the -1 stored by the
                                    // quick-play path of state 2, leaves box 3 empty.
                                    default:
                                        break;
                                }

                                graphicsObj.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                                break;
                            default:
                                break;
                        }
                    }
                
                    // The hint line depends on the focused group: stringTable[100] to [102] for the
                    // three slot columns, stringTable[103] or [104] by the toggle state, and
                    // stringTable[25] to [28] for the icon boxes.
                    switch (focusIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            labelText = GameData.stringTable[100];
                            displayText = labelText.toUpperCase();
                            this.drawCenteredText(graphicsObj, displayText, 
                                    (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            labelText = GameData.stringTable[101];
                            displayText = labelText.toUpperCase();
                            this.drawCenteredText(graphicsObj, displayText, 
                                    (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            labelText = GameData.stringTable[102];
                            displayText = labelText.toUpperCase();
                            this.drawCenteredText(graphicsObj, displayText, 
                                    (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH);
                            break;
                        case 17:
                            if (GameData.terrainTypeA) {
                                labelText = GameData.stringTable[103];
                            } else {
                                labelText = GameData.stringTable[104];
                            }
                            displayText = labelText.toUpperCase();
                            this.drawCenteredText(graphicsObj, displayText, 
                                    (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH);
                            break;
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            labelText = GameData.stringTable[25 + (focusIndex - 18)];
                            displayText = labelText.toUpperCase();
                            this.drawCenteredText(graphicsObj, displayText, 
                                    (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH);
                            break;
                        default:
                            break;
                    }

                    // The confirm soft key appears only when the setup passes isSetupValid().
                    // That check also normalises slotTeamSizes, so drawing this screen can change the
                    // counts.
                    if (this.isSetupValid()) {
                        this.gameData.drawNext(graphicsObj);
                    }

                    this.gameData.drawBack(graphicsObj);
                    break;
                
                // Options page: the slider at y 30 always uses tile 0 and the one at y 90 uses
                // tile 2 or 3 by soundEnabled, lined up with the cursor rows choiceIndex 0 and 2.
                case 5: 

                    String optionText;

                    this.drawBackground(graphicsObj);
                    String titleText = GameData.stringTable[11];
                    displayText = titleText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);

                    GameData.optionMenuTiles.drawFrame(graphicsObj, 0, (screenW >> 1) - (GameData.optionMenuTiles.cellWidth >> 1), 30);

                    // In demo mode the first slider gets a lock overlay; the key handler ignores
                    // choiceIndex 0 and 1 in demo mode.
                    if (this.game.gameSelect.equals("demo")) {
                        GameData.optionMenuStipple.drawFrame(graphicsObj, 0, (screenW >> 1) - (GameData.optionMenuTiles.cellWidth >> 1), 30);
                    }

                    if (GameData.soundEnabled) {
                        GameData.optionMenuTiles.drawFrame(graphicsObj, 2, (screenW >> 1) - (GameData.optionMenuTiles.cellWidth >> 1), 90);
                    } else {
                        GameData.optionMenuTiles.drawFrame(graphicsObj, 3, (screenW >> 1) - (GameData.optionMenuTiles.cellWidth >> 1), 90);
                    }

                    graphicsObj.setColor(0xffffff);
                    
                    // The cursor y is 30 + choiceIndex * 30, so choiceIndex 0 marks y 30 and
                    // choiceIndex 2 marks y 90.
                    if (blinkOn) {
                        GameData.mainMenuHighlight.drawFrame(graphicsObj, 0, (screenW >> 1) - (GameData.optionMenuTiles.cellWidth >> 1), 30 + choiceIndex * 30);
                    }

                    optionText = GameData.stringTable[20 + choiceIndex];
                    displayText = optionText.toUpperCase();

                    // Wraps into lines of at most 172 px using gameData.wrapText. The loop below skips
                    // the array's final element, so only its earlier entries are drawn.
                    String[] optionLines = this.gameData.wrapText(GameData.menuFont, displayText, 172, 100, 2);

                    for (int lineIdx = optionLines.length - 2; lineIdx >= 0; lineIdx--) {
                        GameData.menuFont.drawText(graphicsObj, 
                                optionLines[lineIdx], (screenW >> 1) - (GameData.menuFont.measureText(optionLines[lineIdx]) >> 1), 132 - lineIdx * 15);
                    }

                    this.gameData.drawBack(graphicsObj);
                    this.gameData.drawNext(graphicsObj);
                    break;

                // Campaign chooser: the second header row reads stringTable[32] with the level number
                // wrapped in arrows, and the text panel shows a description only for unlocked levels.
                case 6: 
                    String campaignText;

                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);

                    String headerText = GameData.stringTable[15];
                    displayText = headerText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);

                    campaignText = "< " + GameData.stringTable[32] + " " + GameData.campaignLevel + " >";
                    displayText = campaignText.toUpperCase();

                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 9);

                    this.drawFrameBox(graphicsObj, panelX[2], panelY[2], 127, 91);
                    graphicsObj.setColor(0xffffff);

                    // Level n is unlocked when bit n - 1 of campaignUnlocks is set: for level 3 the
                    // test is campaignUnlocks & 4 == 4. A locked level shows stringTable[99] instead
                    // of stringTable[44 + n].
                    if ((GameData.campaignUnlocks & (1 << (GameData.campaignLevel - 1))) == (1 << (GameData.campaignLevel - 1))) {
                        campaignText = GameData.stringTable[45 + (GameData.campaignLevel - 1)];
                        displayText = campaignText.toUpperCase();
                    } else {
                        campaignText = GameData.stringTable[99];
                        displayText = campaignText.toUpperCase();
                    }

                    displayText = campaignText.toUpperCase();

                    // Panel text wraps to 118 px. As in state 5, the final array element is left
                    // out and the lines are drawn 9 px apart inside panel 2.
                    String[] subtitleLines = this.gameData.wrapText(GameData.smallFont, displayText, 118, 70, 2);

                    for (int lineIdx = 0; lineIdx < subtitleLines.length - 1; lineIdx++) {
                        GameData.smallFont.drawText(graphicsObj, 
                                subtitleLines[lineIdx], panelX[2] + 3, panelY[2] + 2 + lineIdx * 9);
                    }

                    // The confirm soft key is offered only for an unlocked level, the same bit test
                    // the key handler applies before starting.
                    if ((GameData.campaignUnlocks & (1 << (GameData.campaignLevel - 1))) == (1 << (GameData.campaignLevel - 1))) {
                        this.gameData.drawNext(graphicsObj);
                    }

                    this.gameData.drawBack(graphicsObj);
                    break;

                // Tutorial chooser laid out like state 6 but driven by tutorialLevel and
                // tutorialUnlocks; descriptions start at stringTable[33].
                case 7: 

                    String tutorialText;
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);

                    tutorialText = GameData.stringTable[17];
                    displayText = tutorialText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);

                    tutorialText = "< " + GameData.stringTable[32] + " " + GameData.tutorialLevel + " >";
                    displayText = tutorialText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 9);

                    this.drawFrameBox(graphicsObj, panelX[2], panelY[2], 127, 91);
                    graphicsObj.setColor(0xffffff);

                    // Level n is unlocked when bit n - 1 of tutorialUnlocks is set; a locked level
                    // shows stringTable[99].
                    if ((GameData.tutorialUnlocks & (1 << (GameData.tutorialLevel - 1))) == (1 << (GameData.tutorialLevel - 1))) {
                        tutorialText = GameData.stringTable[33 + (GameData.tutorialLevel - 1)];
                        displayText = tutorialText.toUpperCase();
                    } else {
                        tutorialText = GameData.stringTable[99];
                        displayText = tutorialText.toUpperCase();
                    }
                    displayText = tutorialText.toUpperCase();

                    String[] descLines = this.gameData.wrapText(GameData.smallFont, displayText, 118, 70, 2);

                    for (int lineIdx = 0; lineIdx < descLines.length - 1; lineIdx++) {
                        GameData.smallFont.drawText(graphicsObj, descLines[lineIdx], panelX[2] + 3, panelY[2] + 2 + lineIdx * 9);
                    }

                    if ((GameData.tutorialUnlocks & (1 << (GameData.tutorialLevel - 1))) == (1 << (GameData.tutorialLevel - 1))) {
                        this.gameData.drawNext(graphicsObj);
                    }
                
                    this.gameData.drawBack(graphicsObj);
                    break;
                // Ladder chooser. An unlocked level lists each non-empty slot's team name with one
                // worm icon per unit; a locked one shows stringTable[99] centred at y 49.
                case 8:
                    String ladderText;
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);
                
                    ladderText = GameData.stringTable[16];
                    displayText = ladderText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);
                            
                
                    ladderText = "< " + GameData.stringTable[32] + " " + GameData.ladderLevel + " >";
                    displayText = ladderText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 11);
                
                    // Level n is unlocked when bit n - 1 of ladderUnlocks is set. ladderLevel runs
                    // to 20, so this mask uses up to 20 bits.
                    if ((GameData.ladderUnlocks & (1 << (GameData.ladderLevel - 1))) == (1 << (GameData.ladderLevel - 1))) {
                        
                        // Four pairs of framed boxes 13 px apart centred on the screen: a wide one
                        // for the name and a narrow one for the worm icons.
                        for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                            this.drawFrameBox(graphicsObj, (screenW >> 1) - 60, (screenH >> 1) - 30 + 13 * slotIdx, 80, 11);
                            this.drawFrameBox(graphicsObj, (screenW >> 1) + 28, (screenH >> 1) - 30 + 13 * slotIdx, 32, 11);
                        }
                        
                        for (int slotIdx = 0; slotIdx < 4; slotIdx++) {

                            // Rows with a zero count are left blank, so slots that
                            // initSlotsFromLevel did not fill show only their empty frames.
                            if (GameData.slotTeamSizes[slotIdx] > 0) {
                                ladderText = this.gameData.teamNames[GameData.slotTeams[slotIdx] * 5];
                                GameData.smallFont.drawText(graphicsObj, 
                                        ladderText, (screenW >> 1) - 56, (screenH >> 1) - 29 + 13 * slotIdx);

                                // Worm icons are spaced 6 px apart inside the narrow box, so a count
                                // of 4 spans 24 px from x = centre + 30.
                                for (int wormIdx = 0; wormIdx < GameData.slotTeamSizes[slotIdx]; wormIdx++) {
                                    graphicsObj.drawImage(GameData.tinyWorm, (screenW >> 1) + 30 + 6 * wormIdx, (screenH >> 1) - 32 + 13 * slotIdx, 0);
                                }
                            }
                        }
                    } else {
                        ladderText = GameData.stringTable[99];
                        displayText = ladderText.toUpperCase();
                        GameData.menuFont.drawText(graphicsObj, 
                                displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 49);
                    }
                    
                    if ((GameData.ladderUnlocks & (1 << (GameData.ladderLevel - 1))) == (1 << (GameData.ladderLevel - 1))) {
                        this.gameData.drawNext(graphicsObj);
                    }
              
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Intro card before a round of the challenge party. The title is the team name of
                // the player at partyPlayer, the subtitle is stringTable[61] with challengeNumber, and the
                // panel text is stringTable[61 + challengeNumber].
                case 9: 

                    String challengeText;
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);
                    
                    challengeText = this.gameData.teamNames[GameData.partyPlayer * 5];
                    displayText = challengeText.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);
                            
                    
                    // challengeNumber is the 1-based number of the first row picked in state 19, found
                    // by the key handler just before leaving that state.
                    challengeText = GameData.stringTable[61] + " " + GameData.challengeNumber;
                    displayText = challengeText.toUpperCase();
                
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 9);
                            
                    this.drawFrameBox(graphicsObj, panelX[2], panelY[2], 127, 91);
                    graphicsObj.setColor(0xffffff);
              
                    challengeText = GameData.stringTable[62 + (GameData.challengeNumber - 1)];
                    displayText = challengeText.toUpperCase();

                    String[] challengeLines = this.gameData.wrapText(GameData.smallFont, displayText.toUpperCase(), 118, 70, 2);

                    for (int lineIdx = 0; lineIdx < challengeLines.length - 1; lineIdx++) {
                        GameData.smallFont.drawText(graphicsObj, 
                                challengeLines[lineIdx], panelX[2] + 3, panelY[2] + 2 + lineIdx * 9);
                    }
                
                    // Both soft keys are always shown here; the key handler maps them to going
                    // back to state 19 or starting with game.state 11.
                    this.gameData.drawNext(graphicsObj);
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Name editor: an eight-character top entry and four player rows, each character
                // cell 10 px wide.
                case 10: 

                    String nameLabel;
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);

                    nameLabel = GameData.stringTable[20];
                    displayText = nameLabel.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);
                
                    graphicsObj.setColor(0x8c8c8c);
                    graphicsObj.drawRect(45, 16, 81, 11);
                    graphicsObj.setColor(0x5a2f43);
                    graphicsObj.fillRect(46, 17, 80, 10);
                
                    graphicsObj.setColor(0xffff00);
                    nameLabel = GameData.stringTable[23];
                    displayText = nameLabel.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                            displayText, 1, 16);

                    // Every entryNames element must already be an eight-character string; state 5
                    // builds them before switching here. Otherwise charAt throws and the outer
                    // catch cuts the frame short.
                    for (int charIdx = 0; charIdx < 8; charIdx++) {
                        displayText = "" + this.entryNames[0].charAt(charIdx);
                        GameData.smallFont.drawText(graphicsObj, 
                                displayText, 46 + charIdx * 10 + 2, 17);
                    }

                    // cursorRow 0 is the top entry box; rows 1 to 4 are the player rows drawn 18
                    // px apart from y 34.
                    if (cursorRow == 0 && blinkOn) {
                        graphicsObj.setColor(0xffffff);
                        graphicsObj.drawRect(45, 16, 81, 11);
                    }

                    for (int rowIdx = 0; rowIdx < 4; rowIdx++) {
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(45, 34 + rowIdx * 18, 81, 11);
                        graphicsObj.setColor(0x5a2f43);
                        graphicsObj.fillRect(46, 34 + rowIdx * 18 + 1, 80, 10);

                        graphicsObj.setColor(0xffff00);

                        for (int charIdx = 0; charIdx < 8; charIdx++) {
                            displayText = "" + this.entryNames[rowIdx + 1].charAt(charIdx);
                            GameData.smallFont.drawText(graphicsObj, 
                                    displayText, 46 + charIdx * 10 + 2, 34 + rowIdx * 18 + 1);
                        }

                        // Row captions number the players from 1: stringTable[24] followed by rowIdx +
                        // 1.
                        nameLabel = GameData.stringTable[24] + " " + (rowIdx + 1);
                        displayText = nameLabel.toUpperCase();
                        GameData.menuFont.drawText(graphicsObj, 
                                displayText, 1, 34 + rowIdx * 18 + 1);

                        if (cursorRow == rowIdx + 1 && blinkOn) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.drawRect(45, 34 + rowIdx * 18, 81, 11);
                        }
                    }
                
                    // While editing, a one-character box and two arrows mark the character being
                    // changed, their colour alternating through blinkAlt. For cursorRow 2 and
                    // cursorColumn 3 the box is at x = 45 + 30 = 75, y = 34 + 18 = 52.
                    if (isEditing) {

                        if (blinkAlt) {
                            graphicsObj.setColor(0xffffff);
                        } else {
                            graphicsObj.setColor(0xffff00);
                        }
              
                        if (cursorRow != 0) {
                            graphicsObj.drawRect(45 + cursorColumn * 10, 34 + (cursorRow - 1) * 18, 10, 11);
                            GameData.updownArrows.drawFrame(graphicsObj, 0, 45 + cursorColumn * 10, 34 + (cursorRow - 1) * 18 - 8);
                            GameData.updownArrows.drawFrame(graphicsObj, 1, 45 + cursorColumn * 10, 34 + (cursorRow - 1) * 18 + 14);
                        } else {
                            graphicsObj.drawRect(45 + cursorColumn * 10, 16, 10, 11);
                            GameData.updownArrows.drawFrame(graphicsObj, 0, 45 + cursorColumn * 10, 8);
                            GameData.updownArrows.drawFrame(graphicsObj, 1, 45 + cursorColumn * 10, 30);
                        }
                    }
                
                    this.gameData.drawNext(graphicsObj);
                    break;

                // States 11, 14 and 15 are the three weapon setup editors drawn by one routine; the
                // byte selects the header text and the bar style.
                case 11: 
                    this.drawWeaponSetup(graphicsObj, (byte) 1);
                    break;
                // States 12, 13 and 16 draw nothing but the right soft key on top of whatever
                // remains from the last frame.
                case 12: 
                    this.gameData.drawBack(graphicsObj);
                    break;
                case 13: 
                    this.gameData.drawBack(graphicsObj);
                    break;
                case 14: 
                    this.drawWeaponSetup(graphicsObj, (byte) 0);
                    break;
                case 15: 
                    this.drawWeaponSetup(graphicsObj, (byte) 2);                
                    break;
                case 16: 
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Scrolling list of GameData.menuStrings under three centred header lines
                // taken from stringTable[1] to [3], each on a highlight bar.
                case 17:
                    graphicsObj.setColor(0x000000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);

                    for (int hdrIdx = 0; hdrIdx < 3; hdrIdx++) {
                        graphicsObj.setColor(0xffff00);
                        graphicsObj.fillRect((this.game.screenWidth >> 1) - 
                            (GameData.smallFontSolid.measureText(GameData.stringTable[1 + hdrIdx]) >> 1), 
                            5 + hdrIdx * 10, 
                            GameData.smallFontSolid.measureText(GameData.stringTable[1 + hdrIdx]), 9);
                        
                        graphicsObj.setColor(0x000000);
                        graphicsObj.drawRect((this.game.screenWidth >> 1) - 
                            (GameData.smallFontSolid.measureText(GameData.stringTable[1 + hdrIdx]) >> 1) - 1, 
                            5 + hdrIdx * 10 - 1, 
                            GameData.smallFontSolid.measureText(GameData.stringTable[1 + hdrIdx]) + 1, 10);
                            
                        GameData.smallFontSolid.drawText(graphicsObj, 
                                GameData.stringTable[1 + hdrIdx], (this.game.screenWidth >> 1) - 
                                (GameData.smallFontSolid.measureText(GameData.stringTable[1 + hdrIdx]) >> 1), 5 + hdrIdx * 10);
                    }

                    // At most seven entries show. If that would pass the list's last index,
                    // listScroll is moved back so the window ends there; with 20 names and
                    // listScroll 15, listEnd is cut to 19 and listScroll becomes 12.
                    int listEnd = listScroll + 7;

                    if (listEnd > GameData.menuStrings.length - 1) {
                        listEnd = GameData.menuStrings.length - 1;
                        listScroll = listEnd - 7;

                        if (listScroll < 0) {
                            listScroll = 0;
                        }
                    }

                    // The arrow near the bottom appears while entries remain below the window and
                    // the one at y 32 while the window is not at the top.
                    if (listEnd < GameData.menuStrings.length - 1) {
                        this.gameData.drawArrow(graphicsObj, 2, 56, this.game.screenHeight - 20);
                    }

                    if (listScroll > 0) {
                        this.gameData.drawArrow(graphicsObj, 0, 56, 32);
                    }
                    
                    int row = 0;

                    for (int index = listScroll; index < listEnd; index++) {

                        // A highlight bar as wide as the text is drawn only for non-empty names,
                        // so blank entries leave a gap with no bar.
                        if (GameData.smallFontSolid.measureText(GameData.menuStrings[index]) != 0) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.fillRect(14, 48 + row * 8, 
                                GameData.smallFontSolid.measureText(GameData.menuStrings[index]), 9);
                                
                            graphicsObj.setColor(0x000000);
                            graphicsObj.drawRect(13, 48 + row * 8 - 1, 
                                GameData.smallFontSolid.measureText(GameData.menuStrings[index]) + 1, 10);
                        }

                        // Entries sit 8 px apart while their bars are 9 px tall, so neighbouring
                        // bars overlap by a pixel.
                        GameData.smallFontSolid.drawText(graphicsObj, GameData.menuStrings[index], 14, 48 + row * 8);
                        row++;
                    }
                    
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Help pages: the title blinks its arrows, page helpPage + 1 shows stringTable[113 +
                // helpPage], and the body scrolls seven lines at a time.
                case 18: 
                    String pageLabel;
                    graphicsObj.setColor(0x000000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
              
                    if (blinkOn) {
                        pageLabel = "< " + GameData.stringTable[12] + " " + (helpPage + 1) + " >";
                    } else {    
                        pageLabel = GameData.stringTable[12] + " " + (helpPage + 1);
                    }
                    
                    displayText = pageLabel.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                        displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 2);
                
                    this.gameData.drawArrow(graphicsObj, 3, 0, 0);
                    this.gameData.drawArrow(graphicsObj, 1, 108, 0);

                    // Page 1 has stringTable[118] appended to its body text.
                    if (helpPage == 0) {
                        pageLabel = "" + GameData.stringTable[113 + helpPage] + GameData.stringTable[118];
                    } else {
                        pageLabel = "" + GameData.stringTable[113 + helpPage];
                    }
                    
                    displayText = pageLabel.toUpperCase();
                    
                    // The 900 px height handed to wrapText, against 70 elsewhere, presumably
                    // leaves room for the long help text. The clamp below, which keeps only seven
                    // lines, decides what shows.
                    String[] pageLines = this.gameData.wrapText(GameData.smallFont, displayText, 124, 900, 2);
                
                    if (scrollOffset != 0) {
                        this.gameData.drawArrow(graphicsObj, 0, 56, 20);
                    }

                    // Same window clamp as state 17: with 12 wrapped lines and scrollOffset 8,
                    // pageEnd becomes 11 and scrollOffset 4.
                    int pageEnd = scrollOffset + 7;

                    if (pageEnd > pageLines.length - 1) {
                        pageEnd = pageLines.length - 1;
                        scrollOffset = pageEnd - 7;

                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }

                    if (pageEnd < pageLines.length - 1) {
                        this.gameData.drawArrow(graphicsObj, 2, 56, this.game.screenHeight - 20);
                    }

                    int lineRow = 0;

                    for (int index = scrollOffset; index < pageEnd; index++) {
                        graphicsObj.setColor(0xffffff);
                        graphicsObj.fillRect(4, 34 + lineRow * 10, 
                        GameData.smallFontSolid.measureText(pageLines[index]), 9);
                        GameData.smallFontSolid.drawText(graphicsObj, pageLines[index], 4, 34 + lineRow * 10);
                        lineRow++;
                    }
                    
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Row picker: rows 0 to 4 are toggled into challengesLeft, and box 5 shows one lock
                // icon per set bit of partyPlayerMask.
                case 19: 
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);

                    String partyHeader = GameData.stringTable[19];
                    displayText = partyHeader.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                        displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);
                
                    for (int slotIdx = 0; slotIdx < 5; slotIdx++) {
                        graphicsObj.setColor(0x5a2f43);
                        graphicsObj.fillRect(this.game.centerX - 55, this.game.centerY - 38 + slotIdx * 13, 91, 9);
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(this.game.centerX - 55, this.game.centerY - 38 + slotIdx * 13, 91, 9);
                        graphicsObj.setColor(0x5a2f43);
                        graphicsObj.fillRect(this.game.centerX + 43, this.game.centerY - 40 + slotIdx * 13, 12, 12);
                        graphicsObj.setColor(0x8c8c8c);
                        graphicsObj.drawRect(this.game.centerX + 43, this.game.centerY - 40 + slotIdx * 13, 12, 12);
                    
                        // The focused row's small box blinks, while its side arrows stay on every
                        // frame.
                        if (toggleIndex == slotIdx && blinkOn) {
                            graphicsObj.setColor(0xffffff);
                            graphicsObj.drawRect(this.game.centerX + 43, this.game.centerY - 40 + slotIdx * 13, 12, 12);
                        }
                    
                        if (toggleIndex == slotIdx) {
                            GameData.updownArrows.drawFrame(graphicsObj, 2, this.game.centerX - 60, this.game.centerY - 40 + slotIdx * 13);
                            GameData.updownArrows.drawFrame(graphicsObj, 3, this.game.centerX + 58, this.game.centerY - 40 + slotIdx * 13);
                        }
                    
                        // A set challengesLeft bit draws tickIcon in that row's small box, so rows
                        // the key handler turns on are marked here.
                        if ((GameData.challengesLeft & (1 << slotIdx)) == (1 << slotIdx)) {
                            graphicsObj.drawImage(GameData.tickIcon, this.game.centerX + 45, this.game.centerY - 38 + slotIdx * 13, 0);
                        }
                    
                        String challengeLabel = GameData.stringTable[61] + " " + (slotIdx + 1);
                        GameData.smallFont.drawText(graphicsObj, 
                            challengeLabel, this.game.centerX - 53, this.game.centerY - 37 + slotIdx * 13);
                    }
                    
                    graphicsObj.setColor(0x5a2f43);
                    graphicsObj.fillRect(this.game.centerX - 21, this.game.centerY + 29, 39, 26);
                    graphicsObj.setColor(0x8c8c8c);
                    graphicsObj.drawRect(this.game.centerX - 21, this.game.centerY + 29, 39, 26);
                
                    // Box 5 gets the same blinking frame and arrows as the rows, and its focus
                    // switches the bottom caption from stringTable[29] to [31].
                    if (toggleIndex == 5 && blinkOn) {
                        graphicsObj.setColor(0xffffff);
                        graphicsObj.drawRect(this.game.centerX - 21, this.game.centerY + 29, 39, 26);
                    }

                    if (toggleIndex == 5) {
                        GameData.updownArrows.drawFrame(graphicsObj, 2, this.game.centerX - 31, this.game.centerY + 39);
                        GameData.updownArrows.drawFrame(graphicsObj, 3, this.game.centerX + 26, this.game.centerY + 39);

                        displayText = GameData.stringTable[31];
                        displayText = displayText.toUpperCase();
                        GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH - 12);

                    } else {

                        displayText = GameData.stringTable[29];
                        displayText = displayText.toUpperCase();
                        GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), screenH - 12);
                    }
                    
                    // Lock icons sit 5 px apart, one per set bit among bits 0 to 3: partyPlayerMask 7
                    // shows three.
                    for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                        if ((GameData.partyPlayerMask & (1 << slotIdx)) == (1 << slotIdx)) {
                            GameData.delay.drawFrame(graphicsObj, 1, this.game.centerX - 20 + slotIdx * 5, this.game.centerY + 28);
                        }
                    }
                    
                    // The start soft key appears only when at least one row is selected, the same
                    // test the key handler uses before starting.
                    if (GameData.challengesLeft > 0) {
                        this.gameData.drawNext(graphicsObj); 
                    }
                                        
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Results table: one row per entry of teamScores with a name, a time and a star
                // count.
                case 20: 
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);

                    String resultsHeader = GameData.stringTable[67];
                    displayText = resultsHeader.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                        displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);

                    for (int slotIdx = 0; slotIdx < GameData.teamScores.length; slotIdx++) {
                        this.drawFrameBox(graphicsObj, (screenW >> 1) - 62, (screenH >> 1) - 30 + 13 * slotIdx, 48, 11);
                        this.drawFrameBox(graphicsObj, (screenW >> 1) - 12, (screenH >> 1) - 30 + 13 * slotIdx, 35, 11);
                        this.drawFrameBox(graphicsObj, (screenW >> 1) + 25, (screenH >> 1) - 30 + 13 * slotIdx, 35, 11);
                    }        
                    for (int slotIdx = 0; slotIdx < GameData.teamScores.length; slotIdx++) {
                        String playerLabel = this.gameData.teamNames[slotIdx * 5];
                        GameData.smallFont.drawText(graphicsObj, 
                            playerLabel, (screenW >> 1) - 58, (screenH >> 1) - 29 + 13 * slotIdx);
                        // Times are shown as 120 minus the stored value, so a stored 45 reads "75
                        // SEC". The values -1 and -2 are replaced by "..." and "X" instead.
                        String timeText = "" + (120 - GameData.teamScores[slotIdx]) + " SEC";

                        if (GameData.teamScores[slotIdx] == -1) {
                            timeText = "...";
                        }

                        if (GameData.teamScores[slotIdx] == -2) {
                            timeText = "X";
                        }

                        GameData.smallFont.drawText(graphicsObj, 
                            timeText, (screenW >> 1) - 9, (screenH >> 1) - 29 + 13 * slotIdx);

                        // One star image per earned star, 6 px apart from x = centre + 27.
                        for (int starIdx = 0; starIdx < GameData.teamWins[slotIdx]; starIdx++) {
                            graphicsObj.drawImage(GameData.tinyStar, (screenW >> 1) + 27 + 6 * starIdx, (screenH >> 1) - 32 + 13 * slotIdx, 0);
                        }
                    }   
                                
                    this.gameData.drawNext(graphicsObj);
                    this.gameData.drawBack(graphicsObj);
                    break;

                // Final ranking: players sorted by star count with a winner line when one leads
                // outright.
                case 21: 
                    graphicsObj.setColor(0x670000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphicsObj.setColor(0xffffff);
                
                    String rankingHeader = GameData.stringTable[68];
                    displayText = rankingHeader.toUpperCase();
                    GameData.menuFont.drawText(graphicsObj, 
                        displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);

                    for (int slotIdx = 0; slotIdx < GameData.teamScores.length; slotIdx++) {
                        this.drawFrameBox(graphicsObj, (screenW >> 1) - 60, (screenH >> 1) - 30 + 13 * slotIdx, 80, 11);
                        this.drawFrameBox(graphicsObj, (screenW >> 1) + 24, (screenH >> 1) - 30 + 13 * slotIdx, 35, 11);
                    }        
                
                    // Each row pairs a player index with that player's star count, so the player
                    // stays attached to their stars through the sort.
                    byte[][] slotData = new byte[GameData.teamScores.length][2];
                
                    for (int slotIdx = 0; slotIdx < GameData.teamScores.length; slotIdx++) {
                        slotData[slotIdx][0] = (byte) slotIdx;
                        slotData[slotIdx][1] = GameData.teamWins[slotIdx];
                    }
                
                    slotData = this.sortByValueDesc(slotData);
                
                    for (int slotIdx = 0; slotIdx < slotData.length; slotIdx++) {
                        String playerLabel = this.gameData.teamNames[slotData[slotIdx][0] * 5];
                        GameData.smallFont.drawText(graphicsObj,  
                            playerLabel, (screenW >> 1) - 56, (screenH >> 1) - 29 + 13 * slotIdx);

                        for (int starIdx = 0; starIdx < slotData[slotIdx][1]; starIdx++) {
                            graphicsObj.drawImage(GameData.tinyStar, (screenW >> 1) + 26 + 6 * starIdx, (screenH >> 1) - 32 + 13 * slotIdx, 0);
                        }
                    }   

                    // Reading the second entry needs at least two players, which partyPlayerMask
                    // guarantees by always having two to four bits set. A tie at the top counts as
                    // no winner and shows stringTable[70].
                    if (slotData[0][1] > slotData[1][1]) {
                
                        String congratsHeader = GameData.stringTable[69];
                        displayText = congratsHeader.toUpperCase();
                        GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), (screenH >> 1) + 30);
                
                        // The winner's name uses the same every-fifth-name indexing as the rows
                        // above, taken from the player index kept beside the stars.
                        String winnerName = this.gameData.teamNames[slotData[0][0] * 5];
                        winnerName = winnerName.toUpperCase();
                            
                        GameData.smallFont.drawText(graphicsObj, 
                            winnerName, (screenW >> 1) - (GameData.smallFont.measureText(winnerName) >> 1), (screenH >> 1) + 50);
                    } else {

                        String tieHeader = GameData.stringTable[70];
                        displayText = tieHeader.toUpperCase();
                        GameData.menuFont.drawText(graphicsObj, 
                            displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), (screenH >> 1) + 30);
                    }
                
                    // Only the left soft key is drawn; the key handler leaves this state on the
                    // confirm keys.
                    this.gameData.drawNext(graphicsObj);
                    break;

                // Logo screen shown when the sixth main-menu button is chosen and linkBrowser is
                // "FALSE". The white background and logo are drawn only in "gmgwo" mode; in other
                // modes only the soft key is drawn over the previous frame.
                case 126: 
                
                    if (this.game.gameSelect.equals("gmgwo")) {
                        graphicsObj.setColor(0xffffff);
                        graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);

                        graphicsObj.drawImage(GameData.gmgSplash, (screenW >> 1) - (GameData.gmgSplash.getWidth() >> 1), 
                                (screenH >> 1) - (GameData.gmgSplash.getHeight() >> 1), 0);
                    }
                    
                    this.gameData.drawNext(graphicsObj);
                    break;

                // Splash screen with a message picked by langIndex (label0 for an unknown
                // language), wrapped to 150 px and drawn in panel 2.
                case 127:
                    graphicsObj.setColor(0x000000);
                    graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                
                    graphicsObj.drawImage(GameData.demoSplash, (screenW >> 1) - (GameData.demoSplash.getWidth() >> 1), 
                        (screenH >> 1) - (GameData.demoSplash.getHeight() >> 1), 0);
                
                    String[] langLines;

                    switch (GameData.languageIndex) {
                        case 0:
                            infoText = MainGameCanvas.linkNameEn;
                            displayText = infoText.toUpperCase();
                            langLines = this.gameData.wrapText(GameData.smallFont, displayText, 150, 70, 2);
                            break;
                        case 1:
                            infoText = MainGameCanvas.linkNameFr;
                            displayText = infoText.toUpperCase();
                            langLines = this.gameData.wrapText(GameData.smallFont, displayText, 150, 70, 2);
                            break;
                        case 2:
                            infoText = MainGameCanvas.linkNameIt;
                            displayText = infoText.toUpperCase();
                            langLines = this.gameData.wrapText(GameData.smallFont, displayText, 150, 70, 2);
                            break;
                        case 3:
                            infoText = MainGameCanvas.linkNameDe;
                            displayText = infoText.toUpperCase();
                            langLines = this.gameData.wrapText(GameData.smallFont, displayText, 150, 70, 2);
                            break;
                        case 4:
                            infoText = MainGameCanvas.linkNameEs;
                            displayText = infoText.toUpperCase();
                            langLines = this.gameData.wrapText(GameData.smallFont, displayText, 150, 70, 2);
                            break;
                        default:
                            infoText = MainGameCanvas.linkNameEn;
                            displayText = infoText.toUpperCase();
                            langLines = this.gameData.wrapText(GameData.smallFont, displayText, 150, 70, 2);
                            break;
                    }

                    // As with the other wrapped texts, the final element returned by wrapText is
                    // not drawn.
                    for (int lineIdx = 0; lineIdx < langLines.length - 1; lineIdx++) {
                        GameData.smallFont.drawText(graphicsObj, 
                            langLines[lineIdx], panelX[2] + 4, panelY[2] + 4 + lineIdx * 9);
                    }
                
                    this.gameData.drawNext(graphicsObj);
                    break;
                default:
                    break;
            }
                    
            // The pause overlay is painted last so it covers whatever the current state drew.
            if (MainGameCanvas.paused) {
                this.drawPauseOverlay(graphicsObj);
            }
        } catch (Exception t) {
            
        }
    }
    
    /**
     * Swaps slots 2 and 3 only when every neighbouring pair of colours differs, treating slots 0
     * and 3 as neighbours. Colours {0,1,0,1} pass every test and become {0,1,1,0}; {0,0,1,2}
     * returns at the second test.
     */
    private void maybeSwapSlots() {
        
        if (GameData.slotSides[0] == GameData.slotSides[3]) return;
        if (GameData.slotSides[0] == GameData.slotSides[1]) return;
        if (GameData.slotSides[1] == GameData.slotSides[2]) return;
        if (GameData.slotSides[2] == GameData.slotSides[3]) return;
        
        this.swapSlots();
    }
    
    /**
     * Exchanges team, colour and count of slots 2 and 3 together, so each slot keeps its three
     * values as one record.
     */
    private void swapSlots() {
        
        int teamIdx = GameData.slotTeams[3];
        int colorIdx = GameData.slotSides[3];
        int countIdx = GameData.slotTeamSizes[3];

        GameData.slotTeams[3] = GameData.slotTeams[2];
        GameData.slotSides[3] = GameData.slotSides[2];
        GameData.slotTeamSizes[3] = GameData.slotTeamSizes[2];

        GameData.slotTeams[2] = teamIdx;
        GameData.slotSides[2] = colorIdx;
        GameData.slotTeamSizes[2] = countIdx;
    }
    
    /**
     * Changes the screen for the next paint and key event without resetting cursors, unlike the
     * internal moves that call resetState().
     */
    public final void setScreenState(int screen) {
        screenState = screen;
    }
    
    /**
     * Handles at most one key event per call. GameCanvasBase.keyEvent 1 marks a waiting event and
     * is set back to 0 when done. GameCanvasBase.keyMask is compared with == for the direction
     * codes 1, 2, 4 and 8 but tested bit by bit for 0x10, 0x100 and 0x200.
     */
    public final void handleKeyInput() {

        if (!MainGameCanvas.paused) {
            
            // Every state case below runs only for a fresh event, and the flag is cleared after
            // the switch, so holding a key does not repeat the action.
            if (GameCanvasBase.keyEvent == 1) {
                
                switch (screenState) {
                    case 0: 
                    case 1: 
            
                        // Cursor movement is locked while the sub-menu is open; the sub-menu key
                        // and the confirm keys still work.
                        if (!subMenuOpen) {
                            if (GameCanvasBase.keyMask == 1) {

                                // In the six-button grid, key code 1 moves back two indices, and
                                // from the first row (0 or 1) adds 4 to wrap to the last row: 1
                                // becomes 5, 3 becomes 1.
                                if (GameData.gmgIcon != null) {

                                    if (selectedIndex < 2) {
                                        selectedIndex += 4;
                                    } else {
                                        selectedIndex -= 2;
                                    }
                
                                } else {
                
                                    // In the five-button layout the moves are listed per button
                                    // because button 4 sits alone in the last row: both 0 and 1
                                    // lead to 4, and 4 leads back to 3.
                                    switch (selectedIndex) {
                                        case 0: selectedIndex = 4;
                                            break;
                                        case 1: selectedIndex = 4;
                                            break;
                                        case 2: selectedIndex = 0;
                                            break;
                                        case 3: selectedIndex = 1;
                                            break;
                                        case 4: selectedIndex = 3;
                                            break;
                                    }
                                }
                            }
                
                            // Key code 2 is the reverse move: in the six-button grid 4 and 5 wrap
                            // back by 4, otherwise the index grows by 2; in the five-button layout
                            // 2 and 3 both lead to 4 and 4 leads to 0.
                            if (GameCanvasBase.keyMask == 2) {

                                if (GameData.gmgIcon != null) {

                                    if (selectedIndex > 3) {
                                        selectedIndex -= 4;
                                    } else {
                                        selectedIndex += 2;
                                    }
                                } else {

                                    switch (selectedIndex) {
                                        case 0: selectedIndex = 2;
                                            break;
                                        case 1: selectedIndex = 3;
                                            break;
                                        case 2: selectedIndex = 4;
                                            break;
                                        case 3: selectedIndex = 4;
                                            break;
                                        case 4: selectedIndex = 0;
                                            break;
                                    }
                                }
                            }
                
                            // Key codes 4 and 8 step through every button in index order and wrap
                            // at the ends, 0 to 5 with gmgIcon and 0 to 4 without.
                            if (GameCanvasBase.keyMask == 4) {
                                if (GameData.gmgIcon != null) {
                                    if (selectedIndex > 0) {
                                        selectedIndex--;
                                    } else {
                                        selectedIndex = 5;
                                    }
                                } else {
                                    if (selectedIndex > 0) {
                                        selectedIndex--;
                                    } else {
                                        selectedIndex = 4;
                                    }
                                }
                            }
                
                            if (GameCanvasBase.keyMask == 8) {
                                if (GameData.gmgIcon != null) {
                                    if (selectedIndex < 5) {
                                        selectedIndex++;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                } else {
                                    if (selectedIndex < 4) {
                                        selectedIndex++;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                }
                            }
                        }
                        
                        // Key 0x100 opens or closes the sub-menu whose caption is stringTable[125].
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            if (subMenuOpen == true) {
                                subMenuOpen = false;
                            } else {
                                subMenuOpen = true;
                            }
                        }
                        
                        // Bits 0x10 and 0x200 both confirm; the 0x10 test is written twice, which
                        // changes nothing.
                        if ((((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200))) {
   
                            // Each main-menu button opens its own state: 0 goes to 2, 1 to 3, 2 to
                            // 5, 3 to 18 and 4 to 17. States 2 and 3 start with their cursor at
                            // the first button.
                            if (subMenuOpen == false) {
                                switch (selectedIndex) {
                                    case 0: {
                                        selectedOption = 0;
                                        screenState = 2;
                                    }
                                    break;
                                    case 1: {
                                            selectedChoice = 0;
                                            screenState = 3;
                                    }
                                    break;
                                    case 2: {
                                        screenState = 5;
                                    }
                                    break;
                                    case 3: {
                                            screenState = 18;
                                    }
                                    break;
                                    case 4: {
                                            screenState = 17;
                                    }
                                    break;
                                    // Button 5 exists only in the six-button layout. With linkBrowser
                                    // "FALSE" it shows the logo state 126; otherwise it hands a
                                    // language-specific MainGameCanvas URL to the platform and exits.
                                    case 5: {
                                        if (MainGameCanvas.linkBrowser.equals("FALSE")) {
                                            screenState = 126;
                                        } else {
                                            // The URL goes through MIDlet.platformRequest; the
                                            // game exits both after the call and when it throws,
                                            // so this branch always ends the program.
                                            try {
                                                switch (GameData.languageIndex) {
                                                    case 0: 
                                                        ((MIDlet) this.game.midlet)
                                                                .platformRequest(MainGameCanvas.urlEn);
                                                        break;
                                                    case 1: 
                                                        ((MIDlet) this.game.midlet)
                                                                .platformRequest(MainGameCanvas.urlFr);
                                                        break;
                                                    case 2: 
                                                        ((MIDlet) this.game.midlet)
                                                                .platformRequest(MainGameCanvas.urlIt);
                                                        break;
                                                    case 3: 
                                                        ((MIDlet) this.game.midlet)
                                                                .platformRequest(MainGameCanvas.urlDe);
                                                        break;
                                                    case 4: 
                                                        ((MIDlet) this.game.midlet)
                                                                .platformRequest(MainGameCanvas.urlEs);
                                                        break;
                                                    default: 
                                                        ((MIDlet) this.game.midlet)
                                                                .platformRequest(MainGameCanvas.urlEn);
                                                        break;
                                                }
                                                
                                                this.game.quitGame();
                                            } catch (Exception ex) {
                                                this.game.quitGame();
                                            }
                                        }
                                    }
                                    break;
                                }
                            } else {
                                // With the sub-menu open, confirm only raises game.exitRequested;
                                // leaving is up to the code that reads that flag.
                                this.game.exitRequested = true;
                            }
                        }
                        break;
                
                    // Four-button grid of state 2: key codes 1 and 2 jump between rows by adding
                    // or subtracting 2, and 4 and 8 step through indices 0 to 3 with wrapping.
                    case 2: 
                        if (GameCanvasBase.keyMask == 1) {
                            if (selectedOption < 2) {
                                selectedOption += 2;
                            } else {
                                selectedOption -= 2;
                            }
                        }
                
                        if (GameCanvasBase.keyMask == 2) {
                            if (selectedOption > 1) {
                                selectedOption -= 2;
                            } else {
                                selectedOption += 2;
                            }
                        }
                
                        if (GameCanvasBase.keyMask == 4) {
                            if (selectedOption > 0) {
                                selectedOption--;
                            } else {
                                selectedOption = 3;
                            }
                        }
                
                        if (GameCanvasBase.keyMask == 8) {
                            if (selectedOption < 3) {
                                selectedOption++;
                            } else {
                                selectedOption = 0;
                            }
                        }
                
                        if ((((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10) 
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200))) {
                    
                            // Option 0 is always available and starts a game with preset slots;
                            // options 1 to 3 open the level, page and slot choosers, and only
                            // outside demo mode.
                            switch (selectedOption) {
                                case 0: {
                                    GameData.campaignMode = false;
                                    GameData.tutorialMode = false;
                                    GameData.ladderMode = false;
                                    GameData.partyMode = false;
                                    
                                    // The quick game clears the box-3 icon, picks terrainTypeA at
                                    // random, and fixes slots 0 and 1 at teams 0 and 8 with four
                                    // each before handing over with game.state 11.
                                    GameData.chosenLevelType = -1;
                                    
                                    if (this.gameData.randomInt(0, 1) == 1) {
                                        GameData.terrainTypeA = true;
                                    } else {
                                        GameData.terrainTypeA = false;
                                    }
            
                                    // gameData.resetPlayers() runs before the slot values are written; the
                                    // writes that follow are the values left in place.
                                    this.gameData.resetPlayers();
                                    
                                    GameData.slotTeams[0] = 0;
                                    GameData.slotTeamSizes[0] = 4;
                                    GameData.slotTeams[1] = 8;
                                    GameData.slotTeamSizes[1] = 4;
            
                                    this.game.state = 11;
                                }
                                break;
                                // Each chooser raises one of the mode flags, tutorialMode for the
                                // tutorial, campaignMode for the campaign and ladderMode for the
                                // ladder. resetSelection() first moves each chooser's number to
                                // its highest unlocked entry.
                                case 1: {
                                    if (!MainGameCanvas.gameSelect.equals("demo")) {
                    
                                            GameData.campaignMode = false;
                                            GameData.tutorialMode = true;
                                            GameData.ladderMode = false;
                                            GameData.partyMode = false;
                                            
                                            this.resetSelection();
                                            this.gameData.resetPlayers();
                                            screenState = 7;
                                        }
                                }
                                break;
                                case 2: {
                                    if (!MainGameCanvas.gameSelect.equals("demo")) {
                                        
                                            GameData.campaignMode = true;
                                            GameData.tutorialMode = false;
                                            GameData.ladderMode = false;
                                            GameData.partyMode = false;
                                            
                                            this.resetSelection();
                                            this.gameData.resetPlayers();
                                            screenState = 6;
                                    }
                                }
                                break;
                                case 3: {
                                    if (!MainGameCanvas.gameSelect.equals("demo")) {                          
                                        
                                            GameData.tutorialMode = false;
                                            GameData.campaignMode = false;
                                            GameData.ladderMode = true;
                                            GameData.partyMode = false;
                                            
                                            this.resetSelection();
                                            this.gameData.resetPlayers();
                                            // The slot chooser fills the slots for the current
                                            // ladderLevel before its first frame, so state 8 can
                                            // list them at once.
                                            this.initSlotsFromLevel();
                                            screenState = 8;
                                        }
                                }
                                break;
                            }
                        }
                              
                        // Key 0x100 goes back to the main menu as state 1 with every cursor reset.
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 1;
                            this.resetState();
                        }
                        break;

                    // Two-button menu of state 3: key codes 4 and 8 switch between the two
                    // buttons, and confirming works only outside demo mode.
                    case 3: 

                        if (GameCanvasBase.keyMask == 4) {

                            if (--selectedChoice < 0) {
                                selectedChoice = 1;
                            }
                        }
                
                        if (GameCanvasBase.keyMask == 8) {

                            if (++selectedChoice > 1) {
                                selectedChoice = 0;
                            }
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {

                            if (!MainGameCanvas.gameSelect.equals("demo")) {
                                
                                switch (selectedChoice) {
                                    case 0: {
                                        GameData.campaignMode = false;
                                        GameData.tutorialMode = false;
                                        GameData.ladderMode = false;
                                        GameData.partyMode = false;
                                        
                                        this.gameData.resetPlayers();
                                        this.resetSelection();
                                        // Entering the custom-setup editor selects icon image 0
                                        // for box 3, and focus starts on 1, the second slot's
                                        // team box, since slot 0's team is not edited.
                                        GameData.chosenLevelType = (byte) 0;
                                        focusIndex = (byte) 1;
                                        screenState = 4;
                                    }
                                    break;
                                    case 1: {
                                        GameData.campaignMode = false;
                                        GameData.tutorialMode = false;
                                        GameData.ladderMode = false;
                                        GameData.partyMode = true;
                                        
                                        // The row picker starts from the defaults, so rows,
                                        // players and results from an earlier round are cleared
                                        // before state 19.
                                        this.initDefaults();
                                        this.gameData.resetPlayers();
                                        toggleIndex = 0;
                                        screenState = 19;
                                    }
                                    break;
                                }
                            }
                        }       
                                
                        // Going back from state 3 leads to the main menu as state 1.
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 1;
                            this.resetState();
                        }
                        break;
               
                    // Custom-setup editor. Outside teamEditMode the four direction codes move
                    // focus through focusNavTable; inside it key codes 1 and 2 change the focused
                    // slot's team.
                    case 4: 

                        // Focus moves are pure table lookups, so every focusIndex the table can
                        // produce must have its own row; the table has rows 0 to 21.
                        if (!teamEditMode) {
                            
                            if (GameCanvasBase.keyMask == 1) {
                                focusIndex = focusNavTable[focusIndex][0];
                            }
                
                            if (GameCanvasBase.keyMask == 2) {
                                focusIndex = focusNavTable[focusIndex][1];
                            }
                
                            if (GameCanvasBase.keyMask == 4) {
                                focusIndex = focusNavTable[focusIndex][2];
                            }
                
                            if (GameCanvasBase.keyMask == 8) {
                                focusIndex = focusNavTable[focusIndex][3];
                            }
                        } else {

                            // Key code 1 lowers and key code 2 raises the team. Slot 0
                            // (focusIndex 0) is never changed, because focusIndex is also used as
                            // the index into slotTeams.
                            if (((GameCanvasBase.keyMask == 1) || (GameCanvasBase.keyMask == 1)) && focusIndex != 0) {
                                this.previousFreeTeam();
                            }
                
                            if (((GameCanvasBase.keyMask == 2) || (GameCanvasBase.keyMask == 2)) && focusIndex != 0) {
                                this.nextFreeTeam();
                            }
                        }

                        // 0x10 acts on the focused element; 0x200 is handled separately below as
                        // start.
                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)) {
                
                            switch (focusIndex) {
                                case 8:
                                case 9:
                                case 10:
                                case 11: {

                                        // Colour boxes cycle their slot's colour 0, 1, 2, 3 and
                                        // back to 0.
                                        if (++GameData.slotSides[focusIndex - 8] >= 4) {
                                            GameData.slotSides[focusIndex - 8] = 0;
                                        }
                                }
                                break;
                                case 12:
                                case 13:
                                case 14:
                                case 15: {
                                        // Counts can grow only while the four slots total less
                                        // than 9; a count going past 4 wraps to 1. At a total of 9
                                        // any count of 2 or more drops to 1. With counts
                                        // {4,4,1,0}, a press on slot 1 sets it to 1.
                                        if ((GameData.slotTeamSizes[0] + GameData.slotTeamSizes[1]
                                                + GameData.slotTeamSizes[2] + GameData.slotTeamSizes[3]) < 9) {

                                            if (++GameData.slotTeamSizes[focusIndex - 12] >= 5) {
                                                GameData.slotTeamSizes[focusIndex - 12] = 1;
                                            }
                                        } else {

                                            if (GameData.slotTeamSizes[focusIndex - 12] >= 2) {
                                                GameData.slotTeamSizes[focusIndex - 12] = 1;
                                            }
                                        }            
                                }
                                break;
                                // The toggle panel flips GameData.terrainTypeA, which changes
                                // both its image and its hint text.
                                case 17: {
                                        GameData.terrainTypeA = !GameData.terrainTypeA;
                                }
                                break;
                                // Each icon box cycles its own range: turnTimeLevel and matchTimeLevel 0
                                // to 5, healthLevel 0 to 2, chosenLevelType 0 to 3. The ranges match the
                                // six sheet frames per box and the four images of box 3.
                                case 18: {
                                        if (++GameData.turnTimeLevel >= 6) {
                                            GameData.turnTimeLevel = 0;
                                        }
                                }
                                break;
                                case 19: {
                                        if (++GameData.matchTimeLevel >= 6) {
                                            GameData.matchTimeLevel = 0;
                                        }
                                }
                                break;
                                case 20: {
                                        if (++GameData.healthLevel >= 3) {
                                            GameData.healthLevel = 0;
                                        }
                                }
                                break;
                                case 21: {
                                        if (++GameData.chosenLevelType >= 4) {
                                            GameData.chosenLevelType = 0;
                                        }
                                }
                                break;
                                // Any other focus, the slot team boxes among them, switches team
                                // editing on or off; paint keeps the focus frame lit while it is
                                // on.
                                default: {
                                        teamEditMode = !teamEditMode;
                                }
                                break;
                            }
                        }
                
                        // Start needs a setup that passes isSetupValid(), the same test that
                        // decides whether the confirm soft key is drawn.
                        if (((GameCanvasBase.keyMask & 0x200) == 0x200)
                                && this.isSetupValid()) {
                            
                            // The slot order may be rearranged before play, and ProgressBar.progress
                            // is zeroed so the next screen starts from no progress.
                            this.maybeSwapSlots();
                            ProgressBar.progress = 0;                            
                            this.game.state = 11;                            
                        }
                
                        // Leaving drops team editing and returns to state 3 with the cursors
                        // reset.
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {   
                            teamEditMode = false;      
                            screenState = 3;
                            this.resetState();
                        }
                        break;
               
                    // Options page: key codes 1 and 2 both move the cursor between 0 and 2, the
                    // two rows paint() draws.
                    case 5: 

                        if (GameCanvasBase.keyMask == 1) {

                            if (choiceIndex == 0) {
                                choiceIndex = 2;
                            } else {
                                choiceIndex = 0;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {

                            if (choiceIndex == 0) {
                                choiceIndex = 2;
                            } else {
                                choiceIndex = 0;
                            }
                        }

                        // Back is checked before the confirm keys, but it has already set
                        // screenState to 1 and reset choiceIndex to 0, so a combined event can
                        // still open the name editor.
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 1;
                            this.resetState();
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {
                      
                            // Outside demo mode, choiceIndex 0 prepares the eight-character name
                            // buffers and opens the name editor. The layout editors can only be
                            // reached with choiceIndex 1.
                            if (!this.game.gameSelect.equals("demo")) {
                                
                                if (choiceIndex == 0) {

                                    // Each buffer starts as eight spaces with the team name copied
                                    // over its start, so "AB" becomes "AB" followed by six spaces.
                                    // A team name must be at most eight characters long; state 10
                                    // always saves names of that length or less.
                                    for (int i = 0; i < 5; i++) {

                                        this.entryNames[i] = "";

                                        for (int j = 0; j < 8; j++) {
                                            this.entryNames[i] += " ";
                                        }

                                        char[] charArray = this.entryNames[i].toCharArray();

                                        for (int j = 0; j < this.gameData.teamNames[i].length(); j++) {
                                            charArray[j] = this.gameData.teamNames[i].charAt(j);
                                        }

                                        this.entryNames[i] = new String(charArray);
                                    }
                                }

                                // The editor is opened after all five buffers are filled, because
                                // state 10 reads every one of them on its first frame.
                                if (choiceIndex == 0) {
                                    screenState = 10;
                                }   
                                
                                // The weapon setup starts in state 11 with weaponSetup column 0
                                // loaded and the cursor on its header line.
                                if (choiceIndex == 1) {                                    
                                    screenState = 11;
                                    this.loadWeaponColumn((byte) 0);
                                    subCursor = 0;
                                }
                            }

                            // choiceIndex 2 switches GameData.soundEnabled in any mode and also
                            // accepts a key value of exactly 5. Turning it off clears soundWasOn
                            // and stops gameData.intro; turning it on plays sound 23 unless
                            // the game is paused.
                            if (choiceIndex == 2 && (((GameCanvasBase.keyMask & 0x200) == 0x200)
                                    || ((GameCanvasBase.keyMask & 0x10) == 0x10) || GameCanvasBase.keyMask == 5)) {

                                if (GameData.soundEnabled) {
                                    GameData.soundEnabled = false;
                                    GameData.soundWasOn = false;   
                                    this.gameData.intro.stop();
                                } else {
                                    GameData.soundEnabled = true;

                                    if (!MainGameCanvas.paused) {
                                        this.gameData.intro.play(23);
                                    }
                                }
                            }
                        }
                        break;

                    // Campaign chooser: key codes 4 and 8 step campaignLevel through 1 to 12 with
                    // wrapping, whether or not the level is unlocked; confirming needs the level's
                    // bit in campaignUnlocks.
                    case 6: 

                        if (GameCanvasBase.keyMask == 4) {

                            if (--GameData.campaignLevel < 1) {
                                GameData.campaignLevel = 12;
                            }
                        }
                
                        if (GameCanvasBase.keyMask == 8) {

                            if (++GameData.campaignLevel > 12) {
                                GameData.campaignLevel = 1;
                            }
                        }

                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 2;
                            this.resetState();
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {

                            if ((GameData.campaignUnlocks & (1 << (GameData.campaignLevel - 1))) == (1 << (GameData.campaignLevel - 1))) {

                                GameData.tutorialMode = false;
                                GameData.campaignMode = true;
                                GameData.ladderMode = false;
                                GameData.partyMode = false;

                                this.gameData.resetPlayers();
                                // Starting a level raises campaignMode and presets the slots for
                                // that level through setSlotsForCampaign() before game.state 11 hands
                                // over.
                                this.setSlotsForCampaign();
                                this.game.state = 11;
                            }
                        }
                        break;

                    // Tutorial chooser: same wrap over 1 to 12 as the campaign chooser, checked
                    // against tutorialUnlocks on confirm.
                    case 7: 

                        if (GameCanvasBase.keyMask == 4) {

                            if (--GameData.tutorialLevel < 1) {
                                GameData.tutorialLevel = 12;
                            }
                        }
            
                        if (GameCanvasBase.keyMask == 8) {

                            if (++GameData.tutorialLevel > 12) {
                                GameData.tutorialLevel = 1;
                            }
                        }

                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 2;
                            this.resetState();
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {

                            if ((GameData.tutorialUnlocks & (1 << (GameData.tutorialLevel - 1))) == (1 << (GameData.tutorialLevel - 1))) {

                                GameData.tutorialMode = true;
                                GameData.campaignMode = false;
                                GameData.ladderMode = false;
                                GameData.partyMode = false;

                                // A chosen level always starts with slot 0 at team 0 with one
                                // worm and slot 1 at team 8 with three; slots 2 and 3 keep their
                                // values.
                                GameData.slotTeams[0] = (byte) 0;
                                GameData.slotTeamSizes[0] = (byte) 1;
                                GameData.slotTeams[1] = (byte) 8;
                                GameData.slotTeamSizes[1] = (byte) 3;

                                this.game.state = 11;
                            }
                        }
                        break;

                    // Ladder chooser: ladderLevel wraps through 1 to 20, and the slots are rebuilt on
                    // every step so the list in paint() follows the number shown.
                    case 8: 

                        if (GameCanvasBase.keyMask == 4) {

                            if (--GameData.ladderLevel < 1) {
                                GameData.ladderLevel = 20;
                            }

                            this.gameData.resetPlayers();
                            this.initSlotsFromLevel();
                        }

                        if (GameCanvasBase.keyMask == 8) {

                            if (++GameData.ladderLevel > 20) {
                                GameData.ladderLevel = 1;
                            }
                            this.gameData.resetPlayers();
                            this.initSlotsFromLevel();
                        }

                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 2;
                            this.resetState();
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {

                            // Only an entry whose bit is set in ladderUnlocks starts; it raises
                            // ladderMode and rebuilds the slots once more before game.state 11.
                            if ((GameData.ladderUnlocks & (1 << (GameData.ladderLevel - 1))) == (1 << (GameData.ladderLevel - 1))) {
                                
                                GameData.tutorialMode = false;
                                GameData.campaignMode = false;
                                GameData.ladderMode = true;
                                GameData.partyMode = false;

                                this.gameData.resetPlayers();
                                this.initSlotsFromLevel();
                                this.game.state = 11;
                            }
                        }
                        break;

                    // Intro card: back returns to the row picker, confirm raises partyMode and starts
                    // with game.state 11.
                    case 9: 

                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 19;
                            this.resetState();
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {

                            GameData.tutorialMode = false;
                            GameData.campaignMode = false;
                            GameData.ladderMode = false;
                            GameData.partyMode = true;
                            this.game.state = 11;
                        }
                        break;

                    // Name editor: outside edit mode key codes 1 and 2 pick one of the five rows
                    // with wrapping; in edit mode they change the character at cursorColumn and 4
                    // and 8 move along the row.
                    case 10: 

                        if (!isEditing) {

                            if (GameCanvasBase.keyMask == 1) {

                                if (--cursorRow < 0) {
                                    cursorRow = 4;
                                }
                            }

                            if (GameCanvasBase.keyMask == 2) {

                                if (++cursorRow > 4) {
                                    cursorRow = 0;
                                }
                            }
                        } else  {

                            // Key code 1 moves a character forward through the editable set:
                            // space, then codes 48 to 57, then 192 to 223, then back to space.
                            // Each jump condition below closes one gap, for example 57 + 1 = 58
                            // becomes 192.
                            if (GameCanvasBase.keyMask == 1) {
                                char existingChar = this.entryNames[cursorRow].charAt(cursorColumn);
                                existingChar = (char) (existingChar + 1);

                                // A character that starts outside the set, such as one copied from
                                // a team name, counts up one code at a time until it passes 223 and
                                // wraps to space.
                                if (existingChar > 223) {
                                    existingChar = (char) 32;
                                }

                                if (existingChar == 33) {
                                    existingChar = (char) 48;
                                }

                                if (existingChar == 58) {
                                    existingChar = (char) 192;
                                }

                                char[] charArray = this.entryNames[cursorRow].toCharArray();
                                charArray[cursorColumn] = existingChar;
                                this.entryNames[cursorRow] = new String(charArray);
                            }

                            // Key code 2 walks the same set backwards: 48 - 1 = 47 becomes space,
                            // 192 - 1 = 191 becomes 57, and space - 1 = 31 wraps to 223.
                            if (GameCanvasBase.keyMask == 2) {
                                char existingChar = this.entryNames[cursorRow].charAt(cursorColumn);
                                existingChar = (char) (existingChar - 1);

                                if (existingChar == 31) {
                                    existingChar = (char) 223;
                                }

                                if (existingChar == 191) {
                                    existingChar = (char) 57;
                                }

                                if (existingChar == 47) {
                                    existingChar = (char) 32;
                                }

                                char[] charArray = this.entryNames[cursorRow].toCharArray();
                                charArray[cursorColumn] = existingChar;
                                this.entryNames[cursorRow] = new String(charArray);
                            }
                
                            // The column stops at 0 and 7 instead of wrapping.
                            if (GameCanvasBase.keyMask == 4) {

                                if (--cursorColumn < 0) {
                                    cursorColumn = 0;
                                }
                            }
                
                            if (GameCanvasBase.keyMask == 8) {

                                if (++cursorColumn > 7) {
                                    cursorColumn = 7;
                                }
                            }
                        }

                        // Key 0x200 saves every row into gameData.teamNames without trailing spaces,
                        // leaves edit mode, returns to the options page, and stores the
                        // preferences.
                        if ((GameCanvasBase.keyMask & 0x200) == 0x200) {
                   
                            int nonSpace;
                            nonSpace = 0;

                            for (int i = 0; i < 5; i++) {
                                nonSpace = 0;
                                // The scan stops at index 1, so the first character is always
                                // kept: "BOB" plus five spaces becomes "BOB", and an all-space row
                                // keeps a single space.
                                for (int j = 7; j > 0; j--) {

                                    if (this.entryNames[i].charAt(j) != 32) {
                                        nonSpace = j;
                                        break;
                                    }
                                }

                                this.gameData.teamNames[i] = this.entryNames[i].substring(0, nonSpace + 1);
                            }

                            isEditing = false;
                            screenState = 5;
                            this.savePreferences();
                            this.resetState();
                        }

                        // 0x10 enters or leaves character editing; entering always starts at
                        // column 0.
                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)) {

                            if (!isEditing) {
                                cursorColumn = 0;

                                isEditing = true;
                            } else {

                                isEditing = false;
                            }
                        }
                        break;

                    // Ammo editor for weaponSetup column 0, drawn with bar style 1. subCursor 0
                    // is the header; keys 4 and 8 there save the column and move to the editors of
                    // states 15 and 14.
                    case 11: {
                        if (GameCanvasBase.keyMask == 1) {
                            subCursor--;

                            if (subCursor < 0) {
                                subCursor = 12;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {
                            subCursor++;

                            if (subCursor > 12) {
                                subCursor = 0;
                            }
                        }

                        // On a row, key code 4 lowers the value and wraps below -1 to 9, so this
                        // column allows -1 to 9; drawSettingBar shows -1 with its own image.
                        if (GameCanvasBase.keyMask == 4) {

                            if (subCursor != 0) {
                                weaponRows[subCursor - 1][2]--;

                                if (weaponRows[subCursor - 1][2] < -1) {
                                    weaponRows[subCursor - 1][2] = 9;
                                }
                            } else {
                                // Before switching, weaponRows is copied back into column 0. Rows
                                // 0 and 1 go to entries 13 and 12 because loadWeaponColumn reads them
                                // from there, and rows 2 to 11 go to entries of the same number.
                                screenState = 15;
                                GameData.weaponSetup[12][0] = (byte) (weaponRows[1][2]);
                                GameData.weaponSetup[13][0] = (byte) (weaponRows[0][2]);
                
                                for (int slot = 2; slot < 12; slot++) {
                                    GameData.weaponSetup[slot][0] = (byte) weaponRows[slot][2];
                                }

                                this.loadWeaponColumn((byte) 2);
                            }
                        }

                        // Key code 8 raises the value and wraps above 9 to -1. On the header it
                        // saves the column the same way and opens state 14.
                        if (GameCanvasBase.keyMask == 8) {

                            if (subCursor != 0) {
                                weaponRows[subCursor - 1][2]++;

                                if (weaponRows[subCursor - 1][2] > 9) {
                                    weaponRows[subCursor - 1][2] = -1;
                                }
                            } else {
                                screenState = 14;
                                GameData.weaponSetup[12][0] = (byte) (weaponRows[1][2]);
                                GameData.weaponSetup[13][0] = (byte) (weaponRows[0][2]);
                
                                for (int slot = 2; slot < 12; slot++) {
                                    GameData.weaponSetup[slot][0] = (byte) weaponRows[slot][2];
                                }

                                this.loadWeaponColumn((byte) 1);
                            }
                        }

                        // Key 0x200 saves this column, returns to the options page and stores the
                        // preferences.
                        if ((GameCanvasBase.keyMask & 0x200) == 0x200) {
                            GameData.weaponSetup[12][0] = (byte) weaponRows[1][2];
                            GameData.weaponSetup[13][0] = (byte) weaponRows[0][2];

                            for (int i = 2; i < 12; i++) {
                                GameData.weaponSetup[i][0] = (byte) weaponRows[i][2];
                            }

                            this.returnToOptions();
                            this.savePreferences();
                        }
                    }
                    break;

                    // States 12, 13 and 16 only wait to return to the options page. State 12 also
                    // saves preferences on key 0x100, and state 13 does not.
                    case 12:
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {
                            screenState = 5;
                            this.savePreferences();
                            this.resetState();
                        }
                        break;

                    case 13:
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {
                            screenState = 5;
                            this.resetState();
                        }
                        break;

                    // Crate drop editor for weaponSetup column 2, drawn with the five-cell bar style 0;
                    // values wrap within 0 to 5.
                    case 14: {
                        if (GameCanvasBase.keyMask == 1) {
                            subCursor--;

                            if (subCursor < 0) {
                                subCursor = 12;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {
                            subCursor++;

                            if (subCursor > 12) {
                                subCursor = 0;
                            }
                        }

                        if (GameCanvasBase.keyMask == 4) {

                            if (subCursor != 0) {
                                weaponRows[subCursor - 1][2]--;

                                if (weaponRows[subCursor - 1][2] < 0) {
                                    weaponRows[subCursor - 1][2] = 5;
                                }
                            } else {

                                // The header moves on to state 11 with key code 4 and to state 15
                                // with key code 8, after saving this column with the same row
                                // mapping as state 11.
                                screenState = 11;
                                GameData.weaponSetup[12][2] = (byte) (weaponRows[1][2]);
                                GameData.weaponSetup[13][2] = (byte) (weaponRows[0][2]);
                
                                for (int slot = 2; slot < 12; slot++) {
                                    GameData.weaponSetup[slot][2] = (byte) weaponRows[slot][2];
                                }

                                this.loadWeaponColumn((byte) 0);
                            }
                        }
               
                        if (GameCanvasBase.keyMask == 8) {

                            if (subCursor != 0) {
                                weaponRows[subCursor - 1][2]++;

                                if (weaponRows[subCursor - 1][2] > 5) {
                                    weaponRows[subCursor - 1][2] = 0;
                                }
                            } else {
                                screenState = 15;
                                GameData.weaponSetup[12][2] = (byte) (weaponRows[1][2]);
                                GameData.weaponSetup[13][2] = (byte) (weaponRows[0][2]);
                
                                for (int slot = 2; slot < 12; slot++) {
                                    GameData.weaponSetup[slot][2] = (byte) weaponRows[slot][2];
                                }

                                this.loadWeaponColumn((byte) 2);
                            }
                        }
               
                        if ((GameCanvasBase.keyMask & 0x200) == 0x200) {

                            GameData.weaponSetup[12][2] = (byte) weaponRows[1][2];
                            GameData.weaponSetup[13][2] = (byte) weaponRows[0][2];

                            for (int i = 2; i < 12; i++) {
                                GameData.weaponSetup[i][2] = (byte) weaponRows[i][2];
                            }

                            this.returnToOptions();
                            this.savePreferences();
                        }
                    }
                    break;

                    // Delay editor for weaponSetup column 1, drawn with bar style 2; values wrap
                    // within 0 to 9.
                    case 15: {

                        if (GameCanvasBase.keyMask == 1) {
                            subCursor--;

                            if (subCursor < 0) {
                                subCursor = 12;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {
                            subCursor++;

                            if (subCursor > 12) {
                                subCursor = 0;
                            }
                        }

                        // Key code 4 on the header saves this column and opens state 14; key code
                        // 8 opens state 11. Key code 8 therefore cycles the editors 11, 14, 15 and
                        // back to 11.
                        if (GameCanvasBase.keyMask == 4) {

                            if (subCursor != 0) {
                                weaponRows[subCursor - 1][2]--;

                                if (weaponRows[subCursor - 1][2] < 0) {
                                    weaponRows[subCursor - 1][2] = 9;
                                }
                            } else {
                                screenState = 14;
                                GameData.weaponSetup[12][1] = (byte) (weaponRows[1][2]);
                                GameData.weaponSetup[13][1] = (byte) (weaponRows[0][2]);
                
                                for (int slot = 2; slot < 12; slot++) {
                                    GameData.weaponSetup[slot][1] = (byte) weaponRows[slot][2];
                                }

                                this.loadWeaponColumn((byte) 1);
                            }
                        }
               
                        if (GameCanvasBase.keyMask == 8) {

                            if (subCursor != 0) {
                                weaponRows[subCursor - 1][2]++;

                                if (weaponRows[subCursor - 1][2] > 9) {
                                    weaponRows[subCursor - 1][2] = 0;
                                }
                            } else {
                                screenState = 11;
                                GameData.weaponSetup[12][1] = (byte) (weaponRows[1][2]);
                                GameData.weaponSetup[13][1] = (byte) (weaponRows[0][2]);
                
                                for (int slot = 2; slot < 12; slot++) {
                                    GameData.weaponSetup[slot][1] = (byte) weaponRows[slot][2];
                                }

                                this.loadWeaponColumn((byte) 0);
                            }
                        }
               
                        if ((GameCanvasBase.keyMask & 0x200) == 0x200) {

                            GameData.weaponSetup[12][1] = (byte) (weaponRows[1][2]);
                            GameData.weaponSetup[13][1] = (byte) (weaponRows[0][2]);

                            for (int i = 2; i < 12; i++) {
                                GameData.weaponSetup[i][1] = (byte) weaponRows[i][2];
                            }

                            this.returnToOptions();
                            this.savePreferences();
                        }
                    }
                    break;

                    case 16:
                        if ((GameCanvasBase.keyMask & 0x200) == 0x200) {
                            screenState = 5;
                            this.resetState();
                        }
                        // Preferences are saved on every key event that reaches state 16, not only
                        // when leaving it.
                        this.savePreferences();
                        break;

                    // List state: the lower bound is kept here, while listScroll++ may overshoot
                    // until paint() pulls it back inside the list.
                    case 17:
                        if (GameCanvasBase.keyMask == 1) {

                            if (--listScroll < 0) {
                                listScroll = 0;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {
                            listScroll++;
                        }

                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {
                            listScroll = 0;
                            screenState = 1;
                            this.resetState();
                        }
                        break;

                    // Help pages: key codes 1 and 2 scroll, and 4 and 8 change the page within 0
                    // to 3, starting each new page at its top line.
                    case 18: 

                        if (GameCanvasBase.keyMask == 1) {

                            if (--scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {
                            scrollOffset++;
                        }
                
                        if (GameCanvasBase.keyMask == 4) {

                            scrollOffset = 0;

                            if (--helpPage < 0) {
                                helpPage = 3;
                            }
                        }

                        if (GameCanvasBase.keyMask == 8) {

                            scrollOffset = 0;

                            if (++helpPage > 3) {
                                helpPage = 0;
                            }
                        }

                        // Leaving clears the page and scroll position as well as the shared
                        // cursors.
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {
                            helpPage = 0;
                            scrollOffset = 0;
                            screenState = 1;
                            this.resetState();
                        }
                        break;

                    // Row picker: key codes 1 and 2 move toggleIndex through 0 to 5 with wrapping;
                    // 4 and 8 change the focused row or box.
                    case 19: 

                        if (GameCanvasBase.keyMask == 1) {

                            if (--toggleIndex < 0) {
                                toggleIndex = 5;
                            }
                        }

                        if (GameCanvasBase.keyMask == 2) {

                            if (++toggleIndex > 5) {
                                toggleIndex = 0;
                            }
                        }

                        if (GameCanvasBase.keyMask == 4) {

                            // On rows 0 to 4 both key codes just flip that row's bit in
                            // challengesLeft, so either one toggles it.
                            if (toggleIndex < 5) {

                                if ((GameData.challengesLeft & (1 << toggleIndex)) == (1 << toggleIndex)) {
                                    GameData.challengesLeft &= ~(1 << (toggleIndex));
                                } else {
                                    GameData.challengesLeft |= 1 << toggleIndex;
                                }
                            } else {

                                // On box 5, key code 4 removes players (15 to 7 to 3) and key code
                                // 8 adds them back (3 to 7 to 15); the ends do not wrap, so two to
                                // four players are always set.
                                if (GameData.partyPlayerMask == 15) {
                                    GameData.partyPlayerMask = 7;
                                } else if (GameData.partyPlayerMask == 7) {
                                    GameData.partyPlayerMask = 3;
                                }
                            }
                        }

                        if (GameCanvasBase.keyMask == 8) {

                            if (toggleIndex < 5) {

                                if ((GameData.challengesLeft & (1 << toggleIndex)) == (1 << toggleIndex)) {
                                    GameData.challengesLeft &= ~(1 << (toggleIndex));
                                } else {
                                    GameData.challengesLeft |= 1 << toggleIndex;
                                }
                            } else {

                                if (GameData.partyPlayerMask == 3) {
                                    GameData.partyPlayerMask = 7;
                                } else if (GameData.partyPlayerMask == 7) {
                                    GameData.partyPlayerMask = 15;
                                }
                            }
                        }

                        // Back leads to state 3, leaving challengesLeft and partyPlayerMask as they are.
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 3;
                            this.resetState();
                        }

                        // Starting needs at least one selected row. One result slot per lock bit
                        // is set up, each starting at time -1 (shown as "...") and 0 stars.
                        if (GameData.challengesLeft > 0) {

                            if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                    || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                    || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {
                                int count = 0;
                
                                for (int i = 0; i < 4; i++) {
                                    if ((GameData.partyPlayerMask & (1 << i)) == (1 << i)) {
                                        count++;
                                    }
                                }

                                GameData.teamScores = new int[count];
                                GameData.teamWins = new byte[count];
                
                                for (int i = 0; i < GameData.teamScores.length; i++) {
                                    GameData.teamScores[i] = -1;
                                    GameData.teamWins[i] = (byte) 0;
                                }

                                // challengeNumber becomes the number of the lowest selected row:
                                // challengesLeft 0b10100 fails rows 1 and 2 and stops at 3. The
                                // earlier test guarantees a set bit among the five checked.
                                GameData.challengeNumber = (byte) 1;
                
                                for (int i = 0; i < 5; i++) {
                                    if ((GameData.challengesLeft & (1 << (GameData.challengeNumber - 1))) == (1 << (GameData.challengeNumber - 1))) {
                                        break;
                                    }
                                    GameData.challengeNumber++;
                                }

                                // The round counters are ready before chooseNextScreen() picks the
                                // results or ranking state.
                                this.chooseNextScreen();
                            }
                        }
                        break;

                    // Results: confirm opens the intro card of state 9 without resetting, and back
                    // returns to state 3.
                    case 20:
                        if ((GameCanvasBase.keyMask & 0x100) == 0x100) {                 
                            screenState = 3;
                            this.resetState();
                        }

                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {
                                screenState = 9;
                        }
                        break;

                    // Ranking: confirm ends the tournament, resetting the cursors and all round
                    // data through initDefaults().
                    case 21: 
                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {
                      
                            screenState = 3;
                            this.resetState();
                            // initDefaults() runs after resetState(), so the unlock choices
                            // resetState made are followed by the reset of tutorialLevel, campaignLevel
                            // and ladderLevel to 1.
                            this.initDefaults();
                        }
                        break;

                    // Logo screen: any confirm key returns to the main menu.
                    case 126: 
                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {
                      
                            screenState = 1;
                            this.resetState();
                        }
                        break;

                    // Splash screen: confirm either exits at once when linkFlag is "FALSE", or
                    // asks the platform to open the language's URL and then exits, also when the
                    // request throws.
                    case 127:
                        if (((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x10) == 0x10)
                                || ((GameCanvasBase.keyMask & 0x200) == 0x200)) {
                      
                            if (MainGameCanvas.linkBrowser.equals("FALSE")) {
                                this.game.quitGame();
                                break;
                            }

                            try {
                                switch (GameData.languageIndex) {
                                    case 0: 
                                        ((MIDlet) this.game.midlet)
                                                .platformRequest(MainGameCanvas.urlEn);
                                        break;

                                    case 1: 
                                        ((MIDlet) this.game.midlet)
                                                .platformRequest(MainGameCanvas.urlFr);
                                        break;

                                    case 2: 
                                        ((MIDlet) this.game.midlet)
                                                .platformRequest(MainGameCanvas.urlIt);
                                        break;

                                    case 3: 
                                        ((MIDlet) this.game.midlet)
                                                .platformRequest(MainGameCanvas.urlDe);
                                        break;

                                    case 4: 
                                        ((MIDlet) this.game.midlet)
                                                .platformRequest(MainGameCanvas.urlEs);
                                        break;

                                    default: 
                                        ((MIDlet) this.game.midlet)
                                                .platformRequest(MainGameCanvas.urlEn);
                                        break;
                                }
                                this.game.quitGame();
                            } catch (Exception e) {
                                this.game.quitGame();
                            }
                        }
                        break;
                    default:
                        break;
                }   
                // Clearing the flag marks the event as used, so the next call waits for a new key
                // event.
                GameCanvasBase.keyEvent = (byte) 0;
            }
        } else if (GameCanvasBase.keyEvent == 1) {
            // While paused all other keys are dropped; 0x200 calls game.resumeGame() instead.
            if ((GameCanvasBase.keyMask & 0x200) == 0x200) {
                this.game.resumeGame();
            }
            GameCanvasBase.keyEvent = (byte) 0;
        }
    }
    
    /**
     * Returns to the options page with every cursor reset.
     */
    private void returnToOptions() {
        screenState = 5;
        this.resetState();
    }
    
    /**
     * Moves the focused slot to the next team no other slot has claimed, wrapping 9 to 0. An
     * empty slot (team 9) cannot be filled while the four counts already total 9, since filling
     * it would add at least one more.
     */
    private void nextFreeTeam() {
        
        if (GameData.slotTeamSizes[0] + GameData.slotTeamSizes[1] + GameData.slotTeamSizes[2]
                + GameData.slotTeamSizes[3] == 9 && GameData.slotTeams[focusIndex] == 9) {
            return;
        }
        
        boolean done = false;
        int previousTeam = GameData.slotTeams[focusIndex];
        
        // step to the next team that no other slot uses; 9 means the slot is empty
        while (!done) {
            
            // Every team up to 8 may be taken, but team 9 is never recorded in claimedTeamMask,
            // so the loop always ends within ten steps.
            if (++GameData.slotTeams[focusIndex] > 9) {
                GameData.slotTeams[focusIndex] = 0;
            }
            
            // On a free team the old team's bit is released and the new one claimed unless it is
            // 9. With teams 0 and 4 claimed, a slot at 9 goes 9, 0 (taken), 1 and ends with bit 1
            // set.
            if ((claimedTeamMask & (1 << GameData.slotTeams[focusIndex])) != (1 << GameData.slotTeams[focusIndex])) {
                claimedTeamMask &= ~(1 << previousTeam);
                
                if (GameData.slotTeams[focusIndex] != 9) {
                    claimedTeamMask |= 1 << GameData.slotTeams[focusIndex];
                }
                done = true;
            }
        }
    }
    
    /**
     * Mirror of nextFreeTeam: moves to the previous unclaimed team, wrapping 0 to 9, under the
     * same rule for an empty slot.
     */
    private void previousFreeTeam() {
        
        if (GameData.slotTeamSizes[0] + GameData.slotTeamSizes[1] + GameData.slotTeamSizes[2]
                + GameData.slotTeamSizes[3] == 9 && GameData.slotTeams[focusIndex] == 9) {
            return;
        }
        
        boolean done = false;
        int previousTeam = GameData.slotTeams[focusIndex];
        
        // step to the previous team that no other slot uses; 9 means the slot is empty
        while (!done) {
            
            if (--GameData.slotTeams[focusIndex] < 0) {
                GameData.slotTeams[focusIndex] = 9;
            }
            
            if ((claimedTeamMask & (1 << GameData.slotTeams[focusIndex])) != (1 << GameData.slotTeams[focusIndex])) {
                claimedTeamMask &= ~(1 << previousTeam);
                
                if (GameData.slotTeams[focusIndex] != 9) {
                    claimedTeamMask |= 1 << GameData.slotTeams[focusIndex];
                }
                done = true;
            }
        }
    }
    
    /**
     * Returns all cursors and edit modes to their first values and moves each chooser to its
     * highest unlocked entry. It is called on nearly every backward move.
     */
    public final void resetState() {
        
        selectedOption = 0;
        selectedChoice = 0;
        selectedIndex = 0;
        choiceIndex = 0;
        
        cursorRow = 0;
        isEditing = false;
        cursorColumn = 0;
        
        focusIndex = 0;
        toggleIndex = (byte) 0;
        teamEditMode = false;
        claimedTeamMask = 0;
        // Only slot 0's team is claimed in the fresh mask; teams of slots 1 to 3 are claimed
        // again as nextFreeTeam and previousFreeTeam move them.
        claimedTeamMask |= 1 << GameData.slotTeams[0];
        
        // The loop keeps the last set bit it sees, so each number ends on the highest unlocked
        // entry: tutorialUnlocks 0b101 gives tutorialLevel 3. With an empty mask the number keeps its
        // old value.
        for (int i = 0; i < 20; i++) {
            
            if (i < 12) {
                
                if ((GameData.tutorialUnlocks & (1 << i)) == (1 << i)) {
                    GameData.tutorialLevel = (byte) (i + 1);
                }
                               
                if ((GameData.campaignUnlocks & (1 << i)) == (1 << i)) {
                   GameData.campaignLevel = (byte)(i + 1);
                }
            }
            
            if ((GameData.ladderUnlocks & (1 << i)) == (1 << i)) {
                GameData.ladderLevel = (byte)(i + 1);
            }
            
        }
        
        // In ladder mode the slots are rebuilt from ladderLevel, which the loop above may just have
        // changed.
        if (GameData.ladderMode) {
            this.gameData.resetPlayers();
            this.initSlotsFromLevel();
        }
         
        
        this.lastBlinkTime = System.currentTimeMillis();
    }
    
    /**
     * Checks a custom setup: at least two non-empty slots, at least two colour groups, and at
     * least one slot with a team below 4, a human team. Empty slots get count 0 and the others
     * at least 1 along the way.
     */
    private boolean isSetupValid() {
        
        boolean valid = true;
        int activeCount = 0;
        int colorGroups = 0;
        int humanCount = 0;
        int previousColor = -1;
        
        for (int i = 0; i < 4; i++) {

            if (GameData.slotTeams[i] < 9) {

                if (GameData.slotTeamSizes[i] < 1) {
                    GameData.slotTeamSizes[i] = 1;
                }
            } else {
                GameData.slotTeamSizes[i] = 0;
            }

            if (GameData.slotTeams[i] < 9) {
                activeCount++;

                // Colour groups count changes between consecutive non-empty slots, not distinct
                // colours: colours {0,1,0} make three groups, while {0,0} make one and fail.
                if (GameData.slotSides[i] != previousColor) {
                    colorGroups++;
                    previousColor = GameData.slotSides[i];
                }
            }
        }

        for (int i = 0; i < 4; i++) {

            // Empty slots hold team 9, so this counts only filled slots with teams 0 to 3, the
            // human teams that paint() marks with "H".
            if (GameData.slotTeams[i] < 4) {
                humanCount++;
            }
        }
        
        if (activeCount < 2) {
            valid = false;
        }

        if (colorGroups < 2) {
            valid = false;
        }

        if (humanCount == 0) {
            valid = false;
        }

        return valid;
    }
    
    /**
     * Draws a grey outline, a black outline 1 px inside it, and a fill from 2 px in. A 127 by 91
     * box gets a 124 by 88 fill.
     */
    private void drawFrameBox(Graphics graphicsObj, int posX, int posY, int width, int height) {
        graphicsObj.setColor(0x8c8c8c);
        graphicsObj.drawRect(posX, posY, width, height);
        graphicsObj.setColor(0x000000);
        graphicsObj.drawRect(posX + 1, posY + 1, width - 2, height - 2);
        graphicsObj.setColor(0x5a2f43);
        graphicsObj.fillRect(posX + 2, posY + 2, width - 3, height - 3);
    }
    
    /**
     * Moves and draws the background clouds. Positions change only on the draw where animFrame
     * wraps, so a higher game.lastFrameTime moves them more often: at 10 they step once every 10
     * draws.
     */
    private void drawBackground(Graphics graphicsObj) {
        int frameIdx;
        this.animFrame = (int) (this.animFrame + game.lastFrameTime);

        if (this.animFrame >= 100) {
            this.animFrame = 0;
        }

        for (int i = 0; i < this.clouds.length; i++) {
            // Clouds stand still while paused but are still drawn.
            if (this.animFrame == 0 && !MainGameCanvas.paused) {
                this.clouds[i][0] += this.clouds[i][2];

                // A cloud leaving one side comes back at the other with a fresh random y, between
                // -50 and width + 10, so it fully clears the screen before it wraps.
                if (this.clouds[i][0] > this.game.screenWidth + 10) {
                    this.clouds[i][0] = - 50;
                    this.clouds[i][1] = this.gameData.randomInt(0, this.game.screenHeight - 20);
                }

                if (this.clouds[i][0] < - 50) {
                    this.clouds[i][0] = this.game.screenWidth + 10;
                    this.clouds[i][1] = this.gameData.randomInt(0, this.game.screenHeight - 20);
                }
            }

            frameIdx = 0;

            // Even-numbered clouds use frame 1 and odd ones frame 0.
            if (i % 2 == 0) {
            frameIdx = 1;
            }

            GameData.whiteClouds.drawFrame(graphicsObj, frameIdx, this.clouds[i][0], this.clouds[i][1]);
        }
    }

    /**
     * Draws one weapon setup value as a row of cells on a coloured track: style 1 and style 2
     * have nine cells, style 0 has five. A value of -1 shows GameData.infinity in place of cells.
     */
    private void drawSettingBar(Graphics graphicsObj, int posX, int posY, byte value, byte barType, boolean highlighted) {
        int trackColor = 0;
        int barWidth = 0;
        int cellCount = 0;
        SpriteFont cellSprite = GameData.ammo;

        switch(barType){
            case 1: 
                barWidth = 40;
                cellCount = 9;
                cellSprite = GameData.ammo;
                trackColor = 0x247eb4;
                break;

            case 2: 
                barWidth = 49;
                cellCount = 9;
                cellSprite = GameData.delay;
                trackColor = 0x247eb4;
                break;

            case 0: 
                barWidth = 44;
                cellCount = 5;
                cellSprite = GameData.crates;
                trackColor = 0x4cae44;
                break;

            default:
                break;
        }

        graphicsObj.setColor(trackColor);
        graphicsObj.fillRect(posX + 1, posY, barWidth - 2, 13);

        for (int i = 0; i < cellCount; i++) {

            // The -1 branch runs once per cell but redraws the same track and image each time, so
            // the result equals a single draw.
            if (value == -1) {
                graphicsObj.setColor(0x247eb4);
                graphicsObj.fillRect(posX + 1, posY, barWidth - 2, 13);
                GameData.infinity.drawImageAt(graphicsObj, posX + 11, posY + 2);

                if (highlighted) {
                    GameData.updownArrows.drawFrame(graphicsObj, 3, posX + barWidth + 2, posY);
                    GameData.updownArrows.drawFrame(graphicsObj, 2, posX - 26, posY);
                }
               
            } else {

                // The first value cells use frame 1 and the rest frame 0: value 3 in style 0 fills
                // three of five cells, each placed one cellWidth apart from x + 2.
                if (i < value) {
                    cellSprite.drawFrame(graphicsObj, 1, posX + i * cellSprite.cellWidth + 2, posY);
                } else {
                    cellSprite.drawFrame(graphicsObj, 0, posX + i * cellSprite.cellWidth + 2, posY);
                }

                if (highlighted) {
                    GameData.updownArrows.drawFrame(graphicsObj, 3, posX + barWidth + 2, posY);
                    GameData.updownArrows.drawFrame(graphicsObj, 2, posX - 28, posY);
                }
            }
        }

        // A highlighted bar's outline blinks between two colours, and an unhighlighted one is
        // always grey.
        if (highlighted) {

            if (blinkOn) {
                graphicsObj.setColor(0xffff00);
            } else {
                graphicsObj.setColor(140, 140, 140);
            }
        } else {
            graphicsObj.setColor(140, 140, 140);
        }
        graphicsObj.drawRect(posX, posY, barWidth - 1, 13);
    }

    /**
     * Copies one column of weaponSetup into weaponRows and sets the fixed tile coordinates of each
     * row. Types 0, 1 and 2 read columns 0, 2 and 1, the same columns the editors of states 11, 14
     * and 15 save to.
     */
    private void loadWeaponColumn(byte settingType) {
        int column = 0;

        switch (settingType) {
            case 0: 
                column = 0;
                break;
            case 1:
                column = 2;
                break;
            case 2:
                column = 1;
                break;
            default:
                break;
        }

        // Column 0 of each row is the x and column 1 the y of a 16 px cell within
        // GameData.weaponPanel, which drawWeaponSetup shows next to the row's bar.
        weaponRows[0][0] = 2;
        weaponRows[0][1] = 2;
        // Rows 0 and 1 read entries 13 and 12, the reverse of the order the key handler writes
        // them back in, so a save followed by a load keeps every value in its row.
        weaponRows[0][2] = GameData.weaponSetup[13][column];

        weaponRows[1][0] = 2;
        weaponRows[1][1] = 47;
        weaponRows[1][2] = GameData.weaponSetup[12][column];

        weaponRows[2][0] = 32;
        weaponRows[2][1] = 2;
        weaponRows[2][2] = GameData.weaponSetup[2][column];

        weaponRows[3][0] = 32;
        weaponRows[3][1] = 17;
        weaponRows[3][2] = GameData.weaponSetup[3][column];

        weaponRows[4][0] = 77;
        weaponRows[4][1] = 47;
        weaponRows[4][2] = GameData.weaponSetup[4][column];

        weaponRows[5][0] = 17;
        weaponRows[5][1] = 92;
        weaponRows[5][2] = GameData.weaponSetup[5][column];

        weaponRows[6][0] = 17;
        weaponRows[6][1] = 32;
        weaponRows[6][2] = GameData.weaponSetup[6][column];

        weaponRows[7][0] = 47;
        weaponRows[7][1] = 32;
        weaponRows[7][2] = GameData.weaponSetup[7][column];

        weaponRows[8][0] = 62;
        weaponRows[8][1] = 32;
        weaponRows[8][2] = GameData.weaponSetup[8][column];

        weaponRows[9][0] = 2;
        weaponRows[9][1] = 62;
        weaponRows[9][2] = GameData.weaponSetup[9][column];

        weaponRows[10][0] = 62;
        weaponRows[10][1] = 77;
        weaponRows[10][2] = GameData.weaponSetup[10][column];

        weaponRows[11][0] = 77;
        weaponRows[11][1] = 77;
        weaponRows[11][2] = GameData.weaponSetup[11][column];

        // Rows 12 to 17 are marked -2, which drawWeaponSetup skips, so only rows 0 to 11 appear,
        // matching subCursor values 1 to 12.
        weaponRows[12][2] = -2;
        weaponRows[13][2] = -2;
        weaponRows[14][2] = -2;
        weaponRows[15][2] = -2;
        weaponRows[16][2] = -2;
        weaponRows[17][2] = -2;
    }
    
    /**
     * The chooser part of resetState(): leaves team editing, builds a fresh claimedTeamMask from
     * slot 0, and moves tutorialLevel, campaignLevel and ladderLevel to their highest unlocked entries. The
     * shared cursors stay as they are.
     */
    private void resetSelection() {
        
        teamEditMode = false;
        claimedTeamMask = 0;
        claimedTeamMask |= 1 << GameData.slotTeams[0];
    
        for (int i = 0; i < 20; i++) {
     
            if (i < 12) {
                if ((GameData.tutorialUnlocks & (1 << i)) == (1 << i)) {
                    GameData.tutorialLevel = (byte) (i + 1);
                }
                
                if ((GameData.campaignUnlocks & (1 << i)) == (1 << i)) {
                   GameData.campaignLevel = (byte) (i + 1);
                }
            }
            
            if ((GameData.ladderUnlocks & (1 << i)) == (1 << i)) {
                GameData.ladderLevel = (byte) (i + 1);
            }
        }
    }
    
    /**
     * Draws a weapon setup editor in two columns of rows 17 px apart: rows 0 to 7 on the left at
     * x 1 and rows 8 to 16 on the right at x 81. Each row is a 16 px cell of weaponPanel followed
     * by its bar, and the row with subCursor equal to its index + 1 is highlighted.
     */
    private void drawWeaponSetup(Graphics graphicsObj, byte settingType) {
        
        int screenW = this.game.screenWidth;
        String displayText;
      
        graphicsObj.setColor(0x670000);
        graphicsObj.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);

        String customizeHeader = GameData.stringTable[21];
        displayText = customizeHeader.toUpperCase();
        GameData.menuFont.drawText(graphicsObj, displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 1);

        // Only the header line blinks when it has the cursor, switching between single-space and
        // double-space arrows. The text is stringTable[72 + settingType].
        if (subCursor == 0) {
           
            if (blinkOn) {
                displayText = "< " + GameData.stringTable[72 + settingType] + " >";
            } else {
                displayText = "<  " + GameData.stringTable[72 + settingType] + "  >";     
            }
        } else {
            displayText = "<  " + GameData.stringTable[72 + settingType] + "  >";
        }
        
        displayText = displayText.toUpperCase();

        GameData.menuFont.drawText(graphicsObj, displayText, (screenW >> 1) - (GameData.menuFont.measureText(displayText) >> 1), 11);

        for (int elementIndex = 0; elementIndex < 8; elementIndex++) {

            // Rows marked -2 are skipped, so the right column shows only rows 8 to 11 out of its
            // nine places.
            if (weaponRows[elementIndex][2] != -2) {
                // Clipping to the cell and offsetting the image by the row's tile coordinates
                // shows just that part of weaponPanel: row 2 with tile (32, 2) draws the image at
                // (-31, 73) inside a clip at (1, 75).
                graphicsObj.setClip(1, 41 + (elementIndex) * 17, 16, 16);
                graphicsObj.drawImage(GameData.weaponPanel, 1 - weaponRows[elementIndex][0], 41 + (elementIndex) * 17 - weaponRows[elementIndex][1], 0);
                graphicsObj.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

                if (subCursor == elementIndex + 1) {
                    this.drawSettingBar(graphicsObj, 21, 41 + (elementIndex) * 17 + 1, (byte) weaponRows[elementIndex][2], settingType, true);
                } else {
                    this.drawSettingBar(graphicsObj, 21, 41 + (elementIndex) * 17 + 1, (byte) weaponRows[elementIndex][2], settingType, false);
                }
            }
        }

        for (int elementIndex = 8; elementIndex < 17; elementIndex++) {

            if (weaponRows[elementIndex][2] != -2) {
                graphicsObj.setClip(81, 41 + (elementIndex - 8) * 17, 16, 16);
                graphicsObj.drawImage(GameData.weaponPanel, 81 - weaponRows[elementIndex][0], 41 + (elementIndex - 8) * 17 - weaponRows[elementIndex][1], 0);
                graphicsObj.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

                if (subCursor == elementIndex + 1) {
                    this.drawSettingBar(graphicsObj, 101, 41 + (elementIndex - 8) * 17 + 1, (byte) weaponRows[elementIndex][2], settingType, true);
                } else {
                    this.drawSettingBar(graphicsObj, 101, 41 + (elementIndex - 8) * 17 + 1, (byte) weaponRows[elementIndex][2], settingType, false);
                }
            }
        }
        this.gameData.drawNext(graphicsObj);
    }

    /**
     * Flips both blink flags once 100 ms have passed since the last flip. The check runs once per
     * paint(), so the flips can be later than 100 ms when frames are slow.
     */
    private void updateBlink() {
        long elapsed;

        elapsed = System.currentTimeMillis() - this.lastBlinkTime;

        if (elapsed >= 100) {

            this.lastBlinkTime = System.currentTimeMillis();

            blinkOn = !blinkOn;
            blinkAlt = !blinkAlt;
        }
    }

    /**
     * Pause overlay: tiles stippledMask every 14 px over the whole screen, then draws
     * stringTable[119] as a centred banner and [120] near the bottom-right corner.
     */
    private void drawPauseOverlay(Graphics graphicsObj) {
                
        for (int gridX = 0; gridX < this.game.screenWidth; gridX += 14) {

            for (int gridY = 0; gridY < this.game.screenHeight; gridY += 14) {
                GameData.stippledMask.drawFrame(graphicsObj, 0, gridX, gridY);
            }
        }
        String infoText= GameData.stringTable[119];
        this.gameData.drawLabel(graphicsObj, this.game.screenWidth >> 1, this.game.screenHeight >> 1, infoText, 0xffffff, true);

        infoText= GameData.stringTable[120];
        this.gameData.drawLabel(graphicsObj, this.game.screenWidth - GameData.smallFont.measureText(infoText) - 5, this.game.screenHeight - 14, infoText, 0xffffff, false);
    }
    
    /**
     * Failures while saving are caught and ignored, so a failed save leaves the menus working
     * without the stored preferences.
     */
    private void savePreferences() {
        try {
            this.gameData.updateSettings();
        } catch (Exception t) {
           
        }
    }
    
    /**
     * Fills the slots for the current ladder level ladderLevel from four 20-entry tables indexed by
     * ladderLevel - 1. Slot 0 is always team 0, colour 0; slots 1 to 3 get teams 4, 5 and 6 with
     * colour 1 only where their table value is above 0.
     */
    public final void initSlotsFromLevel() {
        
        byte[] slot0Counts = {4, 4, 3, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2};
        byte[] slot1Counts = {1, 2, 1, 3, 2, 1, 3, 2, 1, 2, 2, 2, 2, 2, 1, 3, 2, 2, 2, 3};
        byte[] slot2Counts = {0, 0, 1, 0, 1, 2, 0, 2, 1, 1, 2, 1, 1, 2, 3, 2, 3, 3, 3, 3};
        byte[] slot3Counts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4};

        // For ladderLevel 17 (index 16) the tables give counts 3, 2, 3 and 1, which total 9, the
        // highest total the custom editor allows.
        GameData.slotTeams[0] = (byte) 0;
        GameData.slotTeamSizes[0] = slot0Counts[GameData.ladderLevel - 1];
        GameData.slotSides[0] = (byte) 0;

        // A table value of 0 leaves that slot untouched, so its earlier team, count and colour
        // remain; only slot3Counts has zeros for ladder levels 1 to 16.
        if (slot1Counts[GameData.ladderLevel - 1] > 0) {
            GameData.slotTeams[1] = (byte) 4;
            GameData.slotTeamSizes[1] = slot1Counts[GameData.ladderLevel - 1];
            GameData.slotSides[1] = (byte) 1;
        }

        if (slot2Counts[GameData.ladderLevel - 1] > 0) {
            GameData.slotTeams[2] = (byte) 5;
            GameData.slotTeamSizes[2] = slot2Counts[GameData.ladderLevel - 1];
            GameData.slotSides[2] = (byte) 1;
        }

        if (slot3Counts[GameData.ladderLevel - 1] > 0) {
            GameData.slotTeams[3] = (byte) 6;
            GameData.slotTeamSizes[3] = slot3Counts[GameData.ladderLevel - 1];
            GameData.slotSides[3] = (byte) 1;
        }
    }
    
    /**
     * Sets the preset slots for campaign levels 1 to 12. Each case writes only the slots it lists,
     * so for two-slot levels slots 2 and 3 keep their earlier values. Level 8 (case 7) fills all
     * four slots with counts 3, 2, 2 and 2.
     */
    private void setSlotsForCampaign() {
        
        switch (GameData.campaignLevel - 1) {
            case 0:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 3;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 3;
                break;
            case 1:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 3;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 2;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                break;
            case 2:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 3;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 1;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                break;
            case 3:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 2;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 2;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                break;
            case 4:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 2;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 4;
                break;
            case 5:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 2;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 2;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                break;
            case 6:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 3;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 4;
                break;
            case 7:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 3;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 2;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                GameData.slotTeams[3] = (byte) 6;
                GameData.slotTeamSizes[3] = (byte) 2;
                break;
            case 8:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 3;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 1;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                GameData.slotTeams[3] = (byte) 6;
                GameData.slotTeamSizes[3] = (byte) 3;
                break;
            case 9:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 2;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 3;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 3;
                break;
            case 10:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 2;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 3;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 3;
                break;
            case 11:
                GameData.slotTeams[0] = (byte) 0;
                GameData.slotTeamSizes[0] = (byte) 2;
                GameData.slotTeams[1] = (byte) 4;
                GameData.slotTeamSizes[1] = (byte) 1;
                GameData.slotTeams[2] = (byte) 5;
                GameData.slotTeamSizes[2] = (byte) 2;
                GameData.slotTeams[3] = (byte) 6;
                GameData.slotTeamSizes[3] = (byte) 2;
                break;
            default:
                break;
        }
    }
    
    /**
     * Goes to the results state 20 while gameData.nextPartyTurn() reports 0, and to the ranking state
     * 21 otherwise, after gameData.resetPlayers() has run.
     */
    public final void chooseNextScreen() {
 
        this.gameData.resetPlayers();
        
        if (this.gameData.nextPartyTurn() == 0) 
            screenState = 20;
        else
            screenState = 21;
    }
    
    /**
     * Sorts {key, value} pairs in place by value, highest first, with a bubble sort that stops
     * after a pass with no swap and returns the same array. Only a strictly greater value moves
     * ahead, so ties keep their order: [[0,1],[1,3],[2,3]] becomes [[1,3],[2,3],[0,1]].
     */
    public final byte[][] sortByValueDesc(byte[][] elementPairs) {
        
        byte swapKey;
        byte swapValue;
        boolean orderChanged = true;
        int elementCount = elementPairs.length;

        for (int passNum = 1; passNum <= elementCount; passNum++) {
            
            if (orderChanged != true) {
                break;
            }
            
            orderChanged = false;

            for (int elementIdx = 0; elementIdx < elementCount - 1; elementIdx++) {

                if (elementPairs[elementIdx + 1][1] > elementPairs[elementIdx][1]) {

                    swapValue = elementPairs[elementIdx][1];
                    swapKey = elementPairs[elementIdx][0];
                    elementPairs[elementIdx][1] = elementPairs[elementIdx + 1][1];
                    elementPairs[elementIdx][0] = elementPairs[elementIdx + 1][0];
                    elementPairs[elementIdx + 1][1] = swapValue;
                    elementPairs[elementIdx + 1][0] = swapKey;
                    orderChanged = true;
                }
            }
        }
        return elementPairs;
    }
    
    /**
     * Draws text at the given x with its top 12 px above bottomY; paint passes an x it has
     * already centred and the screen height, so hint lines sit 12 px above the bottom edge.
     */
    private void drawCenteredText(Graphics graphicsObj, String displayText, int posX, int bottomY) {
        displayText = displayText.toUpperCase();
        GameData.menuFont.drawText(graphicsObj, displayText, posX, bottomY - 12);
    }
}
