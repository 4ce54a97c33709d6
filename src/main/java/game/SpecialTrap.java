package game;

public final class SpecialTrap extends BaseEntity {
	/**
	 * These are per-state frame numbers handed to the base entity.
	 */
	public static final byte FRAMES[] = { 3, 17, 2, 4, 9, 13 };

	public SpecialTrap(GameScreen g) {
		super(g);
		super.kind = 2;
		super.size = 8;
		frames = FRAMES;
		anim = new Animation(screen.getAnimByName("000005"));
	}

	public final boolean tryTrigger(int i) {
		// There is a 1 in 2 chance of entering state 26.
		if (Dice.roll(2) == 0) {
			setState(26, -1);
			return true;
		} else {
			return false;
		}
	}

	public final boolean onHit(int i) {
		setState(1, i);
		return true;
	}

	public final void onFinish() {
		setState(26, -1);
	}
}
