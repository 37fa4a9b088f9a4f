import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
  private static byte[] levelStepBytes;
  private static int[] levelScores;
  private static byte[] comboDelays;
  private static byte[] slotBonuses;
  static int frameCounter2;
  static boolean running = true;
  static Graphics graphics = null;
  private static byte[] keyStates;
  static long frameCounter3 = 0L;
  static int[][] debugBoxes;
  private static short[][] animFrames;
  static short[][] levelMap;
  static byte[][] comboTable;
  static byte[][] byteTables;
  static boolean dirty;
  static Animation[] sprites;
  static int animTick;
  static int animCounter;
  static boolean paused;
  static int cameraX;
  static int cameraY;
  public static boolean busy;
  public static boolean paused2;
  private static boolean drawHud;
  private static boolean[] optionChecked;
  static Actor player;
  static final int[] counters;
  static short health;
  static int hitIndex;
  static int actionMode;
  static int bonusLevel;
  private static int comboTimer;
  private static int comboDecay;
  static int coinCount;
  static boolean combatMode;
  static boolean boosting;
  static boolean allowInput;
  private static boolean cutscenePending;
  static int currentLayer;
  private static int scrollX;
  private static int scrollY;
  private static byte[] keyCodes;
  private static AnimationPlayer iconSprite;
  private static AnimationPlayer largeIcon;
  private static Animation backgroundSprite;
  static Animation hud;
  public static int dirtyFlags;
  static boolean debugDraw;
  private static int[] gradientFrom;
  private static int[] gradientTo;
  private static short[] cooldowns2;
  private static short[][] extraTableA;
  private static short[][] extraTableD;
  static int currentLevel;
  private static int scriptPos;
  static int animState2;
  private static int posX;
  private static int posY;
  private static int cursorWidth;
  private static int cursorHeight;
  private static int markerX;
  private static int markerY;
  private static int markerW;
  private static int markerH;
  static boolean gameOver;
  static boolean bannerActive;
  static boolean dialogMode;
  private static int currentRoute;
  private static byte minDifficulty;
  static final byte[] colorTable;
  static final Actor[] activeNodes;
  private static int countdown;
  private static Actor focusTarget;
  static final Actor[] actorLists2;
  static String message;
  private static int messageTimer;
  private static int hintTimer;
  private static String hintText2;
  private static int actionDelay;
  private static final byte[] scriptFlags;
  static boolean active;
  static final Actor[] actorLists;
  private static int animDelay;
  static byte[] mapData;
  private static int cameraX3;
  private static int cameraY3;
  private static int cameraSpeedX;
  private static int cameraSpeedY;
  private static byte cameraMode;
  private static int scriptIndex;
  private static int scriptPos2;
  private static int waitCounter;
  static Actor activeActor;

  static void advanceLevel(int action) {
// Sort out bonus level ups if any.
if (optionChecked[3])
  return;
if (!combatMode && (player.flags & 0x8000) != 0)
  return;
if (dialogMode)
  return;

// Action 3 counts even when dirty is clear.
if (action != 3 && !dirty)
  return;

if (comboDecay > 0)
  comboDecay = 0;

if (bonusLevel == 5)
  return;

if (action >= 9) {
  // Action 12 raises the level and caps it at 4; other actions of 9 and above only lift level 0 to
  // 1.
  if (action == 12) {
    // Direct level up, capped at 4.
    bonusLevel++;
    comboDecay = -100;
    bonusLevel = Math.min(bonusLevel, 4);
    dirtyFlags |= 0x10;
    comboTimer = levelScores[bonusLevel];
    animDelay = comboDelays[bonusLevel];
  } else {
    if (bonusLevel == 0) {
      bonusLevel = 1;
      comboDecay = -100;
      dirtyFlags |= 0x10;
      comboTimer = 90;
      addMessage(getString(49+0) + bonusLevel,
          0, true);
      animDelay = comboDelays[bonusLevel];
    }
  }
} else {
  // levelStepBytes has five entries per action, one per bonus level 0 to 4; action 2 at level 3
  // reads index 13. Level 5 never gets here because of the earlier return.
  comboTimer += levelStepBytes[action*5 + bonusLevel];
  if (comboTimer >= levelScores[bonusLevel]) {
    if (bonusLevel == 0)
      comboTimer = levelScores[bonusLevel]+15;
    bonusLevel++;
    comboDecay = -100;
    dirtyFlags |= 0x10;
    addMessage(getString(49+0) + bonusLevel,
        0, true);
    // bonusLevel can reach 5 here, so comboDelays needs six entries.
    animDelay = comboDelays[bonusLevel];
  }
}
}

  static void handleMenuKey(int key, int y) {
applyMenuAction(key, y, true);
}

