package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartPathTest {
  @Test
  public void soundChoiceLoadingSplashesAndMenu() throws Exception {
    Phone.start();
    assertEquals(16, Phone.state());
    Phone.toMenu();
    assertTrue(Phone.get("menuScreen") != null);
    assertEquals(Boolean.FALSE, Phone.get("GameData.soundEnabled"));
  }
}
