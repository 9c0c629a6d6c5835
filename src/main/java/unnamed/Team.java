package unnamed;

import java.util.Vector;

/**
 * A team of worms (GameData.players): its worms, whose turn it is, the selected weapon and the
 * ammo, and the computer player's plan, which BattleScreen writes.
 */
public final class Team {
  public Vector units;
  public Unit activeUnit;
  public int activeUnitIndex;
  public byte selectedWeapon;
  public byte[] ammo = new byte[49];
  public int unitsLeft;
  public int aliveMask;
  public int totalHealth;
  public int side;
  public boolean isComputer;
  public String teamName;
  public boolean turnStarted;
  public boolean isDone;
  public boolean hasWalked;
  public int walkDirection;
  public int landingX;
  public Unit nearestEnemy;
  public int nearestDistance;
  public int plannedAngle;
  public int plannedPower;
  public int plannedTimer;

  /**
   * Builds unitCount worms named from the kind's row of session.teamNames, in the side's colour,
   * on free ground. Ammo comes from column 0 of the weapon table for every id that has a row.
   * BattleScreen.prepareMatch adds the worms to its object list and tags them.
   */
  public Team(MainGameCanvas owner, GameData session, LandscapeMap terrain, int kind, int side, int unitCount) {
    isComputer = kind >= 4;
    this.side = side;
    teamName = session.teamNames[kind * 5];
    units = new Vector();
    int health = 100 + 50 * GameData.healthLevel;
    for (int j = 0; j < unitCount; j++) {
      int[] spot = findSpot(session);
      units.addElement(new Unit(owner, session, session.teamNames[kind * 5 + 1 + j], side, spot[0], spot[1],
          health, (byte) 0));
    }
    unitsLeft = unitCount;
    aliveMask = (1 << unitCount) - 1;
    totalHealth = health * unitCount;
    // startTurn moves on to the next alive worm, so the first turn goes to worm 0.
    activeUnitIndex = unitCount - 1;
    activeUnit = (Unit) units.elementAt(activeUnitIndex);
    selectedWeapon = GameData.lastSelection;
    for (int id = 0; id < ammo.length; id++) {
      int row = GameData.weaponSetupRow(id);
      // weaponSetupRow gives 0 both for id 14 and for ids without a row.
      if (row != 0 || id == 14) {
        ammo[id] = GameData.weaponSetup[row][0];
      }
    }
  }

  /**
   * The first ground below a random even point: an empty cell with solid ground right below and
   * empty cells 24 px up, above the water line. The first 100 tries keep 80 px from the worms
   * already placed (as UnitHandler.isAreaClear does for type 0), the next 100 keep 40 px, the last
   * 100 any distance.
   */
  private int[] findSpot(GameData session) {
    int x = 0;
    for (int tries = 0; tries < 300; tries++) {
      x = session.randomInt(20, 748) & ~1;
      int y = session.randomInt(20, 364) & ~1;
      int col = (x >> 1) / 32;
      int bit = (x >> 1) - 32 * col;
      while (y <= 364 && (isSolid(y >> 1, col, bit) || !isSolid((y >> 1) + 1, col, bit))) {
        y += 2;
      }
      if (y > 364) {
        continue;
      }
      boolean clear = true;
      for (int k = 1; k < 12 && clear; k++) {
        clear = (y >> 1) - k >= 0 && !isSolid((y >> 1) - k, col, bit);
      }
      int spacing = tries < 100 ? 80 : (tries < 200 ? 40 : 0);
      if (clear && farFromWorms(x, y, spacing)) {
        return new int[] { x, y };
      }
    }
    // No spot found: the worm drops in from the top.
    return new int[] { x, 20 };
  }

  private static boolean isSolid(int row, int col, int bit) {
    return (LandscapeMap.occupancy[row][col] & (1 << bit)) != 0;
  }

  private boolean farFromWorms(int x, int y, int spacing) {
    Vector2 point = new Vector2(x << 12, y << 12);
    for (int i = 0; i <= GameData.teamCount; i++) {
      Vector others = i < GameData.teamCount ? GameData.players[i].units : units;
      for (int j = 0; j < others.size(); j++) {
        if (Vector2.distance(point, ((Unit) others.elementAt(j)).body.position) < spacing << 12) {
          return false;
        }
      }
    }
    return true;
  }

  /** Moves on to the next worm still in aliveMask, after the current one, wrapping round. */
  public final void startTurn() {
    int count = units.size();
    for (int step = 1; step <= count; step++) {
      int j = (activeUnitIndex + step) % count;
      if ((aliveMask & (1 << j)) != 0) {
        activeUnitIndex = j;
        activeUnit = (Unit) units.elementAt(j);
        return;
      }
    }
  }

  /** The selected weapon has done its work: one round of it is spent unless its ammo is infinite. */
  public final void finishAction() {
    if (ammo[selectedWeapon] > 0) {
      ammo[selectedWeapon]--;
    }
  }

  /** Ends the selected weapon without spending ammo: the selection goes back to the default. */
  public final void resetWeapon() {
    selectedWeapon = GameData.lastSelection;
  }

  /** Clears the worm's alive bit only; the vector keeps its indices and callers count unitsLeft. */
  public final void removeUnit(int index) {
    aliveMask &= ~(1 << index);
  }

  /** Recomputes aliveMask and totalHealth; a worm is gone by the same test as BattleScreen's sweep. */
  public final void refresh() {
    aliveMask = 0;
    totalHealth = 0;
    for (int j = 0; j < units.size(); j++) {
      Unit unit = (Unit) units.elementAt(j);
      if ((unit.flags & 0x800) != 0x800 && (unit.flags & 8) != 8 && unit.value > 0) {
        aliveMask |= 1 << j;
        totalHealth += unit.value;
      }
    }
  }

  /** True would let a team that already played this round play again; turns go plain round-robin. */
  public final boolean checkDone() {
    return false;
  }
}
