package game;

public final class Ghost extends Enemy {
	public static final byte FRAMES[] = { 17 };

	public Ghost(GameScreen g) {

		super(g);
		super.speed = 4;
		idleChance = 8;
		targetTypes = FRAMES;
		animation = new Animation2(world.getAnimByName("000004"));
	}

	public final boolean onHazardNear(int i) {
		setState(1, i);
		return true;
	}
}
