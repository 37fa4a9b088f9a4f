import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    static int damageScale = 100;
    static int frameCounter2;
    static boolean running = true;
    static Graphics graphics = null;
    private static byte[] keyStates;
    static int[][] pointTable;
    private static short[][] partsB;
    static Animation[] sprites;
    static int animTick;
    static int cameraX;
    static int cameraY;
    static Actor player;
    static byte columnOffset;
    static Actor bonus;
    static Actor backupTarget;
    static boolean boosting;
    static boolean allowInput;
    public static int dirtyFlags;
    static int animState2;
    static boolean dialogMode;
    static final byte[] colorTable;
    static final Actor[] activeNodes;
    static int cameraX2;
    static int cameraY2;
    private static int viewRange;
    private static int jumpVelocity;
    private static int altitude;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static byte lifeIcon;
    private static short healthFloor;
    private static Actor bonusItem;
    static final Actor[] actorLists;
    private static final int[] effectQueue;
    private static Animation loadedSprite;
    private static byte[] bufferA;
    private static byte[] pixelBuffer2;
    private static byte[] alphaBuffer;
    private static int blockCols;
    private static int blockRows;
    private static int blockTileCount;
    static int tileWidth;
    static int tileHeight;
    static byte[] mapData;
    static int mapWidth;
    private static int chunkRows;
    private static int[] bucketHeads;
    private static int freeHead;
    // Each link holds the previous node index in the high byte and the next one in the low byte
    private static int[] bucketLinks;
    private static Actor[] bucketItems;
    private static Image backgroundImage2;
    static Graphics backBuffer;
    private static int cachedCellX;
    private static int cachedCellY;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int loadProgress;
    private static int lastViewState;
    private static int[] offsetTable;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static int scaleX;
    private static int scaleY;
    private static int[] spriteCoordBuf;
    static int cameraTileX;
    static int cameraTileY;
    static int boxBaseX;
    static int boxBaseY;

    private static void drawEffects() {
        // Entries of four ints: x and y in 8.8 fixed point, type, and elapsed time. An x of -1
        // marks a free slot.
        for (int i = 0; i < effectQueue.length; i += 4) {
            if (effectQueue[i] != -1) {
                int s = (effectQueue[i]     >> 8) + cameraX;
                int t = (effectQueue[i + 1] >> 8) + cameraY;
                if (effectQueue[i + 2] == 0) {
                    // Types 0 and 3 free their slot once the frame index passes the animation
                    // length, 70 and 100 time units per frame.
                    int frame = effectQueue[i + 3] / 70;
                    if (frame >= sprites[22].getFrameCount(0)) {
                        effectQueue[i] = -1;
                    } else {
                        sprites[22].drawSequenceFrame(graphics, 0, frame, s, t, 0, 0, 0);
                    }
                } else if (running && effectQueue[i + 2] == 1) {
                    graphics.setColor(0xff0000);
                    // The five marks start 3 px above the point at time 0 (-120/40), then move
                    // down and spread outward.
                    int dy = (effectQueue[i + 3] - 120) / 40;
                    int dx = effectQueue[i + 3] / 40;
                    for (int j = 0; j < 5; j++) {
                        graphics.fillRect(s + (j - 2) * 3 + (j - 2 > 0 ? 1 : j - 2 == 0 ? 0 : -1) * dx,
                                t + dy + (-Math.abs(j - 2)) * 3, 2, 2);
                    }
                } else if (effectQueue[i + 2] == 2) {
                    graphics.setColor(0xffff00 + randomRange(40, 256));
                    int r = effectQueue[i + 3] / 80;
                    r *= randomRange(1, 4);
                    for (int k = 0; k < 5; k++) {
                        // Picks one of 16 direction pairs; the index is always even, from 0 to 30.
                        int idx = ((k * 3 + i) & 0xf) << 1;
                        graphics.fillRect(s + Actor.directionOffsets[idx] * r, t + Actor.directionOffsets[idx + 1] * r, 2, 2);
                    }
                } else if (effectQueue[i + 2] == 3) {
                    int frame = effectQueue[i + 3] / 100;
                    if (frame >= sprites[21].getFrameCount(26)) {
                        effectQueue[i] = -1;
                    } else {
                        sprites[21].drawSequenceFrame(graphics, 26, frame, s, t, 0, 0, 0);
                    }
                }
            }
        }
    }

    static void applyRadialPush(int originX, int originY, int magnitude, int maxDist, Actor source) {
        // Set once the player has been appended after the end of a list; it stays set for later lists
        boolean includePlayer = false;
        // Magnitude 0 limits the blast to list 2.
        int maxList = 3;
        if (magnitude == 0) {
            maxList = 2;
        }
        for (int rank = 2; rank <= maxList; rank++) {
            Actor node = actorLists[rank];
            while (node != null) {
                // Positions are 8.8 fixed point, so dx and dy are whole pixels. An actor exactly
                // at the origin has no direction and is skipped.
                int dx = node.x - originX >> 8;
                int dy = node.y - originY >> 8;
                if (dx == 0 && dy == 0) {
                    node = node.next;
                    continue;
                }
                int distSq = dx * dx + dy * dy;
                int radiusSq = maxDist >> 8;
                radiusSq *= radiusSq;
                if (distSq < radiusSq) {
                    // The division by radiusSq * damageScale truncates before the multiply by
                    // magnitude, and the result is doubled.
                    int pushStrength = (Actor.typeTable[0][6] * (radiusSq - distSq) / (radiusSq * damageScale) * magnitude) << 1;
                    // Splits the push along dx and dy in proportion to their share of |dx|+|dy|,
                    // then shifts back to 8.8 fixed point.
                    int pushX = (pushStrength / 3) * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = (pushStrength / 3) * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    if (rank == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (node.props[0] == 7) {
                                node.setBehaviour((byte) 9, source);
                            }
                            node.vx += pushX / ((node.stats[8] >> 8) + 1) * 12 / 16;
                            node.vy += pushY / ((node.stats[8] >> 8) + 1) * 12 / 16;
                            revertIfBlocked(node, source);
                        }
                        if (source == player) {
                            // Called once for every actor in range, so a single blast can advance
                            // it several times.
                            advanceLevel(1);
                        }
                        // Linear falloff: full magnitude at the origin, zero at the radius.
                        // Example: radius 32 gives radiusSq 1024; at dx 12, dy 16, distSq is 400
                        // and damage is 624*magnitude/1024, about 0.61*magnitude.
                        node.applyDamage((radiusSq - distSq) * magnitude / radiusSq);
                    } else {
                        if (magnitude > 0 && (pushX != 0 || pushY != 0)) {
                            // -25 clears bits 8 and 16; -257 and -513 clear bits 256 and 512.
                            node.flags &= -25;
                            node.flags &= -257;
                            node.flags &= -513;
                            if (node.props[0] != 4) {
                                node.flags |= 1024;
                            }
                            if (node.props[0] == 5) {
                                allowInput = false;
                                backupTarget = null;
                                bonus = null;
                                animTick = 0;
                            }
                            revertIfBlocked(node, source);
                            if (node.props[0] == 9) {
                                if (Math.abs(node.vx) > Math.abs(node.vy)) {
                                    if (node.vx > 0) {
                                        node.props[1] = 0;
                                    } else {
                                        node.props[1] = 8;
                                    }
                                } else if (node.vy > 0) {
                                    node.props[1] = 12;
                                } else {
                                    node.props[1] = 4;
                                }
                            }
                            node.animate();
                        }
                        if (source == player) {
                            advanceLevel(1);
                        }
                        // Packs code 0xa in the low byte and an amount above it. The amount
                        // reaches zero where distSq is a third of radiusSq. With radiusSq 1024 and
                        // distSq 400, 1024 - 1200 is negative, so it is clamped to 0.
                        node.sendEvent(0xa | Math.max(0, (radiusSq - distSq * 3) * magnitude / radiusSq) << 8, source);
                    }
                }
                // After the appended player has been handled, the walk of this list ends.
                if (includePlayer && node == player) {
                    node = null;
                    continue;
                }
                node = node.next;
                // Outside dialog mode, the player is walked once after the end of the first
                // non-empty list. If list 2 is empty, the player is handled with rank 3 rules
                // instead.
                if (!includePlayer && node == null && !dialogMode) {
                    node = player;
                    includePlayer = true;
                }
            }
        }
    }

    private static void revertIfBlocked(Actor node, Actor source) {
        int savedX = node.x;
        int savedY = node.y;
        int savedVX = node.vx;
        int savedVY = node.vy;
        int savedShield = node.shield;
        int savedHealth = node.health;
        byte savedDir = node.props[1];
        int savedFlip = node.flip;
        node.reset();
        node.x = savedX;
        node.y = savedY;
        node.props[1] = savedDir;
        node.flip = savedFlip;
        // reset() clears state, velocity, shield and health. Only position, direction and flip are
        // put back before the test. A blocked actor keeps the reset values and enters state 0.
        // Otherwise it gets back the velocity it had on entry, which already includes any push.
        if (node.isBlocked(false)) {
            node.setState(0);
        } else {
            node.vx = savedVX;
            node.vy = savedVY;
            node.shield = savedShield;
            node.health = savedHealth;
            if (node.props[0] == 7) {
                node.setBehaviour((byte) 9, source);
            }
        }
    }

    private static void clearImages() {
        loadedSprite = null;
        bufferA = null;
    }

    private static void clearTileBuffers() {
        // bufferA, which collisionAt reads, is cleared only when pixelBuffer2 was set.
        if (pixelBuffer2 != null) {
            pixelBuffer2 = null;
            alphaBuffer = null;
            bufferA = null;
        }
    }

    static int indexToPixelX(int i) {
        // Returns whole pixels, not 8.8 fixed point.
        return i % mapWidth * tileWidth;
    }

    static int indexToPixelY(int i) {
        return i / mapWidth * tileHeight;
    }

    static int pixelToCellIndex(int px, int py) {
        // Dividing by the tile size before the 8.8 shift gives the same cell as shifting first,
        // for non-negative input. Example: px = 40<<8 = 10240 with tileWidth 16 gives 640, then
        // 640>>8 = 2.
        px /= tileWidth;
        py /= tileHeight;
        px >>= 8;
        py >>= 8;
        return px + py * mapWidth;
    }

    static int tileTypeAt(int px, int py) {
        return mapData[pixelToCellIndex(px, py)] & 31;
    }

    static int collisionAt(int px, int py) {
        int d;
        if (px < 0 || py < 0) {
            // Negative or out-of-map positions read as value 3.
            d = 3;
        } else {
            px >>= 8;
            py >>= 8;
            int col = px / 16;
            int row = py / 16;
            if (col < blockCols * mapWidth && row < blockRows * chunkRows) {
                int blockX = col / blockCols;
                int blockY = row / blockRows;
                col %= blockCols;
                row %= blockRows;
                int blockIdx = blockX + blockY * mapWidth;
                // The low 5 bits of a map entry select one of up to 32 block types. Each type owns
                // blockTileCount consecutive 2-bit cells.
                int tileType = mapData[blockIdx] & 31;
                int cellIdx = col + row * blockCols;
                int bitOffset = tileType * blockTileCount + cellIdx;
                int byteVal = bufferA[bitOffset / 4];
                // Four 2-bit values per byte, highest bits first
                d = byteVal >> (3 - (bitOffset & 3) << 1) & 3;
            } else {
                d = 3;
            }
        }
        return d;
    }

    private static void updateBuckets(int layer) {
        int head = bucketHeads[layer];
        if (head == 0) return;
        int iterIdx = head;
        Actor actor;
        // First pass: only actors with bit 1024 set. The loop exits with iterIdx back at head, so
        // the second pass starts at head too.
        for (;;) {
            actor = bucketItems[iterIdx];
            if ((actor.flags & 1024) == 1024) {
                if (dialogMode && altitude == 0 && layer == 1 &&
                        keyStates[6] > 0 && !boosting && player.timer >= healthFloor) {
                    drawCenterDot();
                    actor.update();
                    pickTarget(actor);
                } else {
                    actor.update();
                }
            }
            iterIdx = bucketLinks[iterIdx] & 255;
            if (iterIdx == head) break;
        }
        do {
            actor = bucketItems[iterIdx];
            // Second pass: the player without bit 1024 is updated only when bit 256 is clear and
            // dialog mode is off. Other actors without bit 1024 update paused while animState2 is
            // 3.
            if (actor == player && (player.flags & 1024) != 1024) {
                if ((player.flags & 256) == 0 && !dialogMode) {
                    player.update();
                }
            } else if ((actor.flags & 1024) == 0) {
                if (dialogMode && altitude == 0 && layer == 1 &&
                        keyStates[6] > 0 && !boosting && player.timer >= healthFloor) {
                    drawCenterDot();
                    actor.update();
                    pickTarget(actor);
                } else if (animState2 == 3) {
                    actor.paused = true;
                    actor.update();
                } else {
                    actor.paused = false;
                    actor.update();
                }
            }
            iterIdx = bucketLinks[iterIdx] & 255;
        } while (iterIdx != head);
        // Same condition as inside the loops. The effect below runs at most once per call, after
        // every actor on the layer has updated.
        if (!dialogMode || layer != 1 || altitude != 0 ||
                keyStates[6] <= 0 || boosting || player.timer < healthFloor) {
            return;
        }
        if (bonusItem != null) {
            // 10246 is 0x2806, which under the sendEvent packing used in applyRadialPush is low
            // byte 6 with 40 above it.
            bonusItem.sendEvent(10246, player);
        } else {
            addEffect(boxBaseX + boxX + boxWidth / 2,
                    boxBaseY + boxY + boxHeight / 2, 0);
        }
        lifeIcon--;
        player.timer = 0;
        // When lifeIcon reaches 0, boosting is set, which fails the condition on later calls.
        if (lifeIcon == 0) {
            boosting = true;
        }
        jumpVelocity = 48;
        player.vx = 0;
        player.vy = 0;
        dirtyFlags |= 4;
    }

    private static void clearBuckets() {
        bucketLinks = null;
        bucketItems = null;
    }

    static byte addToBucket(byte layer, Actor actor) {
        if (freeHead == 0) return 0;
        int nodeIdx = freeHead;
        // Free nodes are chained through bucketLinks by their plain next index, with no prev byte.
        // Taking a node therefore just pops freeHead.
        freeHead = bucketLinks[nodeIdx];
        bucketItems[nodeIdx] = actor;
        int head = bucketHeads[layer];
        if (head != 0) {
            int prio = actor.getDepth();
            int iter = head;
            // Inserts before the first node whose depth is at least the new one, so equal depths
            // go in front of existing ones. If no such node exists, the loop wraps back to head
            // and the node goes before head, which is the tail of the ring. Example: depths
            // 10,20,30 plus 25 puts it between 20 and 30; 40 puts it after 30 with head unchanged;
            // 5 makes it the new head.
            do {
                if (bucketItems[iter].getDepth() >= prio) {
                    if (iter == head) {
                        bucketHeads[layer] = nodeIdx;
                    }
                    break;
                }
                iter = bucketLinks[iter] & 255;
            } while (iter != head);
            int before = bucketLinks[iter] >>> 8;
            bucketLinks[before] = bucketLinks[before] & 0xff00 | nodeIdx;
            bucketLinks[iter] = nodeIdx << 8 | bucketLinks[iter] & 255;
            bucketLinks[nodeIdx] = before << 8 | iter;
        } else {
            bucketHeads[layer] = nodeIdx;
            // Each link packs the previous node in the high byte and the next one in the low byte,
            // so node indices run from 1 to 255. Index 0 means "none": an empty bucket, an
            // exhausted free list, or a failed insert.
            bucketLinks[nodeIdx] = nodeIdx << 8 | nodeIdx;
        }
        return (byte) nodeIdx;
    }

    private static void reorderBucket(byte layer, byte node) {
        int links = bucketLinks[node];
        int next = links & 255;
        int prev = links >>> 8;
        // With one node, or with two, prev equals next and nothing is moved. The sort key here is
        // y, while addToBucket uses getDepth().
        if (prev == next) return;
        int prio = bucketItems[node].y;
        int head = bucketHeads[layer];
        if (node != head && bucketItems[prev].y > prio) {
            // Node sorts before its predecessor: move it toward the head
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            while (bucketItems[prev].y > prio) {
                // The walk reached head, so node becomes the new head. prev steps back to the old
                // tail so node is linked between the tail and the old head.
                if (prev == head) {
                    bucketHeads[layer] = node;
                    prev = bucketLinks[prev] >>> 8;
                    break;
                }
                prev = bucketLinks[prev] >>> 8;
            }
            int after = bucketLinks[prev] & 255;
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | node;
            bucketLinks[after] = node << 8 | bucketLinks[after] & 255;
            bucketLinks[node] = prev << 8 | after;
        } else if (next != head && bucketItems[next].y < prio) {
            // Node sorts after its successor: move it toward the tail
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (node == bucketHeads[layer]) {
                bucketHeads[layer] = next;
                head = next;
            }
            // Stops at the first successor whose y is not smaller, or after wrapping to head. In
            // the wrapped case the node lands before head, at the tail.
            while (bucketItems[next].y < prio && (next = bucketLinks[next] & 255) != head) {}
            int before = bucketLinks[next] >>> 8;
            bucketLinks[before] = bucketLinks[before] & 0xff00 | node;
            bucketLinks[next] = node << 8 | bucketLinks[next] & 255;
            bucketLinks[node] = before << 8 | next;
        }
    }

    static void removeFromBucket(byte layer, byte node) {
        if (layer < 0 || node == 0) {
            return;
        }
        int links = bucketLinks[node];
        int next = links & 255;
        int prev = links >>> 8;
        // A node that is its own predecessor is the only one in the bucket, so the bucket becomes
        // empty.
        if (prev == node) {
            bucketHeads[layer] = 0;
        } else {
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (node == bucketHeads[layer]) {
                bucketHeads[layer] = next;
            }
        }
        // The freed node goes back on the free list as the new freeHead.
        bucketLinks[node] = freeHead;
        freeHead = node;
    }

    private static void buildMiniMap() {
        if (backgroundImage2 == null) {
            backgroundImage2 = Image.createImage(336, 224);
            backBuffer = backgroundImage2.getGraphics();
            System.gc();
        }
        // At loadProgress 1 only the cache is invalidated. Setting the cached cell to -1 forces
        // updateView into a full repaint.
        if (loadProgress == 1) {
            cachedCellX = -1;
            cachedCellY = -1;
            return;
        }
        // 81920 is 320*256 and 48128 is 188*256. Each map cell gets scaleX/256 pixels, capped at
        // 1. Example: 400 cells wide gives 204, about 0.8 px per cell.
        scaleX = 81920 / (mapWidth * blockCols);
        scaleY = 48128 / (chunkRows * blockRows);
        if (scaleX > 256) scaleX = 256;
        if (scaleY > 256) scaleY = 256;
        int numBlocks = pixelBuffer2.length / blockTileCount;
        int blocksPerRow = 336 / blockCols;
        for (int b = 0; b < numBlocks; b++) {
            int bx = b % blocksPerRow * blockCols;
            int by = b / blocksPerRow * blockRows;
            for (int y = 0; y < blockCols; y++) {
                for (int x = 0; x < blockRows; x++) {
                    int cellIdx = b * blockTileCount;
                    int paletteIdx = pixelBuffer2[cellIdx + y + x * blockCols] & 255;
                    int colorIndex = (bufferA[paletteIdx / 4] >> (3 - (paletteIdx & 3) << 1)) & 3;
                    backBuffer.setColor(offsetTable[colorIndex]);
                    backBuffer.fillRect(bx + y * scaleX / 256,
                            by + x * scaleY / 256, 1, 1);
                }
            }
        }
        cachedCellX = -1;
        cachedCellY = -1;
    }

    private static void repaintRange(int tileX1, int tileY1, int tileX2, int tileY2) {
        // Only the upper bounds are clamped. Negative cells reach drawCell and are filled as
        // outside the map.
        if (tileX2 > mapWidth * blockCols) {
            tileX2 = mapWidth * blockCols;
        }
        if (tileY2 > chunkRows * blockRows) {
            tileY2 = chunkRows * blockRows;
        }
        if (tileX1 == tileX2 || tileY1 == tileY2) {
            return;
        }
        backBuffer.setClip(0, 0, 336, 224);
        for (int x = tileX1; x < tileX2; x++) {
            for (int y = tileY1; y < tileY2; y++) {
                drawCell(x, y);
            }
        }
    }

    private static void updateView() {
        int cx, cy;
        if (dialogMode) {
            cx = cameraX2 + cameraTileX;
            cy = cameraY2 + cameraTileY;
            int tx = cx / 16;
            int ty = cy / 16;
            int range = (viewRange - 1) / 16 + 2;
            // In dialog mode cells are drawn at screen-relative positions instead of ring
            // positions. Negative cells are skipped here.
            for (int x = tx; x < tx + range; x++) {
                for (int y = ty; y < ty + range; y++) {
                    if (x >= 0 && y >= 0) {
                        drawCell(x, y);
                    }
                }
            }
            return;
        }
        if (loadProgress != lastViewState) {
            cachedCellX = -1;
            cachedCellY = -1;
            buildMiniMap();
            lastViewState = loadProgress;
        }
        if (loadProgress == 22) {
            return;
        }
        cx = cameraTileX;
        cy = cameraTileY;
        int tx = cx / 16;
        int ty = cy / 16;
        int prevTx = lastScrollX / 16;
        int prevTy = lastScrollY / 16;
        if (tx == cachedCellX && ty == cachedCellY) {
            lastScrollX = cx;
            lastScrollY = cy;
            return;
        }
        // The back buffer is a ring of 21x14 cells of 16 px. A move smaller than the ring repaints
        // only the newly exposed column strip and row strip. A larger move, or an empty cache,
        // repaints all 21x14.
        if ((cachedCellX != -1 || cachedCellY != -1) &&
                Math.abs(tx - prevTx) < 21 && Math.abs(ty - prevTy) < 14) {
            // Only repaint the newly exposed column and row strips
            int oldMinX = cx >= lastScrollX ? prevTx : tx;
            int oldMinY = cy >= lastScrollY ? prevTy : ty;
            int oldMaxX = prevTx + tx - oldMinX;
            int oldMaxY = prevTy + ty - oldMinY;
            int newMinX = lastScrollX < cx ? oldMinX + 21 : oldMinX;
            int newMaxX = newMinX - oldMinX + oldMaxX;
            int newMinY = lastScrollY <= cy ? oldMaxY : oldMinY;
            // A strip that would be empty is widened by one cell in the direction of travel.
            if (newMinX == newMaxX) {
                if (cx > lastScrollX) {
                    newMinX--;
                } else if (cx < lastScrollX) {
                    newMaxX++;
                }
            }
            repaintRange(newMinX, newMinY, newMaxX, newMinY + 14);
            int eminX = oldMaxX;
            int eminY = lastScrollY < cy ? oldMinY + 14 : oldMinY;
            int emaxY = lastScrollY < cy ? oldMaxY + 14 : oldMaxY;
            int emaxX = oldMinX + 21;
            if (eminY == emaxY) {
                if (cy > lastScrollY) {
                    eminY--;
                } else if (cy < lastScrollY) {
                    emaxY++;
                }
            }
            repaintRange(eminX, eminY, emaxX, emaxY);
        } else {
            repaintRange(tx, ty, tx + 21, ty + 14);
        }
        cachedCellX = tx;
        cachedCellY = ty;
        lastScrollX = cx;
        lastScrollY = cy;
    }

    private static void drawCell(int cellX, int cellY) {
        int tileInfo;
        if (cellX >= mapWidth * blockCols || cellX < 0 ||
                cellY >= chunkRows * blockRows || cellY < 0) {
            // -1 marks a cell outside the map, which is filled with a flat colour.
            tileInfo = -1;
        } else {
            int col = cellY % blockRows;
            int blockX = cellX / blockCols;
            int blockY = cellY / blockRows;
            int row = cellX % blockCols;
            int blockIdx = blockX + blockY * mapWidth;
            int tileType = mapData[blockIdx] & 31;
            int inner = row + col * blockCols;
            // pixelBuffer2 holds one byte per cell; alphaBuffer holds 2 bits per cell, so a type
            // occupies blockTileCount/4 of its bytes.
            int bufOffset = tileType * (blockTileCount / 4);
            int srcOffset = tileType * blockTileCount;
            int b1 = pixelBuffer2[srcOffset + inner] & 255;
            int b2 = alphaBuffer[bufOffset + inner / 4] >>> (3 - inner % 4 << 1) & 3;
            // Tile index in the low 16 bits, 2-bit transform above it
            tileInfo = b1 | b2 << 16;
        }
        int tileIndex = tileInfo & 65535;
        int colorIndex = tileInfo >> 16;
        int px = cellX << 4;
        int py = cellY << 4;
        int destX, destY;
        if (!dialogMode) {
            // Ring placement. Example: cellX 25 gives px 400 and destX (25%21)*16 = 64, so
            // clipStartX is 336 and maps world pixels onto the ring.
            destX = cellX % 21 << 4;
            destY = cellY % 14 << 4;
        } else {
            destX = px - (cameraX2 + cameraTileX);
            destY = py - (cameraY2 + cameraTileY);
        }
        int clipStartX = px - destX;
        int clipStartY = py - destY;
        if (tileInfo == -1) {
            backBuffer.setColor(0xbbbbdd);
            backBuffer.fillRect(destX, destY, 16, 16);
        } else {
            // A transform bit moves the anchor to the far edge of the 16-px cell.
            if ((colorIndex & 1) != 0) destX += 16;
            if ((colorIndex & 2) != 0) destY += 16;
            loadedSprite.drawFrame(backBuffer, tileIndex, destX, destY, colorIndex, 0, 0);
        }
        if (partsB == null) {
            return;
        }
        short[][] groups = partsB;
        int cellIdx2 = pixelToCellIndex(px << 8, py << 8);
        int groupIdx = mapData[cellIdx2] & 31;
        if (groups[groupIdx] == null) {
            return;
        }
        Animation anim = sprites[19];
        int offsetX = columnOffset;
        int baseX = indexToPixelX(cellIdx2);
        int baseY = indexToPixelY(cellIdx2);
        // Uses the unshifted cell position, so overlay parts spanning several cells are drawn only
        // inside this cell.
        backBuffer.setClip(px - clipStartX, py - clipStartY, 16, 16);
        // Entries of five: x, y, frame, transform, owning cell (negative for any cell)
        for (int i = 0; i < groups[groupIdx].length; i += 5) {
            short flag = groups[groupIdx][i + 4];
            if (flag < 0 || flag == cellIdx2) {
                int ix = groups[groupIdx][i] + baseX;
                int iy = groups[groupIdx][i + 1] + baseY;
                short frame = groups[groupIdx][i + 2];
                short flip = groups[groupIdx][i + 3];
                int fw = anim.frameWidths[frame];
                int fh = anim.frameHeights[frame];
                // Skips parts whose frame rectangle does not overlap this 16x16 cell.
                if (ix < px + 16 && ix + fw > px && iy < py + 16 && iy + fh > py) {
                    anim.drawPart(backBuffer, frame, ix - clipStartX, iy - clipStartY, flip);
                }
            }
        }
        backBuffer.setClip(0, 0, 336, 224);
    }

    private static void drawImageClipped(int srcX, int srcY, int srcW, int srcH,
                                         int destX, int destY) {
        // Clamps the source rectangle to x 0..clipWidth and y clipTop..clipTop+clipHeight. Nothing
        // is drawn if it becomes empty.
        int clipX = 0;
        if (srcX < clipX) {
            srcW += srcX;
            srcX = clipX;
        }
        if (srcY < clipTop) {
            srcH = srcH - clipTop + srcY;
            srcY = clipTop;
        }
        if (srcX + srcW > clipX + clipWidth) {
            srcW = clipX + clipWidth - srcX;
        }
        if (srcY + srcH > clipTop + clipHeight) {
            srcH = clipTop + clipHeight - srcY;
        }
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        graphics.setClip(srcX, srcY, srcW, srcH);
        // 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(backgroundImage2, destX, destY, 20);
    }

    // The back buffer wraps around at 336x224, so a sprite may be drawn in up to four pieces
    static void drawWrapped(Animation anim, int spriteId, int layer, int posX, int posY, int flags) {
        anim.computeBounds(spriteCoordBuf, spriteId, 0, posX, posY, 0, 0, 0);
        int tileX = cameraTileX;
        int tileY = cameraTileY;
        int viewCellX = tileX / 16 << 4;
        int viewCellY = tileY / 16 << 4;
        int sx1 = (spriteCoordBuf[0] >> 8) - viewCellX;
        int sy1 = (spriteCoordBuf[1] >> 8) - viewCellY;
        int sx2 = (posX >> 8) - viewCellX;
        int sy2 = (posY >> 8) - viewCellY;
        // Example: viewCellX 400 gives offX 64 and scrW 272. A piece is drawn at the ring offset,
        // then again shifted by -336 and/or -224 where the sprite crosses the ring edge.
        int offX = viewCellX % 336;
        int offY = viewCellY % 224;
        int wx1 = sx2 + offX;
        int wy1 = sy2 + offY;
        int wx2 = sx1 + (spriteCoordBuf[2] - spriteCoordBuf[0] >> 8);
        int wy2 = sy1 + (spriteCoordBuf[3] - spriteCoordBuf[1] >> 8);
        int scrW = 336 - offX;
        int scrH = 224 - offY;
        if (sx1 < scrW && sy1 < scrH) {
            backBuffer.setClip(offX, offY, scrW, scrH);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1, wy1, 0, 0, 0);
        }
        if (wx2 > scrW && sy1 < scrH) {
            backBuffer.setClip(0, offY, offX, scrH);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1 - 336, wy1, 0, 0, 0);
        }
        if (wx2 > scrW && wy2 > scrH) {
            backBuffer.setClip(0, 0, offX, offY);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1 - 336, wy1 - 224, 0, 0, 0);
        }
        if (sx1 < scrW && wy2 > scrH) {
            backBuffer.setClip(offX, 0, scrW, offY);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1, wy1 - 224, 0, 0, 0);
        }
        backBuffer.setClip(0, 0, 336, 224);
    }
}
