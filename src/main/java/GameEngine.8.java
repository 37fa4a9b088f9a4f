import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
    static int timeScale = 100;
    /**
     * Computed once when the class loads, from the starting timeScale of 100: 65536 / (100 << 1) =
     * 65536 / 200 = 327. Changing timeScale later does not update this value.
     */
    static final int timeStep = 65536 / (timeScale << 1);
    private static int[] heatThresholds;
    private static byte[] spawnDelays;
    static byte[] byteTable;
    static short[] bonusDurations;
    private static short[] stateDurations;
    static short[] spriteOffsets;
    static short[] spriteSizes;
    static short[] tileFlags;
    static short[] tileProps;
    private static byte[] coinRanks;
    static int frameCounter;
    private static int pendingState;
    static boolean running = true;
    static boolean soundOn = true;
    static Graphics graphics = null;
    private static byte[] keyStates;
    private static int stickDirection;
    private static long currentTime;
    static long elapsedTime = 0L;
    static long lastTime = 0L;
    private static short[][] entryPoints;
    static short[][] mapTables;
    static byte[][] layers;
    static byte[][] overlays;
    private static byte[] levelLinks;
    static int mapVariant;
    static short[][] paths;
    static byte[] mapFlags;
    static boolean paused;
    static Animation[] mobs;
    static int stateTimer;
    static int actionTimer;
    private static int boardTimer;
    static int turnDelay;
    static boolean demoMode;
    static int viewWidth;
    static int viewHeight;
    private static int screenId;
    public static boolean suspended;
    public static boolean inCutscene;
    private static int scrollX;
    private static int scrollY;
    private static int questCount;
    private static boolean[] questFlags;
    static Actor playerActor;
    static Actor onFootActor;
    static byte levelIndex;
    static byte entryIndex;
    static byte mapIndex;
    static byte vehicleIndex;
    static short vehicleHealth;
    static short playerHealth;
    static Actor target;
    static Actor nearbyActor;
    static Actor boardTarget;
    private static Actor lastHit;
    private static Actor aimPoint;
    static int exitIndex;
    static int pendingExit;
    static int alertLevel;
    private static int alertHeat;
    private static int alertTimer;
    static int coins;
    private static byte coinRank;
    static boolean onFoot;
    static boolean leavingForward;
    static boolean actionLocked;
    static boolean controlsActive;
    static boolean leavingBack;
    private static boolean enteringDoor;
    private static boolean exitRequested;
    private static byte controlScheme;
    static int currentSector;
    private static long turnTime;
    private static int[] neighborOffsets;
    private static int[] neighborSectors;
    private static int[] prevNeighborAreas;
    private static int[] currentNeighborAreas;
    private static int cellX;
    private static int cellY;
    private static int messageIcon;
    static Animation hudAnimation;
    public static int dirtyFlags;
    private static int menuSelection;
    private static int selectedItem;
    private static short[] itemPrices;
    static final short[] inventory;
    private static boolean insured;
    static int missionId;
    static int missionType;
    private static int targetAreaX;
    private static int targetAreaY;
    private static int targetAreaWidth;
    private static int targetAreaHeight;
    static boolean respawnPending;
    static boolean startInVehicle;
    private static byte activeSlot;
    static final byte[] slotStates;
    static final Actor[] slotActors;
    private static int eventId;
    private static Actor deliveryTarget;
    static final Actor[] actorPool;
    private static byte[] startMarkers;
    static String messageText;
    private static String missionText;
    private static int messageTimer;
    private static int targetCellX;
    private static int targetCellY;
    private static int restrictTime;
    private static String hintText;
    private static int gameMode;
    private static boolean keepMission;
    private static byte safehouseMap;
    static boolean weaponsEnabled;
    private static boolean autoSave;
    static final Actor[] actorLists;
    private static int maxWalkers;
    private static int maxTowers;
    private static int spawnDelay;
    private static short[] vehicleTypes;
    static int cellWidth;
    static int cellHeight;
    static byte[] mapSectors;
    private static int worldWidth;
    private static int worldHeight;
    static int cameraX;
    static int cameraY;
    static Actor cameraTarget;

    static void startIntro() {
        screenId = 14;
        setScreenDelay(1000);
    }

    private static void resetScroll() {
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Always allocates exactly 11 flags, all false, with the count at zero. It must run before
     * isQuestFlagSet is used.
     */
    private static void resetQuestFlags() {
        questFlags = new boolean[11];

        for (int i = 0; i < 11; ++i) {
            questFlags[i] = false;
        }

        questCount = 0;
    }

    /**
     * The index must be 0 to 10.
     */
    public static boolean isQuestFlagSet(int index) {
        return questFlags[index];
    }

    /**
     * Rebuilds the player at the current entry, either on foot, possibly re-mounted, or in a
     * parked vehicle. fullReset also clears alert state, and in gameMode 0 the mission texts.
     */
    private static void resetPlayer(boolean fullReset) {
        keepMission = false;
        onFoot = true;
        leavingForward = false;
        actionLocked = false;
        controlsActive = true;
        inCutscene = false;
        leavingBack = false;
        actionTimer = 0;
        onFootActor = null;
        respawnPending = false;
        if (fullReset) {
            alertLevel = 0;
            alertHeat = 0;
            alertTimer = 0;
        }

        if (missionId >= 0 && !startInVehicle) {
            advanceScript();
        }

        stateTimer = 0;
        pendingExit = -1;
        byte map = mapIndex;
        // The low five bits of the map's sector byte pick the entry table. Each entry is three
        // shorts: x, y and direction. For example, entryIndex 2 reads elements 6, 7 and 8.
        int sector = mapSectors[map] & 0x1f;
        short entryX = entryPoints[sector][entryIndex * 3];
        short entryY = entryPoints[sector][entryIndex * 3 + 1];
        short entryDirection = entryPoints[sector][entryIndex * 3 + 2];
        // The spawn point comes from mapIndex and entryIndex as they are on entry. The level-link
        // values below overwrite both only after this point, so the player appears at the old
        // entry.
        int spawnX = entryX + indexToPixelX(map);
        int spawnY = entryY + indexToPixelY(map);
        boolean entryChanged = false;
        // levelLinks holds 11 bytes per level. Bytes 5 and 6 are the home map and entry, 7 and 8
        // the map and entry for leaving back, and 9 and 10 the map and entry for leaving forward.
        // A change here later triggers the autosave.
        if (entryIndex != levelLinks[levelIndex * 11 + 6] || mapIndex != levelLinks[levelIndex * 11 + 5]) {
            entryIndex = levelLinks[levelIndex * 11 + 6];
            mapIndex = levelLinks[levelIndex * 11 + 5];
            entryChanged = true;
        }

        if (startInVehicle) {
            updateMissionState();
            Actor actor = actorLists[3];
            int bestOrder = -1;
            Actor best = null;

            // pick the highest-ordered parked vehicle to start in
            for (; actor != null; actor = actor.next) {
                // Only actors flagged 0x800 are considered. If none is found, best stays null and
                // the next reads fail, so list 3 must hold at least one such vehicle.
                if ((actor.flags & 0x800) != 0 && actor.order > bestOrder) {
                    best = actor;
                    bestOrder = actor.order;
                }
            }

            // Starting in a vehicle empties all four slots and puts the vehicle in slot 3.
            playerActor = allocObject(3);
            byte direction = best.info[1];
            int minSize = Math.min(best.stats[4], best.stats[5]);
            int maxSize = Math.max(best.stats[4], best.stats[5]);
            int offset = (maxSize << 3) / 4;
            int signX = Actor.faceDirections[direction << 1] > 0 ? 1 : (Actor.faceDirections[direction << 1] == 0 ? 0 : -1);
            int signY = Actor.faceDirections[(direction << 1) + 1] > 0 ? 1 : (Actor.faceDirections[(direction << 1) + 1] == 0 ? 0 : -1);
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

            playerActor.init((byte) 4, x, y, mobs[15], 1, (byte) 1, 3, -1, -1, 40, -1);
            playerActor.setDirection(direction);

            // vehicleTypes is read in triplets: mob index, variant, then a third value. The first
            // row matching mobs[15] with variant 1, which is what the init above uses, becomes
            // info[14]. If no row matches, info[14] is left as init set it.
            for (int i = 0; i < vehicleTypes.length / 3; ++i) {
                if (vehicleTypes[i * 3] == 15 && vehicleTypes[i * 3 + 1] == 1) {
                    playerActor.info[14] = (byte) i;
                    break;
                }
            }

            onFoot = false;

            for (int i = 0; i < 4; ++i) {
                slotStates[i] = 0;
            }

            activeSlot = 3;
            slotActors[activeSlot] = playerActor;
            Actor.controlMode = 5;
        } else {
            playerActor = new Actor();
            // Collision code 2 at the spawn point records this map as the safehouse used when
            // leaving.
            if (collisionAt(spawnX << 8, spawnY << 8) == 2) {
                safehouseMap = map;
            } else {
                safehouseMap = (byte) -1;
            }

            playerActor.init((byte) 5, spawnX, spawnY, mobs[2], 0, (byte) 1, 2, 1536, 32767, 100, -1);
            playerActor.setDirection(entryDirection);
            playerActor.stats[0] = playerHealth;
            playerActor.flags &= ~0x18;
            playerActor.info[3] = 0;
            refreshSlots();

            for (int i = 0; i < 1; ++i) {
                if (startMarkers[i] > 0) {
                    spawnMarker(startMarkers[i]);
                }
            }

            if (vehicleIndex >= 0) {
                // The on-foot actor is kept in onFootActor while the vehicle becomes playerActor.
                // The camera is moved to it before it is replaced.
                moveCamera((onFootActor = playerActor).info[10], onFootActor.info[9]);
                playerActor = allocObject(3);
                playerActor.init((byte) 4, spawnX, spawnY, mobs[vehicleTypes[vehicleIndex * 3]], vehicleTypes[vehicleIndex * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                playerActor.setDirection(entryDirection);
                playerActor.info[14] = vehicleIndex;
                playerActor.stats[0] = vehicleHealth;
                playerActor.setState(0);
                if (vehicleIndex == 0) {
                    playerActor.flags |= 0x20;
                }

                onFoot = false;
                attachActor(playerActor, 1);
            }

            // vehicleIndex is consumed here, so the next spawn is on foot unless something sets it
            // again.
            vehicleIndex = -1;
        }

        updateQueueState();
        // Autosave only when the entry changed, autosave is on, and the mission is not 0 or
        // gameMode is at least 0.
        if (entryChanged && autoSave && (missionId != 0 || gameMode >= 0)) {
            saveProgress(true);
        }

        cameraTarget = playerActor;
        // Offsets of 40960 and 25344 in 8.8 fixed point are 160 and 99 pixels. The camera must be
        // placed before updateNeighbors so the probes sample around the new spot. It is set again
        // afterwards because updateNeighbors can change map state.
        setCameraPosition(playerActor.x - 40960, playerActor.y - 25344);

        // Setting every area to -1 makes each probe count as changed, so all four neighbours are
        // rebuilt on this first pass.
        for (int i = 0; i < 4; ++i) {
            currentNeighborAreas[i] = -1;
            prevNeighborAreas[i] = -1;
        }

        updateNeighbors();
        setCameraPosition(playerActor.x - 40960, playerActor.y - 25344);
        maxWalkers = 6;
        maxTowers = 4;
        spawnDelay = spawnDelays[0];
        // A vehicle start spawns no walkers or towers.
        if (startInVehicle) {
            maxWalkers = 0;
            maxTowers = 0;
            spawnDelay = 0;
        } else {
            trySpawnWalker();
            trySpawnTower();
        }

        // Marks the low eight dirty bits so the whole HUD is redrawn.
        dirtyFlags = 255;
        if (fullReset) {
            if (gameMode == 0) {
                missionId = -1;
                eventId = -1;
                messageText = "";
                missionText = "";
                hintText = "";
                messageTimer = 0;
            }

            clearMessages();
        }
    }

    private static void addCoins(int amount) {
        coins += amount;
        coinRank = 0;

        // coinRank ends as the index of the last threshold exceeded, with thresholds in units of
        // 10000. With thresholds {1, 5} and 30000 coins the loop stops at 1 and the decrement
        // gives 0. At or below the first threshold it becomes -1.
        while (coinRank < coinRanks.length && coins > coinRanks[coinRank] * 10000) {
            ++coinRank;
        }

        --coinRank;
        if (coins > 999999999) {
            coins = 999999999;
        } else if (coins < 0) {
            // out of money: sell owned items until the balance is positive again
            boolean sold = false;

            for (int i = 0; i < 7; ++i) {
                if (inventory[i * 10 + 5] >= 0) {
                    // Resale value is 100 * quantity * price / 2, and 90% of that is credited. For
                    // example, quantity 3 at price 40 gives 6000, and 5400 is credited. The credit
                    // goes through addCoins, so the rank and the clamps are rechecked.
                    int value = 100 * inventory[i * 10] * itemPrices[i * 5 + 2] / 2;
                    addCoins(value * 90 / 100);
                    inventory[selectedItem * 10 + 5] = -1;
                    inventory[selectedItem * 10 + 6] = 0;
                    inventory[selectedItem * 10 + 7] = 0;
                    sold = true;
                    if (coins > 0) {
                        break;
                    }
                }
            }

            // Insurance pays out 25000 once and is then cleared. Either a sale or the payout shows
            // message 189.
            if (insured) {
                payBonus();
                addCoins(25000);
                insured = false;
                sold = true;
            }

            if (sold) {
                messageText = getString(189);
                messageIcon = -1;
                messageTimer = 0;
            }
        }

        // A balance still negative after selling and insurance is floored at zero.
        if (coins < 0) {
            coins = 0;
        }
    }

    private static void updateNeighbors() {
        currentSector = sectorAt(playerActor.x, playerActor.y);
        // This snaps the pixel position down to the cell grid. For example, x = 250 px with
        // cellWidth 64 gives 192.
        cellX = (playerActor.x >> 8) / cellWidth * cellWidth;
        cellY = (playerActor.y >> 8) / cellHeight * cellHeight;

        for (int i = 0; i < 4; ++i) {
            neighborSectors[i] = sectorAt(cameraX + neighborOffsets[i << 1] << 8, cameraY + neighborOffsets[(i << 1) + 1] << 8);
            // Only areas that differ from the last pass are rebuilt. An area is skipped if any
            // probe's earlier area or another probe's current area already matches it, so a shared
            // area is not built twice.
            prevNeighborAreas[i] = currentNeighborAreas[i];
            currentNeighborAreas[i] = areaAt(cameraX + neighborOffsets[i << 1] << 8, cameraY + neighborOffsets[(i << 1) + 1] << 8);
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
        playerActor.x = Math.max(1, playerActor.x);
        playerActor.x = Math.min(playerActor.x, worldWidth - 1 << 8);
        playerActor.y = Math.max(1, playerActor.y);
        playerActor.y = Math.min(playerActor.y, worldHeight - 1 << 8);
        updateNeighbors();
        if (checkGameOver()) {
            return;
        }

        if (alertLevel > 0) {
            // True only while alertTimer is between -100 and -1, which is the last tick before the
            // timer turns non-negative. The HUD is redrawn then.
            if (alertTimer < 0 && 100 >= -alertTimer) {
                dirtyFlags |= 0x10;
            }

            if (!paused) {
                // Each unpaused tick adds 100, and every 400 removes one heat point, so heat cools
                // one point per four ticks. The level drops while heat is below
                // heatThresholds[level - 1], and hitting zero clears both.
                alertTimer += 100;

                // alert heat cools down over time and drops the level below each threshold
                while (alertTimer >= 400) {
                    --alertHeat;
                    int previousLevel = alertLevel;

                    while (alertLevel >= 1 && alertHeat < heatThresholds[alertLevel - 1]) {
                        --alertLevel;
                    }

                    if (alertLevel <= 0) {
                        alertHeat = 0;
                        alertLevel = 0;
                    }

                    if (previousLevel != alertLevel) {
                        dirtyFlags |= 0x10;
                        if (alertLevel != 0) {
                            addMessage(new StringBuffer().append(getString(49)).append(alertLevel).toString(), 0, true);
                        }
                    }

                    // spawnDelays is indexed by alert level, so it needs an entry for level 0 and
                    // for every level heat can reach.
                    spawnDelay = spawnDelays[alertLevel];
                    alertTimer -= 400;
                }
            }
        }

        if (!leavingForward && !leavingBack) {
            if (!inCutscene) {
                if (onFoot) {
                    control: {
                        if (controlsActive) {
                            byte weapon = playerActor.info[3];
                            // A locked action releases only after the current weapon's state
                            // duration has elapsed. Slots are then refreshed and the HUD bit 4 is
                            // marked dirty.
                            if (actionLocked && playerActor.timer > stateDurations[weapon]) {
                                refreshSlots();
                                actionLocked = false;
                                dirtyFlags |= 4;
                                playerActor.timer = 0;
                            }

                            // Flag 8 with weapon 5 is aiming mode. The stick moves aimPoint
                            // instead of the player.
                            if ((playerActor.flags & 8) != 0 && weapon == 5) {
                                int direction;
                                if ((direction = findInteractSlot()) >= 0) {
                                    int index = direction << 1;
                                    // The step scales inversely with timeScale. At timeScale 100 a
                                    // unit direction gives (1 << 11) * 100 / 100 >> 8 = 8
                                    // sub-pixel units per tick.
                                    int stepX = (Actor.moveDirections[index] << 11) * 100 / timeScale >> 8;
                                    int stepY = (Actor.moveDirections[index + 1] << 11) * 100 / timeScale >> 8;
                                    aimPoint.x += stepX;
                                    aimPoint.y += stepY;
                                    // 73472 is 287 << 8. A step that would put the aim more than
                                    // 287 px from the player on either axis is undone on that axis
                                    // only.
                                    if (Math.abs(aimPoint.x - playerActor.x) > 73472) {
                                        aimPoint.x -= stepX;
                                    }

                                    if (Math.abs(aimPoint.y - playerActor.y) > 73472) {
                                        aimPoint.y -= stepY;
                                    }

                                    // The aim is kept 16 px (4096 = 16 << 8) inside every world
                                    // edge.
                                    if (aimPoint.x < 4096) {
                                        aimPoint.x = 4096;
                                    }

                                    if (aimPoint.x > worldWidth - 16 << 8) {
                                        aimPoint.x = worldWidth - 16 << 8;
                                    }

                                    if (aimPoint.y < 4096) {
                                        aimPoint.y = 4096;
                                    }

                                    if (aimPoint.y > worldHeight - 16 << 8) {
                                        aimPoint.y = worldHeight - 16 << 8;
                                    }
                                }

                                playerActor.flags &= ~0x18;
                                playerActor.flags |= 8;
                                if (keyStates[6] == 1) {
                                    actionTimer = -30;
                                    playerActor.attach(4, target);
                                    target = aimPoint;
                                } else if (keyStates[1] < 0) {
                                    playerActor.flags &= ~0x18;
                                    centerCameraOn(playerActor);
                                    break control;
                                }

                                // Cycling weapons needs weapons enabled, and either no restriction
                                // time or no active mission.
                                if (keyStates[12] < 0 && weaponsEnabled && (restrictTime <= 0 || restrictTime > 0 && missionId < 0)) {
                                    if (!actionLocked) {
                                        cycleSlot(1);
                                        target = null;
                                        break control;
                                    }
                                } else if (keyStates[11] < 0 && !actionLocked) {
                                    cycleSlot(5);
                                    target = null;
                                    break control;
                                }

                                playerActor.setMode(0);
                                playerActor.applyForce();
                                playerActor.setSpeed(-1);
                                playerActor.update();
                                centerCameraOn(aimPoint);
                            } else {
                                // When no mission is active, touching a route start takes it up
                                // and clears the old mission's markers and text.
                                if (missionId == -1 && (missionId = findRoute()) != -1) {
                                    missionText = "";
                                    clearMission();
                                    clearCell(3, false);
                                    clearCell(2, false);
                                    playTrack(3);
                                    updateMissionState();
                                }

                                // The search reaches 6912, which is 27 << 8 in 8.8 units. The
                                // player is steered toward the centre of anything found.
                                if ((nearbyActor = findNearest(3, 6912)) != null) {
                                    playerActor.moveTo(nearbyActor.centerX(), nearbyActor.centerY());
                                }

                                if (keyStates[12] >= 0 || !weaponsEnabled || inCutscene || actionLocked || !cycleSlot(1)) {
                                    if ((playerActor.flags & 8) != 0) {
                                        playerActor.flags &= ~0x18;
                                        playerActor.flags |= 8;
                                        if (weapon == 0) {
                                            // Weapon 0 searches only 1200 for a target; other
                                            // weapons search 16133.
                                            target = findTarget(playerActor, 0, 1200);
                                        } else {
                                            target = findTarget(playerActor, 0, 16133);
                                        }

                                        if (keyStates[6] != 0 && weaponsEnabled && (restrictTime <= 0 || restrictTime > 0 && missionId < 0)) {
                                            if (weapon == 0) {
                                                // A type-9 target that does not yet overlap is
                                                // approached rather than hit. Controls are handed
                                                // off, boardTimer restarts, and flag 0x2000000 marks
                                                // the approach. The boarding branch below finishes
                                                // or cancels it.
                                                if (target != null && target.info[0] == 9 && !overlaps(playerActor, target, 15, 3)) {
                                                    boardTarget = target;
                                                    target = null;
                                                    controlsActive = false;
                                                    boardTimer = 0;
                                                    playerActor.flags |= 0x2000000;
                                                } else if (overlaps(playerActor, target, 15, 3)) {
                                                    playerActor.attach(4, target);
                                                }
                                            } else if (target != null && !target.isAlive()) {
                                                playerActor.attach(4, target);
                                                actionTimer = -30;
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        playerActor.flags &= ~0x18;
                                        playerActor.flags |= 8;
                                        playerActor.animate();
                                        actionTimer = -30;
                                        applyRadialPush(playerActor.x, playerActor.y, 0, 12288, playerActor);
                                        if (playerActor.info[3] == 5) {
                                            addMessage(getString(82), 0, true);
                                            prepareThrow();
                                            keyStates[6] = 0;
                                            break control;
                                        }
                                    }

                                    // Once actionTimer passes 30 after an action, the target and
                                    // aim flags are dropped.
                                    if ((target != null || (playerActor.flags & 8) != 0) && actionTimer > 30) {
                                        updateCamera();
                                        playerActor.flags &= ~0x18;
                                        target = null;
                                        playerActor.animate();
                                    }

                                    if (keyStates[1] < 0) {
                                        // An exit is offered only in gameMode 0. 983295 is
                                        // 0xF00FF, which marks the low eight dirty bits plus bits
                                        // 16 to 19.
                                        if (pendingExit >= 0 && gameMode == 0) {
                                            menuSelection = -1;
                                            exitRequested = true;
                                            stateTimer = 0;
                                            pendingState = 1;
                                            dirtyFlags = 983295;
                                            break control;
                                        }

                                        if (nearbyActor != null && !nearbyActor.isAlive()) {
                                            controlsActive = false;
                                            playerActor.follow(nearbyActor);
                                            target = null;
                                        }
                                    }

                                    // pendingExit is cleared every on-foot tick, so it holds only
                                    // for the tick in which it was set.
                                    pendingExit = -1;
                                    int direction;
                                    if ((direction = findInteractSlot()) >= 0) {
                                        // turnTime is stamped only when the facing actually
                                        // changes.
                                        if (direction != playerActor.info[1]) {
                                            turnTime = currentTime;
                                        }

                                        // The target is dropped when it is no longer in the sector
                                        // the player now faces.
                                        if (target != null && !inSector(playerActor, target, direction)) {
                                            target = null;
                                        }

                                        playerActor.flags &= ~0x18;
                                        playerActor.setDirection(direction);
                                        playerActor.setTurn(61439);
                                    } else if (playerActor.getAction() != 0) {
                                        updateCamera();
                                        playerActor.setMode(0);
                                        playerActor.animate();
                                        if (actionTimer < 0) {
                                            playerActor.flags &= ~0x18;
                                            playerActor.flags |= 8;
                                        }
                                    } else {
                                        playerActor.animate();
                                    }

                                    if (target != null && playerActor.vx == 0 && playerActor.vy == 0) {
                                        centerCameraOn(target);
                                    }

                                    playerActor.update();
                                    getDirection(playerActor.info[10], playerActor.info[9]);
                                }
                            }
                        } else if ((playerActor.flags & 0x400) != 0) {
                            playerActor.update();
                            getDirection(playerActor.info[10], playerActor.info[9]);
                            updateCamera();
                        } else if (boardTarget != null) {
                            if (overlaps(playerActor, boardTarget, 15, 3)) {
                                controlsActive = true;
                                playerActor.timer += bonusDurations[0];
                                playerActor.attach(4, boardTarget);
                                actionTimer = -30;
                                boardTarget = null;
                                playerActor.flags &= 0xfdffffff;
                            } else if (playerActor.distanceTo(boardTarget) > 900 || boardTimer >= 3000 || (playerActor.flags & 0x2000000) != 33554432) {
                                controlsActive = true;
                                boardTarget = null;
                                playerActor.flags &= 0xfdffffff;
                            }

                            boardTimer += 100;
                            playerActor.update();
                        } else {
                            if (nearbyActor == null) {
                                boolean blocked = false;
                                if (playerActor.hasObstacle()) {
                                    blocked = true;
                                }

                                if (blocked) {
                                    controlsActive = true;
                                    // Assigning 2 wipes every other flag, not just the aiming
                                    // bits.
                                    playerActor.flags = 2;
                                    playerActor.animate();
                                    break control;
                                }
                            }

                            // Any of keys 1 to 10 with a negative state breaks off the current
                            // link to nearbyActor.
                            if (nearbyActor != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0
                                    || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                controlsActive = true;
                                nearbyActor.attach((byte) 0, null);
                                playerActor.flags = 2;
                                playerActor.animate();
                            } else {
                                playerActor.update();
                                getDirection(playerActor.info[10], playerActor.info[9]);
                                if (nearbyActor != null) {
                                    playerActor.attach(1, nearbyActor);
                                }
                            }
                        }
                    }

                    // This keeps y at or above stats[3]: max(0, y - s) + s equals max(s, y).
                    playerActor.y = Math.max(0, playerActor.y - playerActor.stats[3]) + playerActor.stats[3];
                } else {
                    if (controlsActive) {
                        // A type-40 delivery needs a flagged vehicle that is inside the target
                        // area and still alive. The width and height are in pixels and shifted
                        // into 8.8 units here.
                        if (missionType == 40 && (playerActor.flags & 0x800) != 0
                                && playerActor.isInside(targetAreaX, targetAreaY, targetAreaX + (targetAreaWidth << 8), targetAreaY + (targetAreaHeight << 8))
                                && checkDelivery() && playerActor.stats[0] > 0) {
                            // The target-cell marker is cleared only when the area being delivered
                            // to is that very cell.
                            if (targetCellX != -1 && targetCellY != -1 && targetAreaX == cellToX(targetCellX, targetCellY) && targetAreaY == cellToY(targetCellX, targetCellY)) {
                                targetCellY = -1;
                                targetCellX = -1;
                            }

                            playerActor.flags |= 4;
                            updateMissionState();
                        }

                        if (missionType == 32 && (playerActor.flags & 0x800) != 0 && checkDelivery() && nearbyActor == deliveryTarget) {
                            deliveryTarget = null;
                            updateMissionState();
                        }

                        nearbyActor = null;
                        if ((exitIndex = findExit()) != -1 && playerActor.stats[0] > 0) {
                            enteringDoor = true;
                            pendingState = 1;
                            resetInput();
                            stateTimer = 0;
                            Actor.targetDirection = -1;
                            turnDelay = 0;
                        }

                        if (playerActor.stats[0] > 0) {
                            playTrack(4);
                        }

                        // A run that started in a vehicle can never leave it on foot.
                        if (!startInVehicle && keyStates[1] < 0 && !playerActor.isParked() && playerActor.stats[0] > 0) {
                            playerActor.attach(2, null);
                            exitVehicle();
                        }

                        if (missionId == -1 && playerActor.isParked() && (missionId = findRoute()) != -1) {
                            missionText = "";
                            clearMission();
                            clearCell(2, false);
                            updateMissionState();
                        }

                        // A queued target direction turns one step per tick once turnDelay reaches
                        // 5, then clears itself.
                        if (Actor.targetDirection >= 0 && turnDelay >= 5) {
                            if (playerActor.info[1] != Actor.targetDirection) {
                                playerActor.rotate(false);
                            } else {
                                Actor.targetDirection = -1;
                                playerActor.info[17] = 0;
                            }
                        } else if (controlScheme == 1) {
                            Actor.accelerating = false;
                            Actor.braking = false;
                            Actor.sliding = false;
                            Actor.turningFast = false;
                            if (keyStates[3] != 0) {
                                Actor.accelerating = true;
                                playerActor.accelerate(1);
                            } else if (keyStates[9] != 0) {
                                Actor.braking = true;
                                playerActor.accelerate(-1);
                            }

                            // The left and right keys are exclusive. A quick turn needs the stick
                            // held the same way, forward speed, and |vx| + |vy| of at least 512.
                            if (keyStates[7] > 0 && keyStates[5] == 0) {
                                if (stickDirection == 7 && playerActor.speed > 0 && Math.abs(playerActor.vx) + Math.abs(playerActor.vy) >= 512) {
                                    Actor.turningFast = true;
                                    // Facing is one of 16 directions, so adding 15 and masking
                                    // with 0xf turns one step back.
                                    playerActor.info[1] += 15;
                                    playerActor.info[1] &= 0xf;
                                    // For example, facing 4 gives (256 - 64) << 8 = 49152.
                                    playerActor.angle = 256 - (playerActor.info[1] << 4) << 8;
                                    playerActor.turn = 1;
                                } else {
                                    playerActor.steer(1);
                                }
                            } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                                if (stickDirection == 5 && playerActor.speed > 0 && Math.abs(playerActor.vx) + Math.abs(playerActor.vy) >= 512) {
                                    Actor.turningFast = true;
                                    playerActor.info[1]++;
                                    playerActor.info[1] &= 0xf;
                                    playerActor.angle = 256 - (playerActor.info[1] << 4) << 8;
                                    playerActor.turn = 1;
                                } else {
                                    playerActor.steer(-1);
                                }
                            } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                                playerActor.steer(0);
                            }
                        }

                        target = null;
                        playerActor.info[5] = 0;
                    }

                    pendingExit = -1;
                }
            }
        } else {
            target = null;
            nearbyActor = null;
            playerActor.setMode(0);
            updateCamera();
            // Leaving waits more than 30 state ticks before switching maps.
            if (stateTimer > 30) {
                if (leavingForward || leavingBack) {
                    moveCamera(playerActor.info[10], playerActor.info[9]);
                }

                // Mission 0 always goes to a fixed map, overriding both level links. On level 0 it
                // is overridden again just below.
                if (missionId == 0) {
                    entryIndex = 0;
                    mapIndex = 49;
                } else if (leavingForward) {
                    entryIndex = levelLinks[levelIndex * 11 + 10];
                    mapIndex = levelLinks[levelIndex * 11 + 9];
                } else if (leavingBack) {
                    entryIndex = levelLinks[levelIndex * 11 + 8];
                    mapIndex = levelLinks[levelIndex * 11 + 7];
                }

                if (missionId == 0 && levelIndex == 0) {
                    entryIndex = 0;
                    mapIndex = 63;
                    loadSprites(true);
                } else if (safehouseMap != -1 && (missionId != -1 || keepMission)) {
                    mapIndex = safehouseMap;
                    vehicleIndex = 3;
                    loadSprites(true);
                } else {
                    loadSprites(false);
                }

                // Health is refilled before resetPlayer reads it: 100 on foot and 40 for a
                // vehicle.
                playerHealth = 100;
                if (vehicleIndex >= 0) {
                    playerActor.stats[0] = 40;
                    vehicleHealth = 40;
                }

                flushQueue();
                updateQueueState();
                resetPlayer(true);
                return;
            }
        }

        if (target != null && (target.flags & 0x20) == 32 && target.info[0] != 6) {
            enemyHitSpell(10);
        }

        if (target == null || playerActor.vx != 0 || playerActor.vy != 0) {
            updateCamera();
        }

        lastHit = null;
        // On-foot death hands over to state 8 and skips the rest of the tick.
        if (!leavingForward && playerActor.stats[0] <= 0 && onFoot) {
            playerActor.attach(8, null);
            return;
        }

        // In a vehicle without a mission, death only restarts stateTimer.
        if (!leavingForward && playerActor.stats[0] <= 0 && !onFoot && missionId == -1) {
            stateTimer = 0;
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
        aimPoint.x = playerActor.x;
        aimPoint.y = playerActor.y;
        aimPoint.x += Actor.moveDirections[playerActor.info[1] << 1] * 82;
        aimPoint.y += Actor.moveDirections[(playerActor.info[1] << 1) + 1] * 82;
        target = aimPoint;
        playerActor.follow(aimPoint);
    }

}
