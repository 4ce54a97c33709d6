package game;

public final class Burrower extends Enemy {
	/**
	 * These are per-state frame numbers handed to the base entity.
	 */
	public static final byte FRAMES[] = { 3, 17, 2, 4, 9, 13 };

	public Burrower(GameScreen g) {
		super(g);
		super.speed = 2;
		super.idleChance = 8;
		targetTypes = FRAMES;
		animation = new Animation2(world.getAnimByName("000005"));
	}

	public final boolean onBombNear(int i) {
		// There is a 1 in 2 chance of entering state 26.
		if (Dice.randomInt(2) == 0) {
			setState(26, -1);
			return true;
		} else {
			return false;
		}
	}

	public final boolean onHazardNear(int i) {
		setState(1, i);
		return true;
	}

	public final void idle() {
		setState(26, -1);
	}
}
