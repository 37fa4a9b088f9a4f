import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data archives from the plain text sources in a data folder.
 *
 * Usage: java src/tools/MakeArchives.java SOURCE_DIR OUTPUT_DIR
 *
 * Every file SOURCE_DIR/x.txt whose name is one letter becomes the archive OUTPUT_DIR/x. An archive
 * is a u16 entry count, one s32 offset per entry counted from the end of that header, then the
 * entries; all numbers are little-endian. One empty entry is always added at the end, so that the
 * last real entry has an offset after it.
 *
 * Source syntax (see README.txt in the data folder): "#" starts a comment; "entry KIND args" starts
 * an entry and the lines up to the next "entry" are its body; "include FILE" reads another file's
 * lines in place.
 */
public class MakeArchives {

    static File sourceDir;
    static Map<String, List<String>> spriteSources = new HashMap<>();
    static List<String[]> glyphs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        sourceDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        readSprites(readLines("sprites.txt"));
        readGlyphs(readLines("font.txt"));
        File[] files = sourceDir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (name.length() == 5 && name.endsWith(".txt")) {
                String archive = name.substring(0, 1);
                byte[] data = buildArchive(readLines(name));
                try (FileOutputStream out = new FileOutputStream(new File(outDir, archive))) {
                    out.write(data);
                }
            }
        }
    }

    // ---------------------------------------------------------------- source reading

    /** Lines of a source file with "include" expanded; comments are kept for the string bodies. */
    static List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(sourceDir, name).toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.startsWith("include ")) {
                lines.addAll(readLines(t.substring(8).trim()));
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    static String stripComment(String line) {
        int hash = line.indexOf('#');
        return (hash >= 0 ? line.substring(0, hash) : line).trim();
    }

    static List<Integer> numbers(String line) {
        List<Integer> values = new ArrayList<>();
        for (String word : stripComment(line).split("[\\s,]+")) {
            if (!word.isEmpty()) {
                values.add(number(word));
            }
        }
        return values;
    }

    static int number(String word) {
        if (word.startsWith("0x") || word.startsWith("0X")) {
            return (int) Long.parseLong(word.substring(2), 16);
        }
        if (word.startsWith("-0x")) {
            return -(int) Long.parseLong(word.substring(3), 16);
        }
        return Integer.parseInt(word);
    }

    // ---------------------------------------------------------------- archive

    static byte[] buildArchive(List<String> lines) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        String[] head = null;
        List<String> body = new ArrayList<>();
        for (String line : lines) {
            String t = stripComment(line);
            if (t.startsWith("entry ") || t.equals("entry")) {
                if (head != null) {
                    entries.add(buildEntry(head, body));
                }
                head = t.split("\\s+");
                body = new ArrayList<>();
            } else if (head != null) {
                body.add(line);
            }
        }
        if (head != null) {
            entries.add(buildEntry(head, body));
        }
        entries.add(new byte[0]);
        Out out = new Out();
        out.u16(entries.size());
        int offset = 0;
        for (byte[] e : entries) {
            out.s32(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return out.toByteArray();
    }

    static byte[] buildEntry(String[] head, List<String> body) throws IOException {
        String kind = head.length > 1 ? head[1] : "empty";
        Out out = new Out();
        switch (kind) {
            case "empty":
                break;
            case "cos": {
                // entry cos COUNT AMPLITUDE: s32 round(AMPLITUDE * cos(2 pi i / COUNT))
                int count = number(head[2]);
                int amplitude = number(head[3]);
                for (int i = 0; i < count; i++) {
                    out.s32((int) Math.round(amplitude * Math.cos(2 * Math.PI * i / count)));
                }
                break;
            }
            case "bytes":
                // raw bytes; "zeros N" adds N zero bytes
                for (int v : values(body)) {
                    out.write(v);
                }
                break;
            case "bytearray": {
                List<Integer> v = values(body);
                out.u16(v.size());
                for (int x : v) {
                    out.write(x);
                }
                break;
            }
            case "shortarray": {
                List<Integer> v = values(body);
                out.u16(v.size());
                for (int x : v) {
                    out.u16(x);
                }
                break;
            }
            case "bytes2d":
            case "shorts2d":
            case "ints2d": {
                List<List<Integer>> rows = rows(body);
                out.write(rows.size());
                for (List<Integer> row : rows) {
                    out.u16(row.size());
                    for (int x : row) {
                        if (kind.equals("bytes2d")) {
                            out.write(x);
                        } else if (kind.equals("shorts2d")) {
                            out.u16(x);
                        } else {
                            out.s32(x);
                        }
                    }
                }
                break;
            }
            case "strings":
                writeStrings(out, number(head[2]), body);
                break;
            case "objects":
                writeObjects(out, body);
                break;
            case "sprite":
                writeSprite(out, head[2]);
                break;
            case "font":
                // entry font SCALE RRGGBB... : the glyphs of font.txt, one palette per colour
                writeFont(out, number(head[2]), java.util.Arrays.copyOfRange(head, 3, head.length));
                break;
            case "chartable":
                writeCharTable(out);
                break;
            case "png":
                writePng(out, number(head[2]), number(head[3]), (int) Long.parseLong(head[4], 16));
                break;
            case "midi":
                writeMidi(out, number(head[2]), values(body));
                break;
            case "wav":
                writeWav(out, number(head[2]), number(head[3]));
                break;
            default:
                throw new IOException("unknown entry kind " + kind);
        }
        return out.toByteArray();
    }

    /** All numbers of a body; "zeros N" stands for N zeros, "fill N V" for N times V; "row" is ignored. */
    static List<Integer> values(List<String> body) {
        List<Integer> v = new ArrayList<>();
        for (String line : body) {
            String t = stripComment(line);
            if (t.startsWith("zeros ")) {
                int n = number(t.substring(6).trim());
                for (int i = 0; i < n; i++) {
                    v.add(0);
                }
            } else if (t.startsWith("fill ")) {
                List<Integer> nv = numbers(t.substring(5));
                for (int i = 0; i < nv.get(0); i++) {
                    v.add(nv.get(1));
                }
            } else if (!t.isEmpty()) {
                v.addAll(numbers(t.startsWith("row") ? t.substring(3) : t));
            }
        }
        return v;
    }

    /** A line starting with "row" starts a new row; other lines continue the current row. */
    static List<List<Integer>> rows(List<String> body) {
        List<List<Integer>> rows = new ArrayList<>();
        for (String line : body) {
            String t = stripComment(line);
            if (t.equals("row") || t.startsWith("row ")) {
                rows.add(new ArrayList<>());
                t = t.substring(3);
            }
            if (!t.trim().isEmpty()) {
                List<String> one = new ArrayList<>();
                one.add(t);
                rows.get(rows.size() - 1).addAll(values(one));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- strings

    /** Body lines "ID text"; every string ends with one zero byte; ids not given are empty. */
    static void writeStrings(Out out, int count, List<String> body) throws IOException {
        String[] texts = new String[count];
        for (String line : body) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            int space = t.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? t : t.substring(0, space));
            texts[id] = space < 0 ? "" : t.substring(space + 1).trim();
        }
        for (String s : texts) {
            if (s != null) {
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }
            out.write(0);
        }
    }

    // ---------------------------------------------------------------- object tables

    /**
     * Body: "chunk" starts the records of the next block type; "group TYPE VALUES" starts a group of
     * records of that type with that many values each; each following line is one record.
     * Written as: per chunk s8 record count, then per group u8 type, u8 count, u8 value count and
     * the values as s16.
     */
    static void writeObjects(Out out, List<String> body) throws IOException {
        List<List<int[]>> chunks = new ArrayList<>();
        List<int[]> groupHeads = null;
        List<List<List<Integer>>> chunkGroups = new ArrayList<>();
        List<List<Integer>> records = null;
        List<List<int[]>> heads = new ArrayList<>();
        for (String line : body) {
            String t = stripComment(line);
            if (t.isEmpty()) {
                continue;
            }
            if (t.equals("chunk")) {
                heads.add(new ArrayList<>());
                chunkGroups.add(new ArrayList<>());
            } else if (t.startsWith("group ")) {
                List<Integer> v = numbers(t.substring(6));
                heads.get(heads.size() - 1).add(new int[] {v.get(0), v.get(1)});
                chunkGroups.get(chunkGroups.size() - 1).add(new ArrayList<>());
            } else {
                List<List<Integer>> groups = chunkGroups.get(chunkGroups.size() - 1);
                List<Integer> v = numbers(t);
                int[] h = heads.get(heads.size() - 1).get(groups.size() - 1);
                if (v.size() != h[1]) {
                    throw new IOException("record of type " + h[0] + " needs " + h[1] + " values: " + t);
                }
                groups.get(groups.size() - 1).addAll(v);
            }
        }
        for (int c = 0; c < heads.size(); c++) {
            int total = 0;
            for (int g = 0; g < heads.get(c).size(); g++) {
                total += chunkGroups.get(c).get(g).size() / heads.get(c).get(g)[1];
            }
            out.write(total);
            for (int g = 0; g < heads.get(c).size(); g++) {
                int[] h = heads.get(c).get(g);
                List<Integer> v = chunkGroups.get(c).get(g);
                out.write(h[0]);
                out.write(v.size() / h[1]);
                out.write(h[1]);
                for (int x : v) {
                    out.u16(x);
                }
            }
        }
    }

    // ---------------------------------------------------------------- sprites and fonts

    /** sprites.txt: "sprite NAME" starts a sprite; its lines follow. */
    static void readSprites(List<String> lines) {
        List<String> current = null;
        for (String line : lines) {
            String t = stripComment(line);
            if (t.startsWith("sprite ")) {
                current = new ArrayList<>();
                spriteSources.put(t.substring(7).trim(), current);
            } else if (current != null && !t.isEmpty()) {
                current.add(t);
            }
        }
    }

    /** font.txt: "CHAR row row row row row", rows of '#' (ink) and '.' (blank); "space" for ' '. */
    static void readGlyphs(List<String> lines) {
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("//")) {
                continue;
            }
            String[] w = t.split("\\s+");
            if (w[0].equals("space")) {
                w[0] = " ";
            }
            glyphs.add(w);
        }
    }

    static final class Frame {
        int ox, oy, w, h;
        byte[] pixels;
    }

    /**
     * Layout read by Animation.load: u8 palettes P, u8 colours C, P*C u32 ARGB (index 0 transparent),
     * u16 frames, per frame s8 ox, s8 oy, u8 w, u8 h, w*h u8 colour index, u16 sequences, per
     * sequence u8 n and n times (u16 frame, u8 ticks).
     *
     * Sprite lines: "palette RRGGBB..." adds a palette; "frames N OX OY W H COLOUR" adds N frames filled
     * with one colour; "frame OX OY W H" followed by H lines of digits adds a drawn frame; "seqs N" adds
     * sequences showing frame (sequence index mod frame count); "seq F:T F:T..." adds one sequence.
     */
    static void writeSprite(Out out, String name) throws IOException {
        List<String> src = spriteSources.get(name);
        if (src == null) {
            throw new IOException("no sprite " + name);
        }
        List<int[]> palettes = new ArrayList<>();
        List<Frame> frames = new ArrayList<>();
        List<int[]> seqs = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            String[] w = src.get(i).split("\\s+");
            switch (w[0]) {
                case "palette": {
                    int[] p = new int[w.length - 1];
                    for (int k = 1; k < w.length; k++) {
                        p[k - 1] = 0xFF000000 | Integer.parseInt(w[k], 16);
                    }
                    palettes.add(p);
                    break;
                }
                case "frames": {
                    int n = number(w[1]);
                    for (int k = 0; k < n; k++) {
                        Frame f = box(number(w[2]), number(w[3]), number(w[4]), number(w[5]));
                        java.util.Arrays.fill(f.pixels, (byte) number(w[6]));
                        frames.add(f);
                    }
                    break;
                }
                case "frame": {
                    Frame f = box(number(w[1]), number(w[2]), number(w[3]), number(w[4]));
                    for (int y = 0; y < f.h; y++) {
                        String row = src.get(++i);
                        for (int x = 0; x < f.w; x++) {
                            char c = row.charAt(x);
                            f.pixels[y * f.w + x] = (byte) (c >= '0' && c <= '9' ? c - '0' : 0);
                        }
                    }
                    frames.add(f);
                    break;
                }
                case "seqs": {
                    int n = number(w[1]);
                    for (int k = 0; k < n; k++) {
                        seqs.add(new int[] {seqs.size() % frames.size(), 0});
                    }
                    break;
                }
                case "variantseqs": {
                    int n = number(w[1]);
                    for (int k = 0; k < n; k++) {
                        seqs.add(new int[] {(seqs.size() >> 4) % frames.size(), 0});
                    }
                    break;
                }
                case "seq": {
                    int[] s = new int[(w.length - 1) * 2];
                    for (int k = 1; k < w.length; k++) {
                        String[] ft = w[k].split(":");
                        s[2 * k - 2] = number(ft[0]);
                        s[2 * k - 1] = number(ft[1]);
                    }
                    seqs.add(s);
                    break;
                }
                default:
                    throw new IOException("sprite " + name + ": " + src.get(i));
            }
        }
        writeSpriteData(out, palettes, frames, seqs);
    }

    static Frame box(int ox, int oy, int w, int h) {
        Frame f = new Frame();
        f.ox = ox;
        f.oy = oy;
        f.w = w;
        f.h = h;
        f.pixels = new byte[w * h];
        return f;
    }

    static void writeSpriteData(Out out, List<int[]> palettes, List<Frame> frames, List<int[]> seqs) {
        int colours = 1;
        for (int[] p : palettes) {
            colours = Math.max(colours, p.length + 1);
        }
        out.write(palettes.size());
        out.write(colours);
        for (int[] p : palettes) {
            out.s32(0);
            for (int k = 1; k < colours; k++) {
                out.s32(k - 1 < p.length ? p[k - 1] : 0);
            }
        }
        out.u16(frames.size());
        for (Frame f : frames) {
            out.write(f.ox);
            out.write(f.oy);
            out.write(f.w);
            out.write(f.h);
            out.write(f.pixels);
        }
        out.u16(seqs.size());
        for (int[] s : seqs) {
            out.write(s.length / 2);
            for (int k = 0; k < s.length; k += 2) {
                out.u16(s[k]);
                out.write(s[k + 1]);
            }
        }
    }

    /** One frame per glyph of font.txt, scaled, with one blank column and row after the glyph. */
    static void writeFont(Out out, int scale, String[] colours) {
        List<int[]> palettes = new ArrayList<>();
        for (String c : colours) {
            palettes.add(new int[] {0xFF000000 | Integer.parseInt(c, 16)});
        }
        List<Frame> frames = new ArrayList<>();
        for (String[] g : glyphs) {
            int gw = g[1].length();
            int gh = g.length - 1;
            Frame f = box(0, 0, (gw + 1) * scale, (gh + 1) * scale);
            for (int y = 0; y < f.h; y++) {
                for (int x = 0; x < f.w; x++) {
                    int gx = x / scale;
                    int gy = y / scale;
                    if (gx < gw && gy < gh && g[1 + gy].charAt(gx) == '#') {
                        f.pixels[y * f.w + x] = 1;
                    }
                }
            }
            frames.add(f);
        }
        List<int[]> seqs = new ArrayList<>();
        seqs.add(new int[] {0, 0});
        writeSpriteData(out, palettes, frames, seqs);
    }

    /** readShortArray layout: u16 n, then the glyph frame of chars 0..n-1 (-1 none). */
    static void writeCharTable(Out out) {
        int n = 128;
        out.u16(n);
        for (int c = 0; c < n; c++) {
            char ch = Character.toUpperCase((char) c);
            int frame = -1;
            for (int k = 0; k < glyphs.size(); k++) {
                if (glyphs.get(k)[0].charAt(0) == ch && glyphs.get(k)[0].length() == 1) {
                    frame = k;
                }
            }
            out.u16(frame);
        }
    }

    // ---------------------------------------------------------------- pictures and sounds

    /** A plain picture of one colour with a one-pixel darker frame. */
    static void writePng(Out out, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int edge = (rgb >> 1) & 0x7F7F7F;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                img.setRGB(x, y, border ? edge : rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        out.write(png.toByteArray());
    }

    /**
     * Standard MIDI file, format 0, 96 ticks per quarter, one track on channel 0 with the given
     * program; body numbers are pairs (note, length in eighths), note 0 = rest.
     */
    static void writeMidi(Out out, int program, List<Integer> notes) {
        Out track = new Out();
        track.write(0);
        track.write(0xC0);
        track.write(program);
        int delay = 0;
        for (int i = 0; i + 1 < notes.size(); i += 2) {
            int note = notes.get(i);
            int length = notes.get(i + 1) * 48;
            if (note == 0) {
                delay += length;
                continue;
            }
            track.varLen(delay);
            track.write(0x90);
            track.write(note);
            track.write(100);
            track.varLen(length);
            track.write(0x80);
            track.write(note);
            track.write(0);
            delay = 0;
        }
        track.varLen(delay);
        track.write(0xFF);
        track.write(0x2F);
        track.write(0);
        byte[] t = track.toByteArray();
        out.write("MThd".getBytes(StandardCharsets.US_ASCII));
        out.be32(6);
        out.be16(0);
        out.be16(1);
        out.be16(96);
        out.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        out.be32(t.length);
        out.write(t);
    }

    /** RIFF WAVE, 8000 Hz, 8-bit mono PCM: a square tone of the given pitch and length. */
    static void writeWav(Out out, int hertz, int millis) {
        int rate = 8000;
        int n = rate * millis / 1000;
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        out.s32(36 + n);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        out.s32(16);
        out.u16(1);
        out.u16(1);
        out.s32(rate);
        out.s32(rate);
        out.u16(1);
        out.u16(8);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        out.s32(n);
        for (int i = 0; i < n; i++) {
            out.write((i * hertz * 2 / rate) % 2 == 0 ? 0xA0 : 0x60);
        }
    }

    // ---------------------------------------------------------------- output

    static final class Out extends ByteArrayOutputStream {
        void u16(int v) {
            write(v & 0xFF);
            write((v >> 8) & 0xFF);
        }

        void s32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void be16(int v) {
            write((v >> 8) & 0xFF);
            write(v & 0xFF);
        }

        void be32(int v) {
            be16(v >> 16);
            be16(v);
        }

        void varLen(int v) {
            int buffer = v & 0x7F;
            while ((v >>= 7) > 0) {
                buffer = (buffer << 8) | 0x80 | (v & 0x7F);
            }
            while (true) {
                write(buffer & 0xFF);
                if ((buffer & 0x80) != 0) {
                    buffer >>= 8;
                } else {
                    break;
                }
            }
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }
    }
}
