package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.BattleDriver.keys;

import org.junit.Test;

/** The gmgwo edition, started from its own descriptor. */
public class GmgSplashEditionTest {
  /** The menu's sixth button opens the edition's splash; confirm goes back to the menu. */
  @Test
  public void sixthButtonShowsTheSplash() throws Exception {
    Phone.descriptor("GameSelect: gmgwo");
    Phone.toMenu();
    assertNotNull(Phone.get("GameData.gmgSplash"));
    keys(Phone.LEFT);
    assertEquals(5, Phone.getInt("menuScreen.selectedIndex"));
    keys(Phone.FIRE);
    assertEquals(126, Phone.getInt("menuScreen.screenState"));
    keys(Phone.FIRE);
    assertEquals(1, Phone.getInt("menuScreen.screenState"));
  }
}
