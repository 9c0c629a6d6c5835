package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions inside a turn, played in a versus match of two human teams (so no computer turn
 * interferes): walking, jumping, aiming, the weapon grid, fired weapons, utilities, explosions,
 * drowning and crates. Each test takes the active worm where the previous one left the turn, or
 * waits for the next turn when that one is over.
 */
public class BattleActionTest {
  private static final int STAR = 42;

  @BeforeClass
  public static void menu() throws Exception {
    Phone.toMenu();
  }

  @Test
  public void walkJumpAimAndChooseFromTheGrid() throws Exception {
    aiming();
    String w = worm();
    int x0 = x(w);
    hold(Phone.RIGHT, 400);
    int x1 = x(w);
    assertTrue("walked right " + x0 + " -> " + x1, x1 > x0);
    assertEquals(0, Phone.getInt(w + ".flags") & 1);
    hold(Phone.LEFT, 400);
    assertTrue("walked left", x(w) < x1);
    assertEquals(1, Phone.getInt(w + ".flags") & 1);
    settle(w);

    int y0 = y(w);
    Phone.tap(STAR);
    assertTrue("jumped", Phone.waitFor(1000, () -> y(w) < y0 - 8));
    settle(w);

    int angle = Phone.getInt("BattleScreen.aimAngle");
    hold(Phone.UP, 300);
    assertTrue("aimed up", Phone.getInt("BattleScreen.aimAngle") > angle);

    // Slot 5 holds nothing: confirming it closes the grid and keeps the weapon.
    byte weapon = team("selectedWeapon");
    openGridAt(5);
    Phone.tap(Phone.FIRE);
    assertEquals(2, turnState());
    assertEquals(weapon, team("selectedWeapon"));
    openGridAt(14);
    Phone.tap(Phone.FIRE);
    assertEquals(2, turnState());
    assertEquals(14, team("selectedWeapon"));
  }

  @Test
  public void bazookaCarvesTheGroundAndHurtsTheShooter() throws Exception {
    aiming();
    String w = worm();
    give(7, -1);
    Phone.set("BattleScreen.aimAngle", -90);
    int x = x(w);
    int y = y(w);
    int solid = solidCells(x - 24, y - 8, x + 24, y + 30);
    Phone.tap(Phone.FIRE);
    assertTrue("crater", Phone.waitFor(3000, () -> solidCells(x - 24, y - 8, x + 24, y + 30) < solid - 20));
    // The damage waits as a health change until the end of the turn shows and commits it.
    assertTrue("damage", Phone.waitFor(1000, () -> Phone.getInt(w + ".healthChange") < 0));
    assertEquals("infinite ammo is not spent", -1, ammo(7));
  }

  @Test
  public void grenadeFuseIsSetWithKey3() throws Exception {
    aiming();
    give(14, -1);
    // 3 s, then 4, 5, 1.
    for (int i = 0; i < 3; i++) {
      Phone.tap('3');
    }
    assertEquals(1000, Phone.getInt("BattleScreen.countdown"));
    Phone.tap(Phone.FIRE);
    assertTrue(Phone.waitFor(1000, () -> Phone.getInt("BattleScreen.focusActor.type") == 14));
    Object grenade = Phone.get("BattleScreen.focusActor");
    assertEquals(1000, field(grenade, "durationMs"));
    Thread.sleep(400);
    assertEquals("still ticking", 0, field(grenade, "flags") & 8);
    assertTrue("exploded", Phone.waitFor(1500, () -> (field(grenade, "flags") & 8) != 0));
  }