private static void applyMenuAction(int index, int num, boolean broadcast) {
int i;

// The message is fetched before the switch, but score pickups return early and show their own text
// instead.
String msg = getString(index + 38);

if (broadcast)
  playTrack(5);

switch(index) {
  case 0:
  case 1:
  case 2:
  case 3:
  case 4:
    // Ammo for slot, new slot as necessary.
    i = index+1;
    if (counters[i] == 0) {
      // A new slot holds slotBonuses[i] rounds in the low 16 bits and num-1 spare clips in the
      // high bits, so one clip goes straight in; num 3 gives one loaded clip and 2 spare.
      counters[i] = ((slotBonuses[i] | (num-1 << 16)));
      if (i == player.props[3])
        boosting = true;
    } else {
      int h = counters[i] & 0xffff;
      // Spare clips grow by num, capped at 0xfff, and the loaded rounds in the low half are kept.
      counters[i] = h + ((Math.min((counters[i]>>16) + num, 0xfff) << 16));
    }
    if (combatMode && player.props[3] < i) {
      // New weapon, switch to it..
      if (i <= 5)
        player.props[3] = (byte)i;
    }

    dirtyFlags |= 0x4;
    break;
  case 6:
    // Score
    addCoins(num);
    addMessage(makeSuffix(num) + " " + getString(44), 0, false);
    return;
  case 7:
    // Random boost to one table entry.
    i = randomRange(0, 7);
    int add = randomRange(1, 16);

    cooldowns2[i*2+1] += add;
    break;
  case 8:
    // Bonus level down.
    bonusLevel--;
    dirtyFlags |= 0x10;
    // The level stops at 0, and otherwise the timer restarts at the new level's threshold.
    if (bonusLevel <= 0) {
      comboTimer = 0;
      bonusLevel = 0;
    } else {
      comboTimer = levelScores[bonusLevel];
      addMessage(getString(49+0) + bonusLevel, 0, true);
    }
    animDelay = comboDelays[bonusLevel];
    break;
  case 9:
    // Heal, capped at the maximum.
    player.stats[0] += 30;
    if (player.stats[0] > player.stats[1])
      player.stats[0] = player.stats[1];
    // health takes the capped value.
    health = player.stats[0];
    dirtyFlags |= 2;
    break;
}


addMessage(msg, 0, false);
}

private static int findHitRegion() {
if (!debugDraw)
  return -1;
if (bannerActive)
  return -1;
if (debugBoxes == null)
  return -1;

int[] h1 = debugBoxes[currentLayer];
if (h1 == null)
  return -1;

// Boxes are stored as x, y, ..., packed width/height in groups of 5.
for (int i = 0; i < h1.length; i += 5) {
  // Box pixels are shifted by 8 to match the player's fixed-point coordinates; the height half is
  // read with an unsigned shift.
  if (player.intersects(
      h1[i] << 8,
      h1[i+1] << 8,
      (h1[i] + (h1[i+4] & 0xffff)) << 8,
      (h1[i+1] + (h1[i+4] >>> 16)) << 8
      ))
  {
    return i/5;
  }
}
return -1;
}

