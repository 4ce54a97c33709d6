/*
 * Enemy on a 24-unit grid that, on each idle call, looks along four directions for player bombs to
 * dodge and for targets to approach. hasHazardNear probes up to world.player.power cells per
 * direction for bombs and lets pickDirection choose an escape. Failing that, it scans four cells
 * per direction with checkTarget, and whenever it sets a state it also sets skipCheck. onHold
 * keeps Camera.frozen set while its animation plays, and at frame -1 it unfreezes and scatters
 * bombs around the player. onKilled and updateFrame also unfreeze the camera.
 */
package game;

public class TileWalker extends Enemy
{
   /**
    * The actor types that stand in its way.
    */
   public static final byte[] BLOCKERS = {3, 17, 2, 4, 9, 13};

   public TileWalker(GameScreen game)
   {
      super(game);
      attrs[33] = 3;
      speed = 2;
      idleChance = 8;
      blockerTypes = BLOCKERS;
      animation = new Animation2(this.world.getAnimByName("eyu"));
   }

   /**
    * Frames come four per facing. Facing 4 always uses frame 16, while other facings add side;
    * facing 2 with side 3 gives frame 11.
    */
   public int getFrame()
   {
      if (facing == 4)
      {
         return facing * 4;
      }
      else
      {
         return facing * 4 + side;
      }
   }

   public final void idle()
   {
      // A 1-in-20 roll resets the state. The hazard check runs after it on every call, so any
      // state it sets comes later.
      if (Dice.randomInt(20) == 0)
      {
         setState(0, -1);
      }

      hasHazardNear(attrs[17], attrs[18]);
   }

   public final void onHold()
   {
      // The player position is read before the frame check, so bombs land around where the player
      // stood on this call.
      int playerX = world.player.attrs[17];

      int playerY = world.player.attrs[18];

      // Cleared on every call, so frameEnded is true only after the call in which the frame
      // reached -1.
      if (frameEnded)
      {
         frameEnded = false;
      }

      if (frame == -1)
      {
         frameEnded = true;
         Camera.frozen = false;
         setState(0, -1);
         scatterBombs(playerX, playerY);
      }
      else
      {
         // The camera stays frozen on each call until the animation ends.
         Camera.frozen = true;
      }
   }

   /**
    * Returns true when a new state was set. A turn sets skipCheck, so the next call does nothing
    * and returns false. Turns therefore happen at most every other call.
    */
   public final boolean hasHazardNear(int x, int y)
   {
      if (skipCheck)
      {
         skipCheck = false;
         return false;
      }

      int[] dirs = new int[4];

      // Orders directions as side, then the opposite direction on the same axis, then the other
      // axis. Codes are 0 for +y, 1 for -y, 2 for -x and 3 for +x, as the probes below use them.
      switch (side)
      {
         case 0:
            dirs[0] = 0;
            dirs[1] = 1;
            dirs[2] = 2;
            dirs[3] = 3;
            break;

         case 1:
            dirs[0] = 1;
            dirs[1] = 0;
            dirs[2] = 3;
            dirs[3] = 2;
            break;

         case 2:
            dirs[0] = 2;
            dirs[1] = 3;
            dirs[2] = 1;
            dirs[3] = 0;
            break;

         case 3:
            dirs[0] = 3;
            dirs[1] = 2;
            dirs[2] = 0;
            dirs[3] = 1;
      }

      int testX = x;
      int testY = y;

      // Each direction is probed up to world.player.power cells, each 24 units. An actor ends the
      // probe without marking. A blocked cell marks the entry -1.
      for (int i = 0; i < dirs.length; i++)
      {
         testX = x;
         testY = y;
         for (int k = 0; k < world.player.power; k++)
         {
            switch (dirs[i])
            {
               case 0:
                  testY += 24;
                  break;

               case 1:
                  testY -= 24;
                  break;

               case 2:
                  testX -= 24;
                  break;

               case 3:
                  testX += 24;
                  break;
            }

            // A nonzero tile stops the probe, so a bomb behind a wall is not counted.
            if (world.camera.tileAt(testX, testY) != 0)
            {
               break;
            }
            else if (Enemy.isPlayerBombAt(testX, testY))
            {
               // The -1 replaces the direction code; pickDirection reads it as a bomb lying that
               // way.
               dirs[i] = -1;
               break;
            }
         }
      }

      int evadeDir;

      // pickDirection returns -1 only when no direction saw a bomb.
      if ((evadeDir = pickDirection(x, y, dirs)) >= 0)
      {
         setState(7, evadeDir);
         skipCheck = true;
         return true;
      }
      testX = x;
      testY = y;

      boolean blocked = false;

      int seekDir;

      // Scans each direction up to 4 cells. An actor or a checkTarget result of 0 ends that ray, and
      // a result of 1 stops the whole search.
      for (seekDir = 0; seekDir < 4; seekDir++)
      {
         testX = x;
         testY = y;
         for (int tick = 0; tick < 4; tick++)
         {
            switch (seekDir)
            {
               case 0:
                  testY += 24;
                  break;

               case 1:
                  testY -= 24;
                  break;

               case 2:
                  testX -= 24;
                  break;

               case 3:
                  testX += 24;
                  break;
            }

            if (world.camera.tileAt(testX, testY) != 0)
            {
               break;
            }
            else
            {
               int testCell;

               if ((testCell = checkTarget(testX, testY)) == 1)
               {
                  blocked = true;
                  break;
               }
               else if (testCell == 0)
               {
                  break;
               }
            }
         }

         if (blocked)
         {
            break;
         }
      }

      if (blocked)
      {
         // seekDir still holds the direction whose ray hit the checkTarget result of 1.
         setState(19, seekDir);
         skipCheck = true;
         return true;
      }
      else if ((Math.abs(x - world.player.attrs[17]) < 120) && (Math.abs(y - world.player.attrs[18]) < 120) && (ticks > 100))
      {
         notifyStuck();
         ticks = 0;
         return true;
      }
      return false;
   }

