package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The challenge party from the multiplayer menu through two players' rounds to the ranking. */
public class MenuPartyTest {
  static int screen() throws Exception {
    return Phone.getInt("menuScreen.screenState");
  }

  static void tap(int... keys) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      Phone.tap(keys[i]);
    }
  }

  /** Starts the round from the turn card; the player lets the turn time run out and goes on. */
  static void playRoundAndFail(int player) throws Exception {
    assertEquals(9, screen());
    tap(Phone.FIRE);
    assertEquals(Boolean.TRUE, Phone.get("GameData.partyMode"));
    assertEquals(player, Phone.getInt("GameData.slotTeams[0]"));
    assertEquals(player, Phone.getInt("GameData.slotSides[0]"));
    assertArrayEquals(new int[] {1, 0, 0, 0}, (int[]) Phone.get("GameData.slotTeamSizes"));
    assertTrue("no battle", Phone.waitFor(20000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.state() == 13 && Phone.getInt("battleScreen.turnState") == 16;
      }
    }));
    Phone.press(Phone.FIRE);
    // The 120 s turn, cut short.
    Phone.set("BattleScreen.turnTimeLeft", Integer.valueOf(0));
    assertTrue("no result", Phone.waitFor(10000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.getInt("battleScreen.turnState") == 11;
      }
    }));
    tap(Phone.SOFT_RIGHT);
    assertTrue(Phone.waitFor(2000, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.state() == 10;
      }
    }));
  }

  @Test
  public void challengePartyResultsTurnCardsAndRanking() throws Exception {
    Phone.toMenu();
    tap(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertEquals(19, screen());
    // Challenge 2 instead of 1, two players: the results table, then player 1's turn card.
    tap(Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT);
    assertEquals(2, Phone.getInt("GameData.challengesLeft"));
    tap(Phone.FIRE);
    assertEquals(20, screen());
    assertArrayEquals(new int[] {-1, -1}, (int[]) Phone.get("GameData.teamScores"));
    assertEquals(2, Phone.getInt("GameData.challengeNumber"));
    tap(Phone.FIRE);
    playRoundAndFail(0);
    assertEquals(20, screen());
    assertArrayEquals(new int[] {-2, -1}, (int[]) Phone.get("GameData.teamScores"));
    assertEquals(1, Phone.getInt("GameData.partyPlayer"));
    tap(Phone.FIRE);
    playRoundAndFail(1);
    // Both failed: no stars, the ranking shows a draw; confirming ends the party.
    assertEquals(21, screen());
    assertArrayEquals(new byte[] {0, 0}, (byte[]) Phone.get("GameData.teamWins"));
    tap(Phone.FIRE);
    assertEquals(3, screen());
    assertEquals(1, Phone.getInt("GameData.challengesLeft"));
  }
}