  @Test
  public void shotgunFiresTwiceThenTheTurnEnds() throws Exception {
    aiming();
    String w = worm();
    give(26, 1);
    Phone.set("BattleScreen.aimAngle", 90);
    Phone.tap(Phone.FIRE);
    assertTrue("first shot", Phone.waitFor(2500, () -> Phone.getInt("BattleScreen.shotCount") == 1
        && Phone.getInt("BattleScreen.focusActor.type") == 1));
    assertTrue("second aim", Phone.waitFor(10000, () -> turnState() == 9));
    assertEquals(1, ammo(26));
    // The camera is back on the shooter, out of free look.
    assertTrue("camera on the shooter", Phone.waitFor(500, () -> Phone.getInt("BattleScreen.cursorX") == x(w)
        && Phone.getInt("BattleScreen.cursorY") == y(w)));
    assertEquals(Boolean.FALSE, Phone.get("BattleScreen.freeLook"));
    Phone.tap(Phone.FIRE);
    assertTrue("second shot", Phone.waitFor(2500, () -> Phone.getInt("BattleScreen.shotCount") == 2));
    assertTrue("turn over", Phone.waitFor(10000, () -> turnState() == 15 || turnState() == 1));
    assertEquals("a finite weapon spends one round", 0, ammo(26));
  }

  @Test
  public void jetpackFliesOnFuelUntilFireStopsIt() throws Exception {
    aiming();
    String w = worm();
    give(0, 1);
    Phone.tap(Phone.FIRE);
    assertTrue(Phone.waitFor(1000, () -> turnState() == 8 && Phone.getInt(w + ".state") == 16));
    assertEquals(60, Phone.getInt(w + ".fuel"));
    int y0 = y(w);
    // A short burst, so the worm does not fall far enough to get hurt.
    hold(Phone.UP, 350);
    assertTrue("rose", y(w) < y0 - 5);
    assertTrue("burnt fuel", Phone.getInt(w + ".fuel") < 60);
    Phone.tap(Phone.FIRE);
    assertEquals(2, turnState());
    assertEquals(0, ammo(0));
    assertEquals("back to the default weapon", 7, team("selectedWeapon"));
    // Once a turn: even with another one in stock the grid refuses it and stays open.
    settle(w);
    assertEquals("unhurt", 0, Phone.getInt(w + ".healthChange"));
    give(0, 1);
    Phone.set(team() + ".selectedWeapon", (byte) 7);
    openGridAt(0);
    Phone.tap(Phone.FIRE);
    assertEquals(3, turnState());
    assertEquals(7, team("selectedWeapon"));
    openGridAt(7);
    Phone.tap(Phone.FIRE);
    assertEquals(2, turnState());
  }

  @Test
  public void teleportMovesTheWormToTheCursor() throws Exception {
    aiming();
    String w = worm();
    give(2, 1);
    Phone.tap(Phone.SOFT_LEFT);
    Phone.set("BattleScreen.selectedSlot", (byte) 2);
    Phone.tap(Phone.FIRE);
    assertEquals(14, turnState());
    assertEquals(10, Phone.getInt("BattleScreen.focusActor.type"));
    // Into the ground below the worm: refused.
    hold(Phone.DOWN, 300);
    int gx = x("BattleScreen.focusActor");
    int gy = y("BattleScreen.focusActor");
    assertTrue("cursor in the ground", solidCells(gx, gy, gx, gy) > 0);
    Phone.tap(Phone.FIRE);
    assertEquals(14, turnState());
    assertEquals(0, Phone.getInt(w + ".state"));
    hold(Phone.UP, 600);
    hold(Phone.RIGHT, 300);
    int tx = x("BattleScreen.focusActor");
    int ty = y("BattleScreen.focusActor");
    assertTrue("cursor moved", ty < y(w) - 8 && tx > x(w) + 8);
    assertEquals("cursor on empty cells", 0, solidCells(tx, ty, tx, ty));
    Phone.tap(Phone.FIRE);
    assertTrue("arrived", Phone.waitFor(3000, () -> x(w) == tx && Phone.getInt(w + ".state") == 13));
    assertTrue("turn over", Phone.waitFor(5000, () -> turnState() == 15 || turnState() == 1));
    assertEquals(0, ammo(2));
  }

