package game;

public final class SpawnPoint extends Actor {
	private int delay;

	private int counter;

	public SpawnPoint() {
		delay = 30;
		counter = 0;

		type = 18;
		touchable = false;
		hidden = true;
		delay = 30;
	}

	/**
	 * This constructor waits 400 ticks instead of the 30 used by the no-argument constructor.
	 */
	public SpawnPoint(GameScreen g) {
		delay = 30;
		counter = 0;
		world = g;
		type = 18;
		touchable = false;
		hidden = true;
		delay = 400;
	}

	public final int getFrame() {
		return 0;
	}

	public final void update() {
		if (hidden) {
			// The spawn point stays hidden until the delay has elapsed and no actor occupies its
			// cell, attributes[17], attributes[18].
			if (delay < ++counter && GameScreen.actorTypeAt(attributes[17], attributes[18]) < 0) {
				// Zeroed here so the visible phase starts with counter 0, which the spawn check
				// needs.
				counter = 0;
				hidden = false;
			}
		} else {
			if (removed)
				removed = false;
			// Setting counter to 1 makes the spawn fire only once per inactive phase.
			if (frame > 2 && counter == 0) {
				counter = 1;

				if (hitBoxes != null)
					spawn(hitBoxes[0]);
			} else if (frame == -1) {
				removed = true;
			}
		}
	}

	/**
	 * Sets removed even when the id matches no case, so an unknown id still ends this actor.
	 */
	private void spawn(short id) {
		Actor r = null;
		// Set before the switch, so an id with no case still removes this actor and spawns
		// nothing.
		removed = true;
		switch (id) {
		case 11:
			r = new Crawler(world);
			break;

		case 12:
			r = new Burrower(world);
			break;

		case 13:
			r = new TileWalker(world);
			break;

		case 14:
			r = new PandaActor(world);
			break;

		case 15:
			r = new Ghost(world);
			break;
		case 16:
			r = new Snowman(world);
			break;
		case 17:
			r = new Boss(world);
			break;

		}
		if (r != null) {
			r.lastX = lastX;
			r.lastY = lastY;
			r.copyFrom(this);
			// The increment applies to the new actor's own stats, not to this sequencer's.
			r.attributes[18]++;
			r.setPivot(20, 20);
			r.setState(24, -1);
			GameScreen.addActor(r);
		}
	}
}
