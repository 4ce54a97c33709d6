/*
 * An enemy with speed 2 and idle chance 8 that is blocked by the actor types in BLOCKERS. A nearby
 * player always sets state 1. A nearby bomb, or idling, can set state 26.
 */
package game;

public final class Burrower extends Enemy {
	/**
	 * The actor types that stand in its way.
	 */
	public static final byte BLOCKERS[] = { 3, 17, 2, 4, 9, 13 };

	public Burrower(GameScreen g) {
		super(g);
		super.speed = 2;
		super.idleChance = 8;
		blockerTypes = BLOCKERS;
		animation = new Animation2(world.getAnimByName("000005"));
	}

	public final boolean onBombNear(int i) {
		if (Dice.randomInt(2) == 0) {
			setState(26, -1);
			return true;
		} else {
			return false;
		}
	}

	public final boolean onPlayerNear(int i) {
		setState(1, i);
		return true;
	}

	public final void idle() {
		setState(26, -1);
	}
}
