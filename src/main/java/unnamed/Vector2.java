/*
 * Two-component vector of 20.12 fixed-point values, with length, distance and angle helpers built
 * on FixedMath.
 */
package unnamed;

public final class Vector2 {
  public int posX;
  public int posY;
  private static final int PI_FIXED = FixedMath.parseFixed("3.14159265");
  private static final int RAD_TO_DEG_FIXED = FixedMath.parseFixed("57.29577951");

  public Vector2() {
    posX = 0;
    posY = 0;
  }

  public Vector2(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public final void set(Vector2 other) {
    posX = other.posX;
    posY = other.posY;
  }

  public final int length() {
    return FixedMath.sqrt(
      FixedMath.add(FixedMath.mul(posX, posX),
      FixedMath.mul(posY, posY)));
  }

  public static final int distance(Vector2 from, Vector2 to) {
    int squared;
    // A negative sum of squares returns 0 rather than a root.
    if((squared = FixedMath.mul(to.posX - from.posX, to.posX - from.posX)
        + FixedMath.mul(to.posY - from.posY, to.posY - from.posY)) < 0)
      return 0;
    return FixedMath.sqrt(squared);
  }

  public final int angleTo(Vector2 other) {
    // The angle comes from acos of the normalised dot product, scaled by 737280 / PI_FIXED and
    // shifted to a whole number. A zero-length vector makes div return 0 and acos give 6434, so
    // the result is 90.
    return FixedMath.mul(737280,
      FixedMath.div(
        FixedMath.acos(
          FixedMath.div(FixedMath.mul(posX, other.posX)
          + FixedMath.mul(posY, other.posY),
         FixedMath.mul(
           FixedMath.sqrt(FixedMath.mul(posX, posX)
             + FixedMath.mul(posY, posY)),
           FixedMath.sqrt(FixedMath.mul(other.posX, other.posX)
             + FixedMath.mul(other.posY, other.posY))))),
      PI_FIXED)) >> 12;
  }

  public final int directionTo(Vector2 other) {
    int degrees = FixedMath.mul(-FixedMath.atan(
      FixedMath.div(other.posY - posY,
      other.posX - this.posX)), RAD_TO_DEG_FIXED);
    // Adds 737280 or 1474560 by the quadrant of other relative to this; equal x gives a zero slope
    // and lands in the last case, 1474560.
    if(other.posY < posY && other.posX > this.posX)
      return degrees;
    if((other.posY < posY && other.posX < this.posX)
        || (other.posY >= posY && other.posX < this.posX))
      return degrees + 737280;
    return degrees + 1474560;
  }
}
