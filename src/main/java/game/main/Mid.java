/*
 * Runs the MIDlet and starts the game. The constructor passes this object to Cgs.cg both as the
 * MIDlet and as the CL callback. The LoadingCanvas that cg builds then calls onGS, which leads to
 * cgappstart. The first cgappstart records the display and starts gameThread, whose run builds a
 * GameCanvas, runs its loop and ends with quit. Later onGS calls only clear key state and show the
 * existing canvas again. Static helpers keep each save as a single RMS record, and charForKey maps
 * key codes to small numbers.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.ui.CL;
import game.ui.Cgs;

import game.SoundPlayer;
import game.GameCanvas;

public class Mid extends MIDlet implements Runnable, CL {
    /**
     * Set by the first cgappstart and cleared by quit; while it is set, further cgappstart calls
     * only show the game canvas again instead of starting another thread.
     */
    public static Mid instance = null;
    public static Display display;
    public static Thread gameThread;
    /**
     * Built by run on gameThread and read from the UI callbacks; once cgdes sets it to null,
     * cgappstart and cgpau skip it.
     */
    public static GameCanvas gameScreen;
    public static boolean active = true;
    public static boolean paused = false;
    /** Music plays only while this is on; the player turns it on at the sound prompt. */
    public static boolean soundOn = false;
    /** Lets the cheat code be typed. */
    public static boolean cheatsEnabled = true;

    // unused constant table
    static {
        int[] enc = {1264675176, 1635021685, 543255413, 1936225653};
    }

    public Mid(int i) {}

    public Mid() {
        // This object goes in both as the MIDlet and as the CL callback, so the loading canvas
        // that cg builds calls onGS and onEx here; cg does not pass the last argument on.
        Cgs.cg(this, this, 8, "shadow", true);
    }

    // launcher entrypoint and midlet lifecycle handlers
    public void startApp() {}
    public void pauseApp() {
        cgpau();
    }

    /**
     * cgdes declares MIDletStateChangeException, so the exception is caught here, and
     * notifyDestroyed runs either way.
     */
    public void destroyApp(boolean unconditional) {
        try {
            cgdes(unconditional);
        } catch (MIDletStateChangeException e) {
        }
        notifyDestroyed();
    }

    /**
     * Reached through onGS, at startup and again when the loading canvas finishes or gets the
     * gamestart command; only the first call starts the thread.
     */
    public void cgappstart() {
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            gameThread = new Thread(this);
            gameThread.start();
        }
        if (gameScreen != null) {
            // Drops queued and held keys so presses made on the loading or popup screen do not
            // reach the game.
            GameCanvas.keyInput.discard();
            GameCanvas.clearAllKeyFlags();
            display.setCurrent(gameScreen);
        }
    }

    public void cgconstart() {}

    public void onGS() {
        cgconstart();
        cgappstart();
    }

    public void onEx() {
        // destroyApp stops sound, drops the canvas and calls notifyDestroyed itself.
        destroyApp(false);
        notifyDestroyed();
    }

    // midlet state transitions
    public void cgpau() {
        if (gameScreen != null) gameScreen.hideNotify();
    }

    public void cgdes(boolean unconditional) throws MIDletStateChangeException {
        SoundPlayer.stopAll();
        // After this, pauseApp and later onGS calls no longer touch the old canvas.
        gameScreen = null;
    }

    public void run() {
        // The canvas is built here, on this thread, only if missing; once runLoop returns, quit
        // ends the MIDlet.
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            display.setCurrent(gameScreen);
        }
        gameScreen.runLoop();
        quit();
    }

    // shutdown handler
    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing instance lets a later cgappstart start a new thread.
        instance = null;
    }

    // loggging helpers
    public static void logError(Exception e) {
        e.printStackTrace();
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    // record store helpers
    public static void deleteRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    public static void saveRecord(String storeName, ByteArrayOutputStream output) {
        // The bytes are copied out before the stream is closed, then written as the store's single
        // record.
        byte[] data = output.toByteArray();
        writeRecord(storeName, data);
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeRecord(String storeName, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // The count decides between overwriting the existing record and adding the first one.
            int count = store.getNumRecords();
            System.out.println("record num =                   " + count);
            byte[] payload = data;
            if (count > 0) {
                // The save goes over the store's one record, whatever id it has.
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), payload, 0, payload.length);
            } else {
                store.addRecord(payload, 0, payload.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean hasRecord(String storeName) {
        boolean exists = true;
        try {
            // With create false, a missing store throws RecordStoreNotFoundException, so the usual
            // not-found path is the catch below, not the null check.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            if (store == null) {
                log(storeName + "不存在 ");
                exists = false;
            } else {
                log(storeName + "存在 ");
                store.closeRecordStore();
            }
        } catch (Exception e) {
            exists = false;
            log(storeName + "不存在，异常 ");
        }
        return exists;
    }

    /**
     * Only the first enumerated record is read. A missing or empty store makes the open or
     * nextRecord throw, and the method returns null. The stream reads the returned byte array, so
     * it stays usable after the store is closed.
     */
    public static DataInputStream openRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            byte[] buffer = enumeration.nextRecord();
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            DataInputStream dataInput = new DataInputStream(input);
            store.closeRecordStore();
            return dataInput;
        } catch (Exception ex) {
            return null;
        }
    }

    public static char charForKey(int keyCode) {
        // Key codes not listed below map to 8. The results are small numbers, not digit
        // characters: for example -5 gives 2, and both -6 and -21 give 0.
        char result = 8;
        switch (keyCode) {
            case -2:
                result = 6;
                break;
            case -3:
                result = 3;
                break;
            case -4:
                result = 4;
                break;
            case -5:
                result = 2;
                break;
            case -6:
                result = 0;
                break;
            case -7:
                result = 1;
                break;
            case -8:
                result = 9;
                break;
            case -21:
                result = 0;
                break;
            case -22:
                result = 1;
                break;
            case -1:
                result = 5;
                break;
        }
        return result;
    }

}
