import javax.microedition.lcdui.Canvas;

public final class GameEngine extends Canvas implements Runnable {
  static int damageScale = 100;

  private static int[] walkerHealth;

  private static byte[] rankWeights;

  private static byte[] enemyAggression;

  private static byte[] perLevelTimes;

  private static int[] levelLengths;

  static short[] playerSpeeds;

  static short[] fireRates;

  static short[] blockDirections;

  private static short[] enemySpeeds;

  static boolean running = true;

  private static byte[] keyStates;

  static long stateCounter = 0L;

  static int[][] levelMapA;

  private static short[][] partsC;

  private static short[][] partsD;

  private static short[][] partsE;

  private static short[][] barrierData;

  static short[][] levelMap;

  static short[][] levelTileB;

  static Animation[] sprites;

  static Actor player;

  static Actor backupTarget;

  static int bonusLevel;

  private static byte aggression;

  static int currentLayer;

  private static int[] neighborSectors;

  private static int[] currentNeighborAreas;

  static final short[] baseStats;

  static int currentStage;

  static int offsetX1;

  static boolean bannerActive;

  static boolean dialogMode;

  private static final byte[] scriptFlags;

  private static boolean lowMemory;

  static final Actor[] actorLists;

  private static int[] counters2;

  private static int[] listTotals;

  private static int enemyTimer;

  private static int buildTimer;

  private static int raidTimer;

  private static int animStart;

  private static int animEnd;

  private static int animDelay;

  private static short[] spawnTable;

  private static int placements;

  private static final int[] movingEntities;

  private static final Actor[] projectileOwners;

  private static final int[] effectQueue;

  static int cameraTileX;

  static int cameraTileY;

  static int boxBaseX;

  static int boxBaseY;

  /**
   * Picks the closest valid target for an attacker from character lists 2 and 3.
   * Once a unit flagged 0x20 (when bonusLevel is not 0), a unit flagged 0x800 or a
   * unit with attribute 6 above 4 is found, only candidates of that kind count.
   * Falls back to the backup target.
   */
  private static Actor findTarget(Actor attacker, int targetFlags, int maxDistSq) {
    Actor target = null;
    int bestScore = maxDistSq;
    int highestTier = 0;
    byte attackerParam = attacker.props[1];
    int maxRange;

    if (attacker.props[0] == 4) {
      if (keyStates[6] > 0) {
        // Side effect on the player, applied on every call made by an attacker of kind 4.
        player.props[5] = 6;
      }

      // The byte can be negative, which gives a negative range.
      maxRange = attackerParam % 15;

    } else {
      maxRange = player.rank() << 2;
    }

    for (int i = 2; i != 4; i++) {
      for (Actor other = actorLists[i]; other != null; other = other.next) {
        if (other.stats[0] > 0 && other.props[0] != 11) {
          int flags = other.flags;
          // Player shots ignore attribute 6 values 2 and 3 and units flagged 0x800000. With
          // bonusLevel 0, a 0x20 unit is considered only until a target without 0x20 is held.
          if ((attacker != player || other.props[6] != 2 && other.props[6] != 3
                  && (other.flags & 0x800000) == 0)
              && (bonusLevel != 0 || (flags & 0x20) == 0 || target == null
                  || (target.flags & 0x20) != 0)) {
            boolean eligible;
            // highestTier only rises: 1 is attribute 6 above 4, 2 is flag 0x20, 3 is flag 0x800.
            // After a tier is reached, lower kinds are skipped.
            switch (highestTier) {
              case 0:
                eligible = true;
                break;
              case 1:
                eligible = other.props[6] > 4 || (flags & 0x20) != 0 || (flags & 0x800) != 0;
                break;
              case 2:
                eligible = (flags & 0x20) != 0 || (flags & 0x800) != 0;
                break;
              case 3:
                eligible = (flags & 0x800) != 0;
                break;
              default:
                eligible = false;
                break;
            }
            if (!eligible) {
              continue;
            }

            int temp;
            // Distance is measured from the player, not the attacker. With bonusLevel 0, a held
            // 0x20 target is replaced by any candidate in range, even a farther one.
            if (inSector(attacker, other, maxRange) && (temp = other.distanceTo(player)) > 0
                && temp < maxDistSq
                && (temp < bestScore || target != null && (target.flags & 0x20) != 0
                    && bonusLevel == 0
                    || other.props[6] > 4 && highestTier < 1)) {

              if ((bonusLevel != 0) && (flags & 0x20) != 0) {
                if (highestTier > 2 || temp > bestScore) {
                  continue;
                }
                highestTier = 2;
              } else if ((flags & 0x800) != 0) {
                if (highestTier > 3 || temp > bestScore) {
                  continue;
                }
                highestTier = 3;
              } else if (other.props[6] > 4) {
                if (highestTier > 1 || temp > bestScore) {
                  continue;
                }
                highestTier = 1;
              }

              bestScore = temp;
              target = other;
            }
          }
        }
      }

      // A target from list 2 returns at once, so list 3 is scanned only when list 2 gives nothing.
      if (target != null) {
        return target;
      }
    }

    // Reached only when neither list gave a target, so the backup is the last choice.
    if ((backupTarget != null) && (backupTarget.stats[0] > 0)
        && inSector(attacker, backupTarget, maxRange)
        && ((target == null) || (target.distanceTo(player) > backupTarget
            .distanceTo(player)))) {
      return backupTarget;
    }

    return target;
  }

