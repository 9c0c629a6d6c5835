package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet from the game's descriptor in MicroEmulator without a window (once
 * per test JVM) and plays it through the phone's keys. The emulator loads the game through its own
 * class loader (which also serves the game's resources), so the game's fields are read by name.
 */
public final class Phone {
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  public static final int FIRE = -5;
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;

  public interface Condition {
    boolean holds() throws Exception;
  }

  private static Object canvas;
  private static String descriptor = "Worms2007.jad";

  private Phone() {
  }

  /** Starts the MIDlet and returns its canvas, once it is on the display. */
  public static synchronized Object start() throws Exception {
    if (canvas == null) {
      Thread host = new Thread(new Runnable() {
        public void run() {
          Headless.main(new String[] {"Worms2007.Worms2007_2",
              "--propertiesjad", descriptor});
        }
      });
      host.setDaemon(true);
      host.start();
      if (!waitFor(10000, new Condition() {
        public boolean holds() throws Exception {
          return MIDletBridge.getMIDletAccess() != null && display() != null
              && display().getCurrent() != null
              && display().getCurrent().getClass().getName().equals("unnamed.MainGameCanvas");
        }
      })) {
        throw new AssertionError("the MIDlet did not show its canvas");
      }
      canvas = display().getCurrent();
    }
    return canvas;
  }

  /**
   * Before start: the MIDlet starts from a copy of the game's descriptor in which each given
   * "Name: value" line takes the place of that property's line.
   */
  public static void descriptor(String... properties) throws Exception {
    String text = new String(Files.readAllBytes(Paths.get("Worms2007.jad")), "UTF-8");
    for (String property : properties) {
      text = text.replaceAll("(?m)^" + property.substring(0, property.indexOf(':')) + ":.*$", property);
    }
    File copy = File.createTempFile("edition", ".jad");
    copy.deleteOnExit();
    Files.write(copy.toPath(), text.getBytes("UTF-8"));
    descriptor = copy.getPath();
  }

  /** Starts the MIDlet, chooses sound off and waits for the main menu. */
  public static Object toMenu() throws Exception {
    start();
    press(SOFT_LEFT);
    if (!waitFor(30000, new Condition() {
      public boolean holds() throws Exception {
        return state() == 4;
      }
    })) {
      throw new AssertionError("no splash, state " + state());
    }
    // Each of the three logos is skipped with fire.
    for (int i = 0; i < 3 && state() == 4; i++) {
      press(FIRE);
    }
    if (!waitFor(30000, new Condition() {
      public boolean holds() throws Exception {
        return state() == 10;
      }
    })) {
      throw new AssertionError("no menu, state " + state());
    }
    return canvas;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, each held over a few frames so the game loop sees it. */
  public static void press(int keyCode) throws InterruptedException {
    display().keyPressed(keyCode);
    Thread.sleep(120);
    display().keyReleased(keyCode);
    Thread.sleep(120);
  }

  /**
   * A quick press for the menus and the battle's key events. The emulator hands keys to the canvas
   * on its own event thread, so this waits until the press has arrived (keyMode 1), releases, and
   * waits until the release has arrived and the game has taken the event (keyEvent back to 0), then
   * one more frame. What the battle reads from held keys (the first key of a turn, aiming) needs
   * press.
   */
  public static void tap(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    awaitKey(keyCode, 1, false);
    display().keyReleased(keyCode);
    awaitKey(keyCode, 0, true);
    Thread.sleep(50);
  }

  private static void awaitKey(int keyCode, final int mode, final boolean taken) throws Exception {
    if (!waitFor(3000, new Condition() {
      public boolean holds() throws Exception {
        return getInt("GameCanvasBase.keyMode") == mode
            && (!taken || getInt("GameCanvasBase.keyEvent") == 0);
      }
    })) {
      throw new AssertionError("key " + keyCode + " not taken in state " + state());
    }
  }

  /**
   * Presses the key that ends the MIDlet (not released: the MIDlet is gone by then) and waits
   * until the host has destroyed it.
   */
  public static boolean pressToEnd(int keyCode) throws Exception {
    final Object midlet = MIDletBridge.getMIDletAccess().midlet;
    display().keyPressed(keyCode);
    return waitFor(5000, () -> MIDletBridge.getMIDletAccess() == null
        || MIDletBridge.getMIDletAccess().midlet != midlet);
  }

  public static boolean waitFor(long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }

  /** The canvas state (MainGameCanvas.state). */
  public static int state() throws Exception {
    return ((Number) get("state")).intValue();
  }

  /**
   * Reads a field by path: "a.b" starts at the canvas, "GameData.x" at a static field of the game's
   * class of that name; array elements are written "name[i]".
   */
  public static Object get(String path) throws Exception {
    String[] parts = path.split("\\.");
    Object value = canvas;
    int i = 0;
    if (Character.isUpperCase(parts[0].charAt(0))) {
      value = canvas.getClass().getClassLoader().loadClass("unnamed." + parts[0]);
      i = 1;
    }
    for (; i < parts.length; i++) {
      value = field(value, parts[i]);
    }
    return value;
  }

  /** Writes a field by path, as get reads it. */
  public static void set(String path, Object newValue) throws Exception {
    int dot = path.lastIndexOf('.');
    Object owner = dot < 0 ? canvas : get(path.substring(0, dot));
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    Field f = findField(type, path.substring(dot + 1));
    f.set(owner instanceof Class ? null : owner, newValue);
  }

  /** Calls a method with no arguments, or with int arguments, on the object at a path. */
  public static Object call(String path, String method, int[] args) throws Exception {
    Object owner = path.length() == 0 ? canvas : get(path);
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    for (Class c = type; c != null; c = c.getSuperclass()) {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
          methods[i].setAccessible(true);
          Object[] values = new Object[args.length];
          Class[] types = methods[i].getParameterTypes();
          for (int j = 0; j < args.length; j++) {
            values[j] = types[j] == byte.class ? (Object) Byte.valueOf((byte) args[j]) : Integer.valueOf(args[j]);
          }
          // A method handle, not Method.invoke: after many calls the latter makes an accessor
          // class that the host's class loader refuses.
          MethodHandle handle = MethodHandles.lookup().unreflect(methods[i]);
          try {
            return (owner instanceof Class ? handle : handle.bindTo(owner)).invokeWithArguments(values);
          } catch (Exception | Error e) {
            throw e;
          } catch (Throwable t) {
            throw new AssertionError(t);
          }
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  public static int getInt(String path) throws Exception {
    return ((Number) get(path)).intValue();
  }

  private static Object field(Object owner, String name) throws Exception {
    int index = -1;
    if (name.endsWith("]")) {
      index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
      name = name.substring(0, name.indexOf('['));
    }
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    Object value = findField(type, name).get(owner instanceof Class ? null : owner);
    return index < 0 ? value : Array.get(value, index);
  }

  static Field findField(Class type, String name) throws NoSuchFieldException {
    for (Class c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
