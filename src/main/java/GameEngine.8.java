import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
    static int damageScale = 100;
    private static int[] levelScores;
    private static byte[] comboDelays;
    static byte[] byteTable;
    static short[] bonusDurations;
    private static short[] stateDurations;
    private static byte[] coinRanks;
    private static int cursor;
    static boolean running = true;
    static boolean soundOn = true;
    static Graphics graphics = null;
    private static byte[] keyStates;
    private static int stickDirection;
    private static long frameTime;
    static long elapsedTime = 0L;
    static long lastTime = 0L;
    private static short[][] animFrames;
    static short[][] mapTables;
    static byte[][] layers;
    static byte[][] overlays;
    private static byte[] actionTable;
    static int mapVariant;
    static short[][] paths;
    static byte[] mapFlags;
    static boolean paused;
    static Animation[] sprites;
    static int actorCount;
    static int animTick;
    private static int boardTimer;
    static int animCounter;
    static boolean demoMode;
    static int viewWidth;
    static int viewHeight;
    private static int screenId;
    public static boolean suspended;
    public static boolean paused2;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int comboIndex;
    private static boolean[] optionChecked;
    static Actor player;
    static Actor onFootActor;
    static byte columnOffset;
    static byte animIndex;
    static byte dirIndex;
    static byte vehicleIndex;
    static short pendingHealth;
    static short health;
    static Actor backupTarget;
    static Actor bonus;
    static Actor boardTarget;
    private static Actor cachedSprite;
    private static Actor aimPoint;
    static int hitIndex;
    static int actionMode;
    static int bonusLevel;
    private static int comboTimer;
    private static int comboDecay;
    static int coinCount;
    private static byte difficulty;
    static boolean combatMode;
    static boolean inMenu;
    static boolean boosting;
    static boolean allowInput;
    static boolean inTransition;
    private static boolean cutscenePending;
    private static boolean exitPending;
    private static byte initFlag;
    static int currentLayer;
    private static long lastFocusTime;
    private static int[] neighborOffsets;
    private static int[] neighborSectors;
    private static int[] prevNeighborAreas;
    private static int[] currentNeighborAreas;
    private static int scrollX;
    private static int scrollY;
    private static int heroClass;
    static Animation hudAnimation;
    public static int dirtyFlags;
    private static int delay;
    private static short[] animIndexes;
    static final short[] baseStats;
    private static boolean bought;
    static int currentLevel;
    static int animState2;
    private static int posX;
    private static int posY;
    private static int cursorWidth;
    private static int cursorHeight;
    static boolean gameOver;
    static boolean bannerActive;
    private static byte playerRank;
    static final byte[] colorTable;
    static final Actor[] activeNodes;
    private static int eventId;
    private static Actor focusTarget;
    static final Actor[] actorPool;
    private static byte[] queueFlags;
    static String message;
    private static String hintText;
    private static int messageTimer;
    private static int targetCellX;
    private static int targetCellY;
    private static int hintTimer;
    private static String hintText2;
    private static int actionDelay;
    private static boolean keepMission;
    private static byte safehouseMap;
    static boolean active;
    private static boolean alertOn;
    static final Actor[] actorLists;
    private static int animStart;
    private static int animEnd;
    private static int animDelay;
    private static short[] spawnTable;
    static int tileWidth;
    static int tileHeight;
    static byte[] mapData;
    private static int mapPixelWidth;
    private static int mapHeight;
    static int cameraTileX;
    static int cameraTileY;
    static Actor activeActor;

    private static void resetScroll() {
        mapOffsetX = 0;
        mapOffsetY = 0;
    }

    /**
     * Always allocates exactly 11 flags, all false, with the count at zero. It must run before
     * isQuestFlagSet is used.
     */
    private static void resetQuestFlags() {
        optionChecked = new boolean[11];

        for (int i = 0; i < 11; ++i) {
            optionChecked[i] = false;
        }

        comboIndex = 0;
    }

    /**
     * The index must be 0 to 10.
     */
    public static boolean isQuestFlagSet(int index) {
        return optionChecked[index];
    }

    /**
     * Rebuilds the player at the current entry, either on foot, possibly re-mounted, or in a
     * parked vehicle. fullReset also clears alert state, and in gameMode 0 the mission texts.
     */
    private static void resetPlayer(boolean fullReset) {
        keepMission = false;
        combatMode = true;
        inMenu = false;
        boosting = false;
        allowInput = true;
        paused2 = false;
        inTransition = false;
        animTick = 0;
        onFootActor = null;
        gameOver = false;
        if (fullReset) {
            bonusLevel = 0;
            comboTimer = 0;
            comboDecay = 0;
        }

        if (currentLevel >= 0 && !bannerActive) {
            advanceScript();
        }

        actorCount = 0;
        actionMode = -1;
        byte map = dirIndex;
        // The low five bits of the map's sector byte pick the entry table. Each entry is three
        // shorts: x, y and direction. For example, entryIndex 2 reads elements 6, 7 and 8.
        int sector = mapData[map] & 0x1f;
        short entryX = animFrames[sector][animIndex * 3];
        short entryY = animFrames[sector][animIndex * 3 + 1];
        short entryDirection = animFrames[sector][animIndex * 3 + 2];
        // The spawn point comes from mapIndex and entryIndex as they are on entry. The level-link
        // values below overwrite both only after this point, so the player appears at the old
        // entry.
        int spawnX = entryX + indexToPixelX(map);
        int spawnY = entryY + indexToPixelY(map);
        boolean entryChanged = false;
        // levelLinks holds 11 bytes per level. Bytes 5 and 6 are the home map and entry, 7 and 8
        // the map and entry for leaving back, and 9 and 10 the map and entry for leaving forward.
        // A change here later triggers the autosave.
        if (animIndex != actionTable[columnOffset * 11 + 6] || dirIndex != actionTable[columnOffset * 11 + 5]) {
            animIndex = actionTable[columnOffset * 11 + 6];
            dirIndex = actionTable[columnOffset * 11 + 5];
            entryChanged = true;
        }

        if (bannerActive) {
            advanceScript();
            Actor actor = actorLists[3];
            int bestOrder = -1;
            Actor best = null;

            // pick the highest-ordered parked vehicle to start in
            for (; actor != null; actor = actor.next) {
                // Only actors flagged 0x800 are considered. If none is found, best stays null and
                // the next reads fail, so list 3 must hold at least one such vehicle.
                if ((actor.flags & 0x800) != 0 && actor.id > bestOrder) {
                    best = actor;
                    bestOrder = actor.id;
                }
            }

            // Starting in a vehicle empties all four slots and puts the vehicle in slot 3.
            player = allocObject(3);
            byte direction = best.props[1];
            int minSize = Math.min(best.stats[4], best.stats[5]);
            int maxSize = Math.max(best.stats[4], best.stats[5]);
            int offset = (maxSize << 3) / 4;
            int signX = Actor.directionTable[direction << 1] > 0 ? 1 : (Actor.directionTable[direction << 1] == 0 ? 0 : -1);
            int signY = Actor.directionTable[(direction << 1) + 1] > 0 ? 1 : (Actor.directionTable[(direction << 1) + 1] == 0 ? 0 : -1);
            // Addition binds tighter than the shift, so the offset is added in sub-pixel units
            // before converting to pixels. The offset is maxSize * 8 / 4, which is twice maxSize.
            int x = best.x + signX * offset >> 8;
            int y = best.y + signY * offset >> 8;
            // This reads as (bestOrder + 1) & 1, so it is true for even orders. Those spots are
            // shifted sideways by 1.5 * minSize, using the swapped direction signs.
            if ((bestOrder + 1 & 1) != 0) {
                x += signY * (minSize * 3) / 2 >> 8;
                y += signX * (minSize * 3) / 2 >> 8;
            }

            player.init((byte) 4, x, y, sprites[15], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(direction);

            // vehicleTypes is read in triplets: mob index, variant, then a third value. The first
            // row matching mobs[15] with variant 1, which is what the init above uses, becomes
            // info[14]. If no row matches, info[14] is left as init set it.
            for (int i = 0; i < spawnTable.length / 3; ++i) {
                if (spawnTable[i * 3] == 15 && spawnTable[i * 3 + 1] == 1) {
                    player.props[14] = (byte) i;
                    break;
                }
            }

            combatMode = false;

            for (int i = 0; i < 4; ++i) {
                colorTable[i] = 0;
            }

            playerRank = 3;
            activeNodes[playerRank] = player;
            Actor.controlMode = 5;
        } else {
            player = new Actor();
            // Collision code 2 at the spawn point records this map as the safehouse used when
            // leaving.
            if (collisionAt(spawnX << 8, spawnY << 8) == 2) {
                safehouseMap = map;
            } else {
                safehouseMap = (byte) -1;
            }

            player.init((byte) 5, spawnX, spawnY, sprites[2], 0, (byte) 1, 2, 1536, 32767, 100, -1);
            player.setDirection(entryDirection);
            player.stats[0] = health;
            player.flags &= ~0x18;
            player.props[3] = 0;
            refreshSlots();

            for (int i = 0; i < 1; ++i) {
                if (queueFlags[i] > 0) {
                    spawnMarker(queueFlags[i]);
                }
            }

            if (vehicleIndex >= 0) {
                // The on-foot actor is kept in onFootActor while the vehicle becomes player. It
                // leaves its draw bucket before it is replaced.
                removeFromBucket((onFootActor = player).props[10], onFootActor.props[9]);
                player = allocObject(3);
                player.init((byte) 4, spawnX, spawnY, sprites[spawnTable[vehicleIndex * 3]], spawnTable[vehicleIndex * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                player.setDirection(entryDirection);
                player.props[14] = vehicleIndex;
                player.stats[0] = pendingHealth;
                player.setState(0);
                if (vehicleIndex == 0) {
                    player.flags |= 0x20;
                }

                combatMode = false;
                dispatchEvent(player, 1);
            }

            // vehicleIndex is consumed here, so the next spawn is on foot unless something sets it
            // again.
            vehicleIndex = -1;
        }

        updateQueueState();
        // Autosave only when the entry changed, autosave is on, and the mission is not 0 or
        // gameMode is at least 0.
        if (entryChanged && alertOn && (currentLevel != 0 || actionDelay >= 0)) {
            loadOrSaveRecord(true);
        }

        activeActor = player;
        // Offsets of 40960 and 25344 in 8.8 fixed point are 160 and 99 pixels. The camera must be
        // placed before updateNeighbors so the probes sample around the new spot. It is set again
        // afterwards because updateNeighbors can change map state.
        setCameraPosition(player.x - 40960, player.y - 25344);

        // Setting every area to -1 makes each probe count as changed, so all four neighbours are
        // rebuilt on this first pass.
        for (int i = 0; i < 4; ++i) {
            currentNeighborAreas[i] = -1;
            prevNeighborAreas[i] = -1;
        }

        updateNeighbors();
        setCameraPosition(player.x - 40960, player.y - 25344);
        animStart = 6;
        animEnd = 4;
        animDelay = comboDelays[0];
        // A vehicle start spawns no walkers or towers.
        if (bannerActive) {
            animStart = 0;
            animEnd = 0;
            animDelay = 0;
        } else {
            trySpawnWalker();
            trySpawnTower();
        }

        // Marks the low eight dirty bits so the whole HUD is redrawn.
        dirtyFlags = 255;
        if (fullReset) {
            if (actionDelay == 0) {
                currentLevel = -1;
                eventId = -1;
                message = "";
                hintText = "";
                hintText2 = "";
                messageTimer = 0;
            }

            clearMessages();
        }
    }

    private static void addCoins(int amount) {
        coinCount += amount;
        difficulty = 0;

        // coinRank ends as the index of the last threshold exceeded, with thresholds in units of
        // 10000. With thresholds {1, 5} and 30000 coins the loop stops at 1 and the decrement
        // gives 0. At or below the first threshold it becomes -1.
        while (difficulty < coinRanks.length && coinCount > coinRanks[difficulty] * 10000) {
            ++difficulty;
        }

        --difficulty;
        if (coinCount > 999999999) {
            coinCount = 999999999;
        } else if (coinCount < 0) {
            // out of money: sell owned items until the balance is positive again
            boolean sold = false;

            for (int i = 0; i < 7; ++i) {
                if (baseStats[i * 10 + 5] >= 0) {
                    // Resale value is 100 * quantity * price / 2, and 90% of that is credited. For
                    // example, quantity 3 at price 40 gives 6000, and 5400 is credited. The credit
                    // goes through addCoins, so the rank and the clamps are rechecked.
                    int value = 100 * baseStats[i * 10] * animIndexes[i * 5 + 2] / 2;
                    addCoins(value * 90 / 100);
                    baseStats[i * 10 + 5] = -1;
                    baseStats[i * 10 + 6] = 0;
                    baseStats[i * 10 + 7] = 0;
                    sold = true;
                    if (coinCount > 0) {
                        break;
                    }
                }
            }

            // Insurance pays out 25000 once and is then cleared. Either a sale or the payout shows
            // message 189.
            if (bought) {
                payBonus();
                addCoins(25000);
                bought = false;
                sold = true;
            }

            if (sold) {
                message = getString(189);
                heroClass = -1;
                messageTimer = 0;
            }
        }

        // A balance still negative after selling and insurance is floored at zero.
        if (coinCount < 0) {
            coinCount = 0;
        }
    }

    private static void updateNeighbors() {
        currentLayer = tileTypeAt(player.x, player.y);
        // This snaps the pixel position down to the cell grid. For example, x = 250 px with
        // cellWidth 64 gives 192.
        scrollX = (player.x >> 8) / tileWidth * tileWidth;
        scrollY = (player.y >> 8) / tileHeight * tileHeight;

        for (int i = 0; i < 4; ++i) {
            neighborSectors[i] = tileTypeAt(cameraTileX + neighborOffsets[i << 1] << 8, cameraTileY + neighborOffsets[(i << 1) + 1] << 8);
            // Only areas that differ from the last pass are rebuilt. An area is skipped if any
            // probe's earlier area or another probe's current area already matches it, so a shared
            // area is not built twice.
            prevNeighborAreas[i] = currentNeighborAreas[i];
            currentNeighborAreas[i] = pixelToCellIndex(cameraTileX + neighborOffsets[i << 1] << 8, cameraTileY + neighborOffsets[(i << 1) + 1] << 8);
            if (prevNeighborAreas[i] != currentNeighborAreas[i]) {
                boolean loaded = false;

                for (int j = 0; !loaded && j < 4; ++j) {
                    if (prevNeighborAreas[j] == currentNeighborAreas[i] || j != i && currentNeighborAreas[j] == currentNeighborAreas[i]) {
                        loaded = true;
                    }
                }

                if (!loaded) {
                    rebuildSector(neighborSectors[i], currentNeighborAreas[i]);
                }
            }
        }
    }

    /**
     * The position is clamped to between 1 and (world size - 1) << 8 before neighbours are
     * sampled.
     */
    private static void updatePlayer() {
        player.x = Math.max(1, player.x);
        player.x = Math.min(player.x, mapPixelWidth - 1 << 8);
        player.y = Math.max(1, player.y);
        player.y = Math.min(player.y, mapHeight - 1 << 8);
        updateNeighbors();
        if (updateInteraction()) {
            return;
        }

        if (bonusLevel > 0) {
            // True only while alertTimer is between -100 and -1, which is the last tick before the
            // timer turns non-negative. The HUD is redrawn then.
            if (comboDecay < 0 && 100 >= -comboDecay) {
                dirtyFlags |= 0x10;
            }

            if (!paused) {
                // Each unpaused tick adds 100, and every 400 removes one heat point, so heat cools
                // one point per four ticks. The level drops while heat is below
                // heatThresholds[level - 1], and hitting zero clears both.
                comboDecay += 100;

                // alert heat cools down over time and drops the level below each threshold
                while (comboDecay >= 400) {
                    --comboTimer;
                    int previousLevel = bonusLevel;

                    while (bonusLevel >= 1 && comboTimer < levelScores[bonusLevel - 1]) {
                        --bonusLevel;
                    }

                    if (bonusLevel <= 0) {
                        comboTimer = 0;
                        bonusLevel = 0;
                    }

                    if (previousLevel != bonusLevel) {
                        dirtyFlags |= 0x10;
                        if (bonusLevel != 0) {
                            addMessage(new StringBuffer().append(getString(49)).append(bonusLevel).toString(), 0, true);
                        }
                    }

                    // spawnDelays is indexed by alert level, so it needs an entry for level 0 and
                    // for every level heat can reach.
                    animDelay = comboDelays[bonusLevel];
                    comboDecay -= 400;
                }
            }
        }

        if (!inMenu && !inTransition) {
            if (!paused2) {
                if (combatMode) {
                    control: {
                        if (allowInput) {
                            byte weapon = player.props[3];
                            // A locked action releases only after the current weapon's state
                            // duration has elapsed. Slots are then refreshed and the HUD bit 4 is
                            // marked dirty.
                            if (boosting && player.timer > stateDurations[weapon]) {
                                refreshSlots();
                                boosting = false;
                                dirtyFlags |= 4;
                                player.timer = 0;
                            }

                            // Flag 8 with weapon 5 is aiming mode. The stick moves aimPoint
                            // instead of the player.
                            if ((player.flags & 8) != 0 && weapon == 5) {
                                int direction;
                                if ((direction = findInteractSlot()) >= 0) {
                                    int index = direction << 1;
                                    // The step scales inversely with timeScale. At timeScale 100 a
                                    // unit direction gives (1 << 11) * 100 / 100 >> 8 = 8
                                    // sub-pixel units per tick.
                                    int stepX = (Actor.directionTable[index] << 11) * 100 / damageScale >> 8;
                                    int stepY = (Actor.directionTable[index + 1] << 11) * 100 / damageScale >> 8;
                                    aimPoint.x += stepX;
                                    aimPoint.y += stepY;
                                    // 73472 is 287 << 8. A step that would put the aim more than
                                    // 287 px from the player on either axis is undone on that axis
                                    // only.
                                    if (Math.abs(aimPoint.x - player.x) > 73472) {
                                        aimPoint.x -= stepX;
                                    }

                                    if (Math.abs(aimPoint.y - player.y) > 73472) {
                                        aimPoint.y -= stepY;
                                    }

                                    // The aim is kept 16 px (4096 = 16 << 8) inside every world
                                    // edge.
                                    if (aimPoint.x < 4096) {
                                        aimPoint.x = 4096;
                                    }

                                    if (aimPoint.x > mapPixelWidth - 16 << 8) {
                                        aimPoint.x = mapPixelWidth - 16 << 8;
                                    }

                                    if (aimPoint.y < 4096) {
                                        aimPoint.y = 4096;
                                    }

                                    if (aimPoint.y > mapHeight - 16 << 8) {
                                        aimPoint.y = mapHeight - 16 << 8;
                                    }
                                }

                                player.flags &= ~0x18;
                                player.flags |= 8;
                                if (keyStates[6] == 1) {
                                    animTick = -30;
                                    player.setAction(4, backupTarget);
                                    backupTarget = aimPoint;
                                } else if (keyStates[1] < 0) {
                                    player.flags &= ~0x18;
                                    centerCameraOn(player);
                                    break control;
                                }

                                // Cycling weapons needs weapons enabled, and either no restriction
                                // time or no active mission.
                                if (keyStates[12] < 0 && active && (hintTimer <= 0 || hintTimer > 0 && currentLevel < 0)) {
                                    if (!boosting) {
                                        cycleSlot(1);
                                        backupTarget = null;
                                        break control;
                                    }
                                } else if (keyStates[11] < 0 && !boosting) {
                                    cycleSlot(5);
                                    backupTarget = null;
                                    break control;
                                }

                                player.stop();
                                player.applyForce();
                                player.setSpeed(-1);
                                player.update();
                                centerCameraOn(aimPoint);
                            } else {
                                // When no mission is active, touching a route start takes it up
                                // and clears the old mission's markers and text.
                                if (currentLevel == -1 && (currentLevel = findRoute()) != -1) {
                                    hintText = "";
                                    loadStage();
                                    clearCell(3, false);
                                    clearCell(2, false);
                                    playTrack(3);
                                    advanceScript();
                                }

                                // The search reaches 6912, which is 27 << 8 in 8.8 units. The
                                // player is steered toward the centre of anything found.
                                if ((bonus = findNearest(3, 6912)) != null) {
                                    player.moveTo(bonus.centerX(), bonus.centerY());
                                }

                                if (keyStates[12] >= 0 || !active || paused2 || boosting || !cycleSlot(1)) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        if (weapon == 0) {
                                            // Weapon 0 searches only 1200 for a target; other
                                            // weapons search 16133.
                                            backupTarget = findTarget(player, 0, 1200);
                                        } else {
                                            backupTarget = findTarget(player, 0, 16133);
                                        }

                                        if (keyStates[6] != 0 && active && (hintTimer <= 0 || hintTimer > 0 && currentLevel < 0)) {
                                            if (weapon == 0) {
                                                // A type-9 target that does not yet overlap is
                                                // approached rather than hit. Controls are handed
                                                // off, boardTimer restarts, and flag 0x2000000 marks
                                                // the approach. The boarding branch below finishes
                                                // or cancels it.
                                                if (backupTarget != null && backupTarget.props[0] == 9 && !overlaps(player, backupTarget, 15, 3)) {
                                                    boardTarget = backupTarget;
                                                    backupTarget = null;
                                                    allowInput = false;
                                                    boardTimer = 0;
                                                    player.flags |= 0x2000000;
                                                } else if (overlaps(player, backupTarget, 15, 3)) {
                                                    player.setAction(4, backupTarget);
                                                }
                                            } else if (backupTarget != null && !backupTarget.isDead()) {
                                                player.setAction(4, backupTarget);
                                                animTick = -30;
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        player.animate();
                                        animTick = -30;
                                        applyRadialPush(player.x, player.y, 0, 12288, player);
                                        if (player.props[3] == 5) {
                                            addMessage(getString(82), 0, true);
                                            prepareThrow();
                                            keyStates[6] = 0;
                                            break control;
                                        }
                                    }

                                    // Once actionTimer passes 30 after an action, the target and
                                    // aim flags are dropped.
                                    if ((backupTarget != null || (player.flags & 8) != 0) && animTick > 30) {
                                        updateCamera();
                                        player.flags &= ~0x18;
                                        backupTarget = null;
                                        player.animate();
                                    }

                                    if (keyStates[1] < 0) {
                                        // An exit is offered only in gameMode 0. 983295 is
                                        // 0xF00FF, which marks the low eight dirty bits plus bits
                                        // 16 to 19.
                                        if (actionMode >= 0 && actionDelay == 0) {
                                            delay = -1;
                                            exitPending = true;
                                            actorCount = 0;
                                            cursor = 1;
                                            dirtyFlags = 983295;
                                            break control;
                                        }

                                        if (bonus != null && !bonus.isDead()) {
                                            allowInput = false;
                                            player.follow(bonus);
                                            backupTarget = null;
                                        }
                                    }

                                    // pendingExit is cleared every on-foot tick, so it holds only
                                    // for the tick in which it was set.
                                    actionMode = -1;
                                    int direction;
                                    if ((direction = findInteractSlot()) >= 0) {
                                        // turnTime is stamped only when the facing actually
                                        // changes.
                                        if (direction != player.props[1]) {
                                            lastFocusTime = frameTime;
                                        }

                                        // The target is dropped when it is no longer in the sector
                                        // the player now faces.
                                        if (backupTarget != null && !inSector(player, backupTarget, direction)) {
                                            backupTarget = null;
                                        }

                                        player.flags &= ~0x18;
                                        player.setDirection(direction);
                                        player.setTurn(61439);
                                    } else if (player.getAction() != 0) {
                                        updateCamera();
                                        player.stop();
                                        player.animate();
                                        if (animTick < 0) {
                                            player.flags &= ~0x18;
                                            player.flags |= 8;
                                        }
                                    } else {
                                        player.animate();
                                    }

                                    if (backupTarget != null && player.vx == 0 && player.vy == 0) {
                                        centerCameraOn(backupTarget);
                                    }

                                    player.update();
                                    reorderBucket(player.props[10], player.props[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.update();
                            reorderBucket(player.props[10], player.props[9]);
                            updateCamera();
                        } else if (boardTarget != null) {
                            if (overlaps(player, boardTarget, 15, 3)) {
                                allowInput = true;
                                player.timer += bonusDurations[0];
                                player.setAction(4, boardTarget);
                                animTick = -30;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            } else if (player.distanceTo(boardTarget) > 900 || boardTimer >= 3000 || (player.flags & 0x2000000) != 33554432) {
                                allowInput = true;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            }

                            boardTimer += 100;
                            player.update();
                        } else {
                            if (bonus == null) {
                                boolean blocked = false;
                                if (player.isBlocked(false)) {
                                    blocked = true;
                                }

                                if (blocked) {
                                    allowInput = true;
                                    // Assigning 2 wipes every other flag, not just the aiming
                                    // bits.
                                    player.flags = 2;
                                    player.animate();
                                    break control;
                                }
                            }

                            // Any of keys 1 to 10 with a negative state breaks off the current
                            // link to nearbyActor.
                            if (bonus != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0
                                    || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                allowInput = true;
                                bonus.setAction((byte) 0, null);
                                player.flags = 2;
                                player.animate();
                            } else {
                                player.update();
                                reorderBucket(player.props[10], player.props[9]);
                                if (bonus != null) {
                                    player.setAction(1, bonus);
                                }
                            }
                        }
                    }

                    // This keeps y at or above stats[3]: max(0, y - s) + s equals max(s, y).
                    player.y = Math.max(0, player.y - player.stats[3]) + player.stats[3];
                } else {
                    if (allowInput) {
                        // A type-40 delivery needs a flagged vehicle that is inside the target
                        // area and still alive. The width and height are in pixels and shifted
                        // into 8.8 units here.
                        if (animState2 == 40 && (player.flags & 0x800) != 0
                                && player.intersects(posX, posY, posX + (cursorWidth << 8), posY + (cursorHeight << 8))
                                && meetsRequirements() && player.stats[0] > 0) {
                            // The target-cell marker is cleared only when the area being delivered
                            // to is that very cell.
                            if (targetCellX != -1 && targetCellY != -1 && posX == frameX(targetCellX, targetCellY) && posY == frameY(targetCellX, targetCellY)) {
                                targetCellY = -1;
                                targetCellX = -1;
                            }

                            player.flags |= 4;
                            advanceScript();
                        }

                        if (animState2 == 32 && (player.flags & 0x800) != 0 && meetsRequirements() && bonus == focusTarget) {
                            focusTarget = null;
                            advanceScript();
                        }

                        bonus = null;
                        if ((hitIndex = findHitRegion()) != -1 && player.stats[0] > 0) {
                            cutscenePending = true;
                            cursor = 1;
                            clearKeyStates();
                            actorCount = 0;
                            Actor.targetDirection = -1;
                            animCounter = 0;
                        }

                        if (player.stats[0] > 0) {
                            playTrack(4);
                        }

                        // A run that started in a vehicle can never leave it on foot.
                        if (!bannerActive && keyStates[1] < 0 && !player.isMoving() && player.stats[0] > 0) {
                            player.setAction(2, null);
                            exitVehicle();
                        }

                        if (currentLevel == -1 && player.isMoving() && (currentLevel = findRoute()) != -1) {
                            hintText = "";
                            loadStage();
                            clearCell(2, false);
                            advanceScript();
                        }

                        // A queued target direction turns one step per tick once turnDelay reaches
                        // 5, then clears itself.
                        if (Actor.targetDirection >= 0 && animCounter >= 5) {
                            if (player.props[1] != Actor.targetDirection) {
                                player.rotate(false);
                            } else {
                                Actor.targetDirection = -1;
                                player.props[17] = 0;
                            }
                        } else if (initFlag == 1) {
                            Actor.accelerating = false;
                            Actor.braking = false;
                            Actor.sliding = false;
                            Actor.turningFast = false;
                            if (keyStates[3] != 0) {
                                Actor.accelerating = true;
                                player.accelerate(1);
                            } else if (keyStates[9] != 0) {
                                Actor.braking = true;
                                player.accelerate(-1);
                            }

                            // The left and right keys are exclusive. A quick turn needs the stick
                            // held the same way, forward speed, and |vx| + |vy| of at least 512.
                            if (keyStates[7] > 0 && keyStates[5] == 0) {
                                if (stickDirection == 7 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512) {
                                    Actor.turningFast = true;
                                    // Facing is one of 16 directions, so adding 15 and masking
                                    // with 0xf turns one step back.
                                    player.props[1] += 15;
                                    player.props[1] &= 0xf;
                                    // For example, facing 4 gives (256 - 64) << 8 = 49152.
                                    player.angle = 256 - (player.props[1] << 4) << 8;
                                    player.turn = 1;
                                } else {
                                    player.steer(1);
                                }
                            } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                                if (stickDirection == 5 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512) {
                                    Actor.turningFast = true;
                                    player.props[1]++;
                                    player.props[1] &= 0xf;
                                    player.angle = 256 - (player.props[1] << 4) << 8;
                                    player.turn = 1;
                                } else {
                                    player.steer(-1);
                                }
                            } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                                player.steer(0);
                            }
                        }

                        backupTarget = null;
                        player.props[5] = 0;
                    }

                    actionMode = -1;
                }
            }
        } else {
            backupTarget = null;
            bonus = null;
            player.stop();
            updateCamera();
            // Leaving waits more than 30 state ticks before switching maps.
            if (actorCount > 30) {
                if (inMenu || inTransition) {
                    removeFromBucket(player.props[10], player.props[9]);
                }

                // Mission 0 always goes to a fixed map, overriding both level links. On level 0 it
                // is overridden again just below.
                if (currentLevel == 0) {
                    animIndex = 0;
                    dirIndex = 49;
                } else if (inMenu) {
                    animIndex = actionTable[columnOffset * 11 + 10];
                    dirIndex = actionTable[columnOffset * 11 + 9];
                } else if (inTransition) {
                    animIndex = actionTable[columnOffset * 11 + 8];
                    dirIndex = actionTable[columnOffset * 11 + 7];
                }

                if (currentLevel == 0 && columnOffset == 0) {
                    animIndex = 0;
                    dirIndex = 63;
                    loadSprites(true);
                } else if (safehouseMap != -1 && (currentLevel != -1 || keepMission)) {
                    dirIndex = safehouseMap;
                    vehicleIndex = 3;
                    loadSprites(true);
                } else {
                    loadSprites(false);
                }

                // Health is refilled before resetPlayer reads it: 100 on foot and 40 for a
                // vehicle.
                health = 100;
                if (vehicleIndex >= 0) {
                    player.stats[0] = 40;
                    pendingHealth = 40;
                }

                flushQueue();
                updateQueueState();
                resetPlayer(true);
                return;
            }
        }

        if (backupTarget != null && (backupTarget.flags & 0x20) == 32 && backupTarget.props[0] != 6) {
            advanceLevel(10);
        }

        if (backupTarget == null || player.vx != 0 || player.vy != 0) {
            updateCamera();
        }

        cachedSprite = null;
        // On-foot death hands over to state 8 and skips the rest of the tick.
        if (!inMenu && player.stats[0] <= 0 && combatMode) {
            player.setAction(8, null);
            return;
        }

        // In a vehicle without a mission, death only restarts stateTimer.
        if (!inMenu && player.stats[0] <= 0 && !combatMode && currentLevel == -1) {
            actorCount = 0;
        }
    }

    /**
     * True when the 6 px vertical bands around both actors meet and their x positions differ by at
     * most 15 px. It is false if either actor is null. The shift floors negatives, so -0.5 px
     * counts as -1.
     */
    public static boolean overlaps(Actor a, Actor b, int rangeX, int rangeY) {
        if (a != null && b != null) {
            int top = (a.y >> 8) - 3;
            int bottom = (a.y >> 8) + 3;
            int otherTop = (b.y >> 8) - 3;
            int otherBottom = (b.y >> 8) + 3;
            if (bottom < otherTop) {
                return false;
            } else if (top > otherBottom) {
                return false;
            } else if (a.x - b.x >> 8 >= -15 && a.x - b.x >> 8 <= 15) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Places the aim 82 units per direction component ahead of the player and makes it the target.
     */
    public static void prepareThrow() {
        aimPoint.x = player.x;
        aimPoint.y = player.y;
        aimPoint.x += Actor.directionTable[player.props[1] << 1] * 82;
        aimPoint.y += Actor.directionTable[(player.props[1] << 1) + 1] * 82;
        backupTarget = aimPoint;
        player.follow(aimPoint);
    }

    /**
     * Puts the player back on foot beside the vehicle it leaves, which stays parked.
     */
    static void exitVehicle() {
        Actor vehicle = player;
        int side = (vehicle.props[1] + 4 & 0xf) << 1;
        int offset = Math.max(vehicle.stats[4], vehicle.stats[5]) >> 8;
        vehicle.props[0] = 6;
        player = onFootActor;
        onFootActor = null;
        activeActor = player;
        player.props[0] = 5;
        player.flags = 2;
        player.stats[0] = health;
        player.stats[1] = 100;
        player.phase = 1;
        player.x = vehicle.x + Actor.directionTable[side] * offset;
        player.y = vehicle.y + Actor.directionTable[side + 1] * offset;
        player.updateBounds();
        player.props[9] = addToBucket((byte) 1, player);
        player.props[10] = 1;
        combatMode = true;
        stopTrack();
        dirtyFlags |= 0xff;
    }

    private static void payBonus() {
    }

}
