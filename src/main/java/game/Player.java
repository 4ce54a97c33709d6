/*
 * Controls the player actor in a grid bomb game whose cells are 24 pixels, with pos[17] and
 * pos[18] as the pixel x and y. Each frame, think turns keys into setState calls or bomb
 * placement, and update then runs the handler for the current state, for example walking, kicking
 * a held bomb, being hit, dead, travelling a path or ending the level, followed by the
 * invincibility blink. setState keeps state, side, facing and the loaded animation in step with
 * mode and prevMode. isTouchingHero handles contact with other actors, and checkTileCollision
 * probes the tiles ahead. reset and resetStats restore the per-level values and the power-up
 * values.
 */
package game;

import javax.microedition.lcdui.Font;

/**
 * 玩家角色（支持多种模式：步行/坐骑/飞行）
 */
public final class Player extends Actor {

    // ================================================================
    // 动画模式: 0=步行, 1=坐骑, 2=飞行
    // 每种模式有不同的动画资源
    // ================================================================
    private static final byte MODE_WALK = 0;
    private static final byte MODE_MOUNT = 1;
    /**
     * Flight lets the player pass type-3 actors in isTouchingHero. When a hit's blink ends in
     * flight, update sends the player to a free tile before walking again.
     */
    private static final byte MODE_FLIGHT = 2;

    // ================================================================
    // ========== 角色属性 ==========
    // ================================================================
    public int lives = 3;
    /**
     * Each new Bomb receives it. Pickup kind 2 raises it only while it is below 5, and kind 3 sets
     * it straight to 5.
     */
    public int power = 1;        // 爆炸威力(1-5)
    /**
     * Pixels moved per frame, passed through moveStep and moveTowards into moveAlong. It starts at
     * 7, but resetStats and the end of speedTimer both set it to 5. Kind-4 pickups raise it by one
     * while it is below 10.
     */
    public int speed = 7;        // 移动速度
    /**
     * addScore raises it and clamps it at 999999; reset sets it back to 0.
     */
    public int score = 0;
    /**
     * Kind-7 pickups add 240 to it; reset sets it back to 0.
     */
    public int timer = 0;        // 时间，道具可延长

    // 踢炸弹能力；为 true 时可抓起静止的炸弹
    public boolean canPassBombs = false;

    // 反向道具剩余帧数；>0 时方向互换
    public int reverseTimer = 0;

    // ================================================================
    // ========== 炸弹系统 ==========
    // ================================================================

    // 可放炸弹数量
    public int bombCount = 1;
    // 炸弹类型: 0普通, 1定时, 2威力
    public int bombType = 0;
    // 上次加载动画时的模式
    public int prevMode = 0;
    // 动画模式: 0步行, 1坐骑, 2飞行
    public int mode = MODE_WALK;

    // ================================================================
    // ========== 动画/状态 ==========
    // ================================================================

    // 无敌闪烁计数
    public int tick = 0;
    // 角色是否处于无敌闪烁中
    public boolean dying = false;
    /**
     * Kind-11 pickups set it to 120 together with speed 3, and update counts it down.
     */
    public int speedTimer = 0; // >0时为临时低速状态的剩余帧数

    // ================================================================
    // ========== 任务系统 ==========
    // ================================================================

    // 当前关卡已收集的任务物品数量
    public int taskCount = 0;

    // 是否已完成任务（完成时生成一个宝箱）
    public boolean taskDone = false;

    // ================================================================
    // ========== 泡泡操作 ==========
    // ================================================================

    public boolean levelWon = false;

    // 当前持有的炸弹（进入状态 2 时赋值）
    public Bomb heldBomb = null;

    // ================================================================
    // ========== 移动意图/死亡状态 ==========
    // ================================================================
    private int idleCounter = 0; // 死亡状态帧计数，-1 表示复活后的无敌中
    // 寻路目标 X
    public int targetX;
    // 寻路目标 Y
    public int targetY;
    public boolean moving = false; // 沿寻路路径移动中（只写）

    // 最近一次探测到的阻挡点坐标
    public int blockX;
    /**
     * checkTileCollision writes blockX and blockY. moveAlong reads them when it steers round a
     * tile-6 obstacle.
     */
    public int blockY;

    /**
     * Used for the floating text shown when a pickup is collected.
     */
    public static final Font font = PlayFonts.font;

    // ================================================================
    // 构造函数
    // 创建玩家，加载动画，初始状态步行。
    // ================================================================

    public Player(GameScreen world) {
        this.world = world;
        // type 0 is the player type that checkTileCollision tests against the camera window.
        type = 0;
        reset();

        // Set after reset because reset does not touch side. moveAlong numbers directions as 0
        // down, 1 up, 2 left and 3 right.
        side = 3; // 面朝右
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
    }

    // ================================================================
    // reset()：重置到关卡开始状态
    // 保留 power/speed 等属性（但重置生命、分数和临时状态）
    // ================================================================

