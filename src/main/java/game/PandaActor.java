package game;

public final class PandaActor extends Enemy {

    /**
     * Frame indices played in order while this actor animates, handed to the base class as its
     * sequence.
     */
    public static final byte[] frameSequence = {3, 2, 4, 9, 13};
    public Bomb grabbedFish;

    public PandaActor(GameScreen world) {
        super(world);
        super.speed = 3;
        super.idleChance = 8;
        super.targetTypes = frameSequence;
        // Each panda gets its own Animation2 over the shared "xiongmao" data, so frame state is
        // not shared between instances.
        super.animation = new Animation2(world.getAnimByName("xiongmao"));
    }

    /** Enters state 1 with the given sub-state. */
    public final boolean onBombNear(int param) {
        this.setState(1, param);
        return true;
    }

    /** Enters state 1 with the given sub-state. */
    public final boolean onHazardNear(int param) {
        this.setState(1, param);
        return true;
    }

    /**
     * Takes hold of the given entity if it is in state 0 and not yet held.
     */
    public final void onHunterSeen(Bomb fish) {
        // Only a fish in state 0 that no one holds can be taken; marking it active keeps other
        // grabbers off it.
        if (fish.state == 0 && !fish.active) {
            grabbedFish = fish;
            grabbedFish.active = true;
            this.setState(2, -1);
        }
    }

    /**
     * Once the animation ends (animResult == -1), returns to state 1;
     * otherwise launches the held entity along a path computed from this
     * actor's sub-state.
     */
    public final void onHold() {
        // animEnded stays true for one update only, then is cleared.
        if (frameEnded) {
            frameEnded = false;
        }
        // -1 means the animation has finished, so the panda goes back to state 1 whether or not it
        // is still holding a fish.
        if (frame == -1) {
            frameEnded = true;
            this.setState(1, -1);
        } else if (frame >= 0 && grabbedFish != null) {
            frameEnded = false;
            // The fish is only launched if it is still in state 0; otherwise it stays held until a
            // later update.
            if (grabbedFish.state == 0) {
                grabbedFish.setState(1, -1);
                int[] direction = new int[2];
                grabbedFish.computeSlide(super.side, direction);
                // The slide starts at the fish's current position (pos[17], pos[18]) and heads in
                // the direction computed from this actor's sub-state.
                grabbedFish.pathFollower = new SineSegment(
                        grabbedFish.pos[17], grabbedFish.pos[18],
                        direction[0], direction[1]);
                grabbedFish.touchable = false;
                // Letting go here means each grab launches at most one fish.
                grabbedFish = null;
            }
        }
    }
}
