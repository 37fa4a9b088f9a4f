import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas whose game state is all static. updateFrame draws into graphics, which must be set
 * before each call.
 */
public final class GameEngine extends Canvas implements Runnable {
  static int damageScale = 0x64;
  static int frameCounter2;
  private static int menuState;
  private static int cursor;
  private static boolean endingActive = false;
  static boolean running = true;
  static boolean copAllowed = true;
  private static boolean hasSave;
  static Graphics graphics = null;
  private static byte[] keyStates;
  private static long frameTime;
  static long frameCounter3 = 0L;
  static long keyPressed = 0L;
  private static long clockMs = 0L;
  private static long lastTick = 0L;
  static int[][] debugBoxes;
  static short[][] levelMap;
  static byte[][] byteTables;
  static boolean dirty;
  static Animation[] sprites;
  static int actorCount;
  static int animTick;
  static int animCounter;
  private static int holdCounter;
  static boolean paused;
  static int cameraX;
  static int cameraY;
  private static int idleTimer;
  private static int fadeStep;
  private static int flashCount;
  private static long lastTickMillis;
  private static boolean moveStarted;
  public static boolean busy;
  public static boolean paused2;
  private static Graphics savedGraphics;
  private static boolean drawHud;
  private static int brightness;
  private static boolean dialogueOpen;
  private static int mapOffsetX;
  private static int mapOffsetY;
  private static int comboIndex;
  private static boolean[] optionChecked;
  private static int[] comboKeys;
  private static int[] comboActions;
  private static int lastScreenX;
  private static int lastScreenY;
  static Actor player;
  static byte columnOffset;
  static byte animState;
  static byte vehicleIndex;
  static short pendingHealth;
  static final int[] counters;
  static short health;
  static Actor backupTarget;
  static Actor bonus;
  static int hitIndex;
  static int actionMode;
  static int focusRow;
  static int bonusLevel;
  private static int comboTimer;
  private static int comboDecay;
  static int coinCount;
  static boolean combatMode;
  static boolean inMenu;
  static boolean boosting;
  static boolean allowInput;
  static boolean inTransition;
  private static boolean cutscenePending;
  private static boolean exitPending;
  private static boolean hasTitle;
  private static boolean pendingReturn;
  private static int heroClass;
  private static int heroLevel;
  private static int messageBob;
  private static boolean eventShown;
  static Animation hud;
  private static String[] labels;
  private static int[] labelStates;
  private static int labelCount;
  private static int labelTimer;
  public static int dirtyFlags;
  private static int[][] levelCosts;
  static boolean debugDraw;
  private static boolean forceRedraw;
  private static int healthBarY;
  public static boolean fading;
  private static int fadeTimer;
  private static int fadePhase;
  private static int fadeOffset;
  private static boolean fadeFlag;
  private static boolean showMessage;
  static short[] animTable;
  private static short[] animIndexes;
  static final short[] baseStats;
  private static boolean bought;
  private static boolean confirmed;
  private static short[][] extraTableA;
  static int currentLevel;
  private static int routeResult;
  private static int scriptPos;
  static int animState2;
  private static int posX;
  private static int posY;
  static boolean gameOver;
  static boolean bannerActive;
  static boolean dialogMode;
  private static byte minDifficulty;
  private static byte maxDifficulty;
  private static byte playerRank;
  private static int countdown;
  private static int hintDelta;
  private static String messageText;
  private static int messageLife;
  private static boolean progressVisible;
  private static Actor focusTarget;
  static int activeCount;
  static int lockedCount;
  static String message;
  private static String hintText;
  private static int messageTimer;
  private static int hintTimer;
  private static String hintText2;
  private static int actionDelay;
  private static int levelIndex;
  private static byte[] scriptBits;
  private static boolean endingTriggered;
  private static int flashCounter;
  private static boolean dialogActive;
  private static byte safehouseMap;
  private static boolean levelComplete;
  private static int warnTimer;
  private static boolean alertOn;
  static int cameraX2;
  static int cameraY2;
  private static int viewRange;
  private static int viewH;
  private static int jumpVelocity;
  private static int altitude;
  private static int boxX;
  private static int boxY;
  private static int boxWidth;
  private static int boxHeight;
  private static int tiltX;
  private static int tiltY;
  private static byte lifeIcon;
  private static byte lifeIconNext;
  private static byte lives;
  private static short healthCeiling;
  private static short healthFloor;
  private static Image shadowImage;
  private static Actor bonusItem;
  static final Actor[] actorLists;
  private static Image backgroundImage2;
  static Graphics backBuffer;
  static int cameraTileX;
  static int cameraTileY;
  public static int aimAngle;

  /**
   * Runs one frame of logic and drawing, and each call counts as 100 ms for countdowns and timers.
   * Early returns leave the rest of the frame undrawn.
   */
  private static void updateFrame() {
    drawHud = true;
    if (moveStarted) {
      // A start stamp later than frameTime would make the difference negative and keep the splash
      // up until frameTime caught up. Clamping restarts the window from this frame.
      if (frameTime < lastTickMillis) {
        lastTickMillis = frameTime;
      }
      int extraDelay = 0;
      if (dialogueOpen) {
        extraDelay = 3000;
      }

      // The splash stays for 3000 ms, or 6000 ms while dialogueOpen is set.
      if (frameTime - lastTickMillis < 3000L + extraDelay) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
        hud.setLineSpacing(1);
        hud.setPalette(1);
        hud.drawWrappedText(graphics, brightness, 160, 120, 320, 3);
        return;
      }

      // The flag clears only after a start time was stamped. With a zero stamp, moveStarted stays
      // set and the frame continues.
      if (lastTickMillis > 0L) {
        moveStarted = false;
        lastTickMillis = 0L;
      }
    }

