package unnamed;

/**
 * Growable list of units, kept in insertion order.
 */
public final class ObjectList {
  private Unit[] items;
  private int increment;
  public int count;

  public ObjectList(int capacity, int increment) {
    items = new Unit[capacity];
    this.increment = increment;
  }

  public final void add(Unit unit) {
    if (count == items.length) {
      Unit[] grown = new Unit[items.length + increment];
      System.arraycopy(items, 0, grown, 0, count);
      items = grown;
    }
    items[count++] = unit;
  }

  public final Unit get(int index) {
    return items[index];
  }

  /** Removes the unit at index and shifts the rest down. */
  public final void removeAt(int index) {
    count--;
    System.arraycopy(items, index + 1, items, index, count - index);
    items[count] = null;
  }

  public final void clear() {
    for (int i = 0; i < count; i++) {
      items[i] = null;
    }
    count = 0;
  }
}
