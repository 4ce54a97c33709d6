/*
 * A boss enemy that cycles between wandering inside a rectangle, chasing a locked-on spot, resting
 * and summoning. wander() moves it a few pixels per tick. After 150 ticks it sets waiting and, if
 * the player is inside the area and not busy, locks onto the player's position, places a
 * LockOnMarker and starts chase(). While waiting outside a chase, it rises until a tile blocks it,
 * then rests in state 0 for 60 ticks and attacks if the screen allows a summon. onAttack() summons
 * and returns it to wandering. A single entry into state 17 kills it, because values[33] starts at
 * 1.
 */
package game;

public final class Boss extends Enemy {
   /**
    * Player position captured at lock-on; chase() continues only while the player stays within 96
    * pixels of it on both axes.
    */
   public int lockX = 0;
   public int lockY = 0;
   /**
    * Set after each 150-tick walk; it makes wander() rise instead of walk, and lets state 0 count
    * toward an attack.
    */
   public boolean waiting = false;

   public Boss(GameScreen gameScreen) {
      super(gameScreen);
      this.values[33] = 1;
      this.speed = 5;
      this.animation = new Animation2(this.world.getAnimByName("boss"));
      this.setState(0, 0);
   }

   public final int getFrame() {
      // Frame from facing and side. Rows 0 and 1 both give side, rows 2 and 3 both give 4+side,
      // and row 4 is the single frame 12. Example: facing 2, side 3 gives (2-1)*4+3 = 7.
      if(this.facing == 0) {
         return this.side;
      } else if(this.facing == 4) {
         return 12;
      } else {
         return this.facing == 3?4 + this.side:(this.facing - 1) * 4 + this.side;
      }
   }

   public final void setState(int newState, int newDirection) {
      // -1 for either argument keeps the current side or state.
      if(newDirection == -1) {
         newDirection = this.side;
      }

      if(newState == -1) {
         newState = this.state;
      }

      switch(newState) {
      case 0:
         this.facing = 0;
         break;
      case 1:
      case 23:
         this.facing = 1;
         break;
      case 6:
         this.facing = 2;
         break;
      case 9:
         this.facing = 4;
         break;
      case 16:
         this.facing = 3;
         break;
      default:
         // Unknown states fall back to idle.
         this.setState(0, 0);
      }

      // The animation restarts on a change of side or state, or when a state is re-entered whose
      // row does not loop.
      if(this.side != newDirection || this.state != newState || this.state == newState && !Actor.LOOPING_ROWS[this.facing]) {
         this.resetAnim();
      }

      if(this.state != 1 || newState != 1) {
         GameScreen.now();
      }

      this.state = (byte)newState;
      if(newDirection != this.side) {
         this.side = (byte)newDirection;
      }
   }

   public final void update() {
      switch(this.state) {
      case 0:
         if(this.waiting) {
            // After waiting more than 60 ticks, the attack only starts while the screen lets it
            // summon; the wait ends either way.
            if(++this.ticks > 60) {
               if(this.world.canSummon()) {
                  this.setState(9, 0);
               }

               this.waiting = false;
               this.ticks = 0;
            }
         } else {
            // When not waiting, idle lasts one tick before wandering resumes with side 0.
            this.setState(23, 0);
         }
         break;
      case 1:
         this.chase();
         break;
      case 6:
         this.onKilled();
         break;
      case 9:
         this.onAttack();
         break;
      case 16:
         if(this.frameEnded) {
            this.frameEnded = false;
         }

         // Back to idle once state 16's animation reports frame -1.
         if(this.frame == -1) {
            this.frameEnded = true;
            this.setState(0, 0);
         }
         break;
      case 17:
         if(this.state != 16 && this.state != 6) {
            this.subFrame = 0;
            this.counter = 0;
            // values[33] counts remaining hits; it starts at 1, so the first hit leads to state 6.
            if(--this.values[33] > 0) {
               this.setState(16, -1);
            } else {
               this.setState(6, -1);
            }
         }
         break;
      case 23:
         this.wander();
         break;
      default:
         this.setState(0, 0);
      }

   }

