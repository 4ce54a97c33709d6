/*
 * An actor of type 2. The GameScreen constructor also sets the tool animation and facing 24.
 */
package game;

public final class ToolPanel extends Actor {

	public ToolPanel() {
		super();
		super.type = 2;
	}

	public ToolPanel(GameScreen g) {
		world = g;
		super.type = 2;
		super.animation = new Animation2(g.getAnimByName("tool"));
		super.facing = 24;

	}
}
