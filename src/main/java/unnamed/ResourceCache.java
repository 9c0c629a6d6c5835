/*
 * Loads packed resources into a Hashtable, one handle per update while the inherited state is 6.
 * keyStack holds long handles: the upper 32 bits give the entry's offset, or -1 for a marker that
 * loads nothing, and the lower 32 bits give the cache id. process takes the handle at stackTop and
 * loads it unless cached. On Status.flushPending it pops and removes the top entry, and it sets
 * state 2 once the whole stack has been walked. loadEntry reads from dataBuffer when fromBuffer is
 * set and otherwise from the /res/M_3D.spg stream. It dispatches on the type byte to readers that
 * cache images, paletted images or placeholders.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache extends Loader {
  private Hashtable cache;
  private CacheEntry[] entries;
  /**
   * One key object serves every cache access; its id is set from the handle's lower 32 bits just
   * before each lookup, put or remove.
   */
  private CacheKey lookupKey;
  private InputStream resourceStream;
  private DataInputStream dataStream;
  private int retries;
  private byte[] dataBuffer;
  private boolean fromBuffer;
  /**
   * Handles that process works through in order; a zero handle is skipped without loading.
   */
  private long[] keyStack;
  private int stackTop;
  private long lastKey = -1L;
  private static byte[] buffer;
  private static String resourceDir = "/res/";
  private static String modelFileName = "M_3D";
  private static String fileExtension = ".spg";
  private static StringBuffer nameBuffer;

  /**
   * After this, update and remove must not be called, since they use fields set to null here.
   */
  public final int clear() {
    int i;
    for (i = 0; i < this.entries.length; ++i) {
      entries[i] = null;
    }

    this.entries = null;
    this.cache = null;
    this.lookupKey = null;
    nameBuffer = null;
    this.dataBuffer = null;
    return 0;
  }

  public final int update() {
    int result = 0;
    if (super.state == 6) {
      result = this.process();
    }

    return result;
  }

  /**
   * Only the lower 32 bits of the handle take part in the lookup.
   */
  private final boolean isLoaded(long handle) {
    this.lookupKey.id = (int)handle;
    if (this.cache.containsKey(this.lookupKey)) {
      return true;
    } else {
      return false;
    }
  }

  private final int process() {
    long key;
    int status;
    if (Status.flushPending) {
      // A pending flush pops the top handle and removes its entry before loading, unless the top
      // is a marker; lastKey then points at the handle below.
      if (this.stackTop > 0 && (int)(keyStack[this.stackTop] >> 32) != -1) {
        --this.stackTop;
        this.remove(keyStack[this.stackTop]);
        if (this.stackTop > 0) {
          this.lastKey = keyStack[this.stackTop - 1];
        } else {
          this.lastKey = -1L;
        }
      }

      Status.flushPending = false;
    }

    // Zero handles do nothing but advance stackTop.
    if ((key = keyStack[this.stackTop]) != 0L) {
      if ((int)(key >> 32) == -1) {
        status = 0;
        this.lastKey = -1L;
      } else if (!this.isLoaded(key)) {
        System.gc();
        // Up to four loads are tried: after each failure retries drops through 2, 1 and 0, and the
        // fourth failure returns -1. stackTop is then unchanged, so the next update tries the same
        // handle again.
        retries = 3;
        // retry loading until the entry appears in the cache or retries run out
        for(status = 0; status == 0; ) {
            this.loadEntry(key);
            this.lookupKey.id = (int)key;
            
            if (this.cache.get(this.lookupKey) != null) {
              status = 1;
              this.lastKey = key;
            } else {
                this.retries--;
                if(this.retries < 0) {
                    return -1;
                }
                Util.pause();
            }
          
        }
      } else {
        status = 0;
        this.lastKey = key;
      }
    }

    // A flush still pending after the load removes the current top entry before stackTop moves on.
    if (Status.flushPending) {
      if (this.stackTop >= 0 && (int)(keyStack[this.stackTop] >> 32) != -1) {
        this.remove(keyStack[this.stackTop]);
        Util.pause();
        --this.stackTop;
        if (this.stackTop > 0) {
          this.lastKey = keyStack[this.stackTop - 1];
        } else {
          this.lastKey = -1L;
        }
      }

      Status.flushPending = false;
    }

    // Moving past the last handle sets the inherited state to 2, which stops update from
    // processing further.
    ++this.stackTop;
    if (this.stackTop == keyStack.length) {
      super.state = 2;
      Util.pause();
    }

    return 0;
  }

  /**
   * Type codes: 1 is an image, 2, 3, 4, 6 and 7 are data, 9 is a group of nested entries and 11 is
   * a paletted image; 5, 8, 10, 0 and unknown codes read nothing.
   */
  private final void readEntry(byte type, DataInputStream input, int size, long key) throws IOException {
    switch(type) {
    case 0:
    default:
      break;
    case 1:
      this.readImageEntry(input, size, key);
      break;
    case 2:
    case 3:
    case 4:
    case 6:
    case 7:
      this.readDataEntry(input, size, key);
      break;
    case 5:
    case 8:
    case 10:
      return;
    case 9:
      this.readGroup(input, size, key);
      return;
    case 11:
      this.readPalettedImage(input, size, key);
    }

  }

  /**
   * Same dispatch as readEntry, reading from dataBuffer at pos instead of from a stream.
   */
  private final void readBufferEntry(byte type, int pos, int size, long key) throws Exception {
    switch(type) {
    case 0:
    default:
      break;
    case 1:
      this.readImageEntryBuffer(pos, size, key);
      break;
    case 2:
    case 3:
    case 4:
    case 6:
    case 7:
      this.readDataEntryBuffer(pos, size, key);
      break;
    case 5:
    case 8:
    case 10:
      return;
    case 9:
      this.readGroupBuffer(pos, size, key);
      return;
    case 11:
      this.readPalettedImageBuffer(pos, size, key);
    }

  }

  private final byte loadEntry(long handle) {
    byte type = -1;

    try {
      if (this.fromBuffer) {
        // the upper 32 bits of the handle hold the entry offset
        int pos = (int)(handle >> 32);
        // Entry header: a 4-byte size, a 4-byte cache id and a 1-byte type, followed by the
        // payload.
        int size = Util.readInt(this.dataBuffer, pos);
        pos += 4;
        int key = Util.readInt(this.dataBuffer, pos);
        pos += 4;
        type = this.dataBuffer[pos];
        ++pos;
        // Bit 64 of the type is dropped before dispatch.
        if ((type & 64) == 64) {
          type = (byte)(type & -65);
        }

        // high bit set: the entry stores a resource path instead of inline data
        if ((type & -128) == -128) {
          type = (byte)(type & 127);
          // A path entry holds the real payload size, then size - 4 path characters. These are
          // appended after the first resourceDir.length() characters of nameBuffer and cut off
          // again after loading.
          int resourceSize = Util.readInt(this.dataBuffer, pos);
          pos += 4;
          int nameStart = resourceDir.length();

          int i;
          for (i = 0; i < size - 4; ++i) {
            nameBuffer.append((char)this.dataBuffer[pos++]);
          }

          this.loadFromResource(type, nameBuffer.toString(), resourceSize, key);
          nameBuffer.delete(nameStart, 128 - nameStart);
        } else {
          this.readBufferEntry(type, pos, size, key);
        }
      } else {
        // Stream mode reopens the packed file for every entry and skips to the handle's offset.
        this.resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append(resourceDir).append(modelFileName).append(fileExtension).toString());
        if (this.resourceStream != null) {
          this.dataStream = new DataInputStream(this.resourceStream);
          this.dataStream.skip((int)(handle >> 32));
          int size = this.dataStream.readInt();
          int key = this.dataStream.readInt();
          type = this.dataStream.readByte();
          this.readEntry(type, this.dataStream, size, key);
          this.resourceStream.close();
        } else {
          Util.pause();
          return -1;
        }
      }
    } catch (Exception e) {
    }

    // Exceptions are swallowed, so a failed read shows up only as the id staying absent, which
    // process then retries.
    return type;
  }

  /**
   * Reads a path entry's payload from its own resource file through the same type dispatch.
   */
  private final void loadFromResource(byte type, String path, int size, int key) throws IOException {
    this.resourceStream = this.getClass().getResourceAsStream(path);
    if (this.resourceStream == null) {
      Util.pause();
    }

    this.dataStream = new DataInputStream(this.resourceStream);
    this.readEntry(type, this.dataStream, size, key);
    this.resourceStream.close();
  }

  /**
   * The payload is a 4-byte palette size, that many palette bytes, then the image bytes. With
   * length 1000 and paletteSize 32, the image takes 1000 - 4 - 32 = 964 bytes and the palette
   * gives 16 shorts.
   */
  private final int readPalettedImage(DataInputStream stream, int length, long resource) throws IOException {
    int paletteSize = stream.readInt();
    length -= 4;
    byte[] paletteData = new byte[paletteSize];
    stream.readFully(paletteData, 0, paletteSize);
    int imageSize = length - paletteSize;
    byte[] imageData = new byte[imageSize];
    stream.readFully(imageData, 0, imageSize);
    Image baseImg = Image.createImage(imageData, 0, imageSize);
    short[] paletteShorts = new short[paletteSize / 2];

    int palIndex;
    for(palIndex = 0; palIndex < paletteSize / 2; ++palIndex) {
      paletteShorts[palIndex] = Util.readShort(paletteData, palIndex * 2);
    }

    PalettedImage palImg = new PalettedImage();
    palImg.init(baseImg, paletteShorts);
    this.lookupKey.id = (int)resource;
    this.cache.put(this.lookupKey, palImg);
    return 0;
  }

  private final int readPalettedImageBuffer(int pos, int size, long resource) throws IOException {
    int paletteSize = Util.readInt(this.dataBuffer, pos);
    int remaining = size - 4;
    pos += 4;
    short[] paletteShorts = new short[paletteSize / 2];

    int i;
    for(i = 0; i < paletteSize / 2; ++i) {
      paletteShorts[i] = Util.readShort(this.dataBuffer, pos);
      pos += 2;
    }

    int imageSize = remaining - paletteSize;
    Image baseImg = Image.createImage(this.dataBuffer, pos, imageSize);
    PalettedImage palImg = new PalettedImage();
    palImg.init(baseImg, paletteShorts);
    this.lookupKey.id = (int)resource;
    this.cache.put(this.lookupKey, palImg);
    return 0;
  }

  /**
   * A group payload starts with 4 skipped bytes, then nested entries, each with a 9-byte header.
   * position counts both, so a group of length 222 holding two 100-byte entries goes 4, 113, 222
   * and stops.
   */
  private final int readGroup(DataInputStream stream, int length, long unused) throws IOException {
    int position = 0;
    byte[] junk = new byte[4];
    stream.readFully(junk, 0, junk.length);
    position += 4;

    while(position < length) {
      int size = stream.readInt();
      int resource = stream.readInt();
      int type = stream.readByte();
      readEntry((byte)type, stream, size, resource);
      position += size + 9;
    }

    return 0;
  }

  /**
   * Buffer version of readGroup: pos tracks the byte offset in dataBuffer while position counts
   * bytes within the group.
   */
  private final int readGroupBuffer(int pos, int size, long unused) throws Exception {
    int position = 4;

    int sizeToRead;
    for(pos += 4; position < size; position += sizeToRead + 9) {
      sizeToRead = Util.readInt(this.dataBuffer, pos);
      pos += 4;
      int resource = Util.readInt(this.dataBuffer, pos);
      pos += 4;
      int type = this.dataBuffer[pos];
      ++pos;
      readBufferEntry((byte)type, pos, sizeToRead, resource);
      pos += sizeToRead;
    }

    return 0;
  }

  /**
   * The payload bytes are read to move the stream past them, and a PlaceholderResource is cached
   * under the id.
   */
  private final int readDataEntry(DataInputStream stream, int length, long resource) throws IOException {
    byte[] data = new byte[length];
    stream.readFully(data, 0, data.length);
    this.lookupKey.id = (int)resource;
    PlaceholderResource resourceObj = new PlaceholderResource();
    this.cache.put(this.lookupKey, resourceObj);
    return 0;
  }

  /**
   * No bytes are read here; readGroupBuffer advances its own offset past the payload.
   */
  private final int readDataEntryBuffer(int pos, int size, long resource) throws IOException {
    this.lookupKey.id = (int)resource;
    PlaceholderResource resourceObj = new PlaceholderResource();
    this.cache.put(this.lookupKey, resourceObj);
    return 0;
  }

  /**
   * Reads into the shared static buffer, so length must fit within it.
   */
  private final int readImageEntry(DataInputStream stream, int length, long resource) throws IOException {
    stream.readFully(buffer, 0, length);
    Image img = Image.createImage(buffer, 0, length);
    this.lookupKey.id = (int)resource;
    this.cache.put(this.lookupKey, img);
    return 0;
  }

  private final int readImageEntryBuffer(int pos, int size, long resource) throws Exception {
    Image img = Image.createImage(this.dataBuffer, pos, size);
    this.lookupKey.id = (int)resource;
    this.cache.put(this.lookupKey, img);
    return 0;
  }

  /**
   * Returns -1 when no entry exists for the handle's lower 32 bits, otherwise 0.
   */
  public final int remove(long handle) {
    this.lookupKey.id = (int)handle;
    Object result = this.cache.remove(this.lookupKey);
    if (result == null) {
      return -1;
    }

    return 0;
  }
}