  /**
   * Updates the spawn timers for walkers and towers.
   */
  private static void tickTimers() {
    if ((enemyTimer -= 100) <= 0) {
      // Runs trySpawnWalker at most once per expiry, whatever it returns.
      for (int i = 0; (i < 1) && (trySpawnWalker()); i++) {}
      enemyTimer = 1000 + GameEngine.randomRange(0, 500);
    }
    // The decrement happens even while lowMemory is set, so a tower spawns as soon as it clears.
    if (((buildTimer -= 100) <= 0) && (!lowMemory)) {
      for (int i = 0; (i < 1) && (trySpawnTower()); i++) {}
      buildTimer = 1000 + GameEngine.randomRange(0, 1000);
    }
    // raidTimer runs from +T*1000 down to -T*1000 and then reloads. Its positive half is the phase
    // in which flagged walkers and towers appear.
    if ((raidTimer -= 100) < -perLevelTimes[bonusLevel] * 1000) {
      raidTimer = (perLevelTimes[bonusLevel] * 1000);
    }
  }

  /**
   * Checks if a pixel area overlaps the collision box of any object in character list 3.
   */
  private static boolean overlapsBuilding(int x1, int y1, int x2, int y2) {
    Actor c = actorLists[3];
    while (c != null) {
      int bx1 = c.x - c.stats[2];
      int by1 = c.y - c.stats[3];
      int bx2 = bx1 + c.stats[4];
      int by2 = by1 + c.stats[5];
      // Edges are inclusive. Passing the same point twice tests a single point.
      if ((x1 <= bx2) && (x2 >= bx1) && (y1 <= by2) && (y2 >= by1)) {

        return true;
      }
      c = c.next;
    }
    return false;
  }

