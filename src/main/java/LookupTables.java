/**
 * Holds constant id tables, plus mutable per-slot and per-group arrays that readSlot and readGroup
 * fill from the bit stream on Engine.canvas after allocateSlots and allocateGroups size them.
 * initEnvelopes builds one list of levels and channels per sprite set from the parts of one frame.
 * lookupSequence returns a sprite frame chosen by kind and index. pickRandomSlot chooses a slot at
 * random among those whose read values pass its filters, skipping slots whose codeRanges entry is
 * negative.
 */
public final class LookupTables {

    public static final int[] goalDivisors = {1, 1, 2, 3};
    public static final int[] modeNameIds = {25, 26, 27, 28};
    public static final int[] stageNameIds = {170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180};

    /**
     * noticePortraits and noticeTextIds are parallel: ten rows with matching lengths, so entry j
     * of row i in one pairs with entry j of row i in the other.
     */
    public static final int[][] noticePortraits = {
        {2}, {5}, {3}, {0}, {4}, {2, 1}, {5}, {4}, {5, 1}, {2},
    };

    public static final int[][] noticeTextIds = {
        {75}, {78}, {80}, {83}, {85}, {87, 88}, {90}, {92}, {94, 95}, {97},
    };

    /**
     * lorePortraits and loreTextIds match row for row: eleven rows, the first with one entry and
     * the rest with four.
     */
    public static final int[][] lorePortraits = {
        {7}, {10, 9, 8, 6}, {6, 10, 9, 7}, {7, 6, 10, 9}, {10, 10, 8, 9},
        {6, 10, 9, 9}, {8, 9, 9, 10}, {9, 8, 9, 10}, {9, 6, 10, 10},
        {7, 9, 9, 8}, {10, 9, 10, 6},
    };

    public static final int[][] loreTextIds = {
        {107}, {99, 100, 101, 102}, {103, 104, 105, 106},
        {107, 108, 109, 110}, {111, 112, 113, 114}, {115, 116, 117, 118},
        {119, 120, 121, 122}, {123, 124, 125, 126}, {127, 128, 129, 130},
        {131, 132, 133, 134}, {135, 136, 137, 138},
    };

    /**
     * Ten entries, parallel to stageEndTextIds.
     */
    public static final int[] stageEndPortraits = {2, 5, 2, 2, 4, 2, 5, 4, 5, 2};

    public static final int[] stageEndTextIds = {77, 79, 82, 84, 86, 89, 91, 93, 96, 98};

    public static final int[] extraCodes = {8283, 8284, 8285, 8286, 8287, 8288, 8291, 8292, 8289, 8293, 8290};
    public static final byte[][] patternSets = {
        {0, 2, 0, 3, 0, 4, 0, 5, 2, 5, 2, 6, 2, 7, 4, 7, 4, 8, 4, 9, 6, 9},
        {0, 2, 0, 3, 0, 4, 0, 5, 2, 5, 2, 6, 2, 7, 4, 7, 4, 8, 4, 9, 6, 9},
        {0, 2, 0, 3, 0, 4, 1, 5, 2, 5, 2, 6, 3, 7, 4, 7, 4, 8, 5, 9, 6, 9},
        {0, 2, 0, 4, 1, 5, 2, 5, 3, 6, 3, 7, 4, 8, 5, 8, 5, 9, 6, 9, 7, 9},
    };
    /**
     * Unlike the tables around them, these three are not final and can be reassigned.
     */
    public static byte stateIdle = 0;
    public static byte stateActive = 1;
    public static byte maxCount = 10;
    /**
     * storyStartLevels, rampageStartLevels and defaultForces each hold eleven entries, the same
     * count as stageNameIds.
     */
    public static final byte[] storyStartLevels = {
        0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
    };
    public static final byte[] rampageStartLevels = {
        0, 0, 0, 1, 1, 2, 2, 3, 4, 5, 6,
    };
    public static final byte[] durations = {
        3, 65, 3, 65, 3, 85, 2, 80, 3, 60, 1, 60, 0, 75, 1, 60, 0, 60, 0, 60, 2, 85,
    };
    public static final byte[] defaultForces = {
        0, 3, 3, 0, 0, 3, 2, 2, 1, 1, 1,
    };

