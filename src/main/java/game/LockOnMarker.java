package game;

public final class LockOnMarker extends Actor {
	public LockOnMarker(GameScreen g) {
		super.type = 2;
		// Starts non-solid on row 0.
		super.animation = new Animation2(g.getAnimByName("suodin"));
		super.facing = 0;
		// With touchable off, the player's collision scan skips it, so it never blocks movement.
		super.touchable = false;
	}

	/**
	 * Marks itself removed once frame passes 5.
	 */
	public final void update() {
		if (super.frame > 5)
			super.removed = true;
		System.out.print(super.frame + "");

	}
}
