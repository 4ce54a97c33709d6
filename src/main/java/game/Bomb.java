/*
 * A bomb actor sits at the centre of a 24-pixel grid cell until it is triggered, then explodes in
 * four directions and removes itself. Types 0 and 2 trigger after a countdown, type 1 waits for a
 * key, and a bomb in DETONATE state triggers at the end of a SineSegment path. think() sets
 * triggered, update() moves the bomb into EXPLODING, and setState(EXPLODING) builds the flame
 * cross through createFlames(). createFlames() calls blastAt() for each cell; blastAt() acts on
 * the actors found there and tells the flame whether to stop. A player-owned bomb adds to the
 * screen's pending count when created and releases it in update() or detonate().
 */
package game;

import game.main.Mid;

import javax.microedition.lcdui.Graphics;

// Bomb entity
public final class Bomb extends Actor {
	
	private static final int MAX_BOMB_RADIUS = 3;
	public boolean playerOwned = true;
	/**
	 * timer counts think() ticks in state 0. bombType 1 ignores the timer and waits for a key, and
	 * bombType 2 lets flames pass through breakable blocks (see blastAt).
	 */
	public int bombType, timer=0;
	/**
	 * triggered is set by think(), by another bomb's blast or at the end of a path; update() turns
	 * it into the explosion.
	 */
	public boolean triggered=false, held=false;
	/**
	 * flames[dir][j] animates the cell j+1 steps out in direction dir (0 is +x, 1 is -x, 2 is -y,
	 * 3 is +y); null cells are not drawn.
	 */
	public Animation2[][] flames;
	/**
	 * Animation row for each flame cell: 1+dir for a middle segment, 5+dir for the last one.
	 */
	public int[][] flameFrames;
	
	private static final int DETONATE = 1;
	private static final int EXPLODING = 2;
	public int range;
	
	/**
	 * While set in DETONATE state, think() moves the bomb along it and triggers the bomb once
	 * step() returns false.
	 */
	public SineSegment pathFollower;
	/**
	 * Vertical draw offset used while on a path, so the logical y never goes above the path's top.
	 */
	public int offsetY=0;
	
	// called when bomb is created by player
	public Bomb(GameScreen game, int bombType, int range) {
		this.bombType = bombType;
		this.world = game;
		this.range = range;
		flames = new Animation2[4][range];
		flameFrames = new int[4][range];
		this.animation = new Animation2(game.getAnimByName("bomb"));
		if ( bombType == 1 )
			this.facing = 2;
		if ( bombType == 2 )
			this.facing = 1;
		this.state = 0;
		this.type = 17;
		// Starts non-solid so actors overlapping a new bomb are not blocked; isTouchingHero()
		// makes it solid once nothing overlaps it.
		touchable = false;
		
		// All five arrays share one single-element array whose only entry is 4.
		hitBoxes = types = params = path = args = new short[1]; args[0] = 4;
		
		// Balanced by removePending() in update() or detonate(); the other constructor skips both
		// calls because playerOwned is false.
		this.world.addPending();
	}
	
	// bomb not owned by the player
	public Bomb(GameScreen game) {
		
		this.bombType = 0;
		this.range = MAX_BOMB_RADIUS;
		this.world = game;
		flames = new Animation2[4][MAX_BOMB_RADIUS];
		flameFrames = new int[4][MAX_BOMB_RADIUS];
		this.animation = new Animation2(game.getAnimByName("bomb"));
		this.facing = 0;
		this.state = 0;
		this.type = 17;
		touchable = false;
		this.playerOwned = false;
		
		hitBoxes = types = params = path = args = new short[1]; args[0] = 4;
	}
	
	// snap bomb to the grid; attrs[17] and attrs[18] hold the position
	public final void snapToGrid(int dx, int dy) {
		// Each coordinate moves to its 24-pixel cell's centre, e.g. 50 becomes 50-2+12 = 60; -1
		// leaves that axis unchanged.
		if ( dx != -1 )		
			attrs[17] = dx-(dx%24)+12;
		if ( dy != -1 )	
			attrs[18] = dy-(dy%24)+12;
	}
	
