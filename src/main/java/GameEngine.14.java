import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

  private static int[] walkerHealth;
  private static int[] levelScores;
  static int frameCounter2;
  private static int cursor;
  private static boolean endingActive = false;
  static boolean running = true;
  static boolean updatesEnabled = true;
  static Graphics graphics = null;
  static long frameCounter3 = 0L;
  static int levelMapA[][];
  static short levelMap[][];
  static Animation sprites[];
  static int actorCount;
  static int frameTick;
  static int animCounter;
  static boolean suspended;
  static int frameDelay;
  private static long lastTickMillis;
  private static boolean moveStarted;
  public static boolean busy;
  public static boolean paused2;
  private static int brightness;
  private static boolean dialogueOpen;
  static Actor player;
  static Actor onFootActor;
  static byte columnOffset;
  static byte animState;
  static short health;
  static Actor bonus;
  static Actor backupTarget;
  static int bonusLevel;
  private static int comboTimer;
  static int coinCount;
  static boolean combatMode;
  static boolean inMenu;
  static boolean allowInput;
  static boolean inTransition;
  private static boolean cutscenePending;
  private static int heroClass;
  private static int heroLevel;
  static Animation currentAnimation;
  public static int dirtyFlags;
  private static short[][] extraTableA;
  private static short[][] extraTableB;
  static int currentLevel;
  private static int scriptPos;
  static int animState2;
  private static int posX;
  private static int posY;
  private static short inputMask;
  static boolean gameOver;
  static boolean bannerActive;
  static boolean dialogMode;
  private static int currentRoute;
  private static byte minDifficulty;
  private static byte maxDifficulty;
  static final Actor[] activeNodes;
  private static int countdown;
  private static int hintDelta;
  private static String messageText;
  private static int messageLife;
  private static boolean progressVisible;
  private static Actor focusTarget;
  static int activeCount;
  static String message;
  private static String hintText;
  private static int messageTimer;
  private static int hintTimer;
  private static String hintText2;
  private static int fuel;
  private static boolean endingTriggered;
  private static boolean dialogActive;
  static boolean active;
  private static boolean levelComplete;
  private static boolean flagFlip;
  static final Actor[] actorLists;
  private static int musicId;
  private static int backgroundId;
  private static int exitId;
  private static short[] spawnTable;
  static int cameraTileX;
  static int cameraTileY;
  static int boxBaseX;
  static int boxBaseY;
  public static int aimAngle;
  private static int scriptIndex;
  private static int scriptPos2;
  static Actor activeActor;

  /**
   * Runs level script records from extraTableA[currentLevel]. Records that finish instantly call
   * this method again, so a run of such records is handled by recursion within one call. Records
   * that wait end the switch.
   */
  public static void advanceScript() {
        // Nothing runs while a scripted actor holds the script (active false) or when no level is
        // loaded.
        if(!active) return;
        if(currentLevel < 0) return;
        // each script record starts with its own length
        scriptPos += extraTableA[currentLevel][scriptPos] + 1;
        // This is the index of the opcode, one past the length slot. Arguments follow at
        // script_size + 1 and onward, and script_size - 1 holds the record length.
        int script_size = scriptPos + 1;
        // While the banner is up and the difficulty range is still open, or maxDifficulty is 127,
        // the level restarts instead of reading the new record.
        if(bannerActive && (maxDifficulty > minDifficulty || maxDifficulty == 127))
        {
            cursor = 0;
            startLevel();
            return;
        }
        // When the next opcode would lie past the table, the level script has finished and control
        // passes to runEventScript.
        if(script_size > extraTableA[currentLevel].length)
        {
            if(bannerActive)
                player.setAction(0);
            runEventScript();
            return;
        }
        short script[] = extraTableA[currentLevel];
        int lastState = animState2;
        animState2 = script[script_size];
        // inputMask takes the first argument when one exists, otherwise 0.
        if(script_size + 1 < extraTableA[currentLevel].length)
            inputMask = script[script_size + 1];
        else
            inputMask = 0;
        fuel = 1500;
        Actor actor;
        switch(animState2) {
        default:
            break;

        case 43: // '+'
            if(hintTimer == 0)
            {
                hintText2 = hintText = getString(script[script_size + 1]);
                hintTimer = 3000;
            }
            break;

        case 44: // ','
            endingTriggered = true;
            break;

        case 128: // '\200'
            if(hintTimer == 0)
            {
                hintText2 = getString(script[script_size + 1]);
                // The duration is arg * 1500, so 2 gives 3000. A new hint is taken only when no
                // hint is showing.
                hintTimer = script[script_size + 2] * 1500;
            }
            advanceScript();
            break;

        case 72: // 'H'
            // Seconds become milliseconds, so 5 gives 5000.
            countdown = script[script_size + 1] * 1000;
            hintDelta = -1;
            messageText = "";
            messageLife = 0;
            progressVisible = false;
            allowInput = false;
            break;

        case 1: // '\001'
            focusTarget = findObject(2, -1, script[script_size + 1]);
            centerOnFocus();
            break;

        case 3: // '\003'
            focusTarget = findObject(3, -1, script[script_size + 2]);
            // A missing target skips straight to the next record.
            if(focusTarget == null)
            {
                advanceScript();
                break;
            }
            focusTarget.flags |= 4;
            centerOnFocus();
            break;

        case 16: // '\020'
            focusTarget = findObject(0, 2, script[script_size + 2]);
            centerOnFocus();
            break;

        case 168:
            countdown = script[script_size + 1] * 1000;
            messageLife = countdown;
            hintDelta = -1;
            messageText = getString(69);
            break;

        case 32: // ' '
            focusTarget = findObject(3, -1, script[script_size + 1]);
            // A missing target restarts the level. Returning here skips the dirty flag at the end.
            if(focusTarget == null)
            {
                startLevel();
                return;
            }
            centerOnFocus();
            break;

        case 88: // 'X'
            countdown = 4000;
            maxDifficulty = -1;
            break;

        case 64: // '@'
            countdown = 0;
            hintDelta = -1;
            advanceScript();
            break;

        case 56: // '8'
            // An expired countdown restarts from zero. Otherwise the seconds extend it: 2000 left
            // plus arg 3 gives 5000. The message is only changed while no target is being tracked
            // (hintDelta < 0).
            if(countdown <= 0)
            {
                countdown = 0;
                messageLife = 0;
            }
            countdown += script[script_size + 1] * 1000;
            if(hintDelta < 0)
            {
                messageLife += script[script_size + 1] * 1000;
                messageText = getString(script[script_size + 2]);
            }
            advanceScript();
            break;

        case 37: // '%'
            // An id of -1 clears the whole list. Otherwise only the first actor with that
            // non-negative id is released.
            if(script[script_size + 2] != -1)
            {
                short list = script[script_size + 1];
                short id = script[script_size + 2];
                Actor actorNext;
                for(actor = actorLists[list]; actor != null; actor = actorNext)
                {
                    actorNext = actor.next;
                    if(actor.id >= 0 && actor.id == id)
                    {
                        releaseObject(list, actor);
                        break;
                    }
                }
            } else
            {
                clearCell(script[script_size + 1], false);
            }
            advanceScript();
            break;

        case 38: // '&'
            if(script[script_size + 1] == 0)
            {
                clearCell(3, false);
                loadSprites(true);
            } else
            if(script[script_size + 1] == 1)
                loadSprites(false);
            startTransition(false);
            advanceScript();
            break;

        case 4: // '\004'
            captureFrame(script[script_size + 3], script[script_size + 2]);
            // Unless the focus is already a type 4 actor, the first list 3 actor with both 0x800
            // and 0x4000 set becomes the focus. Its values[0] and values[1] then feed the message.
            if(focusTarget == null || focusTarget.props[0] != 4)
            {
                actor = actorLists[3];
                do
                {
                    if(actor == null)
                        break;
                    if((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0)
                    {
                        focusTarget = actor;
                        break;
                    }
                    actor = actor.next;
                } while(true);
            }
            hintDelta = focusTarget.stats[0];
            messageLife = focusTarget.stats[1];
            messageText = getString(67);
            break;

        case 40: // '('
            captureFrame(script[script_size + 3], script[script_size + 2]);
            break;

        case 8: // '\b'
            captureFrame(script[script_size + 3], script[script_size + 2]);
            focusTarget = null;
            break;

        case 36: // '$'
            if(currentLevel == 0)
                loadSprites(false);
            startTransition(false);
            moveStarted = true;
            dialogueOpen = false;
            lastTickMillis = System.currentTimeMillis();
            brightness = script[script_size + 1];
            advanceScript();
            break;

        case 192: 
            endingActive = true;
            advanceScript();
            return;

        case 2: // '\002'
        case 24: // '\030'
            focusTarget = null;
            // -65535 in both coordinates marks no position.
            posX = -65535;
            posY = -65535;
            break;

        case 112: 
            scriptIndex = script[script_size + 1];
            scriptPos2 = -1;
            runScript();
            gameOver = true;
            if((player.flags & 0x100) == 0)
                player.setAction(0);
            // Clears bits 0x40 and 0x80.
            player.flags &= 0xffffff3f;
            player.updateBounds();
            break;

        case 193:
            player.setBehaviour(0, player);
            aimAngle = 5;
            allowInput = false;
            paused2 = true;
            levelComplete = true;
            // In combat mode the script stops here after centring the camera. Otherwise it
            // continues at once.
            if(combatMode)
            {
                centerCameraOn(player);
                return;
            }
            advanceScript();
            return;

        case 176: 
        {
            short script2 = script[script_size + 1];
            short spawnList[] = extraTableB[script2];
            actor = null;
            // y is declared outside the loop because type 1 entries use whatever y the previous
            // positioned entry left behind. It is 0 if no earlier entry set it.
            int y = 0;
            short entryLength;
            // spawn list: each entry holds its length, then its type and arguments
            for(int idx = 0; idx < spawnList.length; idx += entryLength)
            {
                entryLength = spawnList[idx];
                idx++;
                actor = null;
                switch(spawnList[idx])
                {
                case 0: // '\0'
                {
                    // frameX is fixed point with 8 fraction bits. Adding half of frameAttrA gives
                    // the centre, so frameX 2560 with attr 16 gives 18.
                    int x = (frameX(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + frameAttrA(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    y = (frameY(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + frameAttrB(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    actor = allocObject(3);
                    short spriteIdx = spawnTable[spawnList[idx + 1] * 3];
                    short siTemp = spawnTable[spawnList[idx + 1] * 3 + 1];
                    actor.init((byte)6, x, y, sprites[spriteIdx], siTemp, (byte)1, 2051, 3300, 500, 40, -1);
                    actor.setDirection(spawnList[idx + 4]);
                    if(spawnList[idx + 1] == 0)
                        actor.flags |= 32;
                    actor.props[8] = (byte)spawnList[idx + 5];
                    if(spawnList[idx + 6] == 1)
                    {
                        actor.flags |= 4;
                        actor.playAnimation(27);
                    } else
                    if(spawnList[idx + 6] == 2)
                    {
                        actor.flags |= 16384;
                        actor.stats[1] = 35;
                        actor.stats[0] = 35;
                    } else
                    if(spawnList[idx + 6] == 3)
                    {
                        actor.stats[1] = 400;
                        actor.stats[0] = 400;
                        actor.flags |= 65536;
                    } else
                    if(spawnList[idx + 6] == 4)
                    {
                        actor.flags |= 32768;
                    } else
                    if(spawnList[idx + 6] == 5)
                    {
                        actor.stats[1] = 32000;
                        actor.stats[0] = 32000;
                        actor.flags |= 4;
                    }
                    actor.props[14] = (byte)spawnList[idx + 1];
                    actor.flags |= 0x100000;
                    removeOverlapping(actor);
                    break;
                }

                case 1: // '\001'
                {
                    short spriteIdx = spawnTable[spawnList[idx + 1] * 3];
                    short siTemp = spawnTable[spawnList[idx + 1] * 3 + 1];
                    actor = allocObject(3);
                    actor.init((byte)7, -1, y, sprites[spriteIdx], siTemp, (byte)1, 2051, 3300, 500, 40, spawnList[idx + 5]);
                    if(spawnList[idx + 1] == 0)
                        actor.flags |= 32;
                    actor.props[6] = (byte)spawnList[idx + 6];
                    short packedX = spawnList[idx + 3];
                    short packedY = spawnList[idx + 2];
                    int val = -1;
                    // Shift binds tighter than xor, so this is (orientation >> 2) ^ 2. For
                    // example, orientation 4 gives 1 ^ 2 = 3.
                    int dir = spawnList[idx + 4] >> 2 ^ 2;
                    if(packedX >= 0 && packedY >= 0)
                    {
                        val = levelMapA[packedX][packedY * 7 + 2];
                        actor.setDirection(spawnList[idx + 4]);
                        actor.placeOnPath(packedX, packedY, dir);
                    } else
                    {
                        actor.setDirection(spawnList[idx + 4]);
                        actor.placeAt(packedX, packedY);
                    }
                    actor.updateBounds();
                    actor.props[15] = actor.props[1];
                    actor.setPath(packedX, packedY, dir);
                    // Subtraction binds before the shift: (256 - props[1] * 16) << 8. For example,
                    // props[1] = 2 gives 224 << 8 = 57344.
                    actor.angle = 256 - (actor.props[1] << 4) << 8;
                    if(bannerActive)
                    {
                        // line up the convoy members behind each other
                        int mn = Math.min(actor.stats[4], actor.stats[5]);
                        int mx = Math.max(actor.stats[4], actor.stats[5]);
                        int mxd = mx << 1;
                        int mdx = Actor.directionTable[actor.props[1] << 1] <= 0 ? ((byte)(Actor.directionTable[actor.props[1] << 1] != 0 ? -1 : 0)) : 1;
                        int mdy = Actor.directionTable[(actor.props[1] << 1) + 1] <= 0 ? ((byte)(Actor.directionTable[(actor.props[1] << 1) + 1] != 0 ? -1 : 0)) : 1;
                        actor.x += mdx * (activeCount + 2) * mxd;
                        actor.y += mdy * (activeCount + 2) * mxd;
                        if((activeCount & 1) != 0)
                        {
                            actor.x += (mn * 3 * mdy) / 2;
                            actor.y += (mn * 3 * mdx) / 2;
                        }
                        // Members are graded by position: activeCount 0 adds a tenth, 1 keeps the
                        // value, and 2 removes a tenth.
                        actor.stats[6] = (short)(actor.stats[6] + (1 - activeCount) * (actor.stats[6] / 10));
                        actor.stats[7] = (short)(actor.stats[7] - (activeCount - 1) * (actor.stats[7] / 10));
                        activeNodes[activeCount] = actor;
                    } else
                    if(val != -1 && (val & 2 << (dir << 1)) != 0)
                    {
                        // move towards the next tile until no other actor overlaps
                        short pos = Actor.nextNode(packedX, packedY, dir);
                        byte y1 = (byte)(pos >>> 8);
                        short x1;
                        int sx;
                        int sy;
                        int dirb;
                        // pos packs the tile row in the high byte and the column in the low byte.
                        // A negative row means there is no next tile. In that case dirb starts at
                        // 5 with a zero step, so the loop makes one overlap test and ends.
                        if((x1 = (short)(pos & 0xff)) >= 0 && y1 >= 0)
                        {
                            sx = Actor.laneX(y1, x1, dir, 0) - actor.x;
                            sy = Actor.laneY(y1, x1, dir, 0) - actor.y;
                            dirb = 0;
                        } else
                        {
                            sx = 0;
                            sy = 0;
                            dirb = 5;
                        }
                        boolean coll;
                        // Each pass adds dirb fifths of the gap, and the moves accumulate. With sx
                        // = 50, the passes add 0, 10, 20, 30, 40, 50. The first pass only tests
                        // the current spot. The loop stops at the first spot with no overlap in
                        // list 3, or after dirb reaches 5.
                        do
                        {
                            actor.x += (sx * dirb) / 5;
                            actor.y += (sy * dirb) / 5;
                            coll = false;
                            for(Actor bullet = actorLists[3]; bullet != null; bullet = bullet.next)
                            {
                                if(bullet == actor || !bullet.overlaps(actor))
                                    continue;
                                coll = true;
                                break;
                            }

                        } while(++dirb <= 5 && coll);
                    }
                    actor.props[8] = (byte)spawnList[idx + 5];
                    actor.props[14] = (byte)spawnList[idx + 1];
                    removeOverlapping(actor);
                    break;
                }

                case 2: // '\002'
                case 3: // '\003'
                {
                    int x = (frameX(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + frameAttrA(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    y = (frameY(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + frameAttrB(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    actor = allocObject(2);
                    // The two types differ only by flag 0x1000 (2049 against 6145).
                    if(spawnList[idx] == 2)
                        actor.init((byte)9, x, y, sprites[spawnList[idx + 1]], spawnList[idx + 2], (byte)1, 2049, walkerHealth[0], 85, 35, spawnList[idx + 7]);
                    else
                        actor.init((byte)9, x, y, sprites[spawnList[idx + 1]], spawnList[idx + 2], (byte)1, 6145, walkerHealth[0], 85, 35, spawnList[idx + 7]);
                    actor.props[3] = (byte)spawnList[idx + 5];
                    // A script index of 0 or more hands the actor to its script. The level script
                    // pauses (active false) and the count, clamped up from negative, is
                    // incremented.
                    if(spawnList[idx + 7] >= 0)
                    {
                        active = false;
                        if(Actor.scriptedCount < 0)
                            Actor.scriptedCount = 0;
                        Actor.scriptedCount++;
                        actor.autonomous = false;
                    }
                    if(spawnList[idx + 2] == 1)
                        actor.flags |= 32;
                    if(actor.props[2] >= 0)
                        actor.initScript();
                    if(actor.props[3] > 0)
                        actor.props[8] = (byte)(actor.props[3] - 1);
                    actor.setBehaviour((byte)spawnList[idx + 6], player);
                    if(spawnList[idx + 6] == 0)
                        actor.flags &= ~0x800;
                    if(spawnList[idx + 6] == 2)
                    {
                        actor.flags &= ~0x800;
                        if(!dialogMode)
                            actor.stats[7] = 1536;
                    }
                    // Nine-short entries are marked so that opcode 194 can release them later.
                    if(entryLength == 9)
                        actor.props[18] = 1;
                    break;
                }

                case 4: // '\004'
                {
                    int x = (frameX(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + frameAttrA(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    y = (frameY(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + frameAttrB(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    actor = allocObject(0);
                    actor.initItem((byte)2, x, y, sprites[spawnList[idx + 1]], spawnList[idx + 2], (byte)0, 2048);
                    actor.stats[9] = spawnList[idx + 5];
                    // A type 6 item whose coin requirement is already met has its requirement
                    // raised to 100.
                    if(actor.props[12] == 6 && coinCount >= actor.stats[9])
                        actor.stats[9] = 100;
                    break;
                }

                case 5: // '\005'
                    // List 2 is searched first, then list 3. focusTarget is set to the actor
                    // found.
                    for(actor = actorLists[2]; actor != null; actor = actor.next)
                    {
                        if((actor.flags & 0x800) != 0 && actor.id == spawnList[idx + 1])
                        {
                            focusTarget = actor;
                            break;
                        }
                    }
                    if(actor == null)
                    {
                        for(actor = actorLists[3]; actor != null; actor = actor.next)
                        {
                            if((actor.flags & 0x800) != 0 && actor.id == spawnList[idx + 1])
                            {
                                focusTarget = actor;
                                break;
                            }
                        }
                    }
                    if(actor != null)
                    {
                        actor.props[2] = (byte)spawnList[idx + 2];
                        if(actor.props[2] >= 0)
                        {
                            active = false;
                            if(Actor.scriptedCount < 0)
                                Actor.scriptedCount = 0;
                            Actor.scriptedCount++;
                            actor.autonomous = false;
                        }
                        if(actor.props[0] == 6)
                            actor.props[0] = 7;
                        actor.props[16] = 0;
                    }
                    continue;

                case 6: // '\006'
                case 7: // '\007'
                {
                    boolean found = false;
                    for(int list = 0; list < 4 && !found; list++)
                    {
                        actor = actorLists[list];
                        while(actor != null)
                        {
                            if((actor.flags & 0x800) == 0 || actor.id != spawnList[idx + 1])
                            {
                                actor = actor.next;
                                continue;
                            }
                            // Type 7 clears only 0x1000. Type 6 also clears 0x800, so the actor
                            // loses its sequential id flag.
                            if(spawnList[idx] == 7)
                                actor.flags &= ~0x1000;
                            else
                                actor.flags &= ~0x1800;
                            found = true;
                            break;
                        }
                    }
                    continue;
                }

                case 8: // '\b'
                    musicId = spawnList[idx + 1];
                    break;

                case 9: // '\t'
                    backgroundId = spawnList[idx + 1];
                    break;

                case 10: // '\n'
                    exitId = spawnList[idx + 1];
                    break;

                case 11: // '\013'
                    // bonusLevel is 1-based into levelScores. Zero or less means no bonus.
                    if((bonusLevel = spawnList[idx + 1]) > 0)
                        comboTimer = levelScores[bonusLevel - 1] + 10;
                    else
                        comboTimer = 0;
                    dirtyFlags |= 0x10;
                    break;

                case 12: // '\f'
                    flagFlip = spawnList[idx + 1] == 1;
                    break;

                case 13: // '\r'
                {
                    int x = (frameX(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + frameAttrA(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    y = (frameY(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + frameAttrB(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    actor = allocObject(3);
                    short spriteIdx = spawnTable[spawnList[idx + 1] * 3];
                    short siTemp = spawnTable[spawnList[idx + 1] * 3 + 1];
                    actor.init((byte)4, x, y, sprites[spriteIdx], siTemp, (byte)1, 2051, 3300, 500, 40, -1);
                    actor.setDirection(spawnList[idx + 4]);
                    // the new actor takes over control from the player
                    onFootActor = player;
                    removeFromBucket(player.props[10], player.props[9]);
                    player.props[9] = 0;
                    player.props[10] = -1;
                    player = actor;
                    activeActor = actor;
                    combatMode = false;
                    actor.updateBounds();
                    actor.props[14] = (byte)spawnList[idx + 1];
                    actor.flags |= 0x100000;
                    removeOverlapping(actor);
                    break;
                }

                case 14: // '\016'
                {
                    // This undoes type 13. The old vehicle is set to state 6, the saved player
                    // returns with startHealth at the frame centre, and it is re-added to bucket
                    // 1. The camera is offset by 160 << 8 and 99 << 8 to frame the player.
                    dialogActive = false;
                    player.props[0] = 6;
                    player = onFootActor;
                    onFootActor = null;
                    activeActor = player;
                    player.props[0] = 5;
                    player.flags = 2;
                    player.stats[0] = health;
                    player.stats[1] = 100;
                    player.phase = 1;
                    int x = (frameX(spawnList[idx + 2], spawnList[idx + 1]) >> 8) + frameAttrA(spawnList[idx + 2], spawnList[idx + 1]) / 2;
                    y = (frameY(spawnList[idx + 2], spawnList[idx + 1]) >> 8) + frameAttrB(spawnList[idx + 2], spawnList[idx + 1]) / 2;
                    player.x = x << 8;
                    player.y = y << 8;
                    setCameraPosition(player.x - 40960, player.y - 25344);
                    player.updateBounds();
                    player.props[9] = addToBucket((byte)1, player);
                    player.props[10] = 1;
                    combatMode = true;
                    stopTrack();
                    dirtyFlags |= 0xff;
                    break;
                }

                case 15: // '\017'
                    applyMenuAction(spawnList[idx + 1], spawnList[idx + 2], false);
                    break;

                default:
                    break;
                }
                // Actors carrying flag 0x800 get sequential ids from activeCount. Types 5, 6 and 7
                // use continue to bypass this, so actors they find keep their ids.
                if(actor != null && (actor.flags & 0x800) != 0)
                    actor.id = activeCount++;
            }
            advanceScript();
            break;
        }

        case 96: 
            // actorCount restarts at 0 unless the previous record was also 96 or 144, which
            // continue at 8.
            if(lastState != 96 && lastState != 144)
                actorCount = 0;
            else
                actorCount = 8;
            message = getString(script[script_size + 1]);
            messageTimer = 0;
            if(!dialogMode)
            {
                heroClass = script[script_size + 2];
                heroLevel = script[script_size + 3];
            } else
            {
                heroClass = 1;
            }
            if(heroClass == 20)
                busy = true;
            break;

        case 160: 
            player.flags = 2;
            backupTarget = null;
            bonus = null;
            dirtyFlags = 255;
            boxBaseX = frameX(script[script_size + 3], script[script_size + 2]);
            boxBaseY = frameY(script[script_size + 3], script[script_size + 2]);
            // First the player is placed 320 by 198 pixels past the box base (81920 = 320 << 8).
            // This puts the camera tile at the midpoint for updateNeighbors. Only after that is the
            // camera snapped to the box and the player moved to the target frame's centre. The
            // order matters.
            player.x = boxBaseX + 81920;
            player.y = boxBaseY + 50688;
            // Addition binds before the shift, so this is the pixel sum halved. For example,
            // boxBaseX 0 and player.x 81920 give 160.
            cameraTileX = (boxBaseX + player.x >> 8) / 2;
            cameraTileY = (boxBaseY + player.y >> 8) / 2;
            updateNeighbors();
            cameraTileX = boxBaseX >> 8;
            cameraTileY = boxBaseY >> 8;
            player.x = frameX(script[script_size + 5], script[script_size + 4]) + (frameAttrA(script[script_size + 5], script[script_size + 4]) / 2 << 8);
            player.y = frameY(script[script_size + 5], script[script_size + 4]) + (frameAttrB(script[script_size + 5], script[script_size + 4]) / 2 << 8);
            dialogMode = true;
            setViewport(136, 75, 48, 48, 5, 2, 3000, 500);
            advanceScript();
            break;

        case 184: 
            // The deduction is capped at coinCount, so arg 3 with 1200 coins deducts 1200.
            addCoins(-Math.min(script[script_size + 1] * 1000, coinCount));
            loadOrSaveRecord(true);
            advanceScript();
            break;

        case 194: 
            allowInput = true;
            paused2 = false;
            actor = actorLists[2];
            while(actor != null) 
            {
                Actor actorNext = actor.next;
                if(actor.props[18] == 1)
                    releaseObject(2, actor);
                actor = actorNext;
            }
            advanceScript();
            return;

        case 35: // '#'
            actor = findObject(2, -1, script[script_size + 1]);
            if(actor != null)
            {
                actor.props[3] = (byte)script[script_size + 2];
                if(actor.props[3] > 0)
                    actor.props[8] = (byte)(actor.props[3] - 1);
                actor.props[6] = (byte)script[script_size + 3];
                // Only five-short records carry the extra script index in argument 4.
                if(script[script_size - 1] == 5)
                    actor.props[2] = (byte)script[script_size + 4];
            }
            advanceScript();
            break;

        case 80: // 'P'
            currentRoute = script[script_size + 2];
            minDifficulty = 0;
            maxDifficulty = -1;
            setFrameFromTable();
            // Levels whose number modulo 30 is 20 or more take the cutscene path. For example,
            // level 25 does and level 47 does not.
            if(currentLevel % 30 >= 20)
            {
                cutscenePending = true;
                actorCount = 0;
                return;
            }
            updateQueueState();
            bannerActive = true;
            animState = columnOffset;
            setState(6);
            return;
        }
        // Only records that end with break mark 0x20. Records that return leave the flags as they
        // are.
        dirtyFlags |= 0x20;
  }
}