/**
 * Place player in the world, using the spawn point of the current layer if one was hit.
 */
private static void placePlayer() {
if (hitIndex != -1) {
  int r = currentLayer;
  short i = animFrames[r][0];
  short i2 = animFrames[r][1];
  short hit = animFrames[r][2];
  int i_1_ = i+scrollX;
  int i_2_ = i2+scrollY;
  player.x = i_1_ << 8;
  player.y = i_2_ << 8;
  player.setAction(0);
  player.props[17] = 0;
  player.setDirection(hit);
} else {
  startLevel();

  // A negative currentLevel makes updateInteraction return at once, so no level script runs.
  currentLevel = -1;

  actionDelay = 0;
  countdown = 0;
  // 12<<10 is 48 pixels, since positions carry 8 fraction bits.
  player.x += (12 << 10);
}
// The player ends up 160 pixels (40<<10) from the left edge, half the 320-pixel screen, and 99
// pixels (25344 = 99<<8) below the top.
setCameraPosition(player.x - (40 << 10),
              player.y - 25344);
dirtyFlags |= 0xff;

removeOverlapping(player);
}

private static int findInteractSlot() {
// This reduces to: no slot while a hint is showing and currentLevel is not negative.
if (!active || (hintTimer > 0 && !(hintTimer > 0 && currentLevel < 0)))
  return -1;
for (int i = 0; i < keyStates.length; i++) {
  // Keys with a negative code are never reported, even when pressed.
  if (keyCodes[i] >= 0 &&
  keyStates[i] != 0) {
    if (!player.isBusy(false)) {
      player.flags &= ~0x400;
    }
    return keyCodes[i];
  }
}
return -1;
}

