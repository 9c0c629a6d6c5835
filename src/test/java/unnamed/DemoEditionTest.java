package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleDriver.await;
import static unnamed.BattleDriver.keys;

import org.junit.Test;

/** The demo edition (GameSelect demo), started from its own descriptor. */
public class DemoEditionTest {
  /**
   * The menu with the demo's art refuses the locked entries; a match ends once two minutes of
   * the match clock have run, on the end splash, whose confirm ends the MIDlet.
   */
  @Test
  public void lockedEntriesAndTheEndSplashAfterTwoMinutes() throws Exception {
    Phone.descriptor("GameSelect: demo");
    Phone.toMenu();
    assertNotNull(Phone.get("GameData.mainMenuStipple"));
    assertNotNull(Phone.get("GameData.optionMenuStipple"));
    assertNotNull(Phone.get("GameData.demoSplash"));
    keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertEquals("the tutorial is refused", 2, Phone.getInt("menuScreen.screenState"));

    keys(Phone.LEFT, Phone.FIRE);
    BattleDriver.awaitBattle();
    Phone.press(Phone.LEFT);
    Phone.set("BattleScreen.matchTimeLeft", 1681);
    Phone.set("BattleScreen.turnTimeLeft", 1);
    await("the end splash", 15000, () -> Phone.state() == BattleDriver.MENU);
    assertEquals(127, Phone.getInt("menuScreen.screenState"));
    assertTrue("the MIDlet was not destroyed", Phone.pressToEnd(Phone.FIRE));
  }
}
