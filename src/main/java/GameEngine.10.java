import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

    static byte[] byteTable;
    static int frameCounter2;

    static Animation[] sprites;

    static int cameraX;
    static int cameraY;

    static Graphics graphics = null;
    static long frameCounter3 = 0L;

    public static boolean paused;

    static Actor player;
    static Actor bonus;
    static byte stateByte;
    static byte subStateByte;
    static int targetHealth;

    static boolean combatMode;
    static boolean allowInput;

    static Animation hud;
    private static int bobPhase;
    private static int fuel;

    static int animState2;
    private static short inputMask;

    private static int scaleX, scaleY;
    static int boxBaseX, boxBaseY;
    static int radarScaleX, radarScaleY;
    private static int originX, originY;

    static boolean dialogMode;
    static boolean gameOver;
    static boolean bannerActive;
    private static int countdown;
    private static int hintDelta;
    private static int actionDelay;

    private static String[] labels;
    private static int[] labelStates;
    private static int labelCount;
    private static int labelTimer;

    public static boolean fading;
    private static int fadeTimer;
    private static int fadePhase;
    private static int fadeOffset;
    private static boolean fadeFlag;

    /** Plots a target's dot either on the full map or on the radar. */
    private static void drawMarker(int tx, int ty, boolean clamp) {
        if (gameOver) {
            return;
        }
        int dx, dy, dist;
        int rw, rh;
        int sx, sy;

        // World coordinates are divided by 16 and then by 256, so each cell spans 4096 units. For
        // example, wx = 10240 gives cellX 2 and fracX 2048. The fractional part becomes a sub-cell
        // offset of fracX * scaleX / 4096 pixels.
        if (frameCounter2 == 10) {
            int wx = tx + scrollX;
            int wy = ty + scrollY;
            int cellX = wx / 16 >> 8;
            int fracX = wx - (cellX << 4 << 8);
            int cellY = wy / 16 >> 8;
            int fracY = wy - (cellY << 4 << 8);

            // The -2 centres the 5x5 dot on the computed point.
            sx = originX + cellX * scaleX + (fracX * scaleX / 16 >> 8) - 2;
            sy = originY + cellY * scaleY + (fracY * scaleY / 16 >> 8) - 2;
            rw = rh = 5;
        } else {
            dx = (tx + scrollX) - (player.x >> 8);
            dy = (ty + scrollY) - (player.y >> 8);

            // Offsets are scaled so that one radarScale unit covers 17 radar pixels. A squared
            // distance of 169 or more means the dot lies 13 or more pixels from the centre.
            dx = 17 * dx / radarScaleX;
            dy = 17 * dy / radarScaleY;
            dist = dx * dx + dy * dy;
            if (dist >= 169) {
                // Without clamping, targets beyond the radar circle are not drawn at all.
                if (!clamp) {
                    return;
                }

                // keep the dot on the radar's rim
                dx = dx * 14 / sqrt(dist);
                dy = dy * 14 / sqrt(dist);
            }

            // The radar centre is at (45, 224). The dot is then held inside x 32..57 and y
            // 211..236, so a 3x3 dot never leaves the radar box.
            sx = dx + 5 + 40;
            sy = dy + 5 + 219;
            rw = rh = 3;
            if (sx + 3 > 60) {
                sx = 57;
            }
            if (sx < 32) {
                sx = 32;
            }
            if (sy + 3 > 239) {
                sy = 236;
            }
            if (sy < 211) {
                sy = 211;
            }
        }

        graphics.fillRect(sx, sy, rw, rh);
    }

    /** Draws a marker over an on-screen target, or an arrow at the viewport edge for an off-screen one. */
    private static void drawEdgeIndicator(int worldX, int worldY, boolean vertical, boolean reverse,
            boolean skipPause, boolean fire) {
        if (!paused && frameCounter2 != 10) {

            // True only when inputMask has no bits set above bit 4.
            boolean maskClear = (inputMask | 0x1f) == 31;
            boolean combatInput = (inputMask & 2) == 2 && combatMode;
            boolean specialInput = (inputMask & 0x10) == 16
                    && (player.props[0] != 4 || (player.flags & 0x800) == 0);
            if (fire && maskClear && (combatInput || specialInput)) {
                return;
            }

            // These sizes are the visible play area in 1/256 pixel units: 81920 = 320 << 8, 50688
            // = 198 << 8 and 47104 = 184 << 8. An active overlay takes 14 rows from the top, so
            // the clip and the map height shrink together.
            int minY = 16;
            int clipHeight = 198;
            int mapH = 50688;
            int mapW = 81920;
            if (hintDelta >= 0 || countdown > 0 && actionDelay == 0) {
                minY = 30;
                clipHeight = 184;
                mapH = 47104;
            }

            int mapCenterX = boxBaseX + mapW / 2;
            int mapCenterY = boxBaseY + mapH / 2;

            int dx = worldX - mapCenterX;
            int dy = worldY - mapCenterY;

            // The target lies inside the visible box, so it is drawn in place and no edge arrow is
            // needed.
            if (Math.abs(dx) < mapW / 2 && Math.abs(dy) < mapH / 2) {
                graphics.setClip(0, minY, 320, clipHeight);

                // Vertical bobbing is derived from bobPhase, so the marker floats over the target.
                int floatOffset = 10 * sin(bobPhase << 2 & 0xff) / 3;

                int sx = (worldX >> 8) + cameraX;
                int sy = (worldY - floatOffset >> 8) + cameraY - 20;

                if (vertical) {
                    if ((animState2 != 8 || (inputMask & 2) == 0 || (inputMask & 4) != 0) && animState2 != 88) {
                        for (int i = 0; i < 10; i++) {
                            graphics.setColor(10027161);
                            graphics.drawLine(sx - ((10 - i) / 3), (sy) + i, sx, (sy) + i);
                            graphics.setColor(13369565);
                            graphics.drawLine(sx + 1, ((sy) + i), (sx + 1) + ((10 - i) / 3),
                                    ((sy) + i));
                            graphics.setColor(14483660);
                            graphics.drawLine(sx - ((10 - i) / 3), (sy) - i, sx, (sy) - i);
                            graphics.setColor(16738047);
                            graphics.drawLine(sx + 1, ((sy) - i), (sx + 1) + ((10 - i) / 3),
                                    ((sy) - i));
                        }
                    }
                } else {
                    if (!reverse) {

                        for (int i = 0, ofsty = (sy - (15 / 2)); i < 15; i++) {
                            graphics.drawLine(sx - ((15 - i) / 3), (ofsty + i), sx + ((15 - i) / 3), ofsty + i);
                        }

                    }
                }
                return;
            }

            if (!dialogMode && !skipPause) {
                int offset = 10;

                // The edge is chosen by comparing dx and dy against the screen's aspect. A target
                // that is relatively more vertical gets its arrow on the top or bottom edge,
                // otherwise on the left or right.
                if (Math.abs(dx / 198) < Math.abs(dy / 320)) {
                    int sy;
                    int dir;
                    // The product is taken in long so that 150 * dx * 320 does not overflow int.
                    int sx = (int) (160L + 150L * dx * 320L / Math.abs(dy * 198));

                    if (dy > 0) {
                        sy = minY + clipHeight - offset - 1;
                        dir = 1;
                    } else {
                        sy = minY + offset;
                        dir = -1;
                    }

                    for (int i = 0; i < offset; i++) {
                        graphics.drawLine(sx - (offset - i), sy + i * dir, sx + (offset - i), sy + i * dir);
                    }
                    graphics.setColor(0xffffff);
                    graphics.drawLine(sx - offset, sy, sx, sy + dir * offset);
                    graphics.drawLine((sx) + offset, sy, sx, sy + dir * offset);
                    graphics.drawLine(sx - offset, sy, (sx) + offset, sy);

                    // The thrust sprite blinks on for 4 of every 8 frames. Each of those frames
                    // costs 100 fuel.
                    if (fire && fuel > 0 && frameCounter3 % 8L < 4L) {
                        fuel -= 100;
                        hud.setPalette(1);
                        if ((bonus == null || (player.flags & 512) == 0 || allowInput)
                                && (combatMode || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                // 32 | 1 and 16 | 1 are the Graphics BOTTOM|HCENTER and
                                // TOP|HCENTER bits. They turn the sprite to face the arrow's
                                // direction.
                                hud.drawText(graphics, 37, sx, sy - 1, 32 | 1);
                            } else {
                                hud.drawText(graphics, 37, sx, sy + 1, 16 | 1);
                            }
                        }
                    }

                } else {

                    int sx;
                    int sy;
                    int dir;

                    sy = (int) (clipHeight / 2 + minY
                            + (long) ((clipHeight - 20) / 2) * dy * clipHeight / Math.abs(dx * 320));

                    if (dx > 0) {
                        sx = (320 - 10 - 1);
                        dir = 1;
                    } else {
                        sx = 10;
                        dir = -1;
                    }

                    for (int i = 0; i < offset; i++) {
                        graphics.drawLine(sx + i * dir, sy - (offset - i), sx + i * dir, sy + (offset - i));
                    }
                    graphics.setColor(0xffffff);

                    graphics.drawLine(sx, sy - offset, (sx) + dir * offset, sy);
                    graphics.drawLine(sx, (sy) + offset, (sx) + dir * offset, sy);
                    graphics.drawLine(sx, (sy) - offset, sx, (sy) + offset);

                    if (fire && fuel > 0 && frameCounter3 % 8L < 4L) {
                        fuel -= 100;
                        hud.setPalette(1);
                        if ((bonus == null || (player.flags & 512) == 0 || allowInput)
                                && (combatMode || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                // 8 | 2 and 4 | 2 are the Graphics RIGHT|VCENTER and LEFT|VCENTER
                                // bits.
                                hud.drawText(graphics, 37, sx - 1, sy, 8 | 2);
                            } else {
                                hud.drawText(graphics, 37, sx + 2, sy, 4 | 2);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawHealthBar(Actor actor) {
        int sx, sy;

        int hpPixels, barColor;
        int barSprite;

        sx = (actor.x >> 8) + cameraX;
        sy = (actor.y - actor.stats[9]) >> 8;
        sy += cameraY;

        sy = Math.max(sy, 16);
        sy = sy + 25;

        if (sy - 4 <= 16) {
            sy += 16 - sy + 12;
        }

        hpPixels = targetHealth;

        if (actor.props[0] == 4) {
            barSprite = 54;
            barColor = 0xff;
        } else {
            if (actor.props[0] == 6) {
                // Health counts double for kind 6.
                hpPixels <<= 1;
                barSprite = 57;
            } else {
                barSprite = 56;
            }
            barColor = 0xff862d;
        }
        // 500 health maps to 16 pixels. The bar is capped at 48 pixels, which fits inside the
        // 50-pixel white frame; 1500 health or more fills it.
        hpPixels = (hpPixels << 4) / 500;
        if (hpPixels > 48) {
            hpPixels = 48;
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(sx - 24 - 1, sy - 3, 50, 6);
        graphics.setColor(barColor);
        graphics.fillRect(sx - 24, sy - 2, hpPixels, 4);
        // The row just above the bar is stored in healthBarY.
        healthBarY = sy - 11;
        hud.drawText(graphics, barSprite, sx, sy - 4, 32 | 1);
    }

    public static int dirtyFlags;
    private static boolean hasTitle;
    private static int scrollX, scrollY;
    private static int healthBarY;

    static void addMessage(String msg, int duration, boolean instant) {

        // msg must not be null. hasTitle reflects only the most recently added message.
        if (msg.equals(getString(82))) {
            hasTitle = true;
        } else {
            hasTitle = false;

        }
        // An instant message overwrites slot 0 and restarts the timer without growing the queue.
        if (instant) {
            labelTimer = 0;
            labels[0] = msg;
            labelStates[0] = duration;
            if (labelCount == 0) {
                labelCount = 1;
            }

            dirtyFlags |= 1;
        } else {
            labelCount++;
            // The queue holds at most 5 messages. Older entries are shifted out from the front
            // until the new one fits.
            while (labelCount > 5) {
                removeMessage();
            }
            labels[labelCount - 1] = msg;
            labelStates[labelCount - 1] = duration;

            // The timer restarts only when the queue was empty before this message.
            if (labelCount == 1) {
                labelTimer = 0;
                dirtyFlags |= 1;
            }
        }
    }

    private static void removeMessage() {

        if (labelCount > 0) {
            labelCount--;
            // Entries shift down one slot. Slot 4 keeps its old content until it is overwritten.
            for (int i = 1; i < 5; i++) {
                labels[i - 1] = labels[i];
                labelStates[i - 1] = labelStates[i];

            }

            dirtyFlags |= 1;
        }
    }

    private static void clearMessages() {
        while (labelCount > 0) {
            removeMessage();

        }
    }

    private static Animation headerImage;

    private static void drawBanner(int x, int y, boolean update, int line) {
        Animation img = sprites[1];

        if (headerImage != null) {
            img = headerImage;
        }

        if (line > 0) {
            img.drawFrame(graphics, 4, 160, y, 0, 0, 0);
        } else {
            img.drawFrame(graphics, 3, 160, y, 0, 0, 0);
        }

    }

    private static void drawStatusBar() {

        if (fading) {
            return;
        }

        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0x000000);
        // Clears the 26-row status strip at the bottom of the 240-row screen.
        graphics.fillRect(0, 240 - 26, 320, 26);

        if (!bannerActive || actionDelay != -1) {
            drawSoftKeys(33, -1, -1);

        }

        // Restores the play-area clip of rows 16..213 for later drawing.
        graphics.setClip(0, 16, 320, 198);

    }

    private static void startTransition(boolean in) {
        fadeFlag = in;
        fading = true;
        // A transition always starts from phase 1 with a timer of 1500 and no offset.
        fadeTimer = 1500;
        fadePhase = 1;
        fadeOffset = 0;
    }

}