    /**
     * Reads one slot from Engine.canvas. The read order and bit widths must match the stream.
     * allocateSlots must run first with a count above slot.
     */
    public static final void readSlot(int slot) {
        shapeType[slot] = (byte) Engine.canvas.readBits(2);
        shapeSize[slot] = (byte) Engine.canvas.readBits(4);
        shapeMode[slot] = (byte) Engine.canvas.readBits(3);
        // A 16-bit value times 1000 ranges from 0 to 65,535,000, well inside int.
        timeStart[slot] = Engine.canvas.readBits(16) * 1000;
        timeEnd[slot] = Engine.canvas.readBits(16) * 1000;
        // The byte cast keeps 8-bit values 0 to 127 as they are and turns 128 to 255 into -128 to
        // -1.
        levelA[slot] = (byte) Engine.canvas.readBits(8);
        levelB[slot] = (byte) Engine.canvas.readBits(8);
    }
    /**
     * Group g owns pairLengths[2g] and [2g+1] and quadLevels[4g] to [4g+3]. allocateGroups must
     * have run with a count above g, and the reads must follow the stream's order and bit widths.
     */
    public static final void readGroup(int group) {
        groupMode[group] = (byte) Engine.canvas.readBits(2);
        groupSize[group] = (byte) Engine.canvas.readBits(4);
        // An 8-bit value shifted by 6 gives a multiple of 64 from 0 to 16,320.
        groupOffset[group] = Engine.canvas.readBits(8) << 6;
        // Stored plus one, so lengths run from 1 to 8 and are never zero.
        pairLengths[group << 1] = (byte) (Engine.canvas.readBits(3) + 1);
        pairLengths[(group << 1) + 1] = (byte) (Engine.canvas.readBits(3) + 1);
        quadLevels[(group << 2) + 0] = (byte) Engine.canvas.readBits(3);
        quadLevels[(group << 2) + 1] = (byte) Engine.canvas.readBits(3);
        quadLevels[(group << 2) + 2] = (byte) Engine.canvas.readBits(3);
        quadLevels[(group << 2) + 3] = (byte) Engine.canvas.readBits(3);
        // At most 3840 * 8 = 30,720, which fits a short; lengths 3 and 5 give 3840 * 5 = 19,200.
        groupScale[group] = (short) (3840 * Math.max(pairLengths[group << 1], pairLengths[(group << 1) + 1]));
    }
    /**
     * Inclusive at both ends: inRange(5, 5, 9) is true.
     */
    public static final boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
    public static final int[] categoryTextIds = {215, 216, 214, 217};
    public static final byte[] deltaBase = {2, 1, 0, -1, -2, -4};
    public static final byte[][] deltaPairs = {{1, -1, -1}, {-3, 1, 1}, {3, -3, -1}, {-3, -1, 3}};
    public static final byte[][] kitTable = {{23}, {20, 21, 22, 24}, {24, 20, 21, 23}, {23, 24, 20, 21}, {20, 20, 22, 21}, {24, 20, 21, 21}, {22, 21, 21, 20}, {21, 22, 21, 20}, {21, 24, 20, 20}, {23, 21, 21, 22}, {20, 21, 20, 24}};
    /**
     * 89 consecutive values, 8194 to 8282, and not final. pickRandomSlot walks this array's
     * indices and skips any negative entry, so its length must not exceed the size of the slot
     * arrays it indexes.
     */
    public static int[] codeRanges = {
        8194, 8195, 8196, 8197, 8198, 8199, 8200, 8201, 8202, 8203, 8204, 8205, 8206, 8207, 8208, 8209,
        8210, 8211, 8212, 8213, 8214, 8215, 8216, 8217, 8218, 8219, 8220, 8221, 8222, 8223, 8224, 8225,
        8226, 8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234, 8235, 8236, 8237, 8238, 8239, 8240, 8241,
        8242, 8243, 8244, 8245, 8246, 8247, 8248, 8249, 8250, 8251, 8252, 8253, 8254, 8255, 8256, 8257,
        8258, 8259, 8260, 8261, 8262, 8263, 8264, 8265, 8266, 8267, 8268, 8269, 8270, 8271, 8272, 8273,
        8274, 8275, 8276, 8277, 8278, 8279, 8280, 8281, 8282,
    };
    /**
     * Replaces every per-slot array, so values read before are lost and readSlot must run again.
     */
    public static final void allocateSlots(int count) {
        shapeType = new byte[count];
        shapeSize = new byte[count];
        shapeMode = new byte[count];
        timeStart = new int[count];
        timeEnd = new int[count];
        levelA = new byte[count];
        levelB = new byte[count];
    }
    public static final void allocateGroups(int count) {
        groupMode = new byte[count];
        groupSize = new byte[count];
        groupOffset = new int[count];
        pairLengths = new byte[count << 1];
        quadLevels = new byte[count << 2];
        groupScale = new short[count];
    }
    public static byte[] shapeType;
    public static byte[] shapeSize;
    public static byte[] shapeMode;
    public static int[] timeStart;
    public static int[] timeEnd;
    public static byte[] levelA;
    public static byte[] levelB;
    public static int[] groupOffset;
    public static byte[] pairLengths;
    public static byte[] quadLevels;
    public static short[] groupScale;
    public static byte[] groupMode;
    public static byte[] groupSize;

