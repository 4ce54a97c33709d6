package game;

public final class Snowman extends TileWalker {
   public Snowman(GameScreen gameScreen) {
      super(gameScreen);
      this.speed = 3;
      this.idleLimit = 8;
      this.dirs = TileWalker.directions;
      this.anim = new Animation(this.screen.getAnimByName("snowman"));
   }

   public final int getFrame() {
      // subStates 4 and 5 use single frames 16 and 17. Other subStates use four frames, one per
      // direction.
      return this.subState == 4?16:(this.subState == 5?17:this.subState * 4 + this.direction);
   }

   public final void notifyStuck() {
      int roll;
      // Of ten rolls, 0-3 go to state 2, 4-7 attack if lives remain, and 8-9 do nothing.
      if((roll = Dice.roll(10)) < 4) {
         this.setState(2, -1);
      } else if(roll < 8 && this.screen.hasLives()) {
         this.setState(9, -1);
      }

   }

   public final void animate() {
      if(this.animDone) {
         this.animDone = false;
      }

      if(this.animEvent == -1) {
         this.animDone = true;
         this.counter = 0;
         this.setState(0, -1);
         this.sendEvent(14, 2, this.values[17], this.values[18]);
      } else if(this.animEvent >= 4 && this.animEvent <= 5) {
         if(this.counter == 0) {
            this.counter = 1;
         }
      } else if(this.animEvent >= 9 && this.animEvent <= 10 && this.counter == 3) {
         this.counter = 4;
      }

      if(this.counter % 3 != 0) {
         this.subFrame = this.counter % 3;
         ++this.counter;
      } else {
         this.subFrame = 0;
      }

   }

   public final void onReset() {
      GameScreen.camera.locked = false;
      this.subFrame = 0;
      this.counter = 0;
      super.onReset();
   }

   public final void onEnter() {
      GameScreen.camera.locked = false;
      this.subFrame = 0;
      this.counter = 0;
      if(this.animDone) {
         this.animDone = false;
      }

      if(this.animEvent == -1) {
         this.animDone = true;
         this.setState(0, -1);
      }

   }
}