	public final void paint(Graphics g, int offsetX, int offsetY) {
		paintSprite(g,offsetX,offsetY+GameScreen.shakeOffset);
	}
	
	public final void paintSprite(Graphics g, int offsetX, int offsetY) {
		g.setClip(0, 0, 240, 320);
		
		long t = GameScreen.now();
		int cx, cy, j=0;
	
		if ( state==0 || state==DETONATE ) {
			// Only the unexploded sprite adds the offsetY field, so a bomb on a path is drawn
			// lifted while its flames draw at the plain position.
			this.frame = animation.draw(g, facing, t, offsetX, this.offsetY+offsetY,true);
		} else if ( state==EXPLODING ) {
			this.frame = animation.draw(g,0, t, offsetX, offsetY,false);
		
			for (int dir=0; dir<4; ++dir) {
				for (j=0; j<range; ++j) {
					if ( dir==0 )
						cx = offsetX+(24*(j+1));
					else if ( dir==1 )
						cx = offsetX-(24*(j+1));
					else
						cx = offsetX;
					if ( dir==2 )
						cy = offsetY-(24*(j+1));
					else if ( dir==3 )	
						cy = offsetY+(24*(j+1));
					else
						cy = offsetY;
					if ( flames[dir][j]!=null )
						this.frame = flames[dir][j].draw(g, flameFrames[dir][j], t, cx, cy,false);
				}
			}
			
		} 
	}
	
	public final void update() {
		switch (state) {
		case 0:
			// !removed stops a bomb already removed by detonate() from exploding.
			if (triggered && !removed) {
				setState(EXPLODING, -1);
			}
			break;
			
		case DETONATE:
			if (triggered) {
				setState(EXPLODING, -1);
			}
			break;
			
		case EXPLODING:
			// A frameIndex of -1 marks the end of the explosion animation. The bomb is removed
			// then, and a player bomb releases its pending count.
			if ( animation.frameIndex==-1 ) {
				removed = true;
				if (playerOwned)
					world.removePending();
			}
			break;
		}
		
		// check entity collision
		isTouchingHero();
	}
	
	public final void setState(int s, int i) {
		// -1 keeps the current state, so only the facing or animation setup runs again.
		if ( s == -1 )
			s = this.state;
			
		switch (s) {
		case 0:
			facing = bombType;
			break;
			
		case EXPLODING:
			facing = 1;
			animation = null;
			// Entering EXPLODING swaps to the explosion animation and builds the flames; update()
			// requests it only from state 0 or DETONATE.
			animation = new Animation2(world.getAnim(2));
			createFlames();
			break;
		}
		GameScreen.now();
		state = (byte) s;
	}
	
	
	
	private void createFlames() {
		int temp=0, cx, cy,j=0;
		
		// The centre cell is blasted first, and its result is ignored, so flames always start from
		// the bomb.
		blastAt(attrs[17], attrs[18]);
		for (int dir=0; dir<4; ++dir) {
			// j runs one past range so the last flame cell gets end row 5+dir. Example: range 2,
			// direction 0, no obstacles: j=0 and j=1 get row 1, then j=2 sets flameFrames[0][1] to
			// 5.
			for (j=0; j<=range; ++j) {
				if ( dir==0 )
					cx = attrs[17]+(24*(j+1));
				else if ( dir==1 )
					cx = attrs[17]-(24*(j+1));
				else
					cx = attrs[17];
				if ( dir==2 )
					cy = attrs[18]-(24*(j+1));
				else if ( dir==3 )	
					cy = attrs[18]+(24*(j+1));
				else
					cy = attrs[18];
				if ( j>= range )  {
					if ( j>0 )
						flameFrames[dir][j-1]=(5+dir);
					break;
				} else {
				// check if bombed block
				temp = j<range?blastAt(cx,cy):0;
				// A solid tile or a blocking actor (blastAt returns 1) stops the flame before this
				// cell and makes the previous cell the end piece; at j=0 that direction gets no
				// flame.
				if ( j==range || temp==1 || GameScreen.camera.tileAt(cx, cy )>0 ) {
					if ( j>0 )
						flameFrames[dir][j-1]=(5+dir);
					break;
				} else if ( temp>1) {
					flames[dir][j] = new Animation2(world.getAnimByName("explode"));
					flameFrames[dir][j] = (5+dir);
					break;
				}
				
				flames[dir][j] = new Animation2(world.getAnimByName("explode"));
				flameFrames[dir][j] = (1+dir);
				
				}
			}
		}
	}
	