  @Test
  public void ninjaRopeHookPullsTheWorm() throws Exception {
    aiming();
    String w = worm();
    give(4, 1);
    int angle = ropeAngle(w);
    if (angle < 0) {
      Phone.tap((Phone.getInt(w + ".flags") & 1) == 1 ? Phone.RIGHT : Phone.LEFT);
      settle(w);
      angle = ropeAngle(w);
    }
    assertTrue("terrain in reach of the rope", angle >= 0);
    Phone.set("BattleScreen.aimAngle", angle);
    int x0 = x(w);
    int y0 = y(w);
    Phone.tap(Phone.FIRE);
    assertEquals(35, turnState());
    Object hook = last(32);
    assertTrue("hooked", Phone.waitFor(1500, () -> field(hook, "state") >= 1));
    assertTrue("swung", Phone.waitFor(1500, () -> turnState() != 35));
    assertTrue("pulled " + x0 + "," + y0 + " -> " + x(w) + "," + y(w),
        Math.abs(x(w) - x0) + Math.abs(y(w) - y0) > 10);
    assertTrue("turn over", Phone.waitFor(5000, () -> turnState() == 15 || turnState() == 1));
    assertEquals(0, ammo(4));
  }

  @Test
  public void wormDrownsBelowTheWaterLine() throws Exception {
    aiming();
    int other = 1 - Phone.getInt("BattleScreen.activeIndex");
    Object worm = alive(other)[0];
    String team = "GameData.players[" + other + "]";
    int worms = Phone.getInt(team + ".unitsLeft");
    int total = sideTotal(other);
    int health = field(worm, "value");
    int water = Phone.getInt("LandscapeMap.groundY");
    // An open column from 40 px above the water down to it.
    int x = 10;
    while (solidCells(x - 10, water - 40, x + 10, water - 1) > 0) {
      x += 2;
    }
    set(get(worm, "body.position"), "posX", x << 12);
    set(get(worm, "body.position"), "posY", (water - 30) << 12);
    assertTrue("drowned", Phone.waitFor(3000, () -> field(worm, "state") == 5));
    assertEquals(0, field(worm, "value"));
    assertEquals(total - health, sideTotal(other));
    assertTrue("left its team", Phone.waitFor(1000, () -> Phone.getInt(team + ".unitsLeft") == worms - 1));
    assertEquals(2, turnState());
  }

  @Test
  public void crateDropsLandsAndIsCollected() throws Exception {
    aiming();
    String w = worm();
    int water = Phone.getInt("LandscapeMap.groundY");
    Object crate = null;
    // A crate that falls on a worm on its way down is taken by that worm: drop another.
    for (int tries = 0; crate == null && tries < 3; tries++) {
      Object dropped = drop();
      assertTrue("landed or taken", Phone.waitFor(5000, () -> (field(dropped, "flags") & 8) == 8
          || (field(dropped, "flags") & 2) == 2 && field(dropped, "subtype") == 3));
      crate = (field(dropped, "flags") & 8) == 8 ? null : dropped;
    }
    assertTrue(((Integer) get(crate, "body.position.posY") >> 12) < water);

    int type = field(crate, "type");
    int id = field(crate, "hitCount");
    byte[] ammo = (byte[]) Phone.get(team() + ".ammo");
    ammo[id] = 0;
    Phone.set(w + ".value", 50);
    set(get(crate, "body.position"), "posX", Phone.getInt(w + ".body.position.posX"));
    set(get(crate, "body.position"), "posY", Phone.getInt(w + ".body.position.posY"));
    Object landed = crate;
    assertTrue("collected", Phone.waitFor(2000, () -> (field(landed, "flags") & 8) == 8));
    if (type == 8) {
      assertEquals(75, Phone.getInt(w + ".value"));
    } else {
      assertEquals(1, ammo[id]);
    }
  }