  /**
   * Spawns a new walker at a free path point of a neighbouring area if the current
   * count is below the limit. Returns true if the chosen spot was blocked.
   */
  private static boolean trySpawnWalker() {
    if (animStart - counters2[2] <= 0) {
      return false;
    }
    int numTries = 0;
    int randomDir = GameEngine.randomRange(0, 4);
    int areaIdx = neighborSectors[randomDir];
    if (levelTileB[areaIdx] == null) {
      areaIdx = currentLayer;
      if (levelTileB[areaIdx] == null) {
        return false;
      }

    }

    int baseX = GameEngine.indexToPixelX(currentNeighborAreas[randomDir]) << 8;
    int baseY = GameEngine.indexToPixelY(currentNeighborAreas[randomDir]) << 8;
    int ptr;
    if ((ptr = levelTileB[areaIdx].length / 5) == 0) {
      return false;
    }
    int index = GameEngine.randomRange(0, ptr);
    int xPos;
    int yPos;
    int dist;
    do {
      // The index is advanced before use, so the first record tried is the one after the random
      // start.
      index++;
      index %= ptr;
      xPos = baseX + Actor.offsetX(areaIdx, index);
      yPos = baseY + Actor.offsetY(areaIdx, index);
      if (dialogMode) {
        // Additions bind before shifts, so this is (boxBaseX + 81920) >> 8, the box base plus 320
        // pixels; 50688 adds 198 pixels in the same way.
        int distX = (xPos >> 8) - (boxBaseX + 81920 >> 8);
        int distY = (yPos >> 8) - (boxBaseY + 50688 >> 8);
        dist = distX * distX + distY * distY;
      } else {
        dist = player.distanceTo(xPos, yPos);
      }
    } while ((numTries++ < ptr)
        && ((isInView(xPos - 3072, yPos - 6144))
            || (isInView(xPos + 3072, yPos))
            || (dist < 0)
            || (dist > levelLengths[2] << 4)));
    if (numTries > ptr) {
      return false;
    }
    int x = (baseX + Actor.offsetX(areaIdx, index));
    int y = (baseY + Actor.offsetY(areaIdx, index));
    // Set only while raidTimer is positive and the ratio is within animDelay. Example: 3 of 10
    // gives 30, which passes when animDelay is 40. The nonzero check guards the division.
    boolean hasItem = (raidTimer > 0) && (counters2[2] != 0)
        && ((listTotals[0] * 100) / counters2[2] <= animDelay);

    // The jitter is in 1/256 pixel units, about -3 to 4 pixels.
    int x1 = x + GameEngine.randomRange(-768, 1024);
    int y1 = y + GameEngine.randomRange(-768, 1024);
    if (!overlapsBuilding(x1, y1, x1, y1) && tileTypeAt(x1, y1) != 2) {
      Actor c;
      setupUnit((c = allocObject(2)), x1, y1, hasItem, -1);
      c.setPath(areaIdx, index);
      c.setDirection(GameEngine.randomRange(
          0, 4) << 2);
      // Returns false on success as well; true means only that the jittered spot was blocked.
      return false;
    }
    return true;
  }