	public final void think() {
		switch (state) {
		case 0:
			if ( bombType==1 ) {
				world.dirty = true;
				// Type 1 bombs wait for KEY_0 instead of the timer; other types explode
				// after 45 ticks.
				if ( GameCanvas.hasKeyFlag(GameCanvas.KEY_0)) {
					triggered = true;
				}
				
			} else if ( ++timer > 45 ) {
				triggered = true;
			}
			break;
			
		case DETONATE:
			// x always follows the path point. On a flat path (top==bottom), y stays put and
			// offsetY carries the whole height. Otherwise y follows the point but is held at top,
			// and the part above top goes into offsetY. Example: top 100 and point y 90 give
			// offsetY -10 and y 100.
			if ( pathFollower!=null ) {
				if ( pathFollower.step() ) {
					int pt[] = pathFollower.currentPoint();
					attrs[17] = pt[0];
					if ( pathFollower.top==pathFollower.bottom ) {
						offsetY=pt[1] - attrs[18];
					} else {
						offsetY = pt[1]<pathFollower.top?pt[1]-pathFollower.top:0;
					attrs[18] = pt[1] - offsetY;
					}
				} else {
					pathFollower = null;
					triggered = true;
				}
			}	
			break;
			
		case EXPLODING:
			break;
		}
	}
	
	public final Rect computeBounds() {
		// An 18x18 box from x-10 to x+8 and y-10 to y+8.
		return new Rect(attrs[17]-10,attrs[18]-10,18,18);
	}
	
	public final boolean isTouchingHero() {
		for (int i=0; i<GameScreen.activeCount; ++i) {
			if (GameScreen.activeActors[i]!=this && GameScreen.activeActors[i]!=null && GameScreen.activeActors[i].touchable && !GameScreen.activeActors[i].hidden && GameScreen.activeActors[i].state!=6 ) {  
				if ( getBounds().intersects(GameScreen.activeActors[i].getBounds()))
					return true;
			}
		}
		// Reached only when no actor overlaps, so the bomb stays non-solid while anything still
		// stands on it; touchable is never cleared here.
		touchable = true;
		return false;
	}
	
	public final void detonate() {
		// Removes the bomb at once, with no flames and no blastAt.
		removed = true;
		if (playerOwned)
			world.removePending();
	}
	
