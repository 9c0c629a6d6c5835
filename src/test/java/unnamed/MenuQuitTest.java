package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The quit prompt of the main menu; it ends the MIDlet, so it has a MIDlet of its own. */
public class MenuQuitTest {
  @Test
  public void quitPromptEndsTheMidlet() throws Exception {
    Phone.toMenu();
    final Object midlet = MIDletBridge.getMIDletAccess().midlet;
    Phone.tap(Phone.SOFT_LEFT);
    assertEquals(Boolean.TRUE, Phone.get("menuScreen.subMenuOpen"));
    // The cursor stays while the prompt is open; the left soft key closes and reopens it.
    Phone.tap(Phone.RIGHT);
    assertEquals(0, Phone.getInt("menuScreen.selectedIndex"));
    Phone.tap(Phone.SOFT_LEFT);
    assertEquals(Boolean.FALSE, Phone.get("menuScreen.subMenuOpen"));
    Phone.tap(Phone.SOFT_LEFT);
    // The release may reach the launcher that replaces the ended MIDlet, so this press is not awaited.
    Phone.press(Phone.FIRE);
    assertTrue("the MIDlet was not destroyed", Phone.waitFor(5000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return MIDletBridge.getMIDletAccess().midlet != midlet;
      }
    }));
  }
}
