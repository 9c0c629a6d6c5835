package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus as MainGameCanvas drives them: keys in, menu state and GameData fields out. Every test
 * starts and ends on the main menu of the one MIDlet this class starts.
 */
public class MenuTest {
  private static boolean started;

  @Before
  public void toMainMenu() throws Exception {
    if (!started) {
      Phone.toMenu();
      started = true;
      return;
    }
    // A test that failed half-way is led back to the main menu with the player's keys.
    Phone.waitFor(20000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.state() == 10 || Phone.state() == 13;
      }
    });
    if (Phone.get("MainGameCanvas.paused") == Boolean.TRUE && Phone.state() == 10) {
      Phone.tap(Phone.SOFT_RIGHT);
    }
    if (Phone.state() == 13) {
      leaveBattle();
    }
    for (int i = 0; i < 4 && screen() > 1; i++) {
      Phone.tap(screen() == 10 ? Phone.SOFT_RIGHT : screen() == 21 ? Phone.FIRE : Phone.SOFT_LEFT);
    }
    if (Phone.get("menuScreen.subMenuOpen") == Boolean.TRUE) {
      Phone.tap(Phone.SOFT_LEFT);
    }
  }

  static int screen() throws Exception {
    return Phone.getInt("menuScreen.screenState");
  }

  static int[] ints(String path) throws Exception {
    return (int[]) Phone.get(path);
  }

  static void tap(int... keys) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      Phone.tap(keys[i]);
    }
  }

  /** The four mode flags BattleScreen reads: campaign, tutorial, ladder, challenge party. */
  static void assertModes(boolean campaign, boolean tutorial, boolean ladder, boolean party)
      throws Exception {
    assertEquals(campaign, Phone.get("GameData.campaignMode"));
    assertEquals(tutorial, Phone.get("GameData.tutorialMode"));
    assertEquals(ladder, Phone.get("GameData.ladderMode"));
    assertEquals(party, Phone.get("GameData.partyMode"));
  }

  /** The canvas left the menu for a match (11, then at once 12) and the battle starts (13). */
  static void assertBattleStarts() throws Exception {
    assertTrue("no match, state " + Phone.state(), Phone.state() == 11 || Phone.state() == 12);
    assertTrue("no battle", Phone.waitFor(20000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.state() == 13;
      }
    }));
    leaveBattle();
    assertEquals(10, Phone.state());
    assertEquals(1, screen());
  }

  /** Pause, quit, confirm: the battle's way back to the main menu. */
  static void leaveBattle() throws Exception {
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.tap(Phone.SOFT_LEFT);
    Phone.tap(Phone.SOFT_RIGHT);
  }

  @Test
  public void mainMenuCursor() throws Exception {
    assertEquals(0, Phone.getInt("menuScreen.selectedIndex"));
    int[] keys = {Phone.RIGHT, Phone.DOWN, '2', Phone.LEFT, Phone.LEFT, '8'};
    int[] cursor = {1, 3, 1, 0, 4, 0};
    for (int i = 0; i < keys.length; i++) {
      Phone.tap(keys[i]);
      assertEquals("after key " + i, cursor[i], Phone.getInt("menuScreen.selectedIndex"));
    }
  }

  @Test
  public void singlePlayerEntriesStartMatches() throws Exception {
    // Quick match: 4 human worms against 4 of the level-8 computer team, random theme.
    tap(Phone.FIRE);
    assertEquals(2, screen());
    tap(Phone.FIRE);
    assertModes(false, false, false, false);
    assertArrayEquals(new int[] {0, 8, 9, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {4, 4, 0, 0}, ints("GameData.slotTeamSizes"));
    assertEquals(-1, Phone.getInt("GameData.chosenLevelType"));
    assertBattleStarts();

    // Level 1 of the list: 1 human worm against 3 computer worms.
    tap(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertEquals(7, screen());
    tap(Phone.FIRE);
    assertModes(false, true, false, false);
    assertEquals(1, Phone.getInt("GameData.tutorialLevel"));
    assertArrayEquals(new int[] {0, 8, 9, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {1, 3, 0, 0}, ints("GameData.slotTeamSizes"));
    assertBattleStarts();

    // Preset match 1.
    tap(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(6, screen());
    tap(Phone.FIRE);
    assertModes(true, false, false, false);
    assertEquals(1, Phone.getInt("GameData.campaignLevel"));
    assertArrayEquals(new int[] {0, 4, 9, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {3, 3, 0, 0}, ints("GameData.slotTeamSizes"));
    assertBattleStarts();

    // Ladder: each entry shows its teams; entry 20 has all four slots filled.
    tap(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
    assertEquals(8, screen());
    tap(Phone.LEFT);
    assertEquals(20, Phone.getInt("GameData.ladderLevel"));
    assertArrayEquals(new int[] {0, 4, 5, 6}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {2, 3, 3, 4}, ints("GameData.slotTeamSizes"));
    tap(Phone.RIGHT, Phone.FIRE);
    assertModes(false, false, true, false);
    assertEquals(1, Phone.getInt("GameData.ladderLevel"));
    assertArrayEquals(new int[] {0, 4, 9, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {4, 1, 0, 0}, ints("GameData.slotTeamSizes"));
    assertBattleStarts();
  }

  @Test
  public void customMatchEditorStartsMatch() throws Exception {
    tap(Phone.RIGHT, Phone.FIRE);
    assertEquals(3, screen());
    tap(Phone.FIRE);
    assertEquals(4, screen());
    boolean terrain = Phone.get("GameData.terrainTypeA") == Boolean.TRUE;
    // Slot 1: level down from empty to computer level 5 (8), colour 1 -> 2, worms 1 -> 2.
    tap(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    // Terrain type toggle, first option icon, theme 0 -> 1.
    tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT,
        Phone.FIRE);
    assertEquals(21, ((Number) Phone.get("menuScreen.focusIndex")).intValue());
    tap(Phone.SOFT_RIGHT);
    assertModes(false, false, false, false);
    assertArrayEquals(new int[] {0, 8, 9, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {0, 2, 2, 3}, ints("GameData.slotSides"));
    assertArrayEquals(new int[] {4, 2, 0, 0}, ints("GameData.slotTeamSizes"));
    assertEquals(!terrain, Phone.get("GameData.terrainTypeA"));
    assertEquals(4, Phone.getInt("GameData.turnTimeLevel"));
    assertEquals(1, Phone.getInt("GameData.chosenLevelType"));
    assertBattleStarts();
  }

  @Test
  public void nameEditorSavesToRecordStoreAndSoundToggles() throws Exception {
    tap(Phone.DOWN, Phone.FIRE);
    assertEquals(5, screen());
    String[] names = (String[]) Phone.get("gameData.teamNames");
    String team = names[0];
    String worm1 = names[1];
    char first = team.charAt(0);
    char worm = worm1.charAt(0);
    assertTrue("a letter of the editable set", first >= 192 && first < 223 && worm > 192);
    // Team name: first letter one up; worm 1: first letter one down.
    tap(Phone.FIRE);
    assertEquals(10, screen());
    tap(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    tap(Phone.SOFT_RIGHT);
    assertEquals(5, screen());
    assertEquals((char) (first + 1) + team.substring(1), names[0]);
    assertEquals((char) (worm - 1) + worm1.substring(1), names[1]);
    String saved0 = names[0];
    String saved1 = names[1];
    names[0] = "";
    names[1] = "";
    Phone.call("gameData", "loadSettings", new int[0]);
    assertEquals(saved0, names[0]);
    assertEquals(saved1, names[1]);

    // Sound row: on starts the menu music, off stops it.
    tap(Phone.DOWN);
    assertEquals(2, Phone.getInt("menuScreen.choiceIndex"));
    tap(Phone.FIRE);
    assertEquals(Boolean.TRUE, Phone.get("GameData.soundEnabled"));
    assertEquals(Boolean.TRUE, Phone.call("gameData.intro", "isPlaying", new int[] {23}));
    tap(Phone.FIRE);
    assertEquals(Boolean.FALSE, Phone.get("GameData.soundEnabled"));
    assertEquals(Boolean.FALSE, Phone.call("gameData.intro", "isPlaying", new int[] {23}));
    tap(Phone.SOFT_LEFT);
    assertEquals(1, screen());
  }

  @Test
  public void helpPagesAndCredits() throws Exception {
    tap(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
    assertEquals(18, screen());
    tap(Phone.DOWN);
    assertEquals(1, Phone.getInt("menuScreen.scrollOffset"));
    tap(Phone.RIGHT);
    assertEquals(1, Phone.getInt("menuScreen.helpPage"));
    assertEquals(0, Phone.getInt("menuScreen.scrollOffset"));
    tap(Phone.LEFT, Phone.LEFT);
    assertEquals(3, Phone.getInt("menuScreen.helpPage"));
    // A page text shorter than the seven-line window: drawn, the page stays at its top line.
    String[] texts = (String[]) Phone.get("GameData.stringTable");
    String page4 = texts[116];
    texts[116] = "OPTIONS|SOUND: ON OR OFF.";
    tap(Phone.DOWN);
    Thread.sleep(100);
    assertEquals(0, Phone.getInt("menuScreen.scrollOffset"));
    texts[116] = page4;
    tap(Phone.SOFT_LEFT);
    assertEquals(1, screen());

    tap(Phone.LEFT, Phone.FIRE);
    assertEquals(17, screen());
    tap(Phone.DOWN, Phone.DOWN, Phone.UP);
    assertEquals(1, Phone.getInt("menuScreen.listScroll"));
    tap(Phone.SOFT_LEFT);
    assertEquals(1, screen());
    assertEquals(0, Phone.getInt("menuScreen.selectedIndex"));
  }

  @Test
  public void pauseOverlayBlocksKeysAndResumesMusic() throws Exception {
    tap(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(Boolean.TRUE, Phone.call("gameData.intro", "isPlaying", new int[] {23}));
    // The phone hides the canvas (a call comes in).
    Phone.call("", "hideNotify", new int[0]);
    assertEquals(Boolean.TRUE, Phone.get("MainGameCanvas.paused"));
    assertEquals(Boolean.FALSE, Phone.call("gameData.intro", "isPlaying", new int[] {23}));
    tap(Phone.FIRE, Phone.SOFT_LEFT);
    assertEquals(5, screen());
    assertEquals(Boolean.TRUE, Phone.get("MainGameCanvas.paused"));
    tap(Phone.SOFT_RIGHT);
    assertEquals(Boolean.FALSE, Phone.get("MainGameCanvas.paused"));
    assertEquals(Boolean.TRUE, Phone.get("GameData.soundEnabled"));
    assertEquals(Boolean.TRUE, Phone.call("gameData.intro", "isPlaying", new int[] {23}));
    tap(Phone.FIRE, Phone.SOFT_LEFT);
    assertEquals(Boolean.FALSE, Phone.get("GameData.soundEnabled"));
    assertEquals(1, screen());
  }

  // The rules the menus rest on.

  @Test
  public void customMatchStartNeedsTwoTeamsOfTwoColours() throws Exception {
    tap(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
    assertEquals(4, screen());
    tap(Phone.SOFT_RIGHT);
    assertEquals("one team", 10, Phone.state());
    // Slot 1 joins as human level 1, then takes slot 0's colour.
    tap(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertArrayEquals(new int[] {0, 1, 9, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {0, 0, 2, 3}, ints("GameData.slotSides"));
    tap(Phone.SOFT_RIGHT);
    assertEquals("one colour", 10, Phone.state());
    assertEquals(4, screen());
    tap(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
  }

  @Test
  public void customMatchWormsStopAtNineAndLevelsStayUnique() throws Exception {
    tap(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
    // Slot 1 and slot 2 take the next free levels (0 is slot 0's): 1, then 2.
    tap(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertArrayEquals(new int[] {0, 1, 2, 9}, ints("GameData.slotTeams"));
    assertArrayEquals(new int[] {4, 1, 1, 0}, ints("GameData.slotTeamSizes"));
    // Worms: slot 1 up to 3, slot 2 up to 2: 9 in total.
    tap(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertArrayEquals(new int[] {4, 3, 2, 0}, ints("GameData.slotTeamSizes"));
    // At 9 a press drops slot 1's count to 1 instead of raising it.
    tap(Phone.UP, Phone.FIRE);
    assertArrayEquals(new int[] {4, 1, 2, 0}, ints("GameData.slotTeamSizes"));
    tap(Phone.FIRE, Phone.FIRE);
    // At 9 the empty slot 3 cannot join.
    tap(Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.UP);
    assertArrayEquals(new int[] {0, 1, 2, 9}, ints("GameData.slotTeams"));
    tap(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
  }

  @Test
  public void lockedListEntriesDoNotStart() throws Exception {
    int[] entries = {Phone.RIGHT, Phone.DOWN, Phone.LEFT};
    int[] lists = {7, 6, 8};
    for (int i = 0; i < entries.length; i++) {
      tap(Phone.FIRE, entries[i], Phone.FIRE);
      assertEquals(lists[i], screen());
      // One step back from entry 1 is the last entry, which nothing has unlocked.
      tap(Phone.LEFT, Phone.FIRE);
      assertEquals(10, Phone.state());
      assertEquals(lists[i], screen());
      tap(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
    }
    assertEquals(1, screen());
  }

  @Test
  public void nameEditorCharacterSetAndTrimmedSave() throws Exception {
    // A one-letter worm name under a longer team name, as saved earlier.
    String[] names = (String[]) Phone.get("gameData.teamNames");
    names[0] = "\u00caBCDE";
    names[1] = "\u00ca";
    tap(Phone.DOWN, Phone.FIRE, Phone.FIRE);
    assertEquals(10, screen());
    String[] rows = (String[]) Phone.get("menuScreen.entryNames");
    // Team name, column 5 (a space): up gives '0', down twice gives the last letter (223).
    tap(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP);
    assertEquals('0', rows[0].charAt(5));
    tap(Phone.DOWN, Phone.DOWN);
    assertEquals(223, rows[0].charAt(5));
    tap(Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
    assertEquals(5, screen());
    assertEquals("\u00caBCDE", names[0]);
    assertEquals("\u00ca", names[1]);
    tap(Phone.SOFT_LEFT);
  }

  @Test
  public void challengePartyPlayersStayTwoToFourAndStartNeedsAChallenge() throws Exception {
    tap(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertEquals(19, screen());
    assertEquals(1, Phone.getInt("GameData.challengesLeft"));
    assertEquals(3, Phone.getInt("GameData.partyPlayerMask"));
    tap(Phone.LEFT, Phone.FIRE);
    assertEquals(0, Phone.getInt("GameData.challengesLeft"));
    assertEquals("no challenge ticked", 19, screen());
    tap(Phone.UP, Phone.LEFT);
    assertEquals(3, Phone.getInt("GameData.partyPlayerMask"));
    tap(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals(15, Phone.getInt("GameData.partyPlayerMask"));
    tap(Phone.LEFT);
    assertEquals(7, Phone.getInt("GameData.partyPlayerMask"));
    tap(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
    assertEquals(1, screen());
  }
}
