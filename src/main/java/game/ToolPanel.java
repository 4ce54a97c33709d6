package game;

public final class ToolPanel extends Actor {

	public ToolPanel() {
		super();
		// The no-argument constructor sets no screen or animation.
		super.type = 2;
	}

	public ToolPanel(GameScreen g) {
		screen = g;
		super.type = 2;
		super.anim = new Animation(g.getAnimByName("tool"));
		super.frame = 24;

	}
}
