package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Test helper for the match flow tests: starts matches, reads the teams and worms of
 * GameData.players, and plays the phone keys a player uses around a match.
 */
final class BattleDriver {
  static final int MENU = 10;
  static final int BATTLE = 13;

  private BattleDriver() {
  }

  static void keys(int... codes) throws Exception {
    for (int code : codes) {
      Phone.tap(code);
    }
  }

  /** Left soft steps back through the menu screens to the main list (screen 0 or 1). */
  static void mainMenu() throws Exception {
    assertEquals(MENU, Phone.state());
    for (int i = 0; i < 5 && Phone.getInt("MenuScreen.screenState") > 1; i++) {
      keys(Phone.SOFT_LEFT);
    }
    assertTrue(Phone.getInt("MenuScreen.screenState") <= 1);
  }

  static void await(String what, long millis, Phone.Condition condition) throws Exception {
    assertTrue(what + " (canvas " + Phone.state() + ", turn " + turn() + ")",
        Phone.waitFor(millis, condition));
  }

  /**
   * Waits for the battle after the menu has handed over (canvas state 11), and its first turn: 16
   * for a player, 17 and on for the computer.
   */
  static void awaitBattle() throws Exception {
    await("the match loads", 15000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.state() == BATTLE && turn() >= 16;
      }
    });
  }

  /**
   * Starts a versus match by setting the menu's fields as MenuScreen's quick match does, with the
   * given slot kinds (0..3 human, 4..8 computer), sides and worm counts, terrain type and turn time
   * level (0 the shortest).
   */
  static void versus(int[] kinds, int[] sides, int[] worms, boolean openTerrain, int turnLevel)
      throws Exception {
    Phone.set("GameData.campaignMode", false);
    Phone.set("GameData.tutorialMode", false);
    Phone.set("GameData.ladderMode", false);
    Phone.set("GameData.partyMode", false);
    Phone.set("GameData.chosenLevelType", -1);
    Phone.set("GameData.terrainTypeA", openTerrain);
    Phone.call("gameData", "resetPlayers", new int[0]);
    for (int i = 0; i < kinds.length; i++) {
      ((int[]) Phone.get("GameData.slotTeams"))[i] = kinds[i];
      ((int[]) Phone.get("GameData.slotSides"))[i] = sides[i];
      ((int[]) Phone.get("GameData.slotTeamSizes"))[i] = worms[i];
    }
    Phone.set("GameData.turnTimeLevel", (byte) turnLevel);
    Phone.set("state", (byte) 11);
    awaitBattle();
  }

  /** Right soft pauses, left soft asks to quit, right soft confirms: back at the menu. */
  static void quit() throws Exception {
    if (!(Boolean) Phone.get("MainGameCanvas.paused")) {
      keys(Phone.SOFT_RIGHT);
    }
    keys(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
    assertEquals(MENU, Phone.state());
  }

  static int turn() throws Exception {
    return Phone.get("battleScreen") == null ? -1 : Phone.getInt("battleScreen.turnState");
  }

  static int active() throws Exception {
    return Phone.getInt("BattleScreen.activeIndex");
  }

  static int teams() throws Exception {
    return Phone.getInt("GameData.teamCount");
  }

  static Object team(int i) throws Exception {
    return Phone.get("GameData.players[" + i + "]");
  }

  static Vector worms(int team) throws Exception {
    return (Vector) field(team(team), "units");
  }

  static int x(Object worm) throws Exception {
    return ((Integer) field(field(field(worm, "body"), "position"), "posX")) >> 12;
  }

  static int y(Object worm) throws Exception {
    return ((Integer) field(field(field(worm, "body"), "position"), "posY")) >> 12;
  }

  static boolean solid(int x, int y) throws Exception {
    int[][] cells = (int[][]) Phone.get("LandscapeMap.occupancy");
    int row = y >> 1;
    return row >= 0 && row < cells.length && x >= 0
        && (cells[row][(x >> 1) / 32] & (1 << ((x >> 1) % 32))) != 0;
  }

  /**
   * The landscape is built (some ground, some air) and every worm of every team stands on the
   * ground, in the air just above solid cells, above the water line.
   */
  static void assertPlaced(int... wormsPerTeam) throws Exception {
    assertEquals(100, Phone.getInt("LandscapeMap.stage"));
    int water = Phone.getInt("LandscapeMap.groundY");
    assertTrue("water line " + water, water > 0 && water < 384);
    int ground = 0;
    for (int x = 0; x < 768; x += 8) {
      for (int y = 0; y < water; y += 8) {
        ground += solid(x, y) ? 1 : 0;
      }
    }
    assertTrue("ground and air " + ground, ground > 100 && ground < 96 * 46);
    assertEquals(wormsPerTeam.length, teams());
    for (int i = 0; i < wormsPerTeam.length; i++) {
      assertEquals(wormsPerTeam[i], worms(i).size());
      for (Object worm : worms(i)) {
        int x = x(worm);
        int y = y(worm);
        assertTrue("worm of team " + i + " on the ground at " + x + "," + y,
            !solid(x, y) && solid(x, y + 2) && y < water);
      }
    }
  }

  /** Puts every worm of the team into the water, where it drowns. */
  static void drown(int team) throws Exception {
    final Vector worms = worms(team);
    final int water = Phone.getInt("LandscapeMap.groundY");
    await("team " + team + " drowns", 3000, new Phone.Condition() {
      public boolean holds() throws Exception {
        boolean drowned = true;
        for (Object worm : worms) {
          if ((Integer) field(worm, "value") > 0) {
            set(field(field(worm, "body"), "position"), "posY", (water + 4) << 12);
            drowned = false;
          }
        }
        return drowned;
      }
    });
  }

  static void setSlot(int i, int kind) throws Exception {
    ((int[]) Phone.get("GameData.slotTeams"))[i] = kind;
  }

  /** Calls a private BattleScreen method with no arguments. */
  static Object battle(String method) throws Exception {
    Object screen = Phone.get("battleScreen");
    Method m = screen.getClass().getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(screen);
  }

  static Object field(Object o, String name) throws Exception {
    return Phone.findField(o.getClass(), name).get(o);
  }

  static void set(Object o, String name, Object value) throws Exception {
    Phone.findField(o.getClass(), name).set(o, value);
  }
}
