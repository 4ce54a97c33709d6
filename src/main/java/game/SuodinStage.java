package game;

public final class SuodinStage extends Actor {
	public SuodinStage(GameScreen g) {
		super.type = (byte) 2;
		// Starts hidden on frame 0.
		super.anim = new Animation(g.getAnimByName("suodin"));
		super.frame = (byte) 0;
		super.visible = false;
	}

	/**
	 * Marks itself done once the timer passes 5.
	 */
	public final void update() {
		if (super.timer > 5)
			super.done = true;
		System.out.print(super.timer + "");

	}
}