  /**
   * Configures a new walker: flagged units get a rank from the level, others
   * either get rank 0 or a rank drawn from the rank weights.
   */
  static void setupUnit(Actor c, int x, int y, boolean hasItem, int option) {
    boolean unranked = false;
    int itemType;
    if (hasItem) {
      itemType = 1;
    } else if (GameEngine.randomRange(0, 100) > 40) {
      itemType = 0;
    } else {
      itemType = 2;
      unranked = true;
    }

    c.init((byte) 9, x >> 8, y >> 8, sprites[2],
        itemType, (byte) 1, 1,
        walkerHealth[itemType], 85, 35, -1);

    if (hasItem) {
      c.flags |= 0x20;
      if (bonusLevel < 3) {
        c.props[3] = (byte) 1;
      } else if (bonusLevel == 3) {
        c.props[3] = (byte) 2;
      } else {
        c.props[3] = (byte) 4;
      }

      c.props[8] = ((byte) (c.props[3] - 1));
      return;
    }
    if (unranked) {
      c.props[3] = (byte) 0;
      if (GameEngine.randomRange(0, 100) < 50) {
        c.props[8] = ((byte) 6);
      }
      return;
    }
    int val = GameEngine.randomRange(0, 100);
    byte vigil = (byte) 0;
    // The counter is never reset here, so only the first 19 unflagged ranked walkers get a
    // weighted rank; later ones keep rank 0.
    if (++placements < 20) {
      // Maps aggression as a percentage onto the table, e.g. 50 with 5 entries reads index 2.
      // Aggression must stay below 100 to remain in bounds.
      if (val < enemyAggression[aggression * enemyAggression.length / 100]) {
        c.setBehaviour((byte) 7, player);
        // Rerolling from rankWeights[0] upward means the first bucket never goes negative, so
        // units aimed at the player get rank 1 or higher when the weights are positive.
        val = GameEngine.randomRange(rankWeights[0], 100);
      }
      // Walks the cumulative rank weights. With weights {40, 30, 30} and val 55: 55-40=15 gives
      // vigil 1, then 15-30 goes negative at vigil 2, so rank 1 after the decrement. The weights
      // must add up to more than any val, or the index runs past the array.
      while (val >= 0) {
        val -= rankWeights[vigil];
        vigil++;
      }
      if (vigil > 0) {
        vigil = (byte) (vigil - 1);
      }
    }
    c.props[3] = vigil;
    if (GameEngine.randomRange(0, 100) < 50) {
      if ((GameEngine.randomRange(0, 100) < 30) && (vigil > 0)) {
        c.props[8] = ((byte) (vigil - 1));
        return;
      }
      c.props[8] = ((byte) 6);
    }
  }

  /**
   * Attempts to spawn a tower at the layout slot nearest to the player (or to the
   * view box) and places it at a free, off-screen position. Returns true if the
   * placement failed.
   */
  private static boolean trySpawnTower() {
    if (animEnd - counters2[3] <= 0) {
      return false;
    }
    int areaIdx = currentNeighborAreas[GameEngine.randomRange(0, 4)];
    if ((levelMapA == null) || (levelMapA[areaIdx] == null)) {
      return false;
    }
    int ptr;
    if ((ptr = levelMapA[areaIdx].length / 7) == 0) {
      return false;
    }
    // Sentinel larger than any expected squared distance; zero distances are skipped as well.
    int small = 268435455;
    int bestSlot = -1;
    for (int i = 0; i < ptr; i++) {
      int dist;
      if (dialogMode) {
        int distX = (Actor.nodeX(areaIdx, i) >> 8) - (boxBaseX + 81920 >> 8);
        int distY = (Actor.nodeY(areaIdx, i) >> 8) - (boxBaseY + 50688 >> 8);
        dist = distX * distX + distY * distY;
      } else {
        dist = player.distanceTo(
            Actor.nodeX(areaIdx, i), Actor.nodeY(areaIdx, i));
      }
      if ((dist < small) && (dist > 0)) {
        small = dist;
        bestSlot = i;
      }
    }
    int index = bestSlot;
    if (bestSlot == -1) {
      return true;
    }
    int type;
    // A strict comparison here, while walkers use <=.
    if ((raidTimer > 0) && (counters2[3] != 0)
        && ((listTotals[1] * 100) / counters2[3] < animDelay)) {
      type = 0;
    } else {
      type = 1;
    }

    Actor tower;
    (tower = allocObject(3)).props[14] = ((byte) type);
    tower.init(
        (byte) 7, player.x >> 8, player.y >> 8, sprites[spawnTable[(type * 3)]],
        spawnTable[(type * 3 + 1)],
        (byte) 1, 3, 3300, 500, 40, -1);
    if (type == 0) {
      tower.flags |= 0x20;
      tower.props[8] = ((byte) 1);
    } else if (GameEngine.randomRange(0, 100) < 5) {
      tower.props[8] = ((byte) 0);
    } else if (GameEngine.randomRange(0, 100) - 5 < 10) {
      tower.props[8] = ((byte) 6);
    }
    int randomDir = GameEngine.randomRange(0, 4);
    int facing = levelMapA[areaIdx][(index * 7 + 2)];
    int tries = 0;
    int dist = 5;
    do {
      randomDir++;
      randomDir %= 4;
      // Each direction owns two bits of the slot's facing mask
      if ((facing & 2 << (randomDir << 1)) != 0) {
        // XOR 2 turns a direction into its opposite (0 and 2, 1 and 3); shifting by 2 gives the
        // facing value.
        tower.setDirection((randomDir ^ 0x2) << 2);

        tower.placeOnPath(areaIdx, index, randomDir);

        tower.updateBounds();

        short slots;
        byte slotX = (byte) ((slots = Actor.nextNode(areaIdx, index, randomDir)) >>> 8);
        int slotY;
        int distX;
        int distY;
        // A negative slot byte means no slot, so the tower is not moved and this direction fails.
        if ((slotY = slots & 0xFF) >= 0 && slotX >= 0) {
          distX = Actor.laneX(slotX, slotY, randomDir, 0) -
              tower.x;
          distY = Actor.laneY(slotX, slotY, randomDir, 0) -
              tower.y;
          dist = 0;
        } else {
          distX = 0;
          distY = 0;
          dist = 5;
        }
        boolean blocked;
        do {
          tower.x += distX * dist / 5;
          tower.y += distY * dist / 5;
          blocked = false;
          for (Actor other = actorLists[3]; other != null; other = other.next) {
            if ((other != tower) && (other.overlaps(tower))) {
              blocked = true;
              break;
            }
          }
        } while ((blocked || (isOnScreen(
            tower))) && (++dist < 5));
      }
    } while ((++tries < 4) && (dist >= 5));
    // Every direction failed, so the object goes back to the pool.
    if (dist >= 5) {
      releaseObject(3, tower);
      return true;
    }
    tower.props[15] = ((byte) ((randomDir ^ 0x2) << 2));
    tower.setPath(areaIdx, index, randomDir);
    tower.setHealth(GameEngine.damageScale);
    // Final overlap check after the slot has been bound.
    Actor other = actorLists[3];
    while (other != null) {
      if ((other != tower) && (other.overlaps(tower))) {
        releaseObject(3, tower);

        return true;
      }
      other = other.next;
    }
    return false;
  }

