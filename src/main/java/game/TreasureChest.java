/*
 * Builds a type-13 actor drawn with the "organ" animation, facing 4, pivot (20, 20), whose shared
 * one-element array holds 6.
 */
package game;

public final class TreasureChest extends Actor {

    public TreasureChest(GameScreen world) {
        type = 13;
        this.world = world;
        animation = new Animation2(world.getAnimByName("organ"));
        facing = 4;
        hitBoxes = types = params = path = args = new short[1];
        hitBoxes[0] = 6;
        setPivot(20, 20);
    }
}