   /**
    * Public and not final, so subclasses can override it; by default it sets state 2 with no
    * direction.
    */
   public void notifyStuck()
   {
      setState(2, -1);
   }

   /**
    * rule1 means a bomb lies along slots 0-1, which are side's axis, and rule2 means one lies
    * along slots 2-3, the other axis. With bombs on both axes it takes the first unmarked,
    * unblocked direction, or else side. With none it returns -1. With bombs on one axis it tries
    * the other axis first, then falls back to an unmarked direction on the bomb axis.
    */
   public final int pickDirection(int x, int y, int[] dirs)
   {
      boolean rule1 = false;

      boolean rule2 = false;

      if ((dirs[0] < 0) || (dirs[1] < 0))
      {
         rule1 = true;
      }

      if ((dirs[2] < 0) || (dirs[3] < 0))
      {
         rule2 = true;
      }

      if ((rule1) && (rule2))
      {
         for (int k = 0; k < 4; k++)
         {
            if ((dirs[k] >= 0) && (!isBlocked(dirs[k], x, y)))
            {
               return dirs[k];
            }
         }
         return side;
      }
      else if ((!rule1) && (!rule2))
      {
         return -1;
      }
      else if (rule1)
      {
         if (!isBlocked(dirs[2], x, y))
         {
            return dirs[2];
         }
         else if (!isBlocked(dirs[3], x, y))
         {
            return dirs[3];
         }
         else
         {
            // The fallback slot is returned without an isBlocked check; side is used only when
            // both slots on that axis are marked.
            if ((dirs[0] < 0) && (dirs[1] < 0))
            {
               return side;
            }
            else if (dirs[0] < 0)
            {
               return dirs[1];
            }
            else
            {
               return dirs[0];
            }
         }
      }
      else if (!isBlocked(dirs[0], x, y))
      {
         return dirs[0];
      }
      else if (!isBlocked(dirs[1], x, y))
      {
         return dirs[1];
      }
      else
      {
         if ((dirs[2] < 0) && (dirs[3] < 0))
         {
            return side;
         }
         else if (dirs[2] < 0)
         {
            return dirs[3];
         }
         else
         {
            return dirs[2];
         }
      }
   }

   /* places up to six bombs on random open cells around the given point */
   public final void scatterBombs(int x, int y)
   {
      // An 11 by 11 grid of 24-unit steps spans -120 to +120 around the point, so 121 slots hold
      // every candidate.
      int[] xs = new int[121];
      int[] ys = new int[121];
      int count = 0;

      byte maxChecks = 10;
      int left = x - 120;
      int top = y - 120;

      for (int px = 0; px <= maxChecks; px++)
      {
         for (int py = 0; py <= maxChecks; py++)
         {
            int cellX = left + px * 24;
            int cellY = top + py * 24;

            if (isEmptyCell(cellX, cellY))
            {
               xs[count] = cellX;
               ys[count] = cellY;
               count++;
            }
         }
      }

      int index = count - 1;

      // index is the last candidate slot. With count 4, index 3 and limit 3, so at most count - 1
      // bombs are placed and never more than six; a single candidate places none.
      int limit = Math.min(6, index);

      while ((limit > 0) && (index > 0))
      {
         int chosen = Dice.randomInt(index);

         Bomb spawned = new Bomb(world);

         spawned.snapToGrid(xs[chosen], ys[chosen]);
         world.addActor(spawned);
         // Copies the last remaining candidate into the chosen slot and shrinks the range, so the
         // chosen cell drops out of later picks.
         xs[chosen] = xs[index];
         ys[chosen] = ys[index];
         index--;
         limit--;
      }
   }

   public void onKilled()
   {
      // Unfreezes before the base handling, so a kill during onHold's animation does not leave the
      // camera frozen.
      Camera.frozen = false;
      super.onKilled();
   }

   /**
    * Unlike onHold, this unfreezes on every call and scatters no bombs when the frame reaches -1.
    */
   public void updateFrame()
   {
      Camera.frozen = false;

      if (frameEnded)
      {
         frameEnded = false;
      }

      if (frame == -1)
      {
         frameEnded = true;
         setState(0, -1);
      }
   }
}