  /** Rules of pickUpItem: a weapon count stops at 99 and stays infinite; health grows 25 up to 200. */
  @Test
  public void crateContentsAreCapped() throws Exception {
    aiming();
    String w = worm();
    byte[] ammo = (byte[]) Phone.get(team() + ".ammo");
    ammo[20] = 99;
    ammo[7] = -1;
    Phone.set(w + ".value", 100);
    Object[] crates = {dropOn(w, 6, 20), dropOn(w, 6, 7), dropOn(w, 8, 0)};
    assertTrue(Phone.waitFor(2000, () -> collected(crates)));
    assertEquals(99, ammo[20]);
    assertEquals(-1, ammo[7]);
    assertEquals(125, Phone.getInt(w + ".value"));
    Phone.set(w + ".value", 190);
    Object health = dropOn(w, 8, 0);
    assertTrue(Phone.waitFor(2000, () -> collected(health)));
    assertEquals(200, Phone.getInt(w + ".value"));
  }

  /** Rule of applyKnockback: the nearer a worm is to the blast, the more health it loses. */
  @Test
  public void blastDamageFallsOffWithDistance() throws Exception {
    aiming();
    Object[] worms = alive(1 - Phone.getInt("BattleScreen.activeIndex"));
    Object near = worms[0];
    Object far = worms[1];
    // A mine in open sky, far from the shooter, with one worm 4 px and one 34 px from its blast.
    int bx = x(worm()) > 384 ? 150 : 600;
    int by = 40;
    Object nearAt = get(near, "body.position");
    Object farAt = get(far, "body.position");
    int[] before = {field(nearAt, "posX"), field(nearAt, "posY"), field(farAt, "posX"), field(farAt, "posY")};
    set(nearAt, "posX", (bx + 4) << 12);
    set(farAt, "posX", (bx + 34) << 12);
    set(nearAt, "posY", by << 12);
    set(farAt, "posY", by << 12);
    Object mine = unit(12, bx - 2, by, 0);
    set(mine, "state", 2);
    add(mine);
    assertTrue("both hurt", Phone.waitFor(1000, () -> field(near, "healthChange") < 0 && field(far, "healthChange") < 0));
    int nearLoss = field(near, "healthChange");
    int farLoss = field(far, "healthChange");
    // Both worms go back as they were, so the rest of the match does not show this damage.
    for (Object worm : new Object[] {near, far}) {
      set(worm, "healthChange", 0);
      set(get(worm, "body.velocity"), "posX", 0);
      set(get(worm, "body.velocity"), "posY", 0);
    }
    set(nearAt, "posX", before[0]);
    set(nearAt, "posY", before[1]);
    set(farAt, "posX", before[2]);
    set(farAt, "posY", before[3]);
    assertTrue(nearLoss + " nearer than " + farLoss, nearLoss < farLoss);
  }

  /**
   * Rule of the mine's bounce and moveWithTileCollision's floor: a mine nudged along the ground
   * comes to rest, so the world is finished again and the turn can pass on.
   */
  @Test
  public void nudgedMineComesToRest() throws Exception {
    aiming();
    // Open ground more than 80 px from every worm, so that no worm arms the mine.
    java.util.List<Object> worms = new java.util.ArrayList<Object>(java.util.Arrays.asList(alive(0)));
    worms.addAll(java.util.Arrays.asList(alive(1)));
    int water = Phone.getInt("LandscapeMap.groundY");
    int x = 0;
    int y = -1;
    for (int cx = 20; y < 0 && cx < 748; cx += 4) {
      boolean clear = true;
      for (Object worm : worms) {
        clear &= Math.abs(((Integer) get(worm, "body.position.posX") >> 12) - cx) > 80;
      }
      int top = 0;
      while (clear && top < water && solidCells(cx - 6, top, cx + 6, top) == 0) {
        top++;
      }
      if (clear && top > 40 && top < water && solidCells(cx, top, cx, top) > 0) {
        x = cx;
        y = top - 14;
      }
    }
    assertTrue("open ground away from the worms", y > 0);
    Object mine = unit(12, x, y, 0);
    add(mine);
    Object velocity = get(mine, "body.velocity");
    // It falls 14 px onto the ground and lies there, still along x.
    Thread.sleep(1500);
    assertTrue("the mine lies still", Phone.waitFor(1000, () -> finished() && field(velocity, "posX") == 0));
    set(velocity, "posX", 197);
    assertTrue("the mine comes to rest", Phone.waitFor(4000, () -> finished()
        && field(velocity, "posX") == 0));
    assertEquals("never armed", 0, field(mine, "state"));
  }