	private int blastAt(int ptX, int ptY) {
		// count is read once, so the loop bound stays fixed even if the blast adds actors.
		int i, count = GameScreen.activeCount;
	 	for (i=0; i < count; ++i) { 
	 		// Each actor is handled inside try, so a failure is logged and the scan moves on to
	 		// the next actor.
	 		try {
				if ( GameScreen.activeActors[i]!=null && !GameScreen.activeActors[i].hidden && GameScreen.activeActors[i].state!=6 ) {  
					// An actor is hit when its position lies in [pt-12, pt+12) on both axes, which
					// is the 24-pixel cell centred on the point.
					if (  (ptX-12)<=GameScreen.activeActors[i].attrs[17] && GameScreen.activeActors[i].attrs[17] < (ptX+12) &&
					(ptY-12)<=GameScreen.activeActors[i].attrs[18] && GameScreen.activeActors[i].attrs[18] < (ptY+12) ) {
					switch (GameScreen.activeActors[i].type) {
					case 2:
					case 9:
					case 13:
						// Types 2, 9 and 13 always stop the flame (return 1). If the actor has
						// extra args, facing toggles between 24 and 25, and args[1] goes to
						// notifyActors with the matching open flag.
						if ( GameScreen.activeActors[i].args.length>1 ) {
							boolean isopen;
							int index;
							if ( GameScreen.activeActors[i].facing == 24) {
								GameScreen.activeActors[i].facing = 25;
								index = 1;
								isopen = true;
							} else if ( GameScreen.activeActors[i].facing == 25 ) {
								GameScreen.activeActors[i].facing = 24;
								index = 1;
								isopen = false;
							} else
								return 1;
							GameScreen.notifyActors(GameScreen.activeActors[i].args[index],isopen); 
						}
						return 1;
					case 3:
						// Type 3 gives 5 points, may drop an item named by args[1], and is set to
						// state 6. A value of 25 makes a ToolPanel carrying args[2]. Other
						// positive values make a Pickup, except 13-20 and 26 once the player's
						// taskDone is set.
						GameScreen.player.addScore(5);
						Actor item;
						if ( GameScreen.activeActors[i].args.length>=2 ) {
							if (GameScreen.activeActors[i].args[1]>0 ) {
								if ( GameScreen.activeActors[i].args[1]==25 ) {
									item = new ToolPanel(world);
									item.attrs[17] = GameScreen.activeActors[i].attrs[17];
									item.attrs[18] = GameScreen.activeActors[i].attrs[18];
									item.setPivot(16, 16);
									item.hitBoxes = item.types = item.params = item.path = item.args = new short[2];
									item.args[0] = (short) 0;
									item.args[1] = (short) GameScreen.activeActors[i].args[2];
									GameScreen.addActor(item);
								} else {
									short bombValue = GameScreen.activeActors[i].args[1];
									if ( !GameScreen.player.taskDone || ((bombValue<13 || bombValue>20) && bombValue!=26 )) {
										item = new Pickup(world,GameScreen.activeActors[i].args[1]);
										item.attrs[17] = GameScreen.activeActors[i].attrs[17];
										item.attrs[18] = GameScreen.activeActors[i].attrs[18];
										GameScreen.addActor(item);
									}
								}
							}
						}
							
						GameScreen.activeActors[i].setState(6,-1);
						// bombType 2 does not return here, so its flame passes the block.
						if ( bombType != 2 )		
							return 2;
						break;
						
					case 0:
						if ( !((Actor)GameScreen.activeActors[i]).busy ) {
							GameScreen.activeActors[i].setState(16,-1);
						}
						break;
	
					case 17:
						((Bomb)GameScreen.activeActors[i]).triggered = true;	
						break;
		
					case 6:
					{
						    int kind = ((Pickup)GameScreen.activeActors[i]).kind;
							// Pickups of kind 12 to 20 survive the blast.
							if ( kind<12 || kind>20 ) {
								GameScreen.activeActors[i].setState(6,-1);
							}
							break;
	 				}
	
					case 1: 
						// Type 1 actors are hit only by player-owned bombs.
						if ( playerOwned ) {
							GameScreen.activeActors[i].setState(17,-1);
						}
						break;
					}
				} 
				}
	 		} catch (Exception e) { Mid.log("BombPut"); Mid.logError(e); }
			}
         // 0 means the cell lets the flame pass.
         return 0;
		}
	

    public final void computeSlide( int direction, int []out) {
    	// Directions here are 0 +y, 1 -y, 2 -x, 3 +x. Any other value never moves, so out gets the
    	// start cell.
    	int x = attrs[17],y=attrs[18];
    	int lastx=0, lasty=0;
    	
    	// Slides at most 6 cells and leaves out with the last free cell; it stops before a solid
    	// tile or any actor, so the start cell comes back if the first step is blocked. A seventh
    	// cell is probed so that a sixth free one is kept.
    	for(int i=0; i<7; ++i) {
				lastx = x;
				lasty = y;
				switch (direction) {
		    	case 0:
		    		y+=24;
		    		break;
		    	case 1:
		    		y-=24;
		    		break;
		    	case 3:
		    		x+=24;
		    		break;
		    	case 2:
		    		x-=24;
		    		break;
		    	}
			
				int byteIndex = GameScreen.camera.tileAt(x, y ); 
	    		if ( byteIndex > 0 ) {
	    			break;
	    		}
	    		
			int tileAlt = GameScreen.actorTypeAt(x, y);
	    		if ( tileAlt >= 0 ) {
	    			break;
	    		}
	    	}
    	
			out[0] = lastx;
			out[1] = lasty;
		}
}
