/*
 * Moves a body through the landscape bitmap in LandscapeMap.occupancy using 12-bit fixed-point
 * vectors, where 4096 is one unit, as the >> 12 conversions show. Callers build up force with
 * addForce or applyForce, then call moveWithCollision or moveWithTileCollision. Each move turns
 * force into velocity, clamps it, and walks the position one unit at a time. At each step it tests
 * the target cell and updates the Unit's flags, state and healthChange, and its velocity through
 * bounce. The move methods never clear force, so clearForce decides whether a push lasts one call
 * or many. Both move methods keep their trial position in the one static scratch vector.
 */
package unnamed;

public final class PhysicsBody {
  public Vector2 position = new Vector2();
  public Vector2 velocity = new Vector2();
  public Vector2 force = new Vector2();
  /**
   * Trial position for the current step, rebuilt from position at the start of each step; one
   * instance is shared by every body.
   */
  private static Vector2 scratch = new Vector2();
  /**
   * Read only to play bounce sounds in moveWithTileCollision.
   */
  private GameData gameData;
  public int mass;

  public PhysicsBody(MainGameCanvas game, GameData gameData, int x, int y, int mass) {
    this.gameData = gameData;
    this.mass = mass;
    this.position.posX = x;
    this.position.posY = y;
  }

  /**
   * Places the body at a new position with a new mass and zeroes velocity and force, so no motion
   * or pending push from before carries over.
   */
  public final void setState(int posX, int posY, int mass) {
    this.mass = mass;
    this.position.posX = posX;
    this.position.posY = posY;
    this.velocity.posX = this.velocity.posY = this.force.posX = this.force.posY = 0;
  }

  /**
   * Forces add up across calls until clearForce; the move methods read force but never reset it.
   */
  public final void addForce(Vector2 f) {
    this.force.posX += f.posX;
    this.force.posY += f.posY;
  }

  /**
   * Same accumulation as addForce, with the components passed separately.
   */
  public final void applyForce(int fx, int fy) {
    this.force.posX += fx;
    this.force.posY += fy;
  }

  public final void clearForce() {
    this.force.posX = this.force.posY = 0;
  }

