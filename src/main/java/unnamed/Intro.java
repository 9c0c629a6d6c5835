package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player (GameData.intro). The game ships no sound data, so every id plays a
 * plain square-wave tone of its own pitch, built in memory as a small WAV and played through
 * javax.microedition.media. Id 23 is the menu music: one tone and a pause, looped until stopped.
 * Every other id is a short effect; a new effect cuts the one before. Where no audio device exists
 * the player cannot be created; that failure is swallowed and the game goes on silently.
 */
public final class Intro {
  /** Saved by pause (saveState()), read by resume: 5 means the menu music was playing. */
  public int state;

  /** The menu music id. */
  private static final int MUSIC = 23;
  private static final int SAMPLE_RATE = 8000;
  private static final int EFFECT_MS = 150;
  private static final int MUSIC_TONE_MS = 200;
  private static final int MUSIC_LOOP_MS = 2000;

  private Player musicPlayer;
  /** True from play(23) until stop(); the player itself may have failed to start. */
  private boolean musicOn;
  private Player effectPlayer;
  private int effectId = -1;
  private long effectEnd;

  public Intro() {
  }

  /** Nothing to prefetch: each tone is built when it is played. */
  public final void start() {
    state = 0;
  }

  /** Menu music (id 23): starts once and keeps playing; does nothing while it already plays. */
  public final void play(int id) {
    if (id != MUSIC) {
      playSound(id);
      return;
    }
    if (musicOn) {
      return;
    }
    musicOn = true;
    musicPlayer = createTone(id, MUSIC_TONE_MS, MUSIC_LOOP_MS);
    try {
      if (musicPlayer != null) {
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
      }
    } catch (Exception ex) {
    }
  }

  public final void stop() {
    stop(MUSIC);
    stopEffect();
  }

  public final void stop(int id) {
    if (id == MUSIC) {
      musicOn = false;
      close(musicPlayer);
      musicPlayer = null;
    } else if (id == effectId) {
      stopEffect();
    }
  }

  public final boolean isPlaying(int id) {
    if (id == MUSIC) {
      return musicOn;
    }
    return id == effectId && System.currentTimeMillis() < effectEnd;
  }

  public final void playSound(int id) {
    if (id == MUSIC) {
      play(id);
      return;
    }
    stopEffect();
    effectId = id;
    effectEnd = System.currentTimeMillis() + EFFECT_MS;
    effectPlayer = createTone(id, EFFECT_MS, EFFECT_MS);
    try {
      if (effectPlayer != null) {
        effectPlayer.start();
      }
    } catch (Exception ex) {
    }
  }

  public final void playAlert(int id) {
    playSound(id);
  }

  /** Called every battle frame while sound is on. */
  public final void update() {
  }

  public final int saveState() {
    if (musicOn) {
      return 5;
    }
    return 0;
  }

  private void stopEffect() {
    close(effectPlayer);
    effectPlayer = null;
    effectId = -1;
    effectEnd = 0;
  }

  private static void close(Player p) {
    if (p == null) {
      return;
    }
    try {
      p.stop();
    } catch (Exception ex) {
    }
    try {
      p.close();
    } catch (Exception ex) {
    }
  }

  /**
   * A player for a square wave of toneMs followed by silence up to totalMs. The pitch rises with
   * the id: 220 Hz for id 0, 30 Hz more per id. Returns null where no player can be made.
   */
  private static Player createTone(int id, int toneMs, int totalMs) {
    try {
      byte[] wav = buildWav(220 + 30 * id, toneMs, totalMs);
      return Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
    } catch (Throwable ex) {
      return null;
    }
  }

  /** A mono 16-bit PCM WAV file (RIFF header, then little-endian samples). */
  private static byte[] buildWav(int freq, int toneMs, int totalMs) {
    int samples = SAMPLE_RATE * totalMs / 1000;
    int toneSamples = SAMPLE_RATE * toneMs / 1000;
    int halfPeriod = SAMPLE_RATE / (2 * freq);
    int dataLen = samples * 2;
    byte[] b = new byte[44 + dataLen];
    putAscii(b, 0, "RIFF");
    putInt(b, 4, 36 + dataLen);
    putAscii(b, 8, "WAVE");
    putAscii(b, 12, "fmt ");
    putInt(b, 16, 16);
    putShort(b, 20, 1);
    putShort(b, 22, 1);
    putInt(b, 24, SAMPLE_RATE);
    putInt(b, 28, SAMPLE_RATE * 2);
    putShort(b, 32, 2);
    putShort(b, 34, 16);
    putAscii(b, 36, "data");
    putInt(b, 40, dataLen);
    for (int i = 0; i < toneSamples; i++) {
      int v = ((i / halfPeriod) & 1) == 0 ? 3000 : -3000;
      putShort(b, 44 + i * 2, v);
    }
    return b;
  }

  private static void putAscii(byte[] b, int off, String s) {
    for (int i = 0; i < s.length(); i++) {
      b[off + i] = (byte) s.charAt(i);
    }
  }

  private static void putShort(byte[] b, int off, int v) {
    b[off] = (byte) v;
    b[off + 1] = (byte) (v >> 8);
  }

  private static void putInt(byte[] b, int off, int v) {
    putShort(b, off, v);
    putShort(b, off + 2, v >> 16);
  }
}
