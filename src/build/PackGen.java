import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build-time generator of the resource packs /RP2.rp, /RP3.rp, /RP6.rp and /RP8.rp.
 * Usage: java -cp target/classes src/build/PackGen.java target/classes
 * Art is placeholder (flat colours); the level data in bank 8 is the real content.
 */
public class PackGen {

    // ---- level geometry -------------------------------------------------------------------
    static final int BW = 16, BH = 20;                   // block size in tiles
    static final int TILE = 16;                          // tile size in pixels
    static final int FOOTER = 30;                        // Engine.footerHeight: the bottom panel's height
    static final int GRASS = 1, ROAD = 2, WALL = 3;      // TileLayer values (tile number + 1) of tileset 3103
    static final int ROAD_L = 6, ROAD_R = 9;             // the road (corridor) columns of every block
    static final int SHAPE = 1;                          // LevelBattle.pairTable[1] = {up, down}
    static final int BLOCKS = 89, KINDS = 21;
    static final int[] STAGE_IDS = {8283, 8284, 8285, 8286, 8287, 8288, 8291, 8292, 8289, 8293, 8290}; // = LookupTables.extraCodes

    /** Footprint {w, h} in tiles of building kind k (pairLengths). */
    static final int[][] FOOT = {{1, 1}, {1, 1}, {2, 1}, {1, 2}, {2, 2}, {2, 2}, {3, 2}, {2, 3}, {3, 3}, {1, 1}, {2, 1},
            {2, 2}, {3, 2}, {1, 1}, {2, 2}, {3, 3}, {1, 2}, {2, 2}, {4, 2}, {2, 4}, {4, 4}};

    /** Object spots on the road; none is on the block's border ring or on the fixed objects below. */
    static final int[][] SPOT = {{6, 4}, {9, 4}, {8, 5}, {6, 7}, {9, 7}, {7, 9}, {9, 10}, {6, 12}, {9, 13}, {7, 14}};
    /** Terrain object sets, {type, spot} pairs; block i uses set i % 8. Gems 5/6/7 come with their lock 12/13/14. */
    static final int[][] FEATURES = {
            {0, 0, 1, 1, 4, 3, 4, 4},                    // switches, small energy
            {2, 0, 3, 1, 4, 3, 19, 5},                   // switches, energy, meter bonus
            {5, 0, 5, 4, 12, 8, 8, 2},                   // two gems + lock, large energy
            {6, 1, 6, 3, 6, 6, 13, 7, 15, 9},            // three gems + lock, ice
            {7, 0, 7, 4, 14, 8, 16, 5},                  // two gems + lock, boss bonus
            {9, 0, 10, 3, 11, 4, 17, 8},                 // shields, blast bonus
            {18, 0, 18, 4, 19, 7, 4, 2},                 // time bonuses, meter, energy
            {15, 3, 15, 6, 8, 1, 4, 9},                  // ice, large energy, energy
    };
    static final int[] START = {7, 2}, ITEM = {8, 11}, EXIT = {7, 17};
    /** Arrow types around the exit: each one points at the exit tile (CommandTable.performAction). */
    static final int[][] ARROWS = {{-1, -1, 31}, {0, -1, 29}, {1, -1, 32}, {-1, 0, 27}, {1, 0, 28}, {-1, 1, 33}, {0, 1, 30}, {1, 1, 34}};

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();
        int[] sheetColours = {0x000000, 0x808080, 0x303030, 0xFF00FF};
        byte[] sheet = png(64, 16, sheetColours, true);
        byte[] palette = plte(sheetColours);
        byte[] set = spriteSet(24, 24, false, 16, 16);
        int[] dot = {-4, -4, 48, 0, 8, 8, 0, 0, 0, 0};      // 8x8 accent square centred on the anchor

        Map<Integer, byte[]> p = new TreeMap<>();
        for (int id = 2048; id <= 2050; id++) p.put(id, set);
        for (int id = 2051; id <= 2055; id++) p.put(id, frames(2059, 48, dot));
        p.put(2056, png(1, 1, new int[]{0}, true));         // menu overlay: one transparent pixel
        p.put(2057, midi());
        p.put(2058, strings());
        p.put(2059, sheet);
        p.put(2061, palette);
        pack(dir, 2, p);

