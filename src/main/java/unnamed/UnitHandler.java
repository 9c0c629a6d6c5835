package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UnitHandler {

   private MainGameCanvas display;
   private GameData gameData;

   public ObjectList objects;
   public ObjectList visibleObjects;
   private int visibleCount;

   public static Vector2 gravity;
   public static Vector2 wind = new Vector2(0, 0);
   public static Vector2 magnet;

   public UnitHandler(MainGameCanvas display, GameData gameData) {
      this.display = display;
      this.gameData = gameData;
      gravity = new Vector2(0, GameData.FIXED_198_1);
      magnet = new Vector2(0, 0);
      objects = new ObjectList(40, 10);
      visibleObjects = new ObjectList(40, 10);
   }

   public final void addObject(Unit entity) {
      objects.add(entity);
   }

   public final Unit getLastObject() {
      return objects.get(objects.count-1);
   }

   public final Unit findObjectByType(int type) {
      Unit entity = null;
      for (int i = 0; i < objects.count; i++) {
         if ((entity = objects.get(i)).type == type) return entity;
      }
      return null;
   }

   public final void updateObjects(int msDelta) {
      int tickScale = GameData.FIXED_0_1;
      int frameDelta = msDelta;
      Unit entity;
      for (int i = 0; i < objects.count; i++) {
         if ((entity = objects.get(i)) != null) {
            // Flag 8 marks a unit for removal. It is handled before physics so that a dying unit
            // never moves on its last frame.
            if ((entity.flags & 8) == 8) {
               // Type 6 with hitCount 48 is the special pickup. When it dies, the HUD shows
               // message 2 or 3 depending on the round and shop state.
               if (entity.type == 6 && entity.hitCount == 48) {
                  if (GameData.campaignMode) {
                     if (GameData.scoreFlag != 0) {
                        boolean allDead = true;
                        // Slot 0 is skipped, so "all dead" only considers slots 1 and up.
                        for (int x = 1; x < GameData.teamCount; x++) {
                           if (GameData.players[x].unitsLeft != 0) {
                              allDead = false;
                              break;
                           }
                        }
                        if (allDead == true) {
                           display.battleScreen.turnState = 10;
                           display.battleScreen.endMode = 2;
                        }
                     } else {
                        display.battleScreen.turnState = 10;
                        display.battleScreen.endMode = 3;
                     }
                  } 
                  if (GameData.partyMode) {
                     if ((GameData.scoreFlag == 0) || GameData.targetsHit < 5) {
                        display.battleScreen.turnState = 10;
                        display.battleScreen.endMode = 3;
                     }
                  }
               }
               // Flag 0x800 marks the unit as finished. allObjectsFinished and the collision
               // filters read it, so it is set before removal or the state change.
               entity.flags |= 0x800;
               // Every type except 0 is taken out of the list at once. Type 0 units stay and go to
               // state 5 instead, so they remain in the list as finished bodies.
               if (entity.type != 0) {
                  // removeAt shifts the later entries down, so i steps back and the unit that
                  // moved into slot i is still updated this frame.
                  objects.removeAt(i--);
                  System.gc();
               } else {
                  entity.setState(5);
               }
               continue;
            } 
            // split the frame time into fixed-size physics steps
            int steps;
            // Frame time is cut into steps+1 equal slices so no single integration step exceeds
            // tickScale. Example: msDelta 50, tickScale 20 gives 50/20=2.5, truncated to 2, plus
            // one is 3 steps of about 16.7 each. Every unit slices the whole frame time.
            if ((steps = FixedMath.toInt(FixedMath.div(frameDelta, tickScale)) + 1) != 0)
               msDelta = FixedMath.div(frameDelta, FixedMath.fromInt(steps));
            for (int tick = 0; tick < steps; tick++) {
               entity.body.clearForce();
               // Flag 0x40 or 0x1000000 exempts a unit from gravity, and flag 0x20 exempts it from
               // wind. Magnet force applies only when 0x200000 is set, which updateState sets in
               // state 16.
               if ((entity.flags & 0x40) != 0x40 && (entity.flags & 0x1000000) != 0x1000000)
                  entity.body.addForce(gravity);
               if ((entity.flags & 0x20) != 0x20)
                  entity.body.addForce(wind);
               if ((entity.flags & 0x200000) == 0x200000)
                  entity.body.addForce(magnet);
               // Flag 0x40000 pulls the unit toward a point derived from the world size. Width and
               // height are shifted into 20.12 fixed point before taking the delta, and the
               // resulting force is scaled by 4.
               if ((entity.flags & 0x40000) == 0x40000)
                  entity.body.applyForce(FixedMath.sub(BattleScreen.targetX << 12, entity.body.position.posX) << 2, FixedMath.sub(BattleScreen.targetY << 12, entity.body.position.posY) << 2);
               switch (entity.type) {
                  case 0:
                     // In state 4 or 5 a type-0 unit keeps its vertical motion but has no
                     // horizontal velocity or force. This lets a dying unit fall straight down.
                     if (entity.state == 5 || entity.state == 4) {
                        entity.body.velocity.posX = 0;
                        entity.body.force.posX = 0;
                     }
                     entity.body.moveWithCollision(entity, msDelta);
                     // The 0x100000 flag is cleared after every sub-step for type 0.
                     // resolveCollisions clears it again per frame.
                     entity.flags &= ~0x100000;
                     break;
                  case 1:
                  case 6:
                  case 7:
                  case 8:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 28:
                  case 29:
                  case 30:
                     entity.body.moveWithTileCollision(entity, msDelta);
                     break;
                  // Type 32 moves only while in state 0. In any other state it stays where it is.
                  case 32:
                     if (entity.state == 0)
                        entity.body.moveWithTileCollision(entity, msDelta);
                     break;
                  case 34:
                     {
                        // Type 34 integrates its own velocity from force divided by drag and does
                        // not go through the body's collision movers.
                        entity.body.velocity.posX += FixedMath.mul(FixedMath.div(entity.body.force.posX, entity.body.drag), msDelta);
                        entity.body.velocity.posY += FixedMath.mul(FixedMath.div(entity.body.force.posY, entity.body.drag), msDelta);
                        int speedRatio;
                        // speedRatio is the distance covered this step, in fixed point, and speed
                        // is its whole-pixel part. The loop takes that many moves of about one
                        // pixel each. Example: a distance of 3.5 px means 3 moves of
                        // velocity*dt/3.5, so 3 px in total, and the fractional part is dropped.
                        // If the distance is under 1 px, the unit does not move at all.
                        int speed = (speedRatio = FixedMath.mul(entity.body.velocity.length(), msDelta)) >> 12;
                        while (speed > 0) {
                           entity.body.position.posX += FixedMath.div(FixedMath.mul(entity.body.velocity.posX, msDelta), speedRatio);
                           entity.body.position.posY += FixedMath.div(FixedMath.mul(entity.body.velocity.posY, msDelta), speedRatio);
                           speed--;
                        }
                     }
                     break;
               }
            }
         }
      }
   }

   /**
    * This pass computes screen positions, runs each unit's update, draws what is on screen, and
    * rebuilds visibleObjects. Despite that name, visibleObjects gets every non-null unit, whether
    * it was drawn or not.
    */
   public final void displayObjects2(Graphics g, int dx, int dy) {
      try {
         Unit entity;
         // visibleObjects and visibleCount are rebuilt from scratch every call. resolveCollisions
         // relies on both, so it must run after this method.
         visibleObjects.clear();
         visibleCount = 0;
         for (int i = 0; i < objects.count; i++) {
            if ((entity = objects.get(i)) != null) {  
               entity.screenX = (entity.body.position.posX >> 12) - entity.offsetX - dx;
               entity.screenY = (entity.body.position.posY >> 12) - entity.offsetY - dy;
               entity.update(this);
               if (entity.animation != null) {
                  // The on-screen test allows a unit that is up to one animation width or height
                  // off the left or top edge, so a partly visible sprite is still drawn. Type 32
                  // is always drawn.
                  if ((entity.screenX >= -entity.animation.cellWidth && entity.screenX <= display.screenWidth) 
                   && (entity.screenY >= -entity.animation.cellHeight && entity.screenY <= display.screenHeight) 
                   || entity.type == 32)
                        entity.draw(g, display.screenWidth, display.screenHeight);
                  else if ((entity.flags & 0x80) == 0x80)
                     entity.draw(g, display.screenWidth, display.screenHeight);                  
               } else {
                  // A unit without an animation is culled by its bounding box instead of its
                  // sprite size.
                  if ((entity.screenX >= -entity.boundWidth && entity.screenX <= display.screenWidth) 
                   && (entity.screenY >= -entity.boundHeight && entity.screenY <= display.screenHeight))
                        entity.draw(g, display.screenWidth, display.screenHeight);
               }
               visibleObjects.add(entity);
               visibleCount++;
            }
         }
      } catch (Exception e) {
            System.out.println("EXCEPTION IN displayObjects(): " + e);
      }
   }

   /**
    * Only units with flag 0x8000 set (busy) are checked. The result is false as soon as any busy
    * unit lacks the finished flag 0x800. An empty list returns true.
    */
   public final boolean allObjectsFinished() {
      boolean allFinished = true;
      Unit entity;
      for (int index = 0; index < objects.count; index++) {
         if (((entity = objects.get(index)).flags & 0x8000) == 0x8000) {
            if ((entity.flags & 0x800) != 0x800) allFinished = false;
         }
         if (allFinished == false) break;
      }
      return allFinished;
   }

   /**
    * Returns false if any unit lies within the clearance radius for the requested type: 80 px for
    * type 0, 50 for 12, 30 for 21. For any other type the radius stays 0, the test "< 0" never
    * holds, and the method returns true.
    */
   public final boolean isAreaClear(int x, int y, int type) {
      Vector2 checkPos = new Vector2(x << 12, y << 12);
      Unit entity;
      int distance = 0;
      for (int i = 0; i < objects.count; i++) {
         entity = objects.get(i);
         switch (type) {
            case 0:
               distance = 80 << 12;
               break;
            case 12:
               distance = 50 << 12;
               break;
            case 21:
               distance = 30 << 12;
               break;
         }
         if (Vector2.distance(checkPos, entity.body.position) < distance) return false;
      }
      return true;
   }

   public final void resolveCollisions() {
      Unit entity1, entity2;
      int softCollisionDistance = 40 << 12;
      boolean collision = false;
      // Fewer than two units means there are no pairs to test.
      if (visibleCount < 2) return;
      // Each unordered pair is tested once, with entity1 always earlier in the list than entity2.
      // The subtype tables below are written for that order.
      for (int i = 0; i < visibleObjects.count-1; i++) {
         entity1 = visibleObjects.get(i);
         // The 0x100000 flag is cleared once per frame for type-0 units before pair tests.
         if (entity1.type == 0) entity1.flags &= ~0x100000;
         for (int j = i + 1; j < visibleCount; j++) {
            entity2 = visibleObjects.get(j);
            collision = false;
            // A type 0 unit that is alive and inside a 40 px box of a type 12 unit, then also
            // within the 40 px true distance, marks the type 12 unit with 0x200. The cheap box
            // test runs first so the distance is only computed for nearby pairs.
            if (entity1.type == 0 && entity2.type == 12) {
               int soft_x = entity1.body.position.posX - entity2.body.position.posX;
               int soft_y = entity1.body.position.posY - entity2.body.position.posY;
               if ((entity1.flags & 8) == 8
                || entity1.state == 4 
                || entity1.state == 5
                || soft_x < -softCollisionDistance 
                || soft_x > softCollisionDistance 
                || soft_y < -softCollisionDistance
                || soft_y > softCollisionDistance)
                  continue;
               if (Vector2.distance(entity1.body.position, entity2.body.position) < softCollisionDistance) {
                  entity2.flags |= 0x200;
               }
            }
            // This table decides which subtype pairs may collide. Subtype 5 deliberately falls
            // into case 6, which re-checks the same partners. Any entity1 subtype outside 1–6
            // skips the pair.
            switch (entity1.subtype) {
               case 1:
                  switch (entity2.subtype) {
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                        collision = true;
                        break;
                  }
                  break;
               case 2:
                  switch (entity2.subtype) {
                     case 1:
                     case 3:
                     case 4:
                        collision = true;
                        break;
                  }
                  break;
               case 3:
                  switch (entity2.subtype) {
                     case 1:
                     case 2:
                     case 4:
                     case 5:
                        collision = true;
                        break;
                  }
                  break;
               case 4:
                  switch (entity2.subtype) {
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                        collision = true;
                        break;
                  }
                  break;
               case 5:
                  switch (entity2.subtype) {
                     case 1:
                     case 3:
                     case 4:
                        collision = true;
                        break;
                  }
                  // falls through
               case 6:
                  switch (entity2.subtype) {
                     case 1:
                     case 3:
                     case 4:
                        collision = true;
                        break;
                  }
                  break;
               default:
                  continue;
            }
            // A pair where either side is dying (8) or finished (0x800) never collides.
            if ((entity1.flags & 8) == 8 
             || (entity2.flags & 8) == 8) collision = false;
            if ((entity1.flags & 0x800) == 0x800 
             || (entity2.flags & 0x800) == 0x800) collision = false;
            // Subtype 1/2 pairs ignore a type 0/1 pair whose labels match. Otherwise the subtype-2
            // side is ignored for its first five frame times after startTime, so a newly fired
            // object cannot hit at once.
            if (entity1.subtype == 2 
             && entity2.subtype == 1 
             && collision == true 
             || entity1.subtype == 1 
             && entity2.subtype == 2 
             && collision == true) {
               if (entity1.type == 1 
                && entity2.type == 0) {
                  if (entity1.label.equals(entity2.label)) collision = false;
               }
               // This check runs whether or not the previous type 1/type 0 check matched. Its else
               // branch also handles the case where entity1 is type 1, so the time filter applies
               // there as well.
               if (entity1.type == 0 
                && entity2.type == 1) {
                  if (entity1.label.equals(entity2.label)) collision = false;
               } else {
                  if (entity1.subtype == 2) {
                     if (System.currentTimeMillis() - entity1.startTime < display.lastFrameTime * 5) collision = false;
                  } else {
                     if (System.currentTimeMillis() - entity2.startTime < display.lastFrameTime * 5) collision = false;
                  }
               }
            }
            if (collision == true) handleCollision(entity1, entity2);
         }
      }
   }
   
   /**
    * An axis-aligned overlap test must pass before dispatch. The box origin is position minus
    * width/height, and it spans boundWidth/boundHeight. Each handler takes its arguments in a
    * fixed role order, so the arguments are swapped when the pair arrives reversed.
    */
   public final void handleCollision(Unit entity1, Unit entity2) {
      int entity1_x = (entity1.body.position.posX >> 12) - entity1.width;
      int entity1_y = (entity1.body.position.posY >> 12) - entity1.height;
      int entity2_x = (entity2.body.position.posX >> 12) - entity2.width;
      int entity2_y = (entity2.body.position.posY >> 12) - entity2.height;
      if (entity1_x + entity1.boundWidth < entity2_x) return;
      if (entity2_x + entity2.boundWidth < entity1_x) return;
      if (entity1_y + entity1.boundHeight < entity2_y) return;
      if (entity2_y + entity2.boundHeight < entity1_y) return;
      switch (entity1.subtype) {
         case 1:
            switch (entity2.subtype) {
               case 1:
                  bounceOff(entity1, entity2);
                  break;
               case 2:
                  collectItem(entity1, entity2);
                  break;
               case 3:
                  pickUpItem(entity1, entity2);
                  break;
               case 4:
                  markHit(entity1, entity2);
                  break;
               case 5:
                  // Subtype 5 only acts on frame 1 of its animation.
                  if (entity2.frame == 1) applyKnockback(entity1, entity2);
                  break;
            }
            break;
         case 2:
            switch (entity2.subtype) {
               case 1:
                  collectItem(entity2, entity1);
                  break;
               case 3:
                  explode(entity1, entity2);
                  break;
               case 4:
                  triggerBump(entity1, entity2);
                  break;
            }
            break;
         case 3:
            switch (entity2.subtype) {
               case 1:
                  pickUpItem(entity2, entity1);
                  break;
               case 2:
                  explode(entity2, entity1);
                  break;
               case 5:
                  if (entity2.frame == 1) spawnDebris(entity1, entity2);
                  break;
            }
            break;
         case 4:
            switch (entity2.subtype) {
               case 1:
                  markHit(entity2, entity1);
                  break;
               case 2:
                  triggerBump(entity2, entity1);
                  break;
               case 5:
                  if (entity2.frame == 1) onContact(entity1, entity2);
                  break;
            }
            break;
         case 5:
            if (entity1.frame == 1) {
               switch (entity2.subtype) {
                  case 1:
                     applyKnockback(entity2, entity1);
                     break;
                  case 3:
                     spawnDebris(entity2, entity1);
                     break;
                  case 4:
                     onContact(entity2, entity1);
                     break;
               }
            }
            break;
         }
   }

   /**
    * This pushes phaseUnit away from weaponUnit. The distance is clamped to at least 10 px to
    * avoid huge values at close range. Scale is weapon width divided by distance, so the push
    * fades with distance. The y term aims 10 px above the unit's position, which biases the push
    * upward. Example: a 20 px wide weapon at 40 px distance gives a scale of 0.5 times power along
    * the unit vector.
    */
   private void applyImpulse(Unit phaseUnit, Unit weaponUnit, int power) {
      int nx = 0, ny = 0, scale = 0;
      int distance;
      if ((distance = Vector2.distance(phaseUnit.body.position, weaponUnit.body.position)) < 10 << 12) distance = 10 << 12;
      scale = FixedMath.div(weaponUnit.boundWidth << 12, distance);
      nx = FixedMath.mul(scale, FixedMath.div(phaseUnit.body.position.posX - weaponUnit.body.position.posX, distance));
      phaseUnit.body.velocity.posX += FixedMath.mul(power, nx);
      ny = FixedMath.mul(scale, FixedMath.div(phaseUnit.body.position.posY - (10 << 12) - weaponUnit.body.position.posY, distance));
      phaseUnit.body.velocity.posY += FixedMath.mul(power, ny);
   }

   private void triggerBump(Unit bumpUnit, Unit bumpedUnit) {
      if (bumpedUnit.type == 31) bumpedUnit.setState(1);
      if (bumpUnit.type == 31) bumpUnit.setState(1);
      switch (bumpUnit.type) {
         case 1:
         case 13:
         case 20:
         case 21:
         case 23:
            // A bump against type 21 marks the bumping unit for removal as well.
            if (bumpedUnit.type == 21) bumpUnit.flags |= 8;
            bumpUnit.setState(1);
            break;
      }
   }

   private void collectItem(Unit collectUnit, Unit weaponUnit) {
      // A collector that was already hit this frame (0x200) is ignored.
      if ((collectUnit.flags & 0x200) == 0x200) return;      
      switch (weaponUnit.type) {
         case 1:
            if (collectUnit.type == 0 && weaponUnit.type == 1) {
               // Type 0 hit by type 1 inherits a quarter of the projectile's velocity.
               collectUnit.body.velocity.posX = weaponUnit.body.velocity.posX >> 2;
               collectUnit.body.velocity.posY = weaponUnit.body.velocity.posY >> 2; 
            }
            weaponUnit.setState(1);
            break; 
         case 13:
         case 20:
         case 23:
            weaponUnit.setState(1);
            break;
         case 18:
            weaponUnit.setState(2);
            break;
      }
   }
   
   private void explode(Unit explodeUnit, Unit collisionUnit) {
      explodeUnit.flags |= 8;
      collisionUnit.flags |= 8;
      // The explosion is spawned at the explodeUnit's pixel position. GameState.dirty is set after
      // spawnIfFree.
      explodeUnit.spawnIfFree((explodeUnit.body.position.posX >> 12), (explodeUnit.body.position.posY >> 12), (byte) 2);
      BattleScreen.spawnRequested = true;
   }

   /**
    * Whichever unit is in state 15 or 25 is the source, and the other unit is pushed. Flag 0x200
    * stops a repeat in the same contact. State 25 drains recoil by 999 and pushes with 22.0 power.
    * State 15 drains 30, with power 200<<10 (50.0) or 400<<10 (100.0) depending on the side.
    */
   private void bounceOff(Unit bounceUnit, Unit collisionUnit) {
      if (bounceUnit.state != 15 
       && bounceUnit.state != 25) {
         if (collisionUnit.state == 15 
          || collisionUnit.state == 25) {
            if ((bounceUnit.flags & 0x200) == 0x200) return;
            bounceUnit.flags |= 0x200;
            if (collisionUnit.state == 25) {
               bounceUnit.recoil -= 999;
               applyImpulse(bounceUnit, collisionUnit, 22 << 12);
            } else {
               bounceUnit.recoil -= 30;
               applyImpulse(bounceUnit, collisionUnit, 200 << 10);
            }
            if (GameData.soundEnabled == true) {
               gameData.intro.playAlert(28);
            }
         }
      } else {
         if ((collisionUnit.flags & 0x200) == 0x200) return;        
         collisionUnit.flags |= 0x200;
         if (bounceUnit.state == 25) {
            collisionUnit.recoil -= 999;
            applyImpulse(collisionUnit, bounceUnit, 22 << 12);      
         } else {
            collisionUnit.recoil -= 30;
            applyImpulse(collisionUnit, bounceUnit, 400 << 10);
         }   
         if (GameData.soundEnabled == true) {
            gameData.intro.playAlert(15);
         }
      }
   }
 
   private void pickUpItem(Unit itemUnit, Unit pickUpUnit) {
      if (itemUnit.type == 0) {
         switch (pickUpUnit.type) {
            case 6:
            case 7:
               // The special pickup (hitCount 48) is collected only by non-human slots. Collecting
               // it sets itemState and, in a bonus round, selects the previous slot.
               if (pickUpUnit.hitCount == 48 && GameData.players[itemUnit.lockSlot].isComputer == false) {
                  GameData.scoreFlag = 1;
                  if (GameData.campaignMode == true) gameData.advanceLevelState((byte)(GameData.campaignLevel - 1)); 
                  pickUpUnit.flags |= 8;
                  // Item counts are capped at 99, and a negative count is left unchanged.
                  if (GameData.players[itemUnit.lockSlot].ammo[pickUpUnit.hitCount] >= 0 
                   && GameData.players[itemUnit.lockSlot].ammo[pickUpUnit.hitCount] < 99) 
                     GameData.players[itemUnit.lockSlot].ammo[pickUpUnit.hitCount]++;
                  if (GameData.tutorialMode == false && GameData.campaignMode == false && GameData.partyMode == false) { 
                     display.battleScreen.showBanner(" 1 x " + GameData.weaponNames[pickUpUnit.hitCount] + " ", (byte) 3);
                  } else {
                     display.battleScreen.showBanner("?", (byte) 3);   
                  }
                  if (GameData.soundEnabled == true) {
                     gameData.intro.playAlert(3);
                  }
               } else if (pickUpUnit.hitCount != 48) {
                  pickUpUnit.flags |= 8;
                  if (GameData.players[itemUnit.lockSlot].ammo[pickUpUnit.hitCount] >= 0 
                   && GameData.players[itemUnit.lockSlot].ammo[pickUpUnit.hitCount] < 99) 
                     GameData.players[itemUnit.lockSlot].ammo[pickUpUnit.hitCount]++;
                  if (GameData.tutorialMode == false && GameData.campaignMode == false) { 
                     display.battleScreen.showBanner(" 1 x " + GameData.weaponNames[pickUpUnit.hitCount] + " ", (byte) 3);
                  } else {
                     display.battleScreen.showBanner("?", (byte) 3);   
                  }
                  if (GameData.soundEnabled == true) {
                     gameData.intro.playAlert(3);
                  }
               }
               break;
            case 8:
               pickUpUnit.flags |= 8;
               itemUnit.value += 25;
               // value grows by 25 per pickup, clamped to 200.
               if (itemUnit.value > 200) itemUnit.value = 200;
               itemUnit.renderLabels();
               break; 
         }
      }
   }

   private void markHit(Unit hurtUnit, Unit weaponUnit) {
      if ((weaponUnit.flags & 0x200) == 0x200) return;
      switch (weaponUnit.type) {
         case 12:
            weaponUnit.flags |= 0x200;
            break;
      }
   }

   private void applyKnockback(Unit knockedUpUnit, Unit weaponUnit) {
      if ((weaponUnit.flags & 0x200) == 0x200) return;
      int recoilBuffer, distance;
      // This starts from 1.0 (4096 in 20.12) and subtracts distance*kickFactor relative to half
      // the weapon width. It is then scaled by height2. Example: with distance equal to half the
      // width and a factor of 1.0, the result is 0 and the random fallback is used.
      recoilBuffer = 4096 - FixedMath.div(FixedMath.mul((distance  = Vector2.distance(knockedUpUnit.body.position, weaponUnit.body.position)), GameData.FIXED_0_5), (weaponUnit.boundWidth >> 1) << 12);
      recoilBuffer = FixedMath.mul((weaponUnit.height2 << 12), recoilBuffer) >> 12;
      // A non-negative result becomes a random hit of -4 to -15, so every knockback costs some
      // recoil.
      if (recoilBuffer >= 0) {
         recoilBuffer = -gameData.randomInt(4, 15);
      }
      knockedUpUnit.recoil += recoilBuffer;
      knockedUpUnit.flags |= 0x200;
      switch (weaponUnit.type) {
         case 2:
            applyImpulse(knockedUpUnit, weaponUnit, 10 << 12);
            break;
         case 3:
            applyImpulse(knockedUpUnit, weaponUnit, 22 << 12);
            break;
         case 4:
            applyImpulse(knockedUpUnit, weaponUnit, 40 << 12);
            break;
      }
      // The camera focus moves to the unit that was knocked back.
      BattleScreen.focusActor = knockedUpUnit;
   }

   private void spawnDebris(Unit triggerUnit, Unit tileUnit) {
      triggerUnit.flags |= 8;
      gameData.terrain.tryPlaceTile((short)(triggerUnit.body.position.posX >> 12), (short)(triggerUnit.body.position.posY >> 12), (byte) 2, 1); 
      // The new type 3 unit is appended to objects. If this runs during the update loop, the loop
      // will reach it in the same pass because count is read fresh on each iteration.
      addObject(new Unit(display, gameData, 3, (triggerUnit.body.position.posX >> 12), (triggerUnit.body.position.posY >> 12), 1, (byte) 0));
   }

   private void onContact(Unit onContactUnit, Unit triggerUnit) {
      switch (onContactUnit.type) {
         case 12:
            switch (triggerUnit.type) {
               case 2:
                  applyImpulse(onContactUnit, triggerUnit, 10 << 12);
                  break;
               case 3:
                  applyImpulse(onContactUnit, triggerUnit, 22 << 12);
                  break;
               case 4:
                  applyImpulse(onContactUnit, triggerUnit, 40 << 12);
                  break;
            }
            break;
         case 21:
            onContactUnit.setState(1);
            break;
         case 31:
            onContactUnit.setState(1);
            break;
      }
   }

   public final void updateState(Unit updateUnit) {
      // A unit hit this frame (0x200) goes into state 3 unless it is dying (0x400), finished
      // (0x800) or already in the 0x10000 fall state. If it is the active slot's unit, that slot
      // is cleared first.
      if ((updateUnit.flags & 0x200) == 0x200 
       && (updateUnit.flags & 0x400) != 0x400 
       && (updateUnit.flags & 0x800) != 0x800 
       && (updateUnit.flags & 0x10000) != 0x10000) {
         if (updateUnit == GameData.players[BattleScreen.activeIndex].activeUnit) GameData.players[BattleScreen.activeIndex].consumeAmmo();
         updateUnit.setState(3);
      }
      if ((updateUnit.flags & 0x400) != 0x400 
       && (updateUnit.flags & 0x800) != 0x800) {
         // Forced drawing or a position at or above the top edge sets recoil to -value, but only
         // for human-controlled slots.
         if ((updateUnit.flags & 0x80) == 0x80
          || (updateUnit.body.position.posY >> 12) <= 0) {
            if (GameData.players[updateUnit.lockSlot].isComputer == true 
             && updateUnit.value > 0) {
               updateUnit.recoil = -updateUnit.value;
            }
         }
      }
      // Busy (0x8000) and magnet (0x200000) are cleared every call. Each state below sets them
      // again if they still apply.
      updateUnit.flags &= ~0x8000;
      updateUnit.flags &= ~0x200000;
      switch(updateUnit.state) {
         case 0:
            updateUnit.frameLimit = 0;
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.zeroBytes[updateUnit.stepCounter];
            break;
         case 1:
            updateUnit.flags |= 0x8000;
            if ((updateUnit.flags & 1) == 1) {
               updateUnit.body.velocity.posX = -(120 << 12);
            } else {
               updateUnit.body.velocity.posX = 120 << 12;
            }
            // The frame advances once the accumulated frame time exceeds 80 ms. The same pattern
            // is used in most states.
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.frameLimit = 5;
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.patternA[updateUnit.stepCounter];
            break;
         case 2:
            // A human unit in state 2 is reset to idle with a zero aim straight away.
            if (GameData.players[updateUnit.lockSlot].isComputer) {
               updateUnit.setAimByAngle(0, 0);
               updateUnit.flags |= 2;
               updateUnit.setState(0);
               return;
            }
            updateUnit.flags |= 0x8000;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.frameLimit = 2;
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.patternB[updateUnit.stepCounter];
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.setState(0);
               return;
            }
            break;
         case 3:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags &= ~0x10000;
            if ((updateUnit.flags & 2) != 2) {
               updateUnit.flags |= 0x8000;
               if (updateUnit.body.velocity.posX >> 12 <= 0) {
                  updateUnit.flags |= 1;
               } else {
                  updateUnit.flags &= ~1;
               }
               // animation speed follows horizontal speed
               int speed = FixedMath.div(FixedMath.abs(updateUnit.body.velocity.posX), 150 << 12);
               updateUnit.turnAccumulator += FixedMath.mul(display.battleScreen.timeStep << 12, speed) >> 12;
               if (updateUnit.turnAccumulator > 80) {
                  updateUnit.stepCounter++;
                  updateUnit.turnAccumulator = 0;
               }
               if (updateUnit.stepCounter > 7) updateUnit.stepCounter = 0;
               updateUnit.frame = GameData.patternC[updateUnit.stepCounter];
            } else {
               updateUnit.frameLimit = 0;
               if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
               updateUnit.frame = GameData.zeroBytes[updateUnit.stepCounter];
            }
            // A unit that has come to rest on the ground leaves state 3. It goes to idle if value
            // > 0. Otherwise it is marked for removal and enters the death state 4.
            if (updateUnit.body.velocity.posX >> 12 == 0 
             && updateUnit.body.velocity.posY >> 12 == 0
             && (updateUnit.flags & 2) == 2) {
               updateUnit.flags &= ~0x200;
               if (updateUnit.value > 0) {
                  updateUnit.setState(0);
                  return;
               }
               updateUnit.flags |= 8;
               updateUnit.setState(4);
               return;
            }
            break;
         case 4:
            updateUnit.recoil = 0;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator  > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            updateUnit.animation = GameData.wormDeath;
            updateUnit.flags &= ~1;
            updateUnit.flipped = 0;
            updateUnit.offsetX = 15;
            updateUnit.offsetY = 31;
            updateUnit.flags |= 0x400;
            updateUnit.frameLimit = 13;
            // The death effect spawns once, on step 8, 10 px below the unit: moveAccumulator is 0
            // only on the update that stepped onto it.
            if (updateUnit.stepCounter == 8 && updateUnit.moveAccumulator == 0) {
               updateUnit.spawnIfFree((updateUnit.body.position.posX >> 12), (updateUnit.body.position.posY >> 12) + 10, (byte) 2);
               BattleScreen.spawnRequested = true;
               if (GameData.soundEnabled == true) {
                  gameData.intro.playAlert(7);
               }
            }
            // After step 13 the unit stays in state 5, which is set directly rather than through
            // setState, and the frame is held at deathFrames[13].
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               updateUnit.state = 5;
               updateUnit.stepCounter = 13;
            }
            updateUnit.frame = GameData.deathFrames[updateUnit.stepCounter];
            break;
         case 5:
            updateUnit.recoil = 0;
            updateUnit.flags &= ~0x8000;
            updateUnit.flags |= 0x800;
            updateUnit.flags &= ~0x40;
            updateUnit.frame = GameData.deathFrames[13];
            break;
         case 6:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 2;
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.patternB[updateUnit.stepCounter];
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.setState(0);
               return;
            }
            break;
         case 7:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 7;
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.patternC[updateUnit.stepCounter];
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.setState(8);
               return;
            }
            break;
         case 8:
            updateUnit.flags |= 0x8000;
            // The next state depends on the frame reached: below 7 the unit goes to state 9,
            // otherwise to the landing state 10.
            if (updateUnit.frame < 7) {
               updateUnit.setState(9);
               return;
            }
            updateUnit.setState(10);
            return;
         case 9:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) { 
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            updateUnit.flags |= 0x10000;
            updateUnit.frameLimit = 3;
            if (updateUnit.body.velocity.posX >> 12 <= 0) {
               updateUnit.flags |= 1;
            } else {
               updateUnit.flags &= ~1;
            }
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.fillPattern[updateUnit.stepCounter];
            // Dust is emitted only on the ground or at low fall speed. active alternates so that
            // fast horizontal motion emits on every other qualifying call.
            if ((updateUnit.flags & 2) != 2
             && updateUnit.body.velocity.posY >> 12 >= 10) break;
            if (!updateUnit.active) {
               updateUnit.active = true;
               break;
            }
            if (updateUnit.body.velocity.posX >> 12 < -10
             || updateUnit.body.velocity.posX >> 12 > 10) {
               gameData.effects.spawn((byte) 0, updateUnit.body.position.posX >> 12, (updateUnit.body.position.posY >> 12) - 4, 0, -1, 1500);
               updateUnit.active = false;
            }
            break;
         case 10:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 7;
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               if (GameData.soundEnabled == true) {
                  gameData.intro.stop(15);
               }
               updateUnit.stepCounter = 0;
               updateUnit.setState(0);
            }
            updateUnit.frame = GameData.alternatePattern[updateUnit.stepCounter];
            break;
         case 11:
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 3;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               updateUnit.setState(12);
               updateUnit.animation = null;
               updateUnit.flags &= ~0x4000;
               updateUnit.flags |= 0x40;
            }
            updateUnit.frame = 0;
            break;
         case 12:
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 8;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            if (updateUnit.stepCounter == 2) {
               // At step 2 the position is set from layer and priority, which serve as a stored
               // destination. A type 9 unit is added once the stepCounter passes 8.
               updateUnit.body.position.posX = updateUnit.layer;
               updateUnit.body.position.posY = updateUnit.priority;
            }
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               updateUnit.setState(13);
               addObject(new Unit(display, gameData, 9, (updateUnit.body.position.posX >> 12), (updateUnit.body.position.posY >> 12), 0, (byte) 0));
            }
            updateUnit.frame = 0;
            break;
         case 13:
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 5;
            if (updateUnit.stepCounter == 0 && GameData.soundEnabled == true) gameData.intro.playAlert(19);
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            if (updateUnit.stepCounter == 3) {
               updateUnit.animation = GameData.wormSprite;
               updateUnit.flags &= ~0x40;
            }
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               updateUnit.setState(0);
            }
            updateUnit.frame = 0;
            break;
         case 14:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            if (updateUnit.body.velocity.posY >> 12 < 0) {
               updateUnit.frameLimit = 7;
               if (updateUnit.stepCounter > updateUnit.frameLimit)  updateUnit.stepCounter = 0;
               updateUnit.frame = GameData.patternD[updateUnit.stepCounter];
            } else {
               updateUnit.frameLimit = 2;
               if (updateUnit.stepCounter > updateUnit.frameLimit)  updateUnit.stepCounter = 0;
               updateUnit.frame = GameData.patternB[updateUnit.stepCounter];
            }
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.setState(0);
               return;
            }
            break;
         case 15:
            updateUnit.flags |= 0x8000;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            // State 15 holds frame 20 for two steps, launches upward at 160 px on step 2, and
            // after that shows frame 21, puffing every 20 ms while rising. Each early return skips
            // the landing check below.
            if (updateUnit.stepCounter < 2) {
               updateUnit.frame = 20;
               return;
            }
            if (updateUnit.stepCounter == 2) {
               updateUnit.body.velocity.posY = -(160 << 12);
               return;
            }
            updateUnit.frame = 21;
            if (updateUnit.body.velocity.posY < 0) {
               updateUnit.effectAccumulator += display.lastFrameTime;
               if (updateUnit.effectAccumulator > 20) {
                  updateUnit.effectAccumulator = 0;
                  int emitX = updateUnit.body.position.posX >> 12;
                  // When the sprite is not flipped, the puff origin moves half the sprite width to
                  // the left.
                  if (updateUnit.flipped == 0) emitX -= updateUnit.animation.cellWidth >> 1;
                  int emitY = updateUnit.body.position.posY >> 12;
                  // three puffs with random sideways drift, staggered by 50 ms
                  for (int puff = 0; puff < 3; puff++) {
                     int dirX = 0;
                     int dirY = gameData.randomInt(0, 1);
                     int roll;
                     if ((roll = gameData.randomInt(0, 2)) == 0) {
                        dirX = 1;
                     } else if (roll == 1) {
                        dirX = -1;
                     }
                     gameData.effects.spawn((byte) 4, emitX, emitY, dirX, dirY, puff * 50);
                  }
               }
            }
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.setState(0);
               return;
            }
            break;
         case 16:
            updateUnit.flags |= 0x8000;
            updateUnit.flags |= 0x200000;
            break;
         case 25:
            updateUnit.flags |= 0x8000;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            // Frames 23 to 25 play in order, and the unit returns to idle at step 3.
            updateUnit.frame = (byte)(23 + updateUnit.stepCounter);
            if (updateUnit.stepCounter == 3) {
               updateUnit.frame = 0;
               updateUnit.setState(0);
               return;
            }
            break;
         case 99:
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.flags &= ~2;
               updateUnit.stepCounter = 0;
               updateUnit.setAimByAngle(60 << 12, 90 << 12);
            }
            updateUnit.frameLimit = 2;
            // The aim animation clamps at its last step instead of wrapping.
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 2;
            updateUnit.frame = GameData.tailPattern[updateUnit.stepCounter];
            break;
      }
   }

   public final void updatePhase(Unit phaseUnit) {
      int impactX = (phaseUnit.body.position.posX >> 12), impactY =  (phaseUnit.body.position.posY >> 12);
      switch (phaseUnit.state) {
         case 0:
            phaseUnit.flags |= 0x8000;
            if ((phaseUnit.flags & 4) == 4 
             || (phaseUnit.flags & 0x80) == 0x80) {
               phaseUnit.state = 1;
            }
            break;
         case 1:
            {
               phaseUnit.flags |= 0x8000;
               phaseUnit.flags |= 8;
               // The impact position is clamped to x 0..765 and y >= 0 before the explosion
               // spawns.
               if (impactX < 0) impactX = 0;
               if (impactX > 765) impactX = 765;
               if (impactY < 0) impactY = 0;
               phaseUnit.spawnIfFree(impactX, impactY, (byte) 2);
               BattleScreen.spawnRequested = true;
               phaseUnit.state = 2;
               break;
            }
         case 2:
            {
               phaseUnit.flags |= 0x8000;
               if ((phaseUnit.flags & 0x800) == 0x800) {
                  phaseUnit.state = 3;
               }
               break;
            }
      }
   }

   /**
    * Frames from 2 onward mark the unit as hit (0x200). After frame 5 the unit is marked for
    * removal and enters state 1.
    */
   public static final void advanceIdleFrame(Unit idleUnit) {
      switch (idleUnit.state) {
         case 0:
            idleUnit.flags |= 0x8000;
            if (idleUnit.frame >= 2)
               idleUnit.flags |= 0x200;
            idleUnit.frame++;
            if (idleUnit.frame > 5) { 
               idleUnit.flags |= 8;
               idleUnit.state = 1;
            }
            break;
      }
   }

   public final void updateTimedState(Unit decayUnit) {
      int spawnX, spawnY;
      switch (decayUnit.state) {
         case 0:
            decayUnit.flags |= 0x8000;
            decayUnit.moveAccumulator += display.lastFrameTime;
            if (decayUnit.moveAccumulator > 80) {
               decayUnit.moveAccumulator = 0;
               decayUnit.stepCounter++;
            }
            decayUnit.frameLimit = 3;
            if (decayUnit.stepCounter > decayUnit.frameLimit) {
               decayUnit.setState(1);
               // Once the countdown ends, the unit's animation is switched according to its type:
               // 6, 7 or 8.
               if (decayUnit.type == 6) decayUnit.animation = GameData.weaponCrate;
               if (decayUnit.type == 7) decayUnit.animation = GameData.utilityCrate;
               if (decayUnit.type == 8) decayUnit.animation = GameData.healthCrate;
            }
            decayUnit.frame = 0;
            break;
         case 1:
            decayUnit.flags |= 0x8000;
            decayUnit.frame = 0;
            // In state 1 the subtype is changed to 3, so from then on the pickup rules in the
            // collision tables apply to this unit.
            decayUnit.subtype = 3;
            decayUnit.flags &= ~0x40;
            if ((decayUnit.flags & 2) == 2) {
               decayUnit.flags &= ~0x8000;
               break;
            }
            break;
            case 2:
               decayUnit.flags |= 8;
               spawnX = (decayUnit.body.position.posX >> 12);
               spawnY = (decayUnit.body.position.posY >> 12);
               decayUnit.spawnIfFree(spawnX, spawnY, (byte) 4);
               decayUnit.setState(3);
               break;
      }
   }

}
