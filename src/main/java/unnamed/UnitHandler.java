/*
 * Owns the game's units and drives them each frame: it integrates their motion, draws them, pairs
 * them for contact, and exposes per-kind state machines (updateState, updateShot,
 * advanceBlastFrame, updateCrate) that advance one unit per call. updateObjects first retires
 * units flagged 8, or puts a type 0 unit into state 5. It then moves every other unit in fixed
 * sub-steps under the shared static gravity, wind and thrust vectors. displayObjects places,
 * updates and draws every unit and rebuilds collisionObjects. resolveCollisions reads that list
 * next, filters pairs by subtype, and hands them to handleCollision, which tests bounding boxes
 * and dispatches to the effect methods. Positions and velocities are 20.12 fixed point, so ">> 12"
 * gives whole pixels, and units affect one another mostly through bits in their flags field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UnitHandler {

   /**
    * Source of screen size, lastFrameTime and battleScreen. The state machines add lastFrameTime
    * to their animation timers on each call.
    */
   private MainGameCanvas display;
   /**
    * Used for sound, random numbers, effects, terrain and advancing the level state.
    */
   private GameData gameData;

   /**
    * Master list in insertion order. Every loop over it re-reads objects.count on each pass, so a
    * unit appended while a loop runs is reached by that same loop.
    */
   public ObjectList objects;
   /**
    * Per-frame copy of the non-null entries of objects, in the same order, which resolveCollisions
    * pairs up.
    */
   public ObjectList collisionObjects;
   /**
    * Counts the entries added to collisionObjects in the current displayObjects pass.
    * resolveCollisions returns early when it is below 2.
    */
   private int collisionCount;

   /**
    * Static and shared by every handler, and each constructor call replaces it with (0,
    * GameData.FIXED_198_1). It is added on every sub-step to units without flag 0x40 or 0x1000000.
    */
   public static Vector2 gravity;
   /**
    * Created once when the class loads and not reset by the constructor, so a wind value set
    * elsewhere carries over to a new handler.
    */
   public static Vector2 wind = new Vector2(0, 0);
   /**
    * Reset to zero by each constructor call. Only units flagged 0x200000 feel it.
    */
   public static Vector2 thrust;

   public UnitHandler(MainGameCanvas display, GameData gameData) {
      this.display = display;
      this.gameData = gameData;
      gravity = new Vector2(0, GameData.FIXED_198_1);
      thrust = new Vector2(0, 0);
      objects = new ObjectList(40, 10);
      collisionObjects = new ObjectList(40, 10);
   }

   /**
    * Appends to the end, so the new unit is drawn after every existing unit and is the later
    * partner of any pair it forms in resolveCollisions.
    */
   public final void addObject(Unit entity) {
      objects.add(entity);
   }

   /**
    * Expects a non-empty list. With count 0 it asks ObjectList for index -1.
    */
   public final Unit getLastObject() {
      return objects.get(objects.count-1);
   }

   /**
    * Linear scan that returns the first unit whose type matches, or null when none does. If
    * several units share a type, insertion order decides which one is returned.
    */
   public final Unit findObjectByType(int type) {
      Unit entity = null;
      for (int i = 0; i < objects.count; i++) {
         if ((entity = objects.get(i)).type == type) return entity;
      }
      return null;
   }

   /**
    * Runs one physics frame. Units flagged 8 are retired; every other unit has its forces rebuilt
    * and is moved by the mover its type selects, over as many sub-steps as the frame needs. Slots
    * that return null are skipped. msDelta is overwritten with the slice length, which is why
    * frameDelta holds the caller's value.
    */
   public final void updateObjects(int msDelta) {
      // The longest allowed sub-step, in the same fixed-point scale as msDelta.
      int tickScale = GameData.FIXED_0_1;
      int frameDelta = msDelta;
      Unit entity;
      for (int i = 0; i < objects.count; i++) {
         if ((entity = objects.get(i)) != null) {
            // Flag 8 marks a unit to be retired.
            if ((entity.flags & 8) == 8) {
               // Retiring the type 6 unit with hitCount 48 can set turnState 10 with an endMode.
               // In campaign mode, endMode is 2 if scoreFlag is set and no other team has units
               // left, and 3 if scoreFlag is still 0. In party mode, endMode is 3 unless scoreFlag
               // is set and targetsHit is at least 5. The party check runs second, so its endMode
               // wins when both modes are on. Example: party mode, scoreFlag 1, targetsHit 4 gives
               // endMode 3.
               if (entity.type == 6 && entity.hitCount == 48) {
                  if (GameData.campaignMode) {
                     if (GameData.scoreFlag != 0) {
                        boolean allDead = true;
                        // Starts at index 1, so team 0 is not counted. A single non-zero unitsLeft
                        // among the rest keeps allDead false.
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
               // Flag 0x800 is set before removal. Any list still holding the unit, such as
               // collisionObjects until the next displayObjects, then sees it as finished.
               entity.flags |= 0x800;
               // A type 0 unit is not removed here. It stays in objects and is switched to state
               // 5.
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
            // Each sub-step rebuilds the force from scratch, so forces never carry over between
            // steps or frames.
            for (int tick = 0; tick < steps; tick++) {
               entity.body.clearForce();
               // Flag 0x40 or 0x1000000 exempts a unit from gravity, and flag 0x20 exempts it from
               // wind. Thrust applies only when 0x200000 is set, which updateState sets in
               // state 16.
               if ((entity.flags & 0x40) != 0x40 && (entity.flags & 0x1000000) != 0x1000000)
                  entity.body.addForce(gravity);
               if ((entity.flags & 0x20) != 0x20)
                  entity.body.addForce(wind);
               if ((entity.flags & 0x200000) == 0x200000)
                  entity.body.addForce(thrust);
               // Flag 0x40000 pulls the unit toward the target point (BattleScreen.targetX and
               // targetY). Both are shifted into 20.12 fixed point before taking the delta, and the
               // resulting force is scaled by 4.
               if ((entity.flags & 0x40000) == 0x40000)
                  entity.body.applyForce(FixedMath.sub(BattleScreen.targetX << 12, entity.body.position.posX) << 2, FixedMath.sub(BattleScreen.targetY << 12, entity.body.position.posY) << 2);
               // Types not listed here still get their forces summed but are not moved by this
               // method.
               switch (entity.type) {
                  case 0:
                     // A type 0 unit in state 4 or 5 starts each move with no horizontal velocity
                     // or force.
                     if (entity.state == 5 || entity.state == 4) {
                        entity.body.velocity.posX = 0;
                        entity.body.force.posX = 0;
                     }
                     entity.body.moveWithCollision(entity, msDelta);
                     // Flag 0x100000 is cleared after every move of a type 0 unit.
                     // resolveCollisions also clears it for each type 0 unit it takes as first in
                     // a pair.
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
                  case 32:
                     // A type 32 unit moves only in state 0. In other states its forces are still
                     // built, but this method does not move it.
                     if (entity.state == 0)
                        entity.body.moveWithTileCollision(entity, msDelta);
                     break;
                  case 34:
                     {
                        // Type 34 integrates its own velocity from force divided by mass and does
                        // not go through the body's collision movers.
                        entity.body.velocity.posX += FixedMath.mul(FixedMath.div(entity.body.force.posX, entity.body.mass), msDelta);
                        entity.body.velocity.posY += FixedMath.mul(FixedMath.div(entity.body.force.posY, entity.body.mass), msDelta);
                        int stepLength;
                        // stepLength is the distance covered this step, in fixed point, and moves
                        // is its whole-pixel part. The loop takes that many moves of about one
                        // pixel each. Example: a distance of 3.5 px means 3 moves of
                        // velocity*dt/3.5, so 3 px in total, and the fractional part is dropped.
                        // If the distance is under 1 px, the unit does not move at all.
                        int moves = (stepLength = FixedMath.mul(entity.body.velocity.length(), msDelta)) >> 12;
                        while (moves > 0) {
                           entity.body.position.posX += FixedMath.div(FixedMath.mul(entity.body.velocity.posX, msDelta), stepLength);
                           entity.body.position.posY += FixedMath.div(FixedMath.mul(entity.body.velocity.posY, msDelta), stepLength);
                           moves--;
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
    * rebuilds collisionObjects, which gets every non-null unit, whether it was drawn or not.
    */
   public final void displayObjects(Graphics g, int dx, int dy) {
      // Any exception ends the pass where it happened and is only printed. Units after that point
      // are then neither drawn nor added to collisionObjects this frame.
      try {
         Unit entity;
         // collisionObjects and collisionCount are rebuilt from scratch every call.
         // resolveCollisions relies on both, so it must run after this method.
         collisionObjects.clear();
         collisionCount = 0;
         for (int i = 0; i < objects.count; i++) {
            if ((entity = objects.get(i)) != null) {  
               // Converts the body position to whole pixels, subtracts the sprite anchor and then
               // the camera offset. Example: posX 100<<12, offsetX 15 and dx 40 give screenX 45.
               entity.screenX = (entity.body.position.posX >> 12) - entity.offsetX - dx;
               entity.screenY = (entity.body.position.posY >> 12) - entity.offsetY - dy;
               // update runs for every non-null unit before the visibility test, so off-screen
               // units still advance.
               entity.update(this);
               if (entity.animation != null) {
                  // A sprite is drawn while any part of its cell can overlap the screen: screenX
                  // from -cellWidth up to screenWidth, both ends included. Example: with cellWidth
                  // 30 it is drawn at screenX -30 but not at -31. Type 32 units are drawn wherever
                  // they are, and flag 0x80 forces drawing of any animated unit that fails the
                  // test.
                  if ((entity.screenX >= -entity.animation.cellWidth && entity.screenX <= display.screenWidth) 
                   && (entity.screenY >= -entity.animation.cellHeight && entity.screenY <= display.screenHeight) 
                   || entity.type == 32)
                        entity.draw(g, display.screenWidth, display.screenHeight);
                  else if ((entity.flags & 0x80) == 0x80)
                     entity.draw(g, display.screenWidth, display.screenHeight);                  
               } else {
                  // Units with no animation, such as a unit in updateState states 11 and 12, are
                  // tested against boundWidth and boundHeight instead. Flag 0x80 does not force
                  // these units to be drawn.
                  if ((entity.screenX >= -entity.boundWidth && entity.screenX <= display.screenWidth) 
                   && (entity.screenY >= -entity.boundHeight && entity.screenY <= display.screenHeight))
                        entity.draw(g, display.screenWidth, display.screenHeight);
               }
               collisionObjects.add(entity);
               collisionCount++;
            }
         }
      } catch (Exception e) {
            System.out.println("EXCEPTION IN displayObjects(): " + e);
      }
   }

   /**
    * Returns false as soon as it finds a busy unit (flag 0x8000) without the finished flag 0x800.
    * Units that are not busy are ignored, and an empty list gives true.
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
    * Tells whether the pixel point (x, y) is at least a type-dependent radius from every unit's
    * position: 80 px for type 0, 50 px for type 12 and 30 px for type 21. For any other type,
    * radius stays 0. Example: type 12 at (100, 100) with a unit at (130, 140) is 50 px away, which
    * is not below 50, so the point counts as clear. An empty list gives true.
    */
   public final boolean isAreaClear(int x, int y, int type) {
      Vector2 checkPos = new Vector2(x << 12, y << 12);
      Unit entity;
      int radius = 0;
      for (int i = 0; i < objects.count; i++) {
         entity = objects.get(i);
         // The radius depends only on type, so every pass of the loop picks the same value.
         switch (type) {
            case 0:
               radius = 80 << 12;
               break;
            case 12:
               radius = 50 << 12;
               break;
            case 21:
               radius = 30 << 12;
               break;
         }
         // The comparison is in 20.12 fixed point, which is why both the point and the radii are
         // shifted by 12.
         if (Vector2.distance(checkPos, entity.body.position) < radius) return false;
      }
      return true;
   }

   /**
    * Tests each pair in collisionObjects, so it must follow displayObjects in the frame. A pair
    * may first pass a proximity check for a type 0 unit with a type 12 unit. It then goes through
    * the subtype table, then cancellation for retired or finished units, same-label pairs and
    * young subtype 2 units, before handleCollision runs the box test.
    */
   public final void resolveCollisions() {
      Unit first, second;
      // 40 px in 20.12 fixed point, used first as a box test on each axis and then as a radius.
      int softCollisionDistance = 40 << 12;
      boolean collision = false;
      if (collisionCount < 2) return;
      // Each unordered pair is tested once, with first always earlier in the list than second.
      // The subtype tables below are written for that order.
      for (int i = 0; i < collisionObjects.count-1; i++) {
         first = collisionObjects.get(i);
         // Type 0 units lose flag 0x100000 here, as each one is taken as first in a pair.
         if (first.type == 0) first.flags &= ~0x100000;
         for (int j = i + 1; j < collisionCount; j++) {
            second = collisionObjects.get(j);
            collision = false;
            // A type 0 unit within 40 px of a later type 12 unit gives the type 12 unit flag
            // 0x200. If the type 0 unit is flagged 8, is in state 4 or 5, or is outside the 40 px
            // box on either axis, the whole pair is skipped, including the subtype table below.
            if (first.type == 0 && second.type == 12) {
               int dx = first.body.position.posX - second.body.position.posX;
               int dy = first.body.position.posY - second.body.position.posY;
               // The axis checks reject far pairs before the distance call. Example: a dx of 50 px
               // exceeds 40 px, so the pair is skipped without computing a distance.
               if ((first.flags & 8) == 8
                || first.state == 4 
                || first.state == 5
                || dx < -softCollisionDistance 
                || dx > softCollisionDistance 
                || dy < -softCollisionDistance
                || dy > softCollisionDistance)
                  continue;
               if (Vector2.distance(first.body.position, second.body.position) < softCollisionDistance) {
                  second.flags |= 0x200;
               }
            }
            // This table decides which subtype pairs may collide. Subtype 5 deliberately falls
            // into case 6, which re-checks the same partners. Any subtype of first outside 1–6
            // skips the pair.
            switch (first.subtype) {
               case 1:
                  switch (second.subtype) {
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
                  switch (second.subtype) {
                     case 1:
                     case 3:
                     case 4:
                        collision = true;
                        break;
                  }
                  break;
               case 3:
                  switch (second.subtype) {
                     case 1:
                     case 2:
                     case 4:
                     case 5:
                        collision = true;
                        break;
                  }
                  break;
               case 4:
                  switch (second.subtype) {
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
                  switch (second.subtype) {
                     case 1:
                     case 3:
                     case 4:
                        collision = true;
                        break;
                  }
                  // falls through
               case 6:
                  switch (second.subtype) {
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
            // A pair in which either unit is retired (8) or finished (0x800) never reaches
            // handleCollision, whatever the table decided.
            if ((first.flags & 8) == 8 
             || (second.flags & 8) == 8) collision = false;
            if ((first.flags & 0x800) == 0x800 
             || (second.flags & 0x800) == 0x800) collision = false;
            // For a subtype 1 and subtype 2 pair, equal labels between a type 0 and a type 1 unit
            // cancel the hit. Unless first is type 0 and second is type 1, the subtype 2 unit must
            // also be older than five frame times. Example: with lastFrameTime 40 ms, a subtype 2
            // unit started less than 200 ms ago is ignored.
            if (first.subtype == 2 
             && second.subtype == 1 
             && collision == true 
             || first.subtype == 1 
             && second.subtype == 2 
             && collision == true) {
               if (first.type == 1 
                && second.type == 0) {
                  if (first.label.equals(second.label)) collision = false;
               }
               // This check runs whether or not the previous type 1/type 0 check matched. Its else
               // branch also handles the case where first is type 1, so the time filter applies
               // there as well.
               if (first.type == 0 
                && second.type == 1) {
                  if (first.label.equals(second.label)) collision = false;
               } else {
                  if (first.subtype == 2) {
                     // startTime is read from whichever unit is subtype 2.
                     if (System.currentTimeMillis() - first.startTime < display.lastFrameTime * 5) collision = false;
                  } else {
                     if (System.currentTimeMillis() - second.startTime < display.lastFrameTime * 5) collision = false;
                  }
               }
            }
            if (collision == true) handleCollision(first, second);
         }
      }
   }
   
   /**
    * Tests axis-aligned box overlap, then routes the pair to the effect method for its two
    * subtypes. Each box starts at the pixel position minus width and height and spans boundWidth
    * and boundHeight. Because the comparisons are strict, boxes that only touch still overlap.
    * Example: firstX 10 with boundWidth 20 reaches 30, so secondX 30 passes and secondX 31
    * returns.
    */
   public final void handleCollision(Unit first, Unit second) {
      int firstX = (first.body.position.posX >> 12) - first.width;
      int firstY = (first.body.position.posY >> 12) - first.height;
      int secondX = (second.body.position.posX >> 12) - second.width;
      int secondY = (second.body.position.posY >> 12) - second.height;
      if (firstX + first.boundWidth < secondX) return;
      if (secondX + second.boundWidth < firstX) return;
      if (firstY + first.boundHeight < secondY) return;
      if (secondY + second.boundHeight < firstY) return;
      // Arguments are reordered so each effect method gets its units in one fixed role order,
      // whichever unit came first in the list. For instance, projectileHit always receives the
      // subtype 1 unit first. A subtype 5 unit acts only on a call where its frame is 1.
      switch (first.subtype) {
         case 1:
            switch (second.subtype) {
               case 1:
                  bounceOff(first, second);
                  break;
               case 2:
                  projectileHit(first, second);
                  break;
               case 3:
                  pickUpItem(first, second);
                  break;
               case 4:
                  markHit(first, second);
                  break;
               case 5:
                  if (second.frame == 1) applyKnockback(first, second);
                  break;
            }
            break;
         case 2:
            switch (second.subtype) {
               case 1:
                  projectileHit(second, first);
                  break;
               case 3:
                  explode(first, second);
                  break;
               case 4:
                  triggerBump(first, second);
                  break;
            }
            break;
         case 3:
            switch (second.subtype) {
               case 1:
                  pickUpItem(second, first);
                  break;
               case 2:
                  explode(second, first);
                  break;
               case 5:
                  if (second.frame == 1) blowUpCrate(first, second);
                  break;
            }
            break;
         case 4:
            switch (second.subtype) {
               case 1:
                  markHit(second, first);
                  break;
               case 2:
                  triggerBump(second, first);
                  break;
               case 5:
                  if (second.frame == 1) onContact(first, second);
                  break;
            }
            break;
         case 5:
            if (first.frame == 1) {
               switch (second.subtype) {
                  case 1:
                     applyKnockback(second, first);
                     break;
                  case 3:
                     blowUpCrate(second, first);
                     break;
                  case 4:
                     onContact(second, first);
                     break;
               }
            }
            break;
         }
   }

   /**
    * This pushes pushedUnit away from weaponUnit. The distance is clamped to at least 10 px to
    * avoid huge values at close range. Scale is weapon width divided by distance, so the push
    * fades with distance. The y term aims 10 px above the unit's position, which biases the push
    * upward. Example: a 20 px wide weapon at 40 px distance gives a scale of 0.5 times power along
    * the unit vector.
    */
   private void applyImpulse(Unit pushedUnit, Unit weaponUnit, int power) {
      int nx = 0, ny = 0, scale = 0;
      int distance;
      if ((distance = Vector2.distance(pushedUnit.body.position, weaponUnit.body.position)) < 10 << 12) distance = 10 << 12;
      scale = FixedMath.div(weaponUnit.boundWidth << 12, distance);
      nx = FixedMath.mul(scale, FixedMath.div(pushedUnit.body.position.posX - weaponUnit.body.position.posX, distance));
      // Velocity is added to, not replaced, so the push combines with existing motion and with any
      // other push in the same frame.
      pushedUnit.body.velocity.posX += FixedMath.mul(power, nx);
      ny = FixedMath.mul(scale, FixedMath.div(pushedUnit.body.position.posY - (10 << 12) - weaponUnit.body.position.posY, distance));
      pushedUnit.body.velocity.posY += FixedMath.mul(power, ny);
   }

   /**
    * Called with the subtype 2 unit as bumpUnit and the subtype 4 unit as bumpedUnit. Either unit
    * of type 31 goes to state 1. A bumpUnit of type 1, 13, 20, 21 or 23 also goes to state 1, and
    * is additionally flagged 8 when it touched a type 21 unit.
    */
   private void triggerBump(Unit bumpUnit, Unit bumpedUnit) {
      if (bumpedUnit.type == 31) bumpedUnit.setState(1);
      if (bumpUnit.type == 31) bumpUnit.setState(1);
      switch (bumpUnit.type) {
         case 1:
         case 13:
         case 20:
         case 21:
         case 23:
            if (bumpedUnit.type == 21) bumpUnit.flags |= 8;
            bumpUnit.setState(1);
            break;
      }
   }

   /**
    * Receives the subtype 1 unit first and the subtype 2 unit second. The weapon's type picks the
    * outcome: types 1, 13, 20 and 23 go to state 1, type 18 goes to state 2, and other types are
    * left as they are. A hitUnit already flagged 0x200 stops everything, including the weapon's
    * state change.
    */
   private void projectileHit(Unit hitUnit, Unit weaponUnit) {
      // A unit that was already hit this frame (0x200) is ignored.
      if ((hitUnit.flags & 0x200) == 0x200) return;      
      switch (weaponUnit.type) {
         case 1:
            if (hitUnit.type == 0 && weaponUnit.type == 1) {
               // A type 0 unit hit by a type 1 weapon takes a quarter of the weapon's velocity in
               // place of its own. The arithmetic shift rounds toward minus infinity. Example:
               // weapon vx 200<<12 gives 50<<12.
               hitUnit.body.velocity.posX = weaponUnit.body.velocity.posX >> 2;
               hitUnit.body.velocity.posY = weaponUnit.body.velocity.posY >> 2; 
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
   
   /**
    * Receives the subtype 2 unit first and the subtype 3 unit second, and retires both through
    * flag 8.
    */
   private void explode(Unit explodeUnit, Unit collisionUnit) {
      explodeUnit.flags |= 8;
      collisionUnit.flags |= 8;
      // The explosion is spawned at the explodeUnit's pixel position. BattleScreen.spawnRequested
      // is set after spawnIfFree.
      explodeUnit.spawnIfFree((explodeUnit.body.position.posX >> 12), (explodeUnit.body.position.posY >> 12), (byte) 2);
      BattleScreen.spawnRequested = true;
   }

   /**
    * Whichever unit is in state 15 or 25 is the source, and the other unit is pushed. Flag 0x200
    * stops a repeat in the same contact. State 25 drains healthChange by 999 and pushes with 22.0 power.
    * State 15 drains 30, with power 200<<10 (50.0) or 400<<10 (100.0) depending on the side.
    */
   private void bounceOff(Unit bounceUnit, Unit collisionUnit) {
      // When both units are in state 15 or 25, the else branch runs with bounceUnit as the source.
      // When neither is, nothing happens.
      if (bounceUnit.state != 15 
       && bounceUnit.state != 25) {
         if (collisionUnit.state == 15 
          || collisionUnit.state == 25) {
            if ((bounceUnit.flags & 0x200) == 0x200) return;
            bounceUnit.flags |= 0x200;
            if (collisionUnit.state == 25) {
               bounceUnit.healthChange -= 999;
               applyImpulse(bounceUnit, collisionUnit, 22 << 12);
            } else {
               bounceUnit.healthChange -= 30;
               applyImpulse(bounceUnit, collisionUnit, 200 << 10);
            }
            // Sound 28 plays when collisionUnit was the source and sound 15 when bounceUnit was.
            // State 10 in updateState stops sound 15.
            if (GameData.soundEnabled == true) {
               gameData.intro.playAlert(28);
            }
         }
      } else {
         if ((collisionUnit.flags & 0x200) == 0x200) return;        
         collisionUnit.flags |= 0x200;
         if (bounceUnit.state == 25) {
            collisionUnit.healthChange -= 999;
            applyImpulse(collisionUnit, bounceUnit, 22 << 12);      
         } else {
            collisionUnit.healthChange -= 30;
            applyImpulse(collisionUnit, bounceUnit, 400 << 10);
         }   
         if (GameData.soundEnabled == true) {
            gameData.intro.playAlert(15);
         }
      }
   }
 
   /**
    * Receives the subtype 1 unit first and the subtype 3 unit second, and only a type 0 collector
    * picks anything up. For type 6 and 7 crates, hitCount is the index into the collector's ammo
    * and into weaponNames. A hitCount 48 crate touched by a computer player's unit matches neither
    * branch and stays in play.
    */
   private void pickUpItem(Unit collectorUnit, Unit crateUnit) {
      if (collectorUnit.type == 0) {
         switch (crateUnit.type) {
            case 6:
            case 7:
               // The special pickup (hitCount 48) is collected only by human players. Collecting
               // it sets GameData.scoreFlag and, in a bonus round, selects the previous slot.
               if (crateUnit.hitCount == 48 && GameData.players[collectorUnit.playerIndex].isComputer == false) {
                  GameData.scoreFlag = 1;
                  if (GameData.campaignMode == true) gameData.advanceLevelState((byte)(GameData.campaignLevel - 1)); 
                  crateUnit.flags |= 8;
                  // Ammo rises only from values 0 to 98, which caps it at 99, and a negative count
                  // is left unchanged. Example: 98 becomes 99, and 99 stays 99.
                  if (GameData.players[collectorUnit.playerIndex].ammo[crateUnit.hitCount] >= 0 
                   && GameData.players[collectorUnit.playerIndex].ammo[crateUnit.hitCount] < 99) 
                     GameData.players[collectorUnit.playerIndex].ammo[crateUnit.hitCount]++;
                  // The weapon name is shown for this pickup only outside tutorial, campaign and
                  // party modes. The regular branch below also names the weapon in party mode.
                  if (GameData.tutorialMode == false && GameData.campaignMode == false && GameData.partyMode == false) { 
                     display.battleScreen.showBanner(" 1 x " + GameData.weaponNames[crateUnit.hitCount] + " ", (byte) 3);
                  } else {
                     display.battleScreen.showBanner("?", (byte) 3);   
                  }
                  if (GameData.soundEnabled == true) {
                     gameData.intro.playAlert(3);
                  }
               } else if (crateUnit.hitCount != 48) {
                  crateUnit.flags |= 8;
                  if (GameData.players[collectorUnit.playerIndex].ammo[crateUnit.hitCount] >= 0 
                   && GameData.players[collectorUnit.playerIndex].ammo[crateUnit.hitCount] < 99) 
                     GameData.players[collectorUnit.playerIndex].ammo[crateUnit.hitCount]++;
                  if (GameData.tutorialMode == false && GameData.campaignMode == false) { 
                     display.battleScreen.showBanner(" 1 x " + GameData.weaponNames[crateUnit.hitCount] + " ", (byte) 3);
                  } else {
                     display.battleScreen.showBanner("?", (byte) 3);   
                  }
                  if (GameData.soundEnabled == true) {
                     gameData.intro.playAlert(3);
                  }
               }
               break;
            case 8:
               // A type 8 crate adds 25 to value, capped at 200, then refreshes the labels.
               // Example: 190 becomes 215 and is cut to 200.
               crateUnit.flags |= 8;
               collectorUnit.value += 25;
               if (collectorUnit.value > 200) collectorUnit.value = 200;
               collectorUnit.renderLabels();
               break; 
         }
      }
   }

   /**
    * Receives the subtype 1 unit first and the subtype 4 unit second. Only a type 12 weaponUnit
    * changes: it gets flag 0x200, the same flag the proximity test in resolveCollisions sets on
    * type 12 units. One already flagged is left alone.
    */
   private void markHit(Unit touchingUnit, Unit weaponUnit) {
      if ((weaponUnit.flags & 0x200) == 0x200) return;
      switch (weaponUnit.type) {
         case 12:
            weaponUnit.flags |= 0x200;
            break;
      }
   }

   private void applyKnockback(Unit knockedUnit, Unit weaponUnit) {
      // Receives the subtype 1 unit first and the subtype 5 unit second. A weaponUnit flagged
      // 0x200 does nothing, and advanceBlastFrame sets that flag from frame 2 on.
      if ((weaponUnit.flags & 0x200) == 0x200) return;
      int change, distance;
      // This starts from 1.0 (4096 in 20.12) and subtracts distance*GameData.FIXED_0_5 relative
      // to half the weapon width. It is then scaled by blastDamage. Example: with distance equal
      // to half the width and a factor of 1.0, the result is 0 and the random fallback is used.
      change = 4096 - FixedMath.div(FixedMath.mul((distance  = Vector2.distance(knockedUnit.body.position, weaponUnit.body.position)), GameData.FIXED_0_5), (weaponUnit.boundWidth >> 1) << 12);
      // blastDamage is turned into 20.12, multiplied by the factor and shifted back to whole
      // units. Example: a factor of -0.25 (-1024) with blastDamage 40 gives -10.
      change = FixedMath.mul((weaponUnit.blastDamage << 12), change) >> 12;
      // A non-negative result becomes a random hit of -4 to -15, so every knockback costs some
      // healthChange.
      if (change >= 0) {
         change = -gameData.randomInt(4, 15);
      }
      knockedUnit.healthChange += change;
      // Flag 0x200 on the knocked unit is what updateState reads to move it into state 3.
      knockedUnit.flags |= 0x200;
      // Only weapon types 2, 3 and 4 push, with power 10, 22 and 40. Any other type deals the
      // damage without a push.
      switch (weaponUnit.type) {
         case 2:
            applyImpulse(knockedUnit, weaponUnit, 10 << 12);
            break;
         case 3:
            applyImpulse(knockedUnit, weaponUnit, 22 << 12);
            break;
         case 4:
            applyImpulse(knockedUnit, weaponUnit, 40 << 12);
            break;
      }
      // Each knockback overwrites BattleScreen.focusActor, so the last unit knocked in a frame is
      // the one left there.
      BattleScreen.focusActor = knockedUnit;
   }

   /**
    * Receives the subtype 3 unit first and the subtype 5 unit second. The crate is retired, a tile
    * request goes to terrain at its pixel position, and a new type 3 unit is appended there.
    */
   private void blowUpCrate(Unit crateUnit, Unit blastUnit) {
      crateUnit.flags |= 8;
      gameData.terrain.tryPlaceTile((short)(crateUnit.body.position.posX >> 12), (short)(crateUnit.body.position.posY >> 12), (byte) 2, 1); 
      addObject(new Unit(display, gameData, 3, (crateUnit.body.position.posX >> 12), (crateUnit.body.position.posY >> 12), 1, (byte) 0));
   }

   /**
    * Receives the subtype 4 unit first and the subtype 5 unit second. A type 12 unit is pushed
    * with the same per-type powers as in applyKnockback, but it takes no damage and gets no 0x200
    * flag. Types 21 and 31 go to state 1.
    */
   private void onContact(Unit hitUnit, Unit blastUnit) {
      switch (hitUnit.type) {
         case 12:
            switch (blastUnit.type) {
               case 2:
                  applyImpulse(hitUnit, blastUnit, 10 << 12);
                  break;
               case 3:
                  applyImpulse(hitUnit, blastUnit, 22 << 12);
                  break;
               case 4:
                  applyImpulse(hitUnit, blastUnit, 40 << 12);
                  break;
            }
            break;
         case 21:
            hitUnit.setState(1);
            break;
         case 31:
            hitUnit.setState(1);
            break;
      }
   }

   /**
    * Advances one unit's state machine by one call. Most states share a timer: lastFrameTime is
    * added to moveAccumulator, and once the sum exceeds 80 it resets to 0 and stepCounter moves
    * on, with the excess dropped. stepCounter then wraps to 0 past frameLimit, and frame is read
    * from that state's pattern table. Example: at 50 ms per call the accumulator goes 50, then
    * 100, so the step advances on every second call.
    */
   public final void updateState(Unit updateUnit) {
      // A unit hit this frame (0x200) goes into state 3 unless it is dying (0x400), finished
      // (0x800) or already in the 0x10000 fall state. If it is the current player's unit, that
      // player's weapon selection goes back to the default first.
      if ((updateUnit.flags & 0x200) == 0x200 
       && (updateUnit.flags & 0x400) != 0x400 
       && (updateUnit.flags & 0x800) != 0x800 
       && (updateUnit.flags & 0x10000) != 0x10000) {
         if (updateUnit == GameData.players[BattleScreen.activeIndex].activeUnit) GameData.players[BattleScreen.activeIndex].resetWeapon();
         updateUnit.setState(3);
      }
      if ((updateUnit.flags & 0x400) != 0x400 
       && (updateUnit.flags & 0x800) != 0x800) {
         // Forced drawing or a position at or above the top edge sets healthChange to -value, but only
         // for computer-controlled players.
         if ((updateUnit.flags & 0x80) == 0x80
          || (updateUnit.body.position.posY >> 12) <= 0) {
            if (GameData.players[updateUnit.playerIndex].isComputer == true 
             && updateUnit.value > 0) {
               // Example: value 75 gives healthChange -75.
               updateUnit.healthChange = -updateUnit.value;
            }
         }
      }
      // Busy (0x8000) and thrust (0x200000) are cleared every call. Each state below sets them
      // again if they still apply.
      updateUnit.flags &= ~0x8000;
      updateUnit.flags &= ~0x200000;
      switch(updateUnit.state) {
         case 0:
            // frameLimit 0 pins stepCounter at 0, so the frame is zeroBytes[0].
            updateUnit.frameLimit = 0;
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.zeroBytes[updateUnit.stepCounter];
            break;
         case 1:
            updateUnit.flags |= 0x8000;
            if ((updateUnit.flags & 1) == 1) {
               // Bit 1 of flags picks the sign of a horizontal velocity of 120<<12, which is
               // written again on every call. The animation cycles patternA entries 0 to 5.
               updateUnit.body.velocity.posX = -(120 << 12);
            } else {
               updateUnit.body.velocity.posX = 120 << 12;
            }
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
            // A computer player's unit in state 2 is reset to idle with a zero aim straight away.
            if (GameData.players[updateUnit.playerIndex].isComputer) {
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
            // State 2 returns to idle once flag 2 is set. The frame for this call has already been
            // chosen by then.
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
            // Clears flag 0x10000, which state 9 sets and which stops the hit test at the top of
            // this method from firing.
            updateUnit.flags &= ~0x10000;
            if ((updateUnit.flags & 2) != 2) {
               updateUnit.flags |= 0x8000;
               // Bit 1 is set when the whole-pixel horizontal velocity is zero or negative, and
               // cleared otherwise.
               if (updateUnit.body.velocity.posX >> 12 <= 0) {
                  updateUnit.flags |= 1;
               } else {
                  updateUnit.flags &= ~1;
               }
               // animation speed follows horizontal speed
               int speed = FixedMath.div(FixedMath.abs(updateUnit.body.velocity.posX), 150 << 12);
               // Example: timeStep 40 and |vx| 75<<12 give a factor of 0.5 and add 20 per call.
               // After five calls the total exceeds 80 and the cycle steps once more, on top of
               // the moveAccumulator step above.
               updateUnit.turnAccumulator += FixedMath.mul(display.battleScreen.timeStep << 12, speed) >> 12;
               if (updateUnit.turnAccumulator > 80) {
                  updateUnit.stepCounter++;
                  updateUnit.turnAccumulator = 0;
               }
               // Indices 0 to 7 of patternC are used here.
               if (updateUnit.stepCounter > 7) updateUnit.stepCounter = 0;
               updateUnit.frame = GameData.patternC[updateUnit.stepCounter];
            } else {
               // With flag 2 set, the unit shows zeroBytes[0] instead of cycling.
               updateUnit.frameLimit = 0;
               if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
               updateUnit.frame = GameData.zeroBytes[updateUnit.stepCounter];
            }
            // The unit settles when both velocity components truncate to 0 px and flag 2 is set.
            // It then returns to state 0 if value is positive, or is flagged 8 and sent to state 4
            // otherwise. Because ">> 12" rounds down, a small negative velocity such as -0.5 px
            // reads as -1 and keeps the unit in state 3.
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
            // healthChange is zeroed on every call while dying.
            updateUnit.healthChange = 0;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator  > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            updateUnit.flags |= 0x8000;
            // Swaps in the death sprite with its own anchor of 15, 31 and sets the dying flag
            // 0x400. That flag disables both checks at the top of this method.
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
            // setState, and the frame is held at GameData.deathFrames[13].
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               updateUnit.state = 5;
               updateUnit.stepCounter = 13;
            }
            // stepCounter stays within 0 to 13 here, so deathFrames needs at least 14 entries.
            updateUnit.frame = GameData.deathFrames[updateUnit.stepCounter];
            break;
         case 5:
            // State 5 marks the unit finished (0x800) and not busy, and clears 0x40 so gravity
            // applies to it.
            updateUnit.healthChange = 0;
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
         // State 7 loops patternC until flag 2 is set. State 8 then chooses state 9 or 10 from the
         // frame it ended on.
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
            // Frames below 7 lead to state 9, and 7 or above lead to state 10.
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
            // Flag 0x10000 keeps the hit test at the top of this method from moving the unit to
            // state 3 while in this state.
            updateUnit.flags |= 0x10000;
            updateUnit.frameLimit = 3;
            if (updateUnit.body.velocity.posX >> 12 <= 0) {
               updateUnit.flags |= 1;
            } else {
               updateUnit.flags &= ~1;
            }
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 0;
            updateUnit.frame = GameData.fillPattern[updateUnit.stepCounter];
            // Dust is emitted only on the ground or at low fall speed. dustReady alternates so
            // that fast horizontal motion emits on every other qualifying call.
            if ((updateUnit.flags & 2) != 2
             && updateUnit.body.velocity.posY >> 12 >= 10) break;
            if (!updateUnit.dustReady) {
               updateUnit.dustReady = true;
               break;
            }
            if (updateUnit.body.velocity.posX >> 12 < -10
             || updateUnit.body.velocity.posX >> 12 > 10) {
               // The dust puff is spawned 4 px above the unit with direction (0, -1) and a last
               // argument of 1500.
               gameData.effects.spawn((byte) 0, updateUnit.body.position.posX >> 12, (updateUnit.body.position.posY >> 12) - 4, 0, -1, 1500);
               updateUnit.dustReady = false;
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
                  // When the cycle ends, this stops sound 15, the one bounceOff plays when
                  // bounceUnit is the source.
                  gameData.intro.stop(15);
               }
               updateUnit.stepCounter = 0;
               updateUnit.setState(0);
            }
            // stepCounter was reset to 0 before this read, so the index stays within 0 to 7.
            updateUnit.frame = GameData.alternatePattern[updateUnit.stepCounter];
            break;
         // State 11 runs 4 steps, then switches to state 12 with no sprite. It also clears 0x4000
         // and sets 0x40, so gravity does not act during the move.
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
               // At step 2 the position is set from teleportX and teleportY, the stored
               // destination. A type 9 unit is added once the stepCounter passes 8.
               updateUnit.body.position.posX = updateUnit.teleportX;
               updateUnit.body.position.posY = updateUnit.teleportY;
            }
            if (updateUnit.stepCounter > updateUnit.frameLimit) {
               updateUnit.setState(13);
               // The new type 9 unit is added at the destination pixel position.
               addObject(new Unit(display, gameData, 9, (updateUnit.body.position.posX >> 12), (updateUnit.body.position.posY >> 12), 0, (byte) 0));
            }
            updateUnit.frame = 0;
            break;
         case 13:
            updateUnit.flags |= 0x8000;
            updateUnit.frameLimit = 5;
            // The check runs before the timer update, so the alert is requested on every call made
            // while stepCounter is 0.
            if (updateUnit.stepCounter == 0 && GameData.soundEnabled == true) gameData.intro.playAlert(19);
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            // At step 3 the normal sprite returns and gravity applies again.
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
            // A negative vertical velocity, which moves up the screen, cycles patternD over 8
            // frames. Otherwise the animation cycles patternB over 3 frames.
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
            // During steps 0 and 1 the frame is 20, and the method returns before the flag 2
            // check, so landing cannot end the state yet. While stepCounter is 2, the vertical
            // velocity is set to -(160<<12) on each call, again returning early.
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
                  // When flipped is 0, the puffs start half a cell to the left. This reads
                  // animation.cellWidth, so the unit needs a non-null animation here.
                  if (updateUnit.flipped == 0) emitX -= updateUnit.animation.cellWidth >> 1;
                  int emitY = updateUnit.body.position.posY >> 12;
                  // three puffs with random sideways drift, staggered by 50 ms
                  for (int puff = 0; puff < 3; puff++) {
                     int dirX = 0;
                     int dirY = gameData.randomInt(0, 1);
                     int roll;
                     // Roll 0 gives dirX 1, roll 1 gives -1, and any other roll leaves 0. dirY is
                     // 0 or 1.
                     if ((roll = gameData.randomInt(0, 2)) == 0) {
                        dirX = 1;
                     } else if (roll == 1) {
                        dirX = -1;
                     }
                     // The last argument staggers the three puffs at 0, 50 and 100.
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
            // State 16 keeps busy and thrust set, which makes updateObjects add the thrust vector.
            // This method gives it no exit of its own.
            updateUnit.flags |= 0x200000;
            break;
         case 25:
            updateUnit.flags |= 0x8000;
            updateUnit.moveAccumulator += display.lastFrameTime;
            if (updateUnit.moveAccumulator > 80) {
               updateUnit.moveAccumulator = 0;
               updateUnit.stepCounter++;
            }
            // Steps 0 to 2 show frames 23, 24 and 25, and at step 3 the unit returns to idle with
            // frame 0. This is the state that bounceOff treats as the 999-damage source.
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
            // Each time flag 2 is set, it is cleared, the steps restart and the aim is set with
            // 60<<12 and 90<<12.
            if ((updateUnit.flags & 2) == 2) {
               updateUnit.flags &= ~2;
               updateUnit.stepCounter = 0;
               updateUnit.setAimByAngle(60 << 12, 90 << 12);
            }
            updateUnit.frameLimit = 2;
            // Past frameLimit the counter is held at 2 instead of wrapping, so tailPattern[2] is
            // kept.
            if (updateUnit.stepCounter > updateUnit.frameLimit) updateUnit.stepCounter = 2;
            updateUnit.frame = GameData.tailPattern[updateUnit.stepCounter];
            break;
      }
   }

   /**
    * Runs a shot unit through three states. State 0 waits until flag 4 or 0x80 is set. State 1
    * takes one call that flags the shot 8 and spawns at the clamped impact point. State 2 waits
    * for 0x800 before moving to state 3. States are assigned directly rather than through
    * setState.
    */
   public final void updateShot(Unit shotUnit) {
      int impactX = (shotUnit.body.position.posX >> 12), impactY =  (shotUnit.body.position.posY >> 12);
      switch (shotUnit.state) {
         case 0:
            shotUnit.flags |= 0x8000;
            if ((shotUnit.flags & 4) == 4 
             || (shotUnit.flags & 0x80) == 0x80) {
               // The spawn happens on the next call, at the position the unit has by then.
               shotUnit.state = 1;
            }
            break;
         case 1:
            {
               shotUnit.flags |= 0x8000;
               shotUnit.flags |= 8;
               // Impact x is clamped to 0 through 765 px, and y is clamped only from below, at 0.
               // Example: x 800 becomes 765.
               if (impactX < 0) impactX = 0;
               if (impactX > 765) impactX = 765;
               if (impactY < 0) impactY = 0;
               shotUnit.spawnIfFree(impactX, impactY, (byte) 2);
               BattleScreen.spawnRequested = true;
               shotUnit.state = 2;
               break;
            }
         case 2:
            {
               shotUnit.flags |= 0x8000;
               if ((shotUnit.flags & 0x800) == 0x800) {
                  shotUnit.state = 3;
               }
               break;
            }
      }
   }

   /**
    * Each call in state 0 advances frame by one, and 0x200 is set on calls that start at frame 2
    * or later. Example: from frame 0 the calls see frames 0 to 5. The sixth call leaves frame 6,
    * sets flag 8 and moves to state 1, after which further calls do nothing.
    */
   public static final void advanceBlastFrame(Unit blastUnit) {
      switch (blastUnit.state) {
         case 0:
            blastUnit.flags |= 0x8000;
            if (blastUnit.frame >= 2)
               blastUnit.flags |= 0x200;
            blastUnit.frame++;
            if (blastUnit.frame > 5) { 
               blastUnit.flags |= 8;
               blastUnit.state = 1;
            }
            break;
      }
   }

   /**
    * Runs a crate. State 0 plays 4 steps, then picks the sprite by type 6, 7 or 8 and moves to
    * state 1. State 1 makes the crate subtype 3, which the collision table pairs with subtype 1,
    * 2, 4 and 5 units, and lets gravity act. State 2 retires it with a spawn of kind 4 and moves
    * to state 3.
    */
   public final void updateCrate(Unit crateUnit) {
      switch (crateUnit.state) {
         case 0:
            crateUnit.flags |= 0x8000;
            crateUnit.moveAccumulator += display.lastFrameTime;
            if (crateUnit.moveAccumulator > 80) {
               crateUnit.moveAccumulator = 0;
               crateUnit.stepCounter++;
            }
            crateUnit.frameLimit = 3;
            if (crateUnit.stepCounter > crateUnit.frameLimit) {
               crateUnit.setState(1);
               if (crateUnit.type == 6) crateUnit.animation = GameData.weaponCrate;
               if (crateUnit.type == 7) crateUnit.animation = GameData.utilityCrate;
               if (crateUnit.type == 8) crateUnit.animation = GameData.healthCrate;
            }
            crateUnit.frame = 0;
            break;
         case 1:
            crateUnit.flags |= 0x8000;
            crateUnit.frame = 0;
            crateUnit.subtype = 3;
            crateUnit.flags &= ~0x40;
            // Once flag 2 is set, the crate stops being busy, so allObjectsFinished no longer
            // waits on it.
            if ((crateUnit.flags & 2) == 2) {
               crateUnit.flags &= ~0x8000;
               break;
            }
            break;
            case 2:
               crateUnit.flags |= 8;
               crateUnit.spawnIfFree((crateUnit.body.position.posX >> 12), (crateUnit.body.position.posY >> 12), (byte) 4);
               crateUnit.setState(3);
               break;
      }
   }

}
