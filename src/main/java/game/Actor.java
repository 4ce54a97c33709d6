/*
 * Base game object that the subclasses build on. Its x and y live in attributes[17] and
 * attributes[18]. computeBounds turns that position into a reusable Rect, taken either from the
 * current animation frame's box or from a fixed 20x20 box, and some hitBoxes[0] values replace it
 * with a pivot-sized box. That Rect feeds player overlap tests and checkTileCollision, which
 * probes one edge against the camera's tile types. Drawing sends frame numbers back into frame,
 * and updateFrame reads frame -1 as the end of an animation and falls back to state 0.
 */
package game;

import game.main.Mid;

import javax.microedition.lcdui.Graphics;

public class Actor {

	public static final boolean LOOPING_ROWS[] = { true, true, true, true, true, true, false, false, false, false, false, true, false,
			true };
	/**
	 * Indexed by type in logDebugInfo, so a type past the last entry makes that call throw.
	 */
	public static final String typeNames[] = { "\u73A9\u5BB6", "\u654C\u4EBA", "\u88C5\u9970\u6027Actor", "\u53EF\u7834\u574F\u7684Actor", "\u98DE\u884C\u7269", "NPC",
			"\u7269\u54C1", "QTE", "\u89E6\u53D1\u5668", "\u4F20\u9001\u70B9", "\u5237\u65B0\u70B9", "\u53EF\u63A8\u7684\u7269\u4F53",
			"Boss", "\u5B9D\u7BB1", "xx", "xx", "xx", "bomb" };

	static {
		boolean falling[] = { true, true, false, true, true, true, true, true, true, false, false, true, false, false, true,
				true, true, true, true, false, false, false, false, false, false, false, false, false, false, false };
	}

	public GameScreen world;
	/**
	 * Integer slots for the actor. Index 17 and 18 are the x and y used by bounds, the camera-view
	 * test and setPosition. Index 24 is printed by toString, and a nonzero index 28 switches
	 * getFrame to its four-per-facing formula.
	 */
	public int attributes[];
	/** The same array as attributes, under the names that the subclasses use. */
	public int pos[], values[], attrs[], position[];
	public int facing;
	public int group;
	/**
	 * copyFrom copies only the first four entries, into a new array.
	 */
	public short shape[];
	public short extraShape[];
	public Rect bounds;
	/**
	 * Used as the full width and height of the bounds box when hitBoxes[0] selects the pivot rule;
	 * half of each is placed on either side of the position.
	 */
	public int pivotX;
	public int pivotY;
	/**
	 * Bit 0 marks the left side blocked and bit 1 the right; updateFlags decodes them into
	 * drawMode.
	 */
	public byte flags;
	public short kind;
	public boolean leftBlocked;
	public boolean rightBlocked;
	public Animation2 shadowAnimation;
	public Animation2 animation;
	public boolean frameEnded;
	public int lastY;
	/**
	 * Entry 0 chooses the bounds rule in computeBounds and whether paintSprite draws a shadow.
	 */
	public short hitBoxes[];
	/** The same array as hitBoxes; every assignment of hitBoxes sets these too. */
	public short types[], params[], path[], args[];
	public int lastX;
	/**
	 * Index into typeNames. checkTileCollision applies the camera-view test only to type 0, and
	 * canInteract accepts only types 0, 17 and 1.
	 */
	public int type;
	/**
	 * update calls onAction only in states 1, 7 and 19.
	 */
	public byte state;
	public boolean visible;
	public boolean collidable;
	/** Seen by the player's collision checks. */
	public boolean touchable;
	public boolean removed;
	public boolean hit;
	public int layer;
	/** Not drawn, and left out of the cell and blast lookups. */
	public boolean hidden;
	public int offsetX;
	public int drawMode;
	public int frame;
	/**
	 * Chooses the probed edge in checkTileCollision (0 bottom, 1 top, 2 left, 3 right) and adds to
	 * facing*4 in getFrame.
	 */
	public byte side;
	public boolean flag;
	/** Set while the player is hurt or dead: it takes no damage. */
	public boolean busy;
	/** Only the player is focusable: the camera follows it. */
	public boolean focusable;
	/** Skips think and update. */
	public boolean frozen;
	/** 1 and 2 fill the screen black or white and end the draw pass. */
	public int mode;

	public Actor() {
		flag = false;
		visible = true;
		touchable = true;
		removed = false;
		offsetX = 0;
		// One 34-slot array under five names, so a write through any alias is seen through all of
		// them.
		attributes = pos = values = attrs = position = new int[34];
		lastX = -100;
		lastY = -100;
		frameEnded = true;
		short playerModes[][] = { { 1, 0, 500, 3, 0, 0 }, { 1, 0, 1500, 4, 0, 0 }, { 1, 0, 5000, 5, 0, 0 },
				{ 1, 0, 10000, 2, 0, 0 }, { 1, 4, 50, 3, 0, 0 }, { 1, 0, 100, 4, 0, 0 }, { 1, 0, 200, 5, 0, 0 }, { 1, 1, 500, 3, 0, 0 },
				{ 1, 2, 10, 2, 0, 0 }, { 7, 0, 1, 2, 3, 6 }, { 3, 0, 3000, 3, 1, 4 }, { 2, 3, -5000, 3, 2, 5 } };
	}

