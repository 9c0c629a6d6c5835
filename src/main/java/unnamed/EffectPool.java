/*
 * Keeps a fixed-size pool of short-lived particles. spawn fills the first slot whose type is -1.
 * update moves and ages each live particle by its type, and frees it once too old or, for type 1,
 * once it leaves the 768 by 384 area. render draws the visible ones with a sprite frame chosen
 * from age. activeCount is kept by spawn and remove, and update and render do nothing while it is
 * zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectPool {
  private MainGameCanvas game;
  private GameData gameData;
  public Particle[] particles;
  public int activeCount;

  public EffectPool(MainGameCanvas game, GameData gameData, int size) {
    this.game = game;
    this.gameData = gameData;
    // Every slot is created up front with type -1, the free marker, so spawn never allocates.
    particles = new Particle[size];
    for(int i = 0; i < size; i++) {
      Particle p;
      (p = new Particle()).type = -1;
      particles[i] = p;
    }
    activeCount = 0;
  }

  public final void spawn(byte type, int x, int y,
      int vx, int vy, int age) {
    // When activeCount equals the pool size the spawn is ignored; otherwise the count rises before
    // the scan for a free slot.
    if(activeCount < particles.length) {
      activeCount++;
      for(int i = 0; i < particles.length; i++) {
        Particle p;
        if((p = particles[i]).type == -1) {
          p.x = x;
          p.y = y;
          p.vx = vx;
          p.vy = vy;
          p.type = type;
          p.age = age;
          p.timer = 0;
          particles[i] = p;
          return;
        }
      }
    }
  }

  /**
   * Marks the slot free and lowers the count without checking whether it was live.
   */
  public final void remove(int index) {
    particles[index].type = -1;
    activeCount--;
  }

  public final void clear() {
    for(int i = 0; i < particles.length; i++) {
      remove(i);
    }
    // remove lowered the count once per slot, live or not, so it is reset here: with 3 live in a
    // pool of 8 it would end at -5.
    activeCount = 0;
  }

  public final void update(int delta) {
    if(activeCount != 0) {
      for(int i = 0; i < particles.length; i++) {
        Particle p;
        switch((p = particles[i]).type) {
          case 0:
            if(p.age < 4000) {
              p.x += p.vx;
              p.y += p.vy;
              // nextInt() % 300 lies in -299..299, so lifetimes of types 0 and 3 vary around 4000
              // of delta, and age may even drop in a frame.
              p.age += delta + gameData.random.nextInt() % 300;
            } else {
              remove(i);
            }
            break;
          case 1:
            if(p.age < 10000) {
              // Type 1 falls: vy grows by one each update before the move.
              p.vy++;
              p.x += p.vx;
              p.y += p.vy;
              p.age += delta;
              p.timer += delta;
              // Leaving the x range 0..768 or passing y 384 frees it early.
              if(p.x > 768) {
                remove(i);
              } else if(p.x < 0) {
                remove(i);
              } else if(p.y > 384) {
                remove(i);
              }
            } else {
              remove(i);
            }
            break;
          case 2:
            if(p.age < 2000) {
              p.age += delta;
            } else {
              remove(i);
            }
            break;
          case 3:
            if(p.age < 4000) {
              p.x += p.vx;
              p.y += p.vy;
              p.age += delta + gameData.random.nextInt() % 300;
            } else {
              remove(i);
            }
            break;
          case 4:
            if(p.age < 2000) {
              p.age += delta;
              p.x += p.vx;
              p.y += p.vy;
            } else {
              remove(i);
            }
            break;
        }
      }
    }
  }

  public final void render(Graphics graphics) {
    if(activeCount != 0) {
      int scrollX = gameData.terrain.getScrollX();
      int scrollY = gameData.terrain.getScrollY();
      for(int i = 0; i < particles.length; i++) {
        Particle p;
        int dx = (p = particles[i]).x - scrollX;
        int dy = p.y - scrollY;
        int spriteIndex = 0;
        int age = p.age;
        // Skips particles outside the screen, allowing 10 pixels of overhang on the left and top.
        if(dx < game.screenWidth && dx > -10) {
          if(dy > -10 && dy < game.screenHeight) {
            // Clamps age so the shift below can't give a negative frame.
            if(age < 0) {
              age = 0;
            }
            switch(p.type) {
              case 0:
                // The frame is k times age shifted right by 16; for type 0 at age 2000, 114 * 2000
                // = 228000, and 228000 >> 16 = 3.
                spriteIndex = 114 * age >> 16;
                GameData.whiteParticle.drawFrame(graphics, spriteIndex, dx, dy);
                break;
              case 1:
                spriteIndex = 26 * age >> 16;
                GameData.greyParticle.drawFrame(graphics, spriteIndex, dx, dy);
                break;
              case 2:
                spriteIndex = 131 * age >> 16;
                GameData.trailWhite.drawFrame(graphics, spriteIndex, dx, dy);
                break;
              case 3:
                spriteIndex = 32 * age >> 16;
                GameData.purpleTrail.drawFrame(graphics, spriteIndex, dx, dy);
                break;
              case 4:
                spriteIndex = 131 * age >> 16;
                GameData.orangeParticle.drawFrame(graphics, spriteIndex, dx, dy);
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Slot of the pool; type -1 means free, and 0 to 4 pick the behaviour and the sprite.
   */
  public static final class Particle {
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int age;
    public byte type;
    public byte timer;
  }
}