  /**
   * Respawns the placed objects of a sector whose records are not already
   * represented by a live object. Records of live objects are flagged first and
   * the flag is cleared again while scanning.
   */
  private static void rebuildSector(int objZ, int index) {
    int objX = GameEngine.indexToPixelX(index);
    int objY = GameEngine.indexToPixelY(index);
    int[] newArea = new int[4];
    if ((partsE != null) && (partsE[objZ] != null)) {
      short[] record = partsE[objZ];
      for (Actor l = actorLists[3]; l != null; l = l.next) {
        if ((l.props[0] == 6) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
            >> 16 == index)) {
          // Marks records that already have a live object so the scan below skips them. The scan
          // clears the mark again, ready for the next rebuild.
          record[(l.link >> 8 & 0xFF) * 3 + 2] |= 0x4000;
        }
      }
      for (int i = 0; i < record.length; i += 3) {
        if ((record[(i + 2)] & 0x4000) == 0) {
          int val = record[(i + 2)] & 0xFF;
          if (spawnTable[(val * 3)] != -1) {
            Animation sprite = sprites[spawnTable[(val * 3)]];
            short frame = spawnTable[(val * 3 + 1)];
            int x = record[i] + objX;
            int y = record[(i + 1)] + objY;
            sprite.computeBounds(newArea, frame << 4, 0, x << 8, y << 8, 0, 0, 0);

            if (!overlapsBuilding(newArea[0], newArea[1], newArea[2], newArea[3])) {
              Actor c;
              (c = allocObject(3)).init((byte) 6, x, y, sprite,
                  frame, (byte) 1, 3, 3300, 500, 40, -1);

              c.props[14] = ((byte) val);
              // The high byte of the third field holds the facing; the low byte holds the spawn
              // table type.
              c.setDirection(record[(i + 2)] >> 8);
              c.updateBounds();
              // Packs objZ in bits 0-7, the record number in bits 8-15 and the sector index from
              // bit 16. Example: objZ 3, record 2, index 5 gives 0x050203. This is how the marking
              // loops find the record again.
              c.link = (objZ & 0xFF | ((i / 3 & 0xFF) << 8) | ((index & 0xFF) << 16));
            }
          }
        } else {
          record[(i + 2)] &= ~0x4000;
        }
      }
    }
    if ((barrierData != null) && (barrierData[objZ] != null)) {
      short[] record = barrierData[objZ];
      for (Actor l = actorLists[2]; l != null; l = l.next) {
        if ((l.props[0] == 11) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
            >> 16 == index) && (l.link & 0x80) == 0) {
          record[(l.link >> 8 & 0xFF) * 6 + 2] |= 0x80;
        }
      }
      for (int i = 0; i < record.length; i += 6) {
        if ((record[(i + 2)] & 0x80) == 0) {
          // Reads as a || (b && c): a negative field always spawns. Otherwise its high byte must
          // equal this sector and the busy flag chosen by its low 4 bits must be set.
          if ((record[(i + 3)] < 0) || (record[(i + 3)] >> 8 == index)
              && scriptFlags[record[(i + 3)] & 0xF] != 0) {
            Actor c;
            (c = allocObject(2)).init(
                (byte) 11, record[i] + objX, record[(i + 1)] + objY, sprites[2],
                record[(i + 2)],
                (byte) 1, 0, -1, -1, 35, -1);

            c.link = (objZ & 0xFF | ((i / 6 & 0xFF) << 8) | ((index & 0xFF) << 16));
          }
        } else {
          record[(i + 2)] &= ~0x80;
        }
      }
    }
    // Blast jobs are not respawned while bannerActive is set.
    if ((!bannerActive) && (levelMap != null) && (levelMap[objZ] != null)) {
      short[] record = levelMap[objZ];
      for (Actor l = actorLists[2]; l != null; l = l.next) {
        if ((l.props[0] == 11) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
            >> 16 == index) && (l.link & 0x80) != 0) {
          record[(l.link >> 8 & 0xFF) * 6 + 2] |= 0x80;
        }
      }
      for (int i = 0; i < record.length; i += 6) {
        if ((record[(i + 2)] & 0x80) == 0) {
          if ((record[(i + 3)] < 0) || (record[(i + 3)] >> 8 == index)
              && scriptFlags[record[(i + 3)] & 0xF] != 0) {
            Actor c;
            (c = allocObject(2)).init(
                (byte) 11, record[i] + objX, record[(i + 1)] + objY, sprites[2],
                record[(i + 2)],
                (byte) 1, 0, -1, -1, 35, -1);

            // Bit 0x80 tells these from the barrierData people, which share kind 11 and list 2.
            c.link = (objZ & 0xFF | 0x80 | ((i / 6 & 0xFF) << 8) | ((index & 0xFF) << 16));
          }
        } else {
          record[(i + 2)] &= ~0x80;
        }
      }
    }
    if ((partsC != null) && (partsC[objZ] != null)) {
      short[] record = partsC[objZ];
      for (int j = 0; j < 2; j++) {
        for (Actor l = actorLists[j]; l != null; l = l.next) {
          if ((l.props[0] == 1) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
              >> 16 == index)) {
            record[(l.link >> 8 & 0xFF) * 5 + 2] |= 0x80;
          }
        }
      }
    }
    if ((partsD != null) && (partsD[objZ] != null)) {
      short[] record = partsD[objZ];
      for (Actor swap = actorLists[0]; swap != null; swap = swap.next) {
        if ((swap.props[0] == 2) && ((swap.flags & 0x800) == 0) && (swap.link != -1)
            && (swap.link >> 16 == index)) {
          record[((swap.link >> 8 & 0xFF) << 2) + 2] |= 0x80;
        }
      }
      for (int i = 0; i < record.length; i += 4) {
        // Unlike the stations, this field is compared with the sector index directly, not through
        // its high byte.
        if ((record[(i + 3)] < 0) || (record[(i + 3)] == index)) {
          if ((record[(i + 2)] & 0x80) == 0) {
            Actor c;
            (c = allocObject(0)).initItem(
                (byte) 2, record[i] + objX, record[(i + 1)] + objY, sprites[18],
                record[(i + 2)],
                (byte) 0, 0);

            c.link = (objZ & 0xFF | ((i / 4 & 0xFF) << 8) | ((index & 0xFF) << 16));
          } else {
            record[(i + 2)] &= ~0x80;
          }
        }
      }
    }
  }

  /**
   * Adds a flying projectile to the simulation.
   *
   * <p><b>Technical Detail:</b> Populates a slot in the {@code movingEntities}
   * array with position, velocity and the owner's attribute 3, which selects the
   * spread and the damage, preparing it for the
   * {@link GameEngine#updateMovers} collision loop.
   *
   * @param x Starting X.
   * @param y Starting Y.
   * @param velX X velocity.
   * @param velY Y velocity.
   * @param owner The {@link Actor} fired from.
   */
  static void addMover(int x, int y, int velX, int velY, Actor owner) {
    int i = 0;
    // Six ints per slot; -1 in the first marks a free slot. When none is free, slot 0 is
    // overwritten.
    while ((i < movingEntities.length) && (movingEntities[i] != -1)) {
      i += 6;
    }
    if (i >= movingEntities.length) {
      i = 0;
    }
    movingEntities[i] = x;
    movingEntities[(i + 1)] = y;
    movingEntities[(i + 2)] = velX;
    movingEntities[(i + 3)] = velY;
    // Attribute 3 selects spread, damage and, at value 5, the push on impact.
    movingEntities[(i + 4)] = owner.props[3];
    // Age starts at 1 and grows by 100 each tick in updateMovers.
    movingEntities[(i + 5)] = 1;
    short inc;
    if (owner == player) {
      inc = playerSpeeds[movingEntities[(i + 4)]];
    } else {
      inc = enemySpeeds[movingEntities[(i + 4)]];
    }

    movingEntities[(i + 2)] += GameEngine.randomRange(-inc, inc);
    movingEntities[(i + 3)] += GameEngine.randomRange(-inc, inc);

    projectileOwners[(i / 6)] = owner;
  }

  /**
   * Adds a visual or logic effect (like an explosion) at a specific location.
   */
  static void addEffect(int x, int y, int type) {
    if ((!running) && (type == 1)) {
      return;
    }
    if (type == 0) {
      if (dialogMode) {
        applyRadialPush(x, y, 0, 8192, player);
      } else {
        applyRadialPush(x, y, 0, 8192, null);
      }
    }

    int i = 0;
    while ((i < effectQueue.length) && (effectQueue[i] != -1)) {
      i += 4;
    }
    // When the queue is full, slot 0 is overwritten.
    if (i == effectQueue.length) {
      i = 0;
    }
    effectQueue[i] = x;
    effectQueue[(i + 1)] = y;
    effectQueue[(i + 2)] = type;
    effectQueue[(i + 3)] = 0;
  }

  /**
   * Core physics engine for active moving projectiles and visual effect
   * ticks.
   */
  private static void updateMovers() {
    for (int i = 0; i < movingEntities.length; i += 6) {
      if (movingEntities[i] >= 0) {
        boolean replied = false;
        // Position moves by velocity times 100 per tick. Steps of at most 2048 mean velocity 50
        // gives a move of 5000, taken in steps of 2048, 2048 and 904.
        int destX = movingEntities[i] +
            movingEntities[(i + 2)] * 100;
        int destY = movingEntities[(i + 1)] +
            movingEntities[(i + 3)] * 100;
        // Move in steps of at most 2048 so fast projectiles cannot skip a target
        do {
          int distX = destX - movingEntities[i];
          int distY = destY - movingEntities[(i + 1)];
          int incX = (distX > 0 ? 1 : distX == 0 ? 0 : -1) *
              Math.min(Math.abs(distX), 2048);

          int incY = (distY > 0 ? 1 : distY == 0 ? 0 : -1) *
              Math.min(Math.abs(distY), 2048);
          if ((projectileOwners[(i / 6)] == player) || (projectileOwners[(i / 6)]
              .props[6] == 3)) {
            for (int j = 3; (!replied) && (j >= 1); j--) {
              Actor c = actorLists[j];

              // The player and entries with attribute 6 value 3 are skipped.
              while ((!replied) && (c != null)) {
                replied = (c != player) && (c.props[6] != 3) && trySendReply(i, c, incX, incY);

                c = c.next;
              }
            }
          } else {
            replied = trySendReply(i, player, incX, incY);
          }

          if (!replied) {
            movingEntities[i] += incX;
            movingEntities[(i + 1)] += incY;
          }
        } while ((!replied) && ((movingEntities[i] != destX) || (movingEntities[(i + 1)] != destY)));

        // Projectiles leave once outside the 320 by 198 pixel window at the camera.
        if ((movingEntities[i] >> 8 > cameraTileX + 320)
            || (movingEntities[(i + 1)] >> 8 > cameraTileY + 198)
            || (movingEntities[i] >> 8 < cameraTileX)
            || (movingEntities[(i + 1)] >> 8 < cameraTileY)) {
          movingEntities[i] = -1;

          movingEntities[(i + 1)] = -1;
        }
        movingEntities[(i + 5)] += 100;
      }
    }

    for (int i = 0; i < effectQueue.length; i += 4) {
      if (effectQueue[i] != -1) {
        effectQueue[(i + 3)] += 100;
        // Only types 2 (after 300) and 1 (while running, after 400) expire here.
        if (((effectQueue[(i + 2)] == 2)
            && (effectQueue[(i + 3)] > 300))
            || ((running)
                && (effectQueue[(i + 2)] == 1)
                && (effectQueue[(i + 3)] > 400))) {
          effectQueue[i] = -1;
        }
      }
    }
  }

  /**
   * Tests one step of a projectile against a character. On a hit the damage,
   * reduced by the projectile's age, is sent to the character, the projectile is
   * removed and true is returned.
   */
  private static boolean trySendReply(int index, Actor c, int incX, int incY) {
    if (c.intersectsSegment(movingEntities[index], movingEntities[(index + 1)],
        movingEntities[index] + incX,
        movingEntities[(index + 1)] + incY)) {
      int amount;
      // Damage falls with projectile age. Age starts at 1, so the first tick divides by 100. With
      // fireRates 1000 this gives 10, then 9 at age 101, then 4 at age 201. A result of 0 sends
      // nothing, but the projectile is still removed.
      if ((amount = fireRates[movingEntities[(index + 4)]] / Math.max(movingEntities[(index + 5)], 100)) != 0) {

        int effectType = 0;
        // Reads as (running && kind 9) || kind 5.
        if (running && c.props[0] == 9 || c.props[0] == 5) {
          effectType = 1;
        }
        addEffect(c.centerX(), c.centerY(), effectType);

        c.sendEvent(
            6 | ((amount & 0xFF) << 8), projectileOwners[(index / 6)]);

      }

      if (movingEntities[(index + 4)] == 5) {
        applyRadialPush(movingEntities[index], movingEntities[(index + 1)], 35,
            30000, player);
      }
      movingEntities[index] = -1;
      movingEntities[(index + 1)] = -1;
      return true;
    }
    return false;
  }
}