        p = new TreeMap<>();
        for (int id = 3072; id <= 3085; id++) p.put(id, id == 3079 ? spriteSet(24, 24, true, 16, 16) : set);
        p.put(3081, spriteSet(24, 24, false, 56, 48));   // MessageBox: a blank 56x48 portrait
        for (int id = 3086; id <= 3101; id++) p.put(id, id == 3090 ? glyphs(3102) : frames(3102, 48, dot));
        int[][] hud = new int[48][];
        for (int i = 0; i < hud.length; i++) hud[i] = new int[]{-4, -4, 0, 0, 8, 8, 0, 0, 0, 0};
        hud[11] = new int[]{-120, -FOOTER, 16, 0, 240, FOOTER, 0, 0, 0, 0};  // the bottom panel, black, the whole screen wide
        p.put(3095, frames(3106, hud));
        p.put(3106, png(256, FOOTER, new int[]{0xFF00FF, 0x000000}, false));
        p.put(3102, sheet);
        p.put(3103, png(64, 16, new int[]{0x4C8C3C, 0x9C9C94, 0x3C3C44, 0x3C64B4}, false));
        p.put(3104, frames(3102, 48, new int[]{0, 0, 32, 0, 16, 16, 0, 0, 0, 0}));  // building: dark 16x16 tile
        p.put(3105, set);
        for (int id = 3119; id <= 3122; id++) p.put(id, palette);
        pack(dir, 3, p);

        p = new TreeMap<>();
        for (int id = 6144; id <= 6147; id++) p.put(id, set);
        for (int id = 6148; id <= 6151; id++) p.put(id, frames(6152, 48, dot));
        p.put(6152, sheet);
        pack(dir, 6, p);

