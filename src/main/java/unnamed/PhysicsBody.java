package unnamed;

public final class PhysicsBody {
  public Vector2 position = new Vector2();
  public Vector2 velocity = new Vector2();
  public Vector2 force = new Vector2();
  private static Vector2 scratch = new Vector2();
  private Game host;
  public int drag;

  public PhysicsBody(GameCanvas game, Game host, int x, int y, int drag) {
    this.host = host;
    this.drag = drag;
    this.position.x = x;
    this.position.y = y;
  }

  public final void setState(int posX, int posY, int drag) {
    this.drag = drag;
    this.position.x = posX;
    this.position.y = posY;
    this.velocity.x = this.velocity.y = this.force.x = this.force.y = 0;
  }

  public final void addForce(Vector2 f) {
    this.force.x += f.x;
    this.force.y += f.y;
  }

  public final void applyForce(int fx, int fy) {
    this.force.x += fx;
    this.force.y += fy;
  }

  public final void clearForce() {
    this.force.x = this.force.y = 0;
  }

  public final void moveWithCollision(Unit unit, int dt) {
    // Integrates the force: velocity += (force / drag) * dt in fixed point; drag must be non-zero.
    this.velocity.x += FixedMath.multiply(FixedMath.divide(this.force.x, this.drag), dt);
    this.velocity.y += FixedMath.multiply(FixedMath.divide(this.force.y, this.drag), dt);
    // Each velocity component is clamped to ±1638400, i.e. ±400 in 12-bit fixed point.
    if (this.velocity.x > 1638400) {
      this.velocity.x = 1638400;
    }

    if (this.velocity.y > 1638400) {
      this.velocity.y = 1638400;
    }

    if (this.velocity.x < -1638400) {
      this.velocity.x = -1638400;
    }

    if (this.velocity.y < -1638400) {
      this.velocity.y = -1638400;
    }

    int steps;
    int id;

    if (this.position.x > 3964928) {
      this.position.x = 3964928;
    }

    if (this.position.x < -819200) {
      this.position.x = -819200;
    }

    if (this.position.y < -819200) {
      this.position.y = -819200;
    }

    // The distance travelled this frame sets the number of whole-unit substeps; under one unit the
    // body does not move at all.
    int length = FixedMath.multiply(this.velocity.length(), dt);
    scratch.x = 0;
    scratch.y = 0;
    int mask = -1;
    byte tileType = -1;
    int sideCollision = -1;
    // Dividing by length normalises each substep to roughly one unit along the velocity direction.
    steps = length >> 12;

    while(steps > 0) {
      scratch.add(this.position);
      scratch.x += FixedMath.divide(FixedMath.multiply(this.velocity.x, dt), length);
      scratch.y += FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), length);
      // One tile cell is 2 units; each collision row packs 32 cells into an int bit mask, and 12
      // ints cover a row, so x spans 384 cells and y 192.
      int tileRow = ((scratch.x >> 12) >> 1) / 32;
      id = (scratch.y >> 12) >> 1;
      sideCollision = ((scratch.x >> 12) >> 1) - 32 * tileRow;
      // Flag 128 marks the probe point as outside the map, and every collision test below is
      // skipped while it is set.
      if (id < 0 || id >= 192 || tileRow < 0 || tileRow >= 12 || sideCollision < 0 || sideCollision >= 32) {
        unit.flags |= 128;
      } else {
        unit.flags &= -129;
      }

      unit.flags &= -4194305;
      scratch.add(this.position);
      if ((this.velocity.x >> 12) != 0) {
        scratch.x += FixedMath.divide(FixedMath.multiply(this.velocity.x, dt), length);
        tileRow = ((scratch.x >> 12) >> 1) / 32;
        id = (scratch.y >> 12) >> 1;
        sideCollision = ((scratch.x >> 12) >> 1) - 32 * tileRow;
        // id > 0 keeps the step-up check below from reading row id - 1 at the map's top edge.
        if ((unit.flags & 128) != 128 && id > 0 && (TileMap.collision[id][tileRow] & 1 << sideCollision) == (1 << sideCollision)) {
          unit.flags |= 4;
          // try stepping up over low obstacles before bouncing back
          if (id > 3) {
            if ((TileMap.collision[id - 1][tileRow] & 1 << sideCollision) != (1 << sideCollision)) {
              scratch.y -= 12288;
            } else if ((TileMap.collision[id - 2][tileRow] & 1 << sideCollision) != (1 << sideCollision)) {
              this.velocity.x = -FixedMath.multiply(unit.soundId, this.velocity.x);
              scratch.y -= 20480;
            } else if ((TileMap.collision[id - 3][tileRow] & 1 << sideCollision) != (1 << sideCollision)) {
              this.velocity.x = -FixedMath.multiply(unit.soundId, this.velocity.x);
              scratch.y -= 28672;
            } else {
              unit.flags |= 4194304;
              this.velocity.x = -FixedMath.multiply(unit.soundId, this.velocity.x);
              scratch.x = this.position.x;
            }
          } else {
            this.velocity.x = -FixedMath.multiply(unit.soundId, this.velocity.x);
            scratch.x = this.position.x;
          }
        }
      }