    public final void reset() {
        // Only per-level values go back to their start here. power, speed, the bomb settings and
        // mode are kept, and the animation is reloaded for whatever mode is current.
        lives = 3;
        score = 0;
        timer = 0;

        // 清除无敌闪烁
        tick = 0;
        dying = false;

        // 角色可见
        visible = true;

        // 清除任务进度（每关重新收集）
        taskCount = 0;

        // 清除忙碌标志
        busy = false;

        // 清除任务完成标志（每关重新开始任务）
        taskDone = false;

        // 加载当前模式的动画
        loadImage(mode);
    }

    /**
     * Restores the power-up values. Callers are a walk-mode death, the revival in onHurt, and
     * pickup kind 8. lives, score and mode are left unchanged.
     */
    public final void resetStats() {
        // 重置为初始属性
        power = 1;
        speed = 5;
        speedTimer = 0;
        canPassBombs = false;
        reverseTimer = 0;
        bombCount = 1;
        bombType = 0;
    }

    // ================================================================
    // 动画加载辅助
    // ================================================================

    // 根据模式重新加载动画，切换人形/坐骑/飞行时调用。
    private void loadImage(int mode) {
        // A mode outside 0 to 2 matches no case, so animation stays null.
        animation = null;
        switch (mode) {
            case MODE_WALK:
                animation = new Animation2(world.getAnimByName("habe"));
                break;
            case MODE_MOUNT:
                animation = new Animation2(world.getAnimByName("zuoq"));
                break;
            case MODE_FLIGHT:
                animation = new Animation2(world.getAnimByName("feixing"));
                break;
        }
    }

    // ================================================================
    // handleInput()：每帧读取按键，设置移动方向或放置炸弹。
    // ================================================================

    public final void think() {
        // 反向计时器——减到 0 后恢复正常方向
        if (reverseTimer > 0) {
            reverseTimer--;
        }

        // 仅在可操作状态下处理按键
        if (isActive()) {

            // 方向键（反向道具的方向互换在 setState 中处理）
            if (GameCanvas.hasKeyFlag(GameCanvas.KEY_2) || GameCanvas.hasKeyFlag(GameCanvas.KEY_UP)) {
                // Up is tested first, so when several direction keys are held the order of
                // priority is up, down, left, right. Up is also the only direction still accepted
                // in state 19.
                setState(1, 1);
            } else if (GameCanvas.hasKeyFlag(GameCanvas.KEY_8) || GameCanvas.hasKeyFlag(GameCanvas.KEY_DOWN)) {
                if (state != 19) {
                    setState(1, 0);
                }
            } else if (GameCanvas.hasKeyFlag(GameCanvas.KEY_4) || GameCanvas.hasKeyFlag(GameCanvas.KEY_LEFT)) {
                if (state != 19) {
                    setState(1, 2);
                }
            } else if (GameCanvas.hasKeyFlag(GameCanvas.KEY_6) || GameCanvas.hasKeyFlag(GameCanvas.KEY_RIGHT)) {
                if (state != 19) {
                    setState(1, 3);
                }
            } else if (GameCanvas.hasKeyFlag(0)) {
                // Key flag 0 puts the player idle, keeping the current side (-1). This is skipped
                // in states 3, 16 (hit) and 6 (dead).
                if (state != 3 && state != 16 && state != 6) {
                    setState(0, -1);
                }
            }

            // 放炸弹键，按下后清除按键防止重复
            if (GameCanvas.hasKeyFlag(GameCanvas.KEY_5) || GameCanvas.hasKeyFlag(GameCanvas.KEY_FIRE)) {
                // 计算中心格子坐标
                int blockX = 12 - pos[17] % 24 + pos[17];
                // Both coordinates snap to the centre of their 24-pixel cell. For example x 50
                // gives 50 % 24 = 2, and 12 - 2 + 50 = 60, the centre of cell 48..71.
                int blockY = 12 - pos[18] % 24 + pos[18];
                // 检查格子是否可放置
                if (world.canPlaceBomb(blockX, blockY)) {
                    // The new bomb takes the current bombType and power.
                    Bomb bomb = new Bomb(world, bombType, power);
                    bomb.setPosition(blockX, blockY);
                    GameScreen.addActor(bomb);
                }
                // Both fire flags are cleared even when canPlaceBomb refuses, so each press makes
                // exactly one attempt.
                GameCanvas.clearKeyFlag(GameCanvas.KEY_5);
                GameCanvas.clearKeyFlag(GameCanvas.KEY_FIRE);
            }
        }
    }

    private boolean isActive() {
        // Keys are ignored while hit (16), dead (6), holding a bomb (2), travelling a path (29) or
        // finishing the level (28).
        if (state == 16 || state == 6 || state == 2
                || state == 29 || state == 28) {
            return false;
        } else {
            return true;
        }
    }

    // ================================================================
    // ========== 泡泡操作 ==========

    // ================================================================
    // 踢出手上的炸弹：沿当前方向滑出
    // ================================================================
    private void releaseBomb() {
        // Runs every frame of state 2. Only a resting bomb (state 0) is launched: it is switched
        // to state 1, sliding, and given a SineSegment path from its own position to the
        // destination that computeSlide finds for the player's side.
        if (heldBomb.state == 0) {
            heldBomb.setState(1, -1);
            int[] dest = new int[2];
            heldBomb.computeSlide(side, dest);
            heldBomb.pathFollower = new SineSegment(heldBomb.pos[17], heldBomb.pos[18], dest[0], dest[1]);
            heldBomb.held = false;
            heldBomb = null;
        }
        // The player returns to walking state 1 whether or not the bomb moved, so state 2 lasts a
        // single frame.
        setState(1, -1);
    }

