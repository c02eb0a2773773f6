/*
 * Holds a sprite set decoded from an archive stream into packed int and char tables. load fills
 * tables for groups, frames, per-frame rectangles and durations, and the other methods unpack them
 * to draw a frame, measure frame or group bounds, or copy entries into caller arrays. A frame is a
 * list of entries from parts, each with a signed offset and two flip bits; a group is a list of
 * frames placed at offsets. getFrame and getGroup build IndexedSprite wrappers lazily and keep
 * them, passing bounds through one static scratch array shared by every instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {
    /**
     * Part images, looked up by the top 10 bits of each frameParts entry.
     */
    public ImageSprite[] parts;
    /**
     * Per group: first frameData index in bits 16 and up, a 6-bit value in bits 10 to 15, part
     * count in the low 10 bits.
     */
    public int[] groupInfo;
    /**
     * Low byte of each group entry's first stored value, parallel to frameData.
     */
    public byte[] segments;
    /**
     * Per group entry: frame index in bits 22 to 31, signed x in bits 12 to 21, signed y in bits 2
     * to 11.
     */
    public int[] frameData;
    /**
     * First partPositions index of each frame's rectangle list, stored as a running sum.
     */
    public char[] textStarts;
    /**
     * Per frame: first frameParts index in bits 16 and up, rectangle count in bits 8 to 15, part
     * count in the low 8 bits.
     */
    public int[] frameInfo;
    /**
     * Per frame part: parts index in bits 22 to 31, signed x in bits 12 to 21, signed y in bits 2
     * to 11, flip flags in bits 0 and 1.
     */
    public int[] frameParts;
    /**
     * Per rectangle: signed 11-bit x in bits 21 to 31, signed 11-bit y in bits 10 to 20, width in
     * the low 10 bits.
     */
    public int[] partPositions;
    /**
     * Per rectangle: height from bit 6 up, type in the low 6 bits.
     */
    public char[] partAttributes;
    public char[] durations;
    private IndexedSprite[] frames;
    private IndexedSprite[] groups;
    /**
     * Shared x, y, width, height buffer, filled just before each lazy IndexedSprite is built.
     */
    private static int[] scratch = new int[4];
    /**
     * Stream read by the static decoders during load, cleared afterwards.
     */
    private static DataInputStream input;

    /**
     * Allocates the cache at getGroupCount entries on first use and builds each group's sprite
     * once from its unmirrored bounds, so later calls return the same object.
     */
    public final IndexedSprite getGroup(int groupIndex) {
        if (this.groups == null) {
            this.groups = new IndexedSprite[this.getGroupCount()];
        }

        IndexedSprite sprite;
        if ((sprite = this.groups[groupIndex]) == null) {
            this.computeGroupBounds(groupIndex, 0, scratch);
            sprite = new IndexedSprite(this, groupIndex, scratch);
            this.groups[groupIndex] = sprite;
        }

        return sprite;
    }

    public final IndexedSprite getFrame(int frameIndex) {
        if (this.frames == null) {
            this.frames = new IndexedSprite[this.getFrameCount()];
        }

        IndexedSprite sprite;
        if ((sprite = this.frames[frameIndex]) == null) {
            this.computeFrameBounds(frameIndex, 0, scratch);
            sprite = new IndexedSprite(this, frameIndex, scratch);
            this.frames[frameIndex] = sprite;
        }

        return sprite;
    }

    /**
     * Unions the boxes of the group's frames, each placed at the frame's own offset plus the
     * entry's offset, with the offset passed through getFlippedX and getFlippedY when mirror is
     * nonzero. With no parts, width and height come out 0 while x and y stay Integer.MAX_VALUE.
     */
    public final void computeGroupBounds(int groupIndex, int mirror, int[] outBounds) {
        int flag = this.getGroupPartCount(groupIndex);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // Bits 16 and up give the first frameData entry. The low 10 bits give the part count.
        int base = this.groupInfo[groupIndex] >>> 16;

        for (int part = 0; part < flag; ++part) {
            // packed as: frame index (10 bits) | x (10 bits, signed) | y (10 bits, signed)
            int info;
            // Shifting left and then arithmetically right sign-extends each 10-bit field, so an x
            // field of all ones decodes to -1.
            int partId = (info = this.frameData[base + part]) >>> 22;
            int relX = info << 10 >> 22;
            int relY = info << 20 >> 22;
            IndexedSprite sprite;
            int offX = (sprite = this.getFrame(partId)).getOffsetX(mirror);
            int offY = sprite.getOffsetY(mirror);
            int absX;
            int absY;
            if (mirror != 0) {
                absX = offX + getFlippedX(relX, relY, 0, 0, mirror);
                absY = offY + getFlippedY(relX, relY, 0, 0, mirror);
            } else {
                absX = offX + relX;
                absY = offY + relY;
            }

            minX = Math.min(minX, absX);
            minY = Math.min(minY, absY);
            maxX = Math.max(maxX, absX + sprite.getWidth(mirror));
            maxY = Math.max(maxY, absY + sprite.getHeight(mirror));
        }

        outBounds[0] = minX;
        outBounds[1] = minY;
        outBounds[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
        outBounds[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
    }

    /**
     * Walks the frame's parts with each stored flip pair XORed by mirror. Bit 2 reflects
     * horizontally: a part at x 5 and 10 wide, spanning 5 to 15, moves to -15 and spans -15 to -5.
     * Bit 1 does the same vertically.
     */
    public final void computeFrameBounds(int frameIndex, int mirror, int[] outBounds) {
        int partCount;
        int start = (partCount = this.frameInfo[frameIndex]) >>> 16;
        int end = start + (partCount & 255);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        while (start < end) {
            int packed;
            int flags = (packed = this.frameParts[start++]) & 3 ^ mirror;
            ImageSprite sprite = this.parts[packed >>> 22];
            int x = sprite.offsetX + (packed << 10 >> 22);
            int y = sprite.offsetY + (packed << 20 >> 22);
            if ((flags & 2) != 0) {
                x = -(x + sprite.width);
            }

            if ((flags & 1) != 0) {
                y = -(y + sprite.height);
            }

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + sprite.width);
            maxY = Math.max(maxY, y + sprite.height);
        }

        outBounds[0] = minX;
        outBounds[1] = minY;
        outBounds[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
        outBounds[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
    }

    public final int collectParts(int partIndex, int mirror, int[] outData) {
        return this.collectFilteredParts(partIndex, mirror, outData, -1);
    }

    /**
     * Copies the frame's rectangles, starting at textStarts and counted by bits 8 to 15 of
     * frameInfo, keeping those whose type equals filterType, or all when filterType is negative.
     * Copying stops once fewer than five slots remain, so an array of 12 holds two entries, and
     * the result counts only entries written.
     */
    public final int collectFilteredParts(int partIndex, int mirror, int[] outData, int filterType) {
        int partIndexStart = this.textStarts[partIndex];
        int partIndexEnd = partIndexStart + (this.frameInfo[partIndex] >> 8 & 255);
        int resultCount = 0;
        int outIndex = 0;

        // each entry takes five slots: x, y, width, height, type
        while (partIndexStart < partIndexEnd && outIndex + 4 < outData.length) {
            int packedX;
            int x = (packedX = this.partPositions[partIndexStart]) >> 21;
            int y = packedX << 11 >> 21;
            int w = packedX & 1023;
            char packedY;
            int h = (packedY = this.partAttributes[partIndexStart++]) >> 6;
            int type = packedY & 63;
            if (filterType < 0 || type == filterType) {
                ++resultCount;
                if ((mirror & 2) != 0) {
                    x = -(x + w);
                }

                if ((mirror & 1) != 0) {
                    y = -(y + h);
                }

                outData[outIndex++] = (short)x;
                outData[outIndex++] = (short)y;
                outData[outIndex++] = (short)w;
                outData[outIndex++] = (short)h;
                outData[outIndex++] = (short)type;
            }
        }

        return resultCount;
    }

    /**
     * Flipped offsets are only negated, without the part width or height that computeFrameBounds
     * subtracts. The result is the frame's full part count even when outData filled first: 8 slots
     * hold two of five parts, yet 5 is returned.
     */
    public final int readFrameParts(int frameIndex, int mirror, int[] outData) {
        int partCount;
        int partIndexStart = (partCount = this.frameInfo[frameIndex]) >>> 16;
        int numParts = partCount & 255;
        int partIndexEnd = partIndexStart + numParts;
        int outIndex = 0;

        // each entry takes four slots: part index, x, y, flip flags
        while (partIndexStart < partIndexEnd && outIndex + 3 < outData.length) {
            int packed = this.frameParts[partIndexStart++];
            outData[outIndex++] = packed >>> 22;
            int flags = packed & 3 ^ mirror;
            if ((flags & 2) != 0) {
                outData[outIndex++] = -(packed << 10 >> 22);
            } else {
                outData[outIndex++] = packed << 10 >> 22;
            }

            if ((flags & 1) != 0) {
                outData[outIndex++] = -(packed << 20 >> 22);
            } else {
                outData[outIndex++] = packed << 20 >> 22;
            }

            outData[outIndex++] = flags;
        }

        return numParts;
    }

    public final int getFramePartCount(int frameIndex) {
        return this.frameInfo[frameIndex] & 255;
    }

    public final int getGroupCount() {
        return this.groupInfo.length;
    }

    public final int getFrameCount() {
        return this.frameInfo.length;
    }

    public final int getGroupPartCount(int groupIndex) {
        return this.groupInfo[groupIndex] & 1023;
    }

    /**
     * Draws each part at the screen point, with its frame offset added to the sprite's own offset
     * and its flip pair XORed with mirror.
     */
    public final void draw(Graphics g, int frameIndex, int screenX, int screenY, int mirror) {
        int partCount;
        int start = (partCount = this.frameInfo[frameIndex]) >>> 16;
        int end = start + (partCount & 255);

        while (start < end) {
            int packed;
            int offX = (packed = this.frameParts[start++]) << 10 >> 22;
            int offY = packed << 20 >> 22;
            ImageSprite sprite = this.parts[packed >>> 22];
            ImageSprite temp = sprite;
            // shift the part temporarily by its offset within the frame
            sprite.offsetX += offX;
            temp.offsetY += offY;
            temp.draw(g, screenX, screenY, packed & 3 ^ mirror);
            // The offsets are restored because one ImageSprite in parts can serve many frames, and
            // a leftover shift would displace it in every later draw.
            temp.offsetX -= offX;
            temp.offsetY -= offY;
        }
    }

    /**
     * Reads the stream in a fixed order. Any exception ends decoding, and the set comes back with
     * whatever tables were filled so far; later tables may still be null.
     */
    public static final SpriteSet load(int fileIndex) {
        SpriteSet spriteSet = new SpriteSet();

        try {
            DataInputStream dis = input = SpriteArchive.openStream(fileIndex);
            // The first byte is skipped.
            dis.read();
            int count = dis.readChar();
            spriteSet.groupInfo = new int[count];
            int partCount = readOffsets(spriteSet.groupInfo);

            int i;
            for (i = 0; i < count; ++i) {
                // Adds a 6-bit value into bits 10 to 15 of each group entry, above its part count.
                spriteSet.groupInfo[i] |= (63 & readSignedValue()) << 10;
            }

            spriteSet.segments = new byte[partCount];
            spriteSet.frameData = new int[partCount];

            for (i = 0; i < partCount; ++i) {
                // The low byte becomes the segment. The bits above it go into frameData, below the
                // fields readHighBits adds.
                spriteSet.segments[i] = (byte)(count = readVarInt());
                spriteSet.frameData[i] = count >> 8;
            }

            readHighBits(spriteSet.frameData);
            i = dis.readChar();
            spriteSet.textStarts = new char[i];
            spriteSet.frameInfo = new int[i];
            int frameCount = readOffsets(spriteSet.frameInfo);
            spriteSet.frameParts = new int[frameCount];
            int shift = 0;

            // flip flags are packed four per value, two bits each
            int j;
            for (j = 0; j < frameCount; ++j) {
                // Each value read supplies four 2-bit fields taken from the top down: shift steps
                // 6, 4, 2, 0, then a new value is read.
                if (shift == 0) {
                    count = readVarInt();
                    shift = 8;
                }

                shift -= 2;
                spriteSet.frameParts[j] = 3 & count >> shift;
            }

            readHighBits(spriteSet.frameParts);
            j = 0;

            int s;
            // Rectangle counts go into bits 8 to 15 of frameInfo while textStarts records the
            // running sum: counts 2, 0, 3 give starts 0, 2, 2, and j ends at 5.
            for (s = 0; s < i; ++s) {
                count = readVarInt();
                spriteSet.frameInfo[s] |= count << 8;
                spriteSet.textStarts[s] = (char)j;
                j += count;
            }

            spriteSet.partPositions = new int[j];
            spriteSet.partAttributes = new char[j];

            for (s = 0; s < j; ++s) {
                // Each rectangle field is stored as its own run: all x, then all y, widths,
                // heights and types.
                spriteSet.partPositions[s] = readSignedValue() << 21;
            }

            for (s = 0; s < j; ++s) {
                // Shifting to the top and back down unsigned moves the 11-bit y into bits 10 to
                // 20.
                spriteSet.partPositions[s] |= readSignedValue() << 21 >>> 11;
            }

            for (s = 0; s < j; ++s) {
                spriteSet.partPositions[s] |= readVarInt();
            }

            for (s = 0; s < j; ++s) {
                spriteSet.partAttributes[s] = (char)(readVarInt() << 6);
            }

            for (s = 0; s < j; ++s) {
                spriteSet.partAttributes[s] |= (char)readVarInt();
            }

            s = dis.readChar();
            spriteSet.durations = new char[s];

            for (int k = 0; k < s; ++k) {
                spriteSet.durations[k] = (char)readVarInt();
            }
        } catch (Exception e) {
        }

        // The static stream is cleared whether or not decoding failed.
        input = null;
        return spriteSet;
    }

    // unsigned byte, or a following char when the byte is 255
    private static int readVarInt() throws Exception {
        int b;
        // A first byte of 255 means the real value follows as a 16-bit char, so values from 0 to
        // 65535 fit.
        if ((b = input.read()) == 255) {
            b = input.readChar();
        }

        return b;
    }

    // signed byte, or a following short when the byte is -128
    private static int readSignedValue() throws Exception {
        byte b;
        // A first byte of -128 means the real value follows as a 16-bit short.
        if ((b = input.readByte()) == -128) {
            return input.readShort();
        }

        return b;
    }

    /**
     * Each entry gets the running total of earlier values in bits 16 and up and its own value
     * below. For values 3, 2, 4 the entries are 0<<16|3, 3<<16|2 and 5<<16|4, and 9 is returned.
     */
    private static int readOffsets(int[] outOffsets) throws Exception {
        int offset = 0;

        for (int i = 0; i < outOffsets.length; ++i) {
            int val = readVarInt();
            outOffsets[i] = offset << 16 | val;
            offset += val;
        }

        return offset;
    }

    /**
     * Fills three fields in three passes over the array: an unsigned value in bits 22 to 31, then
     * a signed 10-bit value in bits 12 to 21, then another in bits 2 to 11. These match the x and
     * y that the readers decode with << 10 >> 22 and << 20 >> 22.
     */
    private static void readHighBits(int[] out) throws Exception {
        int len = out.length;

        int i;
        for (i = 0; i < len; ++i) {
            out[i] |= readVarInt() << 22;
        }

        for (i = 0; i < len; ++i) {
            out[i] |= readSignedValue() << 22 >>> 10;
        }

        for (i = 0; i < len; ++i) {
            out[i] |= readSignedValue() << 22 >>> 20;
        }

    }

    /**
     * With val as x and nval as y, bit 4 swaps axes, returning y, negated with offY when bit 1 is
     * set. Otherwise bit 2 reflects x as -(x + offX): mirror 2, x 5 and offX 10 give -15.
     */
    public static final int getFlippedX(int val, int nval, int offX, int offY, int mirror) {
        if ((mirror & 4) != 0) {
            if ((mirror & 1) != 0) {
                val = -(nval + offY);
            } else {
                val = nval;
            }
        } else if ((mirror & 2) != 0) {
            val = -(val + offX);
        }

        return val;
    }

    /**
     * For y, bit 4 returns x, reflected as -(x + offX) when bit 2 is set. Otherwise bit 1 reflects
     * y as -(y + offY), and with neither bit set y comes back unchanged.
     */
    public static final int getFlippedY(int val, int nval, int offX, int offY, int mirror) {
        if ((mirror & 4) != 0) {
            if ((mirror & 2) != 0) {
                val = -(val + offX);
            }
        } else if ((mirror & 1) != 0) {
            val = -(nval + offY);
        } else {
            val = nval;
        }

        return val;
    }
}