private static boolean updateInteraction() {
if (currentLevel < 0)
  return false;

if (actionDelay == 0) {
  boolean startScript = false;
  scan:
  switch (animState2) {
    case 1:
    case 3:
    case 4:
    case 16:
    case 32:
      if (meetsRequirements()) {
        if (focusTarget == null)
        startScript = true;
      }
      break;
    case 2:
      if (meetsRequirements()) {
        Actor a = actorLists[2];
        while (a != null) {
          if ((a.flags & 0x800) != 0)
            break scan;
          a = a.next;
        }
        startScript = true;
      }
      break;
    case 8:
      if (!meetsRequirements())
        break;
      startScript = player.intersects(posX, posY,
                posX+(cursorWidth<<8),
                posY+(cursorHeight<<8));
      if ((player.flags & 0x100) != 0)
        startScript = false;
      else if (startScript && combatMode) {
        player.speed = 0;
        player.vy = 0;
        player.vx = 0;
        player.stop();
      }

      break;
    case 24:
      if (!meetsRequirements())
        break;
      for (Actor a = actorLists[0]; a != null; a = a.next) {
        if (a.props[0] == 2 &&
            (a.flags & 0x800) != 0)
          break scan;
      }
      startScript = true;
      break;
    case 88:
      if (player.intersects(posX, posY,
          posX+(cursorWidth<<8), posY+(cursorHeight<<8)))
      {
        // Each hit moves on by the route entry plus one; an entry of 2 moves from 0 to 3. The
        // position is stored against the player's node in colorTable.
        minDifficulty += comboTable[currentRoute][minDifficulty];
        minDifficulty++;
        int i = 0;
        // Find the node the player stands for
        while (activeNodes[i] != player)
          i++;
        colorTable[i] = minDifficulty;
        if (minDifficulty >= comboTable[currentRoute].length) {
          // All done
          startScript = true;
        } else {
          sortPriorities();
          addMessage(getString(93), 1, true);
          markerX = posX;
          markerY = posY;
          markerW = cursorWidth;
          markerH = cursorHeight;
          setFrameFromTable();
        }
      }
      break;
    case 112:
      if ((player.flags & 0x100) == 0)
        player.setAction(0);
      player.stop();
      if (animTick < 0) {
        player.flags &= ~0x18;
        player.flags |= 0x8;
      }

      short[] h;
      h = extraTableD[scriptIndex];
      startScript = true;

      // If ESC hit, skip to the end of the script.
      if (keyStates[13] < 0) {
        scriptPos2 = h.length;

        cameraMode = 0;
        cameraX3 = player.centerX() - (40 << 10);
        cameraY3 = player.centerY() - 25344;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        setCameraPosition(cameraX3, cameraY3);
      }

      if (scriptPos2 >= h.length) {
        cameraMode = 0;
        activeActor = player;
      }

      else {
        // Camera mode 2 holds the script at its current step.
        if (cameraMode == 2) {
          startScript = false;
        } else {
          switch (h[scriptPos2+1]) {
            case 8:
              // Shrinking clip window.
              waitCounter++;
              if (waitCounter*3 < 30) {
                // The window shrinks by a tenth per frame around the 320x176 area that starts at y
                // 32; at waitCounter 5 it is 160x88 at (80, 76). The clip stays set for later
                // drawing.
                int width = 320 - 320*waitCounter*3/30;
                int height = 176 - 176*waitCounter*3/30;
                int x = (320-width)/2;
                int y = 32+(176 - height)/2;
                graphics.setClip(0, 32, 320, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 32, 320, 176);
                graphics.setClip(x, y, width, height);

                startScript = false;
                break;
              } else {
                startScript = runScript();
                break;
              }
            case 9:
              startScript = false;
              break;
            case 0:
            case 1:
            case 2:
              setCameraPosition(cameraX3, cameraY3);
              cameraMode = 3;
              startScript = runScript();
              break;
            case 6:
              // The pan sequence.  If zero pan time specified,
              // and no actor moving, we can exit.
              if (activeActor == null) {
                // can exit
                startScript = true;
                break;
              }
              GameEngine.updateCamera();
              // With no wait time, the step ends only once the active actor's props[2] is -1.
              if (h[scriptPos2+2] <= 0) {
                if (activeActor.props[2] == -1)
                  startScript = runScript();
                else
                  startScript = false;
              } else {
                // Each frame takes 100 off waitCounter; the script moves on once it is no longer
                // positive.
                waitCounter-=(100);
                if (waitCounter > 0) {
                  // wait
                  startScript = false;
                  break;
                } else {
                  // onwards!
                  startScript = runScript();
                  break;
                }
              }
              break;
            case 7:
              waitCounter-=(100);
              if (waitCounter > 0) {
                // wait
                startScript = false;
              } else {
                // onwards!
                startScript = runScript();
              }
              break;
            default:
              startScript = runScript();
              break;
          }
        }
      }
      if (startScript) {
        // Hide text, reset gameOver.
        gameOver = false;
        drawHud = false;
        dirtyFlags = 0xff;
      }
      break;
    case 168:
      Actor a = actorLists[2];
      while (a != null) {
        if (((a.flags & 0x800) != 0) && ((a.flags & 0x1000) == 0))
          break scan;
        a = a.next;
      }
      startScript = true;
      break;
  }
  if (startScript) {
    advanceScript();
  }
}

if (gameOver)
  return true;

return false;
}

// Refills empty slots that still have spare clips.
public static void refreshSlots() {
for (int i = 1; i < 6; i++) {
  int h;
  if (((h = counters[i]) & 0xffff) == 0) {
    if ((h & ~0xffff) != 0)
      counters[i] = ((h - (1 << 16)) & ~0xffff) + slotBonuses[i];
  }
}
}