    // ================================================================
    // 死亡状态每帧处理：有剩余生命时 20 帧后复活，否则游戏结束
    // ================================================================
    private void onHurt() {
        // Runs every frame of state 6. onDeath has already taken a life before entering this
        // state, so lives == 0 here means the last life is gone.
        if (lives > 0) {
            idleCounter++;
            // The counter climbs from 0, and on the 21st frame it passes 20, which triggers the
            // revival.
            if (idleCounter > 20) {
                // -1 marks a revival blink. When tick passes 30, update sees the marker, restores
                // the player and skips the mount and flight branch.
                idleCounter = -1;
                setState(0, 0);
                dying = true;

                // 复活时恢复所有属性到初始值
                resetStats();
            }
        } else {
            // mode is set back to walk before gameOver runs.
            GameScreen.player.mode = 0;
            world.gameOver();
        }

    }

    // ================================================================
    // setState()：设置状态和方向。参数为 -1 时取当前值。
    // 其内部會根據狀態切換動畫幀，同時切換方向
    // ================================================================

    public final void setState(int newStateId, int dirId) {
        // While reverseTimer runs, down and up (0 and 1) swap, and so do left and right (2 and 3).
        if (reverseTimer > 0) {
            // 反向道具生效时方向互换
            switch (dirId) {
                case 0:
                    dirId = 1;
                    break;
                case 1:
                    dirId = 0;
                    break;
                case 2:
                    dirId = 3;
                    break;
                case 3:
                    dirId = 2;
                    break;
            }
        }
        // -1 is resolved only after the swap, so keeping the current side is never reversed.
        if (dirId == -1) {
            dirId = side;
        }
        if (newStateId == -1) {
            newStateId = state;
        }
        // Moving from hit (16) to level end (28) drops any mount or wings.
        if (state == 16 && newStateId == 28) {
            mode = MODE_WALK;
        }

        // 模式变化时重新加载动画
        if (prevMode != mode) {
            loadImage(mode);
            prevMode = mode;
        }

        // 根据模式和状态选择动画序列
        switch (newStateId) {
            // facing picks the animation row, and getFrame multiplies it by 4. In flight, states 1
            // and 2 use row 0 instead of row 1.
            case 0:
                if (mode == MODE_WALK) {
                    facing = 0;
                } else if (mode == MODE_MOUNT) {
                    facing = 0;
                } else {
                    facing = 0;
                }
                break;
            case 1:
                if (mode == MODE_WALK) {
                    facing = 1;
                } else if (mode == MODE_MOUNT) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                break;
            case 2:
                if (mode == MODE_WALK) {
                    facing = 1;
                } else if (mode == MODE_MOUNT) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                break;
            case 6:
                // busy stays true through death, and isTouchingHero ignores enemy contact while
                // busy is set.
                busy = true;
                facing = 3;
                break;
            case 16:
                if (mode == MODE_WALK) {
                    facing = 2;
                } else if (mode == MODE_MOUNT) {
                    facing = 2;
                } else {
                    facing = 0;
                }
                break;
            case 26:
                facing = 2;
                break;
            case 27:
                facing = 3;
                break;
            case 28:
                // The walk animation is loaded without changing mode. prevMode is set to walk so
                // that a later setState in a mode other than walk reloads that mode's animation.
                prevMode = MODE_WALK;
                loadImage(MODE_WALK);
                facing = 4;
                break;
            case 29:
                facing = 0;
                break;
        }

        // 方向或状态改变，或当前动画不循环时，重新开始动画
        if (side != dirId || state != newStateId
                || (state == newStateId && !LOOPING_ROWS[facing])) {
            // A change of direction or state restarts the animation. Re-entering the same state
            // also restarts it when LOOPING_ROWS says that row does not loop.
            resetAnim();
        }
        // Called on every transition except walking into walking (state 1 to 1).
        if (state != 1 || newStateId != 1) {
            GameScreen.now();
        }
        state = (byte) newStateId;
        if (dirId != side) {
            side = (byte) dirId;
        }
    }

    // ================================================================
    // update()：每帧推进计时器、执行状态逻辑并处理无敌闪烁。
    // ================================================================