  /**
   * Rules of UnitHandler.updateObjects and findObjectByType: a unit late in the list moves by the
   * whole frame time, cut into steps, as the first does; a look-up of a type that no unit has finds none.
   */
  @Test
  public void everyUnitMovesByTheWholeFrameAndLookUpsKeepToTheirType() throws Exception {
    aiming();
    int x = x(worm()) > 384 ? 150 : 600;
    assertEquals("open sky", 0, solidCells(x - 8, 0, x + 24, 20));
    // A mine added last; with the game standing still, it goes without gravity or wind, 64 px/s
    // to the right.
    Object mine = unit(12, x, 10, 0);
    add(mine);
    Phone.set("MainGameCanvas.paused", true);
    Thread.sleep(100);
    set(mine, "flags", field(mine, "flags") | 0x60);
    set(get(mine, "body.velocity"), "posX", 64 << 12);
    set(get(mine, "body.velocity"), "posY", 0);
    int x0 = field(get(mine, "body.position"), "posX");
    // A 0.2 s frame, longer than the 0.1 s step: three steps of 4 px.
    Phone.call("battleScreen.actors", "updateObjects", new int[] {819});
    int moved = field(get(mine, "body.position"), "posX") - x0 >> 12;
    assertNull("no blowtorch in the world", Phone.call("battleScreen.actors", "findObjectByType", new int[] {33}));
    set(mine, "flags", field(mine, "flags") | 8);
    Phone.set("MainGameCanvas.paused", false);
    assertTrue("moved " + moved + " px", moved >= 11 && moved <= 13);
  }

  /** UnitHandler.allObjectsFinished: no busy unit is left in the world. */
  private static boolean finished() throws Exception {
    return (Boolean) Phone.call("battleScreen.actors", "allObjectsFinished", new int[0]);
  }

  /** The worms of a team that are still in play. */
  private static Object[] alive(int team) throws Exception {
    java.util.List<Object> worms = new java.util.ArrayList<Object>();
    Object[] items = (Object[]) Phone.get("battleScreen.actors.objects.items");
    for (int i = 0; i < Phone.getInt("battleScreen.actors.objects.count"); i++) {
      if (field(items[i], "type") == 0 && field(items[i], "playerIndex") == team
          && field(items[i], "value") > 0 && (field(items[i], "flags") & 0x800) == 0) {
        worms.add(items[i]);
      }
    }
    return worms.toArray();
  }

  private static int ropeAngle(String w) throws Exception {
    int sign = (Phone.getInt(w + ".flags") & 1) == 1 ? -1 : 1;
    for (int angle = 0; angle <= 90; angle += 5) {
      double dx = sign * Math.cos(Math.toRadians(angle));
      double dy = -Math.sin(Math.toRadians(angle));
      for (int d = 8; d < 180; d += 2) {
        int px = x(w) + (int) (dx * d);
        int py = y(w) - 12 + (int) (dy * d);
        if (solidCells(px, py, px, py) > 0) {
          return angle;
        }
      }
    }
    return -1;
  }

  private static int sideTotal(int team) throws Exception {
    int side = Phone.getInt("GameData.players[" + team + "].side");
    for (int[] row : (int[][]) Phone.get("battleScreen.teamScores")) {
      if (row[1] == side) {
        return row[0];
      }
    }
    return 0;
  }

  private static Object last(int type) throws Exception {
    Object[] items = (Object[]) Phone.get("battleScreen.actors.objects.items");
    for (int i = Phone.getInt("battleScreen.actors.objects.count") - 1; i >= 0; i--) {
      if (field(items[i], "type") == type) {
        return items[i];
      }
    }
    throw new AssertionError("no unit of type " + type);
  }

