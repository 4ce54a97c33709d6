/*
 * A block actor stays idle until setState() is called. It then plays the "boom" animation and
 * removes itself when that animation ends.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class BreakableBlock extends Actor {
   public BreakableBlock() {
      this.type = 3;
      this.state = 0;
   }

   public final int getFrame() {
      return this.facing;
   }

   public final void setState(int newState, int newDirection) {
      // Whatever state is passed, the block switches to the boom animation, becomes untouchable
      // and moves one unit down in values[18].
      this.state = (byte)newState;
      this.animation = new Animation2(this.world.getAnimByName("boom"));
      this.facing = 0;
      this.frame = 0;
      ++this.values[18];
      this.touchable = false;
   }

   public final void update() {
      switch(this.state) {
      case 0:
         break;
      case 6:
         if(this.frameEnded) {
            this.frameEnded = false;
         }

         // A frame of -1 marks the end of the animation, after which the block is removed.
         if(this.frame == -1) {
            this.frameEnded = true;
            this.removed = true;
         }
         break;
      default:
         break;
      }

   }

   public final void paintSprite(Graphics g, int x, int y) {
      if(this.visible) {
         g.setClip(0, 0, 240, 320);
         long now = GameScreen.now();
         int age = GameScreen.actorAge(this);
         this.frame = this.animation.drawFrame(g, age, now, x, y, this.drawMode, false);
      }

   }
}