    public final void update() {
        // When a kind-11 slow-down counts to zero, speed is set to 5, not to its value before the
        // slow-down.
        if (speedTimer > 0) {
            speedTimer--;
            if (speedTimer == 0) {
                speed = 5;
            }
        }

        // 按状态执行每帧逻辑
        switch (state) {
            // These three states move the player each frame by speed pixels.
            case 1:
            case 7:
            case 19:
                moveStep();
                break;
            case 2:
                releaseBomb();
                break;
            case 6:
                onHurt();
                break;
            case 16:
                onDeath();
                break;
            case 29:
                followPath();
                break;
            case 28:
                if (frameEnded) {
                    frameEnded = false;
                }
                // When frame reaches -1, the level is complete and frameEnded is set. The next
                // frame in state 28 clears it.
                if (frame == -1) {
                    frameEnded = true;
                    world.completeLevel();
                }
                break;
            default:
                break;
        }
        // Runs after the state handler, so contacts are checked at the position moveStep just
        // produced.
        canInteract(this);
        world.focusOn(this);

        if (dying) {
            // 使用 tick 做无敌闪烁
            tick++;
            // The player is hidden on odd ticks and shown on even ones, for example tick 1 hidden
            // and tick 2 shown.
            visible = !(tick % 2 > 0);
            // The blink ends on tick 31, about 31 frames after dying was set.
            if (tick > 30) {
                if (idleCounter == -1) {
                    // 复活后的无敌结束
                    idleCounter = 0;
                    tick = 0;
                    dying = false;
                    busy = false;
                    visible = true;
                    return;
                }
                // 坐骑/飞行被击中后的无敌结束，恢复步行
                switch (mode) {

                    // A player who was flying is first sent to the nearest free tile in state 29
                    // so it does not land inside a wall. The flight mode is still set when
                    // setState(29) runs, and the walk animation loads on the next setState, when
                    // followPath arrives.
                    case MODE_FLIGHT:
                        if (29 != state) {
                            int[] result = findFreeTile(pos[17], pos[18]);
                            targetX = result[0];
                            targetY = result[1];
                            setState(29, -1);
                        }
                        // fall through
                    case MODE_MOUNT:
                        // Shared by flight through fall-through and by mount: the blink ends and
                        // the player loses the mount or wings.
                        dying = false;
                        busy = false;
                        tick = 0;
                        visible = true;
                        mode = MODE_WALK;
                        break;
                    // Walk mode with idleCounter not -1 returns here, so dying stays set and the
                    // blink continues.
                    default:
                        return;

                }

            }
        }

    }

    /**
     * Runs every frame of state 29. scaledVector yields a step of up to 15 toward the target, and
     * a null result ends the trip. The player is untouchable while travelling, so isTouchingHero
     * returns false at once.
     */
    private void followPath() {
        // 每帧向目标点移动，到达后恢复
        int[] result = ScoreDisplay.scaledVector(pos[17], pos[18], targetX, targetY, 15);
        if (result != null) {
            moving = true;
            touchable = false;
            pos[17] += result[0];
            pos[18] += result[1];
        } else {
            moving = false;
            touchable = true;
            setState(0, -1);
        }
    }

    /**
     * Runs every frame of state 16. In walk mode nothing happens until the hit animation's frame
     * passes 6.
     */
    public final void onDeath() {
        // 被击中：步行时动画播完后进入死亡状态，坐骑/飞行时进入无敌闪烁
        busy = true;

        // In walk mode the player dies only after frame exceeds 6, losing a life and
        // resetting stats. Mounted or flying players survive in blink mode instead.
        if (mode == MODE_WALK && frame > 6) {
            // Stats are reset and the life is taken in the same frame that state 6 begins, and
            // onHurt then counts the respawn.
            resetStats();
            setState(6, -1);
            lives--;
        } else if (mode == MODE_MOUNT || mode == MODE_FLIGHT) {
            // A mounted or flying player is not killed. It goes idle and blinks, and update then
            // strips the mode.
            setState(0, -1);
            dying = true;
        }

    }

    // ================================================================
    // 从近到远逐圈搜索一个无阻碍的空地
    private int[] findFreeTile(int px, int py) {
        // 对齐到格子中心
        int bx = px - px % 24 + 12;
        int by = py - py % 24 + 12;

        // Searches squares of growing size around the cell centre: range 0 checks one cell, range
        // 1 a 3×3 square, range 2 a 5×5 square. Each square is scanned whole, inner cells
        // included, column by column, and the first free cell found is returned. The loop has no
        // upper limit and ends only when a cell qualifies.
        for (int range = 0; ; range++) {
            int sx = bx - range * 24;
            int sy = by - range * 24;
            int n = range * 2 + 1;
            for (int dx = 0; dx < n; dx++) {
                for (int dy = 0; dy < n; dy++) {
                    int tx = sx + dx * 24;
                    int ty = sy + dy * 24;
                    // A cell qualifies when it has no block, no bomb actor (type 17) and a tile
                    // code of 0 or less.
                    if (!GameScreen.hasBlockAt(tx, ty)
                            && GameScreen.actorTypeAt(tx, ty) != 17
                            && GameScreen.camera.tileAt(tx, ty) <= 0) {
                        return new int[]{tx, ty};
                    }
                }
            }
        }
    }

    public final void moveStep() {
        moveTowards(speed, true);
    }

    // ================================================================
    // moveTowards() / moveAlong()：移动。
    // ================================================================

    private void moveTowards(int distance, boolean checkObstacle) {
        // 特殊地块: 7 减速, 8 加速
        int special = GameScreen.camera.tileAt(pos[17], pos[18]);
        // The tile under the player's position changes this frame's distance by one pixel: 7
        // slows, 8 speeds up.
        if (special == 7) {
            distance--; // 减速
        } else if (special == 8) {
            distance++; // 加速
        }
        moveAlong(distance, checkObstacle);
    }