  /**
   * Lets the 3 s wait after a shot reach its tenth tick, where a crate drops half the time, until
   * one drops; returns the crate.
   */
  private static Object drop() throws Exception {
    int crates = count(6) + count(7) + count(8);
    for (int i = 0; i < 40 && count(6) + count(7) + count(8) == crates; i++) {
      Phone.set("BattleScreen.idleTicks", 9);
      Phone.set("BattleScreen.animating", true);
      Thread.sleep(150);
    }
    Object[] items = (Object[]) Phone.get("battleScreen.actors.objects.items");
    for (int i = Phone.getInt("battleScreen.actors.objects.count") - 1; i >= 0; i--) {
      if (field(items[i], "type") >= 6 && field(items[i], "type") <= 8) {
        return items[i];
      }
    }
    throw new AssertionError("no crate");
  }

  private static int count(int type) throws Exception {
    Object[] items = (Object[]) Phone.get("battleScreen.actors.objects.items");
    int n = 0;
    for (int i = 0; i < Phone.getInt("battleScreen.actors.objects.count"); i++) {
      n += field(items[i], "type") == type ? 1 : 0;
    }
    return n;
  }

  private static Object dropOn(String w, int type, int id) throws Exception {
    Object crate = unit(type, x(w), y(w), id);
    add(crate);
    return crate;
  }

  private static boolean collected(Object... crates) throws Exception {
    for (Object crate : crates) {
      if ((field(crate, "flags") & 8) == 0) {
        return false;
      }
    }
    return true;
  }

  /** A new game Unit through its (canvas, data, type, x, y, value, id) constructor. */
  private static Object unit(int type, int x, int y, int id) throws Exception {
    Object canvas = Phone.start();
    Object data = Phone.get("gameData");
    Class unit = canvas.getClass().getClassLoader().loadClass("unnamed.Unit");
    Constructor c = unit.getConstructor(canvas.getClass(), data.getClass(), int.class, int.class,
        int.class, int.class, byte.class);
    return c.newInstance(canvas, data, type, x, y, 0, (byte) id);
  }

  /** Adds a unit to the world between two frames: the game stands still while it is added. */
  private static void add(Object unit) throws Exception {
    Object actors = Phone.get("battleScreen.actors");
    Phone.set("MainGameCanvas.paused", true);
    Thread.sleep(100);
    actors.getClass().getMethod("addObject", unit.getClass()).invoke(actors, unit);
    Phone.set("MainGameCanvas.paused", false);
  }

  private static Object get(Object o, String path) throws Exception {
    for (String name : path.split("\\.")) {
      o = Phone.findField(o.getClass(), name).get(o);
    }
    return o;
  }

  private static void set(Object o, String name, int value) throws Exception {
    Phone.findField(o.getClass(), name).setInt(o, value);
  }

  private static int field(Object o, String name) throws Exception {
    return Phone.findField(o.getClass(), name).getInt(o);
  }

  // ---- match and turn ----

  /**
   * Starts a versus match as the menu's quick game does (MenuScreen state 2, option 0), but with
   * both teams human, three worms each, the island terrain and a fixed random seed.
   */
  private static void startMatch() throws Exception {
    Phone.set("gameData.random", new Random(5));
    BattleDriver.versus(new int[] {0, 1}, new int[] {0, 1}, new int[] {3, 3}, true, 3);
  }