	public void reset() {
	}

	/** Runs before update each tick: the player reads its keys, a bomb counts down. */
	public void think() {
	}

	/** Takes the actor out of the table at the next compaction. */
	public void remove() {
		removed = true;
	}

	public void setState(int action, int deltaPixel) {
	}

	/**
	 * frame goes back to 0 only when there is an animation to reset.
	 */
	public final void resetAnim() {
		if (animation != null) {
			animation.reset();
			frame = 0;
		}
	}

	/**
	 * -1 on either axis leaves that coordinate unchanged, so this call cannot place an actor at
	 * -1.
	 */
	public void setPosition(int x, int y) {
		if (x != -1)
			attributes[17] = x;
		if (y != -1)
			attributes[18] = y;
	}

	public final Rect getBounds() {
		return computeBounds();
	}

	/**
	 * Returns the same Rect object on every call, so a caller that keeps it sees it change on the
	 * next call. Needs a non-null animation. Example: at (100,50) with no frame boxes the box is
	 * (90,40,20,20). With hitBoxes[0] of 0, 1, 2, 7 or 10 and up, and a pivot of 30x40, it becomes
	 * (85,30,30,40). An odd pivot such as 31 puts 15 px on the left and 16 on the right.
	 */
	public Rect computeBounds() {
		if (animation.animation.frameBoxes == null) {
			if (bounds == null) {
				bounds = new Rect(attributes[17] - 10, attributes[18] - 10, 20, 20);
			} else {
				bounds.setBounds(attributes[17] - 10, attributes[18] - 10, 20, 20);
			}
		} else if (bounds == null) {
			bounds = new Rect(attributes[17] + animation.animation.frameBoxes[animation.frameIndex][0], attributes[18] + animation.animation.frameBoxes[animation.frameIndex][1],
					animation.animation.frameBoxes[animation.frameIndex][2], animation.animation.frameBoxes[animation.frameIndex][3]);
		} else {
			bounds.setBounds(attributes[17] + animation.animation.frameBoxes[animation.frameIndex][0], attributes[18] + animation.animation.frameBoxes[animation.frameIndex][1],
					animation.animation.frameBoxes[animation.frameIndex][2], animation.animation.frameBoxes[animation.frameIndex][3]);
		}
		// Without hitBoxes, the animation-derived box stands.
		if (hitBoxes == null)
			return bounds;
		if (hitBoxes[0] == 0 || hitBoxes[0] == 1 || hitBoxes[0] == 7) {
			bounds.setBounds(attributes[17] - pivotX / 2, attributes[18] - pivotY / 2, pivotX, pivotY);
		} else if (hitBoxes[0] == 2 || hitBoxes[0] >= 10) {
			bounds.setBounds(attributes[17] - pivotX / 2, attributes[18] - pivotY / 2, pivotX, pivotY);
		}
		return bounds;
	}

	public final void setPivot(int x, int y) {
		pivotX = x;
		pivotY = y;
	}

	public final void logDebugInfo() {
		Mid.log((new StringBuffer()).append("Actor\u7c7b\u578b:").append(typeNames[type]).toString());
		Mid.log((new StringBuffer()).append("Actor\u72b6\u6001:").append(state).toString());
		Mid.log((new StringBuffer()).append("frame:").append(frame).toString());
	}

	/**
	 * Screen shake moves actors only vertically.
	 */
	public void paint(Graphics g, int x, int y) {
		paintSprite(g, x, y + GameScreen.shakeOffset);
	}

	/**
	 * The clip is reset to the full 240x320 screen because tile blitting leaves a narrower clip
	 * behind. A shadow is drawn 6 px lower for hitBoxes[0] of 2 or above 10, except 100 and except
	 * type 18, and its animation is made on first use. The frame that drawFrame returns is stored;
	 * updateFrame reads -1 as the end of the animation.
	 */
	public void paintSprite(Graphics g, int x, int y) {
		if (visible) {
			g.setClip(0, 0, 240, 320);
			long time = GameScreen.now();
			if (hitBoxes != null && (hitBoxes[0] == 2 || hitBoxes[0] > 10) && hitBoxes[0] != 100) {
				y += 6;
				if (type != 18) {
					if (shadowAnimation == null)
						shadowAnimation = new Animation2(world.getAnimByName("shadow"));
					shadowAnimation.draw(g, 0, time, x, y, true);
				}
			}
			int dur = GameScreen.actorAge(this);
			frame = animation.drawFrame(g, dur, time, x, y, drawMode, frameEnded);
		}
	}

	/**
	 * Same overlap test as isTouchingHero, without the null check on this actor's box.
	 */
	public final boolean touchesPlayer() {
		Rect thisBox = computeBounds();
		Rect herodbox = GameScreen.player.computeBounds();
		return thisBox.intersects(herodbox);
	}

	public boolean isTouchingHero() {
		Rect rect = getBounds();
		if (rect != null && rect.intersects(GameScreen.player.getBounds()))
			return true;
		return false;
	}