    // ================================================================
    // 沿当前方向逐像素移动，遇阻挡或特殊地块时停下，
    // 按地块转向后以一半距离继续移动。
    // ================================================================

    private void moveAlong(int distance, boolean checkObstacle) {
        // The start position is saved so the final position can be rebuilt from the count of free
        // steps.
        int origX = pos[17], origY = pos[18];
        int step = 0;
        int barrier = 0; // 碰到的地块代码

        // A second speed adjustment of two pixels, taken from the actor's own tile collision code:
        // -2 slows and -3 speeds up.
        if (-2 == getTileCollision(this)) {
            distance -= 2;
        } else if (-3 == getTileCollision(this)) {
            distance += 2;
        }

        switch (side) {
            case 0:
                // 向下增 y
                for (step = 1; step <= Math.min(Camera.worldHeight - origY - 1, distance); step++) {
                    // The loop advances one pixel at a time and is capped so y stays inside
                    // 0..worldHeight-1. For example origY 310 with worldHeight 320 allows at most
                    // 9 steps.
                    pos[18] = origY + step;
                    // The loop stops at the first pixel where an actor interaction reports true or
                    // the tile code is positive, and barrier keeps that tile code.
                    if (canInteract(this) || (barrier = getTileCollision(this)) > 0)
                        break;
                }
                break;

            case 1:
                // 向上减 y
                for (step = 1; step <= Math.min(origY, distance); step++) {
                    pos[18] = origY - step;
                    if (canInteract(this) || (barrier = getTileCollision(this)) > 0)
                        break;
                }
                break;

            case 2:
                // 向左减 x
                for (step = 1; step <= Math.min(origX, distance); step++) {
                    pos[17] = origX - step;
                    if (canInteract(this) || (barrier = getTileCollision(this)) > 0)
                        break;
                }
                break;

            case 3:
                // 向右增 x
                for (step = 1; step <= Math.min(Camera.worldWidth - 1 - origX, distance); step++) {
                    pos[17] = origX + step;
                    if (canInteract(this) || (barrier = getTileCollision(this)) > 0)
                        break;
                }
                break;
        }

        // 回退一步：step 从 1 起，循环结束时 step == obstacleSteps+1，实际可走 step-1 步
        layer = step - 1;
        // layer holds the number of clean steps. For example, with distance 7 and a hit at step 4,
        // layer is 3 and the player stops on the last free pixel. A loop that never broke ends
        // with step one past the limit, so layer equals the limit.
        if (layer > 0) {
            switch (side) {
                case 0:
                    // 向下增 y
                    pos[18] = origY + layer;
                    break;
                case 1:
                    // 向上减 y
                    pos[18] = origY - layer;
                    break;
                case 2:
                    // 向左减 x
                    pos[17] = origX - layer;
                    break;
                case 3:
                    // 向右增 x
                    pos[17] = origX + layer;
                    break;
            }
        } else {
            pos[17] = origX;
            pos[18] = origY;
        }

        // Saved so any detour made below does not change the direction the player faces
        // afterwards.
        int savedDir = side;

        // 根据地块代码决定转向
        switch (barrier) {
            // Tile code 1 ends the game immediately.
            case 1:
                world.gameOver();
                return;
            case 6: // 绕过阻挡点转向
                switch (side) {
                    case 0: {
                        // A tile-6 obstacle is steered round. The player slides to whichever side
                        // of the recorded block point (blockX or blockY) its half-width or
                        // half-height offset falls on; otherwise it turns the other way only if
                        // the tile diagonally ahead is empty (code 0). If neither applies, the
                        // move simply stops.
                        if (pos[17] - pivotX / 2 < blockX) {
                            side = 2;
                        } else if (0 == GameScreen.camera.tileAt(pos[17] + pivotX / 2, pos[18] + pivotY)) {
                            side = 3;
                        } else {
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (pos[17] - pivotX / 2 < blockX) {
                            side = 2;
                        } else if (0 == GameScreen.camera.tileAt(pos[17] + pivotX / 2, pos[18] - pivotY)) {
                            side = 3;
                        } else {
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (pos[18] - pivotY / 2 < blockY) {
                            side = 1;
                        } else if (0 == GameScreen.camera.tileAt(pos[17] - pivotX, pos[18] + pivotY / 2)) {
                            side = 0;
                        } else {
                            return;
                        }
                        break;
                    }
                    case 3: {
                        if (pos[18] - pivotY / 2 < blockY) {
                            side = 1;
                        } else if (0 == GameScreen.camera.tileAt(pos[17] + pivotX, pos[18] + pivotY / 2)) {
                            side = 0;
                        } else {
                            return;
                        }
                        break;
                    }
                    default:
                        return;
                }
                break;
            // 2-5: 转到指定方向
            case 2:
                // Codes 2 to 5 push the player up, down, left or right. Nothing happens when it
                // already faces that way, which prevents re-entering with the same direction.
                if (1 == side) {
                    return;
                }
                side = 1;
                break;
            case 3:
                if (0 == side) {
                    return;
                }
                side = 0;
                break;
            case 4:
                if (2 == side) {
                    return;
                }
                side = 2;
                break;
            case 5:
                if (3 == side) {
                    return;
                }
                side = 3;
                break;
            default:
                return;
        }

        // 转向后以一半距离继续移动，再恢复原方向
        moveAlong(distance >> 1, checkObstacle);
        // After the detour of half the distance, for example 7 >> 1 = 3 pixels, side is set back
        // so the visible facing is unchanged.
        side = (byte) savedDir;

    }

    // ================================================================
    // 检查与其他角色的碰撞：拾取道具、碰到敌人、抓起炸弹等。
    // 返回是否被阻挡。
    // ================================================================

    public final boolean isTouchingHero() {
        // Untouchable players, such as one in path travel, touch nothing and are never blocked.
        if (!touchable) {
            return false;
        }

        boolean blocked = false;
        int total = GameScreen.activeCount;
        for (int i = 0; i < total; i++) {
            Actor other = GameScreen.activeActors[i];
            String msg;
            // Actors are skipped when they share the player's group, are untouchable, are already
            // in state 6, or report no contact.
            if (other.group == GameScreen.player.group || !other.touchable || other.state == 6
                    || !other.touchesPlayer()) {
                continue;
            }

            // 道具：拾取后设为状态 6
            if (other.type == 6) {
                other.touchable = false;
                msg = new String();
                // kind 10 为随机道具，拾取时替换为随机类型
                if (((Pickup) other).kind == 10) {
                    ((Pickup) other).kind = randomItem();
                }
                // Capped pickups, bombCount, power, lives and speed, are still consumed when
                // already at their limit; only the value stays unchanged. Only the default case
                // sets msg to null.
                switch (((Pickup) other).kind) {
                    case 0: // 炸弹数量+1
                        if (bombCount < 5) {
                            bombCount += 1;
                            msg = "\u70B8\u5F39\u6570\u91CF+1";
                        }
                        other.setState(6, -1);
                        break;
                    case 2: // 威力+1
                        if (power < 5) {
                            power += 1;
                            msg = "\u70B8\u5F39\u5A01\u529B+1";
                        }
                        other.setState(6, -1);
                        break;
                    case 1: // 生命+1（上限 3）
                        if (lives < 3) {
                            lives += 1;
                            msg = "\u751F\u547D+1";
                        }
                        other.setState(6, -1);
                        break;
                    case 3: // 威力最大
                        power = 5;
                        msg = "\u5A01\u529B\u6700\u5927";
                        other.setState(6, -1);
                        break;
                    case 4: // 速度+1
                        if (speed < 10) {
                            speed += 1;
                            msg = "\u79FB\u52A8\u901F\u5EA6+1";
                        }
                        other.setState(6, -1);
                        break;
                    case 5: // 分数+100
                        addScore(100);
                        msg = "\u5206\u6570+100";
                        other.setState(6, -1);
                        break;
                    case 21: // 定时炸弹
                        bombType = 1;
                        msg = "\u5B9A\u65F6\u70B8\u5F39";
                        other.setState(6, -1);
                        break;
                    case 20: // 威力炸弹
                        bombType = 2;
                        msg = "\u5A01\u529B\u70B8\u5F39";
                        other.setState(6, -1);
                        break;
                    case 22: // 获得坐骑
                        // Taking a mount or wings changes mode and calls setState at once, so the
                        // new animation loads this frame.
                        mode = MODE_MOUNT;
                        msg = "\u83B7\u5F97\u5750\u9A91";
                        setState(1, -1);
                        other.setState(6, -1);
                        break;
                    case 23: // 获得翅膀
                        mode = MODE_FLIGHT;
                        msg = "\u83B7\u5F97\u7FC5\u8180";
                        setState(1, -1);
                        other.setState(6, -1);
                        break;
                    case 6: // 踢炸弹
                        canPassBombs = true;
                        msg = "\u8E22\u8D70\u70B8\u5F39";
                        other.setState(6, -1);
                        break;
                    case 9: // 反向
                        // 150 frames of swapped directions, counted down in think.
                        reverseTimer = 150;
                        msg = "\u53CD\u5411";
                        other.setState(6, -1);
                        break;
                    case 8: // 属性恢复
                        resetStats();
                        msg = "\u5C5E\u6027\u6062\u590D";
                        other.setState(6, -1);
                        break;
                    case 11: // 减速
                        // speed drops to 3 for 120 frames, after which update sets it to 5.
                        speed = 3;
                        speedTimer = 120;
                        other.setState(6, -1);
                        msg = "\u901F\u5EA6\u4E0B\u964D";
                        break;
                    case 7: // 时间延长
                        timer += 240;
                        msg = "\u65F6\u95F4\u5EF6\u957F";
                        other.setState(6, -1);
                        break;
                    case 19:
                    case 18:
                    case 17:
                    case 16:
                    case 15:
                    case 14:
                    case 13:
                    case 12:
                    case 26: // 任务物品
                        other.setState(6, -1);
                        msg = "\u4EFB\u52A1";
                        // 任务计数，达到目标时生成宝箱
                        if (++taskCount >= GameScreen.stageCosts[GameScreen.stage] && !taskDone) {
                            // The chest appears only once per level: taskDone blocks it after
                            // taskCount first reaches the stage's cost, and reset clears both.
                            taskDone = true;
                            spawnTreasureChest(other.pos[17], other.pos[18]);

                            // levelStars[3] 标记此提示只触发一次
                            if (world.levelStars[3] == 0) {
                                // This distance is measured against GameScreen.player, with 48
                                // pixels being two cells.
                                int dx = Math.abs(pos[17] - GameScreen.player.pos[17]);
                                int dy = Math.abs(pos[18] - GameScreen.player.pos[18]);
                                // The hint fires when both axis distances between this player and
                                // GameScreen.player are under 48 pixels, two cells. It then opens
                                // chapter 4, clears keys and sets levelStars[3] so it never fires
                                // again.
                                if (dx < 48 && dy < 48) {
                                    world.selectChapter(4);
                                    GameCanvas.clearAllKeyFlags();
                                    world.levelStars[3] = 1;
                                }
                            }
                        }
                        break;
                    default:
                        msg = null;
                        other.setState(6, -1);
                        break;
                }

                // The message floats 20 pixels left of and 35 pixels above the player, rising by
                // one per step, for 1000 ms in white on black.
                if (msg != null) {
                    GameScreen.addEffect(new FloatingText(msg, 1000L, pos[17] - 20, pos[18] - 35, 0, -1, false,
                            0xFFFFFF, 0x000000, font, world));
                }

            }
            // ---- 敌人 ----
            else if (other.type == 1) {
                // An enemy counts as a hit only within one cell on both axes, and never while
                // busy. That covers states where busy is already set, such as death or blinking.
                if (Math.abs(other.pos[17] - pos[17]) < 24
                        && Math.abs(other.pos[18] - pos[18]) < 24
                        && !busy) {
                    setState(16, -1);
                }
            }
            // ---- 炸弹 ----
            else if (other.type == 17) {
                Bomb b = (Bomb) other;

                // 可踢炸弹或坐骑模式时抓起静止的炸弹
                boolean throughBomb = (canPassBombs || mode == MODE_MOUNT);
                // A resting, unheld bomb is grabbed when the kick ability or the mount is present.
                // State 2 then makes update call releaseBomb.
                if (throughBomb && b.state == 0 && !b.held) {
                    // 进入持有状态
                    heldBomb = b;
                    heldBomb.held = true;
                    setState(2, -1);
                }
                // 非滑动中的炸弹视为阻挡
                if (b.state != 1) {
                    // Only a sliding bomb (state 1) can be walked through; a grabbed bomb still
                    // blocks for this frame.
                    blocked = true;
                }
            }
            else if (3 == other.type) {
                // 飞行模式下不受阻挡
                if (mode == 2) {
                    // Flight skips this actor without blocking.
                    continue;
                }
                blocked = true;
            }
            else if (4 == other.type) {
                // 靠近时吸附到其位置并触发
                if (other.state == 0 && Math.abs(other.pos[17] - pos[17]) < 10
                        && Math.abs(other.pos[18] - pos[18]) < 10) {
                    // Within 10 pixels the player snaps onto the trigger's exact position and
                    // fires it. Such an actor never blocks.
                    pos[18] = other.pos[18];
                    pos[17] = other.pos[17];
                    other.setState(1, -1);
                }
                continue;
            }
            else if (9 == other.type) {
                int[] t;
                // A portal with no linked exit is ignored.
                if (null == (t = ((Portal) other).findLinkedPortal())) {
                    continue;
                }
                setState(29, -1);
                targetX = t[0];
                targetY = t[1];
                // Entering a portal starts path travel to the linked exit and returns at once as
                // blocked, so the remaining actors are not checked this frame.
                return true;
            }
            else if (13 == other.type) {
                // The guard keeps repeated contact from restarting state 28 every frame.
                if (28 != state) {
                    setState(28, -1);
                }
            }
            else {
                blocked = true;
            }
        } // end for
        return blocked;
    }

    // 随机道具类型（排除随机道具本身和任务物品）
    private static int randomItem() {
        int tmp = 0;
        // Redraws until the value is neither 10 (random) nor one of the task kinds 12 to 19.
        while ((tmp = Dice.randomInt(24)) == 10 || (tmp >= 12 && tmp <= 19)) {
        }
        return tmp;
    }

    // ================================================================
    // findBlockedTile()：沿当前方向扫描碰撞框边缘，返回第一个阻挡地块代码
    // 并记录其位置；无阻挡返回 -1。
    // ================================================================

    public final int checkTileCollision() {
        // 角色在视图外时返回 100
        if (Camera.cameraBounded && this.type == 0 && (pos[17] < Camera.cameraX
                || pos[17] > Camera.cameraX + 240
                || pos[18] < Camera.cameraY
                || pos[18] > Camera.cameraY + 320)) {
            // This applies only to a type-0 actor while the camera is bounded. The view window is
            // 240 by 320 pixels from cameraX and cameraY.
            return 0x0064; // 100
        }
        int tile;
        Rect hb = getBounds();
        // getBounds is asked a second time when the first call yields null.
        if (hb == null) hb = getBounds();

        switch (side) {
            case 0: { // DOWN
                for (int col = hb.posX; col < hb.posX + hb.width; col++) {
                    // Moving down probes the row at posY + height, the edge of the box in the
                    // direction of travel.
                    tile = GameScreen.camera.tileAt(col, hb.posY + hb.height);
                    // Codes 0 and -1 are passable; anything else is reported with the point where
                    // it was found.
                    if (tile > 0 || tile < -1) {
                        blockX = col;
                        blockY = hb.posY + hb.height;
                        return tile;
                    }
                }
                break;
            }
            case 1: { // UP
                for (int col = hb.posX; col < hb.posX + hb.width; col++) {
                    tile = GameScreen.camera.tileAt(col, hb.posY);
                    if (tile > 0 || tile < -1) {
                        blockX = col;
                        blockY = hb.posY;
                        return tile;
                    }
                }
                break;
            }
            case 2: { // LEFT
                for (int row = hb.posY; row < hb.posY + hb.height; row++) {
                    tile = GameScreen.camera.tileAt(hb.posX, row);
                    if (tile > 0 || tile < -1) {
                        blockX = hb.posX;
                        blockY = row;
                        return tile;
                    }
                }
                break;
            }
            case 3: { // RIGHT
                for (int row = hb.posY; row < hb.posY + hb.height; row++) {
                    tile = GameScreen.camera.tileAt(hb.posX + hb.width, row);
                    if (tile > 0 || tile < -1) {
                        blockX = hb.posX + hb.width;
                        blockY = row;
                        return tile;
                    }
                }
                break;
            }
        }
        // -1 means the whole leading edge is clear, and blockX and blockY keep their previous
        // values.
        return -1;
    }

    // ================================================================
    // getFrame()：按状态返回当前帧索引。
    // ================================================================

    public final int getFrame() {
        switch (state) {
            case 0:
            case 1:
            case 2:
                // For example walking (row 1) while facing right (side 3) gives 1 * 4 + 3 = 7.
                return facing * 4 + side; // 方向帧索引 = frame*4 + dir
            case 16:
                if (mode == MODE_WALK) {
                    // In walk mode the hit pose ignores direction: row 2 gives frame 8.
                    return facing * 4;
                }
                return facing * 4 + side;
            case 6:
                return 9;
            case 28:
                return 10;
            case 26:
                return 15 + side;
            case 27:
                return 19 + side;
        }
        return side;
    }

    // ================================================================
    // ========== 宝箱生成 ==========
    // ================================================================

    /**
     * 从点 (x, y) 周围逐圈扩大搜索空地，随机选一处生成宝箱。
     * 搜索从半径 2 开始。
     *
     * @param x 触发点 X
     * @param y 触发点 Y
     */
    private void spawnTreasureChest(int x, int y) {
        // The search starts at range 2, a 5×5 square, so the chest is not placed right on the
        // item.
        int range = 2;
        int cx = (x / 24) * 24 + 12;
        int cy = (y / 24) * 24 + 12;

        for (;;) {
            int sx = cx - range * 24;
            int sy = cy - range * 24;

            int n = range * 2 + 1;
            // The arrays are sized for every cell in the square, the most that can be free.
            int maxFree = n * n;
            int[] freeX = new int[maxFree];
            int[] freeY = new int[maxFree];
            int count = 0;

            for (int dx = 0; dx < n; dx++) {
                for (int dy = 0; dy < n; dy++) {
                    int tx = sx + dx * 24;
                    int ty = sy + dy * 24;

                    if (isFreeTile(tx, ty)) {
                        freeX[count] = tx;
                        freeY[count] = ty;
                        count++;
                    }
                }
            }

            // The count is reduced by one first, so a square is used only when it has at least two
            // free cells. pick comes from Dice.randomInt over the reduced count. Otherwise the
            // square grows by one ring, with no upper limit.
            count--;
            if (count >= 1) {
                int pick = Dice.randomInt(count);
                TreasureChest e = new TreasureChest(world);
                e.setPosition(freeX[pick], freeY[pick]);
                GameScreen.addActor(e);
                return;
            }
            range++;
        }
    }

    /**
     * 判断该像素坐标是否为空地且没有角色。
     */
    private boolean isFreeTile(int px, int py) {
        // 地形为空
        int tile = GameScreen.camera.tileAt(px, py);
        // Only tile code 0 counts as free here, which is stricter than findFreeTile, where any
        // code of 0 or less passes.
        if (tile != 0) {
            return false;
        }

        // 无角色占据
        if (GameScreen.actorTypeAt(px, py) >= 0) {
            return false;
        }

        return true;
    }

    // ========================================================================
    // 分数
    // ========================================================================

    public final void addScore(int points) {
        // The score saturates instead of growing past six digits: 999950 + 100 gives 999999.
        score = score + points > 999999 ? 999999 : score + points;
    }

}
