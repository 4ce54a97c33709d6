package game;

public final class PandaActor extends Enemy {

    /**
     * The actor types that stand in its way.
     */
    public static final byte[] BLOCKERS = {3, 2, 4, 9, 13};
    public Bomb grabbedBomb;

    public PandaActor(GameScreen world) {
        super(world);
        super.speed = 3;
        super.idleChance = 8;
        super.blockerTypes = BLOCKERS;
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
    public final boolean onPlayerNear(int param) {
        this.setState(1, param);
        return true;
    }

    /**
     * Takes hold of the given bomb if it is in state 0 and not yet held.
     */
    public final void onBombTouched(Bomb bomb) {
        // Only a bomb in state 0 that no one holds can be taken; marking it held keeps other
        // grabbers off it.
        if (bomb.state == 0 && !bomb.held) {
            grabbedBomb = bomb;
            grabbedBomb.held = true;
            this.setState(2, -1);
        }
    }

    /**
     * Once the animation ends (frame == -1), returns to state 1;
     * otherwise launches the held bomb along a path computed from this
     * actor's sub-state.
     */
    public final void onHold() {
        // frameEnded stays true for one update only, then is cleared.
        if (frameEnded) {
            frameEnded = false;
        }
        // -1 means the animation has finished, so the panda goes back to state 1 whether or not it
        // is still holding a bomb.
        if (frame == -1) {
            frameEnded = true;
            this.setState(1, -1);
        } else if (frame >= 0 && grabbedBomb != null) {
            frameEnded = false;
            // The bomb is only launched if it is still in state 0; otherwise it stays held until a
            // later update.
            if (grabbedBomb.state == 0) {
                grabbedBomb.setState(1, -1);
                int[] direction = new int[2];
                grabbedBomb.computeSlide(super.side, direction);
                // The slide starts at the bomb's current position (pos[17], pos[18]) and heads in
                // the direction computed from this actor's sub-state.
                grabbedBomb.pathFollower = new SineSegment(
                        grabbedBomb.pos[17], grabbedBomb.pos[18],
                        direction[0], direction[1]);
                grabbedBomb.touchable = false;
                // Letting go here means each grab launches at most one bomb.
                grabbedBomb = null;
            }
        }
    }
}