	public void onAction() {
	}

	public void update() {
		switch (state) {
			case 1:
			case 7:
			case 19:
				onAction();
				break;
		}
	}

	/**
	 * A frameEnded flag set on one tick is cleared on the next. A frame of -1 from drawing sets it
	 * again and drops the actor back to state 0.
	 */
	public void updateFrame() {
		if (frameEnded)
			frameEnded = false;
		if (frame == -1) {
			frameEnded = true;
			setState(0, -1);
		}
	}

	public void onAttack() {
	}

	/**
	 * Only types 0, 17 and 1 pass. The test then checks src, not this actor, against the player's
	 * box.
	 */
	public final boolean canInteract(Actor src) {
		if (src.type == 0 || src.type == 17 || src.type == 1)
			return isInteractable(src);
		return false;
	}

	public static boolean isInteractable(Actor src) {
		return src.isTouchingHero();
	}

	public static int getTileCollision(Actor e) {
		return e.checkTileCollision();
	}

	/**
	 * Returns 100 when a type-0 actor leaves a bounded camera view or a probe falls outside the
	 * world. Otherwise it returns the first tile type that is above 0 or below -1, and -1 when
	 * every probed tile is 0 or -1, which count as free. One pixel line along the edge picked by
	 * side is scanned. Example: with side 0 and a box of (90,40,20,20), x runs from 90 to 109 at y
	 * 60.
	 */
	public int checkTileCollision() {
		// the player counts as blocked once it leaves the bounded camera view
		if (Camera.cameraBounded && type == 0) {
			if (attributes[17] < Camera.cameraX || attributes[17] > Camera.cameraX + 240 || attributes[18] < Camera.cameraY
					|| attributes[18] > Camera.cameraY + 320)
				return 100;
		}
		Rect rect = getBounds();
		if (rect == null)
			rect = getBounds();
		switch (side) {
			case 0:
				for (int checkX = rect.posX; checkX < rect.posX + rect.width; checkX++) {
					int tile = GameScreen.camera.tileAt(checkX, rect.posY + rect.height);
					if (tile > 0 || tile < -1)
						return tile;
				}

				break;
			case 1:
				for (int checkX = rect.posX; checkX < rect.posX + rect.width; checkX++) {
					int tile = GameScreen.camera.tileAt(checkX, rect.posY);
					if (tile > 0 || tile < -1)
						return tile;
				}

				break;
			case 2:
				for (int checkY = rect.posY; checkY < rect.posY + rect.height; checkY++) {
					int tile = GameScreen.camera.tileAt(rect.posX, checkY);
					if (tile > 0 || tile < -1)
						return tile;
				}

				break;
			case 3:
				for (int checkY = rect.posY; checkY < rect.posY + rect.height; checkY++) {
					int tile = GameScreen.camera.tileAt(rect.posX + rect.width, checkY);
					if (tile > 0 || tile < -1)
						return tile;
				}

				break;
		}
		return -1;
	}

	public String toString() {
		return (new StringBuffer()).append("class id = ").append(attributes[24]).toString();
	}

	/**
	 * Example: facing 2, side 3 and a nonzero attributes[28] give 2*4+3 = 11.
	 */
	public int getFrame() {
		if (attributes[28] == 0)
			return facing;
		return facing * 4 + side;
	}

	/**
	 * drawMode 0 means neither side is blocked, 2 left only, 1 right only and 3 both. Example:
	 * flags 2 sets only rightBlocked, giving drawMode 1.
	 */
	public final void updateFlags() {
		leftBlocked = (flags & 1) == 1;
		rightBlocked = (flags >> 1 & 1) == 1;
		if (leftBlocked || rightBlocked)
			if (leftBlocked && !rightBlocked)
				drawMode = 2;
			else if (!leftBlocked)
				drawMode = 1;
			else
				drawMode = 3;
		else
			drawMode = 0;
	}

	/**
	 * Copies only the position from attributes. A null shape or extraShape on the source leaves
	 * this actor's own array in place. The source must have non-null hitBoxes, which are copied
	 * entry by entry into a new array.
	 */
	public final void copyFrom(Actor actor) {
		kind = actor.kind;
		facing = actor.facing;
		flags = actor.flags;
		attributes[17] = actor.attributes[17];
		attributes[18] = actor.attributes[18];
		if (actor.shape != null) {
			shape = new short[4];
			shape[0] = actor.shape[0];
			shape[1] = actor.shape[1];
			shape[2] = actor.shape[2];
			shape[3] = actor.shape[3];
		}
		if (actor.extraShape != null) {
			extraShape = new short[4];
			extraShape[0] = actor.extraShape[0];
			extraShape[1] = actor.extraShape[1];
			extraShape[2] = actor.extraShape[2];
			extraShape[3] = actor.extraShape[3];
		}
		int math = actor.hitBoxes.length;
		// All five names must keep pointing at the new array.
		hitBoxes = types = params = path = args = new short[math];
		for (int i = 0; i < math; i++)
			hitBoxes[i] = actor.hitBoxes[i];

	}
}