    // Ending sequence. fadeStep 0 stamps the start time and moves to -1. At -1 the ending screen
    // is held for 6000 ms, then the game switches to state 6 with menuState 2. A positive fadeStep
    // falls through, so the scanline fade at the end of the frame can run.
    if (endingActive && actionDelay == 0) {
      if (fadeStep == 0) {
        --fadeStep;
        lastTickMillis = System.currentTimeMillis();
      } else if (fadeStep == -1) {
        if (frameTime < lastTickMillis) {
          lastTickMillis = frameTime;
        }

        if (frameTime - lastTickMillis < 6000L) {
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 320, 240);
          sprites[18].drawFrame(graphics, 5, 140, 20, 0, 0, 0);
          sprites[18].drawFrame(graphics, 5, 160, 20, 0, 0, 0);
          sprites[18].drawFrame(graphics, 5, 180, 20, 0, 0, 0);
          hud.drawWrappedText(graphics, 230, 160, 120, 320, 3);
          graphics.drawImage(Actor.titleImage, 132, 230, 20);
          sprites[2].drawSequenceFrame(graphics, 0, 0, 140, 230, 0, 0, 0);
          return;
        }

        // After lastTickMillis is zeroed, later frames with fadeStep still at -1 reach only the
        // return below.
        if (lastTickMillis > 0L) {
          endingActive = true;
          setState(6);
          menuState = 2;
          lastTickMillis = 0L;
        }

        return;
      }
    }

    if (!busy) {
      // These counters advance only on non-busy frames. actorCount also serves as the frame count
      // for the overlays below.
      ++actorCount;
      ++animCounter;
      ++animTick;

      // cheat key sequences
      keyLoop:
      for (int key = 0; key < 15; ++key) {
        if (keyStates[key] < 0) {
          // Once the full key sequence has been entered, the next pressed key picks an action by
          // its position in comboActions, which must hold at least 11 entries. A key that matches
          // none leaves comboIndex at the end, so the sequence stays armed for the next press.
          if (comboIndex >= comboKeys.length) {
            int cheat = 0;

            while (true) {
              if (cheat >= 11) {
                continue keyLoop;
              }

              if (key == comboActions[cheat]) {
                switch (cheat) {
                case 0:
                  if (currentLevel >= 0) {
                    paused2 = false;
                    hintTimer = 0;
                    messageTimer = 0;
                    int bitIndex = currentLevel + levelIndex * 30;
                    // scriptBits packs four 2-bit entries per byte, with 30 entries per levelIndex
                    // row. For bitIndex 37 the entry is in byte 9 at shift 2, so the mask is 0x0C.
                    // The entry is cleared first and then set to 2, so no old bit survives.
                    scriptBits[bitIndex / 4] &= ~(3 << ((bitIndex % 4) << 1));
                    scriptBits[bitIndex / 4] |= 2 << ((bitIndex % 4) << 1);
                    // lastIndex is the last entry of row 1 (offset 30). It is set to 1 with the
                    // same clear-then-set pattern.
                    int lastIndex = levelCosts[1].length - 1 + 30;
                    scriptBits[lastIndex / 4] &= ~(3 << ((lastIndex % 4) << 1));
                    scriptBits[lastIndex / 4] |= 1 << ((lastIndex % 4) << 1);
                    if (columnOffset == 0) {
                      optionChecked[cheat] = !optionChecked[cheat];
                    }

                    actionDelay = 1;
                    loadOrSaveRecord(true);
                    hasSave = true;
                    finishEvent();
                  }
                  break;
                case 1:
                case 2:
                case 3:
                case 9:
                  optionChecked[cheat] = !optionChecked[cheat];
                  if (cheat == 3) {
                    comboTimer = 0;
                    bonusLevel = 0;
                  }
                  break;
                case 4:
                  health = 0;
                  player.stats[0] = health;
                  break;
                case 6:
                  if (posX > 0 && posY > 0) {
                    player.x = posX;
                    player.y = posY;
                    setCameraPosition(player.x - 40960, player.y - 25344);
                  }
                  if (currentLevel < 0 && lastScreenX > 0 && lastScreenY > 0) {
                    player.x = lastScreenX;
                    player.y = lastScreenY;
                    setCameraPosition(player.x - 40960, player.y - 25344);
                  }
                  break;
                case 7:
                  if (currentLevel >= 0) {
                    paused2 = false;
                    hintTimer = 0;
                    messageTimer = 0;
                    advanceScript();
                  }
                  break;
                case 8:
                  if (currentLevel >= 0) {
                    paused2 = false;
                    hintTimer = 0;
                    messageTimer = 0;
                    startLevel();
                  }
                  break;
                default:
                  break;
                }

                // Reset only after an action matched, so each action needs the whole sequence
                // entered again.
                comboIndex = 0;
                continue keyLoop;
              }

              // This runs once for each entry that does not match, so every armed press forces a
              // full redraw even when no action fires.
              dirtyFlags = 255;
              ++cheat;
            }
          }

          // comboIndex is below comboKeys.length here because the full case continues the loop
          // above. A wrong key restarts the sequence at index 0, even when that key is itself the
          // first key of the sequence.
          if (key == comboKeys[comboIndex]) {
            ++comboIndex;
          } else {
            comboIndex = 0;
          }
        }
      }
    }

    boolean skipRest;
    overlay: {
      if (!fading) {
        if (bannerActive && actionDelay == 0 && countdown > 0) {
          // countdown is in milliseconds and drops by 100 per frame. Below 4000 it draws a digit
          // frame and skips the rest of the overlay: 3500 gives frame 3.
          if (countdown < 4000) {
            sprites[24].drawFrame(graphics, countdown / 1000, 160, 120, 0, 0, 0);
            countdown -= 100;
            if (keyStates[14] < 0) {
              setState(9);
            }
            skipRest = true;
            break overlay;
          }

          countdown -= 100;
        }

        graphics.setClip(0, 0, 320, 240);
        // An empty message is detected by reference against the "" literal, so a message is
        // cleared only by assigning that literal, as this method does.
        if (message != "" && actionDelay == 0) {
          if (dialogMode) {
            messageBob = 0;
            // heroClass doubles as the slide timer. Under 20 the box rises from an offset of 60 px
            // down to 3 px. Above 100 it slides out 3 px per frame while handleTextPrompt allows;
            // otherwise heroClass drops back to 20 and the box stays. Past 120 the message is
            // cleared.
            if (heroClass < 20) {
              messageBob = 60 - 3 * heroClass;
            } else if (heroClass > 100) {
              if (handleTextPrompt(false, true)) {
                messageBob = (heroClass - 100) * 3;
              } else {
                heroClass = 20;
              }
            }

            if (heroClass > 120) {
              message = "";
              messageTimer = 0;
              heroClass = 0;
            }

            graphics.setClip(0, 0, 320, 214);
            hud.drawScrolledText(
              graphics,
              message,
              2,
              209 + messageBob,
              36,
              316,
              messageTimer,
              messageTimer + 3,
              true);
            // The script advances once, on the first frame the message appears.
            if (heroClass == 0) {
              advanceScript();
            }

            ++heroClass;
            skipRest = false;
            break overlay;
          }

          // actorCount counts frames since it was last reset. Frames 2 to 7 play the opening band,
          // and key 6 or 13 jumps straight to frame 8.
          if (actorCount > 1) {
            if (keyStates[6] < 0) {
              busy = true;
              keyStates[6] = 0;
              if (actorCount > 8) {
                if (handleTextPrompt(false, false)) {
                  skipRest = true;
                  break overlay;
                }
              } else {
                actorCount = 8;
              }
            }

            if (keyStates[14] < 0) {
              setState(9);
              busy = true;
              skipRest = true;
              break overlay;
            }

            if (keyStates[13] < 0) {
              if (actorCount > 8) {
                // Loops until handleTextPrompt returns true, all within this frame.
                while (!handleTextPrompt(true, false)) {
                }
                skipRest = true;
                break overlay;
              }
              actorCount = 8;
            }

            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 214, 320, 26);
            drawSoftKeys(33, 32, -1);
            graphics.setClip(0, 16, 320, 198);
            if ((actorCount == 8 || actorCount == 2) && heroLevel == 3 && levelComplete) {
              playTrack(6);
              levelComplete = false;
              warnTimer = 10;
            }

            // warnTimer set to 10 holds the overlay for 11 frames, 10 down to 0.
            if (warnTimer >= 0) {
              --warnTimer;
              skipRest = true;
              break overlay;
            }

            if (actorCount < 8) {
              int halfHeight;
              if (actorCount < 4) {
                halfHeight = 2;
              } else {
                // Band half-height is 2 below frame 4, then 22*(n-4)/4, giving 0, 5, 11 and 16 for
                // frames 4 to 7. From frame 8 the full 47-px band is drawn.
                halfHeight = 22 * (actorCount - 4) / 4;
              }

              drawGradientBar(graphics, 0, 150 - halfHeight - 1, 320, halfHeight * 2 + 3, 16677636, 15733640, false);
              graphics.setColor(8130686);
              graphics.drawLine(0, 150 - halfHeight, 320, 150 - halfHeight);
              graphics.drawLine(0, halfHeight + 150, 320, halfHeight + 150);
            } else {
              drawGradientBar(graphics, 0, 127, 320, 47, 16677636, 15733640, false);
              graphics.setColor(8130686);
              graphics.drawLine(0, 128, 320, 128);
              graphics.drawLine(0, 172, 320, 172);
              graphics.setClip(0, 0, 320, 240);
              if (heroLevel >= 0) {
                // heroLevel 0 puts the portrait on the left and the name at x 54. Any other level
                // uses x 266 for both.
                sprites[4 + heroLevel].drawFrame(graphics, 0, heroLevel != 0 ? 266 : 0, 128, 0, 0, 0);
              }

              hud.drawScrolledText(graphics, message, 2, 150, 6, 316, messageTimer, messageTimer + 3, false);
              if (heroClass >= 0) {
                String speakerName = getString(231 + heroClass);
                hud.drawString(graphics, speakerName, heroLevel != 0 ? 266 : 54, 127, heroLevel != 0 ? 40 : 36);
              }
            }

            skipRest = true;
            break overlay;
          }
        }

        if (actionDelay != 0) {
          // A countdown of exactly 2000 is held without ticking. When actionDelay is positive and
          // actorCount is under 10, key 13 first jumps actorCount to 10. Otherwise it sets
          // countdown to -1 and actorCount to 16, so the result branch (countdown <= 0 and
          // actorCount > 15) fires on the next frame.
          if (countdown != 2000) {
            countdown -= 100;
            if (keyStates[13] < 0) {
              if (actionDelay > 0 && actorCount < 10) {
                actorCount = 10;
              } else {
                countdown = -1;
                actorCount = 16;
              }

              keyStates[14] = 0;
            }
          }
          skipRest = false;
        } else if (cutscenePending) {
          drawTimeBar(95, 145);
          hud.setPalette(1);
          if (hitIndex != -1) {
            hud.drawText(graphics, 58 + columnOffset, 160, 98, 17);
          } else {
            hud.drawText(graphics, 60, 160, 98, 17);
          }

          // Cursor 0 draws ids 89 and 88, and cursor 1 draws 87 and 90, so each option's id swaps
          // with the selection.
          hud.drawText(graphics, 89 - (cursor << 1), 160, 122, 3);
          hud.drawText(graphics, 88 + (cursor << 1), 160, 136, 3);
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 320, 28);
          graphics.fillRect(0, 214, 320, 26);
          drawSoftKeys(31, -1, 35);
          pendingReturn = false;
          // Keys 9 and 3 flip the two-option cursor and are consumed. Key 6 or 14 confirms the
          // current option, and key 13 alone leaves through placePlayer. A negative key state
          // counts as a press; a positive one is held pressure, as in the direction block.
          if (keyStates[9] >= 0 && keyStates[3] >= 0) {
            if (keyStates[6] >= 0 && keyStates[14] >= 0) {
              if (keyStates[13] < 0) {
                keyStates[13] = 0;
                cutscenePending = false;
                placePlayer();
              }
            } else {
              keyStates[6] = 0;
              cutscenePending = false;
              if (cursor == 0) {
                updateQueueState();
                if (hitIndex != -1) {
                  player.setAction(9, null);
                  pendingReturn = true;
                  showMessage = true;
                } else {
                  bannerActive = true;
                  animState = columnOffset;
                  setState(6);
                }
              } else {
                placePlayer();
              }
            }
          } else {
            cursor ^= 1;
            keyStates[9] = 0;
            keyStates[3] = 0;
          }

          skipRest = actorCount > 1;
        } else if (exitPending) {
          boolean closed;
          // In mode 2, -1 in column 5 of the 10-wide baseStats row marks the item as not yet
          // bought. Mode 3 uses the bought flag instead. Any other case closes the dialog and
          // moves to state 8.
          if (actionMode == 2 && baseStats[focusRow * 10 + 5] == -1
              || actionMode == 3 && !bought) {
            drawTimeBar(85, 155);
            hud.setPalette(1);
            int price;
            int titleId;
            int priceAnchor;
            int promptId;
            if (actionMode == 2) {
              // animIndexes rows are 5 wide, and the price is the first slot times 100: 12 gives
              // 1200.
              price = animIndexes[focusRow * 5] * 100;
              titleId = 180;
              drawStrip(165, 129, baseStats[focusRow * 10 + 1], false);
              priceAnchor = 24;
              promptId = 187;
            } else {
              price = 25000;
              titleId = 205;
              priceAnchor = 17;
              promptId = 204;
            }

            hud.drawText(graphics, titleId + focusRow, 160, 111, 17);
            hud.drawString(graphics, makeSuffix(price), 155, 126, priceAnchor);
            if (coinCount < price) {
              hud.drawText(graphics, 159, 160, 91, 17);
              hud.drawText(graphics, 52, 160, 139, 17);
              if (keyStates[6] < 0) {
                exitPending = false;
              }
            } else {
              hud.drawText(graphics, promptId, 160, 91, 17);
              hud.drawText(graphics, 89 - (cursor << 1), 160, 139, 3);
              hud.drawText(graphics, 88 + (cursor << 1), 160, 149, 3);
              if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                  if (cursor == 0) {
                    addCoins(-price);
                    if (actionMode == 2) {
                      // Stores the purchase time in seconds masked to 0..255. The stored value can
                      // never be -1, so the row fails the check above and the next frame takes the
                      // closing branch.
                      baseStats[focusRow * 10 + 5] = (short) (clockMs / 1000L & 0xffL);
                    } else {
                      bought = true;
                    }
                  } else {
                    exitPending = false;
                  }
                }
              } else {
                cursor ^= 1;
              }
            }
            closed = false;
          } else {
            exitPending = false;
            confirmed = false;
            setState(8);
            dirtyFlags = 983040;
            closed = true;
          }

          skipRest = closed || actorCount > 1;
        } else {
          skipRest = false;
        }
      } else {
        skipRest = false;
      }
    }

    // skipRest ends the frame only when not busy. A busy frame continues to the shared drawing
    // below.
    if (skipRest && !busy) {
      return;
    }

    // Result screen for a nonzero actionDelay. It draws only once more than 3 frames have been
    // counted and no redraw is forced. Otherwise the frame continues as busy.
    if (actionDelay != 0 && !inMenu && !inTransition) {
      if (actorCount > 3 && !forceRedraw) {
        if (actionDelay < 0 || actionDelay > 0 && alertOn) {
          if (actionDelay > 0) {
            if (actorCount > 5) {
              drawTimeBar(30, 100);
              hud.setLineSpacing(3);
              hud.drawWrappedString(graphics, "\\1" + getString(226) + " " + levelCosts[columnOffset][routeResult]
                  + ": " + getString((columnOffset == 0 ? 532 : 496) + routeResult) + "\\0\\n\\n" + getString(83),
                  160, 65, 320, 3);
              hud.setPalette(0);
            }
          } else {
            drawTimeBar(30, 100);
            hud.setLineSpacing(3);
            hud.drawWrappedString(graphics, "\\1" + getString(226) + " " + levelCosts[columnOffset][routeResult]
                + ": " + getString((columnOffset == 0 ? 532 : 496) + routeResult) + "\\0\\n\\n" + getString(84),
                160, 65, 320, 3);
            hud.setPalette(0);
          }

          // eventShown limits the sound, the save and clearMessages to one frame. A countdown of
          // 2000 rearms it.
          if (countdown == 2000) {
            eventShown = false;
          } else if (!eventShown) {
            if (actionDelay > 0) {
              playTrack(1);
            } else {
              playTrack(2);
            }

            // Only a positive actionDelay saves, and only when debugDraw is off.
            if (actionDelay > 0 && !debugDraw) {
              safehouseMap = -1;
              loadOrSaveRecord(true);
              hasSave = true;
              eventShown = true;
            }

            clearMessages();
          }

          // Acts only after the countdown has run out and actorCount has passed 15.
          if (countdown <= 0 && actorCount > 15) {
            dirtyFlags = 255;
            if (bannerActive) {
              // With bannerActive and a non-positive actionDelay the player chooses. Cursor 0
              // rewinds the level script to its opcode-80 record and reloads. Cursor 1 leaves the
              // level.
              if (actionDelay <= 0) {
                allowInput = false;
                player.speed = 0;
                drawTimeBar(95, 145);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 16);
                graphics.fillRect(0, 214, 320, 26);
                drawSoftKeys(-1, -1, 35);
                hud.drawText(graphics, 86, 160, 98, 17);
                hud.drawText(graphics, 89 - (cursor << 1), 160, 122, 3);
                hud.drawText(graphics, 88 + (cursor << 1), 160, 136, 3);
                if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                  if (keyStates[6] < 0 || keyStates[14] != 0) {
                    actionDelay = 0;
                    if (cursor == 0) {
                      scriptPos = 0;
                      activeCount = 0;
                      // Script records are laid out as [length, opcode, args...], so skipping
                      // length+1 slots reaches the next record. The scan stops at the first record
                      // whose opcode is 80 and assumes the level's table has one; without it the
                      // index runs past the array.
                      while (extraTableA[currentLevel][scriptPos + 1] != 80) {
                        scriptPos += extraTableA[currentLevel][scriptPos] + 1;
                      }

                      clearAllLists();
                      minDifficulty = 0;
                      maxDifficulty = -1;
                      setFrameFromTable();
                      resetPlayer(false);
                      busy = true;
                    } else {
                      currentLevel = -1;
                      animState = -1;
                      setState(6);
                    }
                  }
                } else {
                  cursor ^= 1;
                }
              } else {
                animState = -1;
                setState(6);
                actionDelay = 0;
                currentLevel = -1;
                message = "";
                messageTimer = 0;
                drawStatusBar();
              }
            } else {
              actionDelay = 0;
              currentLevel = -1;
              message = "";
              messageTimer = 0;
              // Only column 0 with option 0 checked unlocks and moves columnOffset to 1.
              if (columnOffset == 0 && optionChecked[0]) {
                resetQuestFlags();
                columnOffset = 1;
                animState = 0;
                setState(6);
              }

              drawStatusBar();
            }
          } else {
            drawStatusBar();
          }

          countdown -= 100;
          // Starts the ending scanline fade. fadeStep counts down from 10, and at 0 the ending
          // screen at the top of this method takes over.
          if (endingActive && actionDelay == 0) {
            fadeStep = 10;
          }

          return;
        }

        actionDelay = 0;
      } else {
        busy = true;
      }
    }

    updateQueueState();
    if (!busy && idleTimer >= 0) {
      --idleTimer;
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      if (idleTimer > 0 && !inMenu && !inTransition) {
        // screen shake offsets
        int shakeX = idleTimer / 2 % 7;
        int shakeY = idleTimer / 2 % 7;
        // Magnitude is idleTimer/2 mod 7, with signs taken from bits 0 and 1: idleTimer 9 gives x
        // -4 and y 4. At 0 the offset is reset, and at -1 the block stops.
        if ((idleTimer & 1) == 1) {
          shakeX = -shakeX;
        }

        if ((idleTimer & 2) == 2) {
          shakeY = -shakeY;
        }

        mapOffsetX = shakeX;
        mapOffsetY = shakeY;
      } else {
        resetScroll();
      }

      dirtyFlags = 255;
    }

    if (!gameOver && currentLevel >= 0 && !bannerActive && (hintDelta >= 0 || actionDelay == 0 && countdown > 0)) {
      if (dialogMode) {
        graphics.setClip(0, 14, 320, 200);
      } else {
        graphics.setClip(0, 30, 320, 184);
      }
    }

    if (dialogMode && message != "" && actionDelay == 0) {
      graphics.setClip(0, 16, 320, 193 + messageBob - Animation.lineHeight - 4);
    } else {
      graphics.setClip(0, 16, 320, 198);
    }

    savedGraphics = null;
    // The camera lock is kept only while input is allowed.
    if (!allowInput) {
      Actor.cameraLocked = false;
    }

    if (!dialogMode) {
      if (!busy && !Actor.cameraLocked) {
        moveCamera();
      }

      // The map is drawn 16 px down to leave room for the top HUD strip.
      cameraX = -cameraTileX;
      cameraY = -cameraTileY + 16;
    } else {
      dirtyFlags |= 255;
      drawOffscreenIndicators(true, 0);
      bonusItem = null;
      if (!busy) {
        // boxX and boxY carry 8 fractional bits. The bounds 163840 and 101376 are 640 and 396 px,
        // and the checks keep boxX + 2*boxWidth and boxY + 2*boxHeight inside them.
        boxX += tiltX * 100;
        boxY += tiltY * 100;
        if (boxX < 0) {
          boxX = 0;
        } else if (boxX + (boxWidth << 1) >= 163840) {
          boxX = 163840 - (boxWidth << 1) - 1;
        }

        if (boxY < 0) {
          boxY = 0;
        } else if (boxY + (boxHeight << 1) >= 101376) {
          boxY = 101376 - (boxHeight << 1) - 1;
        }

        // Landing clamps altitude to 0. While airborne, jumpVelocity drops by 6 per frame, and
        // below altitude 6144 it also loses 2/5 of its value: -20 becomes -12.
        if (jumpVelocity <= 0 && altitude <= 0) {
          if (altitude < 0) {
            altitude = 0;
            jumpVelocity = 0;
          }
        } else {
          altitude += jumpVelocity * 100;
          jumpVelocity -= 6;
          if (altitude < 6144) {
            jumpVelocity -= (jumpVelocity << 1) / 5;
          }
        }

        int driftX = sin((int) (frameCounter3 & 65535L) * 10) / 2;
        int driftY = sin(64 - (int) (frameCounter3 & 65535L) * 15) / 2;
        if (tiltX != 0 || tiltY != 0) {
          driftX /= 2;
          driftY /= 2;
        }

        boxX += driftX;
        boxY += driftY;
        cameraX2 = boxX >> 8;
        // Subtraction binds tighter than the shift, so altitude is removed before the conversion
        // to pixels.
        cameraY2 = boxY - altitude >> 8;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 14, 320, 200);
      cameraX = -(cameraTileX + cameraX2);
      cameraY = -(cameraTileY + cameraY2);
      updateView();
      // From here until the restore below, all drawing goes to backBuffer. savedGraphics is
      // non-null only while graphics is swapped.
      savedGraphics = graphics;
      graphics = backBuffer;
    }

    if (!busy) {
      tickTimers();
      script: {
        if (currentLevel >= 0 && actionDelay == 0) {
          short[] scriptData = extraTableA[currentLevel];
          // In dialog mode the countdown pauses while a message is shown. Under opcode 72 an
          // expired countdown advances the script; under any other it calls startLevel.
          if (countdown > 0) {
            if (!dialogMode || message == "") {
              countdown -= 100;
            }

            if (animState2 == 72) {
              if (countdown <= 0) {
                allowInput = true;
                advanceScript();
                progressVisible = true;
              }
              break script;
            }

            if (countdown <= 0) {
              startLevel();
              break script;
            }
          }

          // argPos = scriptPos + 1 is the opcode slot, so an opcode's arguments start at argPos +
          // 1.
          switch (animState2) {
            case 1:
            case 16:
            case 32:
              centerOnFocus();
              break;
            case 3:
              if (focusTarget == null) {
                hintDelta = -1;
                break;
              }
              centerOnFocus();
              if (focusTarget.stats[0] <= focusTarget.stats[1]) {
              }
              break;
            case 4:
              if (!combatMode) {
                hintDelta = focusTarget.stats[0];
                messageLife = focusTarget.stats[1];
                messageText = getString(67);
                dirtyFlags |= 32;
                break;
              }
              // hintDelta ticks only while positive. On the frame it reaches 0 or below, the focus
              // explodes. The script then advances, unless the player's stats[0] is at or
              // below 0, which calls startLevel instead.
              if (hintDelta > 0 && (hintDelta -= 100) <= 0) {
                applyRadialPush(focusTarget.x, focusTarget.y, 100, 53333, null);
                if (focusTarget != null) {
                  focusTarget.setAction(8, null);
                }

                if (player.stats[0] <= 0) {
                  startLevel();
                  break;
                }
                hintDelta = -1;
                advanceScript();
              }
              break;
            case 33:
              bonus = findNearest(3, 30000);
              player.setAction(1, bonus);
              break;
            case 34:
              player.speed = 0;
              player.halted = true;
              player.setAction(2, null);
              break;
            case 39: {
              if (combatMode) {
                startLevel();
                break;
              }
              int argPos = scriptPos + 1;
              if (bonusLevel == scriptData[argPos + 1]) {
                advanceScript();
              }
              break;
            }
            case 40: {
              Actor found;
              if (levelCosts[columnOffset][routeResult] == 20
                  && (found = findObject(3, -1, 0)).stats[0] < found.stats[1] * 80 / 100) {
                startLevel();
              }
              break;
            }
            case 41:
              dialogActive = true;
              bonusLevel = 0;
              bonus = findNearest(3, 30000);
              player.setAction(14, bonus);
              break;
            case 42: {
              int argPos = scriptPos + 1;
              Actor found;
              if ((found = findObject(scriptData[argPos + 1], -1, scriptData[argPos + 2])) != null
                  && found.stats[0] <= found.stats[1] * scriptData[argPos + 3] / 100) {
                advanceScript();
              }
              break;
            }
            case 43:
              if (hintTimer == 0) {
                advanceScript();
              }
              break;
            case 45: {
              int argPos = scriptPos + 1;
              // Argument 1 is the cost, and the script waits here until coinCount covers it.
              if (coinCount >= scriptData[argPos + 1]) {
                coinCount -= scriptData[argPos + 1];
                dirtyFlags = 255;
                advanceScript();
              }
              break;
            }
            case 193:
              if (combatMode) {
                if (aimAngle < 0) {
                  advanceScript();
                  break;
                }
                moveCamera();
              }
              break;
            default:
              break;
          }
        }
      }

      if (dialogMode) {
        if (boosting || player.timer < healthFloor) {
          player.timer += 100;
        }

        int direction = -1;
        byte pressure = 0;
        // The first held key in this order wins. Directions are even steps from 0 to 14, and
        // pressure is the key's positive value.
        if (keyStates[7] > 0) {
          direction = 0;
          pressure = keyStates[7];
        } else if (keyStates[5] > 0) {
          direction = 8;
          pressure = keyStates[5];
        } else if (keyStates[3] > 0) {
          direction = 4;
          pressure = keyStates[3];
        } else if (keyStates[9] > 0) {
          direction = 12;
          pressure = keyStates[9];
        } else if (keyStates[4] > 0) {
          direction = 2;
          pressure = keyStates[4];
        } else if (keyStates[2] > 0) {
          direction = 6;
          pressure = keyStates[2];
        } else if (keyStates[8] > 0) {
          direction = 10;
          pressure = keyStates[8];
        } else if (keyStates[10] > 0) {
          direction = 14;
          pressure = keyStates[10];
        }

        int speed;
        // Speed is stats[7] * pressure / 5, capped at stats[7]. With 300, pressure 3
        // gives 180, and pressure 5 or more gives 300.
        if ((speed = 2 * player.stats[7] * pressure * 100 / 1000) > player.stats[7]) {
          speed = player.stats[7];
        }

        if (direction >= 0) {
          player.setDirection(direction);
          player.speed = speed;
          // directionTable holds x,y pairs, so direction d starts at index 2*d.
          player.vx += Actor.directionTable[player.props[1] << 1] * (player.speed / damageScale) / 3;
          player.vy += Actor.directionTable[(player.props[1] << 1) + 1] * (player.speed / damageScale) / 3;
        }

        // Each frame keeps 3/4 of the velocity. Integer division truncates toward zero, so small
        // values die out: 1 becomes 0.
        player.vx *= 3;
        player.vy *= 3;
        player.vx /= 4;
        player.vy /= 4;
        // The right shift by 8 drops the fraction before the left shift by 4 and the division:
        // 3072 gives 192 / 12 = 16.
        tiltX = (player.vx >> 8 << 4) / 12;
        tiltY = (player.vy >> 8 << 4) / 12;
        if (boosting && player.timer > healthCeiling) {
          boosting = false;
          // When lives is below 0, the boost ends with no further effect.
          if (lives == 0) {
            startLevel();
          } else if (lives > 0) {
            --lives;
            lifeIcon = lifeIconNext;
          }

          dirtyFlags |= 4;
        }

        if (updateInteraction()) {
        }
      } else if (!cutscenePending) {
        updatePlayer();
        player.update();
        player.collide(actorLists[0], true, false);
      }

      // On the non-busy path, everything after this runs only on frames where frameCounter2 is 7.
      if (frameCounter2 != 7) {
        return;
      }

      updateObjects();
    }

    if (endingTriggered && ++flashCounter > 3) {
      endingTriggered = false;
      flashCounter = 0;
      advanceScript();
    }

    if (!dialogMode) {
      if (endingTriggered && flashCounter % 2 != 0) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
      } else {
        if (!busy) {
          // Applies the shake offset. It is undone at the end of the frame under the same
          // conditions, and the two must stay paired.
          graphics.translate(mapOffsetX, mapOffsetY);
        }

        graphics.setClip(0, 16, 320, 198);
        Graphics screen = graphics;
        // The background repeats every 336 x 224 px and is drawn as four quadrants around the wrap
        // point. cameraTileX 400 gives offsetX 64, leftWidth 272 and rightWidth 64.
        int offsetX = cameraTileX % 336;
        int offsetY = cameraTileY % 224;
        int leftWidth = 336 - offsetX;
        int rightWidth = 336 - leftWidth;
        int topHeight = 224 - offsetY;
        int bottomHeight = 224 - topHeight;
        drawImageClipped(0, 16, leftWidth, topHeight, 0 - offsetX, 16 - offsetY);
        drawImageClipped(leftWidth + 0, 16, rightWidth, topHeight, leftWidth + 0, 16 - offsetY);
        drawImageClipped(0, topHeight + 16, leftWidth, bottomHeight, 0 - offsetX, topHeight + 16);
        drawImageClipped(leftWidth + 0, topHeight + 16, rightWidth, bottomHeight, leftWidth + 0, topHeight + 16);
        screen.setClip(0, 16, 320, 198);
        graphics.setClip(0, 16, 320, 198);
        drawEffects();
        drawOverlay2();
      }
    }

    updateBuckets(0);
    updateBuckets(1);
    if ((player.flags & 256) != 0) {
      player.applyPending();
    }

    // The marker shows for at most 30 frames, and only while entry 0 of scriptBits is not 2. Its
    // frame is 0 for 8 ticks, then 1 for 7.
    if (allowInput && !gameOver && !paused2 && animState2 == 8 && (scriptBits[0] & 3) != 2 && flashCount < 30) {
      sprites[1].drawSequenceFrame(graphics, 11, (int) (frameCounter3 % 15L) / 8, (player.centerX() >> 8) + cameraX,
        (player.centerY() >> 8) + cameraY, 0, 0, 0);
      ++flashCount;
    }

    if (!busy) {
      drawDebugBoxes();
      updateMovers();
    }

    Actor.updateAll();
    updateBuckets(2);
    if (!dialogMode) {
      if (backupTarget != null && (player.flags & 8) != 0 && !backupTarget.isDead()) {
        ++holdCounter;
        byte weapon = player.props[3];
        // props[0] equal to 4 forces weapon slot 3 for this check.
        if (player.props[0] == 4) {
          weapon = 3;
        }

        if (player.props[3] == 5) {
          backupTarget.pulse(16, holdCounter);
        } else if (weapon == 0 || counters[weapon] > 0) {
          // paused clamps holdCounter to 8 and flashes white once. Otherwise weapon 0 flashes only
          // for its first 15 frames.
          if (paused) {
            holdCounter = Math.min(8, holdCounter);
            backupTarget.flash(16777215, 6, holdCounter);
            paused = false;
          } else if (weapon != 0 || holdCounter <= 15) {
            backupTarget.flash(-1, 6, holdCounter);
          }
        }
      } else {
        holdCounter = 0;
      }

      if (bonus != null) {
        bonus.highlight();
      }
    } else if (savedGraphics != null) {
      // Puts back the screen Graphics saved above before drawing the view.
      drawOffscreenIndicators(false, 0);
      (graphics = savedGraphics).drawRegion(backgroundImage2, 0, 0, viewRange,
        viewH, 0, cameraX2 / 2, cameraY2 / 2 + 14, 20);
      graphics.drawImage(shadowImage, cameraX2 / 2, cameraY2 / 2 + 14, 20);
      drawOffscreenIndicators(true, 11189247);
      int viewLeft = cameraX2 / 2;
      int viewTop = cameraY2 / 2 + 14;
      int crossX = viewLeft;
      // crosshair
      graphics.setColor(0);
      // The four segments leave a 16-px gap at the centre. With viewRange 160 the left arm runs
      // from 40 to 72 and the right from 120 to 88.
      graphics.drawLine(crossX + viewRange / 4, viewTop + viewH / 2,
        crossX + (viewRange - 16) / 2, viewTop + viewH / 2);
      graphics.drawLine(crossX + viewRange * 3 / 4, viewTop + viewH / 2,
        crossX + (viewRange + 16) / 2, viewTop + viewH / 2);
      graphics.drawLine(crossX + viewRange / 2, viewTop + viewH / 4,
        crossX + viewRange / 2, viewTop + (viewH - 16) / 2);
      graphics.drawLine(crossX + viewRange / 2, viewTop + viewH * 3 / 4,
        crossX + viewRange / 2, viewTop + (viewH + 16) / 2);
    }

    // Forces a single HUD redraw after the fade bars close or the ending flash ends. fadePhase -1
    // keeps it from repeating.
    if (fadePhase == 3 && !fading && fadeOffset < 16 || flashCounter >= 3) {
      forceRedraw = true;
      dirtyFlags |= 49;
      fadePhase = -1;
    }

    if (!gameOver && !paused2 || forceRedraw) {
      forceRedraw = false;
      if (inMenu) {
        if (actorCount < 0) {
          actorCount = 0;
        }

        drawGradientBar(graphics, 0, 57, 320, 43, 16677636, 15733640, false);
        graphics.setColor(8130686);
        graphics.drawLine(0, 57, 320, 57);
        graphics.drawLine(0, 100, 320, 100);
        hud.drawText(graphics, 53, 160, 79, 3);
        int frame;
        // With 10 frames in animation 11 and actorCount 6, the index is (6*10*2)/30 - 2 = 2. A
        // negative result draws nothing, and the index is capped at the last frame.
        if ((frame = (actorCount * sprites[18].getFrameCount(11) << 1) / 30 - 2) >= 0) {
          int min = Math.min(frame, sprites[18].getFrameCount(11) - 1);
          sprites[18].drawSequenceFrame(graphics, 11, min, 80, 80, 0, 0, 0);
        }

        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 28);
        graphics.fillRect(0, 214, 320, 26);
      } else if (inTransition) {
        drawGradientBar(graphics, 0, 57, 320, 43, 16677636, 15733640, false);
        graphics.setColor(8130686);
        graphics.drawLine(0, 57, 320, 57);
        graphics.drawLine(0, 100, 320, 100);
        int frame = ((int) frameCounter3 >> 2) * 3 % sprites[23].getFrameCount(4);
        sprites[23].drawSequenceFrame(graphics, 4, frame, 45, 71, 0, 0, 0);
        sprites[23].drawSequenceFrame(graphics, 4, frame, 275, 71, 0, 0, 0);
        graphics.setColor(16316664);
        graphics.drawLine(20, 74, 300, 74);
        graphics.setColor(0);
        graphics.drawRect(20, 73, 280, 2);
        hud.drawText(graphics, 54, 160, 86, 3);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 28);
        graphics.fillRect(0, 214, 320, 26);
      } else {
        graphics.setClip(0, 0, 320, 240);
        ++labelTimer;
        if (labelCount > 0) {
          if (labelTimer > 30) {
            removeMessage();
            labelTimer = 0;
          } else if (labelStates[0] == 1) {
            dirtyFlags |= 1;
          }
        }

        if ((dirtyFlags & 258) != 0 && combatMode) {
          dirtyFlags = 255;
        }

        if (!dialogMode) {
          boolean blink = bonusLevel > 0 && comboDecay < 0 && frameCounter3 % 2L == 0L;
          if (((dirtyFlags & 16) == 16 || blink) && actionDelay >= 0) {
            drawPalette(true);
            drawStrip(6, 7, bonusLevel, blink);
          }

          if ((dirtyFlags & 1) == 1) {
            if (actionDelay == 0) {
              if (labelCount > 0) {
                if (labelStates[0] == 0) {
                  graphics.setClip(56, 0, 264, 16);
                  drawPalette(true);
                  hud.setPalette(1);
                  if (hasTitle) {
                    graphics.setClip(56, 1, 264, 48);
                    hud.drawBoxedText(graphics, labels[0], 56, 1, 20, 264, false);
                  } else {
                    graphics.setClip(56, 0, 264, 16);
                    hud.drawBoxedText(graphics, labels[0], 188, 1, 17, 264, false);
                  }
                } else {
                  graphics.setClip(0, 0, 320, 240);
                  hud.setPalette(1);
                  hud.drawString(graphics, labels[0], 160, 60, 17);
                }
              }

              if (labelCount <= 0 || labelStates[0] == 1) {
                graphics.setClip(56, 0, 264, 16);
                drawPalette(true);
                hud.setPalette(0);
                hud.drawString(graphics, makeSuffix(coinCount), 318, 1, 24);
              }
            }

            if (inMenu || inTransition || bannerActive && actionDelay < 0) {
              graphics.setClip(56, 0, 264, 16);
              drawPalette(true);
              hud.drawString(graphics, makeSuffix(coinCount), 318, 1, 24);
            }
          }

          if (!fading) {
            if (hintText2.compareTo("") != 0 && hintTimer > 0) {
              boolean showing = true;
              // At each 1500 ms boundary advanceHint is asked for the next page, and a true result
              // ends the hint. A false result at exactly 0 adds 1500 ms so the last page stays.
              // hintTimer must be a multiple of 100 to land on these boundaries.
              if ((hintTimer -= 100) % 1500 == 0 && (showing = !advanceHint()) && hintTimer == 0) {
                hintTimer += 1500;
              }

              if (showing) {
                graphics.setClip(0, 16, 320, 198);
                graphics.setColor(0);
                graphics.fillRect(-1, 32, 322, 21);
                graphics.setColor(16691489);
                graphics.drawLine(-1, 33, 321, 33);
                graphics.drawLine(-1, 51, 321, 51);
                graphics.drawLine(-1, 33, -1, 51);
                graphics.drawLine(321, 33, 321, 51);
                hud.drawScrolledText(graphics, hintText2, 2, 42, 6, 316, messageTimer, messageTimer + 1, false);
              } else {
                hintText2 = "";
                hintTimer = 0;
                messageTimer = 0;
              }
            } else {
              hintText2 = "";
              hintTimer = 0;
              messageTimer = message.compareTo("") == 0 ? 0 : messageTimer;
            }
          }
        }

        if (bannerActive) {
          if ((dirtyFlags & 255) == 255) {
            graphics.setClip(0, 214, 320, 26);
            drawPalette(false);
          } else if ((dirtyFlags & 4) == 4) {
            graphics.setClip(117, 214, 203, 26);
            drawPalette(false);
            drawLabel(305, 231, playerRank + 1, 9, 4);
          }
        } else {
          if ((dirtyFlags & 255) == 255) {
            graphics.setClip(0, 214, 320, 26);
            drawPalette(false);
          } else if ((dirtyFlags & 4) != 0) {
            graphics.setClip(225, 214, 95, 26);
            drawPalette(false);
          }

          if ((dirtyFlags & 4) != 0) {
            if (dialogMode) {
              graphics.setClip(0, 214, 320, 26);
              sprites[1].drawSequenceFrame(graphics, 3, 0, 235, 234, 0, 0, 0);
              drawLabel(305, 231, lifeIcon, 8, lives);
            } else {
              graphics.setClip(225, 214, 95, 26);
              if (player.props[0] != 4 || counters[3] != 0) {
                byte weapon;
                if (player.props[0] == 4) {
                  weapon = 3;
                } else {
                  weapon = player.props[3];
                }

                drawSlot(255, 236, 305, 236, weapon);
              }
            }
          }
        }

        if ((dirtyFlags & 258) != 0 && !combatMode) {
          int absSpeed = Math.abs(player.speed);
          short maxSpeed = Actor.typeTable[Actor.currentType][6];
          graphics.setClip(60, 217, 76, 20);
          sprites[1].drawFrame(graphics, 5, 60, 217, 0, 0, 0);
          // The filled width reaches 52 px at maxSpeed, so half speed gives 26. maxSpeed must be
          // nonzero.
          graphics.setClip(84, 217, absSpeed * 52 / maxSpeed, 20);
          sprites[1].drawFrame(graphics, 6, 60, 217, 0, 0, 0);
          int gauge;
          if (Math.abs(player.speed) > Math.abs(maxSpeed)) {
            gauge = maxSpeed / 27;
          } else {
            gauge = player.speed / 27;
          }

          // The shown value is quadratic: speed 2700 gives gauge 100 and displays 100, while 1350
          // gives 50 and displays 25.
          int shownSpeed = gauge * gauge / damageScale;
          graphics.setClip(64, 214, 56, 26);
          hud.drawNumber(graphics, 76, 230, shownSpeed);
        }

        if (!dialogMode && (!busy || !alertOn)) {
          drawOverlay();
        }

        if (!bannerActive && currentLevel >= 0 && progressVisible && (hintDelta >= 0 || actionDelay == 0 && countdown > 0) && (!dialogMode || message == "")) {
          int shiftY = 0;
          if (dialogMode) {
            shiftY = 16;
          }

          graphics.setClip(0, 16 - shiftY, 320, 14);
          graphics.setColor(0);
          graphics.fillRect(0, 16 - shiftY, 320, 14);
          if (messageText != null) {
            hud.drawString(graphics, messageText, 62, 23 - shiftY, 6);
          }

          graphics.setColor(16777215);
          graphics.fillRect(4, 18 - shiftY, 56, 10);
          graphics.setColor(16711680);
          int barWidth;
          if (hintDelta < 0) {
            // With hintDelta negative the bar follows countdown instead. messageLife must be
            // nonzero.
            barWidth = 54 * countdown / messageLife;
          } else if (hintDelta * 5 < messageLife && frameCounter3 % (30 * hintDelta / messageLife + 1) == 0L) {
            barWidth = 0;
          } else {
            barWidth = 54 * hintDelta / messageLife;
          }

          graphics.fillRect(5, 19 - shiftY, barWidth, 8);
          // The same 20% threshold adds a red screen border and sets flag 512.
          if (hintDelta >= 0 && hintDelta * 5 < messageLife || hintDelta == 0) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, 319, 239);
            dirtyFlags |= 512;
          }
        }

        graphics.setClip(0, 0, 320, 240);
        if (!busy) {
          drawHighlights();
        }

        if (bonus != null && (player.flags & 512) != 0 && !allowInput) {
          drawHealthBar(bonus);
        }

        if (!combatMode && (player.flags & 4) != 0) {
          drawHealthBar(player);
        }

        if (drawHud && !gameOver && actionDelay == 0 && message == "" && !inMenu && !inTransition && !busy) {
          graphics.setClip(0, 0, 320, 240);
          sprites[1].drawFrame(graphics, 0, 25, 235, 0, 0, 0);
        }

        // Bit 256 is deferred: it becomes bit 2 for the next frame, and the other bits are kept.
        // Otherwise bits 0 to 9 are cleared, and higher bits such as those in 983040 survive.
        if ((dirtyFlags & 256) != 0) {
          dirtyFlags = dirtyFlags & ~256 | 2;
        } else {
          dirtyFlags &= ~1023;
        }

        // In combat, stats[0] under 20 sets bit 256 on even frames, and the combat check then
        // turns it into a full redraw.
        if (combatMode && player.stats[0] < 20 && (frameCounter3 & 1L) == 0L) {
          dirtyFlags |= 256;
        }

        if ((bonus == null || (player.flags & 512) == 0 || allowInput)
                && (combatMode || (player.flags & 4) == 0) && healthBarY < 16) {
          healthBarY = 240;
          dirtyFlags |= 49;
        }

        graphics.setClip(0, 16, 320, 198);
      }
    } else {
      drawStatusBar();
    }

    if (!dialogMode && !gameOver && frameCounter2 == 7) {
      regenerateCurves();
      if (isTickDue()) {
        updateSlots(true);
      }

      if (isTickDue()) {
        updateRecords(true);
      }

      if (currentLevel < 0) {
        // clockMs advances only outside a level, so the purchase stamp above counts only that
        // time.
        clockMs += 100L;
      }

      lastTick += 100L;
      if (fadeStep > 0) {
        --fadeStep;
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        int lineGap;
        if (endingActive && actionDelay == 0) {
          // The ending fade uses gaps of fadeStep+1, which grow denser toward solid black as
          // fadeStep falls. The normal fade uses 10 - fadeStep, so it starts solid and thins out.
          lineGap = fadeStep + 1;
          graphics.fillRect(0, 0, 320, 28);
          graphics.fillRect(0, 214, 320, 26);
        } else {
          lineGap = 10 - fadeStep;
        }

        for (int lineY = 0; lineY < 240; lineY += lineGap) {
          graphics.drawLine(0, lineY, 320, lineY);
        }

        dirtyFlags = 255;
      }
    }

    if (!dialogMode && !busy) {
      graphics.translate(-mapOffsetX, -mapOffsetY);
    }

    // Key 14 opens state 9 only during plain play, and the return skips the fade handling for this
    // frame.
    if (!busy && keyStates[14] < 0 && drawHud && !gameOver && actionDelay == 0 && message == "" && !inMenu && !inTransition) {
      setState(9);
      busy = true;
      return;
    }

    if (fading) {
      if (fadePhase == 3) {
        busy = false;
        fading = false;
        dirtyFlags = 255;
        fadeFlag = false;
        if (showMessage) {
          showMessage = false;
        }
      } else {
        // Each fade phase lasts 1500 ms. Phase 1 fills white. Phase 2 shows the level text when
        // fadeFlag is set; otherwise it shrinks the white bars by 8 px per frame from 120, closing
        // them in 15 frames. Phase 3 ends the fade.
        if ((fadeTimer -= 100) <= 0) {
          ++fadePhase;
          fadeTimer = 1500;
          if (fadePhase == 2) {
            fadeTimer = fadeTimer;
          }

          if (fadeFlag) {
            dirtyFlags |= 255;
          }
        }

        switch (fadePhase) {
        case 1:
          fadeOffset = 120;
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 320, 240);
          break;
        case 2:
          if (fadeFlag) {
            graphics.setClip(0, 0, 320, 240);
            drawTimeBar(30, 100);
            if (showMessage) {
              int textId = 245 + columnOffset;
              hud.drawString(graphics, "\\0" + getString(textId), 160, 65, 3);
            } else {
              hud.drawString(
                graphics,
                "\\0" + getString(226) + " "
                  + levelCosts[columnOffset][routeResult] + ": "
                  + "\\0\\n\\n"
                  + getString((columnOffset == 0 ? 532 : 496)
                    + routeResult),
                160,
                65,
                3);
            }

            hud.setPalette(0);
            break;
          }

          if (fadeOffset <= 16 || fadeOffset >= 214) {
            dirtyFlags = 255;
          }

          if ((fadeOffset -= 8) <= 0) {
            fadeOffset = 0;
          }

          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 320, fadeOffset);
          graphics.fillRect(0, 240 - fadeOffset, 320, fadeOffset);
          break;
        default:
          break;
        }
      }

      busy = true;
    }
  }

  /**
   * Ends the current mission without its rewards, like the tail of runEventScript. A countdown of
   * 2000 rearms the result screen.
   */
  private static void finishEvent() {
    currentLevel = -1;
    hintText = "";
    alertOn = true;
    countdown = 2000;
    resetState();
  }
}
