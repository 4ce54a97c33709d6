package game;

import game.main.Mid;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements MenuFonts {

    public static byte screenId = 0;
    public byte prevScreenId;
    public static byte subScreenId = 0;
    
    public static int keyFlags = 0;
    static final int KEY_UP = 0x1;
    static final int KEY_DOWN = 0x2;
    static final int KEY_RIGHT = 0x4;
    public static final int KEY_FIRE = 0x8;
    static final int KEY_0 = 0x10;
    static final int KEY_1 = 0x20;
    static final int KEY_2 = 0x40;
    static final int KEY_3 = 0x80;
    static final int KEY_4 = 0x100;
    static final int KEY_5 = 0x200;
    static final int KEY_6 = 0x400;
    static final int KEY_7 = 0x800;
    static final int KEY_8 = 0x1000;
    static final int KEY_9 = 0x2000;
    static final int KEY_SOFT_RIGHT = 0x4000;
    static final int KEY_SOFT_LEFT = 0x8000;
    static final int KEY_STAR = 0x10000;
    static final int KEY_POUND = 0x20000;
    static final int KEY_LEFT = 0x80000;

    public static short[][] menuItemIds = new short[][] {
        {4, 3, 1, 6, 7, 5},
        {17, 18},
        {17, 18},
        {20, 21, 22},
        {9, 10},
        {9, 10},
        {9, 10},
        {9, 10},
        {9, 10},
        {9, 10}
    };

    public int selectedIndex;

    private Image logoImage;
    public Animation loadingSprite;
    public Animation2 loadingAnim;
    public SoundPlayer music = new SoundPlayer();
    public static MultiTapInput keyInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

    public static int menuMusicId = 0;
    public static int gameMusicId = 1;
    public GameScreen gameManager;
    public boolean suspended = false;
    public boolean skipRequested;
    public static byte softKeyFlags = 0;
    public short[] menuItems;
    private byte[] saveBuffer = new byte[100];
    private static int saveDepth = -1;
    public boolean largeLayout = true;
    public long elapsedMs;
    public Graphics drawGraphics;
    public String[] textLines;
    public boolean autoRepaint = true;
    public Image ifSureImage;
    public Image soundOnImage;
    public Image soundOffImage;
    public Animation2 playerAnim;
    public Animation2 hudAnim;
    public Animation2 titleAnim;
    public Animation2 transitionAnim;
    public int animIndex;
    public int lastAnimResult;
    public boolean animLoop;
    public int posX;
    public int posY;
    public int offsetY;
    public int velocity;
    public int stage;
    public SineSegment scrollPanel;
    public Image menuBackground;
    public Animation2 helpAnim;
    public Animation2 confirmAnim;
    public int randomX;
    public int randomY;
    public Image[] menuImages;
    public int visibleItemCount = largeLayout ? 6 : 4;
    public int scrollOffset;
    public int cursorIndex;
    public int itemCount;
    public int frameCounter;

    public int arrowOffset;

    private int repeatState;
    private int heldKey = -1;
    private long keyPressTime;
    private int savedSeed = -1;
    public static long gameTime = 0L;
    public long startTime;
    public int introTicks = 0;
    public boolean noSaveData;
    public boolean pendingMenuReturn;
    public int savedCursor;
    public boolean exitConfirmShown;
    public boolean exitConfirmYes;
    public int cheatIndex = 0;
    public boolean cheatMode = false;
    public int idleTicks;
    public char[] cheatCode = {'*', '#', '*', '#', '0', '0', '0'};
    public static boolean running = false;
    public static long totalTime = 0L;
    public static long lastFrameTime = 0L;
    public static int lagAccumulator = 0;
    public static int frameCount;
    public long frameStart;

    static final int MAX_FRAMES = 10000;
    public long frameDuration;
    public boolean trapPending = false;
    public Image help1Image;
    public Image help2Image;
    public Image help3Image;
    public Image pauseTitleImage;
    public Image failTextImage;
    public Image winTextImage;
    public int winFrame = 0;
    public Image scoreNumImage;
    public Image score1Image;
    public Image score2Image;
    public Image score3Image;
    public Image secondImage;
    public Image slashImage;
    public Image bigMapImage;
    public Image mapArrowImage;
    public Image starOnImage;
    public Image starOffImage;
    public int mapArrowTick;
    public int[] largeMapPositions = new int[]{50,280, 70,280, 90,280, 110,280, 165,180, 185,180, 205,180, 225,180, 55,90, 75,90, 95,90, 115,90};
    public int[] smallMapPositions = new int[]{37,205, 52,205, 67,205, 82,205, 121,132, 136,132, 151,132, 166,132, 40,66, 55,66, 70,66, 85,66};
    public boolean soundMenuOpen;
    public int[] pauseMenuActions = new int[]{0, 1, 2, 3};
    public int pendingCursor;
    public Image[] pauseImages;
    public int storyIndex;
    public Image storyImage;
    public boolean gameCleared;
    public int storyPage;
    private int storyScrollX;

    public GameCanvas() {
        largeLayout = true;
        if (gameManager == null) {
            gameManager = new GameScreen(this);
        }
        setFullScreen(true);

        loadingSprite = gameManager.getAnimByName("load");
        loadingAnim = new Animation2(loadingSprite);
        enterScreen((byte) 0);
        subScreenId = 0;
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    private void repaintIfSuspended() {
        if (suspended) {
            computeFrameDelta();
            repaint();
            serviceRepaints();
        }
    }

    public static Animation loadSprite(String name) {
        ResourceLoader res = ResourceLoader.instance();
        byte[] data = res.readBytes(name + ".ajo");
        Animation sprite = null;
        try {
            if (data != null) {
                sprite = new Animation(data, 0, 0, false);
                Mid.log("ajo " + name + ":created");
            } else {
                data = ResourceLoader.instance().readBytes(name + ".zif");
                if (data != null) {
                    sprite = new Animation(data, 0, -1, true);
                    Mid.log(name + ":err");
                } else {
                    Mid.log(" !!!!!!!!!!!!!!  " + name + ":err");
                    sprite = null;
                }
            }
        } catch (Exception ex) {
            Mid.log(" !!!!!!!!!!!!!!  " + name + ":创建ajo出错    " + ex.toString());
            sprite = null;
        }
        return sprite;
    }
    private void loadLogo() {
        ResourceLoader res = ResourceLoader.instance();
        logoImage = res.loadImage("logo.png");
    }

    private void unloadLogo() {
        logoImage = null;
    }

    public final void paint(Graphics g) {
        elapsedMs = System.currentTimeMillis() - frameStart;
        g.setFont(font);

        this.drawGraphics = g;
        drawGraphics.setClip(0, 0, 240, 320);
        if (!running) {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
        } else if (this.suspended) {
            drawLoading(drawGraphics);
        } else {
            switch (screenId) {
                case 0:
                    drawLogo(drawGraphics);
                    break;

                case 2:
                    drawMenuScreen(drawGraphics);
                    break;

                case 3:
                    try {
                        gameManager.render(drawGraphics);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("！！！！！！！！gameScreen 绘制出异\ufffd? ");
                    }
                    break;

                case 9:
                    drawScoreScreen(g);
                    break;

                case 10:
                    drawWinScreen(g);
                    break;

                case 12:
                    drawLevelMap(g);
                    break;

                case 14:
                    drawStory(g);
                    break;

                case 18:
                    drawPauseMenu(g);
                    break;

                case 19:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                    gameManager.panel.drawText(g, textLines, largeLayout ? 25 : 15, largeLayout ? 50 : 25, largeLayout ? 190 : 210, largeLayout ? 220 : 270, 20, 0, -1, 1);
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.drawString("按任意键跳过 ", 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
            }
            if(cheatMode){
                g.setColor(0xffffff);
                g.drawString("作弊模式 ", 120, 0, Graphics.TOP | Graphics.HCENTER);
                frameDuration = System.currentTimeMillis() - frameStart;
                g.setClip(0, 0, 240, 320);
                g.setColor(0xff);
                g.drawString(elapsedMs+","+frameDuration, 120, 210, Graphics.TOP | Graphics.LEFT);
            }

            if (this.skipRequested && PagedText.drawPage(g, 0)) {
                this.skipRequested = false;
                clearAllKeyFlags();
                this.gameManager.elapsed = System.currentTimeMillis();
            }
        }
    }

    private void drawLogo(Graphics g) {
        try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            if (logoImage != null) {
                g.drawImage(logoImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            }
        } catch (Exception e){

        }
    }

    private void drawMenuScreen(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (soundMenuOpen || trapPending) {
                gameManager.renderAll(g);
            } else if (menuBackground != null && subScreenId != 9) {
                long t = GameScreen.now();
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                transitionAnim.draw(g, 3, t, posX, posY, false);
                playerAnim.draw(g, 6, t, 120, offsetY, false);
                titleAnim.draw(g, 7, t, 120, largeLayout ? 277 : 184, false);
                if (confirmAnim.draw(g, 4, t, randomX, randomY, false) < 0) {
                    randomX = Dice.randomInt(180) + 30;
                    randomY = Dice.randomInt(106) + 106;
                    confirmAnim.reset();
                }
            }

            switch (subScreenId) {
                case 0:
                    drawMainMenu(g);
                    break;

                case 1:
                    if (soundMenuOpen) {
                        drawSoundMenu(g);
                    } else {
                        drawContinueScreen(g);
                    }
                    break;

                case 2:
                    drawSoundMenu(g);
                    break;

                case 3:
                    drawPause(g);
                    break;

                case 4:
                    drawAbout(g);
                    break;

                case 6:
                    drawHelp1(g);
                    break;

                case 7:
                    drawHelp2(g);
                    break;

                case 8:
                    drawHelp3(g);
                    break;

                case 9:
                    drawIntroAnim(g);
                    break;
            }
            drawSoftKeys(g, softKeyFlags);

            if (this.exitConfirmShown) {
                g.setClip(0, 0, 240, 320);
                ifSureImage = ResourceLoader.instance().loadImage("ifSure.png");
                
                gameManager.panel.drawFrame(g, 120, 106 , 135,  85, 0);
                g.setColor(255,204,102);
                g.fillRoundRect(120+(exitConfirmYes?-30:5), 157, 24, 16, 0, 0);
                g.drawImage(ifSureImage, 120, 126, Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception e) {
            System.out.println("!!!!!!!!!!!!!!!!!!!!菜单绘制异常");
            e.printStackTrace();
        }
    }

    private void drawSoundMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        final int frameY0 = largeLayout ? 106 : 80;
        final int frameX0 = largeLayout ? 60 : 64;
        gameManager.panel.drawFrame(g, 120, frameY0, 240 - frameX0 * 2, 80, 1);
        g.setColor(0xffcc66);
        g.fillRect(frameX0 + 10, frameY0 + 18 + selectedIndex * 24, 100, 18);
        g.setClip(0, 0, 240, 320);
        g.drawImage(soundOnImage, 120, frameY0 + 21, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(soundOffImage, 120, frameY0 + 45, Graphics.TOP | Graphics.HCENTER);
    }

    private void loadSoundIcons() {
        soundOnImage = ResourceLoader.instance().loadImage("soundOn.png");
        soundOffImage = ResourceLoader.instance().loadImage("soundOff.png");
    }

    private void unloadSoundIcons() {
        this.soundOnImage = null;
        this.soundOffImage = null;
    }

    private void drawIntroAnim(Graphics g) {
        g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        long t = GameScreen.now();
        int yOffset = 0;
        if (this.stage == 3) {
            if (this.largeLayout) {
                scrollPanel = new SineSegment(340, 160, 48, 282);
            } else {
                scrollPanel = new SineSegment(308, 110, 33, 200);
            }
            scrollPanel.advanceBy(50);
            stage = 4;
        } else if (stage == 4) {
            scrollPanel.advanceBy(15);
            int[] curPos = scrollPanel.currentPoint();
            posX = curPos[0];
            posY = curPos[1];
            if (!scrollPanel.isActive()) {
                stage = 5;
            }
        } else if (stage == 5) {
            yOffset = -5;
            stage = 6;
        } else if (stage == 6) {
            animIndex = 1;
            animLoop = false;
            transitionAnim.reset();
            stage = 7;

        }
        if (stage != 7 && stage != 8) {
            transitionAnim.draw(g, animIndex, t, posX, posY, animLoop);
        }

        if (stage == 0) {
            if (offsetY < 220) {
                velocity += 5;
                offsetY += velocity;
                if (offsetY > 220) {
                    offsetY = 220;
                }
            } else if (offsetY == 220) {
                offsetY -= 10;
                stage = 1;
            }
        } else if (stage == 1) {
            offsetY += 10;
            stage = 2;
        }
        playerAnim.draw(g, 6, t, 120, offsetY + yOffset, false);
        final int titleOffsetY = largeLayout ? 277 : 184;
        if (stage == 2 && hudAnim != null && hudAnim.draw(g, 0, t, 120, titleOffsetY, false) < 0) {
            titleAnim = hudAnim;
            stage = 3;
        }
        if (titleAnim != null) {
            titleAnim.draw(g, 0, t, 120, titleOffsetY, false);
        }

        if (stage == 7) {
            lastAnimResult = transitionAnim.draw(g, animIndex, t, posX, posY, animLoop);
            if (lastAnimResult < 0) {
                stage = 8;

            }
        } else if (stage >= 8) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            lastAnimResult = transitionAnim.draw(g, animIndex, t, posX, posY, animLoop);
            stage++;
            if (stage >= 10) {
                animIndex = 3;
                transitionAnim.reset();
                changeMode((byte) 0, (byte) 0);
            }
        }
        g.drawString("按任意键跳过 ", 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void initIntro() {
        if (menuBackground == null) {
            menuBackground = ResourceLoader.instance().loadImage("menuBG.png");
        }
        playerAnim = new Animation2(gameManager.getAnimByName("eng"));
        hudAnim = new Animation2(gameManager.getAnimByName("eng"));
        transitionAnim = new Animation2(gameManager.getAnimByName("eng"));
        offsetY = -30;
        velocity = 10;

        posX = posY = -100;
        animIndex = 2;
        animLoop = true;
        stage = 0;

    }

    private void drawMainMenu(Graphics g) {
        final int menuY = largeLayout ? 296 : 203;
        long t = GameScreen.now();
        helpAnim.draw(g, 5, t, 120, menuY, true);
        g.drawImage(menuImages[selectedIndex], 120, menuY, Graphics.VCENTER | Graphics.HCENTER);
        if (++frameCounter % 2 == 0) {
            ++arrowOffset;
            if (arrowOffset >= 4) {
                arrowOffset = 0;
            }
        }
    }

    private void loadMainMenu() {
        if (menuBackground == null) {
            menuBackground = ResourceLoader.instance().loadImage("menuBG.png");
        }
        if (helpAnim == null) {
            helpAnim = new Animation2(gameManager.getAnimByName("eng"));
        }
        if(confirmAnim == null) {
        	confirmAnim = new Animation2(gameManager.getAnimByName("eng"));
        }
        randomX = Dice.randomInt(180) + 30;
        randomY = Dice.randomInt(106) + 106;
        if (playerAnim == null) {
        	playerAnim = new Animation2(gameManager.getAnimByName("eng"));
        }
        if (titleAnim == null) {
        	titleAnim = new Animation2(gameManager.getAnimByName("eng"));
        }
        if (transitionAnim == null) {
        	transitionAnim = new Animation2(gameManager.getAnimByName("eng"));
        }
        menuImages = new Image[menuItemIds[subScreenId].length];
        int i = 0;
        menuImages[i++] = ResourceLoader.instance().loadImage("new.png");
        if(!noSaveData) {
        	menuImages[i++] = ResourceLoader.instance().loadImage("continue.png");
        }
        menuImages[i++] = ResourceLoader.instance().loadImage("option.png");
        menuImages[i++] = ResourceLoader.instance().loadImage("help.png");
        menuImages[i++] = ResourceLoader.instance().loadImage("about.png");
        menuImages[i++] = ResourceLoader.instance().loadImage("exit.png");
    }

    private void unloadMainMenu() {
        this.menuImages = null;
        this.menuBackground = null;
        this.helpAnim = null;
        this.confirmAnim = null;
        this.playerAnim = null;
        this.titleAnim = null;
        this.hudAnim = null;
        this.transitionAnim = null;
    }

    private void drawSoftKeys(Graphics g, int i) {
        g.setClip(0, 0, 240, 320);
        if ((i & 4) == 4) {
            PagedText.drawText(g, 2039583, 16576200,
                    screenId == 16 ?
                        "跳过 ":
                        "返回 ",
                        240, 320,
                    40,
                    softKeyFont);
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        final int x = largeLayout ? 180 : 150;
        loadingAnim.draw(g, 0, System.currentTimeMillis(), x, 160, true);
    }

    private void handleRepeatKey() {
        if (heldKey == -1) {
            return;
        }
        if (repeatState == 1
                || (repeatState == 0
                && gameTime - keyPressTime > 400L)) {
            moveSelection(heldKey);
        }
    }

    private void moveSelection(int i) {
        if (screenId != 16 && screenId != 18) {
            if (i == 1) {
                if (--selectedIndex >= 0) {
                    return;
                }
                selectedIndex = menuItems.length - 1;
            } else {
                if (++selectedIndex != menuItems.length) {
                    return;
                }
                selectedIndex = 0;
            }
        } else {
            movePage(i);
        }
    }

    private void movePage(int i) {
        if (i == 1) {
            if (--cursorIndex >= 0) {
                return;
            }
            cursorIndex = 0;
            if (scrollOffset > 0) {
                --scrollOffset;
            } else {
                cursorIndex = Math.min(visibleItemCount - 1, itemCount - 1);
                scrollOffset = Math.max(0, itemCount - visibleItemCount);
            }
        } else {
            if (++cursorIndex <= Math.min(visibleItemCount - 1, itemCount - 1)) {
                return;
            }
            cursorIndex = Math.min(visibleItemCount - 1, itemCount - 1);
            if (scrollOffset + cursorIndex < itemCount - 1) {
                ++scrollOffset;
            } else {
                scrollOffset = 0;
                cursorIndex = 0;
            }
        }
    }

    private void updateLogic() {
        gameTime += 80L;
        processInput();
        switch (screenId) {
            case 0:
                updateIntro();
                break;

            case 1:
                break;

            case 2:
                handleRepeatKey();
                break;

            case 3:
                if (gameManager != null) {
                    gameManager.update();
                }
                break;

            case 11:
                gameManager.startLevel(GameScreen.stage);
                suspended = false;
                switchScreen((byte) 3, (byte) -1);
                break;
        }
    }

    private void updateIntro() {

        ++introTicks;

        if (introTicks == 1) {
            loadLogo();
        } else if (introTicks > 15) {
            unloadLogo();
            SoundPlayer.play("menu.mid", menuMusicId);
            SoundPlayer.play("inGame.mid", gameMusicId);
            noSaveData = !Mid.hasRecord("DanDanTang");
            if (!noSaveData) {
                gameManager.loadGame("DanDanTang");
            }
            pendingMenuReturn = true;
            enterScreen((byte) 2);
            changeMode((byte) 2, (byte) 0x30);
            clearAllKeyFlags();
        }
    }

    public final void switchScreen(byte newScreenId, byte softKeyFlags) {

        if (newScreenId == 0) {
            music.current = menuMusicId;
        }
        playMusic(newScreenId == 3 ? gameMusicId : menuMusicId, -1);

        switch (screenId) {
            case 9:
                unloadScoreImages();
                gameManager.releaseLevel();
                break;

            case 10:
                unloadResultText();
                break;

            case 12:
                unloadLevelMap();
                break;

            case 14:
                storyImage = null;
                break;

            case 18:
                this.pendingCursor = this.scrollOffset + this.cursorIndex;
                unloadPauseImages();
                break;
        }

        this.prevScreenId = screenId;
        screenId = newScreenId;

        switch (newScreenId) {

            case 0:
                introTicks = 0;
                break;

            case 9:
                loadScoreImages();
                break;

            case 10:
                winFrame = 0;
                break;

            case 11:
                menuBackground = null;
                this.suspended = true;
                pendingCursor = 0;
                unloadMainMenu();
                break;

            case 14:
                if (this.gameCleared) {
                    this.showStory(4);
                } else {
                    this.showStory(0);
                }
                break;

            case 18:
                if (this.prevScreenId == 3) {
                    this.startTime = System.currentTimeMillis();
                }
                this.scrollOffset = 0;
                this.cursorIndex = this.pendingCursor;
                this.itemCount = GameText.menuMain.length;
                this.loadPauseImages();
                break;

            case 19:
                this.textLines = PagedText.wrap("本游戏很黄很暴力，未满十八岁的玩家请立即关闭游戏！", 240 - (this.largeLayout ? 50 : 30), '&', font);
                this.gameManager.panel.setText(this.textLines, 240 - (this.largeLayout ? 50 : 30), 320 - (this.largeLayout ? 100 : 50), 5, font, 0);
                break;
        }
        if(softKeyFlags != -1)
          GameCanvas.softKeyFlags = softKeyFlags;
        
    }

    public final void enterScreen(byte screenId) {
        switchScreen(screenId, (byte) 0);
    }

    private void changeMode(byte newSubScreenId, byte softKeyFlags) {
        if (subScreenId == 0) {
            saveDepth = -1;
        }

        if (newSubScreenId != subScreenId
                && newSubScreenId != 9
                && (softKeyFlags & 4) == 4) {
            pushState();
        }
        leaveMode();
        subScreenId = newSubScreenId;
        GameCanvas.softKeyFlags = softKeyFlags;
        loadLevelData();
        initMode();
    }

    private void initMode() {
        int titleY;
        String text;
        switch (subScreenId) {
            case 0:
                scrollOffset = 0;
                cursorIndex = 0;
                itemCount = menuItemIds[subScreenId].length;
                loadMainMenu();
                selectedIndex = savedCursor;
                break;

            case 4:
                titleY = 320 - font.getHeight() * 5;
                text = "游戏名称：哈比猫蛋蛋堂&版本: 1.0.0";
                textLines = PagedText.wrap(text, 200, '&', font);
                gameManager.panel.setText(textLines, 200, titleY, 5, font, 0);
                break;

            case 6:
                titleY = 320 - font.getHeight() * 5;
                text = "游戏中利用炸弹消灭敌人和炸毁障碍。估计好炸弹的爆炸时间和敌人行动的时间差，就能消灭敌人。在可炸毁的障碍中会出现道具和任务水晶，收集齐要求的水晶数就会出现过关的提示，走到传送门处就可过关。";
                textLines = PagedText.wrap(text, 200, '&', font);
                gameManager.panel.setText(textLines, 200, titleY, 5, font, 0);
                break;

            case 7:
                titleY = 320 - font.getHeight() * 5;
                text = "行走方向键:上下左右或者数字键2468。&放雷：按确定键、5键放置炸弹。放置定时炸弹后，按“0”键引爆。&右软键：返回/暂停打开游戏菜单/跳过剧情。&左软键：确定。";
                textLines = PagedText.wrap(text, 200, '&', font);
                gameManager.panel.setText(textLines, 200, titleY, 5, font, 0);
                break;

            case 8:
                titleY = 320 - font.getHeight() * 5;
                text = "汉堡：可以增加放置的炸弹数。&沙丁鱼：增加哈比的一条生命。&可乐：增加炸弹的威力。&薯条：使炸弹的威力达到最大值。&香蕉皮：提高哈比的移动速度。&甜筒：加分100。&拳套：使哈比能够打飞炸弹。&时钟：本关时间延长20秒。&属性归零：哈比所有技能恢复到最初状态。&反向道具：使方向倒置一段时间。&问号：随机变成其他道具。&便便：一段时间内降低哈比的移动速度。&威力炸弹：炸弹可以穿透多个障碍。&定时炸弹：可以遥控炸弹爆炸。&坐骑：抵消一次伤害，并且可以踢走炸弹。&翅膀：抵消一次伤害，使哈比能够飞行。";
                textLines = PagedText.wrap(text, 200, '&', font);
                gameManager.panel.setText(textLines, 200, titleY, 5, font, 0);
                break;

            case 9:
                initIntro();
                break;

            case 1:
                loadSoundIcons();
                selectedIndex = Mid.soundOn ? 0 : 1;
                break;

            case 2:
                loadSoundIcons();
                break;
            case 3:
                loadHelpImages();
                break;
        }
    }

    private void leaveMode() {
        switch (subScreenId) {

            case 0:
                savedCursor = selectedIndex;
                selectedIndex = 0;
                break;

            case 1:

            case 2:
                unloadSoundIcons();
                break;

            case 3:
                unloadHelpImages();
                break;
        }
    }

    private void restoreState() {
        int i = saveDepth * 10;
        leaveMode();
        
        subScreenId = saveBuffer[i];
        loadLevelData();
        initMode();
        softKeyFlags = saveBuffer[ ++i];
        savedSeed = Dice.readInt(saveBuffer, ++i + 4);
        --saveDepth;
    }

    private void loadLevelData() {
        try {
            menuItems = menuItemIds[subScreenId];
            switch (subScreenId) {

                case 0:
                    // without a save the "continue" entry (index 1) is dropped
                    if (noSaveData) {
                        short[] items = new short[menuItems.length - 1];
                        for (int i = 0; i < items.length; ++i) {
                            items[i] = i == 0 ? menuItems[i] : menuItems[i + 1];
                        }
                        menuItems = items;
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void pushState() {
        if (saveDepth >= 9) {
            return;
        }

        ++saveDepth;
        int pos = saveDepth * 10;
        saveBuffer[pos] = subScreenId;
        saveBuffer[ ++pos] = softKeyFlags;
        Dice.writeInt(saveBuffer, ++pos + 4, savedSeed);
    }

    private void playMusic(int clipId, int loopCount) {
        music.play(clipId, loopCount);
    }

    private void releaseResources() {
        SoundPlayer.stopAll();
    }

    public final void keyPressed(int key) {
        if (suspended) {
            return;
        }

        keyInput.onKeyPress(key);
    }

    public final void keyReleased(int key) {
        keyInput.onKeyRelease(key);
    }

    private void processInput() {
        if (keyInput == null) {
            return;
        }

        if (skipRequested) {
            return;
        }

        ++idleTicks;
        if (idleTicks > 15) {
            idleTicks = 0;
            cheatIndex = 0;
        }
        while (keyInput.hasChars) {
            char ch = keyInput.readChar();
            switch (keyInput.mode) {
                case 0:
                    handleCheat(ch);
                    handleKeyPress(ch);
                    break;

                case 1:
                    handleCharInput(ch);
                    break;

                default:
                    continue;
            }
            keyInput.mode = -100;

        }
    }

    private void handleCharInput(char ch) {
        switch (screenId) {
            case 2:
                clearHeldKey();
                break;

            case 3:
                pressKeyFlag(ch);
                break;
        }
    }

    private void clearHeldKey() {
        heldKey = -1;
    }

    private static void pressKeyFlag(char ch) {
        int flag;
        switch (ch) {
            case '0':
                flag = KEY_0;
                break;
            case '1':
                flag = KEY_1;
                break;
            case '2':
                flag = KEY_2;
                break;
            case '3':
                flag = KEY_3;
                break;
            case '4':
                flag = KEY_4;
                break;
            case '5':
                flag = KEY_5;
                break;
            case '6':
                flag = KEY_6;
                break;
            case '7':
                flag = KEY_7;
                break;
            case '8':
                flag = KEY_8;
                break;
            case '9':
                flag = KEY_9;
                break;
            case '\0':
                flag = KEY_SOFT_LEFT;
                break;
            case '\u0001':
                flag = KEY_SOFT_RIGHT;
                break;
            case '\u0002':
                flag = KEY_FIRE;
                break;
            case '\u0003':
                flag = KEY_LEFT;
                break;
            case '\u0004':
                flag = KEY_RIGHT;
                break;
            case '\u0005':
                flag = KEY_UP;
                break;
            case '\u0006':
                flag = KEY_DOWN;
                break;
            case '*':
                flag = KEY_STAR;
                break;
            case '#':
                flag = KEY_POUND;
                break;
            default:
                return;
        }

        GameCanvas.clearKeyFlag(flag);
    }

    private void handleKeyPress(char ch) {

        switch (screenId) {

            case 0:
                break;

            case 1:
                screenId = 2;
                changeMode((byte) 0, (byte) 1);
                break;

            case 2:
                heldKey = -1;
                handleMenuKey(ch);
                break;

            case 3:
                setKeyFlag(ch);
                break;

            case 9:
                if (ch != '\u0002' && ch != '5') {
                    break;
                }
                if (GameScreen.player.levelWon) {
                    ++GameScreen.stage;
                    if(GameScreen.stage > gameManager.maxStage) {
                    	gameManager.maxStage = GameScreen.stage;
                    }
                    if (GameScreen.stage >= 12) {
                        gameManager.maxStage = 11;
                    	GameScreen.stage = 11;
                        this.gameCleared = true;
                    	this.switchScreen((byte) 14, (byte) -1);
                    } else {
                        switchScreen((byte) 12, (byte) -1);
                    }
                } else {
                    startNewGame();
                }
                break;

            case 10:
                break;

            case 7:

            case 8:
                if (ch == '\u0001') {
                    enterScreen((byte) 2);
                    changeMode((byte) 0, (byte) 1);
                }
                break;

            case 12:
            	handleStoryKey(ch);
                break;

            case 14:
                handleStoryInput(ch);
                break;

            case 18:
                handleMenuKey(ch);
                handlePauseSelect(ch);
                break;

            case 19:
                pendingMenuReturn = true;
                enterScreen((byte) 2);
                changeMode((byte) 2, (byte) 0x30);
                clearAllKeyFlags();
                break;
        }
    }

    private void handleStoryKey(char ch) {
    	if(cheatMode && ch == '#') {
    		if(gameManager.maxStage < 11) {
    			gameManager.maxStage ++;
    		}
    	}
      if (ch == 2 || ch == '\u0000' || ch == 53) {
        enterScreen((byte) 11);
        return;
      }

      else if (ch == 1) {
        enterScreen((byte) 2);
        changeMode((byte) 0, (byte) 1);
        return;
      }

      else if (ch == 54 || ch == 4) {
        if (GameScreen.stage < 11 && GameScreen.stage < gameManager.maxStage) {
          GameScreen.stage++;
        }
      }

      else if (ch == 52 || ch == 3) {
        if ((GameScreen.stage) > 0) {
          GameScreen.stage--;
        }
      }

      else if (ch == 50 || ch == 5) {
        if (GameScreen.stage < 4 && gameManager.maxStage >= 4) {
          GameScreen.stage = 4;
        }

        else if (GameScreen.stage < 8 && gameManager.maxStage >= 8) {
          GameScreen.stage = 8;
        }
      }

      else if (ch == 56 || ch == 6) {
        if (GameScreen.stage >= 8) {
          GameScreen.stage = 4;
        }

        else {
          GameScreen.stage = 0;
        }
      }
    }
    private void handleMenuKey(char ch) {
        if (9 == subScreenId) {
            animIndex = 2;
            transitionAnim.reset();
            offsetY = 220;
            if(largeLayout){
            	posX = 48;
                posY = 282;
            }else{
            	posX = 33;
            	posY = 200;
            }
            changeMode((byte) 0, (byte) 0);
        } else if (this.exitConfirmShown) {
        	if (ch == 53 || ch == 2) {
        		if(exitConfirmYes) {
        			this.repaint();
                    this.serviceRepaints();
        			gameManager.resetProgress();
                    Mid.deleteRecord("DanDanTang");
		            noSaveData = true;
		            leaveMode();
		            enterScreen((byte) 14);
        		}
        		this.exitConfirmShown = false;
        	}
        	else if (ch == 4 || ch == 52 || ch == 3 || ch == 54) {
        		this.exitConfirmYes = !this.exitConfirmYes;
        	}
        } else {
            if(subScreenId == 4 || 6 == subScreenId || 7 == subScreenId || 8 == subScreenId) {
            	if(ch == 5 || ch == 50 || ch == 3 || ch == 52) {
        			gameManager.panel.turnPageBack(true);
        			return;
            	}
            	else if(ch == 6 || ch == 56 || ch == 4 || ch == 54) {
	            	gameManager.panel.turnPage(true);
	            	return;
            	}
            }
        	switch (ch) {
                case '\u0000':
                case '\u0002':
                case '5':
                    if (screenId == 16) {
                    	return;
                    }
                    if (screenId == 18) {
                    	return;
                    }
                    if(!(subScreenId == 4 || 6 == subScreenId || 7 == subScreenId || 8 == subScreenId))
                     handleMenuAction(menuItems[selectedIndex]);
                    break;

                case '\u0001':
                    switch (screenId) {

                        case 2:
                        	if(subScreenId == 3 && trapPending) {
                        		trapPending = false;
                        		enterScreen((byte) 18);
                        		return;
                        	}
                        	if(subScreenId == 1 && soundMenuOpen) {
                        		soundMenuOpen = false;
                        		enterScreen((byte) 18);
                        		return;
                        	}
                            if (saveDepth >= 0) {
                            	restoreState();
                            }
                            break;
                    }
                    break;

                case '\u0003':
                case '4':
                    moveSelection(1);
                    break;

                case '\u0004':
                case '6':
                    moveSelection(0);
                    break;

                case '\u0005':
                case '2':
                    moveSelection(1);
                    break;

                case '\u0006':
                case '8':
                    moveSelection(0);
                    break;

            }
        }
    }

    private void handleMenuAction(int i) {
        switch (i) {

            case 1:
                changeMode((byte) 1, (byte) 0x4);
                break;

            case 2:
                changeMode((byte) 2, (byte) 0);
                break;

            case 3:
            	if(noSaveData) {
            		return;
            	}else {
	                gameManager.loadGame("DanDanTang");
	                leaveMode();
	                enterScreen((byte) 12);
	                break;
            	}
            case 4:
                if(!noSaveData){
                	exitConfirmShown = true;
                	exitConfirmYes = false;
                	break;
                }
                this.repaint();
                this.serviceRepaints();
                gameManager.resetProgress();
                noSaveData = true;
                leaveMode();
                enterScreen((byte) 14);
                break;
            case 5:
            	stopGame();
            	break;
            case 17:
            	Mid.soundOn = true;
            	playMusic(music.current, -1);
                if (soundMenuOpen) {
                	enterScreen((byte) 18);
                    soundMenuOpen = false;
                } else if(pendingMenuReturn) {
                	pendingMenuReturn = false;
                	changeMode((byte) 9, (byte) 0);
                } else {
                	changeMode((byte) 0, (byte) 0);
                }
                break;
                
            case 18:
            	releaseResources();
                Mid.soundOn = false;
                if (soundMenuOpen) {
                	enterScreen((byte) 18);
                    soundMenuOpen = false;
                }  else if(pendingMenuReturn) {
                	pendingMenuReturn = false;
                	changeMode((byte) 9, (byte) 0);
                } else {
                	changeMode((byte) 0, (byte) 0);
                }
                break;
            case 6:
                changeMode((byte) 3, (byte) 0x4);
                break;
            case 7:
                changeMode((byte) 4, (byte) 0x4);
                break;
            case 19:
                changeMode((byte) 5, (byte) 0x4);
                break;
            case 20:
                changeMode((byte) 6, (byte) 0x4);
                break;
            case 21:
                changeMode((byte) 7, (byte) 0x4);
                break;
            case 22:
                changeMode((byte) 8, (byte) 0x4);
                break;

        }
    }

    private void startNewGame() {
        gameManager.releaseLevel();
        screenId = 2;
        changeMode((byte) 0, (byte) 1);
    }

    private static void setKeyFlag(char ch) {
        int flag;
        switch (ch) {
            case '\0':
                flag = KEY_SOFT_LEFT;
                break;
            case '\u0001':
                flag = KEY_SOFT_RIGHT;
                break;
            case '\u0002':
                flag = KEY_FIRE;
                break;
            case '\u0003':
                flag = KEY_LEFT;
                break;
            case '\u0004':
                flag = KEY_RIGHT;
                break;
            case '\u0005':
                flag = KEY_UP;
                break;
            case '\u0006':
                flag = KEY_DOWN;
                break;
            case '#':
                flag = KEY_POUND;
                break;
            case '*':
                flag = KEY_STAR;
                break;
            case '0':
                flag = KEY_0;
                break;
            case '1':
                flag = KEY_1;
                break;
            case '2':
                flag = KEY_2;
                break;
            case '3':
                flag = KEY_3;
                break;
            case '4':
                flag = KEY_4;
                break;
            case '5':
                flag = KEY_5;
                break;
            case '6':
                flag = KEY_6;
                break;
            case '7':
                flag = KEY_7;
                break;
            case '8':
                flag = KEY_8;
                break;
            case '9':
                flag = KEY_9;
                break;
            default:
                return;
        }
        keyFlags |= flag;
    }

    public static boolean hasKeyFlag(int flag) {
        if ((keyFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    public static void clearKeyFlag(int i) {
        keyFlags &= ~i;
    }

    public static void clearAllKeyFlags() {
    	keyFlags = 0;
    }
    
    private void handleCheat(char ch)
    {
      if(!Mid.cheatsEnabled) return;
        if (ch == cheatCode[cheatIndex]) {
        	idleTicks = 0;
            if(++cheatIndex != cheatCode.length) return;
            cheatMode = !cheatMode;
        }
        cheatIndex = 0;
    }

    public final void runLoop() {

        keyInput.discard();
        lastFrameTime = System.currentTimeMillis();
        lagAccumulator = 0;
        running = true;

        while (running) {
            ++frameCount;
            if (frameCount > MAX_FRAMES) {
                frameCount = 0;
            }
            frameStart = System.currentTimeMillis();
            lagAccumulator += computeFrameDelta();
            if (autoRepaint) {
                if (!suspended) {
                    updateLogic();
                }
                repaint();
                serviceRepaints();
            }
            lagAccumulator -= 80;

            try {
                frameDuration = System.currentTimeMillis();
                if (frameDuration - frameStart < 3000 / 36) {
                    Thread.sleep(3000 / 36 - (frameDuration - frameStart));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keyInput.discard();

    }

    private static long computeFrameDelta() {
        long frameTime = System.currentTimeMillis();
        long delta = frameTime - lastFrameTime;
        lastFrameTime = frameTime;
        totalTime += delta;
        return delta < 160L ? delta : 160L;
    }

    public static void stopGame() {
        running = false;
    }

    public final void showNotify() {
        playMusic(music.current, -1);
    }

    public final void hideNotify() {
        Mid.log("hideNotify:");
        keyInput.discard();
        if (screenId == 3) {
            clearAllKeyFlags();
            gameManager.markFrame();
            enterScreen((byte) 18);
        }
        releaseResources();
    }

    public final void pointerPressed(int arg0, int arg1) {
    }

    public final void pointerReleased(int arg0, int arg1) {
    }

    public final void refresh() {
        repaintIfSuspended();
    }

    private void drawAbout(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int cellHeight = g.getFont().getHeight();
        final int h = 320 - cellHeight * 5;
        int y = cellHeight * 3;
        Image titleImage = null;
        gameManager.panel.drawFrame(g, 120, y - cellHeight * 2, 80, cellHeight * 3 / 2, 0);
        titleImage = ResourceLoader.instance().loadImage("aboutTitle.png");
        g.drawImage(titleImage, 120, y - cellHeight * 2 + 7, Graphics.TOP | Graphics.HCENTER);
        gameManager.panel.drawFrame(g, 120, y - (cellHeight / 2), 220, h + cellHeight * 3 / 2, 1);
        gameManager.panel.drawText(g, textLines, 20, y, 210, h, 20, 0, 0xffffff, 0);
        if (++frameCounter % 2 == 0) {
            ++arrowOffset;
            if (arrowOffset >= 4) {
                arrowOffset = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        PagedText.drawText(g, 0xffffff, 0, "<  ", 108 - arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, gameManager.panel.pageIndex + 1 + "/" + gameManager.panel.pageCount, 120, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, "  >", 132 + arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
    }

    private void drawHelp1(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int cellHeight = g.getFont().getHeight();
        final int h = 320 - cellHeight * 5;
        int y = cellHeight * 3;
        Image titleImage = null;
        gameManager.panel.drawFrame(g, 120, y - cellHeight * 2, 80, cellHeight * 3 / 2, 0);
        if (help1Image == null) {
            help1Image = ResourceLoader.instance().loadImage("help1.png");
        }
        titleImage = help1Image;
        g.drawImage(titleImage, 120, y - cellHeight * 2 + 7, Graphics.TOP | Graphics.HCENTER);
        gameManager.panel.drawFrame(g, 120, y - (cellHeight / 2), 220, h + cellHeight * 3 / 2, 1);
        gameManager.panel.drawText(g, textLines, 20, y, 210, h, 20, 0, 0xffffff, 0);
        if (++frameCounter % 2 == 0) {
            ++arrowOffset;
            if (arrowOffset >= 4) {
                arrowOffset = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        PagedText.drawText(g, 0xffffff, 0, "<  ", 108 - arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, gameManager.panel.pageIndex + 1 + "/" + gameManager.panel.pageCount, 120, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, "  >", 132 + arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
    }

    private void drawHelp2(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int cellHeight = g.getFont().getHeight();
        final int h = 320 - cellHeight * 5;
        int y = cellHeight * 3;
        Image titleImage = null;
        gameManager.panel.drawFrame(g, 120, y - cellHeight * 2, 80, cellHeight * 3 / 2, 0);
        if (help2Image == null) {
            help2Image = ResourceLoader.instance().loadImage("help2.png");
        }
        titleImage = help2Image;
        g.drawImage(titleImage, 120, y - cellHeight * 2 + 7, Graphics.TOP | Graphics.HCENTER);
        gameManager.panel.drawFrame(g, 120, y - (cellHeight / 2), 220, h + cellHeight * 3 / 2, 1);
        gameManager.panel.drawText(g, textLines, 20, y, 210, h, 20, 0, 0xffffff, 0);
        if (++frameCounter % 2 == 0) {
            ++arrowOffset;
            if (arrowOffset >= 4) {
                arrowOffset = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        PagedText.drawText(g, 0xffffff, 0, "<  ", 108 - arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, gameManager.panel.pageIndex + 1 + "/" + gameManager.panel.pageCount, 120, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, "  >", 132 + arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
    }

    private void drawHelp3(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int cellHeight = g.getFont().getHeight();
        final int h = 320 - cellHeight * 5;
        int y = cellHeight * 3;
        Image titleImage = null;
        gameManager.panel.drawFrame(g, 120, y - cellHeight * 2, 80, cellHeight * 3 / 2, 0);
        if (help3Image == null) {
            help3Image = ResourceLoader.instance().loadImage("help3.png");
        }
        titleImage = help3Image;
        g.drawImage(titleImage, 120, y - cellHeight * 2 + 7, Graphics.TOP | Graphics.HCENTER);
        gameManager.panel.drawFrame(g, 120, y - (cellHeight / 2), 220, h + cellHeight * 3 / 2, 1);
        gameManager.panel.drawText(g, textLines, 20, y, 210, h, 20, 0, 0xffffff, 0);
        if (++frameCounter % 2 == 0) {
            ++arrowOffset;
            if (arrowOffset >= 4) {
                arrowOffset = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        PagedText.drawText(g, 0xffffff, 0, "<  ", 108 - arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, gameManager.panel.pageIndex + 1 + "/" + gameManager.panel.pageCount, 120, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
        PagedText.drawText(g, 0xffffff, 0, "  >", 132 + arrowOffset, y + h - cellHeight / 5, Graphics.TOP | Graphics.HCENTER, g.getFont());
    }

    private void drawPause(Graphics g) {
        g.setClip(0, 0, 240, 320);
        final int y = largeLayout ? 106 : 80;
        final int x = largeLayout ? 60 : 53;
        final int w = largeLayout ? 120 : 136;
        gameManager.panel.drawFrame(g, 120, y - 24, 240 - x * 5 / 2, 25, 0);
        g.drawImage(pauseTitleImage, 120, y - 18, Graphics.TOP | Graphics.HCENTER);
        gameManager.panel.drawFrame(g, 120, y, 240 - x * 2, 100, 1);
        g.setColor(0xffcc66);
        g.setClip(0, 0, 240, 320);
        g.fillRect(120 - (w - 20) / 2, y + 16 + selectedIndex * 24, w - 20, 18);
        g.drawImage(help1Image, 120, y + 19, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(help2Image, 120, y + 19 + 24, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(help3Image, 120, y + 19 + 48, Graphics.TOP | Graphics.HCENTER);
    }

    private void unloadHelpImages() {
        help1Image = null;
        help2Image = null;
        help3Image = null;
    }

    private void loadHelpImages() {
        help1Image = ResourceLoader.instance().loadImage("help1.png");
        help2Image = ResourceLoader.instance().loadImage("help2.png");
        help3Image = ResourceLoader.instance().loadImage("help3.png");
        pauseTitleImage = ResourceLoader.instance().loadImage("pause3.png");
    }
    private void drawContinueScreen(Graphics g) {
    	drawSoundMenu(g);
    }
    private void drawWinScreen(Graphics g) {
        gameManager.renderAll(drawGraphics);
        loadResultText(GameScreen.player.levelWon);
        g.setClip(0, 0, 240, 320);
        if (++winFrame % 10 < 5) {
            g.drawImage(GameScreen.player.levelWon?winTextImage:failTextImage, 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
        if (winFrame > 18) {
        	this.switchScreen((byte) 9, (byte) -1);
        }
    }

    private void drawNumber(Image img, Graphics g, String str, int x, int y) {
        final int w = img.getWidth() / 10;
        final int h = img.getHeight();
        
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                g.setClip(i * w + x, y, w, h);
                g.drawImage(img, x + (i - (c - '0')) * w, y, 0);
            } else if(c == '/'){
            	g.setClip(0, 0, 240, 320);
            	g.drawImage(slashImage, x + i * w + 1, y + 1, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private void drawScoreScreen(Graphics g) {
        gameManager.renderAll(drawGraphics);
        g.setClip(0, 0, 240, 320);
        int h = font.getHeight();
        int y = largeLayout ? 106 : 80;
        int x = largeLayout ? 48 : 40;
        gameManager.panel.drawFrame(g, 120, y, 240 - x * 2, (h + 9) * 3, 1);
        y += 8;
        x += 8;
        if(GameScreen.stage == 3 || GameScreen.stage == 7 || GameScreen.stage == 11) {
        	y += h / 2;
        }
        g.drawImage(score1Image, x, y + 8, 20);
        drawNumber(scoreNumImage, g, (GameScreen.player.score) + "", x + 64, y + 9);
        g.drawImage(score2Image, x, y + 8 + h, 20);
        drawNumber(scoreNumImage, g, (GameScreen.player.timer / 12) + "", x + 64, y + 9 + h);
        g.drawImage(secondImage, x + 64 + ((GameScreen.player.timer / 12) + "").length() * 9 + 1, y + 8 + h, 20);
        if(GameScreen.stage != 3 && GameScreen.stage != 7 && GameScreen.stage != 11) {
	        g.drawImage(score3Image, x, y + 8 + h * 2, 20);
	        drawNumber(scoreNumImage, g, (GameScreen.player.taskCount) + "/" + GameScreen.stageCosts[GameScreen.stage], x + 64, y + 9 + h * 2);
        }
    }

    private void loadResultText(boolean winGame) {
    	if(winGame) {
            if (winTextImage == null) {
                winTextImage = ResourceLoader.instance().loadImage("winTxt.png");
            }
        }else {
	        if (failTextImage == null) {
	            failTextImage = ResourceLoader.instance().loadImage("failTxt.png");
	        }
        }
    }

    private void unloadResultText() {
        failTextImage = null;
        winTextImage = null;
    }

    private void loadScoreImages() {
        scoreNumImage = ResourceLoader.instance().loadImage("scoreNum.png");
        score1Image = ResourceLoader.instance().loadImage("score1.png");
        score2Image = ResourceLoader.instance().loadImage("score2.png");
        score3Image = ResourceLoader.instance().loadImage("score3.png");
        secondImage = ResourceLoader.instance().loadImage("second.png");
        slashImage = ResourceLoader.instance().loadImage("xiegang.png");
    }

    private void unloadScoreImages() {
        scoreNumImage = null;
        score1Image = null;
        score2Image = null;
        score3Image = null;
        secondImage = null;
        slashImage = null;
    }

    private void drawLevelMap(Graphics g) {
        if (bigMapImage == null) {
            bigMapImage = ResourceLoader.instance().loadImage("bigMap.png");
        }
        if (mapArrowImage == null) {
            mapArrowImage = ResourceLoader.instance().loadImage("mapArrow.png");
        }
        if (starOnImage == null) {
            starOnImage = ResourceLoader.instance().loadImage("starOn.png");
        }
        if (starOffImage == null) {
            starOffImage = ResourceLoader.instance().loadImage("starOff.png");
        }
        g.drawImage(bigMapImage, 0, 0, 20);
        int[] curPoints = largeLayout ? largeMapPositions : smallMapPositions;
        for (int i = 0; i < curPoints.length / 2; i++) {
        	g.drawImage((gameManager.maxStage >= i)?starOnImage:starOffImage, curPoints[i * 2], curPoints[i * 2 + 1], Graphics.VCENTER | Graphics.HCENTER);
        }
        g.drawImage(mapArrowImage, curPoints[GameScreen.stage * 2], curPoints[GameScreen.stage * 2 + 1] + --mapArrowTick % 5, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
        PagedText.drawText(g, 2039583, 16576200, "返回 ", 240, 320, 40, softKeyFont);
    }

    private void unloadLevelMap() {
        mapArrowImage = null;
        bigMapImage = null;
        starOnImage = null;
        starOffImage = null;
    }

    private void handlePauseSelect(char ch) {
        if (ch == 53 || ch == 2) {
            switch (pauseMenuActions[scrollOffset + cursorIndex]) {
                case 0:
                    enterScreen((byte) 3);
                    gameManager.elapsed += System.currentTimeMillis() - this.startTime;
                    break;
                case 1:
                    soundMenuOpen = true;
                    enterScreen((byte) 2);
                    changeMode((byte) 1, (byte) 0x4);
                    break;
                case 2:
                	trapPending = true;
                	enterScreen((byte) 2);
					changeMode((byte) 3, (byte) 0x4);
					break;
                case 3:
                    GameScreen.player.resetStats();
                    GameScreen.player.mode = 0;
                    gameManager.releaseLevel();
                    enterScreen((byte) 2);
                    changeMode((byte) 0, (byte) 0);
                    break;
                case 4:
                    running = false;
                    break;
            }
        }
    }

    private void drawPauseMenu(Graphics g) {
        this.gameManager.renderAll(this.drawGraphics);
        if (this.pauseImages == null) return;
        g.setClip(0, 0, 240, 320);
        int width = this.largeLayout ? 140 : 200;
        int height = this.largeLayout ? 160 : 190;
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        int offset = this.largeLayout ? 30 : 15;
        if(this.itemCount == 3) {
        	height = height * 3 / 4;
        }
        this.gameManager.panel.drawFrame(g, 120, y, width, height, 1);
        for (int i = 0; i < this.pauseImages.length; i++) {
    		if(this.pauseImages == null) return;
            if (i == this.scrollOffset + this.cursorIndex) {
                g.setColor(0xffcc66);
                g.fillRect(x + 10, y + offset - 2 + (this.scrollOffset + this.cursorIndex) * 25, width - 20, 17);
            }
            g.drawImage(this.pauseImages[i], 120, y + offset + 25 * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void unloadPauseImages() {
        for (int i = 0; i < this.pauseImages.length; i++) {
            this.pauseImages[i] = null;
        }
        this.pauseImages = null;
    }

    private void loadPauseImages() {
        this.pauseImages = new Image[itemCount];
        this.pauseImages[0] = ResourceLoader.instance().loadImage("pause1.png");
        this.pauseImages[1] = ResourceLoader.instance().loadImage("pause2.png");
        this.pauseImages[2] = ResourceLoader.instance().loadImage("pause3.png");
        this.pauseImages[3] = ResourceLoader.instance().loadImage("pause4.png");
    }

    private void showStory(int index) {
    	this.storyScrollX = 0;
        this.storyIndex = index;
        this.storyImage = null;
        if(storyIndex == 0) {
        	this.storyImage = ResourceLoader.instance().loadImage("cg1.png");
        }else if(storyIndex > 0){
        	this.storyImage = ResourceLoader.instance().loadImage("cg" + index + ".png");
        }
        this.storyPage = 0;
        this.textLines = PagedText.wrap(GameText.storyLines[this.storyIndex][this.storyPage], 200, '$', font);
        this.gameManager.panel.setText(this.textLines, 200, 100, 5, font, 1);
    }

    private void handleStoryInput(char ch) {
        switch (ch) {
            case 53:
            case 2:
                if (!this.gameManager.panel.isPageRevealed()) {
                    this.gameManager.panel.finishText();
                    return;
                }
                if (!this.gameManager.panel.isLastPage()) {
                    this.gameManager.panel.turnPage(false);
                    return;
                }
                if (this.storyPage < GameText.storyLines[this.storyIndex].length - 1) {
                	if(this.storyIndex == 3 && this.storyPage + 1 == (GameText.storyLines[this.storyIndex].length - 1)) {
                		this.textLines = PagedText.wrap(GameText.storyLines[this.storyIndex][++this.storyPage], 200, '$', highlightFont);
                		this.gameManager.panel.setText(this.textLines, 200, 75, 5,
                				highlightFont, 1);
                	}else {
	                	this.textLines = PagedText.wrap(GameText.storyLines[this.storyIndex][++this.storyPage], 200, '$', font);
	                    this.gameManager.panel.setText(this.textLines, 200, 75, 5,
	                    		font, 1);
                	}
                    break;
                }
                if (this.storyIndex < 3) {
                    this.showStory(++this.storyIndex);
                    break;
                }
                if (!this.gameCleared) {
                    enterScreen((byte) 12);
                    break;
                }
                this.gameCleared = false;
                enterScreen((byte) 2);
                changeMode((byte) 0, (byte) 0);
                break;

            case 1:
                if (!this.gameCleared) {
                	enterScreen((byte) 12);
                    break;
                }
                this.gameCleared = false;
                enterScreen((byte) 2);
                changeMode((byte) 0, (byte) 0);
                break;
        }
    }
    private void drawStory(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        if(storyIndex == 3 || storyIndex ==4) {
        	if(storyScrollX > (largeLayout ? -187 : -176)) {
        		storyScrollX --;
        	}
        }
        if(this.storyImage != null)
         g.drawImage(this.storyImage, storyScrollX, 0, Graphics.TOP | Graphics.LEFT);
        int y = (storyIndex == 0 || storyIndex == 1 || storyIndex == 2)?20:(largeLayout ? 225 : 132);
        if(this.storyIndex == 3 && this.storyPage == (GameText.storyLines[this.storyIndex].length - 1))
        	this.gameManager.panel.drawText(g, this.textLines, 20, y, 200, 240, 20, 0, 0xffffff, 1);
        else
        	this.gameManager.panel.drawText(g, this.textLines, 20, y, 200, 240, 20, 0xffffff, 0, 1);
        g.setClip(0, 0, 240, 320);
        PagedText.drawText(g, 0, 0xffffff, "跳过 ", 230, 318, 40, softKeyFont);
    }
}
