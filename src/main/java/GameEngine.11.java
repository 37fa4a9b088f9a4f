import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

    public final class GameEngine extends Canvas implements Runnable {
        private static short[] rowLimits;
        private static short[] basePrices;
        private static byte[] levelFactors;
        private static short[] altStats;
        static int frameCounter2;
        static Graphics graphics = null;
        private static byte[] keyStates;
        private static long frameTime;
        private static long clockMs = 0L;
        static byte[][] byteTables;
        static Animation[] sprites;
        static int animTick;
        static boolean paused;
        public static boolean busy;
        public static boolean paused2;
        static Actor player;
        static byte columnOffset;
        static byte animIndex;
        static byte dirIndex;
        static short health;

        static int headerOffset;
        static Actor backupTarget;
        static Actor bonus;
        static Actor arrowPos;
        static int actionMode;
        static int focusRow;
        static int bonusLevel;
        static int coinCount;
        private static byte difficulty;
        private static AnimationPlayer iconSprite;
        static Animation hud;
        public static int dirtyFlags;

        // UI state machine
        private static int modeType;
        private static int itemCursor;
        private static int side;
        private static int choice;
        private static int delay;
        private static int itemCount2;
        private static int selectedIndex;
        private static String message3;
        private static long messageStart;

        static short[] animTable;
        private static short[][] columnPositions;
        private static short[] currentValues;
        private static short[] upgradeValues;
        private static boolean transitioning;
        static final short[] baseStats;
        private static short[][] curveTable;
        private static short[] cooldowns2;
        private static int levelOffset;
        private static int costSlot;
        private static int pendingOffset;
        private static int bonusOffset;
        private static int extraOffset;
        private static int recordSize;
        private static boolean confirmed;
        private static short[] extraStats;
        static int lockedCount;
        static byte[] mapData;

        

        // Runs one frame of the menu for actionMode: reads keys, updates the state, redraws the dirty parts.
        private static void updateMenu2() {
            // Each actionMode owns eight consecutive shorts of animTable.
            int baseOffset = actionMode << 3;
            int count = animTable[baseOffset + 1];

            // -1 is the entry state. It loads the tables for actionMode and picks the first state:
            // 6 for modes 0 and 1, and 5 for the slot lists of modes 2 and 3.
            if (delay == -1) {
                transitioning = false;
                delay = 6;

                switch (actionMode) {
                    case 0:
                        int wallValue = mapData[pixelToCellIndex(player.x, player.y)];
                        // The columnOffset term is added and then subtracted, so the row picked is
                        // bits 5 to 7 of the tile byte, giving 0 to 7. curveTable needs at least
                        // eight rows. Example: tile byte 0x65 gives row 3.
                        int wallThickness = ((wallValue >> 5) & 7)+  columnOffset * 7;
                        currentValues = curveTable[wallThickness- (columnOffset * 7)];
                        upgradeValues = cooldowns2;
                        break;
                    case 1:
                        currentValues = altStats;
                        upgradeValues = cooldowns2;
                        break;
                    case 2:
                        int remainingItems = 0;
                        for (int i = 0; i < 7; i++) {
                            // Counts occupied slots, meaning those whose field 5 is not negative.
                            if (baseStats[i * 10 + 5] >= 0) {
                                remainingItems++;
                            }
                        }

                        delay = 5;
                        updateSlots(false);
                        itemCount2 = remainingItems;
                        break;
                    case 3:
                        remainingItems = 0;
                        for (int i = 0; i < 7; i++) {
                            // Counts occupied records, meaning those whose field 0 is not
                            // negative.
                            if (extraStats[i * recordSize] >= 0) {
                                remainingItems++;
                            }
                        }

                        if (hasAffordable()) {
                            itemCount2 = remainingItems + 1;
                        } else {
                            itemCount2 = remainingItems;
                        }

                        delay = 5;
                        updateRecords(false);
                        break;
                }

                // With nothing to list in modes 2 and 3, the menu closes here. delay is no longer
                // -1 at this point, so the next frame takes the transitioning branch.
                if (itemCount2 == 0 && actionMode >= 2) {
                    dirtyFlags = 255;
                    drawTimeBar(172, 188);
                    hud.drawText(graphics, 85, 160, 180, 3);
                    transitioning = true;
                    return;
                } else {
                    itemCursor = 0;
                    side = 0;
                    choice = 1;
                    modeType = animTable[baseOffset];
                    message3 = "";
                    messageStart = frameTime;
                    selectedIndex = focusRow;
                    // This sets all four redraw bits: 0x10000 title bar, 0x20000 info box, 0x40000
                    // table and 0x80000 coin line. Together they force a full repaint.
                    dirtyFlags = 983040;
                }
            } else if (transitioning) {
                // This branch runs the frame after an empty mode 2 or 3 list, or a back press at
                // the top level, has drawn the time bar. It saves the record and leaves the state.
                loadOrSaveRecord(true);
                setState(7);
                stopTrack();
                return;
            }

            // States 0 to 5 work on the slot list. In buying mode its length is the number of
            // free, unlocked slots. Otherwise it is the count taken on entry, which in mode 3 can
            // include the extra row.
            if (delay <= 5) {
                if (confirmed) {
                    int visible = 0;
                    for (int i = 0; i < 7; i++) {
                        if (extraStats[i * recordSize] <= 0 && rowLimits[i * 3 + 2] <= difficulty) {
                            visible++;
                        }
                    }
                    count = visible;
                } else {
                    count = itemCount2;
                }
            }

            // This compares references, not contents. The message counts as cleared only while
            // message3 holds the same "" literal that this method assigns.
            if (message3 != "") {
                drawMessage();
                // A message blocks all other input. It stays until key 6 is pressed or 2500 ms
                // have passed.
                if (keyStates[6] < 0 || frameTime - messageStart >= 2500) {
                    message3 = "";
                    dirtyFlags |= 0xf0000;
                }
                return;
            } else if (delay == 7) {
                if (keyStates[5] < 0) {
                    side = 0;
                } else if (keyStates[7] < 0) {
                    side = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (modeType == 2) {
                        delay = 9;
                        itemCursor = 0;
                    } else {
                        delay++;
                        choice = 0;
                        dirtyFlags |= 0x20000;
                    }
                }
            } else if (delay == 2) {
                int recordBase = selectedIndex * recordSize;
                if (keyStates[5] < 0) {
                    // The level can't go below the one already owned or above 4.
                    choice = Math.max(choice - 1, extraStats[recordBase + levelOffset]);
                } else if (keyStates[7] < 0) {
                    choice = Math.min(choice + 1, 4);
                    int spare = 0;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    int totalCost = sumPrices(recordBase);
                    // Confirming the level already owned just reopens the menu, with no charge.
                    if (extraStats[recordBase + levelOffset] == choice) {
                        delay = -1;
                    } else if (totalCost > coinCount) {
                        showMessage(164);
                    } else {
                        delay = 3;
                    }
                }
            } else if (delay < 5) {
                int recordBase = selectedIndex * recordSize;
                if (keyStates[5] < 0) {
                    side = 0;
                } else if (keyStates[7] < 0) {
                    side = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (delay == 4) {
                        if (side == 0 && confirmed) {
                            // This marks the slot as taken with a non-negative stamp: whole
                            // seconds of clockMs, kept to 0..255. Example: 300500 ms gives 300 &
                            // 255 = 44.
                            extraStats[recordBase] = (short)(clockMs / 1000L & 255L);
                            // The charge is the owned level times the unit price in rowLimits
                            // field 1. This is the same amount checked before entering state 4.
                            addCoins(-(extraStats[recordBase + levelOffset] * rowLimits[selectedIndex * 3 + 1]));
                            confirmed = false;
                            itemCursor = 0;
                        }

                        delay = -1;
                    } else if (delay == 0) {
                        if (side == 0) {
                            if (extraStats[recordBase + levelOffset] == 4) {
                                showMessage(165);
                            } else {
                                // choice is raised one level for the cost check. It is then set
                                // back to the owned level, so state 2 starts from there.
                                choice = extraStats[recordBase + levelOffset] + 1;
                                int totalCost;
                                if ((totalCost = sumPrices(recordBase)) > coinCount) {
                                    showMessage(164);
                                } else {
                                    choice = extraStats[recordBase + levelOffset];
                                    delay = 2;
                                }
                            }
                        } else {
                            delay = 1;
                        }
                    } else if (delay == 1) {
                        if (side == 0) {
                            // Releasing a slot: -1 marks it free, its pending value is paid back,
                            // and three of its fields are zeroed so the slot starts empty when
                            // bought again.
                            extraStats[recordBase] = -1;
                            addCoins(extraStats[recordBase + pendingOffset]);
                            extraStats[recordBase + pendingOffset] = 0;
                            extraStats[recordBase + extraOffset] = 0;
                            extraStats[recordBase + bonusOffset] = 0;
                        }

                        delay = -1;
                    } else if (delay == 3) {
                        if (side == 0) {
                            int totalCost = sumPrices(recordBase);
                            extraStats[recordBase + levelOffset] = (short)choice;
                            addCoins(-totalCost);
                        }

                        delay = -1;
                    }

                    dirtyFlags |= 0xf0000;
                }
            } else if (delay <= 6) {
                if (keyStates[9] < 0) {
                    // Clearing messageStart ends the 2500 ms intro hint at once, so the hint for
                    // the newly highlighted row shows instead.
                    messageStart = 0;
                    itemCursor = ++itemCursor % count;
                    dirtyFlags |= 0xf0000;
                } else if (keyStates[3] < 0) {
                    messageStart = 0;
                    // Moving up wraps by adding count - 1. Example: with count 5, cursor 0 becomes
                    // 4. count must be above zero whenever a move key is read.
                    itemCursor = (itemCursor += count - 1) % count;
                    dirtyFlags |= 0xf0000;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (modeType == 3) {
                        int recordBase = selectedIndex * recordSize;
                        // selectedIndex is -1 when the extra row after the slots is highlighted.
                        // Choosing that row switches to the buying list of free slots.
                        if (selectedIndex == -1) {
                            itemCursor = 0;
                            confirmed = true;
                        } else if (confirmed) {
                            if (coinCount >= extraStats[recordBase + levelOffset] * rowLimits[selectedIndex * 3 + 1]) {
                                delay = 4;
                            }
                        } else {
                            delay = 0;
                            if (extraStats[recordBase + levelOffset] == 4) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                        }
                    } else if (modeType != 0 && modeType < 2) {
                        if (modeType == 1) {
                            side = 1;
                            // The price is unit value times quantity times 100, for example 3 * 2
                            // * 100 = 600. This matches the figure shown in state 11.
                            int price = currentValues[itemCursor << 1] * choice * 100;
                            if (itemCursor == 0 && health == 100) {
                                showMessage(162);
                            } else if (itemCursor == 1 && bonusLevel == 0) {
                                showMessage(161);
                            } else if (price > coinCount) {
                                showMessage(159);
                            } else if (itemCursor == 5 && lockedCount >= 1) {
                                showMessage(166);
                            } else {
                                delay = 11;
                            }
                        }
                    } else {
                        side = 1;
                        ++delay;
                        // Going from 5 to 6 enters the detail view with the cursor reset. From 6,
                        // row 4 of mode 2 goes to the confirm in state 10. Other rows of modes 2
                        // and 3 go to value editing in state 9, and mode 0 goes to the side toggle
                        // in 7.
                        if (modeType == 2 && delay == 7 && itemCursor == 4) {
                            delay = 10;
                        } else if (modeType >= 2 && delay == 7) {
                            delay = 9;
                            side = 0;
                        } else if ((modeType == 2 || modeType == 3) && delay == 6) {
                            itemCursor = 0;
                        }
                    }

                    dirtyFlags |= 0xf0000;
                }
            } else if (delay == 11) {
                if (keyStates[5] < 0) {
                    side = 0;
                } else if (keyStates[7] < 0) {
                    side = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (side == 0) {
                        applyChoice();
                    }

                    delay = 6;
                    dirtyFlags |= 0xf0000;
                    return;
                }
            } else if (delay == 8) {
                if (keyStates[5] < 0) {
                    --choice;
                    dirtyFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    short stock = side == 0 ? upgradeValues[(itemCursor << 1) + 1] : currentValues[(itemCursor << 1) + 1];
                    int previous = choice;
                    ++choice;
                    // Counts are stored as shorts, so the receiving side's count plus choice is
                    // capped at 32767. Example: a stock of 32760 allows at most 7. The message
                    // only appears if the cap was already reached before this press.
                    if (stock + choice > 32767) {
                        choice = 32767 - stock;
                        if (stock + previous == 32767) {
                            showMessage(side == 0 ? 167 : 170);
                        }
                    }

                    // On side 0 the quantity is also limited to what coinCount covers at the unit
                    // value.
                    if (side == 0 && coinCount < currentValues[itemCursor << 1] * choice) {
                        choice = previous;
                    }

                    dirtyFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Mode 1 asks for a price confirmation in state 11, with side 0 preselected.
                    if (actionMode == 1) {
                        side = 0;
                        delay = 11;
                    } else {
                        applyChoice();
                    }

                    dirtyFlags |= 0xf0000;
                    return;
                }

                // choice ends up between 0 and the count on the giving side: currentValues for
                // side 0, upgradeValues for side 1.
                choice = Math.max(0, choice);
                short maxChoice;
                if (side == 0) {
                    maxChoice = currentValues[(itemCursor << 1) + 1];
                } else {
                    maxChoice = upgradeValues[(itemCursor << 1) + 1];
                }

                choice = Math.min(choice, maxChoice);
            } else if (delay == 9) {
                if (keyStates[5] < 0) {
                    // The step is the odd basePrices entry for the row, which is also the lower
                    // bound applied below.
                    choice -= basePrices[(itemCursor << 1) + 1];
                    dirtyFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    choice += basePrices[(itemCursor << 1) + 1];
                    dirtyFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    applyChoice();
                    dirtyFlags |= 0xf0000;
                    return;
                }

                if (itemCursor == 0) {
                    short id = baseStats[selectedIndex * 10 + 1];
                    int maxHealth;
                    // The upper bound scales basePrices[0] by this level's factor relative to
                    // level 1. It is then rounded down to a multiple of basePrices[1]. Example:
                    // 100 * 3 / 2 = 150 with step 20 gives 140. Integer division makes the order
                    // of operations matter. baseStats field 1 must be at least 1.
                    choice = Math.min(maxHealth = basePrices[0] * levelFactors[id - 1] / levelFactors[0] / basePrices[1] * basePrices[1], choice);
                    // min is applied before max, so if the lower bound is above the upper one, the
                    // lower bound wins.
                    choice = Math.max(basePrices[(itemCursor << 1) + 1], choice);
                } else {
                    choice = Math.min(basePrices[itemCursor << 1], choice);
                    choice = Math.max(basePrices[(itemCursor << 1) + 1], choice);
                }
            } else if (delay == 10) {
                int recordBase = selectedIndex * 10;
                if (keyStates[5] < 0) {
                    side = 0;
                    dirtyFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    side = 1;
                    dirtyFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (side == 0) {
                        // The score is taken from the slot before generateSlot refills it.
                        addCoins(calcValue(recordBase));
                        generateSlot(recordBase);
                        delay = -1;
                    } else {
                        delay = 6;
                        itemCursor = 0;
                    }

                    dirtyFlags |= 0xf0000;
                }
            }

            // In mode 0, side 1 can't be chosen when there is no upgrade stock. This matches the
            // toggle, which is drawn with its second option off in that case.
            if (delay >= 7 && modeType == 0 && upgradeValues[(itemCursor << 1) + 1] == 0 && side == 1) {
                side = 0;
            }

            hud.setPalette(0);
            // These dialog states repaint their info box every frame, even when no redraw bit is
            // set.
            if (dirtyFlags == 0 && (delay == 4 || delay == 1 || delay == 3 || delay == 11 || delay == 10 || delay == 2 || delay == 8)) {
                dirtyFlags |= 0x20000;
            }

            graphics.setClip(0, 0, 320, 240);
            // The background is only cleared when all four redraw bits are set.
            if ((dirtyFlags & 0xf0000) == 983040) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(15725567);
                graphics.fillRect(0, 214, 320, 26);
            }

            if ((dirtyFlags & 0x20000) != 0) {
                graphics.setColor(16777215);
                graphics.fillRect(4, 14, 272, 37);
                graphics.setColor(14605278);
                graphics.drawRect(4, 14, 272, 37);
            }

            if ((dirtyFlags & 0x80000) != 0) {
                hud.setPalette(1);
                hud.drawText(graphics, 99, 0, 218, 20);
                hud.drawString(graphics, makeSuffix(coinCount), 150, 218, 24);
            }

            int layout = actionMode;
            // Layout + 2 is used when exactly one of "not buying" and "in the slot list" holds.
            // That means the detail view of an occupied entry, or the buying list.
            if (modeType > 1 && ((!confirmed ? 1 : 0) ^ (delay <= 5 ? 1 : 0)) != 0) {
                layout += 2;
            }

            if ((dirtyFlags & 0x10000) != 0) {
                graphics.setColor(187);
                graphics.fillRect(5, 2, 271, 11);
                graphics.setColor(14605278);
                graphics.drawRect(4, 1, 272, 12);
                if (layout <= 3 || layout == 5) {
                    hud.drawText(graphics, 167 + actionMode, 140, 7, 3);
                }
            }

            // animTable holds eight shorts per actionMode:
            int rowBase = actionMode << 3;
            short rowCount = animTable[rowBase + 1];
            short shownRows;
            if (delay <= 5) {
                shownRows = 7;
            } else {
                shownRows = rowCount;
            }

            // Rows are 15 px tall below a header line at y 68. Seven rows end at 68 + 105 = 173.
            int tableBottom = 68 + shownRows * 15;
            if ((dirtyFlags & 0x40000) != 0) {
                graphics.setColor(14605278);
                graphics.drawLine(columnPositions[layout][0], 68, columnPositions[layout][columnPositions[layout].length - 1], 68);
                graphics.setColor(7829367);
                graphics.drawRect(columnPositions[layout][0], 53, columnPositions[layout][columnPositions[layout].length - 1] - columnPositions[layout][0], tableBottom - 53);
                if (animTable[rowBase + 6] >= 0) {
                    if (animTable[rowBase + 6] == 1) {
                        graphics.setColor(15725567);
                        graphics.fillRect(284, 11, 25, 32);
                        graphics.setColor(3242445);
                        graphics.drawRect(283, 10, 26, 33);
                        sprites[animTable[rowBase + 6]].drawSequenceFrame(graphics, animTable[rowBase + 7], 0, 296, 32, 0, 0, 0);
                    } else {
                        sprites[animTable[rowBase + 6]].drawFrame(graphics, 0, 283, 51, 0, 0, 0);
                    }
                }
            }

            if (delay <= 5) {
                if ((dirtyFlags & 0x20000) != 0) {
                    graphics.setClip(4, 14, 272, 37);
                    hud.setPalette(1);
                    if (delay == 4) {
                        hud.drawBoxed(graphics, 213, 6, 17, 20, 268, false);
                        drawSideSelector();
                    } else if (delay == 1) {
                        short refund = extraStats[selectedIndex * recordSize + pendingOffset];
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(215)).append(makeSuffix(refund)).append("?").toString(), 140, 17, 17, 268, false);
                        drawSideSelector();
                    } else if (delay == 3) {
                        int totalCost = sumPrices(selectedIndex * recordSize);
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(216)).append(makeSuffix(totalCost)).append("?").toString(), 140, 17, 17, 268, false);
                        drawSideSelector();
                    } else if (delay == 2) {
                        drawIconStrip(124, 43, choice, false, 4);
                        hud.drawText(graphics, 8, 104, 44, 10);
                        hud.drawText(graphics, 10, 176, 44, 6);
                        int totalCost = sumPrices(selectedIndex * recordSize);
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(98)).append(" ").append(makeSuffix(totalCost)).toString(), 140, 17, 17, 268, false);
                    } else if (confirmed) {
                        hud.drawBoxed(graphics, 210, 6, 17, 20, 268, false);
                    } else {
                        hud.drawBoxed(graphics, animTable[rowBase + 2], 6, 17, 20, 268, false);
                    }

                    hud.setPalette(0);
                }

                graphics.setClip(0, 0, 320, 240);
                if (delay == 0) {
                    drawToggle(211, 212, side, delay == 0, true, true);
                }

                if ((dirtyFlags & 0x40000) != 0) {
                    // Each columnPositions row alternates an x boundary with a label sprite and
                    // ends on a boundary. A length of 2n + 1 therefore gives n columns. Example:
                    // length 7 gives 3 columns, with boundaries at indices 0, 2, 4 and 6.
                    int nameStart = (columnPositions[layout].length - 1) / 2;
                    int spare = 0;
                    int stride = 10;
                    short[] table = baseStats;
                    int field = 5;
                    if (actionMode == 3) {
                        stride = recordSize;
                        table = extraStats;
                        field = 0;
                    }

                    int row = 0;

                    for (int slot = 0; slot < 7; ++slot) {
                        // The XOR picks which test applies. Outside buying mode the list shows
                        // occupied slots, whose key field is not negative. In buying mode it shows
                        // free slots whose unlock level in rowLimits field 2 is at most
                        // difficulty.
                        if (!(table[slot * stride + field] < 0 ^ confirmed) && (rowLimits[slot * 3 + 2] <= difficulty || !confirmed)) {
                            if (row != itemCursor) {
                                hud.setPalette(1);
                            } else {
                                graphics.setColor(4295133);
                                graphics.fillRect(columnPositions[layout][0] + 1, 53 + (row + 1) * 15, columnPositions[layout][nameStart << 1] - columnPositions[layout][0] - 1, 15);
                                // Key handling depends on this drawing pass. The highlighted row
                                // writes its slot into selectedIndex, and the next frame's input
                                // acts on the slot drawn under the cursor. Skipping this pass
                                // would leave selectedIndex stale.
                                selectedIndex = slot;
                                hud.setPalette(3);
                            }

                            if (actionMode == 3) {
                                int nameX = (columnPositions[layout][0] + columnPositions[layout][2]) / 2;
                                hud.drawText(graphics, slot + 217, nameX, 60 + (row + 1) * 15, 3);
                                int levelX = (columnPositions[layout][2] + columnPositions[layout][4]) / 2;
                                drawIconStrip(levelX - 16, 58 + (row + 1) * 15 + 2, extraStats[slot * recordSize + levelOffset], false, 4);

                                int priceX = (columnPositions[layout][4] + columnPositions[layout][6]) / 2;
                                int price;
                                if (confirmed) {
                                    // In the buying list the price shown is for one level above
                                    // the owned level.
                                    price = rowLimits[slot * 3 + 1] * (extraStats[slot * recordSize + levelOffset] + 1);
                                } else if (extraStats[slot * recordSize + costSlot] % 20 != 0) {
                                    // When the costSlot field is not a multiple of 20, the
                                    // bonusOffset value is shown instead of the pending value.
                                    price = extraStats[slot * recordSize + bonusOffset];
                                } else {
                                    price = extraStats[slot * recordSize + pendingOffset];
                                }

                                hud.drawString(graphics, makeSuffix(price), priceX, 60 + (row + 1) * 15, 3);
                            } else {
                                int statBase = slot * 10;
                                int nameX = (columnPositions[layout][0] + columnPositions[layout][2]) / 2;
                                hud.drawText(graphics, slot + 180, nameX, 60 + (row + 1) * 15, 3);
                                int valueX = (columnPositions[layout][2] + columnPositions[layout][4]) / 2;
                                int value = baseStats[statBase + 6] - baseStats[statBase + 7];
                                hud.drawString(graphics, makeSuffix(value), valueX, 60 + (row + 1) * 15, 3);
                                int levelX = columnPositions[layout][6] - 2;
                                short level = baseStats[statBase + 9];
                                hud.drawString(graphics, makeSuffix(level), levelX, 60 + (row + 1) * 15, 10);
                            }

                            ++row;
                        }
                    }

                    // The extra row appears only in mode 3, outside buying mode, while
                    // hasAffordable holds. This matches the + 1 added to itemCount2 on entry.
                    if (hasAffordable() && actionMode == 3 && !confirmed) {
                        if (row != itemCursor) {
                            hud.setPalette(0);
                        } else {
                            graphics.setColor(4295133);
                            graphics.fillRect(columnPositions[layout][0] + 1, 53 + (row + 1) * 15, columnPositions[layout][nameStart << 1] - columnPositions[layout][0] - 1, 15);
                            selectedIndex = -1;
                            hud.setPalette(1);
                        }

                        int nameX = (columnPositions[layout][0] + columnPositions[layout][2]) / 2;
                        hud.drawText(graphics, 209, nameX, 60 + (row + 1) * 15, 3);
                    }

                    // With the extra row highlighted, the info box is repainted with text 178
                    // inside its own clip.
                    if ((dirtyFlags & 0x20000) != 0 && selectedIndex == -1) {
                        graphics.setClip(4, 14, 272, 37);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 14, 272, 37);
                        graphics.setColor(14605278);
                        graphics.drawRect(4, 14, 272, 37);
                        hud.setPalette(1);
                        hud.drawBoxed(graphics, 178, 6, 17, 20, 268, false);
                        graphics.setClip(0, 0, 320, 240);
                    }

                    hud.setPalette(0);
                    graphics.setColor(14605278);

                    for (int column = 0; column < nameStart; ++column) {
                        if (column != nameStart - 1) {
                            graphics.drawLine(columnPositions[layout][column * 2 + 2], 54, columnPositions[layout][column * 2 + 2], tableBottom - 1);
                        }

                        int labelX = (columnPositions[layout][column * 2] + columnPositions[layout][column * 2 + 2]) / 2;
                        hud.drawText(graphics, columnPositions[layout][column * 2 + 1], labelX + 1, 58, 17);
                    }
                }
            } else {
                graphics.setClip(0, 0, 320, 240);
                if ((dirtyFlags & 0x10000) != 0 && modeType == 2) {
                    hud.drawText(graphics, 180 + selectedIndex, 140, 7, 3);
                }

                if ((dirtyFlags & 0x20000) != 0) {
                    hud.setPalette(1);
                    graphics.setClip(4, 14, 272, 37);
                    int head;
                    // The intro hint shows for 2500 ms after entry. After that, or as soon as the
                    // cursor moves, it is replaced by the hint for the highlighted row.
                    if (delay == 6 && frameTime - messageStart < 2500 && message3 == "") {
                        head = hud.getMode();
                        hud.setMode(4);
                        hud.drawBoxed(graphics, animTable[rowBase + 3], 6, 17, 20, 268, false);
                        hud.setMode(head);
                    } else if (delay == 8) {
                        hud.drawBoxed(graphics, 120, 6, 17, 20, 268, false);
                    } else if (delay == 9) {
                        hud.drawBoxed(graphics, 179, 6, 17, 20, 268, false);
                    } else if (delay == 11) {
                        int price = currentValues[itemCursor << 1] * choice * 100;
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(138)).append(makeSuffix(price)).append("?").toString(), 140, 17, 17, 268, false);
                        drawSideSelector();
                    } else if (animTable[rowBase + 5] >= 0 && delay != 10) {
                        head = hud.getMode();
                        hud.setMode(4);
                        hud.drawBoxed(graphics, animTable[rowBase + 5] + itemCursor, 6, 17, 20, 268, false);
                        hud.setMode(head);
                    }

                    if (delay == 8 || delay == 9) {
                        head = choice;
                        int tail = -1;
                        if (delay == 9 && itemCursor == 3) {
                            head = 0;
                            // Row 3 shows its value as text 201 + choice - 1 rather than a number,
                            // so choice starts at 1 there.
                            tail = 201 + choice - 1;
                        }

                        graphics.setColor(pulseColor());
                        graphics.fillRect(107, 39, 66, 11);
                        hud.drawText(graphics, 8, 104, 44, 10);
                        hud.drawText(graphics, 10, 176, 44, 6);
                        if (delay == 9 && itemCursor == 1) {
                            drawStrip(119, 43, head, false);
                        } else {
                            hud.setPalette(1);
                            if (tail != -1) {
                                hud.drawString(graphics, getString(tail), 140, 44, 3);
                            } else {
                                hud.drawString(graphics, new StringBuffer().append("").append(head).toString(), 140, 44, 3);
                            }
                        }
                    } else if (delay == 10) {
                        if (modeType == 2) {
                            hud.drawBoxedText(graphics, new StringBuffer().append(getString(188)).append(makeSuffix(calcValue(selectedIndex * 10))).append("?").toString(), 6, 17, 20, 268, false);
                        }

                        drawSideSelector();
                    }

                    hud.setPalette(0);
                }

                if (delay >= 7 && modeType == 0) {
                    if (upgradeValues[(itemCursor << 1) + 1] == 0) {
                        drawToggle(100, 101, side, delay == 7, true, false);
                    } else {
                        drawToggle(100, 101, side, delay == 7, true, true);
                    }
                }

                graphics.setClip(0, 0, 320, 240);
                int columns = (columnPositions[layout].length - 1) / 2;
                int line;
                if ((dirtyFlags & 0x40000) != 0) {
                    graphics.setColor(14605278);
                    hud.setPalette(1);

                    for (line = 0; line < columns; ++line) {
                        if (line != columns - 1) {
                            graphics.drawLine(columnPositions[layout][line * 2 + 2], 54, columnPositions[layout][line * 2 + 2], tableBottom - 1);
                        }

                        int labelX = (columnPositions[layout][line * 2] + columnPositions[layout][line * 2 + 2]) / 2;
                        hud.drawText(graphics, columnPositions[layout][line * 2 + 1], labelX + 1, 58, 17);
                    }
                }

                for (line = 0; line < animTable[rowBase + 1]; ++line) {
                    if (line == itemCursor) {
                        if (delay <= 6) {
                            graphics.setColor(pulseColor());
                            graphics.fillRect(columnPositions[layout][0] + 1, 53 + (line + 1) * 15, columnPositions[layout][columns << 1] - columnPositions[layout][0] - 1, 15);
                        }

                        hud.setPalette(3);
                    } else {
                        hud.setPalette(1);
                    }

                    int x = columnPositions[layout][0] + 2;
                    if (modeType == 0) {
                        iconSprite.setFrame(line + 9);
                        iconSprite.y = 58 + ((line + 1) * 15 + 2);
                        iconSprite.x = x + 12;
                        iconSprite.draw(graphics);
                        // In mode 0 the icon is drawn every frame. The rest of the row is drawn
                        // only when it is under the cursor or the whole table is redrawn.
                        if (line != itemCursor && (dirtyFlags & 0x40000) == 0) {
                            continue;
                        }
                    } else if (line == itemCursor || (dirtyFlags & 0x40000) != 0) {
                        hud.drawText(graphics, animTable[rowBase + 4] + line, x, 60 + (line + 1) * 15, 6);
                    }
                    if (modeType == 0) {
                        x = columnPositions[layout][4] - 2;
                        hud.drawString(graphics, makeSuffix(currentValues[line << 1]), x, 60 + (line + 1) * 15, 10);
                        x = (columnPositions[layout][4] + columnPositions[layout][6]) / 2;
                        hud.drawString(graphics, new StringBuffer().append("").append(currentValues[(line << 1) + 1]).toString(), x, 60 + (line + 1) * 15, 3);
                        x = (columnPositions[layout][6] + columnPositions[layout][8]) / 2;
                        hud.drawString(graphics, new StringBuffer().append("").append(upgradeValues[(line << 1) + 1]).toString(), x, 60 + (line + 1) * 15, 3);
                        x = columnPositions[layout][10] - 2;

                        if (upgradeValues[(line << 1) + 1] > 0) {
                            // The new value uses palette 3 when it is higher than the current one
                            // and palette 2 when it is lower. "--" means there is no upgrade
                            // stock.
                            if (upgradeValues[line << 1] > currentValues[line << 1]) {
                                hud.setPalette(3);
                            } else if (upgradeValues[line << 1] < currentValues[line << 1]) {
                                hud.setPalette(2);
                            }

                            hud.drawString(graphics, makeSuffix(upgradeValues[line << 1]), x, 60 + (line + 1) * 15, 10);
                        } else {
                            hud.drawString(graphics, "--", x, 60 + (line + 1) * 15, 10);
                        }
                    } else if (modeType == 1) {
                        if (line == itemCursor || (dirtyFlags & 0x40000) != 0) {
                            x = columnPositions[layout][4] - 2;
                            hud.drawString(graphics, makeSuffix(currentValues[line << 1] * 100), x, 60 + (line + 1) * 15, 10);
                        }

                        x = columnPositions[layout][4] + 30;
                        int iconY = 53 + (line + 1) * 15 + 6;
                        switch (line) {
                            case 0:
                                drawHealthBar(x, iconY + 1);
                                break;
                            case 1:
                                drawStrip(x - 5, iconY + 2, bonusLevel, false);
                                break;
                            case 2:
                                drawSlot(x + 14, iconY + 8, x + 45, iconY + 1, 2);
                                break;
                            case 3:
                                drawSlot(x + 15, iconY + 8, x + 45, iconY + 1, 3);
                                break;
                            case 4:
                                drawSlot(x + 11, iconY + 8, x + 45, iconY + 1, 5);
                        }
                    } else {
                        if (line == itemCursor || (dirtyFlags & 0x40000) != 0) {
                            x = (columnPositions[layout][2] + columnPositions[layout][4]) / 2;
                            int textY = 60 + (line + 1) * 15;

                            short level = baseStats[selectedIndex * 10 + 1];

                            int cap = basePrices[0] * levelFactors[level - 1] / levelFactors[0] / basePrices[1] * basePrices[1];
                            if (line == itemCursor && delay != 9) {
                                // Outside state 9, choice is reloaded every frame from the stored
                                // field of the highlighted row, so editing starts from the stored
                                // value.
                                choice = baseStats[selectedIndex * 10 + line];
                            }

                            switch (line) {
                                case 0:
                                    hud.drawString(graphics, new StringBuffer().append("").append(baseStats[selectedIndex * 10]).toString(), x, textY, 3);
                                    // At or above the cap, sprite 122 marks the right edge. At or
                                    // below basePrices[1], sprite 121 marks the left edge.
                                    if (baseStats[selectedIndex * 10] >= cap) {
                                        hud.setPalette(3);
                                        hud.drawText(graphics, 122, columnPositions[layout][columns << 1] - 1, textY, 10);
                                    } else if (baseStats[selectedIndex * 10] <= basePrices[1]) {
                                        hud.setPalette(3);
                                        hud.drawText(graphics, 121, columnPositions[layout][2] + 1, textY, 6);
                                    }
                                    break;
                                case 1:
                                    drawStrip(x - 22, 53 + (line + 1) * 15 + 6, level, false);
                                    break;
                                case 2:
                                    hud.drawString(graphics, new StringBuffer().append("").append(baseStats[selectedIndex * 10 + 2]).toString(), x, textY, 3);
                                    break;
                                case 3:
                                    hud.drawText(graphics, 201 + baseStats[selectedIndex * 10 + 3] - 1, x, textY, 3);
                                    break;
                                case 4:
                                    hud.drawString(graphics, makeSuffix(calcValue(selectedIndex * 10)), x, textY, 3);
                            }
                        }
                    }
                }
            }

            hud.setPalette(1);
            drawSoftKeys(102, -1, 35);
            drawMessage();
            // Redraw bits are cleared once drawn; the lower bits are kept. A back press below sets
            // them again for the next frame.
            dirtyFlags &= ~0xf0000;
            if (keyStates[13] < 0) {
                dirtyFlags |= 0xf0000;
                // Back from any dialog in states 0 to 4 restarts the menu through the -1 entry
                // state.
                if (delay < 5) {
                    delay = -1;
                } else if (delay == 5 && confirmed) {
                    // Back from the buying list leaves buying mode and rebuilds the occupied list.
                    delay = -1;
                    confirmed = false;
                } else if (delay == 9) {
                    delay = 6;
                } else if (modeType > 1 && itemCount2 > 1 && delay == 6) {
                    // Back from the detail view returns to the list only when there is more than
                    // one entry. With a single entry it leaves the menu, as at the top level.
                    delay = 5;
                    if (modeType == 2 || modeType == 3) {
                        int stride = 10;
                        short[] table = baseStats;
                        int field = 5;
                        if (actionMode == 3) {
                            stride = recordSize;
                            table = extraStats;
                            field = 0;
                        }

                        int row = 0;

                        // This filter must stay identical to the one used when drawing the list.
                        // Otherwise the cursor comes back on a different row than the slot just
                        // left. Example: with occupied slots 1, 4 and 6 and selectedIndex 4,
                        // itemCursor becomes 1.
                        for (int slot = 0; slot < 7; ++slot) {
                            if (!(table[slot * stride + field] < 0 ^ confirmed) && (rowLimits[slot * 3 + 2] <= difficulty || !confirmed)) {
                                if (slot == selectedIndex) {
                                    itemCursor = row;
                                    break;
                                }

                                ++row;
                            }
                        }
                    }
                } else if (delay > 6) {
                    delay = 6;
                } else {
                    dirtyFlags = 255;
                    drawTimeBar(172, 188);
                    hud.drawText(graphics, 85, 160, 180, 3);
                    transitioning = true;
                }
            }

        }
    }