      if ((this.velocity.y >> 12) < 0) {
        scratch.y += FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), length);
        tileRow = ((scratch.x >> 12) >> 1) / 32;
        id = (scratch.y >> 12) >> 1;
        sideCollision = ((scratch.x >> 12) >> 1) - 32 * tileRow;
        if ((unit.flags & 128) != 128) {
          if ((TileMap.collision[id][tileRow] & 1 << sideCollision) == (1 << sideCollision)) {
            this.velocity.y = -FixedMath.multiply(unit.soundId, this.velocity.y);
            scratch.y = this.position.y;
          } else {
            unit.flags &= -3;
          }
        }
      } else {
        scratch.y += FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), length);
        tileRow = ((scratch.x >> 12) >> 1) / 32;
        id = (scratch.y >> 12) >> 1;
        sideCollision = ((scratch.x >> 12) >> 1) - 32 * tileRow;
        if ((unit.flags & 128) != 128) {
          if ((TileMap.collision[id][tileRow] & 1 << sideCollision) == (1 << sideCollision)) {
            // Hitting the ground at 180 or more units subtracts speed / 16 from recoil; a
            // near-zero horizontal speed (under 10 units) stops the body instead of switching it
            // to the sliding state.
            if ((this.velocity.y >> 12) >= 180) {
              if ((unit.flags & 2) != 2 && (unit.flags & 2097152) != 2097152) {
                unit.recoil -= (this.velocity.y >> 12) / 16;

                if (this.velocity.x < 40960 && this.velocity.x > -40960) {
                  this.velocity.y = 0;
                  this.velocity.x = 0;
                  unit.setState(8);
                } else {
                  unit.flags |= '\uffff' + 1;
                  unit.setState(9);
                }
              }
            } else if ((unit.flags & 512) == 512) {
              unit.flags |= 2;
              unit.flags |= '\uffff' + 1;
              unit.setState(9);
            }

            unit.flags |= 2;
            unit.flags |= 4;
            this.velocity.y = 0;
            scratch.y = this.position.y;
            // Flag 65536 marks sliding: friction decays x velocity until it falls inside ±2 units,
            // then the body stops; below 1 unit it returns to state 0.
            if ((unit.flags & '\uffff' + 1) == '\uffff' + 1) {
              if (this.velocity.x > 4096) {
                this.velocity.x = FixedMath.multiply(this.velocity.x, Game.friction);
                if (this.velocity.x <= 8192) {
                  this.velocity.x = 0;
                }
              } else if (this.velocity.x < -4096) {
                this.velocity.x = FixedMath.multiply(this.velocity.x, Game.friction);
                if (this.velocity.x >= -8192) {
                  this.velocity.x = 0;
                }
              } else {
                this.velocity.x = 0;
                unit.flags |= 2;
                unit.flags &= ~('\uffff' + 1);
                unit.setState(0);
              }
            } else {
              this.velocity.x = 0;
            }
          } else if ((unit.flags & 2097152) != 2097152) {
            unit.flags &= -3;
            if (unit.state != 7 && unit.state != 3) {
              if (unit.state == 1) {
                this.velocity.x = 0;
              }

              // Falling faster than 80 units enters state 6, and 180 or more enters state 7.
              if ((this.velocity.y >> 12) > 80) {
                if ((this.velocity.y >> 12) >= 180) {
                  unit.setState(7);
                } else if (unit.state != 6) {
                  unit.setState(6);
                }
              }
            }
          }
        }
      }

      this.position.add(scratch);
      if ((this.velocity.x >> 12) > 50 || (this.velocity.x >> 12) < -50) {
        unit.flags &= -3;
      }

      --steps;
    }

  }

  /**
   * Variant for simpler bodies: blocked axes are zeroed, or for bouncing types the velocity is
   * reversed and scaled by soundId; type 32 switches to state 1 instead.
   */
  public final void moveWithTileCollision(Unit unit, int dt) {
    this.velocity.x += FixedMath.multiply(FixedMath.divide(this.force.x, this.drag), dt);
    this.velocity.y += FixedMath.multiply(FixedMath.divide(this.force.y, this.drag), dt);
    if (this.velocity.x > 1638400) {
      this.velocity.x = 1638400;
    }
    if (this.velocity.y > 1638400) {
      this.velocity.y = 1638400;
    }
    if (this.velocity.x < -1638400) {
      this.velocity.x = -1638400;
    }
    if (this.velocity.y < -1638400) {
      this.velocity.y = -1638400;
    }
    if (this.position.x > 3964928) {
      this.position.x = 3964928;
    }
    if (this.position.x < -819200) {
      this.position.x = -819200;
    }
    if (this.position.y < -819200) {
      this.position.y = -819200;
    }
    int length = FixedMath.multiply(this.velocity.length(), dt);
    scratch.x = 0;
    scratch.y = 0;
    int tileRow = -1;
    byte tileCol = -1;
    int bitShift = -1;

    for (int steps = length >> 12; steps > 0; --steps) {
      scratch.add(this.position);
      scratch.x += FixedMath.divide(FixedMath.multiply(this.velocity.x, dt), length);
      scratch.y += FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), length);
      int tileX = ((scratch.x >> 12) >> 1) / 32;
      int tileY = (scratch.y >> 12) >> 1;
      bitShift = ((scratch.x >> 12) >> 1) - 32 * tileX;

      if (tileY < 0 || tileY >= 192 || tileX < 0 || tileX >= 12 || bitShift < 0 || bitShift >= 32) {
        unit.flags |= 128;
        if (unit.type == 32) {
          unit.setState(10);
        }
      } else {
        unit.flags &= -129;
      }

      if ((this.velocity.x >> 12) != 0 && (unit.flags & 128) != 128 && (TileMap.collision[tileY][tileX] & 1 << bitShift) == (1 << bitShift)) {
        unit.flags |= 4;
        if (unit.subtype != 6 && unit.type != 12 && unit.type != 18 && unit.type != 30) {
          if (unit.type == 32) {
            unit.setState(1);
          } else {
            this.velocity.x = 0;
          }
        } else {
          this.velocity.x = -FixedMath.multiply(unit.soundId, this.velocity.x);
          notifyEvent(host, unit.type, this.velocity.y);
        }

        scratch.x = this.position.x;
      }

      if ((this.velocity.y >> 12) < 0) {
        if ((unit.flags & 128) != 128 && (TileMap.collision[tileY][tileX] & 1 << bitShift) == (1 << bitShift)) {
          unit.flags |= 4;
          if (unit.subtype != 6 && unit.type != 12 && unit.type != 18 && unit.type != 30) {
            if (unit.type == 32) {
              unit.setState(1);
            } else {
              this.velocity.y = 0;
            }
          } else {
            this.velocity.y = -FixedMath.multiply(unit.soundId, this.velocity.y);
            notifyEvent(host, unit.type, this.velocity.y);
          }

          scratch.y = this.position.y;
        }
      } else if ((unit.flags & 128) != 128 && (TileMap.collision[tileY][tileX] & 1 << bitShift) == (1 << bitShift)) {
        unit.flags |= 4;
        if (unit.subtype != 6 && unit.type != 12 && unit.type != 18 && unit.type != 30) {
          unit.flags |= 2;
          this.velocity.y = 0;
        } else {
          this.velocity.y = -FixedMath.multiply(unit.soundId, this.velocity.y);
          // After the bounce, a vertical speed under 5 units stops the body and marks it grounded
          // with flag 2.
          if (this.velocity.y < 20480 && this.velocity.y > -20480) {
            this.velocity.y = 0;
            this.velocity.x = 0;
            unit.flags |= 2;
          } else if (unit.type == 32) {
            unit.setState(1);
          } else {
            notifyEvent(host, unit.type, this.velocity.y);
          }
        }

        scratch.y = this.position.y;
      }

      this.position.add(scratch);
    }
  }

    /**
     * Shows each hint only once, and only on an actual vertical bounce.
     */
    private static void notifyEvent(Game game, int type, int velocityY) {
	if(!Game.hintsEnabled) {
	    return;
	}
	if(velocityY != 0) {
        if (type == 18) {
			if (!game.hints.hasHint(6)) {
          	    game.hints.showHint(6);
			}
        } else if (type == 15) {
			if (!game.hints.hasHint(10) && !game.hints.hasHint(9)) {
            	    game.hints.showHint(10);
			}
        } else if (type == 14 || type == 16) {
			if (!game.hints.hasHint(5)) {
            	    game.hints.showHint(5);
			}
	    }
	}
    }
}
