/*
 * Keeps every game object in one list and runs them each frame. updateObjects drops objects marked
 * with flag 8 and integrates the rest in sub-steps under the shared gravity, wind and extra
 * forces. draw works out screen positions, calls each object's update, draws what is on screen and
 * refills visibleObjects, which checkCollisions then pairs by kind and hands to resolveCollision
 * and its handlers. The state methods advance animation frames and keep flag 0x8000 set while an
 * object is busy, which allFinished reads. Positions are fixed point with 12 fractional bits, so
 * >> 12 gives pixels and << 12 turns pixels back into fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityManager
{
	private GameCanvas game;
	private GameState state;
	
	/**
	 * Every object in the order it was added; updateObjects removes entries from it in place.
	 */
	public ObjectList objects;
	/**
	 * Rebuilt by each draw call with every non-null object, whether or not it was drawn, and read
	 * by checkCollisions; it is only current after draw has run this frame.
	 */
	public ObjectList visibleObjects;
	
	/**
	 * Number of entries draw added; checkCollisions uses it as the inner loop bound and returns
	 * early below 2.
	 */
	private int visibleCount;
	
	/**
	 * Shared by all objects; the constructor rebuilds it from GameState.gravityY, so a new manager
	 * replaces the value every object sees.
	 */
	public static FixedVector gravity;
	public static FixedVector windForce = new FixedVector(0, 0);
	/**
	 * Applied only to objects with flag 0x200000, which updateObjectState sets in state 16.
	 */
	public static FixedVector extraForce;

	public EntityManager(GameCanvas game, GameState state) 
	{
		this.game = game;
		this.state = state;
		gravity = new FixedVector(0, GameState.gravityY);
		extraForce = new FixedVector(0, 0);
		objects = new ObjectList(40, 10);
		visibleObjects = new ObjectList(40, 10);
		
	}
	
	public final void addObject(GameObject obj)
	{
		objects.add(obj);
	}
	
	/**
	 * Reads index count - 1, so the list must not be empty.
	 */
	public final GameObject getLastObject()
	{
		return objects.get(objects.count-1);
	}
	
	public final GameObject findByType(int type)
	{
		// The first object of the type, or null if none matches.
		GameObject obj = null; 
		for (int i=0; i<objects.count; i++) 
		{
			obj = objects.get(i);
			if(obj.type == type) {
				return obj;
			}
		}
		return null;
	}
	/**
	 * Each object goes one of two ways: if flag 8 is set it is taken out of play, otherwise it is
	 * moved through one or more physics sub-steps chosen by its type.
	 */
	public final void updateObjects(int timeStep)
	{
		GameObject obj;
		// GameState.seed sets how finely the frame's timeStep is split below.
		int tickScale = GameState.seed;
		int frameStep = timeStep;
		// After a removal i is decremented, so index i is checked again on the next pass.
		for(int i=0; i<objects.count; i++)
		{
			if((obj = objects.get(i)) != null)
			{
				if((obj.flags & 8) == 8)
				{
					// Removing a type 6 object with itemId 48 only sets HUD messages; removal
					// itself follows below as for any other object.
					if (obj.type == 6 && obj.itemId == 48) 
					{
						if (GameState.buying)
						{
							if (GameState.mode == 0)
							{
								game.hud.messageTimer = 10;
								game.hud.messageType = 3;
							}
							else
							{
								// shown only when no other player has a pending value
								boolean noOtherReady = true;
								// Starts at 1, so players[0] is never checked.
								for (int m=1; m<GameState.playerCount; m++)
								{
									if (GameState.players[m].ready != 0) 
									{
										noOtherReady = false;
										break;
									}
								}
								if (noOtherReady == true)
								{
									game.hud.messageTimer = 10;
									game.hud.messageType = 2;
								}
							}
							
						}
						
						if(GameState.bonusRound)
						{
							if(GameState.mode == 0 || GameState.lives < 5) 
							{
								game.hud.messageTimer = 10;
								game.hud.messageType = 3;
							}
						}
					}
					// 0x800 marks the object as finished. Type 0 objects stay in the list and go
					// to state 5; every other type is removed.
					obj.flags |= 0x800;
					if (obj.type != 0) 
					{
						objects.remove(i--);
						// Asks the VM to collect garbage after each removal.
						System.gc();
					}
					else 
					{
						obj.setState(5);
					}
				}
				else
				{
					// split the time step into sub-steps
					int substeps;
					// There is one more sub-step than FixedMath.countBits reports for frameStep /
					// tickScale. Each sub-step advances by the frame's whole frameStep divided by
					// FixedMath.pow2(substeps).
					if ((substeps = FixedMath.countBits(FixedMath.divide(frameStep, tickScale)) + 1) != 0) 
					{
						// When substeps is zero the loop below does not run, and timeStep keeps
						// its incoming value.
						timeStep = FixedMath.divide(frameStep, FixedMath.pow2(substeps));
					}
					for (int j=0; j<substeps; j++) 
					{
						// The body is cleared at the start of each sub-step, then the forces that
						// apply are added again.
						obj.body.clear();
						
						// Flag 0x40 or 0x1000000 switches gravity off; states 11 to 13 and
						// updateMovementState set and clear 0x40.
						if (((obj.flags & 0x40) != 0x40) && (obj.flags & 0x1000000) != 0x1000000) 
						{
							obj.body.addForce(gravity);
						}
						
						if ((obj.flags & 0x20) != 0x20) {
							obj.body.addForce(windForce);
						}
						
						if ((obj.flags & 0x200000) == 0x200000) {
							obj.body.addForce(extraForce);
						}
						
						// The force comes from the gap between the camera point and the object's
						// position, with the camera converted to fixed point first, and is scaled
						// by four with << 2.
						if ((obj.flags & 0x40000) == 0x40000) 
						{
							obj.body.addForce(FixedMath.difference(GameMap.cameraX << 12, obj.body.position.x) << 2, FixedMath.difference(GameMap.cameraY << 12, obj.body.position.y) << 2);
						}
						
						switch (obj.type) 
						{
							case 0:
								// In states 4 and 5 horizontal velocity and acceleration are
								// zeroed before each step, so the object can then move only
								// vertically.
								if (obj.state == 5 || obj.state == 4)
								{
									obj.body.velocity.x = 0;
									obj.body.acceleration.x = 0;
								}

								obj.body.stepPhysics(obj, timeStep);
								obj.flags &= ~0x100000;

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
								obj.body.stepMotion(obj, timeStep);
								break;

							// Type 32 moves only while in state 0.
							case 32:
								if (obj.state == 0) 
								{
									obj.body.stepMotion(obj, timeStep);
								}
								break;

							// Type 34 integrates by hand: velocity gains acceleration divided by
							// damping times timeStep, and the position then moves in whole-pixel
							// steps.
							case 34:
								obj.body.velocity.x += FixedMath.multiply(FixedMath.divide(obj.body.acceleration.x, obj.body.damping), timeStep);
								obj.body.velocity.y += FixedMath.multiply(FixedMath.divide(obj.body.acceleration.y, obj.body.damping), timeStep);
								int speed;
								// speed is the step length in fixed point and dist is its
								// whole-pixel count. If speed is zero, dist is zero and the loop
								// never divides by it.
								int dist = (speed = FixedMath.multiply(obj.body.velocity.length(), timeStep)) >> 12;
								// Each pass adds velocity*timeStep/speed, a unit vector one pixel
								// long. Example: a step of 3.6 pixels gives dist 3, three
								// one-pixel moves, and the 0.6 is dropped.
								for (int m=dist; m>0; m--) 
								{
									obj.body.position.x += FixedMath.divide(FixedMath.multiply(obj.body.velocity.x, timeStep), speed);
									obj.body.position.y += FixedMath.divide(FixedMath.multiply(obj.body.velocity.y, timeStep), speed);
								}
								break;

						}
					}
				}
			}
		}
	}
	
	/**
	 * Objects are drawn in list order, so later entries paint over earlier ones.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY)
	{
		GameObject obj;
		try 
		{
			visibleObjects.clear();
			visibleCount = 0;
			for (int i=0; i<objects.count; i++) 
			{
				if ((obj = objects.get(i)) != null) 
				{
					// Pixel position minus the sprite origin minus the camera gives the top-left
					// drawing point.
					obj.screenX = (obj.body.position.x >> 12) - obj.originX - cameraX;
					obj.screenY = (obj.body.position.y >> 12) - obj.originY - cameraY;
					// update runs before the visibility test, so objects off screen still advance.
					obj.update(this);
					if(obj.sprite != null)
					{
						// The test allows one sprite size of margin to the left and above, so
						// sprites that are partly visible are drawn. Type 32 is always drawn.
						if((obj.screenX >= -obj.sprite.width && obj.screenX <= game.screenWidth && obj.screenY >= -obj.sprite.height && obj.screenY <= game.screenHeight) || obj.type == 32)
						{
							obj.draw(g, game.screenWidth, game.screenHeight);	
						}
						else 
						{
							// Flag 0x80 draws the object even when the test above fails.
							if((obj.flags & 0x80) == 0x80) {
								obj.draw(g, game.screenWidth, game.screenHeight);
							}
						}
					} 
					else if(obj.screenX >= -obj.width && obj.screenX <= game.screenWidth && obj.screenY >= -obj.height && obj.screenY <= game.screenHeight)
					{
						obj.draw(g, game.screenWidth, game.screenHeight);
					}
					
					// Added whether drawn or not, so collisions also cover objects off screen.
					visibleObjects.add(obj);
					visibleCount++;
					
				}
			}
			
		}
		catch (Exception e) 
		{
			// An exception ends the loop for this frame, and the objects after it are neither
			// updated nor added to visibleObjects.
			System.out.println("EXCEPTION IN displayObjects(): " + e);
		}
	}
	
	/**
	 * Returns false while any object is busy (0x8000) and not yet finished (0x800). An empty list
	 * returns true.
	 */
	public final boolean allFinished()
	{
		GameObject obj;
		boolean done = true;
		for (int i=0; i<objects.count; i++) 
		{
			if(((obj = objects.get(i)).flags & 0x8000) == 0x8000 && (obj.flags & 0x800) != 0x800) 
			{
				done = false;
			}
			if(!done) 
			{					
				break;
			}
		}
		return done;
	}
	
	/**
	 * Checks a pixel point against every object, including ones already marked for removal. The
	 * radius depends on the type to be placed: 0x50000 is 80 pixels for type 0. Any other type
	 * keeps radius 0.
	 */
	public final boolean isAreaClear(int x, int y, int type)
	{
		GameObject obj;
		FixedVector point = new FixedVector(x << 12, y << 12);
		int radius = 0;
		for(int i=0; i<objects.count; i++)
		{
			obj = objects.get(i);
			
			switch(type)
			{
				case 0: 
					radius = 0x50000;
					break;
				case 12:
					radius = 0x32000;
					break;
				case 21:
					radius = 0x1E000;
					break;
			}
			
			if(FixedVector.distance(point, obj.body.position) < radius) {
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Tests each unordered pair of visibleObjects once, with first always the earlier entry.
	 */
	public final void checkCollisions()
	{
		GameObject first;
		GameObject second;
		if (visibleCount < 2) 
		{
			return;
		}

		for (int i=0; i<visibleObjects.count-1; i++) 
		{
			if((first = visibleObjects.get(i)).type == 0)
			{
				// Flag 0x100000 on a type 0 object is cleared each time it is taken as first.
				first.flags &= ~0x100000;
			}
			
			for (int j=i+1; j<visibleCount; j++) 
			{
				second = visibleObjects.get(j);	
				// A type 0 object within 40 pixels (0x28000) of a type 12 object sets flag 0x200
				// on the type 12. The box test is a cheap reject before the distance.
				if (first.type == 0 && second.type == 12) 
				{
					int dx = first.body.position.x - second.body.position.x;
					int dy = first.body.position.y - second.body.position.y;
					// out of reach: skip this pair entirely
					if((first.flags & 8) == 8 || first.state == 4 || first.state == 5 || dx < -0x28000 || dx > 0x28000 || dy < -0x28000 || dy > 0x28000) 
					{
						// continue also skips the kind checks, so such a pair gets no collision
						// this frame.
						continue;
					}
					if (FixedVector.distance(first.body.position, second.body.position) < 0x28000) 
					{
						second.flags |= 0x200;
					}
				}
				
				// The table below lists which pairs of kinds may collide. It is not symmetric:
				// kind 2 never meets kind 2, and kind 6 only matches when it is first.
				boolean canCollide = false;
				switch (first.kind)
				{
					case 1:
						switch (second.kind)
						{
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								canCollide = true;
								break;
						}
						break;
					case 2:
						switch (second.kind) 
						{
							case 1:
							case 3:
							case 4:
								canCollide = true;
								break;
						}
						break;
					case 3:
						switch (second.kind) 
						{
							case 1:
							case 2:
							case 4:
							case 5:
								canCollide = true;
								break;
						}
						break;
					case 4:
						switch (second.kind) 
						{
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								canCollide = true;
								break;
						}
						break;
					case 5:
						switch (second.kind) 
						{
							case 1:
							case 3:
							case 4:
								canCollide = true;
								break;
						}
						break;
					case 6:
						switch (second.kind) 
						{
							case 1:
							case 3:
							case 4:
								canCollide = true;
								break;
						}
						break;
				}

				// Objects already marked for removal (8) or finished (0x800) never collide.
				if (((first.flags & 8) == 8) || ((second.flags & 8) == 8)) {
					canCollide = false;
				}
				
				if (((first.flags & 0x800) == 0x800) || ((second.flags & 0x800) == 0x800)) {
					canCollide = false;
				}
				
				// Between kinds 1 and 2 a type 1 object never hits a type 0 object with the same
				// owner. Otherwise the kind 2 object must have lastHitTime at least five frames
				// back: at frameMillis 50 that is 250 ms.
				if ((first.kind == 2 && second.kind == 1 && canCollide) || (first.kind == 1 && second.kind == 2 && canCollide)) 
				{
					if (first.type == 1 && second.type == 0 && first.owner.equals(second.owner)) {
						canCollide = false;
					}
					if (first.type == 0 && second.type == 1) 
					{
						if (first.owner.equals(second.owner)) {
							canCollide = false;
						}
					}
					else if (first.kind == 2) 
					{
						if ((System.currentTimeMillis() - first.lastHitTime) < game.frameMillis * 5L) {
							canCollide = false;
						}
					}
					else 
					{
						if ((System.currentTimeMillis() - second.lastHitTime) < game.frameMillis * 5L) {
							canCollide = false;
						}
					}
					
					
				}
				if (canCollide) {
					resolveCollision(first, second);
				}
			}
		}
	}
	
	/**
	 * The boxes are pixel position minus offset, plus width and height. The tests use strict <, so
	 * boxes that only touch count as overlapping. Dispatch puts the kind 1 object first where
	 * there is one, then the kind 3, then the kind 4. Kind 5 objects act only while their frame is
	 * 1.
	 */
	public final void resolveCollision(GameObject first, GameObject second)
	{
		int firstLeft = (first.body.position.x >> 12) - first.offsetX;
		int firstTop = (first.body.position.y >> 12) - first.offsetY;
		int secondLeft = (second.body.position.x >> 12) - second.offsetX;
		int secondTop = (second.body.position.y >> 12) - second.offsetY;
		if(firstLeft + first.width < secondLeft) {
			return;
		}
		if(secondLeft + second.width < firstLeft) {
			return;
		}
		if(firstTop + first.height < secondTop) {
			return;
		}
		if(secondTop + second.height < firstTop) {
			return;
		}
		
		switch (first.kind) 
		{
			case 0:
				return;
			case 1:
				switch (second.kind)
				{
					case 1:
						handleImpact(first, second);
						break;
					case 2:
						handleProjectileHit(first, second);
						break;
					case 3:
						handleItemPickup(first, second);
						break;
					case 4:
						flagHitTarget(first, second);
						break;
					case 5:
						if (second.frame == 1) {
							applyKnockback(first, second);
						}
						break;
				}
				return;
			case 2:
				switch (second.kind) 
				{
					case 1:
						handleProjectileHit(second, first);
						break;
					case 3:
						destroyPair(first, second);
						break;
					case 4:
						triggerAction(first, second);
						break;
				}
				return;
			case 3:
				switch (second.kind) 
				{
					case 1:
						handleItemPickup(second, first);
						break;
					case 2:
						destroyPair(second, first);
						break;
					case 5:
						if (second.frame == 1) {
							spawnEffect(first, second);
						}
						break;
				}
				return;
			case 4:
				switch (second.kind) 
				{
					case 1:
						flagHitTarget(second, first);
						break;
					case 2:
						triggerAction(second, first);
						break;
					case 5:
						if (second.frame == 1) {
							handleTargetInBlast(first, second);
						}
						break;
				}
				return;
			case 5:
				if (first.frame != 1) {
					return;
				}
				switch (second.kind) 
				{
					case 1:
						applyKnockback(second, first);
						break;
					case 3:
						spawnEffect(second, first);
						break;
					case 4:
						handleTargetInBlast(second, first);
						break;
				}
				return;
		}
	}
	
	/**
	 * A type 31 object on either side goes to state 1. Projectiles of the listed types also go to
	 * state 1, and hitting a type 21 target also marks them for removal.
	 */
	private void triggerAction(GameObject projectile, GameObject target)
	{
		if (target.type == 31) 
		{
			target.setState(1);
		}
		
		if (projectile.type == 31) 
		{
			projectile.setState(1);
		}
		
		switch (projectile.type) 
		{
			case 1:
			case 13:
			case 20:
			case 21:
			case 23:
				if(target.type == 21) 
				{
					projectile.flags |= 8;
				}
				projectile.setState(1);
				break;
		}
	}

	/**
	 * A unit already flagged 0x200 has been hit and is ignored. Projectile types not listed here
	 * are left unchanged.
	 */
	private void handleProjectileHit(GameObject unit, GameObject projectile)
	{
		if ((unit.flags & 0x200) == 0x200) {
			return;
		}
		
		switch (projectile.type) 
		{
			case 1:
				if (unit.type == 0 && projectile.type == 1) 
				{
					// A type 0 object takes a quarter of the projectile's velocity.
					unit.body.velocity.x = (projectile.body.velocity.x >> 2);
					unit.body.velocity.y = (projectile.body.velocity.y >> 2);
				}
				projectile.setState(1);
				return;
			case 13:
			case 20:
			case 23:
				projectile.setState(1);
				break;
			case 18:
				projectile.setState(2);
				return;
		}
	}

	private void destroyPair(GameObject projectile, GameObject item)
	{
		// Both objects are marked for removal, but the explosion is placed at the projectile only.
		projectile.flags |= 8;
		item.flags |= 8;
		projectile.explode(projectile.body.position.x >> 12, projectile.body.position.y >> 12, (byte) 2);
		// GameMap.dirty is set after the explosion, as after each explode call in this class.
		GameMap.dirty = true;
	}

	/**
	 * Whichever object is in state 15 or 25 is the attacker, and the other takes the hit. Flag
	 * 0x200 stops further hits until state 3 clears it on coming to rest. Push strength depends on
	 * state and on position in the pair: an attacker in state 15 pushes with 0x64000 when first
	 * and 0x32000 when second.
	 */
	private void handleImpact(GameObject first, GameObject second)
	{
		if (first.state == 15 || first.state == 25) 
		{
			if ((second.flags & 0x200) == 0x200) {
				return;
			}
			second.flags |= 0x200;
			if(first.state == 25)
			{
				second.velocityX -= 999;
				applyPushForce(second, first, 0x16000);
			} 
			else 
			{
				second.velocityX -= 30;
				applyPushForce(second, first, 0x64000);
			}
			
			if(GameState.soundEnabled) {
				state.sound.play(15);
			}
		} 
		else if (second.state == 15 || second.state == 25) 
		{
			if ((first.flags & 0x200) == 0x200) {
				return;
			}
			first.flags |= 0x200;
			if(second.state == 25)
			{
				first.velocityX -= 999;
				applyPushForce(first, second, 0x16000);
			} 
			else 
			{
				first.velocityX -= 30;
				applyPushForce(first, second, 0x32000);
			}
			
			if(GameState.soundEnabled) {
				state.sound.play(28);
			}
		}
	}
	
	/**
	 * Only type 0 objects collect. A count goes up only while it is between 0 and 98, so it stops
	 * at 99. With sound enabled the method returns right after playing it.
	 */
	private void handleItemPickup(GameObject unit, GameObject item)
	{
		if (unit.type == 0) 
		{
			switch (item.type) 
			{
				case 6:
				case 7:
					// For an eliminated player, item 48 fails both tests and nothing happens.
					if (item.itemId == 48 && !GameState.players[unit.playerIndex].eliminated) 
					{
						GameState.mode = 1;
						if(GameState.buying) {
							state.selectItem((byte)(GameState.cursor - 1));
						}
						item.flags |= 8;
						if(GameState.players[unit.playerIndex].itemCounts[item.itemId] >= 0 && GameState.players[unit.playerIndex].itemCounts[item.itemId] < 99) {
							GameState.players[unit.playerIndex].itemCounts[item.itemId] += 1;
						}
						if (GameState.showPrices || GameState.buying || GameState.bonusRound) 
						{
							game.hud.showMessage("?", (byte) 3);
						}
						else 
						{
							game.hud.showMessage(" " + '1' + " x " + GameState.itemNames[item.itemId] + " ", (byte) 3);
						}
						if(GameState.soundEnabled) {
							state.sound.play(3);
							return;
						}
						break;
					}
					if (item.itemId != 48) 
					{
						item.flags |= 8;
						if(GameState.players[unit.playerIndex].itemCounts[item.itemId] >= 0 && GameState.players[unit.playerIndex].itemCounts[item.itemId] < 99) {
							GameState.players[unit.playerIndex].itemCounts[item.itemId] += 1;
						}
						if (GameState.showPrices || GameState.buying) 
						{
							game.hud.showMessage("?", (byte) 3);
						}
						else 
						{
							game.hud.showMessage(" " + '1' + " x " + GameState.itemNames[item.itemId] + " ", (byte) 3);
						}
						if(GameState.soundEnabled) {
							state.sound.play(3);
							return;
						}
					}
					break;
				case 8:
					item.flags |= 8;
					// Health is capped at 200: 190 + 25 gives 200, not 215.
					unit.health += 25;
					if(unit.health > 200) {
						unit.health = 200;
					}
					unit.refresh();
					break;
			}
		}
	}

	/**
	 * Only type 12 targets are flagged, and only once while 0x200 stays set.
	 */
	private void flagHitTarget(GameObject unit, GameObject target)
	{
		if ((target.flags & 0x200) == 0x200) {
			return;
		}
		switch (target.type) 
		{
			case 12:
				target.flags |= 0x200;
				break;
		}
	}

	private void applyKnockback(GameObject unit, GameObject blast)
	{
		if ((blast.flags & 0x200) == 0x200) 
		{
			return;
		}
		 
		int dist = FixedVector.distance(unit.body.position, blast.body.position);
		int radius = (blast.width >> 1) << 12;
		int factor = 1 << 12;
		// factor is 1.0 - dist * knockbackScale / radius, where radius is half of the blast's width in
		// fixed point. Example: width 40, distance 10 pixels and scale 1.0 give 1.0 - 10/20 = 0.5.
		factor -= FixedMath.divide(FixedMath.multiply(dist, GameState.knockbackScale), radius);
		// Example: velocityY -40 with factor 0.5 gives -20. Zero or any positive result is
		// replaced by a negative value from randomInt(4, 15), so the change is never positive.
		int healthChange = FixedMath.multiply(blast.velocityY << 12, factor) >> 12;
		if (healthChange >= 0) 
		{
			healthChange = -state.randomInt(4, 15);
		}
		unit.velocityX += healthChange;
		unit.flags |= 0x200;
		switch (blast.type) 
		{
			case 2:
				applyPushForce(unit, blast, 0xA000);
				break;
			case 3:
				applyPushForce(unit, blast, 0x16000);
				break;
			case 4:
				applyPushForce(unit, blast, 0x28000);
				break;
		}
		// The camera focus moves to the object hit.
		GameMap.focus = unit;
	}

	/**
	 * The item is removed, then a tile is placed and a new type 3 object is added at the item's
	 * pixel position.
	 */
	private void spawnEffect(GameObject item, GameObject blast)
	{
		item.flags |= 8;
		state.tiles.placeTile((short)(item.body.position.x >> 12), (short)(item.body.position.y >> 12), (byte) 2, 1);
		this.addObject(new GameObject(game, state, 3, item.body.position.x >> 12, item.body.position.y >> 12, 1, (byte) 0));
	}

	private void handleTargetInBlast(GameObject target, GameObject blast)
	{
		switch (target.type)
		{
			case 12:
				switch (blast.type)
				{
					case 2:
						applyPushForce(target, blast, 0xA000);
						break;
					case 3:
						applyPushForce(target, blast, 0x16000);
						break;
					case 4:
						applyPushForce(target, blast, 0x28000);
						break;
				}
				return;
			case 21:
				target.setState(1);
				return;
			case 31:
				target.setState(1);
				return;
		}
	}

	/**
	 * The push grows with the source's width and shrinks with distance, along the line from the
	 * source to the pushed object. That line starts 10 pixels (0xA000) above the pushed object,
	 * which tilts the push upward.
	 */
	private void applyPushForce(GameObject pushed, GameObject source, int factor)
	{
		int pushX = 0;
		int pushY = 0;
		int dist = FixedVector.distance(pushed.body.position, source.body.position);
		// Distance is at least 10 pixels, which keeps the division defined and caps the scale.
		if (dist < 0xA000) {
			dist = 0xA000;
		}
		// Example: width 20 at the 10-pixel minimum gives scale 2.0; with dx 10 pixels the x
		// direction is 1.0, so factor 0x16000 (22.0) adds 44.0 to velocity.x.
		int scale = FixedMath.divide(source.width << 12, dist);
		pushX = FixedMath.multiply(scale, FixedMath.divide(pushed.body.position.x - source.body.position.x, dist));
		pushed.body.velocity.x += FixedMath.multiply(factor, pushX);
		pushY = FixedMath.multiply(scale, FixedMath.divide(pushed.body.position.y - 0xA000 - source.body.position.y, dist));
		pushed.body.velocity.y += FixedMath.multiply(factor, pushY);
	}
	
	/**
	 * Runs the state machine for one object. Each state sets its own frame and decides the next
	 * state. Animated states advance frameIndex once animTimer passes 80 ms. Busy states set
	 * 0x8000 again after the clear below.
	 */
	public final void updateObjectState(GameObject obj)
	{
		// A fresh hit (0x200) sends the object to state 3 unless it is dying (0x400), finished
		// (0x800) or in state 9 (0x10000). It is also dropped as the active player's target.
		if ((obj.flags & 0x200) == 0x200 && (obj.flags & 0x400) != 0x400 && (obj.flags & 0x800) != 0x800 && (obj.flags & 0x10000) != 0x10000) 
		{
			if (obj == GameState.players[GameMap.activePlayer].target) {
				GameState.players[GameMap.activePlayer].clearTarget();
			}
			obj.setState(3);
		}
		
		if ((obj.flags & 0x400) != 0x400 && (obj.flags & 0x800) != 0x800) 
		{
			if((obj.flags & 0x80) == 0x80 || obj.body.position.y >> 12 <= 0)
			{
				if(GameState.players[obj.playerIndex].eliminated)
				{
					if(obj.health > 0) {
						obj.velocityX = -obj.health;
					}
				}
			}
		}
		
		// Cleared on every call so that only the current state can keep these flags set.
		obj.flags &= ~0x8000;
		obj.flags &= ~0x200000;
		
		switch (obj.state)
		{
		case 0:
			obj.maxFrame = 0;
			if(obj.frameIndex > obj.maxFrame) {
				obj.frameIndex = 0;
			}
			obj.frame = GameState.idleFrames[obj.frameIndex];
			break;
		case 1:
			obj.flags |= 0x8000;
			if((obj.flags & 1) == 1) 
			{
				// 491520 is 120 pixels in fixed point; flag 1 makes the value negative.
				obj.body.velocity.x = -491520;
			} 
			else 
			{
				obj.body.velocity.x = 491520;
			}
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.maxFrame = 5;
			if(obj.frameIndex > obj.maxFrame) {
				obj.frameIndex = 0;
			}
			obj.frame = GameState.walkFrames[obj.frameIndex];
			break;
		case 2:
			if(GameState.players[obj.playerIndex].eliminated)
			{
				// An object whose player is eliminated is moved to (0, 0), set on the ground with
				// flag 2 and sent to state 0.
				obj.setPosition(0, 0);
				obj.flags |= 2;
				obj.setState(0);
				return;
			}
			obj.flags |= 0x8000;
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.maxFrame = 2;
			if(obj.frameIndex > obj.maxFrame) {
				obj.frameIndex = 0;
			}
			obj.frame = GameState.runFrames[obj.frameIndex];
			if ((obj.flags & 2) == 2) {
				obj.setState(0);
				return;
			}
			break;
		case 3:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags &= ~0x10000;
			if ((obj.flags & 2) != 2)
			{
				obj.flags |= 0x8000;
				// Flag 1 follows the sign of horizontal velocity, with zero counted as negative.
				if(obj.body.velocity.x >> 12 <= 0) {
					obj.flags |= 1;
				} else {
					obj.flags &= ~1;
				}
				// animation speed follows the horizontal speed
				int speedRatio = FixedMath.divide(FixedMath.abs(obj.body.velocity.x), 614400);
				// Example: at speed 300 pixels the ratio is 2.0, so rollTimer grows by twice the
				// HUD animStep and the frames turn twice as fast as at 150.
				obj.rollTimer += FixedMath.multiply(game.hud.animStep << 12, speedRatio) >> 12;
				if(obj.rollTimer > 80) 
				{
					obj.frameIndex++;
					obj.rollTimer = 0;
				}
				if(obj.frameIndex > 7) {
					obj.frameIndex = 0;
				}
				obj.frame = GameState.jumpFrames[obj.frameIndex];
			}
			else
			{
				obj.maxFrame = 0;
				if(obj.frameIndex > obj.maxFrame) {
					obj.frameIndex = 0;
				}
				obj.frame = GameState.idleFrames[obj.frameIndex];
			}
			// The object leaves state 3 only when it is at rest and flag 2 is set. With no health
			// it is marked for removal and starts state 4; otherwise it returns to state 0.
			if (obj.body.velocity.x >> 12 == 0 && obj.body.velocity.y >> 12 == 0 && (obj.flags & 2) == 2)
			{
				obj.flags &= ~0x200;
				if (obj.health <= 0) 
				{
					obj.flags |= 8;
					obj.setState(4);
					return;
				}
				obj.setState(0);
				return;
			}
			break;
		case 4:
			obj.velocityX = 0;
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags |= 0x8000;
			obj.sprite = GameState.pitSprite;
			obj.originX = 15;
			obj.originY = 31;
			obj.flags |= 0x400;
			obj.maxFrame = 13;
			// animTimer is 0 only on the update that stepped onto frame 8, so the blast comes once.
			if(obj.frameIndex == 8 && obj.animTimer == 0) 
			{
				obj.explode(obj.body.position.x >> 12, (obj.body.position.y >> 12) + 10, (byte) 2);
				GameMap.dirty = true;
				if(GameState.soundEnabled) {
					state.sound.play(7);
				}
			}
			if(obj.frameIndex > obj.maxFrame) 
			{
				// State 5 is assigned directly rather than through setState, and frameIndex stays
				// at the last frame, 13.
				obj.state = 5;
				obj.frameIndex = 13;
			}
			obj.frame = GameState.dieFrames[obj.frameIndex];
			break;
		case 5:
			obj.velocityX = 0;
			obj.flags &= ~0x8000;
			// 0x800 marks the object finished, and 0x8000 is cleared so allFinished no longer
			// waits on it.
			obj.flags |= 0x800;
			obj.flags &= ~0x40;
			obj.frame = GameState.dieFrames[13];
			break;
		case 6:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags |= 0x8000;
			obj.maxFrame = 2;
			if(obj.frameIndex > obj.maxFrame) {
				obj.frameIndex = 0;
			}
			obj.frame = GameState.runFrames[obj.frameIndex];
			if((obj.flags & 2) == 2) 
			{
				obj.setState(0);
				return;
			}
			break;
		case 7:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags |= 0x8000;
			obj.maxFrame = 7;
			if(obj.frameIndex > obj.maxFrame) {
				obj.frameIndex = 0;
			}
			obj.frame = GameState.jumpFrames[obj.frameIndex];
			if((obj.flags & 2) == 2) 
			{
				obj.setState(8);
				return;
			}
			break;
		case 8:
			obj.flags |= 0x8000;
			// The frame reached in state 7 decides between states 9 and 10.
			if (obj.frame < 7) {
				obj.setState(9);
			} else {
				obj.setState(10);
			}
			break;
		case 9:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags |= 0x8000;
			obj.flags |= 0x10000;
			obj.maxFrame = 3;
			if(obj.body.velocity.x >> 12 <= 0) {
				obj.flags |= 1;
			} else {
				obj.flags &= ~1;
			}
			if(obj.frameIndex > obj.maxFrame) {
				obj.frameIndex = 0;
			}
			obj.frame = GameState.hitFrames[obj.frameIndex];
			// The rest is skipped while the object is still in the air and moving down at 10
			// pixels or more.
			if ((obj.flags & 2) != 2 && obj.body.velocity.y >> 12 >= 10) 
			{
				break;
			}
			// wasNear alternates between calls, so at most every second call spawns a particle,
			// and only when horizontal speed is above 10 pixels.
			if (obj.wasNear) 
			{
				if (obj.body.velocity.x >> 12 >= -10 && obj.body.velocity.x >> 12 <= 10) 
				{
					break;
				}
				state.effects.spawnParticle((byte) 0, obj.body.position.x >> 12, (obj.body.position.y >> 12) - 4, 0, -1, 1500);
				obj.wasNear = false;
				return;
			}
			obj.wasNear = true;
			return;
		case 10:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags |= 0x8000;
			obj.maxFrame = 7;
			if(obj.frameIndex > obj.maxFrame) 
			{
				if(GameState.soundEnabled) {
					state.sound.stop(15);
				}
				obj.frameIndex = 0;
				obj.setState(0);
			}
			obj.frame = GameState.recoverFrames[obj.frameIndex];
			break;
		case 11:
			obj.flags |= 0x8000;
			obj.maxFrame = 3;
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			if(obj.frameIndex > obj.maxFrame) 
			{
				obj.setState(12);
				obj.sprite = null;
				obj.flags &= ~0x4000;
				obj.flags |= 0x40;
			}
			obj.frame = 0;
			break;
		case 12:
			obj.flags |= 0x8000;
			obj.maxFrame = 8;
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			if(obj.frameIndex == 2) 
			{
				// On frame 2 the object jumps to its saved position.
				obj.body.position.x = obj.savedX;
				obj.body.position.y = obj.savedY;
			}
			if(obj.frameIndex > obj.maxFrame) 
			{
				obj.setState(13);
				this.addObject(new GameObject(game, state, 9, obj.body.position.x >> 12, obj.body.position.y >> 12, 0, (byte) 0));
			}
			obj.frame = 0;
			break;
		case 13:
			obj.flags |= 0x8000;
			obj.maxFrame = 5;
			if(obj.frameIndex == 0 && GameState.soundEnabled) {
				state.sound.play(19);
			}
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			if(obj.frameIndex == 3) 
			{
				// From frame 3 the sprite is shown again and gravity is back on.
				obj.sprite = GameState.playerSprite;
				obj.flags &= ~0x40;
			}
			if(obj.frameIndex > obj.maxFrame) {
				obj.setState(0);
			}
			obj.frame = 0;
			break;
		case 14:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.flags |= 0x8000;
			if(obj.body.velocity.y >> 12 >= 0) 
			{
				obj.maxFrame = 2;
				if(obj.frameIndex > obj.maxFrame) {
					obj.frameIndex = 0;
				}
				obj.frame = GameState.runFrames[obj.frameIndex];
			} 
			else 
			{
				obj.maxFrame = 7;
				if(obj.frameIndex > obj.maxFrame) {
					obj.frameIndex = 0;
				}
				obj.frame = GameState.fallFrames[obj.frameIndex];
			}
			if ((obj.flags & 2) == 2) {
				obj.setState(0);
				return;
			}
			break;
		case 15:
			obj.flags |= 0x8000;
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			// Frames 0 and 1 hold frame 20. While frameIndex is 2, vertical velocity is reset on
			// every call to -655360, which is -160 pixels.
			if(obj.frameIndex < 2) 
			{
				obj.frame = 20;
				return;
			}
			if(obj.frameIndex == 2) 
			{
				obj.body.velocity.y = -655360;
				return;
			}
			obj.frame = 21;
			if(obj.body.velocity.y < 0) 
			{
				obj.shakeTimer += game.frameMillis;
				// While the object rises, every 20 ms it spawns three particles, each with a
				// random horizontal step of -1, 0 or 1 and delays of 0, 50 and 100.
				if(obj.shakeTimer > 20) 
				{
					obj.shakeTimer = 0;
					int x = obj.body.position.x >> 12;
					if(obj.locked == 0) {
						x -= obj.sprite.width >> 1;
					}
					int y = obj.body.position.y >> 12;
					int velY = state.randomInt(0, 1);
					int velX = 0;
					// Only results 0 and 1 set a direction; any other result leaves velX at 0.
					switch (state.randomInt(0, 2))
					{
						case 0:
							velX = 1;
							break;
						case 1:
							velX = -1;
							break;
					}
					state.effects.spawnParticle((byte) 4, x, y, velX, velY, 0);
					velY = state.randomInt(0, 1);
					velX = 0;
					switch (state.randomInt(0, 2))
					{
						case 0:
							velX = 1;
							break;
						case 1:
							velX = -1;
							break;
					}
					state.effects.spawnParticle((byte) 4, x, y, velX, velY, 50);
					velY = state.randomInt(0, 1);
					velX = 0;
					switch (state.randomInt(0, 2))
					{
						case 0:
							velX = 1;
							break;
						case 1:
							velX = -1;
							break;
					}
					state.effects.spawnParticle((byte) 4, x, y, velX, velY, 100);
				}
			}
			if ((obj.flags & 2) == 2) {
				obj.setState(0);
				return;
			}	
			break;
		case 16:
			obj.flags |= 0x8000;
			// This flag makes updateObjects add extraForce to the object.
			obj.flags |= 0x200000;
			break;
		case 25:
			obj.flags |= 0x8000;
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			obj.frame =  (byte)(23 + obj.frameIndex);
			if(obj.frameIndex == 3) 
			{
				obj.frame = 0;
				obj.setState(0);
				return;
			}
			break;
		case 99:
			obj.animTimer += game.frameMillis;
			if(obj.animTimer > 80) 
			{
				obj.animTimer = 0;
				obj.frameIndex++;
			}
			if((obj.flags & 2) == 2) 
			{
				obj.flags &= ~2;
				obj.frameIndex = 0;
				obj.setPosition(245760, 368640);
			}
			obj.maxFrame = 2;
			if(obj.frameIndex > obj.maxFrame) {
				// frameIndex stops at 2 instead of wrapping, so the last frame stays on screen.
				obj.frameIndex = 2;
			}
			obj.frame = GameState.specialFrames[obj.frameIndex];
			break;
		}
	}
	
	/**
	 * State 0 waits for flag 4 or 0x80. State 1 marks the object for removal and explodes it once,
	 * at a point clamped to x 0 to 765 and y of at least 0. State 2 moves to 3 once the object is
	 * finished.
	 */
	public final void updateChaseState(GameObject obj)
	{	
		int x = (obj.body.position.x >> 12);
		int y = (obj.body.position.y >> 12);
		switch(obj.state) 
		{
			case 0:
				obj.flags |= 0x8000;
				if((obj.flags & 4) != 4 && (obj.flags & 0x80) != 0x80) {
					break;
				}
				obj.state = 1;
				break;
			case 1:
				obj.flags |= 0x8000;
				obj.flags |= 8;
				if(x < 0) {
					x = 0;
				}
				if(x > 765) {
					x = 765;
				}
				if(y < 0) {
					y = 0;
				}
				obj.explode(x, y, (byte) 2);
				GameMap.dirty = true;
				obj.state = 2;
				break;
			case 2:
				obj.flags |= 0x8000;
				if((obj.flags & 0x800) == 0x800) {
					obj.state = 3;
				}
				break;
		}
	}

	/**
	 * Each call checks the frame before adding one. Flag 0x200 is set on the calls that see frame
	 * 2 or more. Starting from frame 0, the sixth call takes the frame to 6, marks the object for
	 * removal and ends in state 1.
	 */
	public static final void updateCountdown(GameObject obj)
	{
		switch(obj.state)
		{
			case 0:
				obj.flags |= 0x8000;
				if(obj.frame >= 2) {
					obj.flags |= 0x200;
				}
				obj.frame += 1;
				if(obj.frame > 5) 
				{
					obj.flags |= 8;
					obj.state = 1;
				}
				break;
		}
	}

	/**
	 * State 0 runs a four-frame appearance, then picks the sprite for item types 6, 7 and 8. State
	 * 1 gives kind 3, so pickups can collide, and turns gravity back on; once flag 2 is set it
	 * clears 0x8000. State 2 removes the object with an explosion of size 4.
	 */
	public final void updateMovementState(GameObject obj)
	{
		switch(obj.state)
		{
			case 0:
				obj.flags |= 0x8000;
				obj.animTimer += game.frameMillis;
				if(obj.animTimer > 80) 
				{
					obj.animTimer = 0;
					obj.frameIndex++;
				}
				obj.maxFrame = 3;
				if(obj.frameIndex > obj.maxFrame) 
				{
					obj.setState(1);
					if(obj.type == 6) {
						obj.sprite = GameState.itemSprite;
					}
					if(obj.type == 7) {
						obj.sprite = GameState.altItemSprite;
					}
					if(obj.type == 8) {
						obj.sprite = GameState.healthSprite;
					}
				}
				obj.frame = 0;
				break;
			case 1:
				obj.flags |= 0x8000;
				obj.frame = 0;
				obj.kind = 3;
				obj.flags &= ~0x40;
				if((obj.flags & 2) != 2) {
					break;
				}
				obj.flags &= ~0x8000;
				break;
			case 2:
				obj.flags |= 8;
				obj.explode(obj.body.position.x >> 12, obj.body.position.y >> 12, (byte) 4);
				obj.setState(3);
				break;
		}
	}
	
}
