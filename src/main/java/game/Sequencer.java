package game;

public final class Sequencer extends Actor {
	private int delay;

	private int counter;

	public Sequencer() {
		delay = 30;
		counter = 0;

		type = (byte) 18;
		visible = false;
		active = true;
		delay = 30;
	}

	/**
	 * This constructor waits 400 ticks instead of the 30 used by the no-argument constructor.
	 */
	public Sequencer(GameScreen g) {
		delay = 30;
		counter = 0;
		screen = g;
		type = (byte) 18;
		visible = false;
		active = true;
		delay = 400;
	}

	public final int getFrame() {
		return 0;
	}

	public final void update() {
		if (active) {
			// The actor stays active until the delay has elapsed and no actor occupies the cell at
			// stats[17], stats[18].
			if (delay < ++counter && GameScreen.actorTypeAt(stats[17], stats[18]) < 0) {
				counter = 0;
				active = false;
			}
		} else {
			if (paused)
				paused = false;
			// Setting counter to 1 makes the spawn fire only once per inactive phase.
			if (timer > 2 && counter == 0) {
				counter = 1;

				if (events != null)
					spawn(events[0]);
			} else if (timer == -1) {
				paused = true;
				done = true;
			}
		}
	}

	/**
	 * Sets done even when the id matches no case, so an unknown id still ends this actor.
	 */
	private void spawn(short id) {
		Actor r = null;
		done = true;
		switch (id) {
		case 11:
			r = new Crawler(screen);
			break;

		case 12:
			r = new SpecialTrap(screen);
			break;

		case 13:
			r = new TileWalker(screen);
			break;

		case 14:
			r = new PandaActor(screen);
			break;

		case 15:
			r = new SpecialItem(screen);
			break;
		case 16:
			r = new Snowman(screen);
			break;
		case 17:
			r = new Boss(screen);
			break;

		}
		if (r != null) {
			r.posX = posX;
			r.posY = posY;
			r.setOwner(this);
			// The increment applies to the new actor's own stats, not to this sequencer's.
			r.stats[18]++;
			r.setSize(20, 20);
			r.setState(24, -1);
			GameScreen.addActor(r);
		}
	}
}
