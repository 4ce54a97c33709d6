package game;

/**
 * A tile-walking snowman enemy with speed 3. When stuck, it may change state or attack, and its
 * attack summons at its position when the animation ends.
 */
public final class Snowman extends TileWalker {
   public Snowman(GameScreen gameScreen) {
      super(gameScreen);
      this.speed = 3;
      this.idleChance = 8;
      this.blockerTypes = TileWalker.BLOCKERS;
      this.animation = new Animation2(this.world.getAnimByName("snowman"));
   }

   public final int getFrame() {
      // Facing 4 and 5 are single frames 16 and 17; other rows hold four frames, one per side.
      return this.facing == 4?16:(this.facing == 5?17:this.facing * 4 + this.side);
   }

   public final void notifyStuck() {
      int roll;
      // Of ten rolls, 0-3 go to state 2, 4-7 attack if it can summon, and 8-9 do nothing.
      if((roll = Dice.randomInt(10)) < 4) {
         this.setState(2, -1);
      } else if(roll < 8 && this.world.canSummon()) {
         this.setState(9, -1);
      }

   }

   public final void onAttack() {
      if(this.frameEnded) {
         this.frameEnded = false;
      }

      if(this.frame == -1) {
         this.frameEnded = true;
         this.counter = 0;
         this.setState(0, -1);
         this.summon(14, 2, this.values[17], this.values[18]);
      } else if(this.frame >= 4 && this.frame <= 5) {
         // counter starts a subFrame run (1, 2) on frames 4-5 and a second run (4, 5) on frames
         // 9-10; it pauses at each multiple of 3.
         if(this.counter == 0) {
            this.counter = 1;
         }
      } else if(this.frame >= 9 && this.frame <= 10 && this.counter == 3) {
         this.counter = 4;
      }

      if(this.counter % 3 != 0) {
         this.subFrame = this.counter % 3;
         ++this.counter;
      } else {
         this.subFrame = 0;
      }

   }

   public final void onKilled() {
      // Both this and updateFrame() clear Camera.frozen and the attack counters first.
      Camera.frozen = false;
      this.subFrame = 0;
      this.counter = 0;
      super.onKilled();
   }

   public final void updateFrame() {
      Camera.frozen = false;
      this.subFrame = 0;
      this.counter = 0;
      if(this.frameEnded) {
         this.frameEnded = false;
      }

      if(this.frame == -1) {
         this.frameEnded = true;
         this.setState(0, -1);
      }

   }
}