  /**
   * Returns once a human worm is aiming (turn state 2) on the ground with the turn clock full:
   * the turn left by the previous test if nothing was fired in it, otherwise the next one.
   */
  private static void aiming() throws Exception {
    if (Phone.state() != 13 || over()) {
      startMatch();
    }
    if (turnState() == 2 && Phone.getInt("BattleScreen.shotCount") == 0) {
      Phone.set("BattleScreen.turnTimeLeft", 45);
    } else {
      if (turnState() == 2 || turnState() == 9) {
        // The clock runs out at once and ends the turn.
        Phone.set("BattleScreen.turnTimeLeft", 1);
      }
      assertTrue("next turn", Phone.waitFor(30000, () -> turnState() == 16 || over()));
      if (over()) {
        startMatch();
        assertTrue("first turn", Phone.waitFor(30000, () -> turnState() == 16));
      }
      // The first key of a turn only shows the turn; key 0 does nothing else.
      Phone.press('0');
      assertTrue(Phone.waitFor(1000, () -> turnState() == 2));
    }
    Phone.set("BattleScreen.aimAngle", 0);
    settle(worm());
  }

  private static boolean over() throws Exception {
    return turnState() == 10 || turnState() == 11;
  }

  private static void settle(String w) throws Exception {
    assertTrue("worm on the ground", Phone.waitFor(5000,
        () -> (Phone.getInt(w + ".flags") & 2) == 2 && Phone.getInt(w + ".state") == 0));
  }

  private static int turnState() throws Exception {
    return Phone.getInt("battleScreen.turnState");
  }

  private static String team() throws Exception {
    return "GameData.players[" + Phone.getInt("BattleScreen.activeIndex") + "]";
  }

  private static byte team(String field) throws Exception {
    return ((Number) Phone.get(team() + "." + field)).byteValue();
  }

  /** The active worm, fixed at the time of the call. */
  private static String worm() throws Exception {
    return team() + ".activeUnit";
  }

  private static int x(String unit) throws Exception {
    return Phone.getInt(unit + ".body.position.posX") >> 12;
  }

  private static int y(String unit) throws Exception {
    return Phone.getInt(unit + ".body.position.posY") >> 12;
  }

  private static int ammo(int weapon) throws Exception {
    return ((byte[]) Phone.get(team() + ".ammo"))[weapon];
  }

  /** Gives the active team a weapon without the grid. */
  private static void give(int weapon, int rounds) throws Exception {
    ((byte[]) Phone.get(team() + ".ammo"))[weapon] = (byte) rounds;
    Phone.set(team() + ".selectedWeapon", (byte) weapon);
  }

  /** Opens the weapon grid with the left soft key if needed and moves its highlight to a slot by keys. */
  private static void openGridAt(int slot) throws Exception {
    if (turnState() != 3) {
      Phone.tap(Phone.SOFT_LEFT);
    }
    assertEquals(3, turnState());
    // Down adds 7 and right adds 1, both wrapping over the 49 slots; up and left go back.
    int ahead = (slot - Phone.getInt("BattleScreen.selectedSlot") + 49) % 49;
    int back = 49 - ahead;
    boolean forward = ahead / 7 + ahead % 7 <= back / 7 + back % 7;
    int steps = forward ? ahead : back;
    for (int i = 0; i < steps / 7; i++) {
      Phone.tap(forward ? Phone.DOWN : Phone.UP);
    }
    for (int i = 0; i < steps % 7; i++) {
      Phone.tap(forward ? Phone.RIGHT : Phone.LEFT);
    }
    assertEquals(slot, Phone.getInt("BattleScreen.selectedSlot"));
  }

  private static void hold(int key, long millis) throws Exception {
    Phone.display().keyPressed(key);
    Thread.sleep(millis);
    Phone.display().keyReleased(key);
    Thread.sleep(120);
  }

  /** Solid landscape cells (2x2 px each) in a box of world pixels. */
  private static int solidCells(int x0, int y0, int x1, int y1) throws Exception {
    int[][] occupancy = (int[][]) Phone.get("LandscapeMap.occupancy");
    int n = 0;
    for (int row = Math.max(0, y0 >> 1); row <= Math.min(191, y1 >> 1); row++) {
      for (int col = Math.max(0, x0 >> 1); col <= Math.min(383, x1 >> 1); col++) {
        n += occupancy[row][col >> 5] >>> (col & 31) & 1;
      }
    }
    return n;
  }
}
