package game;

public final class SpecialItem extends BaseEntity {
	public static final byte FRAMES[] = { 17 };

	public SpecialItem(GameScreen g) {

		super(g);
		super.kind = 4;
		size = 8;
		frames = FRAMES;
		anim = new Animation(screen.getAnimByName("000004"));
	}

	public final boolean onHit(int i) {
		setState(1, i);
		return true;
	}
}
