import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {

    static int[] frameData;
    static int textWidth;
    static int[] lineWidths = new int[50];
    static int lineHeight;
    private static short[] charTable;

    // Lines of the last layout: start and end index in the text and width in px.
    private static int lineCount;
    private static int[] lineStarts = new int[50];
    private static int[] lineEnds = new int[50];
    private static int[] lineSizes = new int[50];

    int frameCount;
    boolean usesPalettes;
    int moduleCount;
    byte[] moduleData;
    int[] frameWidths;
    int[] frameHeights;

    private int[] frameOffsetX;
    private int[] frameOffsetY;
    private int[] pixelOffsets;
    private byte[] rawData;
    private int[] colors;
    private int colorCount;
    private Image[][] images;
    private short[][] sequenceFrames;
    private byte[][] sequenceTicks;

    private int palette;
    private int lineSpacing;
    private int mode = 1;

    Animation() {
    }

    static void registerTable(short[] table) {
        charTable = table;
    }

    /**
     * Little-endian layout:
     *   u8 P palettes, u8 C colours per palette, P*C u32 ARGB (index 0 is transparent),
     *   u16 F frames, each { s8 ox, s8 oy, u8 w, u8 h, w*h u8 colour index (row-major) },
     *   u16 S sequences, each { u8 n, n * { u16 frame, u8 ticks } } (ticks 0 holds the frame).
     * frameCount is the palette count; frames are drawn with their top-left at (x+ox, y+oy).
     */
    final void load(byte[] d, int off) {
        frameCount = d[off++] & 0xFF;
        colorCount = d[off++] & 0xFF;
        colors = new int[frameCount * colorCount];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8 | (d[off + 2] & 0xFF) << 16 | (d[off + 3] & 0xFF) << 24;
            off += 4;
        }

        int frames = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8;
        off += 2;
        frameOffsetX = new int[frames];
        frameOffsetY = new int[frames];
        frameWidths  = new int[frames];
        frameHeights = new int[frames];
        pixelOffsets = new int[frames];
        for (int i = 0; i < frames; i++) {
            frameOffsetX[i] = d[off];
            frameOffsetY[i] = d[off + 1];
            frameWidths[i]  = d[off + 2] & 0xFF;
            frameHeights[i] = d[off + 3] & 0xFF;
            off += 4;
            pixelOffsets[i] = off;
            off += frameWidths[i] * frameHeights[i];
        }

        int sequences = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8;
        off += 2;
        sequenceFrames = new short[sequences][];
        sequenceTicks  = new byte[sequences][];
        for (int s = 0; s < sequences; s++) {
            int n = d[off++] & 0xFF;
            sequenceFrames[s] = new short[n];
            sequenceTicks[s]  = new byte[n];
            for (int i = 0; i < n; i++) {
                sequenceFrames[s][i] = (short) ((d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8);
                sequenceTicks[s][i]  = d[off + 2];
                off += 3;
            }
        }

        moduleCount  = frames;
        moduleData   = new byte[0];
        usesPalettes = false;
        rawData = d;
        images  = new Image[frameCount][frames];
    }

    final void buildFrames(int palette, int unused1, int unused2, int unused3) {
        for (int f = 0; f < frameWidths.length; f++) {
            getImage(palette, f);
        }
    }

    final void freeRawData() {
        rawData = null;
    }

    final void stop() {
        rawData = null;
        images  = null;
    }

    // Images are made on first use, so a palette that was never built is built when drawn.
    private Image getImage(int p, int f) {
        Image image = images[p][f];
        if (image == null && rawData != null) {
            int w = frameWidths[f];
            int h = frameHeights[f];
            if (w == 0 || h == 0) {
                return null;
            }

            int size = w * h;
            int[] argb = frameData != null && frameData.length >= size ? frameData : new int[size];
            int src = pixelOffsets[f];
            int base = p * colorCount;
            for (int i = 0; i < size; i++) {
                int index = rawData[src + i] & 0xFF;
                argb[i] = index == 0 ? 0 : colors[base + index];
            }
            image = Image.createRGBImage(argb, w, h, true);
            images[p][f] = image;
        }
        return image;
    }

    final int getFrameCount(int seq) {
        return sequenceFrames[seq].length;
    }

    final int getFrameDuration(int seq, int f) {
        return sequenceTicks[seq][f] & 0xFF;
    }

    final int getFrameWidth(int f) {
        return frameWidths[f];
    }

    final int getFrameHeight(int f) {
        return frameHeights[f];
    }

    // flip bit 0 mirrors the frame about x, bit 1 about y.
    final void drawFrame(Graphics g, int f, int x, int y, int flip, int unused1, int unused2) {
        int left = (flip & 1) != 0 ? x - frameOffsetX[f] - frameWidths[f] : x + frameOffsetX[f];
        int top  = (flip & 2) != 0 ? y - frameOffsetY[f] - frameHeights[f] : y + frameOffsetY[f];
        drawPart(g, f, left, top, flip);
    }

    final void drawSequenceFrame(Graphics g, int seq, int f, int x, int y, int flip, int unused1, int unused2) {
        drawFrame(g, sequenceFrames[seq][f], x, y, flip, 0, 0);
    }

    final void drawSequence(Graphics g, int seq, int x, int y, int flip) {
        drawSequenceFrame(g, seq, 0, x, y, flip, 0, 0);
    }

    // Draws frame f with its top-left at (x,y), mirrored inside its box.
    final void drawPart(Graphics g, int f, int x, int y, int flip) {
        Image image = getImage(palette, f);
        if (image == null) {
            return;
        }

        // MIDP transforms: 2 mirrors in x, 1 in y, 3 both.
        int transform = ((flip & 1) != 0 ? 2 : 0) ^ ((flip & 2) != 0 ? 1 : 0);
        g.drawRegion(image, 0, 0, frameWidths[f], frameHeights[f], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // out receives left, top, right, bottom in 8.8 fixed point.
    final void computeBounds(int[] out, int seq, int f, int x, int y, int flip, int unused1, int unused2) {
        int frame = sequenceFrames[seq][f];
        int w = frameWidths[frame] << 8;
        int h = frameHeights[frame] << 8;
        out[0] = (flip & 1) != 0 ? x - (frameOffsetX[frame] << 8) - w : x + (frameOffsetX[frame] << 8);
        out[1] = (flip & 2) != 0 ? y - (frameOffsetY[frame] << 8) - h : y + (frameOffsetY[frame] << 8);
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    final void setPalette(int p) {
        palette = p;
    }

    final void setLineSpacing(int s) {
        lineSpacing = s;
    }

    final void setMode(int m) {
        mode = m;
    }

    final int getMode() {
        return mode;
    }

    private static int getGlyph(char c) {
        return c < charTable.length ? charTable[c] : -1;
    }

    // Unmapped characters advance like a space.
    private int getAdvance(char c) {
        int f = getGlyph(c);
        if (f < 0) {
            f = getGlyph(' ');
        }
        return f < 0 ? 0 : frameWidths[f];
    }

    private static void addLine(int start, int end, int width) {
        if (lineCount == lineStarts.length) {
            int[] starts = new int[lineCount * 2];
            int[] ends   = new int[lineCount * 2];
            int[] sizes  = new int[lineCount * 2];
            System.arraycopy(lineStarts, 0, starts, 0, lineCount);
            System.arraycopy(lineEnds, 0, ends, 0, lineCount);
            System.arraycopy(lineSizes, 0, sizes, 0, lineCount);
            lineStarts = starts;
            lineEnds   = ends;
            lineSizes  = sizes;
        }
        lineStarts[lineCount] = start;
        lineEnds[lineCount]   = end;
        lineSizes[lineCount]  = width;
        if (lineCount < lineWidths.length) {
            // Blank lines count as 1 px, so a zero entry always means past the last line.
            lineWidths[lineCount] = width > 0 ? width : 1;
        }
        if (width > textWidth) {
            textWidth = width;
        }
        lineCount++;
    }

    /**
     * Splits s into lines: at '\n', at the two-character code backslash-n and, when width is
     * above 0, at the last space that keeps the line within width. A word wider than width stays
     * whole on its own line. Backslash and a digit is a palette code and takes no room.
     */
    final void layoutText(String s, int width, int unused1, int unused2) {
        for (int i = 0; i < lineWidths.length; i++) {
            lineWidths[i] = 0;
        }
        lineCount = 0;
        textWidth = 0;
        lineHeight = frameHeights[0];

        int length = s.length();
        int start = 0;
        int w = 0;
        int space = -1;
        int spaceWidth = 0;
        for (int i = 0; i < length; ) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < length) {
                char code = s.charAt(i + 1);
                if (code == 'n') {
                    addLine(start, i, w);
                    i += 2;
                    start = i;
                    w = 0;
                    space = -1;
                    continue;
                }
                if (code >= '0' && code <= '9') {
                    i += 2;
                    continue;
                }
            }
            if (c == '\n') {
                addLine(start, i, w);
                start = ++i;
                w = 0;
                space = -1;
                continue;
            }

            int advance = getAdvance(c);
            if (c == ' ') {
                space = i;
                spaceWidth = w;
            } else if (width > 0 && w + advance > width && space >= 0) {
                // The word in progress moves to the next line; the space is dropped.
                addLine(start, space, spaceWidth);
                w -= spaceWidth + getAdvance(' ');
                start = space + 1;
                space = -1;
            }
            w += advance;
            i++;
        }
        addLine(start, length, w);
    }

    // Lays s out and draws lines [from, to) as one block placed by anchor; returns its height.
    private int drawLines(Graphics g, String s, int x, int y, int anchor, int width, int from, int to) {
        layoutText(s, width, -1, -1);
        if (to > lineCount) {
            to = lineCount;
        }

        int pitch = frameHeights[0] + lineSpacing;
        int height = to > from ? (to - from) * pitch - lineSpacing : 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        // The anchor places the block, as wide as its widest line; mode aligns each line in it
        // the same way (HCENTER, RIGHT, else LEFT).
        int left = (anchor & Graphics.HCENTER) != 0 ? x - (textWidth >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - textWidth : x;
        for (int line = 0; line < to; line++) {
            boolean shown = line >= from;
            int penX = left;
            if ((mode & Graphics.HCENTER) != 0) {
                penX += (textWidth >> 1) - (lineSizes[line] >> 1);
            } else if ((mode & Graphics.RIGHT) != 0) {
                penX += textWidth - lineSizes[line];
            }

            // Palette codes of lines above the first shown one still take effect.
            for (int i = lineStarts[line]; i < lineEnds[line]; i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < lineEnds[line]) {
                    char code = s.charAt(i + 1);
                    if (code >= '0' && code <= '9') {
                        palette = code - '0';
                        i++;
                        continue;
                    }
                }
                if (shown) {
                    int f = getGlyph(c);
                    if (f >= 0) {
                        drawFrame(g, f, penX, y, 0, 0, 0);
                    }
                    penX += getAdvance(c);
                }
            }
            if (shown) {
                y += pitch;
            }
        }
        return height;
    }

    final int drawText(Graphics g, int id, int x, int y, int anchor) {
        return drawLines(g, GameEngine.getString(id), x, y, anchor, 0, 0, Integer.MAX_VALUE);
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, 0, 0, Integer.MAX_VALUE);
    }

    // Right-aligned at x, bottom at y; returns the left end.
    final int drawString(Graphics g, int x, int y, String s) {
        drawString(g, s, x, y, Graphics.BOTTOM | Graphics.RIGHT);
        return x - textWidth;
    }

    final int drawNumber(Graphics g, int x, int y, int value) {
        return drawString(g, x, y, String.valueOf(value));
    }

    final void drawWrappedString(Graphics g, String s, int x, int y, int width, int anchor) {
        drawLines(g, s, x, y, anchor, width, 0, Integer.MAX_VALUE);
    }

    final void drawWrappedText(Graphics g, int id, int x, int y, int width, int anchor) {
        drawLines(g, GameEngine.getString(id), x, y, anchor, width, 0, Integer.MAX_VALUE);
    }

    final void drawBoxed(Graphics g, int id, int x, int y, int anchor, int width, boolean unused) {
        drawLines(g, GameEngine.getString(id), x, y, anchor, width, 0, Integer.MAX_VALUE);
    }

    final void drawBoxedText(Graphics g, String s, int x, int y, int anchor, int width, boolean unused) {
        drawLines(g, s, x, y, anchor, width, 0, Integer.MAX_VALUE);
    }

    final void drawScrolledText(Graphics g, String s, int x, int y, int anchor, int width, int from, int to, boolean unused) {
        drawLines(g, s, x, y, anchor, width, from, to);
    }
}
