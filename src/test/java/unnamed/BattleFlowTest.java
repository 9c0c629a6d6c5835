package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleDriver.BATTLE;
import static unnamed.BattleDriver.MENU;
import static unnamed.BattleDriver.active;
import static unnamed.BattleDriver.assertPlaced;
import static unnamed.BattleDriver.await;
import static unnamed.BattleDriver.awaitBattle;
import static unnamed.BattleDriver.drown;
import static unnamed.BattleDriver.field;
import static unnamed.BattleDriver.keys;
import static unnamed.BattleDriver.mainMenu;
import static unnamed.BattleDriver.quit;
import static unnamed.BattleDriver.team;
import static unnamed.BattleDriver.turn;
import static unnamed.BattleDriver.versus;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match flow as a player meets it: a match starts from each kind of menu entry with the
 * landscape built and the worms placed, pauses and quits, and ends on the result screen that leads
 * back to the menu, to a rematch, and saves campaign progress.
 */
public class BattleFlowTest {
  @BeforeClass
  public static void menu() throws Exception {
    Phone.toMenu();
  }

  @Test
  public void matchesStartFromQuickCustomCampaignAndChallenge() throws Exception {
    mainMenu();
    // Quick match: the first entry of the first menu button, four worms against four of the
    // computer's.
    keys(Phone.FIRE, Phone.FIRE);
    awaitBattle();
    assertPlaced(4, 4);
    assertFalse((Boolean) field(team(0), "isComputer"));
    assertTrue((Boolean) field(team(1), "isComputer"));
    quit();

    // Custom match: the second slot's level raised to a computer player, one worm each.
    keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    for (int i = 0; i < 6; i++) {
      keys(Phone.DOWN);
    }
    keys(Phone.FIRE, Phone.LEFT, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
    awaitBattle();
    assertPlaced(1, 1);
    assertTrue((Boolean) field(team(1), "isComputer"));
    quit();

    // Campaign, level 1: its own landscape, three worms a side.
    keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
    while (Phone.getInt("GameData.campaignLevel") > 1) {
      keys(Phone.LEFT);
    }
    keys(Phone.FIRE);
    awaitBattle();
    assertPlaced(3, 3);
    assertTrue((Boolean) Phone.get("GameData.campaignMode"));
    quit();

    // Challenge party: the first challenge for the first of two players, one worm alone.
    keys(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    awaitBattle();
    assertPlaced(1);
    assertEquals(120, Phone.getInt("BattleScreen.turnTimeLeft"));
    quit();
  }

  @Test
  public void rightSoftPausesLeftSoftAsksToQuitRightSoftConfirms() throws Exception {
    mainMenu();
    keys(Phone.FIRE, Phone.FIRE);
    awaitBattle();
    Phone.press(Phone.LEFT);
    assertEquals(2, turn());
    keys(Phone.SOFT_RIGHT);
    assertTrue((Boolean) Phone.get("MainGameCanvas.paused"));
    int left = Phone.getInt("BattleScreen.turnTimeLeft");
    Thread.sleep(1200);
    assertEquals("the turn clock stops", left, Phone.getInt("BattleScreen.turnTimeLeft"));
    keys(Phone.SOFT_RIGHT);
    assertFalse("right soft resumes", (Boolean) Phone.get("MainGameCanvas.paused"));

    keys(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
    assertTrue("quit asked", (Boolean) Phone.get("MainGameCanvas.confirmQuit"));
    keys(Phone.SOFT_LEFT);
    assertFalse("left soft goes back to the pause", (Boolean) Phone.get("MainGameCanvas.confirmQuit"));
    assertTrue((Boolean) Phone.get("MainGameCanvas.paused"));
    assertEquals(BATTLE, Phone.state());
    keys(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
    assertEquals(MENU, Phone.state());
    assertFalse((Boolean) Phone.get("MainGameCanvas.paused"));
    assertEquals(1, Phone.getInt("MenuScreen.screenState"));
  }

  @Test
  public void versusEndsOnTheResultWithRematchOrMenu() throws Exception {
    versus(new int[] {0, 8}, new int[] {0, 1}, new int[] {1, 2}, false, 0);
    Phone.press(Phone.LEFT);
    drown(1);
    await("result screen", 8000, () -> turn() == 11);
    assertEquals(2, Phone.getInt("battleScreen.endMode"));
    assertEquals("the winner's team", 0, active());

    // Right soft: a rematch of the same teams on a new landscape.
    keys(Phone.SOFT_RIGHT);
    awaitBattle();
    assertPlaced(1, 2);
    assertTrue((Boolean) field(team(1), "isComputer"));

    Phone.press(Phone.LEFT);
    drown(0);
    await("result screen", 8000, () -> turn() == 11);
    assertEquals(1, active());
    keys(Phone.SOFT_LEFT);
    await("back to the menu", 3000, () -> Phone.state() == MENU);
  }

  @Test
  public void campaignLevelIsLostOrWonAndTheWinIsSaved() throws Exception {
    // Level 2 is locked until level 1 is won, in the game and in the record store. The store is
    // shared by every run, so it gets its old progress back at the end.
    int saved = Phone.getInt("GameData.campaignUnlocks");
    int levels = saved & ~2;
    Phone.set("GameData.campaignUnlocks", levels);
    Phone.call("gameData", "updateSettings", new int[0]);
    try {
      loseThenWinCampaignLevel1(levels);
    } finally {
      Phone.set("GameData.campaignUnlocks", saved);
      Phone.call("gameData", "updateSettings", new int[0]);
    }
  }

  private static void loseThenWinCampaignLevel1(int levels) throws Exception {
    campaignLevel1();
    drown(0);
    await("lost", 8000, () -> turn() == 11);
    assertEquals(3, Phone.getInt("battleScreen.endMode"));
    keys(Phone.SOFT_RIGHT);
    assertEquals(MENU, Phone.state());
    assertEquals(levels, Phone.getInt("GameData.campaignUnlocks"));

    campaignLevel1();
    drown(1);
    await("won", 8000, () -> turn() == 11);
    await("level 2 unlocked", 1000, () -> Phone.getInt("GameData.campaignUnlocks") == (levels | 2));
    keys(Phone.SOFT_RIGHT);
    assertEquals(MENU, Phone.state());
    Phone.set("GameData.campaignUnlocks", levels);
    Phone.call("gameData", "loadSettings", new int[0]);
    assertEquals("read back from the record store", levels | 2, Phone.getInt("GameData.campaignUnlocks"));
  }

  private static void campaignLevel1() throws Exception {
    mainMenu();
    keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
    while (Phone.getInt("GameData.campaignLevel") > 1) {
      keys(Phone.LEFT);
    }
    keys(Phone.FIRE);
    awaitBattle();
    Phone.press(Phone.LEFT);
  }
}
