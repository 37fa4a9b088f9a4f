import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
    static int sceneState;
    static Graphics graphics = null;
    static long frameCounter3 = 0L;
    static short[][] tileData;
    static byte[][] comboTable;
    public static boolean paused2;
    static Actor player;
    static Actor backupTarget;
    static Actor bonus;
    static int menuIndex;
    static int menuOffset;
    static boolean combatMode;
    static boolean inMenu;
    static boolean inTransition;
    private static byte firstStageFlag;
    private static int scrollX;
    private static int scrollY;
    public static int dirtyFlags;
    private static short[][] extraTableA;
    static int currentLevel;
    private static int scriptPos;
    static int animState2;
    private static int posX;
    private static int posY;
    private static int cursorWidth;
    private static int cursorHeight;
    private static short inputMask;
    private static int panX;
    private static int panY;
    static boolean bannerActive;
    static boolean dialogMode;
    private static byte minDifficulty;
    private static byte maxDifficulty;
    private static byte playerRank;
    static final byte[] colorTable;
    static final Actor[] activeNodes;
    private static int nextFrameTime;
    private static int hintDelta;
    private static String messageText;
    private static int messageLife;
    private static Actor focusTarget;
    private static Actor previousSelected;
    static int activeCount;
    static int lockedCount;
    static final Actor[] actorLists2;
    private static int hintTimer;
    private static int actionDelay;
    private static int levelIndex;
    private static byte[] scriptBits;
    private static byte[] savedStageFlags;
    static boolean active;
    static final Actor[] actorLists;

    private static void drawHighlights() {
        if (!dialogMode && actionDelay == 0 && levelIndex >= 0 && !inMenu && !inTransition && !paused2 && active) {
            if (currentLevel >= 0) {
                if (animState2 == 40 || animState2 == 4 || animState2 == 8 || animState2 == 88) {
                    // This is true only when inputMask has no bits set above the low five.
                    boolean flag = (inputMask | 0x1f) == 31;
                    boolean flag1 = (inputMask & 2) == 2 && combatMode;
                    boolean flag2 = (inputMask & 0x10) == 16 && (player.props[0] != 4 || (player.flags & 0x800) == 0);
                    if (!flag || !flag1 && !flag2) {
                        graphics.setColor(0xff00ff);
                        // The clip is reset to the full 320x240 screen so a clip left by earlier
                        // drawing cannot cut off the markers.
                        graphics.setClip(0, 0, 320, 240);
                        // The shift by 8 drops the fractional bits. Subtracting scroll converts to
                        // screen space, and the half zone size centres the marker.
                        drawMarker((posX >> 8) - scrollX + cursorWidth / 2, (posY >> 8) - scrollY + cursorHeight / 2, true);
                    }
                    // pulsing intensity over a 16-frame cycle
                    int pulse0 = (int) (255L * (frameCounter3 & 15L) / 15L);
                    // At counter value 8, the intensity is 255 * 8 / 15 = 136.
                    graphics.setColor(pulse0, 0, pulse0);
                    // Positions carry 8 fractional bits, so 4096 lifts the indicator 16 pixels.
                    // Half the zone width is shifted by 8 to match that scale.
                    drawEdgeIndicator(posX + (cursorWidth / 2 << 8), posY + (cursorHeight / 2 << 8) - 4096, true, false, false, true);
                    // State 40 marks only the zone and skips the actor highlights.
                    if (animState2 == 40) {
                        return;
                    }
                }

                if (focusTarget != null && (focusTarget.flags & 0x800) != 0 && focusTarget != bonus
                        || focusTarget == null && (animState2 == 2 || animState2 == 42)) {
                    if (animState2 == 1 || animState2 == 2 || animState2 == 3) {
                        graphics.setColor(0xffff00);
                    } else {
                        graphics.setColor(0xffff00);
                    }
                    graphics.setClip(0, 0, 320, 240);
                    int pulse1 = (int) (255L * (frameCounter3 & 15L) / 15L);
                    if (focusTarget == null) {
                        if (animState2 == 2 || animState2 == 42) {
                            for (int l2 = 0; l2 < 4; l2++) {
                                for (Actor actor1 = actorLists[l2]; actor1 != null; actor1 = actor1.next) {
                                    // In states 2 and 42 without a focus, only flagged non-player
                                    // actors of type 9 are marked.
                                    if ((actor1.flags & 0x800) != 2048 || actor1 == player || actor1.props[0] != 9) {
                                        continue;
                                    }
                                    int i4 = actor1.centerX();
                                    int j4 = actor1.centerY();
                                    graphics.setColor(0xff0000);
                                    drawMarker((i4 >> 8) - scrollX, (j4 >> 8) - scrollY, true);
                                    graphics.setColor(pulse1, 0, 0);
                                    drawEdgeIndicator(i4, j4 - 4096, false, false, false, false);
                                }

                            }

                        }
                    } else {
                        int j2 = focusTarget.centerX();
                        int k3 = focusTarget.centerY();
                        if (animState2 == 1 || animState2 == 3) {
                            graphics.setColor(pulse1, 0, 0);
                        } else {
                            graphics.setColor(pulse1, pulse1, 0);
                        }
                        drawMarker((j2 >> 8) - scrollX, (k3 >> 8) - scrollY, true);
                        drawEdgeIndicator(j2, k3 - 4096, false, false, false, animState2 != 40);
                    }
                    return;
                }
                // States 96 and 144 draw nothing beyond the zone.
                if (animState2 == 96 || animState2 == 144) {
                    return;
                }
                // This is set after the first listed actor, so only that actor's indicator can get
                // a true last argument.
                boolean flag5 = false;
                for (int k2 = 0; k2 < 4; k2++) {
                    for (Actor actor = actorLists[k2]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) != 2048 || actor == player) {
                            continue;
                        }
                        if (animState2 == 2 && actor.props[0] == 9 || animState2 == 3) {
                            graphics.setColor(0xff0000);
                        } else {
                            graphics.setColor(0xffff00);
                        }
                        graphics.setClip(0, 0, 320, 240);
                        int l3 = actor.centerX();
                        int k4 = actor.centerY();
                        if (hintTimer <= 0 && focusTarget == actor) {
                            drawMarker((l3 >> 8) - scrollX, (k4 >> 8) - scrollY, true);
                        }
                        int pulse2 = (int) (255L * (frameCounter3 & 15L) / 15L);
                        if (animState2 == 2 && actor.props[0] == 9 || animState2 == 3) {
                            graphics.setColor(pulse2, 0, 0);
                        } else {
                            graphics.setColor(pulse2, pulse2, 0);
                        }
                        // Indicators wait until highlightDelay runs out. They appear for list 3 in
                        // states 32 and 40 when the bonus and focus test holds, or for list 0 in
                        // state 16.
                        if (hintTimer <= 0 && ((bonus == null && actor == focusTarget || bonus != null && bonus != focusTarget) && k2 == 3 && (animState2 == 32 || animState2 == 40) || animState2 == 16 && k2 == 0)) {
                            drawEdgeIndicator(l3, k4 - 4096, false, false, false, !flag5 && animState2 != 40);
                        }
                        if (!flag5) {
                            flag5 = true;
                        }
                    }

                }

            } else {
                // Each group spans 30 stages, and l1 is the absolute stage number.
                int i1 = levelIndex * 30;
                int i2 = i1 + 30;
                for (int l1 = i1; l1 < i2; l1++) {
                    // two flag bits per stage, four stages per byte
                    if (((scriptBits[l1 / 4] & 0xff) >> (l1 % 4 << 1) & 1) != 1) {
                        continue;
                    }
                    short word0 = extraTableA[l1 - i1][3];
                    short word1 = extraTableA[l1 - i1][2];
                    int i3 = frameX(word0, word1) >> 8;
                    int l4 = frameY(word0, word1) >> 8;
                    graphics.setColor(0xa0ff);
                    graphics.setClip(0, 0, 320, 240);
                    drawMarker(i3 - scrollX, l4 - scrollY, true);
                    // Addition binds before the shift, so this is (i3 + 12) << 8. The fourth
                    // argument is true for the last ten stages of the group.
                    drawEdgeIndicator(i3 + 12 << 8, l4 + 12 << 8, false, true, l1 - i1 >= 20, false);
                }

            }
        }
    }

    public static void onObjectUpdated(Actor actor) {
        if (actor.props[16] >= comboTable[actor.props[2]].length) {
            // Past the end of the combo row and above comboThreshold, maxPriority is pinned at the
            // byte maximum.
            if (actor.props[16] > minDifficulty) {
                maxDifficulty = 127;
            }
        }
        sortPriorities();
    }

    /**
     * This is a descending exchange sort over four entries. activeNodes is swapped in step so each
     * actor keeps its own priority.
     */
    private static void sortPriorities() {
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (colorTable[i] < colorTable[j]) {
                    byte byte0 = colorTable[i];
                    colorTable[i] = colorTable[j];
                    colorTable[j] = byte0;
                    Actor actor = activeNodes[i];
                    activeNodes[i] = activeNodes[j];
                    activeNodes[j] = actor;
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            // maxPriority is only raised here, never lowered.
            if (activeNodes[k] != player && maxDifficulty < colorTable[k]) {
                maxDifficulty = colorTable[k];
            }
        }

        byte byte1;
        // The scan has no bound, so the player must be present in activeNodes; otherwise it runs
        // past the end of the array.
        for (byte1 = 0; activeNodes[byte1] != player; byte1++) ;
        if (playerRank != byte1) {
            playerRank = byte1;
            dirtyFlags |= 4;
        }
    }

    public static void dispatchEvent(Actor actor, int i) {
        if (lockedCount > 0) {
            for (int k = 0; k < lockedCount; k++) {
                if (i == 1) {
                    actorLists2[k].sendEvent(1, actor);
                    actorLists2[k].flags &= ~0x200100;
                } else if (i == 2) {
                    actorLists2[k].sendEvent(514, actor);
                    actorLists2[k].reset();
                } else if (i == 4 && backupTarget != null && ((backupTarget.flags & 0x800) == 2048 || backupTarget.props[6] == 7 || backupTarget.props[6] == 5)) {
                    actorLists2[k].sendEvent((byte) 3, backupTarget);
                }
            }

        }
        // A negative stageIndex has no script row, and aFrameXArray is indexed below.
        if (currentLevel < 0) {
            return;
        }
        if (lockedCount > 0 && actor.stats[0] <= 0) {
            for (int j = 0; j < lockedCount; j++) {
                if (actor != actorLists2[j] || (actor.flags & 0x800) == 0) {
                    continue;
                }
                startLevel();
                return;
            }

        }
        if ((actor.flags & 0x1000) == 4096 && actor.stats[0] <= 0) {
            startLevel();
            return;
        }
        if (dialogMode && (actor.props[6] == 2 || actor.props[6] == 3) && actor.stats[0] <= 0) {
            startLevel();
            return;
        }
        // While actionDelay is nonzero, events do not advance the script.
        if (actionDelay != 0) {
            return;
        }
        short aword0[] = extraTableA[currentLevel];
        int l = scriptPos + 1;
        if (actor == player) {
            if (bannerActive && i == 8) {
                startLevel();
                return;
            }
            switch (i) {
                case 1:
                    // This is saved so that event 2 can put the previous focus back.
                    previousSelected = focusTarget;
                    if (animState2 == 32 && (actor.flags & 0x800) != 0 && actor == focusTarget) {
                        focusTarget = null;
                        advanceScript();
                        return;
                    }
                    if (animState2 == 40 && (actor.flags & 0x800) != 0 && actor == focusTarget) {
                        focusTarget = null;
                    }
                    if (animState2 == 33) {
                        focusTarget = null;
                        advanceScript();
                    }
                    break;

                case 2:
                    focusTarget = previousSelected;
                    // The zone is converted to the same 8-bit fixed point as the actor positions
                    // before the hit test.
                    if (animState2 == 4 && (actor.flags & 0x4000) != 0 && actor.intersects(posX, posY, posX + (cursorWidth << 8), posY + (cursorHeight << 8))) {
                        hintDelta = 7000;
                        messageLife = 7000;
                        messageText = getString(61);
                        actor.flags |= 4;
                        dirtyFlags |= 0x20;
                    }
                    if (animState2 == 34) {
                        focusTarget = null;
                        advanceScript();
                    }
                    break;

                case 14:
                    if (animState2 == 41) {
                        // The offsets are 160 and 99 pixels in the same fixed point. 160 is half
                        // the 320-pixel width, so the player ends up centred horizontally.
                        setCameraPosition(player.x - 40960, player.y - 25344);
                        focusTarget = null;
                        advanceScript();
                    }
                    break;
            }
        }
        if ((actor.flags & 0x800) == 0) {
            return;
        }
        if (bannerActive) {
            if (i == 8) {
                for (int i1 = 0; i1 < activeNodes.length; i1++) {
                    if (activeNodes[i1] == actor) {
                        activeNodes[i1] = null;
                        // A value of -1 sorts the emptied slot below any non-negative priority.
                        // Once nulled, the entry can no longer match, even after sortPriorities
                        // reorders the arrays.
                        colorTable[i1] = -1;
                        sortPriorities();
                    }
                }

            }
            return;
        }
        switch (animState2) {
            case 1:
            case 2:
                if (actor.stats[0] <= 0) {
                    if (actor == focusTarget) {
                        // A non-negative slot means the actor is counted in assignedCount.
                        // Clearing both keeps that count matched to the assigned actors.
                        if (actor.id >= 0) {
                            activeCount--;
                            actor.id = -1;
                        }
                        focusTarget = null;
                    }
                    short word0;
                    // The script word after scriptPos is a condition mask. Bit 2 applies in
                    // combat, bit 1 outside combat, and 0x10 applies when the player is not type 4
                    // or no longer has flag 0x800. The same tests drive flag1 and flag2 in
                    // drawHighlights.
                    if (((word0 = aword0[l + 1]) & 2) == 2 && combatMode || (word0 & 1) == 1 && !combatMode || (word0 & 0x10) == 16 && (player.props[0] != 4 || (player.flags & 0x800) == 0)) {
                        startLevel();
                        return;
                    }
                }
                return;

            case 4:
            case 32:
            case 40:
                if ((actor.flags & 3) == 3 && actor.stats[0] <= 0) {
                    if (actor == focusTarget) {
                        focusTarget = null;
                    }
                    break;
                }
                return;

            case 8:
                if (actor.props[0] != 6 || actor.stats[0] > 0 || (aword0[l + 1] & 2) != 2) {
                    return;
                }
                break;

            default:
                return;
        }
        // Only the cases that break out of the switch reach this point.
        startLevel();
    }

    private static void clearCell(int i, boolean obj) {
        for (Actor actor = actorLists[i]; actor != null; ) {
            // next is read first so the walk does not rely on the link after the actor is
            // released.
            Actor actor1 = actor.next;
            releaseObject(i, actor);
            actor = actor1;
        }

        actorLists[i] = null;
    }


    private static void loadStage() {
        scriptPos = 0;
        actionDelay = 0;
        nextFrameTime = 0;
        activeCount = 0;
        animState2 = extraTableA[currentLevel][1];
        int l = currentLevel + levelIndex * 30;
        int index = l / 4;
        // Only absolute stage 1 sets this flag.
        if (l == 1) {
            firstStageFlag = 1;
        }
        // The snapshot is taken before this stage is marked, so restoreStageFlags undoes the mark
        // along with any later changes.
        System.arraycopy(scriptBits, 0, savedStageFlags, 0, scriptBits.length);
        // Each stage owns two bits, four stages per byte. For example, stage 37 uses byte 9 with a
        // shift of 2, which is mask 0x0C. Both bits are set here, while drawHighlights tests only
        // the low one.
        scriptBits[index] &= ~(3 << (l % 4 << 1));
        scriptBits[index] |= 3 << (l % 4 << 1);
        panX = -320;
        panY = -240;
    }


    public static void restoreStageFlags() {
        System.arraycopy(savedStageFlags, 0, scriptBits, 0, savedStageFlags.length);
    }

    public static Actor findObject(int i, int j, int k) {
        Actor backup = null;
        for (Actor actor = actorLists[i]; actor != null; actor = actor.next) {
            // A negative j matches any type. Only flagged actors in slot k count, and the first
            // match is returned, or null when there is none.
            if ((j >= 0 && actor.props[0] != j) || (actor.flags & 0x800) != 2048 || actor.id != k) {
                continue;
            }
            backup = actor;
            break;
        }

        return backup;
    }

}