        p = new TreeMap<>();
        p.put(8192, slots());
        p.put(8193, groups());
        for (int i = 0; i < BLOCKS; i++) p.put(8194 + i, block(i));
        for (int s = 0; s < STAGE_IDS.length; s++) p.put(STAGE_IDS[s], stage(s));
        pack(dir, 8, p);
    }

    // ---- container ---------------------------------------------------------------------------
    static void pack(File dir, int bank, Map<Integer, byte[]> items) throws IOException {
        int count = 0, total = 0;
        boolean wide = false;
        for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
            if (e.getKey() >> 10 != bank) throw new IllegalArgumentException("id " + e.getKey() + " not in bank " + bank);
            count = Math.max(count, (e.getKey() & 1023) + 1);
            total += e.getValue().length;
            wide |= e.getValue().length > 0xFFFF;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(wide ? 1 : 0);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            byte[] item = items.get((bank << 10) + i);
            int size = item == null ? 0 : item.length;
            if (wide) out.writeInt(size); else out.writeShort(size);
        }
        out.write(new byte[count]);                          // per-item byte: 0 (MIDI for sounds)
        out.writeInt(total);
        for (int i = 0; i < count; i++) {
            byte[] item = items.get((bank << 10) + i);
            if (item != null) out.write(item);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "RP" + bank + ".rp"))) {
            f.write(bytes.toByteArray());
        }
    }

    // ---- PNG and palette --------------------------------------------------------------------
    /** Indexed 8-bit PNG; pixel x gets colour x / 16, entry 0 transparent when asked. */
    static byte[] png(int w, int h, int[] colours, boolean transparent) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(Math.min(x / 16, colours.length - 1));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", plte(colours));
        if (transparent) chunk(out, "tRNS", new byte[1]);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** PLTE data; a palette item is exactly this (so the swapped PNG keeps a valid CRC). */
    static byte[] plte(int[] colours) {
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            b[3 * i] = (byte) (colours[i] >> 16);
            b[3 * i + 1] = (byte) (colours[i] >> 8);
            b[3 * i + 2] = (byte) colours[i];
        }
        return b;
    }

    // ---- frames tables and the glyph table --------------------------------------------------
    static byte[] frames(int imageId, int count, int[] region) throws IOException {
        int[][] regions = new int[count][];
        for (int i = 0; i < count; i++) regions[i] = region;
        return frames(imageId, regions);
    }

    /** flags 0: all ten fields present, 2 bytes each, stored column by column. */
    static byte[] frames(int imageId, int[][] regions) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(imageId);
        out.write(0);
        out.writeShort(4 + 20 * regions.length);
        out.writeShort(0);
        out.writeShort(regions.length);
        for (int field = 0; field < 10; field++) for (int[] r : regions) out.writeShort(r[field]);
        return bytes.toByteArray();
    }

    /** ASCII 32..126, advance 6, line height 10 (glyph 0), default advance 6 (glyph 2), 255 marker (glyph 3). */
    static byte[] glyphs(int imageId) throws IOException {
        int[][] g = new int[95][];
        for (int i = 0; i < 95; i++) {
            int delta = i == 0 ? 32 : 1;
            int metric = i == 0 ? 10 : i == 2 ? 6 : i == 3 ? 255 : 0;
            g[i] = new int[]{0, 0, 48, 0, 6, 8, delta >> 8, delta & 255, 6, metric};
        }
        return frames(imageId, g);
    }

    // ---- sprite set: S sequences of one entry, F frames of one part and two rects -----------
    /**
     * The HUD set 3079 (GameScreen) differs in frame 7, the bottom-centre panel that every play
     * frame draws (sequence 3, the timer's flashing, shows it too): its part is region 11 of 3095,
     * and its rects place the score (type 0) and the time left (type 1) apart in it. Rects are
     * rectW x rectH: MessageBox sizes its box and its text from the portrait rect of set 3081.
     */
    static byte[] spriteSet(int seqs, int frameCount, boolean hud, int rectW, int rectH) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(0);
        out.writeShort(seqs);
        for (int s = 0; s < seqs; s++) out.write(1);                 // entries per sequence
        for (int s = 0; s < seqs; s++) out.write(1);                 // repeats: plays once
        for (int s = 0; s < seqs; s++) out.write(0);                 // segment: duration 0, no interpolation
        for (int s = 0; s < seqs; s++) out.write(hud && s == 3 ? 7 : s % frameCount); // frame shown
        for (int s = 0; s < 2 * seqs; s++) out.write(0);             // dx, dy
        out.writeShort(frameCount);
        for (int f = 0; f < frameCount; f++) out.write(1);           // parts per frame
        for (int f = 0; f < (frameCount + 3) / 4; f++) out.write(0); // flip bits
        for (int f = 0; f < frameCount; f++) out.write(hud && f == 7 ? 11 : 0); // part image
        for (int f = 0; f < 2 * frameCount; f++) out.write(0);       // at (0, 0)
        for (int f = 0; f < frameCount; f++) out.write(2);           // rects per frame
        int rects = 2 * frameCount;
        for (int r = 0; r < rects; r++) out.write(hud && r >> 1 == 7 ? (r & 1) * 96 - 48 : -8); // rect x
        for (int r = 0; r < rects; r++) out.write(hud && r >> 1 == 7 ? -12 : -8); // rect y
        for (int r = 0; r < rects; r++) out.write(rectW);            // rect w
        for (int r = 0; r < rects; r++) out.write(rectH);            // rect h
        for (int r = 0; r < rects; r++) out.write(r & 1);            // rect type 0 and 1
        out.writeShort(1);
        out.write(100);                                              // the one duration: 100 ms
        return bytes.toByteArray();
    }

    // ---- sound and strings ------------------------------------------------------------------
    static byte[] midi() {
        String hex = "4D546864000000060000000100604D54726B0000002F00FF510307A12000C00000903C50"
                + "60803C0000904050608040000090435060804300009048508140804800" + "00FF2F00";
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[][] entries = GameTextTable.entries;
        out.writeShort(entries.length);
        for (String[] e : entries) {
            byte[] s = e[0].getBytes(StandardCharsets.UTF_8);
            out.writeShort(s.length);
            out.write(s);
        }
        return bytes.toByteArray();
    }

    // ---- bit streams for GameLoopCanvas.decodeTiles -----------------------------------------
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, used;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (value >>> i & 1);
                if (++used == 8) {
                    out.write(cur);
                    cur = used = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (used != 0) put(0, 1);
            return out.toByteArray();
        }
    }

    static int bitlen(int v) {
        int n = 0;
        for (; v > 0; v >>= 1) n++;
        return n;
    }

    /** Header 0 (no padding), no first section, tile layer with its onLayerHeader fields. */
    static Bits scene(int cols, int s, int w, int h, int opt, int count) {
        Bits b = new Bits().put(0, 8).put(0, 1).put(1, 1).put(0, 8).put(cols, 12).put(s, 17).put(w, 10).put(h, 10);
        if (opt >= 0) b.put(1, 1).put(opt, 10); else b.put(0, 1);
        return b.put(count, 12);
    }

    /** Tile definitions, onLayerSize(w, h) and the cells (1-based definition index, 0 = empty). */
    static void layer(Bits b, int[] defs, int w, int h, int[] cells) {
        int ib = 0;
        for (int v : defs) ib = Math.max(ib, bitlen(v));
        b.put(ib, 4);
        for (int v : defs) b.put(v, ib);
        b.put(w, 12).put(h, 12);
        for (int c : cells) b.put(c, bitlen(defs.length));
    }

    /** Object layer: one group per type, positions x + rowWidth * y, delta coded. */
    static byte[] objects(Bits b, int rowWidth, TreeMap<Integer, TreeSet<Integer>> groups) {
        int db = 0;
        for (TreeSet<Integer> ps : groups.values()) {
            int last = 0;
            for (int p : ps) {
                db = Math.max(db, bitlen(p - last));
                last = p;
            }
        }
        b.put(1, 1).put(rowWidth, 16).put(0, 10).put(0, 10).put(groups.size(), 10).put(db, 5);
        for (Map.Entry<Integer, TreeSet<Integer>> g : groups.entrySet()) {
            b.put(g.getKey(), 10).put(g.getValue().size(), 12);
            int last = 0;
            for (int p : g.getValue()) {
                b.put(p - last, db);
                last = p;
            }
        }
        return b.bytes();
    }

    static void add(TreeMap<Integer, TreeSet<Integer>> groups, int type, int position) {
        if (!groups.computeIfAbsent(type, t -> new TreeSet<>()).add(position)) throw new IllegalStateException("twice");
    }

    // ---- tables 8192 / 8193: records follow the onLayerHeader fields ------------------------
    /** Slot (block) i: type 2 | size 4 | shape 3 | alt time s 16 | rampage time s 16 | alt % 8 | rampage % 8. */
    static byte[] slots() {
        Bits b = scene(1, 0, 0, 0, -1, BLOCKS);
        for (int i = 0; i < BLOCKS; i++) {
            int size = i % 10;
            b.put(i % 4, 2).put(size, 4).put(SHAPE, 3).put(80 + 5 * size, 16).put(50 + 5 * size, 16).put(60, 8).put(30 + 3 * size, 8);
        }
        return b.put(0, 4).put(0, 12).put(0, 12).put(0, 1).bytes();
    }

    /** Group (building kind) k: mode 2 | size 4 | value/64 8 | w-1 3 | h-1 3 | four force levels 3 each. */
    static byte[] groups() {
        Bits b = scene(1, 0, 0, 0, -1, KINDS);
        for (int k = 0; k < KINDS; k++) {
            int w = FOOT[k][0], h = FOOT[k][1];
            b.put(k % 3, 2).put(k * 8 / 20, 4).put(4 + 2 * w * h, 8).put(w - 1, 3).put(h - 1, 3);
            for (int f = 0; f < 4; f++) b.put((k + 2 * f) % 5, 3);
        }
        return b.put(0, 4).put(0, 12).put(0, 12).put(0, 1).bytes();
    }

    // ---- stage layouts (subPhase 4): two cells in a column, both of shape 1 ----------------
    static byte[] stage(int s) {
        Bits b = scene(6, 0, BW, BH, -1, 1);
        layer(b, new int[]{SHAPE + 1}, 1, 2, new int[]{1, 1}); // both cells: value shape + 1
        TreeMap<Integer, TreeSet<Integer>> o = new TreeMap<>();
        add(o, 0, 0);                                        // start cell: the top one
        add(o, 1, 1);                                        // goal cell: the bottom one
        if (s < 5) add(o, 2, s % 2 == 0 ? 1 : 0);            // one item cell
        else {                                               // two item cells
            add(o, 2, 0);
            add(o, 2, 1);
        }
        return objects(b, 1, o);
    }

    // ---- map blocks (subPhase 5) ------------------------------------------------------------
    static byte[] block(int i) {
        int size = i % 10;
        int[] cells = new int[BW * BH];
        for (int y = 0; y < BH; y++) {
            for (int x = 0; x < BW; x++) {
                boolean road = x >= ROAD_L && x <= ROAD_R;   // the road crosses the top and bottom rows
                boolean ring = x == 0 || x == BW - 1 || y == 0 || y == BH - 1;
                cells[x + BW * y] = ring && !road ? WALL : road ? ROAD : GRASS;
            }
        }
        TreeMap<Integer, TreeSet<Integer>> o = new TreeMap<>();
        // buildings: a stack on each side of the road, touching it
        int perSide = 2 + size / 3, j = 0;
        for (int side = 0; side < 2; side++) {
            for (int y = 1 + side, n = 0; n < perSide; n++, j++) {
                int k = (i * 5 + j * 8) % KINDS, w = FOOT[k][0], h = FOOT[k][1];
                if (y + h > BH - 1) break;
                add(o, 64 + k, (side == 0 ? ROAD_L - w : ROAD_R + 1) + BW * y);
                y += h + 1;
            }
        }
        int[] f = FEATURES[i % FEATURES.length];
        for (int n = 0; n < f.length; n += 2) add(o, f[n], SPOT[f[n + 1]][0] + BW * SPOT[f[n + 1]][1]);
        add(o, 127, START[0] + BW * START[1]);
        add(o, 126, ITEM[0] + BW * ITEM[1]);
        add(o, 25, EXIT[0] + BW * EXIT[1]);
        if (i % 3 == 0) for (int[] a : ARROWS) add(o, a[2], EXIT[0] + a[0] + BW * (EXIT[1] + a[1]));
        Bits b = scene(4, 3103, TILE, TILE, WALL, 3);          // opt = the blocking tile value
        layer(b, new int[]{GRASS, ROAD, WALL}, BW, BH, cells);
        return objects(b, BW, o);
    }
}