   public final void chase() {
      int playerX = GameScreen.player.values[17];
      int playerY = GameScreen.player.values[18];
      // When the player leaves the lock area or is busy, the boss drops back to wandering at speed
      // 2 with side 1. waiting stays set, so wander() makes it rise first.
      if(Math.abs(this.lockX - playerX) < 96 && Math.abs(this.lockY - playerY) < 96 && !GameScreen.player.busy) {
         int dx = playerX - this.values[17];
         int dy = playerY - this.values[18];
         int distance = (int)Math.sqrt((double)(dx * dx + dy * dy));
         if(distance > 0) {
            this.setState(1, facingFor(dx, dy));

            // 8.8 fixed point: distance left between boss and player after one step
            int fixedDx = dx << 8;
            int fixedDy = dy << 8;
            int remainX = fixedDx - fixedDx * this.speed / distance;
            int remainY = fixedDy - fixedDy * this.speed / distance;
            int offsetX;
            // Positive values round to nearest; negative ones keep the shift's floor. Example:
            // speed 5, dx 30, dy 40, distance 50 gives remainX 6912 → 27 and remainY 9216 → 36.
            if(remainX % 256 < 128) {
               offsetX = remainX >> 8;
            } else {
               offsetX = (remainX >> 8) + 1;
            }

            int offsetY;
            if(remainY % 256 < 128) {
               offsetY = remainY >> 8;
            } else {
               offsetY = (remainY >> 8) + 1;
            }

            // Placing the boss relative to the player moves it speed pixels along the line to the
            // player; in the example it goes from 30,40 away to 27,36 away.
            this.values[17] = GameScreen.player.values[17] - offsetX;
            this.values[18] = GameScreen.player.values[18] - offsetY;
         }
      } else {
         this.speed = 2;
         this.setState(23, 1);
      }

   }

   private static int facingFor(int dx, int dy) {
      // The larger axis wins and ties go vertical: 3 for +x, 2 for -x, 0 for +y, 1 for -y.
      if(Math.abs(dx) > Math.abs(dy)) {
         if(dx > 0) {
            return 3;
         }

         return 2;
      }

      if(dy > 0) {
         return 0;
      }

      return 1;
   }

   public final void wander() {
      if(this.waiting) {
         // The boss rises one pixel at a time, by at most speed pixels and never above y 0.
         // Hitting a tile restores the starting y and ends the climb in state 0.
         int startY = this.values[18];
         int fall = 1;
         while(true) {
            if(fall > Math.min(startY, this.speed)) {
               return;
            }

            this.values[18] = startY - fall;
            if(Actor.getTileCollision(this) > 0) {
               this.values[18] = startY;
               this.setState(0, 0);
               return;
            }

            ++fall;
         }
      }

      // Every 150 ticks the walk stops and waiting is set. A player inside the area and not busy
      // is locked onto and chased at speed 6.
      if(++this.ticks > 150) {
         this.waiting = true;
         this.ticks = 0;
         if(!GameScreen.player.busy && this.isInsideArea(GameScreen.player.values[17], GameScreen.player.values[18])) {
            this.lockX = GameScreen.player.values[17];
            this.lockY = GameScreen.player.values[18];
            this.setState(1, -1);
            LockOnMarker marker = new LockOnMarker(this.world);
            marker.setPosition(this.lockX, this.lockY);
            GameScreen.addActor(marker);
         }

         this.speed = 6;
      } else {
         this.speed = 2;
         int startX = this.values[17];
         int startY = this.values[18];
         int step = 0;
         int direction = this.side;
         // Each direction takes single-pixel steps up to speed, capped by the distance to the
         // world edge. A blocked step picks a new random side and keeps the state. Example: speed
         // 2, side 3, x 100: steps 101 and 102 pass, step 3 exceeds the cap, so layer is 2 and x
         // ends at 102.
         switch(this.side) {
         case 0:
            step = 1;

            while(true) {
               if(step > Math.min(Camera.worldHeight - startY - 1, this.speed)) {
                  break;
               }

               this.values[18] = startY + step;
               if(this.isBlocked() > 0) {
                  this.setState(-1, this.randomDirection());
                  break;
               }

               ++step;
            }
            break;
         case 1:
            step = 1;

            while(true) {
               if(step > Math.min(startY, this.speed)) {
                  break;
               }

               this.values[18] = startY - step;
               if(this.isBlocked() > 0) {
                  this.setState(-1, this.randomDirection());
                  break;
               }

               ++step;
            }
            break;
         case 2:
            step = 1;

            while(true) {
               if(step > Math.min(startX, this.speed)) {
                  break;
               }

               this.values[17] = startX - step;
               if(this.isBlocked() > 0) {
                  this.setState(-1, this.randomDirection());
                  break;
               }

               ++step;
            }
            break;
         case 3:
            step = 1;

            while(true) {
               if(step > Math.min(Camera.worldWidth - 1 - startX, this.speed)) {
                  break;
               }

               this.values[17] = startX + step;
               if(this.isBlocked() > 0) {
                  this.setState(-1, this.randomDirection());
                  break;
               }

               ++step;
            }
         }

         // The position that failed the test is left behind, so the last good step is applied
         // again along the direction walked, even when the boss has just turned. If no step was
         // taken, the start position is restored.
         this.layer = step - 1;
         if(this.layer > 0) {
            switch(direction) {
            case 0:
               this.values[18] = startY + this.layer;
               break;
            case 1:
               this.values[18] = startY - this.layer;
               break;
            case 2:
               this.values[17] = startX - this.layer;
               break;
            case 3:
               this.values[17] = startX + this.layer;
            }
         } else {
            this.values[17] = startX;
            this.values[18] = startY;
         }

      }
   }

