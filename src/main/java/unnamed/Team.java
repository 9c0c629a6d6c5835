package unnamed;

import java.util.Vector;

/**
 * A team of worms (GameData.players). SKELETON: the API every caller points at; the battle helper
 * writes the bodies.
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
  public int teamIndex;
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

  public Team(MainGameCanvas owner, GameData session, LandscapeMap terrain, int kind, int side, int unitCount) {
  }

  public final void startTurn() {
  }

  public final void finishAction() {
  }

  public final void consumeAmmo() {
  }

  public final void removeUnit(int index) {
  }

  public final void refresh() {
  }

  public final boolean checkDone() {
    return false;
  }
}