private static boolean cycleSlot(int way) {
if ((player.flags & 0x8) == 0x8)
  player.flags &= ~0x8;

boolean loop = true;
int initial = player.props[3];
while (loop) {
  // Step to the next slot that holds ammo.
  player.props[3] += way;
  player.props[3] %= 6;

  // Stop on slot 0, on a filled slot, or once we are back where we started.
  if ((player.props[3] == 0 || counters[player.props[3]] > 0) ||
      initial == player.props[3])
    break;
}
dirtyFlags |= 0x4;

// Nothing else available: fall back to slot 0.
if (player.props[3] == initial)
  player.props[3] = 0;

if (player.props[3] == 5) {
  // Throw
  prepareThrow();
  return true;
}
return false;
}

  private static void drawGradientBar(javax.microedition.lcdui.Graphics graphics, int x, int y, int width, int height, int color1, int color2, boolean vertical) {
  graphics.setClip(x, y, width, height);

  int fill = width;
  if (vertical)
    fill = height/2;

  // Steps run from color2 towards color1.
  int red = (((color1 >> 16) & 0xff) - ((color2 >> 16) & 0xff))/fill;
  int green = (((color1 >> 8) & 0xff) - ((color2 >> 8) & 0xff))/fill;
  int blue = ((color1 & 0xff) - (color2 & 0xff))/fill;

  for (int i = 0; i <= fill; i++) {
    graphics.setColor(color2 + (i*red << 16) + (i*green << 8) + i*blue);
    if (vertical)
      graphics.fillRect(x, y+height-(i << 1), width, 0x2);
    else
      graphics.fillRect(x+width-i, y, 1, height);
  }

  // The full 320x240 clip is restored for whatever draws next.
  graphics.setClip(0, 0, 320, 240);
}

private static boolean handleTextPrompt(boolean archMage, boolean option) {
// Text scroller: shows further lines while there are any.
int i2 = 0;
if (!archMage) {
  // Lay out the message and check for more lines.
  hud.layoutText(message, 316, -1, -1);
  // Three lines make a page; this looks for any laid-out line past the current page, up to index
  // 49.
  for (int i = messageTimer+3; i < 50; i++) {
    if (Animation.lineWidths[i] >
        0) {
      i2 = 1;
      break;
    }
  }
}

if (!archMage && i2 != 0)
  messageTimer += 3;
else
  if (option)
    return true;
  else {
    message = "";
    messageTimer = 0;

    if (gameOver) {
      boolean startScript = runScript();
      if (startScript) {
        // hide text, reset gameOver
        gameOver = false;
        drawHud = false;
        dirtyFlags = 0xff;

        advanceScript();
        if (archMage &&
            currentLevel >= 0 &&
            (scriptPos+1 < extraTableA[currentLevel].length)
              && animState2 == 112)
        {
          // Keep the prompt open while the script continues.
        } else
          return true;
      }
    }

    else {
      dirtyFlags = 0xff;
      advanceScript();
      if (archMage &&
          currentLevel >= 0 &&
          (scriptPos+1 < extraTableA[currentLevel].length)
           && animState2 == 0x60)
      {
        // Keep the prompt open while the script continues.
      } else
        return true;
    }
  }
return false;

}

private static boolean advanceHint() {
int i2 = 0;
hud.layoutText(hintText2, 316, -1, -1);
// Hints move on one line at a time; true means no line follows.
for (int i = messageTimer+1; i < 50; i++) {
  if (Animation.lineWidths[i] >
      0) {
    i2 = 1;
    break;
  }
}

if (i2 != 0)
  messageTimer++;

if (i2 == 0)
  return true;

return false;
}

private static void drawSlot(int x, int y, int labelX, int labelY, int slot) {
if (slot < 0) {
  return;
}
iconSprite.setSequence(slot);
iconSprite.x = x;
iconSprite.y = y;
iconSprite.draw(graphics);

// Slot 0 has no counter, so only its icon is drawn.
if (slot < 1) {
  return;
}

// Low half: rounds loaded, high half: spare clips.
int h = counters
    [slot];
drawLabel(labelX,
      labelY-2,
      h & 0xffff,
      8, h >> 16);
}

