/*
 * Runs the game's moving objects: actors on foot, vehicles (flags & 3 == 3) and pick-up items,
 * each with a fixed-point position (1/256 pixel), a facing, health and bounds. update() runs
 * step() at most once per GameEngine.paintCount and draws on every call. step() picks knockback
 * sliding, dying, drive() or walk(). think() sets goals for list actors from race routes,
 * road-node links, walker points or a target to chase, flee or attack, and arrived() picks the
 * next goal when one is reached. report() turns finished actions and deaths into
 * GameEngine.dispatchEvent calls. Pooled actors must pass through initItem or init before use and
 * through release() on the way back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per pooled object; next and prev chain it into the lists that GameEngine keeps,
 * such as actorLists[2] and actorLists[3].
 */
final class Actor {

    // 16 facings as (dx, dy) pairs of length 256: 0 is +x, 4 is up (-y), 8 is -x, 12 is down.
    static short[] directionTable = {
        256, 0, 237, -98, 181, -181, 98, -237, 0, -256, -98, -237, -181, -181, -237, -98,
        -256, 0, -237, 98, -181, 181, -98, 237, 0, 256, 98, 237, 181, 181, 237, 98
    };
    // The same 16 facings as small steps, for spark offsets.
    static short[] directionOffsets = {
        2, 0, 2, -1, 1, -1, 1, -2, 0, -2, -1, -2, -1, -1, -2, -1,
        -2, 0, -2, 1, -1, 1, -1, 2, 0, 2, 1, 2, 1, 1, 2, 1
    };
    // Per vehicle type (spawnTable row); column 6 is the top speed.
    static short[][] typeTable;
    /**
     * Holds the per-type rows that initResources copies into typeTable.
     */
    static short[][] moveTable;
    static short[][] stepTable;
    /**
     * Set to props[14] of the vehicle the player drives, on entry and on each of its drive steps.
     */
    static int currentType;
    static short[] mapWidth;
    static short[] mapHeight;
    static byte[] mapTiles;
    static int[] actorCount;
    static Image shadowImage;
    static Image titleImage;
    static int scriptedCount;
    static boolean cameraLocked;
    static byte controlMode;
    /**
     * Starts at -1.
     */
    static int targetDirection = -1;
    static boolean accelerating;
    static boolean braking;
    static boolean sliding;
    static boolean turningFast;

    /**
     * Scratch array shared by every actor for computeBounds; updateBounds copies it into stats at
     * once, so no result stays in it between calls.
     */
    private static int[] box = new int[4];

    /**
     * Position in 1/256 pixel; placeAt(10, 20) stores 2560, 5120, and the shift back by 8 in draw
     * gives whole pixels.
     */
    int x;
    int y;
    /**
     * Per-step velocity in the same fixed-point scale, applied by move() each step.
     */
    int vx;
    int vy;
    /**
     * Signed speed along the facing, for vehicles; negative is reverse, limited by accelerate to a
     * third of top speed.
     */
    int speed;
    /**
     * Bits 0 and 1 both set mean a vehicle; 0x400 is knockback sliding; 0x20 makes a walker chase
     * the player while wanted; 4 is set on vehicle death.
     */
    int flags;
    Actor next;
    Actor prev;
    /**
     * props: 0 kind, 1 facing 0..15, 2 route index (-1 none), 3 weapon, 6 behaviour mode, 8 drop
     * item (-1 none), 9 bucket slot, 10 bucket layer (-1 not drawn), 12 variant, 14 vehicle type,
     * 16 route position.
     */
    byte[] props;
    /**
     * stats: 0 health, 1 full health, 2 and 3 offsets from position to the bounds' left and top, 4
     * and 5 bounds size, 6 acceleration, 7 top speed, 9 quantity.
     */
    short[] stats;
    int id;
    int link;
    /**
     * Grows by 100 each step; attack resets it to 0 when the weapon runs out of rounds.
     */
    int timer;
    /**
     * Derived from the facing by setDirection and kept in step with it.
     */
    int angle;
    int turn;
    boolean halted;
    boolean paused;
    int phase;
    boolean autonomous;
    // The code of the current action and the time spent in it.
    int actionTime;
    int actionCode;
    /**
     * Passed unchanged to drawSequenceFrame.
     */
    int flip;

    private Animation sprite;
    private int variant;
    /**
     * An explicit animation sequence, or -1 to use the facing-based one from seq().
     */
    private int sequence = -1;
    private int frame;
    /**
     * The paint count of the last step, so a second update in the same frame only draws.
     */
    private long stepFrame = -1;
    private Actor target;
    private Actor riding;
    /**
     * True when the target is being walked toward or followed, not fled from or attacked.
     */
    private boolean following;
    /**
     * Latches that last one step: setTurn sets walking and accelerate sets driving before update,
     * and the step clears them, so a key must be held to keep moving.
     */
    private boolean walking;
    private boolean driving;
    private int steering;
    private int goalX;
    private int goalY;
    /**
     * Goal point in fixed point, valid only while hasGoal is true.
     */
    private boolean hasGoal;
    /**
     * Road position: cell, node index within the cell and direction 0..3, where d ^ 2 is the
     * opposite direction.
     */
    private int pathCell;
    private int pathNode;
    private int pathDir;
    private int pathType = -1;
    private int pathIndex;
    /**
     * Cooldown for attacks and length of flight after being shot; think lowers it by 100 per call.
     */
    private int aiTimer;
    /**
     * Makes the death event go out only once.
     */
    private boolean reported;

