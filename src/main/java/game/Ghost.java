package game;

public final class Ghost extends Enemy {
	/** Only bombs stand in its way: it walks through breakable blocks. */
	public static final byte BLOCKERS[] = { 17 };

	public Ghost(GameScreen g) {

		super(g);
		// Speed 4 is twice the speed of Crawler and Burrower.
		super.speed = 4;
		idleChance = 8;
		blockerTypes = BLOCKERS;
		animation = new Animation2(world.getAnimByName("000004"));
	}

	public final boolean onPlayerNear(int i) {
		setState(1, i);
		return true;
	}
}