private static void drawHealthBar(int x, int y) {
if ((dirtyFlags & 0x100) == 0 || frameCounter2 == 8) {
  // Draw health box, then the fill clipped to the current health.
  graphics.setClip(0, 0, 320, 240);
  sprites[18].drawFrame(graphics, 22,
    x, y, 0, 0, 0);

  // The fill is 1 to 36 pixels wide: 50 of 100 hit points gives 50*35/100 + 1 = 18. stats[1]
  // must be nonzero.
  int k = player.stats[0] * 35;
  k /= player.stats[1];
  k++;
  graphics.setClip(x+1,
      y,
            k, 12);
  sprites[18].drawFrame(graphics, 23,
    x, y, 0, 0, 0);
}
graphics.setClip(0, 0, 320, 240);
}

private static void drawStrip(int x, int y, int currentSlot, boolean dirty) {
drawIconStrip(x, y, currentSlot, dirty, 5);
}

private static void drawIconStrip(int x, int y, int currentSlot, boolean dirty, int count) {
boolean b1 = true;
largeIcon.setSequence(8);
largeIcon.y = y;
iconSprite.setSequence(8);
iconSprite.y = y;
// Slots up to the current one use the large icon, the rest the small one.
for (int i = 0; i < count; i++, x += 11) {
  // Once b1 is cleared it stays cleared, so every icon from the current slot, or from the blinking
  // bonus-level icon, onwards uses the small sprite. The blink flips every two frames.
  if (i == currentSlot ||
      (i == bonusLevel-1 && dirty && ((frameCounter3/2) % 2) == 0L))
    b1 = false;
  if (b1) {
    largeIcon.x = x;
    largeIcon.draw(graphics);
  } else {
    iconSprite.x = x;
    iconSprite.draw(graphics);
  }
}
}

private static void drawPalette(boolean xTop) {
int[] colors = new int[3];
int[] pal;

if (xTop)
  pal = gradientFrom;
else
  pal = gradientTo;


// Per-channel step between the two colours, in 8.8 fixed point.
int r, g, b;
for (int i = 0; i < colors.length; i++) {
  // colors[0] holds the blue difference and colors[2] the red one, which is why the loops pair
  // them in reverse.
  colors[i] = (((pal[1] >> (i << 3)) & 0xff) -
              ((pal[0] >> (i << 3)) & 0xff));
  colors[i] <<= 8;
  // One sixteenth of the difference per band, in 8.8 fixed point.
  colors[i] /= 16;
}

r = ((pal[0] >> 16) & 0xff) << 8;
g = ((pal[0] >> 8) & 0xff) << 8;
b = (pal[0] & 0xff) << 8;
if (xTop) {
  // 16 bands of 20 pixels cover the 320-pixel width; the first band is already one step past
  // pal[0].
  for (int i = 0; i < 16; i++) {
    r += colors[2];
    g += colors[1];
    b += colors[0];

    graphics.setColor((r << 8) & 0xff0000 |
             g & 0xff00 |
             (b >> 8) & 0x000000ff);
    graphics.fillRect(i*20,
              0,
              20, 16);
  }
  // Separator line.
  graphics.setColor(0x00829cfe);
  graphics.drawLine(0,
            15,
                  320, 15);
} else {
  for (int i = 0; i < 16; i++) {
    r += colors[2];
    g += colors[1];
    b += colors[0];

    graphics.setColor((r << 8) & 0xff0000 |
             g & 0xff00 |
             (b >> 8) & 0x000000ff);
    graphics.fillRect(i*20,
              214,
              20, 26);
  }
  // Separator lines.
  graphics.setColor(0x00fd85f9);
  graphics.drawLine(0,
            214,
            320, 214);

  graphics.setColor(0x006d2973);
  graphics.drawLine(0,
            239,
                  320, 239);
}
}

