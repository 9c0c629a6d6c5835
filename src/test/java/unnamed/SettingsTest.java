package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings in the record store. The headless phone keeps its record stores in memory for the
 * test JVM, so a new GameData (which runs loadSettings, as the game does at start) reads what the
 * running game saved.
 */
public class SettingsTest {
  private static final String STORE = "rpWoRmS2RMS_074";

  @BeforeClass
  public static void toMenu() throws Exception {
    Phone.toMenu();
  }

  /**
   * The string table the screens draw from is whole; a name edited in the options' name editor,
   * and the progress and weapon settings saved with it, come back at the next start.
   */
  @Test
  public void savedSettingsAreReadBackAtStart() throws Exception {
    for (Object text : (Object[]) Phone.get("GameData.stringTable")) {
      assertNotNull(text);
    }
    String name = (String) Phone.get("gameData.teamNames[0]");
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.FIRE);
    Phone.tap(Phone.FIRE);
    assertEquals(10, Phone.getInt("menuScreen.screenState"));
    Phone.tap(Phone.FIRE);
    Phone.tap(Phone.UP);
    // Progress and a weapon setting, as a won level and the layout editor leave them.
    Phone.set("GameData.tutorialUnlocks", 0x805);
    Phone.set("GameData.campaignUnlocks", 0x3);
    Phone.set("GameData.ladderUnlocks", 0x80001);
    ((byte[]) Phone.get("GameData.weaponSetup[5]"))[0] = 7;
    Phone.tap(Phone.SOFT_RIGHT);
    assertEquals(5, Phone.getInt("menuScreen.screenState"));

    Object data = newGameData(STORE);
    assertEquals((char) (name.charAt(0) + 1) + name.substring(1), Phone.get("gameData.teamNames[0]"));
    assertEquals(Phone.get("gameData.teamNames[0]"), ((String[]) data.getClass().getField("teamNames").get(data))[0]);
    assertEquals(0x805, Phone.getInt("GameData.tutorialUnlocks"));
    assertEquals(0x3, Phone.getInt("GameData.campaignUnlocks"));
    assertEquals(0x80001, Phone.getInt("GameData.ladderUnlocks"));
    assertEquals(7, ((byte[]) Phone.get("GameData.weaponSetup[5]"))[0]);
  }

  /**
   * A new store gets the 162 default records; a save rewrites only the records that changed; with
   * the cheat set every progress bit is on from the first start, when a new store is read back.
   */
  @Test
  public void newStoreSavesChangesOnlyAndCheatUnlocksAll() throws Exception {
    Object data = newGameData("T1-rules");
    String[] names = (String[]) data.getClass().getField("teamNames").get(data);
    RecordStore store = RecordStore.openRecordStore("T1-rules", false);
    assertEquals(162, store.getNumRecords());
    assertEquals(names[0].charAt(0) - 128, store.getRecord(1)[0]);
    assertEquals(1, store.getRecord(119)[0]);
    assertEquals(0, store.getRecord(120)[0]);
    int version = store.getVersion();
    store.closeRecordStore();

    // One letter of name 2 (records 17 to 24) changes: one record is rewritten.
    names[2] = (char) (names[2].charAt(0) + 1) + names[2].substring(1);
    data.getClass().getMethod("updateSettings").invoke(data);
    store = RecordStore.openRecordStore("T1-rules", false);
    assertEquals(names[2].charAt(0) - 128, store.getRecord(17)[0]);
    assertEquals(1, store.getVersion() - version);
    store.closeRecordStore();

    Phone.set("GameData.unlockAll", Boolean.TRUE);
    try {
      newGameData("T1-cheat");
    } finally {
      Phone.set("GameData.unlockAll", Boolean.FALSE);
    }
    assertEquals(0xfff, Phone.getInt("GameData.tutorialUnlocks"));
    assertEquals(0xfff, Phone.getInt("GameData.campaignUnlocks"));
    assertEquals(0xfffff, Phone.getInt("GameData.ladderUnlocks"));
  }

  /** A new GameData on the store, as MainGameCanvas.initGame makes one. */
  private static Object newGameData(String store) throws Exception {
    Object canvas = Phone.start();
    Class type = canvas.getClass().getClassLoader().loadClass("unnamed.GameData");
    return type.getConstructor(canvas.getClass(), String.class).newInstance(canvas, store);
  }
}