  public final void moveWithCollision(Unit unit, int dt) {
    // Integrates the force: velocity += (force / mass) * dt in fixed point; mass must be non-zero.
    this.velocity.posX += FixedMath.mul(FixedMath.div(this.force.posX, this.mass), dt);
    this.velocity.posY += FixedMath.mul(FixedMath.div(this.force.posY, this.mass), dt);
    // Caps each velocity component at ±1638400, which is 400 units once shifted right by 12.
    if (this.velocity.posX > 1638400) {
      this.velocity.posX = 1638400;
    }

    if (this.velocity.posY > 1638400) {
      this.velocity.posY = 1638400;
    }

    if (this.velocity.posX < -1638400) {
      this.velocity.posX = -1638400;
    }

    if (this.velocity.posY < -1638400) {
      this.velocity.posY = -1638400;
    }

    int steps;
    int row;

    // Position is clamped before moving: x to -200..968 units and y to at least -200 units. y has
    // no upper clamp, and a move made in this call can still end outside these bounds until the
    // next call.
    if (this.position.posX > 3964928) {
      this.position.posX = 3964928;
    }

    if (this.position.posX < -819200) {
      this.position.posX = -819200;
    }

    if (this.position.posY < -819200) {
      this.position.posY = -819200;
    }

    // length is the distance to travel in this call, |velocity| * dt, and steps counts its whole
    // units. A travel under one unit (length < 4096) leaves position unchanged while velocity
    // keeps accumulating, and because the loop is then skipped, the divisions by length never see
    // zero.
    int length = FixedMath.mul(this.velocity.length(), dt);
    scratch.posX = 0;
    scratch.posY = 0;
    int bit = -1;
    steps = length >> 12;

    while(steps > 0) {
      scratch.set(this.position);
      // Each step adds velocity*dt/length, a one-unit move along the velocity direction: with
      // velocity*dt = (8192, 0), length is 8192, steps is 2 and each step adds 4096 to x.
      scratch.posX += FixedMath.div(FixedMath.mul(this.velocity.posX, dt), length);
      scratch.posY += FixedMath.div(FixedMath.mul(this.velocity.posY, dt), length);
      // Whole units >> 1 give a 2-unit cell, column picks one of 12 ints in a row and bit picks
      // the cell within it; x = 409600 gives 100 units, cell 50, column 1, bit 18.
      int column = ((scratch.posX >> 12) >> 1) / 32;
      row = (scratch.posY >> 12) >> 1;
      bit = ((scratch.posX >> 12) >> 1) - 32 * column;
      // Outside the 192-row by 384-cell map, flag 128 is set, which turns off every cell test for
      // this step; inside, it is cleared (-129 is ~128).
      if (row < 0 || row >= 192 || column < 0 || column >= 12 || bit < 0 || bit >= 32) {
        unit.flags |= 128;
      } else {
        unit.flags &= -129;
      }

      // Flag 4194304 marks a wall too tall to climb and is cleared every step, so it only reflects
      // the current step.
      unit.flags &= -4194305;
      // The axes are then tested separately from the start position: x first, then y from wherever
      // x ended, so a blocked axis can be undone without losing the other.
      scratch.set(this.position);
      // Horizontal speeds under one unit skip the wall test.
      if ((this.velocity.posX >> 12) != 0) {
        scratch.posX += FixedMath.div(FixedMath.mul(this.velocity.posX, dt), length);
        column = ((scratch.posX >> 12) >> 1) / 32;
        row = (scratch.posY >> 12) >> 1;
        bit = ((scratch.posX >> 12) >> 1) - 32 * column;
        // row > 0 keeps the step-up check below from reading row - 1 at the map's top edge.
        if ((unit.flags & 128) != 128 && row > 0 && (LandscapeMap.occupancy[row][column] & 1 << bit) == (1 << bit)) {
          unit.flags |= 4;
          // try stepping up over low obstacles before bouncing back
          if (row > 3) {
            if ((LandscapeMap.occupancy[row - 1][column] & 1 << bit) != (1 << bit)) {
              scratch.posY -= 12288;
            } else if ((LandscapeMap.occupancy[row - 2][column] & 1 << bit) != (1 << bit)) {
              this.velocity.posX = -FixedMath.mul(unit.bounce, this.velocity.posX);
              scratch.posY -= 20480;
            } else if ((LandscapeMap.occupancy[row - 3][column] & 1 << bit) != (1 << bit)) {
              this.velocity.posX = -FixedMath.mul(unit.bounce, this.velocity.posX);
              scratch.posY -= 28672;
            } else {
              unit.flags |= 4194304;
              this.velocity.posX = -FixedMath.mul(unit.bounce, this.velocity.posX);
              scratch.posX = this.position.posX;
            }
          } else {
            // Within the top four rows there is no room to look upward, so the wall always
            // bounces.
            this.velocity.posX = -FixedMath.mul(unit.bounce, this.velocity.posX);
            scratch.posX = this.position.posX;
          }
        }
      }

      // When rising, a blocked cell bounces y and undoes the y move, and a free cell clears flag
      // 2.
      if ((this.velocity.posY >> 12) < 0) {
        scratch.posY += FixedMath.div(FixedMath.mul(this.velocity.posY, dt), length);
        column = ((scratch.posX >> 12) >> 1) / 32;
        row = (scratch.posY >> 12) >> 1;
        bit = ((scratch.posX >> 12) >> 1) - 32 * column;
        if ((unit.flags & 128) != 128) {
          if ((LandscapeMap.occupancy[row][column] & 1 << bit) == (1 << bit)) {
            this.velocity.posY = -FixedMath.mul(unit.bounce, this.velocity.posY);
            scratch.posY = this.position.posY;
          } else {
            unit.flags &= -3;
          }
        }
      } else {
        // When falling or at rest, the cell below decides between landing and airborne handling.
        scratch.posY += FixedMath.div(FixedMath.mul(this.velocity.posY, dt), length);
        column = ((scratch.posX >> 12) >> 1) / 32;
        row = (scratch.posY >> 12) >> 1;
        bit = ((scratch.posX >> 12) >> 1) - 32 * column;
        if ((unit.flags & 128) != 128) {
          if ((LandscapeMap.occupancy[row][column] & 1 << bit) == (1 << bit)) {
            // Hitting the ground at 180 or more units subtracts speed / 16 from healthChange; a
            // near-zero horizontal speed (under 10 units) stops the body instead of switching it
            // to the sliding state.
            if ((this.velocity.posY >> 12) >= 180) {
              // Flag 2 or flag 2097152 skips the hard-landing damage and state change.
              if ((unit.flags & 2) != 2 && (unit.flags & 2097152) != 2097152) {
                unit.healthChange -= (this.velocity.posY >> 12) / 16;

                if (this.velocity.posX < 40960 && this.velocity.posX > -40960) {
                  this.velocity.posY = 0;
                  this.velocity.posX = 0;
                  unit.setState(8);
                } else {
                  unit.flags |= 65536;
                  unit.setState(9);
                }
              }
            } else if ((unit.flags & 512) == 512) {
              // A soft landing with flag 512 set still enters state 9 with flag 65536, like a fast
              // hard landing.
              unit.flags |= 2;
              unit.flags |= 65536;
              unit.setState(9);
            }

            // Every landing sets flags 2 and 4, stops the fall and undoes the y move.
            unit.flags |= 2;
            unit.flags |= 4;
            this.velocity.posY = 0;
            scratch.posY = this.position.posY;
            // With flag 65536 the body slides: x speed is scaled by GameData.FIXED_0_9 each step
            // and zeroed once within 2 units (8192). If it is already within 1 unit (4096), the
            // slide ends, flag 65536 is cleared and state 0 is set.
            if ((unit.flags & 65536) == 65536) {
              if (this.velocity.posX > 4096) {
                this.velocity.posX = FixedMath.mul(this.velocity.posX, GameData.FIXED_0_9);
                if (this.velocity.posX <= 8192) {
                  this.velocity.posX = 0;
                }
              } else if (this.velocity.posX < -4096) {
                this.velocity.posX = FixedMath.mul(this.velocity.posX, GameData.FIXED_0_9);
                if (this.velocity.posX >= -8192) {
                  this.velocity.posX = 0;
                }
              } else {
                this.velocity.posX = 0;
                unit.flags |= 2;
                unit.flags &= ~65536;
                unit.setState(0);
              }
            } else {
              // Without sliding, a landing stops horizontal motion at once.
              this.velocity.posX = 0;
            }
          } else if ((unit.flags & 2097152) != 2097152) {
            // With free space below and flag 2097152 clear, flag 2 is dropped. Outside states 7
            // and 3, fall speed picks the state: over 80 units gives state 6, and 180 or more
            // gives state 7. State 1 also loses its x speed.
            unit.flags &= -3;
            if (unit.state != 7 && unit.state != 3) {
              if (unit.state == 1) {
                this.velocity.posX = 0;
              }

              if ((this.velocity.posY >> 12) > 80) {
                if ((this.velocity.posY >> 12) >= 180) {
                  unit.setState(7);
                } else if (unit.state != 6) {
                  unit.setState(6);
                }
              }
            }
          }
        }
      }

      // Commits the trial position for this step; the next step starts from here.
      this.position.set(scratch);
      // Moving faster than 50 units horizontally clears flag 2, even after a landing in this step.
      if ((this.velocity.posX >> 12) > 50 || (this.velocity.posX >> 12) < -50) {
        unit.flags &= -3;
      }

      --steps;
    }

  }

