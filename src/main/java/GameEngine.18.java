import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable {
    private static int selectionMode;
    static int frameCounter2;
    private static boolean endingActive = false;
    static boolean running = true;
    static boolean copAllowed = true;
    private static boolean hasSave;
    private static byte level = 1;
    static Graphics graphics = null;
    private static long frameTime;
    static long frameCounter3 = 0L;
    private static long clockMs = 0L;
    static int[][] debugBoxes;
    static short[][] levelMap;
    static int actorCount;
    private static int flashCount;
    static Actor player;
    static byte columnOffset;
    static byte animIndex;
    static byte dirIndex;
    static final int[] counters;
    static short health;
    static int coinCount;
    private static byte difficulty;
    private static byte aggression;
    static boolean combatMode;
    private static byte initFlag;
    static int currentLayer;
    private static long lastFocusTime;
    private static int heroClass;
    static Animation hud;
    static boolean debugDraw;
    public static boolean fading;
    static final short[] baseStats;
    private static short[] cooldowns2;
    private static int recordSize;
    private static boolean bought;
    private static short[] extraStats;
    private static short[][] extraTableD;
    static int currentLevel;
    static int animState2;
    static boolean dialogMode;
    static int lockedCount;
    static final Actor[] actorLists2;
    private static byte[] queueFlags;
    static String message;
    private static String hintText;
    private static int messageTimer;
    private static byte[] scriptBits;
    private static final byte[] scriptFlags;
    static boolean active;
    static int cameraX2;
    static int cameraY2;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    static final Actor[] actorLists;
    static byte[] mapData;
    private static int mapPixelWidth;
    private static int mapHeight;
    static Graphics backBuffer;
    private static int cachedCellX;
    private static int cachedCellY;
    static int cameraTileX;
    static int cameraTileY;
    static int boxBaseX;
    static int boxBaseY;
    private static int cameraX3;
    private static int cameraY3;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    private static byte cameraMode;
    public static int aimAngle;
    private static int scriptIndex;
    private static int scriptPos2;
    private static int waitCounter;
    static Actor activeActor;
    private static int saveOffsetFlag;
    private static int saveOffsetTime;
    private static int saveOffsetMusic;
    private static int saveRecordSize;
    private static byte[] saveBuffer;

    /**
     * Draws a thick line between two points on the backBuffer, wrapping it around the edges of the
     * 336x224 buffer.
     */
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int length, int color) {
        // baseX and baseY are the camera position rounded down to 16 px. Their remainders modulo
        // 336x224 give where the view origin sits in the wrapping back buffer.
        int baseX = (cameraTileX / 16) << 4;
        int baseY = (cameraTileY / 16) << 4;
        // Input coordinates are in 1/256 px, so they are shifted down to pixels before the buffer
        // offset is applied.
        int offX = (x1 >> 8) - baseX;
        int offY = (y1 >> 8) - baseY;
        int clipX = baseX % 336;
        int clipY = baseY % 224;
        int startX = offX + clipX;
        int startY = offY + clipY;
        int endX = startX + ((x2 - x1) >> 8);
        int endY = startY + ((y2 - y1) >> 8);

        backBuffer.setColor(color);
        backBuffer.setClip(clipX, clipY, 336 - clipX, 224 - clipY);
        for (int k = 0; k < length; k++) {
            // Each of the `length` strokes is shifted 1 px right and half a pixel down to thicken
            // the line.
            backBuffer.drawLine(startX + k, startY + (k / 2), endX + k, endY + (k / 2));
        }

        // A line crossing the right edge of the buffer is redrawn 336 px to the left into the
        // wrapped-around columns. The inner block covers the corner where both axes wrap.
        if (startX > 336 - clipX || endX > 336 - clipX) {
            backBuffer.setClip(0, clipY, clipX, 224 - clipY);
            for (int k = 0; k < length; k++) {
                backBuffer.drawLine(startX + k - 336, startY + (k / 2), endX + k - 336, endY + (k / 2));
            }
            if (startY > 224 - clipY || endY > 224 - clipY) {
                backBuffer.setClip(0, 0, clipX, clipY);
                for (int k = 0; k < length; k++) {
                    backBuffer.drawLine(startX + k - 336, startY + (k / 2) - 224, endX + k - 336, endY + (k / 2) - 224);
                }
            }
        }

        if (startY > 224 - clipY || endY > 224 - clipY) {
            backBuffer.setClip(clipX, 0, 336 - clipX, clipY);
            for (int k = 0; k < length; k++) {
                backBuffer.drawLine(startX + k, startY + (k / 2) - 224, endX + k, endY + (k / 2) - 224);
            }
        }
        // The clip is restored to the whole buffer so that later drawing is not cut to the last
        // region.
        backBuffer.setClip(0, 0, 336, 224);
    }

    /**
     * Utility method to determine if a specific point is currently visible within the active camera
     * viewport.
     */
    private static boolean isInView(int x, int y) {
        // The view is 320x198 px (81920 x 50688 in 8.8 fixed point). All bounds are strict, so a
        // point exactly on the top or left edge counts as outside.
        if (x < boxBaseX + 81920 && y < boxBaseY + 50688 && x > boxBaseX && y > boxBaseY) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a given actor's bounding box overlaps the camera's viewport, or the dialog box area
     * while a dialog is shown.
     */
    public static boolean isOnScreen(Actor actor) {
        if (!dialogMode) {
            // stats[2] and stats[3] offset the box's left and top from x and y, and stats[4]
            // and stats[5] are its width and height.
            if (actor.x - actor.stats[2] + actor.stats[4] > boxBaseX
                    && actor.y - actor.stats[3] + actor.stats[5] > boxBaseY
                    && actor.x - actor.stats[2] < boxBaseX + 81920
                    && actor.y - actor.stats[3] < boxBaseY + 50688) {
                return true;
            }
            return false;
        } else if (actor.x - actor.stats[2] + actor.stats[4] > boxBaseX + boxX
                && actor.y - actor.stats[3] + actor.stats[5] > boxBaseY + boxY
                && actor.x - actor.stats[2] < boxBaseX + boxX + boxWidth
                && actor.y - actor.stats[3] < boxBaseY + boxY + boxHeight) {
            return true;
        }
        return false;
    }

    /**
     * Sets the camera's current position to an exact coordinate, clamping it within map boundaries.
     */
    private static void setCameraPosition(int x, int y) {
        GameEngine.boxBaseX = x;
        GameEngine.boxBaseY = y;
        GameEngine.boxBaseX = Math.max(0, boxBaseX);
        GameEngine.boxBaseY = Math.max(0, boxBaseY);
        // The shift binds looser than the subtraction, so the limit is (mapPixelWidth - 321) << 8.
        // This keeps the 320x198 view inside the map.
        GameEngine.boxBaseX = Math.min(boxBaseX, mapPixelWidth - 320 - 1 << 8);
        GameEngine.boxBaseY = Math.min(boxBaseY, mapHeight - 198 - 1 << 8);
        GameEngine.cameraTileX = boxBaseX >> 8;
        GameEngine.cameraTileY = boxBaseY >> 8;
        GameEngine.cameraX3 = boxBaseX;
        GameEngine.cameraY3 = boxBaseY;
        GameEngine.cameraSpeedX = 0;
        GameEngine.cameraSpeedY = 0;
        // Marking the cached cell invalid makes the next moveCamera move and redraw instead of
        // taking the idle shortcut.
        GameEngine.cachedCellX = -1;
        GameEngine.cachedCellY = -1;
        // When frameCounter2 is 6, the view is not refreshed here.
        if (frameCounter2 != 6) {
            updateView();
        }
    }

    /**
     * Computes the camera's target position and speed from the followed actor's movement and
     * facing.
     */
    private static void updateCamera() {
        // While fading, the player is frozen and the horizontal camera speed is cleared before any
        // targeting.
        if (fading) {
            Actor first = player;
            Actor second = player;
            int n = 0;
            second.speed = n;
            first.vy = n;
            GameEngine.cameraSpeedX = (player.vx = n);
        }
        if (cameraMode != 3 && cameraMode != 2) {
            if (cameraMode == 0) {
                if ((player.flags & 8) == 0 && player.vx == 0 && player.vy == 0) {
                    GameEngine.cameraSpeedX = 0;
                    GameEngine.cameraSpeedY = 0;
                    return;
                }
            }
            int speed;
            if ((activeActor.flags & 3) == 3) {
                speed = activeActor.speed * 12 / 16 * 10 / Actor.typeTable[0][6];
            } else {
                speed = 10;
            }

            // Velocity in 1/256 px is turned into whole pixels times 16/12. For example, vx 1536
            // (6 px) gives 96 / 12 = 8.
            GameEngine.cameraSpeedX = (activeActor.vx >> 8 << 4) / 12;
            GameEngine.cameraSpeedY = (activeActor.vy >> 8 << 4) / 12;
            if (activeActor == player) {
                long frameInterval = frameTime - lastFocusTime;
                // For 200 ms after lastFocusTime the camera holds still on the player. The
                // non-negative check ignores a clock that went backwards.
                if (frameInterval >= 0 && frameInterval < 200L) {
                    speed = 0;
                    GameEngine.cameraSpeedX = 0;
                    GameEngine.cameraSpeedY = 0;
                }
            }

            int dirX = sin(256 - (activeActor.props[1] << 4));
            int dirY = sin(64 - (256 - (activeActor.props[1] << 4)));
            int offsetX = 0;
            int offsetY = 0;
            if (dirX != 0) {
                offsetX = (dirX >= 0 ? 1 : -1) << 12;
            }
            if (dirY != 0) {
                offsetY = (dirY >= 0 ? 1 : -1) << 12;
            }

            // The target leads ahead of the actor along its facing: (speed << 4) / 12 * 320 * dirX
            // / 50. At speed 10 this is 13 * 320 / 50, about 83 units per unit of dirX.
            GameEngine.cameraX3 =
                    offsetX
                            + activeActor.centerX()
                            - 40960
                            + (speed << 4) / 12 * 320
                                    * dirX
                                    / 50;
            GameEngine.cameraY3 =
                    offsetY
                            + activeActor.centerY()
                            - 25344
                            + (speed << 4) / 12 * 198
                                    * dirY
                                    / 50;
        }
    }

    private static void centerCameraOn(Actor actor) {
        int actorCenterX = actor.centerX();
        int actorCenterY = actor.centerY();
        int heroX = player.x;
        int heroY = player.y;
        // The target is the midpoint between the actor's centre and the player's position, less
        // half the view. It is then kept within a full view width and height, minus 16 px, of the
        // player.
        GameEngine.cameraX3 = (actorCenterX + heroX) / 2 - 40960;
        GameEngine.cameraY3 = (actorCenterY + heroY) / 2 - 25344;
        GameEngine.cameraX3 = Math.min(cameraX3, heroX + 81920 - 4096);
        GameEngine.cameraY3 = Math.min(cameraY3, heroY + 50688 - 4096);
        GameEngine.cameraX3 = Math.max(cameraX3, heroX - 81920 + 4096);
        GameEngine.cameraY3 = Math.max(cameraY3, heroY - 50688 + 4096);
        GameEngine.cameraSpeedX = 0;
        GameEngine.cameraSpeedY = 0;
    }

    /**
     * Moves the camera from its current position toward its target, either at a fixed pan speed or
     * by easing, and clamps it to the map.
     */
    private static void moveCamera() {
        GameEngine.aimAngle--;
        // Within 3 px (768 units) on both axes the camera counts as arrived. A finished pan, mode
        // 2, becomes mode 3, so updateCamera stops retargeting.
        if (Math.abs(boxBaseX - cameraX3) < 768 && Math.abs(boxBaseY - cameraY3) < 768) {
            GameEngine.cameraSpeedX = 0;
            GameEngine.cameraSpeedY = 0;
            updateView();
            if (cameraMode == 2) {
                cameraMode = 3;
            }
            return;
        } else {
            if (aimAngle < 0) {
                if (cameraMode == 0
                        && (player.flags & 8) == 0
                        && player.vx == 0
                        && player.vy == 0) {
                    // While idle, the move is skipped only if the cached cell is valid.
                    // setCameraPosition sets it to -1, so the first call after a jump always
                    // moves.
                    if (GameEngine.cachedCellX != -1
                            && GameEngine.cachedCellY != -1
                            && animState2 != 193) {
                        return;
                    }
                }
            }
            int prevX = boxBaseX;
            int prevY = boxBaseY;
            // Speeds are scaled by 100 here. In mode 2 this is the whole movement; in other modes
            // easing is added on top of it.
            GameEngine.boxBaseX += cameraSpeedX * 100;
            GameEngine.boxBaseY += cameraSpeedY * 100;
            if (cameraMode == 2) {
                if (Math.abs(boxBaseX - cameraX3) <= Math.abs(cameraSpeedX * 100)) {
                    // When the next fixed step would overshoot, the speed is cut so that the next
                    // step covers half the remaining distance.
                    GameEngine.cameraSpeedX = (cameraX3 - boxBaseX) / 200;
                }
                if (Math.abs(boxBaseY - cameraY3) <= Math.abs(cameraSpeedY * 100)) {
                    GameEngine.cameraSpeedY = (cameraY3 - boxBaseY) / 200;
                }
            } else {
                // Outside pan mode the camera eases 1/9 of the remaining distance each call. For
                // example, 900 units behind gives a 100-unit move.
                GameEngine.boxBaseX += (cameraX3 - boxBaseX) * 100 / 900;
                GameEngine.boxBaseY += (cameraY3 - boxBaseY) * 100 / 900;
            }
            GameEngine.boxBaseX = Math.max(0, boxBaseX);
            GameEngine.boxBaseY = Math.max(0, boxBaseY);
            GameEngine.boxBaseX = Math.min(boxBaseX, mapPixelWidth - 320 - 1 << 8);
            GameEngine.boxBaseY = Math.min(boxBaseY, mapHeight - 198 - 1 << 8);
            if (cameraMode == 0) {
                if (combatMode) {
                    // In combat, a move that would put the player's centre more than half a view
                    // from the view centre is undone, while the player is inside the map.
                    if ((Math.abs(boxBaseX - player.centerX() + 40960) > 40960
                                    && player.centerX() > 0
                                    && player.centerX() < mapPixelWidth << 8)
                            || (Math.abs(boxBaseY - player.centerY() + 25344) > 25344
                                    && player.centerY() > 0
                                    && player.centerY() < mapHeight << 8)) {
                        GameEngine.cameraSpeedX = 0;
                        GameEngine.cameraSpeedY = 0;
                        GameEngine.boxBaseX = prevX;
                        GameEngine.boxBaseY = prevY;
                    }
                }
            }

            GameEngine.cameraTileX = boxBaseX >> 8;
            GameEngine.cameraTileY = boxBaseY >> 8;
            updateView();
        }
    }

    /**
     * Advances and executes the next action in the current camera or cutscene script, handling
     * simple target tracking or multi-step camera pans.
     */
    private static boolean runScript() {
        Actor foundActor;
        short[] script = extraTableD[scriptIndex];
        if (scriptPos2 < 0) {
            scriptPos2 = 0;
        } else {
            // script[scriptPos2] holds the number of fields that follow in this entry, so the next
            // entry starts that many plus one further on. A negative position means the script has
            // not started yet.
            scriptPos2 += script[scriptPos2] + 1;
        }
        // Running past the end of the script hands the camera back to the player in follow mode
        // and reports that the script is finished.
        if (scriptPos2 >= script.length) {
            cameraMode = 0;
            activeActor = player;
            return true;
        }

        // The opcode is the first field after the length. Cases 3, 5 and 4 fall through on
        // purpose: they switch to pan mode 2 and then aim exactly as cases 0/2 and 1 do.
        switch (script[scriptPos2 + 1]) {
            case 3:
            case 5:
                cameraMode = 2;
            case 0:
            case 2:
                if (script[scriptPos2 + 1] == 5 || script[scriptPos2 + 1] == 2) {
                    foundActor = player;
                } else {
                    int actorType = -1;
                    // The field value picks the actor list: 0 selects list 2, 1 selects list 3 and
                    // 2 selects list 0. The search then takes the first actor with flag 2048 whose
                    // type matches.
                    if (script[scriptPos2 + 2] == 0) {
                        actorType = 2;
                    } else if (script[scriptPos2 + 2] == 1) {
                        actorType = 3;
                    } else if (script[scriptPos2 + 2] == 2) {
                        actorType = 0;
                    }
                    foundActor = actorLists[actorType];
                    while (foundActor != null
                            && ((foundActor.flags & 2048) == 0
                                    || foundActor.id != script[scriptPos2 + 3])) {
                        foundActor = foundActor.next;
                    }
                }
                activeActor = foundActor;
                GameEngine.cameraX3 = activeActor.centerX() - 40960;
                GameEngine.cameraY3 = activeActor.centerY() - 25344;
                break;

            case 4:
                cameraMode = 2;
            case 1:
                if (script[scriptPos2 + 2] == 3) {
                    GameEngine.cameraX3 =
                            frameX(script[scriptPos2 + 4], script[scriptPos2 + 3])
                                    + (frameAttrA(script[scriptPos2 + 4], script[scriptPos2 + 3]) / 2
                                            << 8);
                    GameEngine.cameraY3 =
                            frameY(script[scriptPos2 + 4], script[scriptPos2 + 3])
                                    + (frameAttrB(script[scriptPos2 + 4], script[scriptPos2 + 3]) / 2
                                            << 8);
                } else if (script[scriptPos2 + 2] == 4) {
                    short tileIndex = script[scriptPos2 + 4];
                    int tileType = mapData[tileIndex] & 31;
                    GameEngine.cameraX3 =
                            Actor.offsetX(tileType, script[scriptPos2 + 3])
                                    + (indexToPixelX(tileIndex) << 8);
                    GameEngine.cameraY3 =
                            Actor.offsetY(tileType, script[scriptPos2 + 3])
                                    + (indexToPixelY(tileIndex) << 8);
                }

                // All targets are actor or frame centres, so subtracting half the view (160 and 99
                // px in 8.8 fixed point) turns them into a top-left corner.
                GameEngine.cameraX3 -= 40960;
                GameEngine.cameraY3 -= 25344;
                break;

            case 6:
                if (script[scriptPos2 + 2] > 0) {
                    // Waits are given in seconds in the script and stored in milliseconds. A value
                    // that is not positive stores -1.
                    waitCounter = script[scriptPos2 + 2] * 1000;
                } else {
                    waitCounter = -1;
                }
                cameraMode = 1;
                break;

            case 7:
                waitCounter = script[scriptPos2 + 2] * 1000;
                break;

            case 8:
                waitCounter = 0;
                break;

            case 9:
                actorCount = 0;
                message = getString(script[scriptPos2 + 2]);
                messageTimer = 0;
                heroClass = script[scriptPos2 + 3];
                break;
        }
        GameEngine.cameraX3 = Math.max(0, cameraX3);
        GameEngine.cameraY3 = Math.max(0, cameraY3);
        GameEngine.cameraX3 = Math.min(cameraX3, mapPixelWidth - 320 - 1 << 8);
        GameEngine.cameraY3 = Math.min(cameraY3, mapHeight - 198 - 1 << 8);
        // Opcodes 7, 8 and 9 leave the camera speed as it was. Only the aiming opcodes reset it.
        if (script[scriptPos2 + 1] != 7 && script[scriptPos2 + 1] != 8 && script[scriptPos2 + 1] != 9) {
            if (cameraMode == 2) {
                int signX = cameraX3 - boxBaseX > 0 ? 1 : -1;
                int signY = cameraY3 - boxBaseY > 0 ? 1 : -1;
                // In pan mode 2, moveCamera moves speed * 100 per step, so dividing by 10000
                // covers 1/100 of the distance per step. A step under 16 px is raised to 40 * 100
                // = 4000 units. For example, a 320 px pan (81920) gives speed 8, which is an
                // 800-unit step, so it is raised to 40.
                GameEngine.cameraSpeedX = (cameraX3 - boxBaseX) / 10000;
                GameEngine.cameraSpeedY = (cameraY3 - boxBaseY) / 10000;
                if (Math.abs(cameraSpeedX * 100) < 4096) {
                    if (signX < 0) {
                        GameEngine.cameraSpeedX = -40;
                    } else {
                        GameEngine.cameraSpeedX = 40;
                    }
                }
                if (Math.abs(cameraSpeedY * 100) < 4096) {
                    if (signY < 0) {
                        GameEngine.cameraSpeedY = -40;
                    } else {
                        GameEngine.cameraSpeedY = 40;
                    }
                }
            } else {
                GameEngine.cameraSpeedX = 0;
                GameEngine.cameraSpeedY = 0;
            }
        }
        return false;
    }

    /**
     * Saves the selection mode, level and init flag to the "Gangstar2" RecordStore.
     */
    private static boolean saveProgress() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            records = store.enumerateRecords(null, null, false);
            // Only bytes 0 to 2 are set here, but the whole saveBuffer is written. The first
            // record is reused if present; otherwise one is added.
            saveBuffer[0] = (byte) GameEngine.selectionMode;
            saveBuffer[1] = GameEngine.level;
            saveBuffer[2] = GameEngine.initFlag;
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            } else {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
        return true;
    }

    /**
     * Loads or saves all player and game progress to the RMS (Record Management System). This method
     * is responsible for writing the current game state to the record store and reading it back when
     * a saved game is loaded.
     */
    private static boolean loadOrSaveRecord(boolean save) {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("Gangstar Miami", true);
            records = store.enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) GameEngine.selectionMode;
                saveBuffer[1] = GameEngine.level;
                saveBuffer[2] = GameEngine.initFlag;
                // The coin count is capped at 999,999,999 before it is packed into bytes 3 to 6,
                // big-endian.
                if (coinCount > 999999999) {
                    coinCount = 999999999;
                }

                saveBuffer[3] = (byte) (GameEngine.coinCount >> 24);
                saveBuffer[4] = (byte) (GameEngine.coinCount >>> 16);
                saveBuffer[5] = (byte) (GameEngine.coinCount >>> 8);
                saveBuffer[6] = (byte) GameEngine.coinCount;
                saveBuffer[7] = GameEngine.difficulty;
                // Only the low 8 bits of health are stored. The load reads them back
                // sign-extended, so the value survives the round trip only in the byte range.
                saveBuffer[8] = (byte) GameEngine.health;
                System.arraycopy(GameEngine.queueFlags, 0, saveBuffer, 9, 1);
                System.arraycopy(GameEngine.scriptBits, 0, saveBuffer, 10, 15);
                int min = Math.min(25, GameEngine.coinCount / 100000);
                int unlocked = 0;
                // Each byte of scriptBits holds four 2-bit states; count those equal to 2
                for (int bit = 0; bit < 60; bit++) {
                    if (((GameEngine.scriptBits[bit / 4] & 255) >> (bit % 4 << 1) & 3) == 2) {
                        unlocked++;
                    }
                }

                // Aggression is the coin part, capped at 25, plus the count scaled from 0..60 to
                // 0..75, kept below 100 because it indexes a table in percent of its length. For
                // example, 2,500,000 coins and 30 matching states give 25 + 37 = 62.
                GameEngine.aggression = (byte) Math.min(99, min + unlocked * 75 / 60);
                saveBuffer[25] = aggression;
                saveBuffer[26] = 0;
                for (int idx = 0; idx < 4; idx++) {
                    // Byte 26 was cleared above because this ORs bits into it. Each scriptFlags
                    // entry must be 0 or 1, or it will spill into the bits of the other flags.
                    saveBuffer[26] |= GameEngine.scriptFlags[idx] << idx;
                }

                // Six counters are packed big-endian into bytes 30 to 53. Bytes 27 to 29 are not
                // written.
                for (int idx = 0; idx < 6; idx++) {
                    saveBuffer[30 + (idx << 2)] = (byte) (GameEngine.counters[idx] >> 24);
                    saveBuffer[30 + (idx << 2) + 1] = (byte) (GameEngine.counters[idx] >>> 16);
                    saveBuffer[30 + (idx << 2) + 2] = (byte) (GameEngine.counters[idx] >>> 8);
                    saveBuffer[30 + (idx << 2) + 3] = (byte) GameEngine.counters[idx];
                }

                saveBuffer[54] = GameEngine.columnOffset;
                saveBuffer[55] = GameEngine.animIndex;
                saveBuffer[56] = GameEngine.dirIndex;
                // 14 cooldowns go into bytes 57 to 84 and 70 base stats into bytes 85 to 224, two
                // big-endian bytes each.
                for (int idx = 0; idx < 14; idx++) {
                    saveBuffer[57 + (idx << 1)] = (byte) (GameEngine.cooldowns2[idx] >>> 8);
                    saveBuffer[57 + (idx << 1) + 1] = (byte) GameEngine.cooldowns2[idx];
                }

                for (int idx = 0; idx < 70; idx++) {
                    saveBuffer[85 + (idx << 1)] = (byte) (GameEngine.baseStats[idx] >>> 8);
                    saveBuffer[85 + (idx << 1) + 1] = (byte) GameEngine.baseStats[idx];
                }
                // extraStats starts at byte 225 and takes 14 * recordSize bytes. The flag, time
                // and music offsets must lie past that range and inside saveBuffer.
                for (int idx = 0; idx < 7 * GameEngine.recordSize; idx++) {
                    saveBuffer[225 + (idx << 1)] = (byte) (GameEngine.extraStats[idx] >>> 8);
                    saveBuffer[225 + (idx << 1) + 1] = (byte) GameEngine.extraStats[idx];
                }

                saveBuffer[GameEngine.saveOffsetFlag] = (byte) (GameEngine.bought ? 1 : 0);
                // The clock is stored as whole seconds in four big-endian bytes, so the
                // milliseconds are dropped. A load returns the clock to a multiple of 1000.
                saveBuffer[GameEngine.saveOffsetTime] =
                        (byte) ((int) (GameEngine.clockMs / 1000L) >> 24);
                saveBuffer[GameEngine.saveOffsetTime + 1] =
                        (byte) ((int) (GameEngine.clockMs / 1000L) >>> 16);
                saveBuffer[GameEngine.saveOffsetTime + 2] =
                        (byte) ((int) (GameEngine.clockMs / 1000L) >>> 8);
                saveBuffer[GameEngine.saveOffsetTime + 3] =
                        (byte) (int) (GameEngine.clockMs / 1000L);
                saveBuffer[saveOffsetMusic] = (byte) (debugDraw ? 1 : 0);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                try {
                    // On an empty store, nextRecordId throws InvalidRecordIDException, and the
                    // load then returns false.
                    byte[] record = store.getRecord(records.nextRecordId());
                    // A record of any other length is rejected whole and nothing is assigned. The
                    // layout is only read back when it matches saveRecordSize exactly.
                    if (record.length == saveRecordSize) {
                        selectionMode = record[0] & 255;
                        level = record[1];
                        initFlag = record[2];
                        coinCount =
                                (record[3] & 255) << 24
                                        | (record[4] & 255) << 16
                                        | (record[5] & 255) << 8
                                        | record[6] & 255;
                        difficulty = record[7];
                        health = (short) record[8];
                        System.arraycopy(record, 9, GameEngine.queueFlags, 0, 1);
                        System.arraycopy(record, 10, GameEngine.scriptBits, 0, 15);
                        GameEngine.aggression = record[25];
                        for (int idx = 0; idx < 4; idx++) {
                            GameEngine.scriptFlags[idx] = (byte) (record[26] >> idx & 1);
                        }

                        for (int idx = 0; idx < 6; idx++) {
                            GameEngine.counters[idx] =
                                    (record[30 + (idx << 2)] & 255) << 24
                                            | (record[30 + (idx << 2) + 1] & 255) << 16
                                            | (record[30 + (idx << 2) + 2] & 255) << 8
                                            | record[30 + (idx << 2) + 3] & 255;
                        }

                        GameEngine.columnOffset = record[54];
                        GameEngine.animIndex = record[55];
                        GameEngine.dirIndex = record[56];
                        for (int idx = 0; idx < 14; idx++) {
                            GameEngine.cooldowns2[idx] =
                                    (short)
                                            ((record[57 + (idx << 1)] & 255) << 8
                                                    | record[57 + (idx << 1) + 1] & 255);
                        }

                        for (int idx = 0; idx < 70; idx++) {
                            GameEngine.baseStats[idx] =
                                    (short)
                                            ((record[85 + (idx << 1)] & 255) << 8
                                                    | record[85 + (idx << 1) + 1] & 255);
                        }
                        for (int idx = 0; idx < 7 * GameEngine.recordSize; idx++) {
                            GameEngine.extraStats[idx] =
                                    (short)
                                            ((record[225 + (idx << 1)] & 255) << 8
                                                    | record[225 + (idx << 1) + 1] & 255);
                        }

                        GameEngine.bought = record[GameEngine.saveOffsetFlag] > 0;
                        clockMs =
                                ((record[saveOffsetTime] & 255) << 24
                                                | (record[GameEngine.saveOffsetTime + 1] & 255)
                                                        << 16
                                                | (record[GameEngine.saveOffsetTime + 2] & 255)
                                                        << 8
                                                | record[GameEngine.saveOffsetTime + 3] & 255)
                                        * 1000;
                        debugDraw = record[saveOffsetMusic] != 0;
                        // A save counts as present only when the first 2-bit state of scriptBits
                        // is 2. resetGameData sets that state to 1.
                        if ((GameEngine.scriptBits[0] & 3) == 2) {
                            GameEngine.hasSave = true;
                        }
                    } else {
                        return false;
                    }
                } catch (InvalidRecordIDException e) {
                    // The enumeration is reset before the early return. The finally block resets
                    // and destroys it as well.
                    records.reset();
                    return false;
                }
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
        return true;
    }

    /**
     * Resets all core game states and data flags to their default initial conditions and saves
     * them.
     */
    private static void resetGameData() {
        GameEngine.endingActive = false;
        GameEngine.clockMs = 0L;
        GameEngine.bought = false;
        GameEngine.flashCount = 0;
        GameEngine.coinCount = 0;
        GameEngine.difficulty = 0;
        GameEngine.health = 100;
        for (int i = 0; i < scriptBits.length; i++) {
            GameEngine.scriptBits[i] = 0;
        }
        // Every scriptBits state starts at 0, except the first, which starts at 1.
        GameEngine.scriptBits[0] = 1;
        for (int i = 0; i < 14; i++) {
            GameEngine.cooldowns2[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            GameEngine.scriptFlags[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            GameEngine.counters[i] = 0;
        }
        for (int i = 0; i < 70; i++) {
            GameEngine.baseStats[i] = 0;
        }
        for (int i = 0; i < 7 * recordSize; i++) {
            GameEngine.extraStats[i] = 0;
        }
        flushQueue();
        updateQueueState();
        // counters[0] is set to -1 only after flushQueue and updateQueueState have run with all
        // counters zeroed.
        GameEngine.counters[0] = -1;
        GameEngine.columnOffset = 0;
        GameEngine.dirIndex = 63;
        GameEngine.animIndex = 0;
        GameEngine.currentLevel = -1;
        GameEngine.hintText = "";
        GameEngine.debugDraw = false;
        GameEngine.hasSave = false;
        // The fresh state is written at once, replacing any existing record in the store.
        loadOrSaveRecord(true);
    }
}
