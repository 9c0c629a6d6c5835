package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The gmgwt edition with its link on, started from its own descriptor. */
public class GmgLinkEditionTest {
  /** The menu's sixth button hands the link to the phone's browser and ends the MIDlet. */
  @Test
  public void sixthButtonOpensTheLinkAndExits() throws Exception {
    Phone.descriptor("GameSelect: gmgwt", "GameLinkBrowser: TRUE",
        "GameUrl-en: http://localhost/worms-en");
    Phone.toMenu();
    assertNotNull(Phone.get("GameData.gmgIcon"));
    // The headless host tells of a platform request in a message.
    final List<String> messages = new ArrayList<String>();
    Message.addListener((level, title, text, error) -> messages.add(text));
    Phone.tap(Phone.LEFT);
    assertTrue("the MIDlet was not destroyed", Phone.pressToEnd(Phone.FIRE));
    assertTrue(Phone.waitFor(2000, () -> messages.toString().endsWith(": http://localhost/worms-en]")));
  }
}
