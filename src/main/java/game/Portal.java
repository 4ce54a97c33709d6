/*
 * A type-9 portal actor. It stops being touchable while the player's state is 29, and becomes
 * touchable again only once the player has stepped off it. The first time the player comes within
 * 48 pixels on both axes while levelStars[0] is 0, it calls selectChapter(1), clears the keys and
 * sets that flag, so this happens once.
 */
package game;

import game.main.Mid;

public final class Portal extends Actor {
   public Portal() {
      this.type = 9;
   }

   public final int getFrame() {
      return 5;
   }

   /**
    * The partner is an active type-9 actor whose params[1] equals this portal's params[2]. Returns
    * the partner's x and y from values[17] and values[18], or null when there is no partner.
    */
   public final int[] findLinkedPortal() {
      int count = GameScreen.activeCount;

      for(int index = 0; index < count; ++index) {
         try {
            if(GameScreen.activeActors[index] != null && GameScreen.activeActors[index].type == 9 && this.params[2] == GameScreen.activeActors[index].params[1]) {
               int[] position = new int[2];
               position[0] = GameScreen.activeActors[index].values[17];
               position[1] = GameScreen.activeActors[index].values[18];
               return position;
            }
         } catch (Exception ex) {
            Mid.log("BombPut");
            Mid.logError(ex);
         }
      }

      return null;
   }

   public final void update() {
      if(GameScreen.player.state == 29) {
         this.touchable = false;
      } else if(!this.touchable && !this.touchesPlayer()) {
         this.touchable = true;
      }

      if(this.world.levelStars[0] == 0 && Math.abs(this.values[17] - GameScreen.player.values[17]) < 48 && Math.abs(this.values[18] - GameScreen.player.values[18]) < 48) {
         this.world.selectChapter(1);
         GameCanvas.clearAllKeyFlags();
         this.world.levelStars[0] = 1;
      }

   }
}