    /**
     * Kinds 0 and 1 take the set tileSprites[index], and kind 2 takes the single gridSprite; index
     * also picks the frame id from the matching id table. kind must be 0, 1 or 2, since otherwise
     * set and ids stay null.
     */
    public static final Sprite lookupSequence(int index, int kind) {
        int[] ids = null;
        SpriteSet set = null;
        switch (kind) {
            case 0:
                set = WorldScene.tileSprites[index];
                ids = SpriteIds.intactFrameIds;
                break;
            case 1:
                set = WorldScene.tileSprites[index];
                ids = SpriteIds.damagedFrameIds;
                break;
            case 2:
                set = WorldScene.gridSprite;
                ids = SpriteIds.rubbleFrameIds;
                break;
        }
        return set.getFrame(ids[index]);
    }
    // Four ints per frame part: level, channel (0..3), and two raw part values.
    public static int[][] envelopes = new int[21][];
    public static final void initEnvelopes() {
        for (int i = 0; i < 21; i++) {
            ImageSprite[] frames = SpriteArchive.loadFrames(SpriteIds.imageArchiveIds[i]);
            SpriteSet set;
            (set = SpriteArchive.getFrameInfo(SpriteIds.spriteSetIds[i]))
                .parts = frames;
            int count = set
                .getFramePartCount(SpriteIds.envelopeFrameIds[i]);
            // Spacing between levels. With 3 parts it is 128 / 4 = 32, giving levels 68, 36 and 4;
            // with 5 parts it is 21, and the last level is 100 - 105 = -5.
            int twelfth = (128 / (count + 1));
            // readFrameParts fills four ints per part; only the first three are copied below.
            int[] raw = new int[count << 2];
            set.readFrameParts(SpriteIds.envelopeFrameIds[i], 0, raw);
            if (count > 0) {
                envelopes[i] = new int[count << 2];
            } else {
                // A frame with no parts gets the one-element marker {-1} instead of an empty
                // array.
                envelopes[i] = new int[]{-1};
            }
            for (int idx = 0; idx < count; idx++) {
                int base = idx << 2;
                int rawBase = idx << 2;
                envelopes[i][base] = 100 - twelfth * (idx + 1);
                // Raw values 15 to 18 map to channels 0 to 3; any other value leaves the channel
                // at its default of 0.
                switch (raw[rawBase]) {
                    case 15:
                        envelopes[i][base + 1] = 0;
                        break;
                    case 16:
                        envelopes[i][base + 1] = 1;
                        break;
                    case 17:
                        envelopes[i][base + 1] = 2;
                        break;
                    case 18:
                        envelopes[i][base + 1] = 3;
                        break;
                }
                envelopes[i][base + 2] = raw[rawBase + 1];
                envelopes[i][base + 3] = raw[rawBase + 2];
            }
        }
    }
    /**
     * Steps through the slots from index 0, wrapping at codeRanges.length, and counts the slots
     * that pass all four filters, returning the slot where the random count remaining reaches
     * zero. A count larger than the number of passing slots makes the walk lap again. rollChance
     * is rolled anew on each visit, so a slot can pass on one lap and fail on the next. At least
     * one slot must be able to pass, or the loop never ends.
     */
    public static final int pickRandomSlot(byte kind, byte typeGuard, byte chanceLimit, byte sizeA, byte sizeB) {
        byte remaining = (byte) (1 + RandomUtil.nextBounded(codeRanges.length >> 1));
        byte slot = -1;
        while (remaining > 0) {
            if (++slot >= codeRanges.length) {
                slot = 0;
            }
            if (shapeMode[slot] == kind && rollChance(shapeType[slot], typeGuard, chanceLimit) && inRange(shapeSize[slot], sizeA, sizeB) && codeRanges[slot] >= 0) {
                remaining--;
            }
        }
        return slot;
    }
    /**
     * Fails only when a differs from b and the roll exceeds limit. With limit 30 and a != b, a
     * roll of 45 returns false and a roll of 20 returns true; equal a and b always return true.
     */
    public static final boolean rollChance(byte a, byte b, byte limit) {
        boolean result = true;
        int roll;
        if ((roll = 1 + RandomUtil.nextBounded(100)) > limit && a != b) {
            result = false;
        }
        return result;
    }
}