    Actor() {
        // Sizes fix the index ranges used by the props and stats comments above.
        props = new byte[20];
        stats = new short[10];
        id = -1;
        link = -1;
        autonomous = true;
    }

    static void initResources() {
        typeTable = moveTable;
        if (titleImage == null) {
            // Creates a 1×1 RGB image once, only when none exists yet.
            titleImage = Image.createRGBImage(new int[1], 1, 1, true);
        }
    }

    static void releaseResources() {
        typeTable = null;
    }

    static void updateAll() {
    }

    // Link from road node (cell, node) in direction dir: cell << 8 | node, negative for none.
    static short nextNode(int cell, int node, int dir) {
        // Words 5 and 6 of a node hold the four links: directions 0 and 1 share word 5, and 2 and
        // 3 share word 6. An even direction takes the high 16 bits and an odd one the low 16,
        // which the short cast cuts out; 0x0203 means cell 2, node 3.
        int word = GameEngine.roadNodes[cell][node * 7 + 5 + (dir >> 1)];
        return (short) ((dir & 1) == 0 ? word >> 16 : word);
    }

    // Lane point of a node for travel in dir: the node plus the signed byte pair of that direction.
    static int laneX(int cell, int node, int dir, int unused) {
        return nodeX(cell, node) + (laneByte(cell, node, dir << 1) << 8);
    }

    static int laneY(int cell, int node, int dir, int unused) {
        return nodeY(cell, node) + (laneByte(cell, node, (dir << 1) + 1) << 8);
    }

    // Bytes 2..9 of a node are stored +128, as 3, 2, 5, 4 in word 3 and 6, 7, 8, 9 in word 4.
    private static int laneByte(int cell, int node, int i) {
        int word = GameEngine.roadNodes[cell][node * 7 + (i < 4 ? 3 : 4)];
        // Index 0..3 map to the bytes of word 3 in the order 16, 24, 0, 8 bits, and 4..7 to word 4
        // at 24, 16, 8, 0, so index 4 is word 4's top byte.
        int shift = i == 0 ? 16 : i == 1 ? 24 : i == 2 ? 0 : i == 3 ? 8 : 8 * (7 - i);
        // Subtracting 128 gives a signed offset of -128..127 pixels, which laneX and laneY then
        // shift into fixed point.
        return (word >> shift & 0xFF) - 128;
    }

    static int nodeX(int cell, int node) {
        // Each node takes seven ints: x, y, a ways bitmask, two words of lane bytes and two words
        // of links.
        return GameEngine.roadNodes[cell][node * 7] << 8;
    }

    static int nodeY(int cell, int node) {
        return GameEngine.roadNodes[cell][node * 7 + 1] << 8;
    }

    static int offsetX(int type, int i) {
        // Walker points take five values each; the first two are pixel offsets from the cell's
        // origin.
        return GameEngine.walkerPoints[type][i * 5] << 8;
    }

    static int offsetY(int type, int i) {
        return GameEngine.walkerPoints[type][i * 5 + 1] << 8;
    }

    /**
     * Stats are set after initItem, since its clear() zeroes them first.
     */
    final void init(byte kind, int px, int py, Animation spr, int variant, byte layer, int flags, int maxSpeed, int accel, int hp, int script) {
        initItem(kind, px, py, spr, variant, layer, flags);
        stats[7] = (short) maxSpeed;
        stats[6] = (short) accel;
        stats[0] = (short) hp;
        stats[1] = (short) hp;
        // Vehicles get 1024 here, everything else 0.
        stats[8] = (short) ((flags & 3) == 3 ? 1024 : 0);
        // Overwrites the quantity 1 from initItem with the top offset that updateBounds has just
        // computed.
        stats[9] = stats[3];
        props[2] = (byte) script;
    }

    final void initItem(byte kind, int px, int py, Animation spr, int variant, byte layer, int flags) {
        // Pool actors are reused, so all state is wiped before the new values go in.
        clear();
        props[0] = kind;
        props[12] = (byte) variant;
        x = px << 8;
        y = py << 8;
        sprite = spr;
        this.variant = variant;
        this.flags = flags;
        // Default quantity of a pick-up, which collectPickup receives.
        stats[9] = 1;
        // Bounds need the sprite and sequence set just above.
        updateBounds();
        if (layer >= 0) {
            // The bucket slot and layer are both kept, so removeFromBucket can find the entry
            // later.
            props[9] = GameEngine.addToBucket(layer, this);
            props[10] = layer;
        }
    }

