package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quit prompt of the main menu; it ends the MIDlet, so it has a MIDlet of its own. */
public class MenuQuitTest {
  @Test
  public void quitPromptEndsTheMidlet() throws Exception {
    Phone.toMenu();
    Phone.tap(Phone.SOFT_LEFT);
    assertEquals(Boolean.TRUE, Phone.get("menuScreen.subMenuOpen"));
    // The cursor stays while the prompt is open; the left soft key closes and reopens it.
    Phone.tap(Phone.RIGHT);
    assertEquals(0, Phone.getInt("menuScreen.selectedIndex"));
    Phone.tap(Phone.SOFT_LEFT);
    assertEquals(Boolean.FALSE, Phone.get("menuScreen.subMenuOpen"));
    Phone.tap(Phone.SOFT_LEFT);
    assertTrue("the MIDlet was not destroyed", Phone.pressToEnd(Phone.FIRE));
  }
}
