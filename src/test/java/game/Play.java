package game;

import game.main.Mid;

import javax.microedition.lcdui.Image;

/**
 * The running game, started as the host starts it. Setup that the keys can't reach is done while
 * the game loop is held (the loop skips its logic while GameCanvas.suspended is set).
 */
final class Play {
    static Mid mid;
    static GameCanvas canvas;
    static GameScreen world;

    private Play() {
    }

    /** Starts the MIDlet and waits for the sound prompt that follows the logo. */
    static void boot() {
        mid = (Mid) Host.start("game.main.Mid");
        Host.waitUntil("the game canvas", () -> Mid.gameScreen != null && Mid.gameScreen.gameManager != null, 5000);
        canvas = Mid.gameScreen;
        world = canvas.gameManager;
        Host.waitUntil("the sound prompt", () -> GameCanvas.screenId == 2 && GameCanvas.subScreenId == 2, 5000);
    }

    static void key(int code) {
        Host.key(mid, code);
    }

    static void hold() {
        canvas.suspended = true;
        // 250 ms lets a tick already under way finish before the caller touches game state.
        Host.pause(250);
    }

    static void resume() {
        canvas.suspended = false;
    }

    /** Starts stage n through the loading screen (11), as the level map does, and closes its tip. */
    static void stage(int n) {
        hold();
        // The stage is set while held, so the loading screen reads the new number.
        GameScreen.stage = n;
        canvas.enterScreen((byte) 11);
        resume();
        // A pendingTip of 0 means the stage's opening tip is up.
        Host.waitUntil("stage " + n, () -> GameCanvas.screenId == 3 && TipState.pendingTip == 0, 5000);
        closeTip();
    }

    static void closeTip() {
        // At most 20 FIRE presses, in case more than one is needed.
        for (int i = 0; i < 20 && (TipState.pendingTip != -1 || world.popup != null); i++) {
            key(Host.FIRE);
        }
        Host.waitUntil("the tip to close", () -> TipState.pendingTip == -1 && world.popup == null, 3000);
    }

    /** Puts the player on pixel (x,y) while the loop is held. */
    static void put(int x, int y) {
        hold();
        GameScreen.player.setPosition(x, y);
        resume();
    }

    /** Leaves an item with this drop code on pixel (x,y), as a blasted block drops it (Bomb.blastAt). */
    static Pickup drop(int code, int x, int y) {
        hold();
        // The item is placed and added while held, so no tick sees it before its position is set.
        Pickup item = new Pickup(world, (short) code);
        item.attributes[17] = x;
        item.attributes[18] = y;
        GameScreen.addActor(item);
        resume();
        return item;
    }

    /** Runs the game for ms with the loop as it is. */
    static void run(long ms) {
        Host.pause(ms);
    }

    /** Paints the shown screen into a 240x320 image. */
    static Image frame() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }
}