   /**
    * Never returns the current direction. This relies on Dice.randomInt(4) producing values other than
    * it.
    */
   private int randomDirection() {
      int picked = Dice.randomInt(4);

      while(picked == this.side) {
         picked = Dice.randomInt(4);
      }

      return picked;
   }

   private int isBlocked() {
      // With at least six params, params[2] to params[5] are the min x, min y, max x and max y,
      // and the limits themselves are allowed. Without them, a 20-pixel margin inside the world
      // applies. 1 means blocked.
      if(this.params.length >= 6) {
         if(this.values[17] < this.params[2]) {
            return 1;
         }

         if(this.values[18] < this.params[3]) {
            return 1;
         }

         if(this.values[17] > this.params[4]) {
            return 1;
         }

         if(this.values[18] > this.params[5]) {
            return 1;
         }
      } else {
         if(this.values[17] < 20) {
            return 1;
         }

         if(this.values[18] < 20) {
            return 1;
         }

         if(this.values[17] > Camera.worldWidth - 20) {
            return 1;
         }

         if(this.values[18] > Camera.worldHeight - 20) {
            return 1;
         }
      }

      // Occasionally turn even when the way is free
      if(Dice.randomInt(100) == 0) {
         return 1;
      } else {
         return 0;
      }
   }

   private boolean isInsideArea(int x, int y) {
      if(this.params.length >= 6) {
         // This is the same rectangle as isBlocked(), inclusive on all sides; without params the
         // whole world counts.
         return x >= this.params[2] && x <= this.params[4] && y >= this.params[3] && y <= this.params[5];
      } else {
         return true;
      }
   }

   public final void onAttack() {
      if(this.frameEnded) {
         this.frameEnded = false;
      }

      // When the attack animation ends, the boss summons at its own position and wanders again
      // with side 0.
      if(this.frame == -1) {
         this.frameEnded = true;
         this.counter = 0;
         this.subFrame = 0;
         this.summon(14, 2, this.values[17], this.values[18]);
         this.setState(23, 0);
         return;
      }

      ++this.counter;
      // subFrame follows counter modulo 3: 1, 2, 0, 1, and so on.
      if(this.counter % 3 != 0) {
         this.subFrame = this.counter % 3;
      } else {
         this.subFrame = 0;
      }

   }
}
