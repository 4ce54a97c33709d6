package game;

import javax.microedition.lcdui.Graphics;

public final class Explosion extends Actor {
   public Explosion() {
      this.kind = 3;
      this.state = 0;
   }

   public final int getFrame() {
      return this.subState;
   }

   /**
    * Any state change restarts the "boom" animation and shifts y down by one unit.
    */
   public final void setState(int newState, int newDirection) {
      this.state = (byte)newState;
      this.anim = new Animation(this.screen.getAnimByName("boom"));
      this.subState = 0;
      ++this.values[18];
      this.canPass = false;
   }

   public final void update() {
      switch(this.state) {
      case 0:
         break;
      case 6:
         if(this.animDone) {
            this.animDone = false;
         }

         // An animEvent of -1 marks the end of the animation, after which the actor is finished.
         if(this.animEvent == -1) {
            this.animDone = true;
            this.finished = true;
         }
         break;
      default:
         break;
      }

   }

   public final void render(Graphics g, int x, int y) {
      if(this.visible) {
         // Clears the clip to the full 240x320 area, because earlier digit drawing leaves a narrow
         // clip set.
         g.setClip(0, 0, 240, 320);
         long now = GameScreen.now();
         int age = GameScreen.actorAge(this);
         this.animEvent = this.anim.draw(g, age, now, x, y, this.flags, false);
      }

   }
}
