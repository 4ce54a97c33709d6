/*
 * Runs one level of a grid-based bomb game on a 240x320 screen. startLevel loads a scene file into
 * actors; each update call then advances effects, the tip popup, the actors and the countdown, and
 * render draws the camera view, the sorted actors, the floating texts, the popup and the HUD. Most
 * play state is static (stage, state, the actor arrays, camera, player), so other classes reach it
 * through the class. Live actors sit in actors at the slot named by their group field, and
 * compactActors rebuilds that array and the draw-ordered activeActors list that drawing, sorting
 * and the grid queries read. An open tip popup blocks all game logic until it is paged through,
 * and progress is saved through Mid as a stage pair followed by one star value per tip.
 */
package game;

import game.main.Mid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements PlayFonts {
    /**
     * Static index of the current stage; it selects stageTimes, stageCosts and the level hint, and
     * writeSave stores the next stage, up to 11.
     */
    public static int stage = 0;
    /**
     * Highest stage reached, written and read alongside stage in the save record.
     */
    public int maxStage = 0;
    /**
     * One star value per portal tip, sized by the constructor and saved in tip order.
     */
    public int[] levelStars;
    /**
     * FloatingText items currently drawn; updateEffects drops expired ones.
     */
    public static Vector effects;
    /**
     * FloatingText items waiting to join effects, released one at a time every spawnInterval
     * milliseconds.
     */
    public static Vector queued;
    /**
     * Index of the two-line page shown in the popup; lastPage holds the page count of the current
     * sub-chapter, not the last index.
     */
    public int page = 0;
    public int lastPage = 0;
    /**
     * While turning, the page is revealed one character at a time: subSlot is the row being typed
     * and turnFrame is how many of its characters show.
     */
    public boolean turning = false;
    public int turnFrame;
    public int subSlot;
    /**
     * 0 runs play, 6 resets back to 0 on the next update, and -1 makes update do nothing.
     */
    public static int state = 0;
    public static int phase = 0;
    /**
     * Index into popup.subChapters of the sub-chapter being shown.
     */
    public int chapter = -1;
    public ScreenHistory keyHandler;
    public Chapter popup;
    public int waitTimer;
    public long spawnTime;
    /**
     * Milliseconds between releases from queued.
     */
    public int spawnInterval = 1000;
    public static int tick = 0;
    public static int resetCount;
    public GameCanvas controller;
    /**
     * Current shake displacement in pixels and the countdown that drives it, -1 when idle.
     */
    public static byte shakeOffset = 0;
    public static byte shakeTimer = -1;
    public static Camera camera;
    public static boolean mirror;
    public int direction;
    public static Animation2 iconAnimation;
    /**
     * Static, so it is created once and reused as the actor for scene type 2.
     */
    public static Player player;
    public Image hudCat = null;
    public Image scoreHud = null;
    public Image taskHud = null;
    public Image timeHud = null;
    public Image wordHud = null;
    /**
     * Lazy cache parallel to animNames: getAnim(i) loads animNames[i] into anims[i] on first use.
     */
    public int maxAnims = 30;
    private Animation[] anims = new Animation[this.maxAnims];
    private String[] animNames = new String[]{"habe", "bomb", "explode", "tool", "effects", "feixing", "zuoq", "boss", "map", "map02", "map03", "000002", "shadow", "000005", "eyu", "xiongmao", "000004", "snowman", "organ", "whale", "lvzi", "load", "butterfly", "eng", "boom", "suodin"};
    public long elapsed;
    /**
     * Countdown length per stage in timer ticks. drawHud shows timer/12 as seconds, so 840*6 =
     * 5040 shows as 7:00 and 1200*6 = 7200 as 10:00.
     */
    public static final int[] stageTimes = new int[]{840 * 6, 840 * 6, 840 * 6, 840 * 6, 840 * 6, 840 * 6, 840 * 6, 840 * 6, 1200 * 6, 1200 * 6, 1200 * 6, 1200 * 6};
    /**
     * Per-stage number shown beside player.taskCount in the task HUD; stages 3, 7 and 11 skip that
     * HUD.
     */
    public static final byte[] stageCosts = new byte[]{(byte)3, (byte)3, (byte)3, (byte)9, (byte)3, (byte)3, (byte)3, (byte)9, (byte)3, (byte)3, (byte)3, (byte)9};
    public PagedText panel;
    /**
     * Number of pending placements, checked against player.bombCount by canPlaceBomb and
     * updateGame.
     */
    public int pendingCount;
    public int hits = 0;
    /**
     * Number of valid entries at the front of activeActors; loops over activeActors stop here, so
     * older entries past it are ignored.
     */
    public static int activeCount;
    public static Actor[] activeActors;
    public static Actor[] compactedActors;
    /**
     * Every live actor, each at the slot equal to its group; null slots mark removed actors until
     * the next compactActors.
     */
    public static Actor[] actors;
    public static int actorSlots;
    public Chapter[] chapters;
    public ScoreDisplay textRenderer;
    public long lastTickTime;
    public long nowTime;
    public static long startTime;
    public long frameStart;
    /**
     * Animation name per actor kind, indexed by Actor.kind in loadLevel.
     */
    public static final String[] typeAnims = new String[]{"000002", "000004", "000005", "BOSS", "eyu", "habe", "snowman", "xiongmao", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map", "map02", "map02", "map02", "map02", "map02", "map02", "map02", "map02", "map02", "map02", "map02", "organ", "organ", "organ", "organ", "organ", "organ", "map03", "map03", "map03", "map03", "map03", "map03", "map03", "map03", "map03", "map03", "map03", "map03", "lvzi", "whale", "butterfly", "butterfly"};
    /**
     * Set by updateGame when pendingCount is below player.bombCount, and cleared at the start of
     * every game step.
     */
    public boolean needSpawn = false;
    public boolean dirty = false;

    /**
     * Only "exitgame" stops the game; every event then clears both screen histories.
     */
    public final void onEvent(String event) {
        if (event.equals("exitgame")) {
            GameCanvas.stopGame();
        }

        ScreenHistory.clearSecondary();
        ScreenHistory.clearPrimary();
    }

    /**
     * The player is static and built only when still null, so a later GameScreen reuses the
     * existing Player.
     */
    public GameScreen(GameCanvas canvas) {
        new Rect(100, 100, 10, 10);
        this.panel = new PagedText(240, 320);
        this.pendingCount = 0;
        this.hits = 0;
        this.textRenderer = new ScoreDisplay();
        new Vector();
        this.controller = canvas;
        this.keyHandler = new ScreenHistory(this);
        if (player == null) {
            player = new Player(this);
        }

        // One star slot per portal tip; readSave and writeSave walk the same count.
        this.levelStars = new int[GameText.portalTips.length];

    }

    /**
     * Builds the camera for level, plus chapter 0 and one Chapter per tip, each holding a single
     * sub-chapter whose text is split into lines at most 228px wide in a small font. Chapter 0
     * uses levelHints of the static stage, not of level, so stage must be set first. Chapter i (1
     * and up) uses portalTips[i-1].
     */
    private void initStage(int level) {
        this.controller.refresh();
        camera = new Camera(this, level);
        this.controller.refresh();
        effects = new Vector();
        queued = new Vector();
        this.chapters = new Chapter[GameText.portalTips.length + 1];

        for(int index = 0; index <= GameText.portalTips.length; ++index) {
            this.chapters[index] = new Chapter((short)index);
            this.chapters[index].subChapters = new Chapter[1];
            if (index == 0) {
                this.chapters[index].subChapters[0] = new Chapter(0, 0, Dice.splitText(new MarkupText(GameText.levelHints[stage]), Font.getFont(0, 0, 8), 228, 0));
            } else {
                this.chapters[index].subChapters[0] = new Chapter(0, 0, Dice.splitText(new MarkupText(GameText.portalTips[index - 1]), Font.getFont(0, 0, 8), 228, 0));
            }
        }

        this.controller.refresh();
    }

    /**
     * Loads the animation on first request and returns the cached one after that; an id outside
     * anims logs and returns null.
     */
    public final Animation getAnim(int id) {
        if(id >= 0 && id < this.anims.length) {
            if(this.anims[id] == null) {
                this.anims[id] = GameCanvas.loadSprite(this.animNames[id]);
            }

            return this.anims[id];
        } else {
            System.out.println(new StringBuffer().append("GameSreen.getAni(int id),id 非法，id = ").append(id).toString());
            return null;
        }
    }

    /**
     * Linear search of animNames by exact, case-sensitive match, then loads through getAnim; an
     * unknown name logs and returns null. Every lookup caches, so loadLevel calls it just to
     * preload.
     */
    public final Animation getAnimByName(String name) {
        int index;
        for(index = 0; index < this.animNames.length && !name.equals(this.animNames[index]); ++index) {
            ;
        }

        if(index < this.animNames.length) {
            return this.getAnim(index);
        } else {
            System.out.println("getAni(String name),name 找不到");
            return null;
        }
    }

    /**
     * Order matters. initStage must create the camera and chapters before loadLevel adds actors,
     * and player.reset runs after the scene has set up the player. The camera is centred on the
     * player (offset by half of 240x320) before setState(0) opens the level hint and runs two
     * actor passes.
     */
    public final void startLevel(int level) {
        this.releaseLevel();
        setPhase(0);
        GameCanvas.clearAllKeyFlags();
        this.pendingCount = 0;
        this.hits = 0;
        this.initStage(level);
        this.loadLevel(level);
        player.reset();
        this.loadHud();
        camera.moveCamera(player.position[17] - 120, player.position[18] - 160);
        this.setState(0);
        this.update();
    }

    /**
     * hudCat is loaded eagerly; drawHud loads the other HUD images on demand.
     */
    private void loadHud() {
        ResourceLoader.instance();
        this.hudCat = ResourceLoader.loadImage("hudCat.png");
    }

    /**
     * Nulls the actor arrays and the camera and empties the animation cache, so the next level
     * reloads what it needs; effects, queued and the player are left as they are.
     */
    public final void releaseLevel() {
        int index;
        if(activeActors != null) {
            for(index = 0; index < activeActors.length; ++index) {
                activeActors[index] = null;
            }

            activeActors = null;
        }

        if(actors != null) {
            for(index = 0; index < actors.length; ++index) {
                actors[index] = null;
            }

            actors = null;
        }

        if(this.anims != null) {
            for(index = 0; index < this.anims.length; ++index) {
                this.anims[index] = null;
            }
        }

        if(camera != null) {
            camera = null;
        }

    }

    private static void setPhase(int value) {
        phase = value;
    }

    /**
     * Entering state 0 restarts the clock (startTime 0, so now() is wall time) and refills the
     * countdown for the current stage. It also queues tip 0, the level hint, and runs compaction,
     * update and sort twice, so activeActors is filled and ordered before the first frame. States
     * 1 to 5 only store the value; 6 also picks a random wait.
     */
    private void setState(int value) {
        state = value;
        switch(value) {
            case 0:
                this.elapsed = now();
                startTime = 0L;
                player.timer = stageTimes[stage];
                this.selectChapter(0);
                GameCanvas.clearAllKeyFlags();
                this.compactActors();
                this.updateActors();
                this.sortActors();
                this.compactActors();
                this.updateActors();
                this.sortActors();
            // Case 0 falls through to here and stops, so it never reaches case 6.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            default:
                break;
            case 6:
                this.waitTimer = Dice.randomInt(5);
        }

    }

    /**
     * Draws the whole frame, then one softkey label: in the bottom-right corner when no popup is
     * open, bottom-left while one is.
     */
    public final void render(Graphics g) {
        this.renderAll(g);
        if(popup == null) {
            g.setClip(0, 0, 240, 320);
            PagedText.drawText(g, 0, 16777215, "菜单", 238, 318, 40, g.getFont());
        } else {
            g.setClip(0, 0, 240, 320);
            PagedText.drawText(g, 0, 16777215, "确定", 3, 320, 36, g.getFont());
        }

    }

    /**
     * Layer order: background and actors first, floating texts over them, then the popup panel,
     * and the HUD on top.
     */
    public final void renderAll(Graphics g) {
        this.drawBackground(g);
        drawEffects(g);
        this.drawChapter(g);
        this.drawHud(g);
    }

    /**
     * Loads any HUD image that is still null each time it runs, so an image left null recovers on
     * the next frame. Draws the lives panel, the score, the minute:second countdown and, except on
     * stages 3, 7 and 11, the task counter.
     */
    private void drawHud(Graphics g) {
        int row = 0;
        if(this.hudCat == null) {
            ResourceLoader.instance();
            this.hudCat = ResourceLoader.loadImage("hudCat.png");
        }

        if(this.scoreHud == null) {
            ResourceLoader.instance();
            this.scoreHud = ResourceLoader.loadImage("scoreHud.png");
        }

        if(this.taskHud == null) {
            ResourceLoader.instance();
            this.taskHud = ResourceLoader.loadImage("taskHud.png");
        }

        if(this.timeHud == null) {
            ResourceLoader.instance();
            this.timeHud = ResourceLoader.loadImage("timeHud.png");
        }

        if(this.wordHud == null) {
            ResourceLoader.instance();
            this.wordHud = ResourceLoader.loadImage("wordHud.png");
        }

        // The top 61 rows of hudCat form the panel.
        g.setClip(5, 5, this.hudCat.getWidth(), 61);
        g.drawImage(this.hudCat, 5, 5, 0);

        // one life icon per row, cut from the lower part of the same image
        for(row = 0; row < player.lives; ++row) {
            // Each icon shows the 13 rows of hudCat starting at row 61, since the image is drawn
            // 61px above the clip: row 0 clips y 22 to 35 and draws the image at y -39, and each
            // further row moves down 14px.
            int top = 22 + row * 14;
            g.setClip(5, top, this.hudCat.getWidth(), 13);
            g.drawImage(this.hudCat, 5, top - 61, 0);
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(this.scoreHud, 30, 5, 0);
        g.setClip(34, 9, 28, 10);
        g.drawImage(this.wordHud, 34, 9, 0);
        g.setClip(0, 0, 240, 320);
        this.textRenderer.drawNumber(g, new StringBuffer().append(player.score).append("").toString(), 64, 9, 6);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.timeHud, 120, 5, 0);
        // timer/12 is in seconds: 5040 gives 420 seconds, shown as 7 and 0.
        this.textRenderer.drawNumber(g, new StringBuffer().append(player.timer / 12 / 60).append("").toString(), 136, 9, 2);
        this.textRenderer.drawNumber(g, new StringBuffer().append(player.timer / 12 % 60).append("").toString(), 152, 9, 2);
        if(stage != 3 && stage != 7 && stage != 11) {
            // Large layouts put the task HUD top-right at (180, 4); others put it at (120, 24),
            // under the time HUD, with the numbers 18px further right.
            int x = this.controller.largeLayout?180:120;
            int y = this.controller.largeLayout?4:24;
            if(this.controller.largeLayout) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.taskHud, x, y, 0);
                this.textRenderer.drawNumber(g, new StringBuffer().append(player.taskCount).append("").toString(), x + 3, y + 5, 2);
                this.textRenderer.drawNumber(g, new StringBuffer().append(stageCosts[stage]).append("").toString(), x + 18, y + 5, 2);
            } else {
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.taskHud, x, y, 0);
                this.textRenderer.drawNumber(g, new StringBuffer().append(player.taskCount).append("").toString(), x + 21, y + 5, 2);
                this.textRenderer.drawNumber(g, new StringBuffer().append(stageCosts[stage]).append("").toString(), x + 36, y + 5, 2);
            }
        }

    }

    /**
     * Reads effects on every frame, so initStage must have created the vector before the first
     * render.
     */
    private static void drawEffects(Graphics g) {
        if(effects.size() != 0) {
            for(int index = 0; index < effects.size(); ++index) {
                ((FloatingText)effects.elementAt(index)).draw(g);
            }

        }
    }

    /**
     * The panel is 3.5 font heights tall at the bottom of the screen and holds two lines per page:
     * with a 16px font it spans y 264 to 320 and rows start at 267 and 283. While turning, rows
     * before subSlot are drawn whole and row subSlot only up to turnFrame characters. Rows past
     * the end of the text are skipped.
     */
    private void drawChapter(Graphics g) {
        if(popup != null) {
            g.setClip(0, 0, 240, 320);
            g.setFont(PlayFonts.menuFont);
            int height = g.getFont().getHeight();
            this.panel.drawFrame(g, 120, 320 - height * 7 / 2, 240, height * 7 / 2, 1);
            g.setColor(0);
            if(!this.turning) {
                for(int row = 0; row < 2; ++row) {
                    int line;
                    if((line = this.page * 2 + row) < popup.subChapters[this.chapter].lines.length) {
                        popup.subChapters[this.chapter].lines[line].draw(g, 5, 320 - height * 7 / 2 + row * height + 3, 0);
                    }
                }
            } else {
                for(int row = 0; row < this.subSlot + 1; ++row) {
                    int line;
                    if((line = this.page * 2 + row) < popup.subChapters[this.chapter].lines.length) {
                        if(row == this.subSlot) {
                            popup.subChapters[this.chapter].lines[line].drawRange(g, 0, this.turnFrame, 5, 320 - height * 7 / 2 + row * height + 3, 0);
                        } else {
                            popup.subChapters[this.chapter].lines[line].draw(g, 5, 320 - height * 7 / 2 + row * height + 3, 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * White fill (-1 sets every colour bit), then the camera's map, then the sorted actors.
     */
    private void drawBackground(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        if(camera != null) {
            camera.render(g);
        }

        if(activeActors != null) {
            this.drawActors(g);
        }

    }

    /**
     * Only requests the tip; updatePopup opens it on the next game update. markFrame records when,
     * so the time the popup stays open can later be added to elapsed.
     */
    public final void selectChapter(int tipId) {
        this.markFrame();
        TipState.pendingTip = tipId;
    }

    /**
     * Restarts the character reveal at the top row of the current page.
     */
    private void startTurn() {
        this.turning = true;
        this.subSlot = 0;
        this.turnFrame = 0;
    }

    /**
     * Returns true whenever a tip is open or has just opened, and updateGame then skips all game
     * logic. Any of KEY_FIRE, KEY_SOFT_LEFT or KEY_5 first ends the text animation and then pages
     * forward. After the last page the popup closes and the time it was open is added back to
     * elapsed.
     */
    private boolean updatePopup() {
        if(this.popup == null) {
            if(TipState.pendingTip != -1) {
                this.popup = this.chapters[TipState.pendingTip];
                this.chapter = 0;
                this.page = 0;
                this.lastPage = this.popup.subChapters[this.chapter].lines.length - 1;
                // This is the number of two-line pages, (n-1)/2+1. For 5 lines, lastPage is 4/2+1 = 3
                // pages. For 4 lines it is 3/2+1 = 2 pages.
                this.lastPage = this.lastPage / 2 + 1;
                this.startTurn();
                // Clears fire so the key that opened the popup does not also skip its animation.
                GameCanvas.clearKeyFlag(GameCanvas.KEY_FIRE);
                return true;
            } else {
                return false;
            }
        } else {
            if(GameCanvas.hasKeyFlag(GameCanvas.KEY_FIRE) || GameCanvas.hasKeyFlag(GameCanvas.KEY_SOFT_LEFT) || GameCanvas.hasKeyFlag(GameCanvas.KEY_5)) {
                // A press during the reveal only finishes it; the next press pages.
                if(this.turning) {
                    this.turning = false;
                } else if(this.page < this.lastPage - 1) {
                    ++this.page;
                    this.startTurn();
                } else if(this.chapter < this.popup.subChapters.length - 1) {
                    ++this.chapter;
                    this.page = 0;
                    this.lastPage = (this.popup.subChapters[this.chapter].lines.length - 1) / 2 + 1;
                    this.startTurn();
                } else {
                    // Clearing the request keeps the same tip from reopening on the next update.
                    this.popup = null;
                    TipState.pendingTip = -1;
                    this.addPlayTime();
                }

                // All three keys are cleared so one press acts once and not again on the next
                // update.
                GameCanvas.clearKeyFlag(GameCanvas.KEY_FIRE);
                GameCanvas.clearKeyFlag(GameCanvas.KEY_SOFT_LEFT);
                GameCanvas.clearKeyFlag(GameCanvas.KEY_5);
            }

            return true;
        }
    }

    /**
     * Advances the reveal by one character per call once more than 10ms have passed since the last
     * step. When the current row is complete it moves to the second row, or it stops turning after
     * row 1 or when that row was the last line of the text. Example: a first line of 5 characters
     * reaches turnFrame 5, resets to 0 and starts row 1.
     */
    private void updateTurn() {
        try {
            this.nowTime = now();
            if(this.nowTime - this.lastTickTime > 10L) {
                ++this.turnFrame;
                if(this.turnFrame == this.popup.subChapters[this.chapter].lines[this.page * 2 + this.subSlot].length()) {
                    if(this.subSlot >= 1 || this.page * 2 + this.subSlot >= this.popup.subChapters[this.chapter].lines.length - 1) {
                        this.turning = false;
                    } else {
                        ++this.subSlot;
                    }

                    this.turnFrame = 0;
                }

                this.lastTickTime = this.nowTime;
            }
        } catch (Exception e) {
            Mid.logError(e);
        }

    }

    /**
     * Centres only when the camera is not frozen, phase is 0 and the actor is focusable.
     */
    public final void focusOn(Actor actor) {
        focusOn(actor, false);
    }

    /**
     * The camera centres on the actor, offset by half the 240x320 screen. It does nothing while
     * Camera.frozen is set, and in phase 0 it needs either force or a focusable actor.
     */
    private static void focusOn(Actor actor, boolean force) {
        if(!Camera.frozen) {
            if(force || phase == 0 && actor.focusable) {
                camera.moveCamera(actor.position[17] - 120, actor.position[18] - 160);
            }

        }
    }

    private void resetState() {
        this.setState(0);
    }

    /**
     * tick is static and only read here. On ticks ending in 1 or 2 the key handler runs instead of
     * the game; otherwise state 0 on screen 3 runs updateGame. State 6 resets to 0 without running
     * a game step.
     */
    public final void update() {
        if(state == 6) {
            this.resetState();
        } else if(state != -1) {
            if(tick % 10 == 1) {
                this.keyHandler.tickPrimary();
            } else if(tick % 10 == 2) {
                this.keyHandler.tickSecondary();
            } else {
                switch(state) {
                    case 0:
                        if(GameCanvas.screenId == 3) {
                            this.updateGame();
                        }
                    default:
                }
            }
        }
    }

    /**
     * Effects and the text reveal advance even while a popup is open; everything after updatePopup
     * runs only when no popup is open. The right softkey leaves for screen 18 before any actor
     * moves.
     */
    private void updateGame() {
        this.needSpawn = false;
        this.dirty = false;
        this.updateEffects();
        if(this.turning) {
            this.updateTurn();
        }

        if(this.updatePopup()) {
            return;
        }

        if(GameCanvas.hasKeyFlag(GameCanvas.KEY_SOFT_RIGHT)) {
            this.controller.enterScreen((byte)18);
            GameCanvas.clearAllKeyFlags();
            return;
        }

        // Compaction comes first, so removed actors are dropped and activeActors is rebuilt from
        // current positions before the actors think and are sorted for drawing.
        this.compactActors();
        this.updateActors();
        this.sortActors();
        if(this.pendingCount < player.bombCount) {
            this.needSpawn = true;
        }

        // While mirror is set, direction flips sign on every game step.
        if(mirror) {
            this.direction *= -1;
        }

        // One tick per game step; a skip request holds the timer at the full stage length instead.
        // Reaching 0 ends the level as lost.
        player.timer = !this.controller.skipRequested?player.timer - 1:stageTimes[stage];
        if(player.timer < 0) {
            player.timer = 0;
            this.gameOver();
        }

        // In cheat mode, # restarts the clock and * refills lives to 3.
        if(this.controller.cheatMode) {
            if(GameCanvas.hasKeyFlag(GameCanvas.KEY_POUND)) {
                this.elapsed = now();
                startTime = 0L;
            }

            if(GameCanvas.hasKeyFlag(GameCanvas.KEY_STAR)) {
                player.lives = 3;
            }
        }

    }

    /**
     * After a removal the index steps back, so the element that slid into that slot is not
     * skipped. Expired effects are removed without a final update.
     */
    private void updateEffects() {
        for(int index = 0; index < effects.size(); ++index) {
            if(((FloatingText)effects.elementAt(index)).isExpired()) {
                removeEffect(index);
                --index;
            } else {
                ((FloatingText)effects.elementAt(index)).update();
            }
        }

        if(queued.size() > 0) {
            // Only one queued effect moves per spawnInterval; with 1000ms, three queued effects
            // take at least two seconds after the first to all appear.
            if(now() - this.spawnTime >= (long)this.spawnInterval) {
                this.spawnTime = now();
                addEffect((FloatingText)queued.elementAt(0));
                removeQueued(0);
            }
        }
    }

    /**
     * Clears the player, stage, maxStage and all stars in memory only; nothing is written until
     * the next save.
     */
    public final void resetProgress() {
        player.mode = 0;
        player.resetStats();
        stage = 0;
        this.maxStage = 0;
        for(int index = 0; index < GameText.portalTips.length; ++index) {
            this.levelStars[index] = 0;
        }


    }

    /**
     * writeSave builds the record fully in memory before Mid.saveRecord gets the bytes; any error
     * is logged and the save is dropped.
     */
    private void saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            this.writeSave(name, out);
            Mid.saveRecord(name, bytes);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
            Mid.log("保存数据出错:");
            Mid.logError(e);
        }

    }

    /**
     * Writes the stage to resume from and the highest stage, then one int per portal tip. Below
     * stage 11 the stored stage is the next one, and maxStage rises by one when this stage was at
     * or above it: stage 2 with maxStage 2 writes 3 and 3, and stage 1 with maxStage 4 writes 2
     * and 4. At stage 11 both values are written unchanged. Other record names write nothing.
     */
    private void writeSave(String name, DataOutputStream out) throws Exception {
        if(name.equals("DanDanTang")) {
            if(stage < 11) {
                out.writeInt(stage + 1);
                if(stage >= this.maxStage) {
                    out.writeInt(this.maxStage + 1);
                } else {
                    out.writeInt(this.maxStage);
                }
            } else {
                out.writeInt(stage);
                out.writeInt(this.maxStage);
            }

            for(int index = 0; index < GameText.portalTips.length; ++index) {
                out.writeInt(this.levelStars[index]);
            }
        }

    }

    /**
     * Any error while opening or reading is logged and leaves the fields as they were, or only
     * partly read.
     */
    public final void loadGame(String name) {
        try {
            this.readSave(name, Mid.openRecord(name));
        } catch (Exception e) {
            Mid.logError(e);
        }

    }

    /**
     * Reads in the same order writeSave writes; the record must hold at least 2 +
     * portalTips.length ints.
     */
    private void readSave(String name, DataInputStream in) throws Exception {
        if(name.equals("DanDanTang")) {
            stage = in.readInt();
            this.maxStage = in.readInt();

            for(int index = 0; index < GameText.portalTips.length; ++index) {
                this.levelStars[index] = in.readInt();
            }
        }

    }

    private static void removeQueued(int index) {
        queued.removeElementAt(index);
    }

    public static void addEffect(FloatingText effect) {
        effects.addElement(effect);
    }

    private static void removeEffect(int index) {
        effects.removeElementAt(index);
    }

    /**
     * While shakeTimer counts down, shakeOffset flips between +3 and -3 on each call. It ends at 0
     * with the timer set to -1, meaning idle.
     */
    public static void tickShake() {
        if(shakeTimer >= 0) {
            // With shakeTimer 3, four calls give -3, 3, -3 and then 0.
            shakeOffset = (byte)(shakeTimer % 2 == 0?3:-3);
            --shakeTimer;
            if(shakeTimer < 0) {
                shakeOffset = 0;
                shakeTimer = -1;
            }
        }

    }

    /**
     * Milliseconds since startTime; setState(0) sets startTime to 0, so as the code stands this is
     * wall time.
     */
    public static long now() {
        return System.currentTimeMillis() - startTime;
    }

    public final void markFrame() {
        this.frameStart = System.currentTimeMillis();
    }

    /**
     * Moves elapsed forward by the time since markFrame, which adds the time the popup was open.
     */
    private void addPlayTime() {
        this.elapsed += System.currentTimeMillis() - this.frameStart;
    }

    /**
     * Both endings go to screen 10, and levelWon tells that screen which one it was; only
     * completeLevel saves.
     */
    public final void gameOver() {
        player.resetStats();
        player.levelWon = false;
        this.controller.switchScreen((byte)10, (byte)-1);
    }

    public final void completeLevel() {
        this.saveGame("DanDanTang");
        this.controller.noSaveData = false;
        player.levelWon = true;
        this.controller.switchScreen((byte)10, (byte)-1);
    }

    /**
     * Actors of types 4, 7, 9, 13, 16 and 17 stay active even outside the view; any exception
     * counts as not visible.
     */
    private boolean isActorVisible(Actor actor) {
        try {
            if(isInView(actor.position[17], actor.position[18])) {
                return true;
            } else return actor.types[0] == 4 || actor.types[0] == 9 || actor.types[0] == 7 || actor.types[0] == 17 || actor.types[0] == 13 || actor.types[0] == 16;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("GameScreen.actorInScreen(actor )异常！！！！actor =  ").append(actor).toString());
            return false;
        }
    }

    /**
     * The view is padded by 50px left and right, 24px above and 72px below: with the camera at (0,
     * 0), a point counts when x is in (-50, 290) and y in (-24, 392).
     */
    public static boolean isInView(int x, int y) {
        return x > Camera.cameraX - 50 && y > Camera.cameraY - 24 && x < Camera.cameraX + 240 + 50 && y < Camera.cameraY + 320 + 72;
    }

    /**
     * Fills slots up to actors.length - 1, so with 200 slots at most 199 actors fit; any further
     * actor is logged and dropped. group records the slot for removeActor.
     */
    public static void addActor(Actor actor) {
        try {
            if(actorSlots < actors.length - 1) {
                actors[actorSlots] = actor;
                actor.group = actorSlots;
                ++actorSlots;
                System.out.println(new StringBuffer().append("添加对象  ，总数  =  ").append(actorSlots).toString());
            } else {
                System.out.println(new StringBuffer().append("对象总数超了，最大不能超过  ").append(actors.length).toString());
            }
            return;
        } catch (Exception e) {
            Mid.log(new StringBuffer().append("添加Actor出错:").append(e.toString()).toString());
        }
    }

    /**
     * Relies on group matching the slot, which compactActors restores whenever it renumbers.
     */
    private static void removeActor(Actor actor) {
        actors[actor.group] = null;
    }

    /**
     * Sorts the first activeCount entries ascending by sortKey, so actors lower on the screen are
     * drawn later and over those above them.
     */
    private void sortActors() {
        this.quickSort(0, activeCount - 1);
    }

    /**
     * Moves the middle element to low as pivot, then fills holes from alternate ends: from the
     * right it takes the first key below the pivot, from the left the first key above it, until
     * the ends meet where the pivot goes. Equal keys may end on either side, so the sort is not
     * stable.
     */
    private int partition(int low, int high) {
        int mid = high + low >> 1;
        Actor swap = activeActors[low];
        activeActors[low] = activeActors[mid];
        activeActors[mid] = swap;
        Actor pivot = activeActors[low];
        int key = sortKey(low);

        while(low < high) {
            while(low < high && sortKey(high) >= key) {
                --high;
            }

            activeActors[low] = activeActors[high];

            while(low < high && sortKey(low) <= key) {
                ++low;
            }

            activeActors[high] = activeActors[low];
        }

        activeActors[low] = pivot;
        return low;
    }

    private void quickSort(int low, int high) {
        if(low < high) {
            int pivotIndex = this.partition(low, high);
            this.quickSort(low, pivotIndex - 1);
            this.quickSort(pivotIndex + 1, high);
        }
    }

    // draw order: y (shifted by a per-type offset) first, then x
    private static int sortKey(int index) {
        int offset = 0;
        if(activeActors[index].types != null) {
            // Types 15 and 17, and a type 0 actor while player.mode is 2, are treated as 12px
            // lower. Types 8 and 9 are treated as 24px higher, and type 10 as 1px higher, so ties
            // at the same y break the same way every frame.
            if(activeActors[index].types[0] != 15 && activeActors[index].types[0] != 17 && (activeActors[index].type != 0 || player.mode != 2)) {
                if(activeActors[index].types[0] != 8 && activeActors[index].types[0] != 9) {
                    if(activeActors[index].types[0] == 10) {
                        offset = -1;
                    }
                } else {
                    offset = -24;
                }
            } else {
                offset = 12;
            }
        }

        // y plus offset goes above the low ten bits and x into them, so y decides order and x
        // breaks ties: y 100 and x 50 give 100*1024 + 50 = 102450. This order holds while x stays
        // within 0 to 1023.
        return (offset + activeActors[index].position[18] << 10) + activeActors[index].position[17];
    }

    public static int actorAge(Actor actor) {
        return actor.getFrame();
    }

    /**
     * Copies live actors to the front of a fresh array and renumbers group to match. In the same
     * pass it refills activeActors with up to 199 visible actors in slot order, and the two counts
     * replace actorSlots and activeCount.
     */
    private void compactActors() {
        compactedActors = new Actor[actors.length];
        int unused = 0;
        int count = 0;
        int visible = 0;

        for(int index = 0; index < actorSlots; ++index) {
            if(actors[index] != null) {
                compactedActors[count] = actors[index];
                compactedActors[count].group = count;
                ++count;
                if(visible < 199 && this.isActorVisible(actors[index])) {
                    activeActors[visible] = actors[index];
                    ++visible;
                }
            }
        }

        actors = null;
        actors = compactedActors;
        actorSlots = count;
        activeCount = visible;
    }

    /**
     * Each active actor that is not frozen thinks, then updates; if either step moves the game off
     * screen 3, the loop stops at once. Removed actors are nulled in actors but stay in
     * activeActors until the next compactActors.
     */
    private void updateActors() {
        if(GameCanvas.screenId == 3) {
            for(int index = 0; index < activeCount; ++index) {
                if(!activeActors[index].frozen) {
                    activeActors[index].think();
                    if(activeActors[index] != null && GameCanvas.screenId == 3) {
                        activeActors[index].update();
                    }

                    if(GameCanvas.screenId != 3) {
                        return;
                    }

                    if(activeActors[index].removed) {
                        removeActor(activeActors[index]);
                    }
                }
            }
        }

    }

    /**
     * Switches active type 2 actors whose types begin with 9 followed by id: on sets state 0 and
     * off sets state 2.
     */
    public static void notifyActors(int id, boolean on) {
        for(int index = 0; index < activeCount; ++index) {
            if(activeActors[index] != null && activeActors[index].types != null && activeActors[index].type == 2 && activeActors[index].types[0] == 9 && activeActors[index].types.length > 1 && activeActors[index].types[1] == id) {
                if(on) {
                    activeActors[index].setState(0, -1);
                } else {
                    activeActors[index].setState(2, -1);
                }
            }
        }

    }

    /**
     * Draws active actors in sorted order at world position minus the camera. An actor with mode 1
     * or 2 first covers the screen with black or white, and drawing stops after it, so later
     * actors are not shown that frame. An actor that throws while drawing is removed.
     */
    private void drawActors(Graphics g) {
        for(int index = 0; index < activeCount; ++index) {
            try {
                if(activeActors[index].hidden) {
                    continue;
                }

                int x = screenX(activeActors[index]);
                int y = screenY(activeActors[index]);
                if(activeActors[index].mode == 1) {
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                } else if(activeActors[index].mode == 2) {
                    g.setColor(255, 255, 255);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                }

                activeActors[index].paint(g, x, y);
                if(activeActors[index].mode != 0) {
                    return;
                }
            } catch (Exception e) {
                Mid.log("drawActorErr");
                activeActors[index].remove();
                Mid.logError(e);
            }
        }

    }

    private static int screenX(Actor actor) {
        return actor.position[17] - Camera.cameraX;
    }

    private static int screenY(Actor actor) {
        return actor.position[18] - Camera.cameraY;
    }

    /**
     * Placement is refused when the bomb budget (player.bombCount) is used up, when the tile is solid,
     * when a type 17 actor sits exactly at x,y, or when a live type 3 actor is already in the 24px
     * cell.
     */
    public final boolean canPlaceBomb(int x, int y) {
        if(this.pendingCount >= player.bombCount) {
            return false;
        } else if(camera.tileAt(x, y) > 0) {
            return false;
        } else {
            // The type 3 test takes x,y as the cell's top-left corner and spans x to x+23, while
            // the type 17 test needs an exact x and y match.
            for(int index = 0; index < activeCount; ++index) {
                try {
                    if(activeActors[index] != null && activeActors[index].type == 17 && !activeActors[index].hidden && activeActors[index].position[18] == y && activeActors[index].position[17] == x) {
                        return false;
                    }

                    if(activeActors[index] != null && !activeActors[index].hidden && !activeActors[index].hit && activeActors[index].position[17] >= x && activeActors[index].position[17] < x + 24 && activeActors[index].position[18] >= y && activeActors[index].position[18] < y + 24 && activeActors[index].type == 3) {
                        return false;
                    }
                } catch (Exception e) {
                    Mid.log("BombPut");
                    Mid.logError(e);
                }
            }

            return true;
        }
    }

    /**
     * True while hits is below 3.
     */
    public final boolean canSummon() {
        if(this.hits < 3) {
            return true;
        }

        return false;
    }

    /**
     * pendingCount rises here and falls in removePending; canPlaceBomb refuses once it reaches
     * player.bombCount.
     */
    public final void addPending() {
        ++this.pendingCount;
    }

    public final void removePending() {
        --this.pendingCount;
    }

    /**
     * Snaps x and y down to their 24px cell and returns the type of the first active, shown, unhit
     * actor inside it in draw order, or -1. Example: (50, 30) checks x 48 to 71 and y 24 to 47.
     */
    public static int actorTypeAt(int x, int y) {
        x -= x % 24;
        y -= y % 24;

        for(int index = 0; index < activeCount; ++index) {
            try {
                if(activeActors[index] != null && !activeActors[index].hidden && !activeActors[index].hit && activeActors[index].position[17] >= x && activeActors[index].position[17] < x + 24 && activeActors[index].position[18] >= y && activeActors[index].position[18] < y + 24) {
                    return activeActors[index].type;
                }
            } catch (Exception e) {
                Mid.log("getActorInGird");
                Mid.logError(e);
            }
        }

        return -1;
    }

    /**
     * Uses the same cell test as actorTypeAt, but is true only for a type 3 actor.
     */
    public static boolean hasBlockAt(int x, int y) {
        x -= x % 24;
        y -= y % 24;

        for(int index = 0; index < activeCount; ++index) {
            try {
                if(activeActors[index] != null && !activeActors[index].hidden && !activeActors[index].hit && activeActors[index].position[17] >= x && activeActors[index].position[17] < x + 24 && activeActors[index].position[18] >= y && activeActors[index].position[18] < y + 24 && activeActors[index].type == 3) {
                    return true;
                }
            } catch (Exception e) {
                Mid.log("getActorInGird");
                Mid.logError(e);
            }
        }

        return false;
    }

    /**
     * Reads LEVEL_<level>.scene, skips its header, then builds one actor per record, where the
     * record's first type picks the class and pivot and the template's data is copied in. Records
     * that fail to parse, and type 6, add nothing; unknown types keep the template itself. Each
     * actor gets its world and an animation before addActor.
     */
    private void loadLevel(int level) {
        try {
            actors = new Actor[200];
            actorSlots = 0;
            activeActors = new Actor[200];
            activeCount = 0;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.instance().readBytes(new StringBuffer().append("LEVEL_").append(level).append(".scene").toString())));
            // scene header, not used here
            in.readInt();
            in.readByte();
            in.readUTF();
            in.readByte();
            in.readByte();
            short count = in.readShort();

            for(int i = 0; i < count; ++i) {
                Actor template = null;

                try {
                    template = readActor(in);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(new StringBuffer().append("dsf s       ").append(i).toString());
                }

                if(template != null) {
                    Actor actor = null;
                    switch(template.types[0]) {
                        case 0:
                            actor = new ToolPanel();
                            actor.setPivot(0, 0);
                            break;
                        case 1:
                            actor = new BreakableBlock();
                            actor.setPivot(22, 22);
                            break;
                        case 2:
                            this.getAnimByName("habe");
                            this.getAnimByName("feixing");
                            this.getAnimByName("zuoq");
                            this.getAnimByName("explode");
                            this.getAnimByName("bomb");
                            this.getAnimByName("shadow");
                            (actor = player).focusable = true;
                            actor.setPivot(18, 14);
                            actor.setState(0, 0);
                            break;
                        case 6:
                            break;
                        case 7:
                            actor = new Portal();
                            actor.setPivot(0, 0);
                            break;
                        case 8:
                            actor = new IdleActor(this);
                            actor.setPivot(24, 24);
                            break;
                        case 9:
                            actor = new GuideActor();
                            actor.setPivot(20, 18);
                            break;
                        case 10:
                            actor = new PatrolActor();
                            actor.setPivot(24, 24);
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            // Types 11 to 17 also preload "suodin" and then fall through to 18 to
                            // 20, so they become a SpawnPoint as well.
                            this.getAnimByName("suodin");
                        case 18:
                        case 19:
                        case 20:
                            actor = new SpawnPoint();
                            break;
                        case 100:
                            actor = new ToolPanel();
                            actor.setPivot(22, 22);
                            break;
                        default:
                            actor = template;
                    }

                    if(actor != null) {
                        // Types above 10, other than 100, keep their last position, sit one pixel
                        // higher and draw from the "effects" animation while their kind's
                        // animation is preloaded; the rest draw from their kind's animation.
                        if(template.types[0] > 10 && template.types[0] != 100) {
                            actor.copyFrom(template);
                            actor.lastX = actor.position[17];
                            actor.lastY = actor.position[18];
                            actor.updateFlags();
                            actor.world = this;
                            --actor.position[18];
                            actor.animation = new Animation2(this.getAnimByName("effects"));
                            short typeId = actor.kind;
                            this.getAnimByName(typeAnims[typeId]);
                        } else {
                            actor.copyFrom(template);
                            actor.updateFlags();
                            actor.world = this;
                            short typeId = actor.kind;
                            actor.animation = new Animation2(this.getAnimByName(typeAnims[typeId]));
                        }

                        addActor(actor);
                    }
                }
            }

            in.close();
        } catch (Exception e) {
            Mid.log("load level err:");
            Mid.logError(e);
        }

    }

    /**
     * Reads one record in a fixed order: a skipped byte, kind, facing, flags, the type count, x
     * and y, then two groups of four shorts. If the second group cannot be read, reading goes on
     * from wherever the stream stopped.
     */
    private static Actor readActor(DataInputStream input) throws Exception {
        input.readByte();
        Actor actor = new Actor();
        actor.kind = input.readShort();
        actor.facing = input.readByte();
        actor.flags = input.readByte();
        byte typeCount = input.readByte();
        short x = input.readShort();
        short y = input.readShort();
        actor.shape = new short[4];
        actor.shape[0] = input.readShort();
        actor.shape[1] = input.readShort();
        actor.shape[2] = input.readShort();
        actor.shape[3] = input.readShort();

        try {
            actor.extraShape = new short[4];
            actor.extraShape[0] = input.readShort();
            actor.extraShape[1] = input.readShort();
            actor.extraShape[2] = input.readShort();
            actor.extraShape[3] = input.readShort();
        } catch (Exception e) {
            Mid.log("该Actor没有编辑物理碰撞框");
        }

        // All five fields refer to one shared array, so a write through any of them is seen
        // through all of them.
        actor.hitBoxes = actor.types = actor.params = actor.path = actor.args = new short[typeCount];

        int index;
        for(index = 0; index < typeCount; ++index) {
            actor.types[index] = input.readShort();
        }

        if(actor.types == null) {
            typeCount = 1;
            actor.hitBoxes = actor.types = actor.params = actor.path = actor.args = new short[1];
            actor.types[0] = 0;
        }

        // A first type of 0 with more entries is cut down to the single entry 0.
        if(actor.types[0] == 0 && actor.types.length > 1) {
            actor.types = null;
            actor.hitBoxes = actor.types = actor.params = actor.path = actor.args = new short[1];
            actor.types[0] = 0;
        }

        // snap coordinates to the centre of their 24px grid cell
        if(actor.types[0] == 10) {
            // Type 10 keeps positions in types[2] onward, and each is snapped, such as 50 to
            // 50/24*24+12 = 60; types[2] and types[3] become the start position.
            for(index = 2; index < typeCount; ++index) {
                actor.types[index] = (short)(actor.types[index] / 24 * 24 + 12);
            }

            actor.position[17] = actor.types[2];
            actor.position[18] = actor.types[3];
        } else if(actor.types[0] > 0) {
            // Other positive types snap their own x,y, so 30 becomes 24+12 = 36; type 0 keeps the
            // raw values.
            actor.position[17] = x / 24 * 24 + 12;
            actor.position[18] = y / 24 * 24 + 12;
        } else {
            actor.position[17] = x;
            actor.position[18] = y;
        }

        return actor;
    }
}