static void drawTimeBar(int v, int c) {
int z = 0;
int n = Math.abs(c-v);
drawGradientBar(graphics, z, v, Math.abs(320), n, 0xfe7b04, 0xf01388, false);

}

private static void drawLabel(int s, int i, int k, int i1, int k1) {

// -1 in k or k1 leaves that number out; if both are -1, i1 is drawn as a single centred character.
if (k != -1) {
  if (k1 != -1) {
          int r = hud.drawNumber(graphics, s, i, k1);
          r = hud.drawString(graphics, r-4, i, getString(i1));
          r = hud.drawNumber(graphics, r-4, i, k);
        } else {
          int r = hud.drawNumber(graphics, s, i, k);
          hud.drawString(graphics, r, i, getString(i1));
        }
} else {
        if (k1 != -1) {
          int r = hud.drawNumber(graphics, s, i, k1);
          hud.drawString(graphics, r, i, getString(i1));
        } else {
          backgroundSprite.drawText(graphics,
            i1, s, i-1,
            Graphics.TOP|Graphics.HCENTER);
        }
}

}

  private static void drawOverlay() {
// Nothing is drawn while inactive, paused, delayed or with a cutscene pending.
if (!active || paused2 || actionDelay != 0 || cutscenePending)
  return;

if (frameCounter2 == 7 || busy) {
  graphics.setClip(0, 204, 65, 36);
  // Draw health.
  drawHealthBar(34, 206);

  graphics.setClip(0, 0, 320, 240);
  graphics.setColor(0x00b200bd);
  graphics.fillRect(31, 210, 30, 30);
  graphics.setColor(0x000b0909);
  graphics.fillRect(32, 211, 28, 28);
  graphics.setColor(0x006d2973);
  graphics.drawLine(46, 211, 46, 238);
  graphics.drawLine(32, 225, 59, 225);
}

if (levelMap != null) {
  for (int i = 0; i < mapData.length; i++) {
    // The low 5 bits of a map cell pick its levelMap entry, which is read in groups of six.
    int type = mapData[i] & 0x1f;
    if (levelMap[type] != null) {
      short[] h1 = levelMap[type];
      for (int i1 = 0; i1 < h1.length; i1 += 6) {
        if (h1[i1+3] < 0)
          continue;
        // See if wall type appropriate.
        if (scriptFlags[h1[i1+3] & 0x0f] == 0)
          continue;
        // The high byte of the fourth value must equal this cell's index, so each entry is drawn
        // only at its own cell.
        if (h1[i1+3] >> 8 != i)
          continue;
        int x = (h1[i1]) + indexToPixelX(i);
        int y = (h1[i1+1]) + indexToPixelY(i);

        graphics.setColor(0x00ff8000);
        graphics.setClip(0, 0, 320, 240);
        // And draw a box here for it.
        drawMarker(x-scrollX, y-scrollY, false);
      }
    }
  }
}

if (debugDraw && debugBoxes != null) {
  for (int i = 0; i < debugBoxes.length; i++) {
    if (debugBoxes[i] == null)
      continue;
    int[] h1 = debugBoxes[i];
    for (int i1 = 0; i1 < h1.length; i1 += 5) {
      // Pulsing colour.
      int scale = 255;
      // scale/17 is 15, so the low four frame bits map col onto 0 to 255; a value of 8 gives 136.
      int col = (int)((scale * (frameCounter3&0x0f))/(long)(scale/17));
      graphics.setColor(col%256, (scale-col)%256, (scale-col)%256);
      graphics.setClip(0, 0, 320, 240);

      int x = h1[i1] + (h1[i1+4] & 0xffff)/2;
      int y = h1[i1+1] + (h1[i1+4] >>> 16)/2;

      drawMarker(x-scrollX, y-scrollY, true);
      drawEdgeIndicator(x << 8, y << 8,
          false, false, false, false);
    }
  }
}
}
}
