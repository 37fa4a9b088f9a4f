import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    static byte[] dataBuffer;

    private static boolean backgroundPending = true; // while set, the background image is not drawn

    static Graphics graphics = null;

    // point lists: [row][x, y, flags, ...] in entries of 7 ints
    static int[][] levelMapA;

    static Animation[] sprites;
    static int nextActorIndex;

    private static Animation infoPanel;
    private static Image backgroundImage2;

    private static void drawProgress(int percent) {
        // Resets any earlier clip so the full screen can be redrawn.
        graphics.setClip(0, 0, 320, 240);
        if (backgroundImage2 == null || backgroundPending) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(0xECB2FF);
            if (infoPanel != null) {
                infoPanel.setLineSpacing(2);
                infoPanel.drawText(graphics, 0, 317, 201, 40);
            }
        } else {
            graphics.drawImage(backgroundImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xECB2FF);
        }
        graphics.fillRect(0, 0xCC, 0x140, 5);
        graphics.setColor(0x67B7F5);
        // The argument is used as the bar width in pixels, out of 320.
        graphics.fillRect(0, 0xCC, percent, 5);
        // Starts at 209, right under the 5-pixel bar at 204, and its height of 31 reaches the
        // bottom at 240.
        drawGradientBar(graphics, 0, 0xD1, 0x140, 0x1F, 0xFFFFFF, 0x8D3CB9, true);
    }

    // Returns (row << 8 | entry) of the nearest entry lying in the given direction, or -1.
    private static short findNearestIndex(int mapY, int mapX, int direction) {
        // The direction picks a flag bit two places apart, so direction 3 tests bit 6 (0x40); if
        // it is clear, no search is done.
        int fx = GameEngine.levelMapA[mapY][mapX + 2];
        if ((fx & 1 << (direction << 1)) == 0) {
            return -1;
        }
        int x = GameEngine.levelMapA[mapY][mapX];
        int y = GameEngine.levelMapA[mapY][mapX + 1];
        int nearest = 0xFFFFFFF;
        byte nearestX = -1;
        byte y2 = (byte) mapY;
        // Entries are 7 ints wide, so mapX must be a multiple of 7 for the skip below to match
        // itself.
        for (int sti = 0; sti < GameEngine.levelMapA[mapY].length; sti += 7) {
            if (sti != mapX) {
                switch (direction) {
                    case 0:
                        if (GameEngine.levelMapA[mapY][sti + 1] == y && GameEngine.levelMapA[mapY][sti] >= x) {
                            break;
                        }
                        continue;

                    case 1:
                        if (GameEngine.levelMapA[mapY][sti] == x && GameEngine.levelMapA[mapY][sti + 1] <= y) {
                            break;
                        }
                        continue;

                    case 2:
                        if (GameEngine.levelMapA[mapY][sti + 1] == y && GameEngine.levelMapA[mapY][sti] <= x) {
                            break;
                        }
                        continue;

                    case 3:
                        if (GameEngine.levelMapA[mapY][sti] == x && GameEngine.levelMapA[mapY][sti + 1] >= y) {
                            break;
                        }
                        continue;

                    default:
                        break;
                }
                int res;
                // Squared distances are compared, so no root is needed; with the strict less-than,
                // the first of two equal entries wins.
                if ((res = (GameEngine.levelMapA[mapY][sti] - x) * (GameEngine.levelMapA[mapY][sti] - x) +
                        (GameEngine.levelMapA[mapY][sti + 1] - y) * (GameEngine.levelMapA[mapY][sti + 1] - y)) < nearest) {
                    nearest = res;
                    nearestX = (byte) (sti / 7);
                }
            }
        }
        // Packs the entry number, not the int offset, under the row: row 2, entry 3 gives 0x0203.
        return nearestX == -1 ? -1 : (short) ((nearestX & 0xFF) | (y2 & 0xFF) << 8);
    }

    private static void loadTileMap(int mdx, int gsx, int z,
                                    boolean hMirror, boolean vMirror) {
        GameEngine.sprites[mdx] = new Animation();
        byte[] mbyteData = readEntry(gsx);
        GameEngine.sprites[mdx].load(mbyteData, 0);
        // 1 >> y is nonzero only for y = 0, so the body runs exactly once.
        for (int y = 0; (1 >> y) != 0; y++) {
            GameEngine.sprites[mdx].buildFrames(0, 0, -1, -1);
            GameEngine.sprites[mdx].freeRawData();
        }

        System.gc();
    }
}
