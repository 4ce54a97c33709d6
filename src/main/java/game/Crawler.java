package game;

public final class Crawler extends Enemy {

    public Crawler(GameScreen pScene) {
        super(pScene);
        super.speed = 2;
        idleChance = 5;
        blockerTypes = BLOCKERS;
        animation = new Animation2(world.getAnimByName("000002"));
    }

    /**
     * The constructor stores this table as blockerTypes. It is static, so it is filled before any
     * instance exists even though it is declared below the constructor.
     */
    public static final byte[] BLOCKERS = {3, 2, 4, 9, 13};
    public Bomb target;

    public final boolean onBombNear(int dir) {
        setState(1, dir);
        return true;
    }

    public final boolean onPlayerNear(int dir) {
        setState(1, dir);
        return true;
    }

    public final void onBombTouched(Bomb bomb) {
        // Only targets in state 0 are taken.
        if (bomb.state == 0) {
            target = bomb;
            // State 2 is entered only for a bomb still in state 0, and that bomb is kept as the
            // target.
            setState(2, -1);
        }
    }

    public final void onHold() {
        // This is cleared first, so frameEnded is true only for the call in which frame reached
        // -1.
        if (frameEnded) {
            frameEnded = false;
        }
        if (frame == -1) {
            frameEnded = true;
            setState(1, -1);
        } else if (frame > 9 && target != null && target.state == 0) {
            target.detonate();
            target = null;
        }
    }
}