    private void clear() {
        for (int i = 0; i < props.length; i++) {
            props[i] = 0;
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // -1 marks no route, no drop item and no bucket; draw checks props[10] and report checks
        // props[8].
        props[2] = -1;
        props[8] = -1;
        props[10] = -1;
        flags = 0;
        id = -1;
        link = -1;
        timer = 0;
        angle = 0;
        phase = 0;
        halted = false;
        paused = false;
        autonomous = true;
        flip = 0;
        sprite = null;
        sequence = -1;
        target = null;
        riding = null;
        following = false;
        pathType = -1;
        reported = false;
        reset();
    }

    // An actor script is a route of raceRoutes, walked like a race route.
    final void initScript() {
        // Starts at the first record of the route; think aims at its node on the next call.
        props[16] = 0;
        hasGoal = false;
    }

    final void setDirection(int facing) {
        props[1] = (byte) (facing & 15);
        // Shift binds looser than minus, so this is (256 - facing * 16) << 8: facing 0 gives 65536
        // and facing 4 gives 49152.
        angle = 256 - (props[1] << 4) << 8;
    }

    final void updateBounds() {
        if (sprite == null) {
            return;
        }
        // Bounds come from the sequence for the current facing, which is why setDirection callers
        // may need to call this again.
        sprite.computeBounds(box, seq(), 0, 0, 0, 0, 0, 0);
        stats[2] = (short) -box[0];
        stats[3] = (short) -box[1];
        stats[4] = (short) (box[2] - box[0]);
        stats[5] = (short) (box[3] - box[1]);
    }

    final void placeOnPath(int cell, int node, int dir) {
        x = laneX(cell, node, dir, 0);
        y = laneY(cell, node, dir, 0);
    }

    final void setPath(int cell, int node, int dir) {
        pathCell = cell;
        pathNode = node;
        pathDir = dir;
        hasGoal = false;
        if (cell >= 0 && node >= 0) {
            // With a valid node the first goal is its neighbour in dir; with none, hasGoal stays
            // false.
            aimNext(dir);
        }
    }

    final void setPath(int type, int i) {
        pathType = type;
        pathIndex = i;
        // Walker points are relative to the cell that holds the actor when the path is set.
        pathCell = GameEngine.pixelToCellIndex(x, y);
        hasGoal = false;
    }

    final void placeAt(int px, int py) {
        x = px << 8;
        y = py << 8;
    }

    final void setHealth(int value) {
        stats[0] = (short) value;
        stats[1] = (short) value;
    }

    final int centerX() {
        // Left edge is x - stats[2], so the middle adds half the width.
        return x - stats[2] + stats[4] / 2;
    }

    final int centerY() {
        return y - stats[3] + stats[5] / 2;
    }

    final boolean intersects(int left, int top, int right, int bottom) {
        int l = x - stats[2];
        int t = y - stats[3];
        // Strict comparisons: boxes that only touch at an edge do not count.
        return l < right && l + stats[4] > left && t < bottom && t + stats[5] > top;
    }

    final boolean overlaps(Actor other) {
        return intersects(other.x - other.stats[2], other.y - other.stats[3],
                other.x - other.stats[2] + other.stats[4], other.y - other.stats[3] + other.stats[5]);
    }

    final boolean intersectsSegment(int x1, int y1, int x2, int y2) {
        // The +1 gives a point or a straight line a box one unit thick, so it can still hit.
        return intersects(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1);
    }

    final int distanceTo(Actor other) {
        return distanceTo(other.x, other.y);
    }

    // Squared distance in whole pixels.
    final int distanceTo(int px, int py) {
        // Deltas go to whole pixels before squaring, which keeps the products small; 30 px apart
        // gives 900, the limit setAction 1 uses.
        int dx = px - x >> 8;
        int dy = py - y >> 8;
        return dx * dx + dy * dy;
    }

    final int getDepth() {
        return y;
    }

    final int rank() {
        // Groups facings into four quarters centred on 0, 4, 8 and 12: facing 15 gives (17 & 15)
        // >> 2 = 0, and facing 2 gives 1.
        return (props[1] + 2 & 15) >> 2;
    }

    final boolean isDead() {
        return stats[0] <= 0;
    }

    final boolean isMoving() {
        return speed != 0 || vx != 0 || vy != 0;
    }

    final int getAction() {
        return actionCode;
    }

    final boolean isBusy(boolean knockback) {
        // True while an action runs or while a knockback is still moving the actor.
        return actionCode != 0 || (flags & 0x400) != 0 && (vx != 0 || vy != 0);
    }

    final boolean isBlocked(boolean withActors) {
        // Collision value 3 stops movement everywhere in this code.
        if (GameEngine.collisionAt(x, y) == 3) {
            return true;
        }
        return withActors && vehicleAt(x, y) != null;
    }

    // The vehicle this actor would overlap at (px, py), or null.
    private Actor vehicleAt(int px, int py) {
        // Moves itself to the test point so overlaps() can be reused, then puts x and y back
        // before returning.
        int ox = x;
        int oy = y;
        x = px;
        y = py;
        Actor hit = GameEngine.actorLists[3];
        // Skips itself and the vehicle it rides, which it always overlaps.
        while (hit != null && (hit == this || hit == riding || !overlaps(hit))) {
            hit = hit.next;
        }
        x = ox;
        y = oy;
        return hit;
    }

    // One movement and animation step per frame; drawing on every call.
    final void update() {
        // Nothing moves while paused or while GameEngine.busy is set.
        if (!paused && !GameEngine.busy && stepFrame != GameEngine.paintCount) {
            stepFrame = GameEngine.paintCount;
            step();
        }
        draw();
    }

    final void applyPending() {
        update();
    }

    private void draw() {
        // Actors out of every bucket are not drawn, such as one riding a vehicle.
        if (sprite == null || props[10] < 0) {
            return;
        }
        Graphics g = GameEngine.graphics;
        int sx = (x >> 8) + GameEngine.cameraX;
        int sy = (y >> 8) + GameEngine.cameraY;
        // Vehicles and items get no shadow.
        if ((flags & 3) != 3 && props[0] != 2 && shadowImage != null) {
            g.drawImage(shadowImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
        }
        int s = seq();
        int n = sprite.getFrameCount(s);
        if (n > 0) {
            // The frame count wraps through the sequence, since frame only grows while moving.
            sprite.drawSequenceFrame(g, s, frame % n, sx, sy, flip, 0, 0);
        }
    }

    private int seq() {
        // Items use their variant as the sequence. Others use 16 per variant, one per facing:
        // variant 2 facing 5 gives 37.
        return sequence >= 0 ? sequence : props[0] == 2 ? variant : (variant << 4) + props[1];
    }

    final void animate() {
        // A dead actor keeps the sequence it has, such as the vehicle wreck sequence 27 set on
        // death.
        if (stats[0] > 0) {
            sequence = -1;
        }
    }

    final void playAnimation(int seq) {
        sequence = seq;
    }

    private void step() {
        // Both clocks advance 100 per step; report waits for 300 (3 steps) and 1500 (15 steps).
        timer += 100;
        actionTime += 100;
        if ((flags & 0x400) != 0) {
            move(vx, vy);
            // Knockback decays to 3/4 each step: vx 1000 runs 750, 562, 421, 315, 236, 177, 132,
            // 99, 74, 55, and stops at 55, under 64.
            vx = vx * 3 / 4;
            vy = vy * 3 / 4;
            if (Math.abs(vx) + Math.abs(vy) < 64) {
                vx = 0;
                vy = 0;
                flags &= ~0x400;
                if (this == GameEngine.player) {
                    // Input stays off for the player until the knockback ends.
                    GameEngine.allowInput = true;
                }
            }
        } else if (stats[0] <= 0 && props[0] != 2 && props[0] != 1) {
            if (actionCode != 8) {
                setAction(8, null);
            }
            vx = 0;
            vy = 0;
            speed = 0;
        } else if ((flags & 3) == 3) {
            drive();
        } else {
            walk();
        }
        if (props[0] == 5) {
            report();
        }
        // Riding actors and still ones do not animate; the frame goes back to 0 only when no
        // action plays.
        if (riding == null && (vx != 0 || vy != 0)) {
            frame++;
        } else if (actionCode == 0) {
            frame = 0;
        }
    }

    // Reports finished actions and death to GameEngine, outside the bucket pass: from think() for
    // list actors and from the step of the on-foot player.
    private void report() {
        // An action other than death ends after 300 of actionTime; actionCode is cleared before
        // dispatching, so the handler may start a new one.
        if (actionCode != 0 && actionCode != 8 && actionTime >= 300) {
            int code = actionCode;
            actionCode = 0;
            GameEngine.dispatchEvent(this, code);
        }
        if (stats[0] > 0 || props[0] == 2 || props[0] == 1) {
            return;
        }
        if (!reported) {
            reported = true;
            GameEngine.dispatchEvent(this, 8);
            return;
        }
        // After the death event the body stays 1500 of actionTime, counted from setAction(8)
        // zeroing it.
        if (actionTime < 1500) {
            return;
        }
        if (props[8] >= 0) {
            Actor item = GameEngine.allocObject(0);
            if (item != null) {
                item.initItem((byte) 2, x >> 8, y >> 8, GameEngine.sprites[18], props[8], (byte) 0, 0);
                // Item type 6 gets a random quantity from randomRange(10, 60); other items get 1.
                item.stats[9] = (short) (props[8] == 6 ? GameEngine.randomRange(10, 60) : 1);
            }
            // Cleared so the drop happens only once, since report keeps running each step.
            props[8] = -1;
        }
        if (this == GameEngine.player) {
            if (props[0] == 5) {
                GameEngine.inMenu = true;
            } else if (props[0] == 4 && GameEngine.onFootActor != null) {
                setAction(2, null);
                GameEngine.exitVehicle();
            }
        } else if (props[0] == 9 && this != GameEngine.onFootActor) {
            // A dead walker that is not the player's on-foot actor goes back to pool 2.
            GameEngine.releaseObject(2, this);
        }
    }

    // On foot: the player walks while a direction is held (setTurn); with no key and no target it
    // turns toward the point given by moveTo. Others walk to their goal.
    private void walk() {
        if (riding != null) {
            // A passenger just follows the vehicle's position.
            x = riding.x;
            y = riding.y;
            return;
        }
        // The default step is 1536, i.e. 6 pixels per step.
        int step = stats[7] > 0 ? stats[7] : 1536;
        if (this == GameEngine.player) {
            // The player turns toward a target only when following it or while input is off, once
            // per step.
            if (target != null && !walking && (following || !GameEngine.allowInput)) {
                faceTo(target.centerX() - x, target.centerY() - y);
                walking = true;
            } else if (hasGoal && target == null && !walking) {
                faceTo(goalX - x, goalY - y);
            }
            // The player's goal lasts one step, so moveTo has to be called again to keep turning.
            hasGoal = false;
        } else if (hasGoal) {
            int dx = goalX - x;
            int dy = goalY - y;
            // Arrival uses the Manhattan distance against one step, so the actor never overshoots
            // a goal by more than a step.
            if (Math.abs(dx) + Math.abs(dy) <= step) {
                hasGoal = false;
                arrived();
            } else {
                faceTo(dx, dy);
                walking = true;
                if ((props[6] & 0xFF) < 5 && !following && aiTimer <= 0) {
                    // Modes below 5 stroll at a third of the pace (1536 becomes 512) unless
                    // following or fleeing.
                    step /= 3;
                }
            }
        }
        if (walking && actionCode == 0) {
            // Facing 4 with step 1536 gives vx = 0 and vy = -256 * 1536 >> 8 = -1536.
            vx = directionTable[props[1] << 1] * step >> 8;
            vy = directionTable[(props[1] << 1) + 1] * step >> 8;
            // move returns true when blocked; a blocked non-player turns back (facing + 8) and
            // drops its goal.
            if (move(vx, vy) && this != GameEngine.player) {
                hasGoal = false;
                setDirection(props[1] + 8);
            }
        } else {
            vx = 0;
            vy = 0;
        }
        walking = false;
    }

    // Moves by (dx, dy) unless the map blocks it there; the player's vehicle is also stopped by
    // other vehicles, which it hurts when it rams them (drive).
    private boolean move(int dx, int dy) {
        // Returns true when blocked, and then the position is left as it was.
        int nx = x + dx;
        int ny = y + dy;
        if (GameEngine.collisionAt(nx, ny) == 3 || this == GameEngine.player && (flags & 3) == 3 && vehicleAt(nx, ny) != null) {
            return true;
        }
        x = nx;
        y = ny;
        return false;
    }

    private void faceTo(int dx, int dy) {
        int best = 0;
        int most = Integer.MIN_VALUE;
        // Shifting by 4 keeps products with the 256-long table vectors inside int range for far
        // targets.
        dx >>= 4;
        dy >>= 4;
        // Picks the facing with the largest dot product. With dx = 10, dy = -10 facing 2 (181,
        // -181) wins. A zero vector gives facing 0, because only a strictly larger dot replaces
        // the best.
        for (int f = 0; f < 16; f++) {
            int dot = directionTable[f << 1] * dx + directionTable[(f << 1) + 1] * dy;
            if (dot > most) {
                most = dot;
                best = f;
            }
        }
        setDirection(best);
    }

    private int topSpeed() {
        if (stats[7] > 0) {
            return stats[7];
        }
        // Order: the actor's own top speed, then column 6 of its type row, then 3300.
        return typeTable != null ? typeTable[props[14]][6] : 3300;
    }

    private void drive() {
        int accel = stats[6] > 0 ? stats[6] : 500;
        int old = speed;
        if (this == GameEngine.player && props[0] == 4) {
            currentType = props[14];
            if (!driving) {
                // Coasting: without accelerate this step, speed falls by half the acceleration
                // toward zero without crossing it, so 1000 becomes 750 and -100 becomes 0 with
                // accel 500.
                speed -= speed > 0 ? Math.min(speed, accel / 2) : Math.max(speed, -accel / 2);
            }
            if (steering != 0 && speed != 0) {
                // The sign is reversed while backing up, so a steering input turns the vehicle the
                // same way on screen.
                setDirection(props[1] - (speed > 0 ? steering : -steering));
            }
            if (speed != old) {
                // Bit 2 of dirtyFlags marks the speed display for redrawing.
                GameEngine.dirtyFlags |= 2;
            }
        } else if ((props[0] == 7 || !autonomous) && stats[0] > 0) {
            int want = topSpeed();
            // Outside a race, vehicles not in mode 9 drive at half speed.
            if (props[6] != 9 && !GameEngine.raceActive) {
                want /= 2;
            }
            // Unscripted traffic stops for the player or for a vehicle with the same facing just
            // ahead; with no goal it stops too.
            if (!hasGoal || props[2] < 0 && blockedAhead()) {
                want = 0;
            }
            // Speed moves toward the wanted value by at most accel per step and never passes it.
            speed = speed < want ? Math.min(want, speed + accel) : Math.max(want, speed - accel);
            if (hasGoal) {
                int dx = goalX - x;
                int dy = goalY - y;
                // The arrival radius grows with speed, at least 1024 (4 pixels), so fast vehicles
                // do not circle their goal.
                if (Math.abs(dx) + Math.abs(dy) <= Math.max(speed, 1024)) {
                    hasGoal = false;
                    arrived();
                } else {
                    faceTo(dx, dy);
                }
            }
        } else {
            speed = 0;
        }
        driving = false;
        vx = directionTable[props[1] << 1] * speed >> 8;
        vy = directionTable[(props[1] << 1) + 1] * speed >> 8;
        if ((vx != 0 || vy != 0) && move(vx, vy)) {
            // Only the player's vehicle above 1024 hurts what it hits. At 3300 that is 3300 >> 7 =
            // 25 damage.
            Actor other = this == GameEngine.player && Math.abs(speed) > 1024 ? vehicleAt(x + vx, y + vy) : null;
            if (other != null) {
                // A vehicle rammed takes the damage a person run over takes at that speed.
                other.applyDamage(Math.abs(speed) >> 7);
            }
            speed = 0;
            vx = 0;
            vy = 0;
            if (old != 0 && this == GameEngine.player) {
                GameEngine.dirtyFlags |= 2;
            }
        }
        if (this == GameEngine.player && Math.abs(speed) > 1024) {
            for (Actor a = GameEngine.actorLists[2]; a != null; a = a.next) {
                if (a.stats[0] > 0 && a.riding == null && overlaps(a)) {
                    // Shifts bind before |, so speed 2048 sends 10 | 16 << 8 = 4106: event 10 with
                    // 16 damage.
                    a.sendEvent(10 | Math.abs(speed) >> 7 << 8, this);
                }
            }
        }
    }

    private boolean blockedAhead() {
        // 40 times a unit vector of 256 is a probe point 40 pixels ahead; the ±2048 box around it
        // is 8 pixels each way.
        int ax = x + directionTable[props[1] << 1] * 40;
        int ay = y + directionTable[(props[1] << 1) + 1] * 40;
        if (GameEngine.player != this && GameEngine.player.intersects(ax - 2048, ay - 2048, ax + 2048, ay + 2048)) {
            // Mode 9 never stops here, so it drives through.
            return props[6] != 9;
        }
        for (Actor a = GameEngine.actorLists[3]; a != null; a = a.next) {
            if (a != this && a.props[1] == props[1] && a.intersects(ax - 2048, ay - 2048, ax + 2048, ay + 2048)) {
                return props[6] != 9;
            }
        }
        return false;
    }

    // Sets the goal to the node after (pathCell, pathNode) in direction dir.
    private void aimNext(int dir) {
        short n = nextNode(pathCell, pathNode, dir);
        // With no link in that direction the goal and hasGoal stay as they were, so callers check
        // hasGoal afterward.
        if (n >= 0) {
            pathDir = dir;
            goalX = laneX(n >> 8, n & 0xFF, dir, 0);
            goalY = laneY(n >> 8, n & 0xFF, dir, 0);
            pathCell = n >> 8;
            pathNode = n & 0xFF;
            hasGoal = true;
        }
    }

    // The goal is reached: the next route waypoint, road node, walker point or follow step.
    private void arrived() {
        if (props[2] >= 0 && (!autonomous || GameEngine.raceActive)) {
            byte[] route = GameEngine.raceRoutes[props[2]];
            // Route records are length-prefixed: route[i] is the byte count, so position 0 with
            // route[0] = 2 moves on to 3; think reads the node at +1 and the cell at +2.
            props[16] = (byte) (props[16] + route[props[16]] + 1);
            // Each racer slot in activeNodes gets this route position.
            for (int k = 0; k < GameEngine.activeNodes.length; k++) {
                if (GameEngine.activeNodes[k] == this) {
                    GameEngine.racerProgress[k] = props[16];
                    GameEngine.onObjectUpdated(this);
                }
            }
            if (props[16] >= route.length) {
                endScript();
            }
        } else if ((flags & 3) == 3 && pathCell >= 0 && GameEngine.roadNodes != null) {
            int ways = GameEngine.roadNodes[pathCell][pathNode * 7 + 2];
            // Starts from a random direction and takes the first open way that is not a reversal;
            // bit d * 2 of the ways mask marks direction d open.
            int d = GameEngine.randomRange(0, 4);
            for (int i = 0; i < 4 && !hasGoal; i++, d = d + 1 & 3) {
                if (d != (pathDir ^ 2) && (ways & 1 << (d << 1)) != 0) {
                    aimNext(d);
                }
            }
            if (!hasGoal) {
                // At a dead end it turns back.
                aimNext(pathDir ^ 2);
            }
        }
    }

    private void endScript() {
        props[2] = -1;
        speed = 0;
        if (!autonomous) {
            autonomous = true;
            // When the last scripted actor finishes, GameEngine.active comes back on; the clamp
            // keeps the count from going below 0.
            if (--scriptedCount <= 0) {
                scriptedCount = 0;
                GameEngine.active = true;
            }
        }
    }

    // AI decisions for list actors, once a frame.
    final void think() {
        // Reporting runs first, so even a dead actor finishes its death sequence.
        report();
        if (this == GameEngine.player || stats[0] <= 0 || riding != null || (flags & 0x400) != 0) {
            return;
        }
        if (props[2] >= 0 && (!autonomous || GameEngine.raceActive)) {
            if (!hasGoal) {
                byte[] route = GameEngine.raceRoutes[props[2]];
                // A race goal is the node itself, not a lane point.
                goalX = nodeX(route[props[16] + 2], route[props[16] + 1]);
                goalY = nodeY(route[props[16] + 2], route[props[16] + 1]);
                hasGoal = true;
            }
            return;
        }
        // Only kind 9 walkers get the chase, flee and wander logic below.
        if (props[0] != 9) {
            return;
        }
        aiTimer -= 100;
        Actor t = target;
        // A dead target is dropped, and so is one out of every bucket unless it is the player.
        if (t != null && (t.stats[0] <= 0 || t.props[10] < 0 && t != GameEngine.player)) {
            target = null;
            t = null;
        }
        if ((flags & 0x20) != 0 && GameEngine.wantedLevel > 0) {
            t = GameEngine.player;
        } else if (props[6] != 5 && props[6] != 7 && props[6] != 3) {
            t = following ? t : null;
        }
        if (aiTimer > 0 && target != null && t == null) {
            // Fleeing aims at the point mirrored through the actor: x = 100 and a threat at 60
            // give a goal at 140.
            goalX = x + x - target.x;
            goalY = y + y - target.y;
            hasGoal = true;
        } else if (t != null) {
            int d = distanceTo(t);
            if (following && props[6] != 3 || t == GameEngine.player && props[6] == 3) {
                // Followers stop within 24 pixels (576) and start again beyond it.
                hasGoal = d > 576;
            } else if (d > 25600) {
                t = null;
            } else if (d < (props[3] == 0 ? 256 : 6400)) {
                hasGoal = false;
                if (aiTimer <= 0) {
                    aiTimer = 1000;
                    faceTo(t.x - x, t.y - y);
                    setAction(4, t);
                }
            } else {
                hasGoal = true;
            }
            if (t != null) {
                goalX = t.x;
                goalY = t.y;
            }
        }
        if (t == null && !hasGoal && pathType >= 0 && GameEngine.walkerPoints[pathType] != null) {
            // With nothing to chase, the walker picks a random point of its walker set within the
            // cell from setPath.
            pathIndex = GameEngine.randomRange(0, GameEngine.walkerPoints[pathType].length / 5);
            goalX = (GameEngine.indexToPixelX(pathCell) << 8) + offsetX(pathType, pathIndex);
            goalY = (GameEngine.indexToPixelY(pathCell) << 8) + offsetY(pathType, pathIndex);
            hasGoal = true;
        }
    }

    // 0 cancel, 1 get into other, 2 get out, 4 attack or throw at other, 8 die, 9 enter a building
    // (the player leaves the map through GameEngine's inTransition branch), 14 scripted.
    final void setAction(int code, Actor other) {
        switch (code) {
            case 0:
                actionCode = 0;
                target = null;
                break;
            case 1:
                // Only kind 5 can board, and only a live vehicle.
                if (other == null || props[0] != 5 || other.stats[0] <= 0) {
                    break;
                }
                // Beyond 30 pixels without overlap, the actor walks to the vehicle first and
                // boards on a later call.
                if (!overlaps(other) && distanceTo(other) > 900) {
                    target = other;
                    following = true;
                    break;
                }
                target = null;
                following = false;
                GameEngine.onFootActor = this;
                // The on-foot actor leaves its bucket so it is no longer drawn while the vehicle
                // is the player.
                GameEngine.removeFromBucket(props[10], props[9]);
                props[9] = 0;
                props[10] = -1;
                GameEngine.player = other;
                GameEngine.activeActor = other;
                GameEngine.playerOnFoot = false;
                GameEngine.allowInput = true;
                GameEngine.bonus = null;
                // The vehicle becomes kind 4 and leaves any script, so its AI no longer drives it.
                other.props[0] = 4;
                other.link = -1;
                other.endScript();
                other.hasGoal = false;
                currentType = other.props[14];
                GameEngine.dispatchEvent(other, 1);
                break;
            case 2:
                if (props[0] == 4) {
                    // Kind 4 becomes 6 on leaving, which ends the player-driving branch of
                    // drive().
                    props[0] = 6;
                }
                speed = 0;
                vx = 0;
                vy = 0;
                GameEngine.dispatchEvent(this, 2);
                if (halted) {
                    halted = false;
                    GameEngine.exitVehicle();
                }
                break;
            case 4:
                attack(other);
                break;
            case 8:
                // Death runs once; setting health to 0 keeps step() and animate() in the dead
                // state.
                if (actionCode == 8) {
                    break;
                }
                if (stats[0] > 0) {
                    stats[0] = 0;
                }
                if ((flags & 3) == 3) {
                    flags |= 4;
                    // Vehicles switch to sequence 27 and keep it, since animate() does not reset
                    // the sequence of a dead actor.
                    sequence = 27;
                }
                actionCode = 8;
                actionTime = 0;
                break;
            default:
                if (code == 9 && this == GameEngine.player) {
                    // Action 9 of the player also sets GameEngine.inTransition.
                    GameEngine.inTransition = true;
                }
                actionCode = code;
                actionTime = 0;
                break;
        }
    }

    final void setAction(int code) {
        setAction(code, null);
    }

    private void attack(Actor other) {
        int weapon = props[3];
        // Only one attack at a time; the next waits until report clears action 4.
        if (actionCode == 4) {
            return;
        }
        if (this == GameEngine.player && weapon > 0) {
            int rounds = GameEngine.counters[weapon];
            // The low 16 bits of counters[weapon] count rounds; nothing fires while reloading or
            // empty.
            if (GameEngine.weaponReloading || (rounds & 0xFFFF) == 0) {
                return;
            }
            GameEngine.counters[weapon] = --rounds;
            GameEngine.dirtyFlags |= 4;
            if ((rounds & 0xFFFF) == 0) {
                // The last round starts a reload and restarts the timer.
                GameEngine.weaponReloading = true;
                timer = 0;
            }
        }
        if (other != null) {
            faceTo(other.x - x, other.y - y);
        }
        if (weapon == 0) {
            if (other != null) {
                // Unarmed attacks hit directly: event 6 with fireRates[0] / 100 damage.
                other.sendEvent(6 | GameEngine.fireRates[0] / 100 << 8, this);
            }
        } else {
            int dx = directionTable[props[1] << 1];
            int dy = directionTable[(props[1] << 1) + 1];
            if (other != null) {
                dx = other.centerX() - centerX() >> 8;
                dy = other.centerY() - centerY() >> 8;
                // The +1 avoids division by zero. If GameEngine.sqrt gives 50 for dx = 30, dy =
                // 40, len is 51 and the vector becomes (150, 200); the mover gets (23, 31) per
                // step.
                int len = GameEngine.sqrt(dx * dx + dy * dy) + 1;
                dx = (dx << 8) / len;
                dy = (dy << 8) / len;
            }
            GameEngine.addMover(centerX(), centerY(), dx * 40 >> 8, dy * 40 >> 8, this);
        }
        actionCode = 4;
        actionTime = 0;
    }

    final void stop() {
        speed = 0;
        vx = 0;
        vy = 0;
        walking = false;
        hasGoal = false;
        if (this == GameEngine.player) {
            // The player also drops its target.
            target = null;
        }
    }

    final void applyForce() {
    }

    final void setSpeed(int value) {
    }

    final void follow(Actor other) {
        target = other;
        faceTo(other.x - x, other.y - y);
    }

    final void moveTo(int tx, int ty) {
        goalX = tx;
        goalY = ty;
        hasGoal = true;
    }

    final void accelerate(int dir) {
        int accel = stats[6] > 0 ? stats[6] : 500;
        int top = topSpeed();
        // Clamped to -top / 3..top: top 3300 allows -1100..3300.
        speed = Math.max(-top / 3, Math.min(top, speed + dir * accel));
        GameEngine.dirtyFlags |= 2; // the speedometer redraws
        // Tells this step's drive() not to coast.
        driving = true;
    }

    final void steer(int dir) {
        steering = dir;
    }

    // One facing step, back (clockwise) or forward.
    final void rotate(boolean back) {
        setDirection(props[1] + (back ? 15 : 1));
    }

    final void setTurn(int value) {
        // A held direction key overrides any follow target.
        walking = true;
        target = null;
        following = false;
    }

    final void setState(int value) {
        // Reset first, so the new state starts with actionTime 0 and no motion.
        reset();
        actionCode = value;
    }

    final void setBehaviour(int mode, Actor other) {
        props[6] = (byte) mode;
        target = other;
    }

    // msg = code | argument << 8: 1 ride in src, 2 follow src (or leave the vehicle when src is
    // null), 514 the player got out, 3 attack src, 6 shot and 10 blast hit for argument damage.
    final void sendEvent(int msg, Actor src) {
        int code = msg & 0xFF;
        int amount = msg >> 8;
        // 514 is code 2 with argument 2, checked first so it is not taken as a follow order: the
        // passenger drops into bucket layer 1 at the vehicle's position.
        if (msg == 514) {
            if (riding != null) {
                x = riding.x;
                y = riding.y;
                riding = null;
                props[9] = GameEngine.addToBucket((byte) 1, this);
                props[10] = 1;
            }
        } else if (code == 1) {
            // A passenger leaves its bucket, as draw skips actors without one.
            if (props[10] >= 0) {
                GameEngine.removeFromBucket(props[10], props[9]);
                props[9] = 0;
                props[10] = -1;
            }
            riding = src;
        } else if (code == 2) {
            if (src != null) {
                target = src;
                following = true;
            } else if (this == GameEngine.player && props[0] == 4) {
                setAction(2, null);
                GameEngine.exitVehicle();
            }
        } else if (code == 3) {
            target = src;
        } else if (code == 6 || code == 10) {
            applyDamage(amount);
            if (props[0] == 9 && src != null && stats[0] > 0) {
                // Modes 5 and 7 and flag 0x20 fight back; others not following flee for 3000 of
                // aiTimer, the mirrored goal that think sets.
                if (props[6] == 5 || props[6] == 7 || (flags & 0x20) != 0) {
                    target = src;
                } else if (!following) {
                    target = src;
                    aiTimer = 3000;
                    hasGoal = false;
                }
            }
        }
    }

    final void applyDamage(int amount) {
        if (stats[0] <= 0 || amount <= 0) {
            return;
        }
        // Health is clamped at 0.
        stats[0] = (short) Math.max(0, stats[0] - amount);
        if (this == GameEngine.player) {
            if (props[0] == 5) {
                // Only the on-foot player updates GameEngine.health, but any player damage redraws
                // the display.
                GameEngine.health = stats[0];
            }
            GameEngine.dirtyFlags |= 2;
        }
        if (stats[0] <= 0) {
            setAction(8, null);
        }
    }

    // Picks up the items of the list that the actor overlaps.
    final void collide(Actor list, boolean pickUp, boolean unused) {
        while (list != null) {
            Actor a = list;
            // The next link is read before the item can go back to the pool.
            list = list.next;
            if (pickUp && a.props[0] == 2 && overlaps(a)) {
                // The variant picks what is collected and stats[9] how much.
                GameEngine.collectPickup(a.props[12], a.stats[9]);
                GameEngine.releaseObject(0, a);
            }
        }
    }

    // Target markers, drawn after the buckets.
    final void flash(int color, int size, int n) {
        // Drawn only on odd n, so a counter makes it blink.
        if ((n & 1) == 0) {
            return;
        }
        Graphics g = GameEngine.graphics;
        g.setColor(color == -1 ? 0xFF0000 : color);
        // The rectangle is the bounds in screen pixels, grown by size and centred on them.
        g.drawRect((x - stats[2] >> 8) + GameEngine.cameraX - size / 2, (y - stats[3] >> 8) + GameEngine.cameraY - size / 2,
                (stats[4] >> 8) + size, (stats[5] >> 8) + size);
    }

    final void pulse(int size, int n) {
        // The radius steps 0, 2, 4, 6 beyond half the size as n counts: size 10 at n = 3 gives 11.
        int r = size / 2 + (n & 3) * 2;
        Graphics g = GameEngine.graphics;
        g.setColor(0xFF0000);
        g.drawArc((centerX() >> 8) + GameEngine.cameraX - r, (centerY() >> 8) + GameEngine.cameraY - r, r * 2, r * 2, 0, 360);
    }

    final void highlight() {
        Graphics g = GameEngine.graphics;
        g.setColor(0xFFFF00);
        // The triangle points down at the top of the bounds, from 8 to 3 pixels above it.
        g.fillTriangle((centerX() >> 8) + GameEngine.cameraX - 4, (y - stats[3] >> 8) + GameEngine.cameraY - 8,
                (centerX() >> 8) + GameEngine.cameraX + 4, (y - stats[3] >> 8) + GameEngine.cameraY - 8,
                (centerX() >> 8) + GameEngine.cameraX, (y - stats[3] >> 8) + GameEngine.cameraY - 3);
    }

    // Clears the motion and action state of a live actor; kind, position, facing and lists stay.
    final void reset() {
        vx = 0;
        vy = 0;
        speed = 0;
        turn = 0;
        actionTime = 0;
        actionCode = 0;
        frame = 0;
        walking = false;
        driving = false;
        steering = 0;
        hasGoal = false;
        aiTimer = 0;
    }

    // Back to the pool: leaves its draw bucket, the follower queue and any script.
    final void release() {
        // Bucket removal comes before clear(), which erases the slot and layer in props[9] and
        // props[10].
        GameEngine.removeFromBucket(props[10], props[9]);
        props[9] = 0;
        props[10] = -1;
        GameEngine.removeFromQueue(this);
        if (!autonomous) {
            endScript();
        }
        clear();
        prev = null;
    }
}
