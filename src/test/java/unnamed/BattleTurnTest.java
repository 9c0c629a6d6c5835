package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleDriver.active;
import static unnamed.BattleDriver.await;
import static unnamed.BattleDriver.battle;
import static unnamed.BattleDriver.field;
import static unnamed.BattleDriver.keys;
import static unnamed.BattleDriver.quit;
import static unnamed.BattleDriver.set;
import static unnamed.BattleDriver.team;
import static unnamed.BattleDriver.turn;
import static unnamed.BattleDriver.versus;
import static unnamed.BattleDriver.worms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Turns within a match: the turn clock ends a player's turn, the computer plays its own, and the
 * turn goes round the teams by sides until one side is left. A separate class from
 * BattleFlowTest only to keep each class's run short.
 */
public class BattleTurnTest {
  @BeforeClass
  public static void menu() throws Exception {
    Phone.toMenu();
  }

  @Test
  public void turnClockEndsTheTurnAndTheComputerPlaysItsOwn() throws Exception {
    // The shortest turn time, 15 seconds; two worms a side so that one shot ends nothing.
    versus(new int[] {0, 8}, new int[] {0, 1}, new int[] {2, 2}, false, 0);
    assertEquals(0, active());
    Phone.press(Phone.LEFT);
    assertEquals("the first key starts the turn", 2, turn());
    await("the turn clock runs out", 17000, () -> Phone.getInt("BattleScreen.turnTimeLeft") == 0);
    await("the computer's turn", 3000, () -> active() == 1);
    assertEquals(15, Phone.getInt("BattleScreen.turnTimeLeft"));

    Set<Integer> seen = new HashSet<Integer>();
    long end = System.currentTimeMillis() + 40000;
    while (active() == 1 && System.currentTimeMillis() < end) {
      seen.add(turn());
      Thread.sleep(15);
    }
    assertTrue("the computer shot or walked " + seen,
        seen.contains(31) || seen.contains(20) || seen.contains(21));
    await("back to the player", 3000, () -> active() == 0 && turn() == 16);
    quit();

    // A computer team that starts the match hands the turn on after its first.
    versus(new int[] {8, 0}, new int[] {0, 1}, new int[] {2, 2}, false, 0);
    assertEquals(0, active());
    await("the player's turn after the computer's first", 40000, () -> active() == 1 && turn() == 16);
    quit();
  }

  @Test
  public void turnsGoRoundTheSidesAndTheLastSideStandingWins() throws Exception {
    // Sides 0, 1, 1, 0, as the custom match's setup orders four teams of two colours. Paused, the
    // turn rules are run by hand.
    versus(new int[] {0, 1, 2, 3}, new int[] {0, 1, 1, 0}, new int[] {3, 1, 1, 1}, false, 0);
    keys(Phone.SOFT_RIGHT);
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < 7; i++) {
      if (i == 5) {
        set(worms(0).elementAt(1), "value", 0);
      }
      battle("beginNextTurn");
      order.add(active());
      if (i == 5) {
        assertEquals("team 0's next living worm", 2, field(team(0), "activeUnitIndex"));
      }
    }
    assertEquals("the sides alternate and every team plays", Arrays.asList(1, 3, 2, 3, 1, 0, 2), order);

    assertFalse("two sides left", (Boolean) battle("checkRoundEnd"));
    set(worms(1).elementAt(0), "value", 0);
    set(worms(2).elementAt(0), "value", 0);
    assertFalse((Boolean) battle("checkRoundEnd"));
    assertEquals("the active worm's death ends the turn first", 15, turn());
    assertTrue("only allies left", (Boolean) battle("checkRoundEnd"));
    assertEquals(2, Phone.getInt("battleScreen.endMode"));

    for (int i : new int[] {0, 3}) {
      for (Object worm : worms(i)) {
        set(worm, "value", 0);
      }
    }
    battle("beginNextTurn");
    assertEquals(10, turn());
    assertEquals("nobody left", 1, Phone.getInt("battleScreen.endMode"));
    quit();
  }
}