  /**
   * Variant for simpler bodies: blocked axes are zeroed, or for bouncing types the velocity is
   * reversed and scaled by bounce; type 32 switches to state 1 instead.
   */
  public final void moveWithTileCollision(Unit unit, int dt) {
    // Same force integration and clamps as moveWithCollision.
    this.velocity.posX += FixedMath.mul(FixedMath.div(this.force.posX, this.mass), dt);
    this.velocity.posY += FixedMath.mul(FixedMath.div(this.force.posY, this.mass), dt);
    if (this.velocity.posX > 1638400) {
      this.velocity.posX = 1638400;
    }
    if (this.velocity.posY > 1638400) {
      this.velocity.posY = 1638400;
    }
    if (this.velocity.posX < -1638400) {
      this.velocity.posX = -1638400;
    }
    if (this.velocity.posY < -1638400) {
      this.velocity.posY = -1638400;
    }
    if (this.position.posX > 3964928) {
      this.position.posX = 3964928;
    }
    if (this.position.posX < -819200) {
      this.position.posX = -819200;
    }
    if (this.position.posY < -819200) {
      this.position.posY = -819200;
    }
    int length = FixedMath.mul(this.velocity.length(), dt);
    scratch.posX = 0;
    scratch.posY = 0;
    int bitShift = -1;

    // Unlike moveWithCollision, both axes are tested against the single cell of the combined
    // diagonal step, and tileX and tileY are not recomputed after an axis is undone.
    for (int steps = length >> 12; steps > 0; --steps) {
      scratch.set(this.position);
      scratch.posX += FixedMath.div(FixedMath.mul(this.velocity.posX, dt), length);
      scratch.posY += FixedMath.div(FixedMath.mul(this.velocity.posY, dt), length);
      int tileX = ((scratch.posX >> 12) >> 1) / 32;
      int tileY = (scratch.posY >> 12) >> 1;
      bitShift = ((scratch.posX >> 12) >> 1) - 32 * tileX;

      // Leaving the map also sends type 32 to state 10.
      if (tileY < 0 || tileY >= 192 || tileX < 0 || tileX >= 12 || bitShift < 0 || bitShift >= 32) {
        unit.flags |= 128;
        if (unit.type == 32) {
          unit.setState(10);
        }
      } else {
        unit.flags &= -129;
      }

      if ((this.velocity.posX >> 12) != 0 && (unit.flags & 128) != 128 && (LandscapeMap.occupancy[tileY][tileX] & 1 << bitShift) == (1 << bitShift)) {
        unit.flags |= 4;
        // Subtype 6 and types 12, 18 and 30 bounce. Other types stop on the blocked axis, except
        // type 32, which enters state 1 and keeps its velocity.
        if (unit.subtype != 6 && unit.type != 12 && unit.type != 18 && unit.type != 30) {
          if (unit.type == 32) {
            unit.setState(1);
          } else {
            this.velocity.posX = 0;
          }
        } else {
          this.velocity.posX = -FixedMath.mul(unit.bounce, this.velocity.posX);
          playBounceSound(gameData, unit.type, this.velocity.posY);
        }

        // The x move is undone in every hit case.
        scratch.posX = this.position.posX;
      }

      // Rising into a filled cell uses the same per-type choice as the wall test.
      if ((this.velocity.posY >> 12) < 0) {
        if ((unit.flags & 128) != 128 && (LandscapeMap.occupancy[tileY][tileX] & 1 << bitShift) == (1 << bitShift)) {
          unit.flags |= 4;
          if (unit.subtype != 6 && unit.type != 12 && unit.type != 18 && unit.type != 30) {
            if (unit.type == 32) {
              unit.setState(1);
            } else {
              this.velocity.posY = 0;
            }
          } else {
            this.velocity.posY = -FixedMath.mul(unit.bounce, this.velocity.posY);
            playBounceSound(gameData, unit.type, this.velocity.posY);
          }

          scratch.posY = this.position.posY;
        }
      } else if ((unit.flags & 128) != 128 && (LandscapeMap.occupancy[tileY][tileX] & 1 << bitShift) == (1 << bitShift)) {
        // Stopping types set flag 2 on landing. Bouncing types keep bouncing until the reflected
        // speed drops under 5 units (20480), then stop on both axes and set flag 2.
        unit.flags |= 4;
        if (unit.subtype != 6 && unit.type != 12 && unit.type != 18 && unit.type != 30) {
          unit.flags |= 2;
          this.velocity.posY = 0;
        } else {
          this.velocity.posY = -FixedMath.mul(unit.bounce, this.velocity.posY);
          if (this.velocity.posY < 20480 && this.velocity.posY > -20480) {
            this.velocity.posY = 0;
            this.velocity.posX = 0;
            unit.flags |= 2;
          } else if (unit.type == 32) {
            unit.setState(1);
          } else {
            playBounceSound(gameData, unit.type, this.velocity.posY);
          }
        }

        scratch.posY = this.position.posY;
      }

      // Commits the step.
      this.position.set(scratch);
    }
  }

    /**
     * Plays the bounce sound of types 18, 15, 14 and 16 unless it (for type 15, or sound 9) is
     * already playing; only with sound on and only on an actual vertical bounce.
     */
    private static void playBounceSound(GameData gameData, int type, int velocityY) {
	if(!GameData.soundEnabled) {
	    return;
	}
	if(velocityY != 0) {
        if (type == 18) {
			if (!gameData.intro.isPlaying(6)) {
          	    gameData.intro.playAlert(6);
			}
        } else if (type == 15) {
			if (!gameData.intro.isPlaying(10) && !gameData.intro.isPlaying(9)) {
            	    gameData.intro.playAlert(10);
			}
        } else if (type == 14 || type == 16) {
			if (!gameData.intro.isPlaying(5)) {
            	    gameData.intro.playAlert(5);
			}
	    }
	}
    }
}
