/*
 * Gates the game behind a one-time charge. The constructor reads a title and serial code from a
 * bundled resource, compares the serial with the one stored in RMS, then calls onGS. screenState
 * drives both paint and keyPressed: 0 title, 1 prompt, 2 progress bar, 3 failure, -1 done. A
 * background thread repaints every 50 ms until finished, moving the bar in state 2. On a match it
 * ends after about three seconds and calls onGS again. Otherwise a confirm key starts a PaymentHub
 * charge, and the listener callbacks decide the rest: success stores the serial and resumes the
 * game, failure shows state 3 with retry.
 */
package game.ui;

import chg.GameEventListener;
import chg.PaymentHub;
import chg.ViewEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LoadingCanvas extends Canvas implements GameEventListener, Runnable, KeyActionListener {
    /**
     * The CL callback that receives onGS and onEx; it is set before initImages runs, so the image
     * fallback can call onEx.
     */
    private CL gameListener;
    private boolean verified = false;
    private MIDlet midlet;
    private String encoding = "UTF-8";
    private String storeName;
    private int gameId;
    private Display display = null;
    private String serialCode;
    private String titleText;
    private int screenWidth;
    private int screenHeight;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight;
    /**
     * Public so MessageCanvas can send a bottom-left tap as this key.
     */
    public static int leftSoftKey = -6;
    private static int rightSoftKey = -7;
    private static int selectKey = -5;
    private int screenState;
    private Image stackImage;
    private Image bgImage;
    private Image charImage;
    private Image hintImage;
    /**
     * Width of the red block that slides inside the bar frame, one fifth of the frame image width.
     */
    private int barWidth;
    /**
     * Left x of the red block on screen; run moves it and updateBarOffset sets it back.
     */
    private int barX;
    private String errorText;
    private boolean finished;
    private Displayable previousDisplayable;
    /**
     * -1 until ChargeInfoTask stores a code; a retry submits this code when it is zero or more,
     * and starts a fresh charge otherwise.
     */
    private int pendingCode;
    /**
     * Set by the gamestart command; it makes a charge success return to the saved screen instead
     * of calling onGS.
     */
    private boolean gameStarted;

    public LoadingCanvas(MIDlet midlet, CL listener, int gameCode, String storeKey) {
        this.fontHeight = font.getHeight();
        this.barX = 1;
        this.errorText = "";
        this.finished = false;
        this.pendingCode = -1;
        this.gameStarted = false;
        this.midlet = midlet;
        this.gameListener = listener;
        this.gameId = gameCode;
        this.storeName = storeKey;
        this.display = Display.getDisplay(midlet);
        initImages();
        try {
            String[] lines = loadConfigLines("/cgds/dsobf.bin");
            if (null != lines) {
                serialCode = lines[1];
                titleText = lines[0];
            }
        } catch (Exception e) {
        }
        String storedCode = null;
        try {
            storedCode = readStoredCode();
        } catch (RecordStoreException e) {
            e.getMessage();
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        }
        // Unverified when either the bundled serial is null or the stored code differs from it.
        verified = null != serialCode && serialCode.equals(storedCode);
        if (verified) {
            // already authorized, skip straight to game
            screenState = 0;
        } else {
            screenState = 1;
        }
        // onGS runs whatever the result of the check; with Mid this starts the game thread.
        gameListener.onGS();
        new Thread(this).start();
    }

    private void initImages() {
        setFullScreenMode(true);
        // Layout uses a fixed 240 by 320 area rather than the canvas size.
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.screenWidth = 240;
        this.screenHeight = 320;
        try {
            this.charImage = Image.createImage("/loadchar.png");
            this.stackImage = Image.createImage("/loadstack.png");
            this.bgImage = Image.createImage("/bg.png");
            this.hintImage = Image.createImage("/zifeichar.png");
        } catch (IOException e) {
            e.printStackTrace();
            InputStream stream;
            try {
                // Fallback pack layout: an int entry count, then for each entry a UTF name, an int
                // byte length and that many bytes of image data. Names not listed below are read
                // and skipped.
                stream = getClass().getResourceAsStream("/xcg.ipf");
                DataInputStream dataIn = new DataInputStream(stream);
                int remaining = dataIn.readInt();
                System.out.println("size: " + remaining);
                for (int i = 0; i < remaining; i++) {
                    String name = dataIn.readUTF();
                    int chunkLength = dataIn.readInt();
                    byte[] chunk = new byte[chunkLength];
                    dataIn.readFully(chunk);
                    if (name.equals("bg")) {
                        this.bgImage = Image.createImage(chunk, 0, chunkLength);
                    } else if (name.equals("loadchar")) {
                        this.charImage = Image.createImage(chunk, 0, chunkLength);
                    } else if (name.equals("loadstack")) {
                        this.stackImage = Image.createImage(chunk, 0, chunkLength);
                    } else if (name.equals("zifeichar")) {
                        this.hintImage = Image.createImage(chunk, 0, chunkLength);
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                // If the pack cannot be read either, the listener is told to exit.
                this.gameListener.onEx();
            }
        }
        if (this.stackImage != null) {
            // Example: a frame image 100 pixels wide gives a 20 pixel block.
            this.barWidth = this.stackImage.getWidth() / 5;
        }
    }

    private void startCharge() {
        // The game id goes in as text, and this canvas receives the success, failure, command and
        // view callbacks.
        PaymentHub.charge(this.midlet, this, String.valueOf(this.gameId));
    }

    @Override // chg.GameEventListener
    public final void onChargeSuccess(String confirmationCode) {
        try {
            String serialCode = this.serialCode;
            LoadingCanvas loadingCanvas = this;
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            // The bundled serial is stored, not the confirmation code, so that the constructor's
            // comparison passes on the next launch.
            byte[] payload = serialCode.getBytes(loadingCanvas.encoding);
            if (enumeration.numRecords() == 0) {
                store.addRecord(payload, 0, payload.length);
            } else {
                store.setRecord(enumeration.nextRecordId(), payload, 0, payload.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        // If the game was already running when a popup replaced it, that screen is shown again;
        // otherwise the game is started now.
        if (this.gameStarted && this.previousDisplayable != null) {
            this.display.setCurrent(this.previousDisplayable);
        } else {
            this.gameListener.onGS();
        }
        System.out.println("charge success: " + confirmationCode);
        // State -1 matches no branch in paint, so the images can be dropped without a null check
        // failing there.
        this.screenState = -1;
        this.finished = true;
        clearImages();
        System.gc();
    }

    @Override // chg.GameEventListener
    public final void onChargeFailed(int processStage, int currentIndex, String errorMessage) {
        // show failure canvas with optional custom text
        this.screenState = 3;
        // Only state 1 draws this image, and nothing returns to state 1 after a failure.
        this.hintImage = null;
        System.gc();
        // A null message keeps the previous text, which a retry clears to empty.
        if (errorMessage != null) {
            this.errorText = errorMessage;
        }
        this.display.setCurrent(this);
        new StringBuffer().append(errorMessage).append("|").append(processStage).append("|").append(currentIndex).toString();
    }

    private String readStoredCode() throws RecordStoreException, UnsupportedEncodingException {
        String code = null;
        // Mode 0 is AUTHMODE_PRIVATE; opening with create set to true makes an empty store on
        // first launch, which returns null below.
        RecordStore store = RecordStore.openRecordStore(this.storeName, true, 0, true);
        if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return null;
        }
        RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
        // Every record is read, so the last non-null one in enumeration order wins.
        while (enumeration.hasNextElement()) {
            byte[] data = enumeration.nextRecord();
            if (data != null) {
                code = new String(data, this.encoding);
            }
        }
        store.closeRecordStore();
        return code;
    }

    private static String[] loadConfigLines(String resourcePath) throws IOException {
        // A missing resource leaves the stream null, so the first read throws and the
        // constructor's catch absorbs it.
        InputStream resourceStream = "".getClass().getResourceAsStream(resourcePath);
        DataInputStream dataStream = new DataInputStream(resourceStream);
        int lineCount = dataStream.readInt();
        String[] lines = new String[lineCount];
        for (int i = 0; i < lines.length; i++) {
            String decodedLine = dataStream.readUTF();
            lines[i] = ConfigDecoder.decode(decodedLine);
            // Keeps the text after the first '=', trimmed: "key = value" becomes "value". A line
            // without '=' has indexOf -1, so the whole line is kept.
            lines[i] = lines[i].substring(lines[i].indexOf("=") + 1).trim();
        }
        return lines;
    }

    protected final void pointerReleased(int x, int y) {
        // Only taps in the bottom 60 pixel strip count: the left 60 pixels act as the left soft
        // key, the right 60 as the right one, and the middle does nothing.
        if (y > this.screenHeight - 60) {
            if (x < 60) {
                keyPressed(leftSoftKey);
            } else if (x > this.screenWidth - 60) {
                keyPressed(rightSoftKey);
            }
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        // Fills the larger of the fixed and real sizes so a bigger screen has no stale area left;
        // anchor 20 is TOP|LEFT.
        int width = Math.max(this.screenWidth, getWidth());
        int height = Math.max(this.screenHeight, getHeight());
        graphics.fillRect(0, 0, width, height);
        if (this.bgImage != null) {
            graphics.drawImage(this.bgImage, 0, 0, 20);
        }
        if (this.screenState == 0) {
            if (this.verified) {
                // The title is centred two text lines above the bottom edge; an unverified state 0
                // draws only the background.
                drawOutlinedText(graphics, this.titleText, (this.screenWidth - this.font.stringWidth(this.titleText)) / 2, this.screenHeight - (this.fontHeight << 1), 16777215, 0);
                return;
            }
            return;
        }
        if (this.screenState == 1) {
            drawOutlinedText(graphics, "确定", 2, this.screenHeight - this.fontHeight, 16777215, 0);
            String rightKey = "退出";
            drawOutlinedText(graphics, rightKey, (this.screenWidth - this.font.stringWidth(rightKey)) - 2, this.screenHeight - this.fontHeight, 16777215, 0);
            // Draws the prompt image centred just above the soft key labels.
            int offsetY = this.screenHeight - this.hintImage.getHeight() - this.fontHeight;
            graphics.drawImage(this.hintImage, (this.screenWidth - this.hintImage.getWidth()) / 2, offsetY, 20);
            return;
        }
        if (this.screenState == 2) {
            graphics.setColor(16777215);
            if (this.stackImage != null) {
                int barY = this.screenHeight - this.stackImage.getHeight() - this.fontHeight;
                int barX = (this.screenWidth - this.stackImage.getWidth()) / 2;
                graphics.drawImage(this.stackImage, barX, barY, 20);
                int innerX = this.barX;
                int innerY = barY + 2;
                int innerHeight = this.stackImage.getHeight() - 4;
                graphics.setColor(16711680);
                // The clip is the frame inset by 2 pixels, so the block shows only inside it and
                // appears to slide in and out at the edges.
                graphics.setClip(barX + 2, innerY, this.stackImage.getWidth() - 4, innerHeight);
                graphics.fillRect(innerX, innerY, this.barWidth, innerHeight);
                int charY = (barY - this.charImage.getHeight()) - 5;
                int charX = (this.screenWidth - this.charImage.getWidth()) / 2;
                // The full clip is restored before the character image is drawn 5 pixels above the
                // frame.
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.charImage, charX, charY, 20);
                return;
            }
            return;
        }
        if (this.screenState == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            String errorTitle = "计费失败";
            int startY = (this.screenHeight - this.fontHeight) / 2;
            drawOutlinedText(graphics, errorTitle, (this.screenWidth - this.font.stringWidth(errorTitle)) / 2, startY, 16777215, 0);
            int y = startY + this.fontHeight;
            // Splits the error into 10 character lines: a 23 character message gives lines of 10,
            // 10 and 3.
            for (int index = 0; index < this.errorText.length(); index += 10) {
                int lineLength = Math.min(10, this.errorText.length() - index);
                String segment = this.errorText.substring(index, index + lineLength);
                drawOutlinedText(graphics, segment, (this.screenWidth - this.font.stringWidth(segment)) / 2, y, 16777215, 0);
                y += this.fontHeight;
            }
            drawOutlinedText(graphics, "重试", 2, this.screenHeight - this.fontHeight, 16777215, 0);
            String exitText = "退出";
            drawOutlinedText(graphics, exitText, (this.screenWidth - this.font.stringWidth(exitText)) - 2, this.screenHeight - this.fontHeight, 16777215, 0);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        while (!this.finished) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.screenState == 2 && this.stackImage != null) {
                // advance the progress bar, wrapping back at the end
                if (this.barX < this.screenWidth - ((this.screenWidth - this.stackImage.getWidth()) / 2) - 2) {
                    this.barX += 2;
                } else {
                    updateBarOffset();
                }
            }
            // A verified start paints one frame, waits three seconds, ends the loop, frees the
            // images and starts the game.
            if (this.verified) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                this.screenState = -1;
                this.finished = true;
                clearImages();
                System.gc();
                this.gameListener.onGS();
            }
        }
    }

    protected final void keyPressed(int key) {
        // Key code 53 is Canvas.KEY_NUM5, so the 5 key confirms like the left soft key and select.
        if (key == leftSoftKey || key == selectKey || key == 53) {
            if (this.screenState == 1) {
                // start charging from prompt
                startCharge();
                this.screenState = 2;
                updateBarOffset();
                return;
            }
            if (this.screenState == 3) {
                // retry flow
                this.errorText = "";
                this.screenState = 2;
                updateBarOffset();
                // Retry reuses the code that ChargeInfoTask stored when there is one; otherwise it
                // charges again from the start.
                if (this.pendingCode >= 0) {
                    new Thread(new ChargeSubmitTask(this)).start();
                } else {
                    startCharge();
                }
                return;
            }
            return;
        }
        if (key == rightSoftKey) {
            // Exit works only on the prompt and failure screens; the title and progress states
            // ignore it.
            if (this.screenState == 1 || this.screenState == 3) {
                this.gameListener.onEx();
            }
        }
    }

    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int rgb) {
        // The text is drawn four times in black at 1 pixel offsets to form an outline, then once
        // in white on top.
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    private void clearImages() {
        this.stackImage = null;
        this.bgImage = null;
        this.charImage = null;
        this.hintImage = null;
    }

    private void updateBarOffset() {
        // Starts the block one block width left of the frame's inner edge (70 + 2 - 20 = 52 in the
        // example), so the clip hides it at first.
        this.barX = ((this.screenWidth - this.stackImage.getWidth()) / 2) + 2 - this.barWidth;
    }

    @Override // game.ui.KeyActionListener
    public final void onKeyAction(int key) {
        // A confirm key on the popup brings this canvas back in progress state and fetches a code
        // on a separate thread; other keys leave the popup up.
        if (key == leftSoftKey || key == selectKey || key == 53) {
            this.screenState = 2;
            this.display.setCurrent(this);
            setFullScreenMode(true);
            updateBarOffset();
            new Thread(new ChargeInfoTask(this)).start();
        }
    }

    @Override // chg.GameEventListener
    public final void onCommand(String command) {
        // Marks the game as started so later popups remember the game screen and a success returns
        // to it.
        if (command.equals("gamestart")) {
            System.out.println("on command start game");
            this.gameListener.onGS();
            this.gameStarted = true;
        }
    }

    @Override // chg.GameEventListener
    public final void onView(ViewEvent event) {
        // Only the first message is shown; an empty array changes nothing.
        if (event.getMessages().length > 0) {
            System.out.println("on view    " + event.getMessages()[0]);
            MessageCanvas popup = new MessageCanvas(event.getMessages()[0], this);
            if (this.gameStarted) {
                // The screen is saved only once the game has started, for onChargeSuccess to
                // restore.
                this.previousDisplayable = this.display.getCurrent();
            }
            this.display.setCurrent(popup);
        }
    }

    static int getPendingCode(LoadingCanvas canvas) {
        return canvas.pendingCode;
    }

    /**
     * Returns the value it stored.
     */
    static int setPendingCode(LoadingCanvas canvas, int code) {
        canvas.pendingCode = code;
        return code;
    }
}
