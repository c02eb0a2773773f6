/*
 * Reads resource packs and turns their entries into images, byte copies, streams and sprite frame
 * tables. A resource number keeps the pack in its bits above the low 10 and the entry in the low
 * 10. selectPage reloads the pack's size table and whole data area into static fields only when
 * the pack changes. loadImage, copyFrame and openStream go through it, and loadFrames does so via
 * openStream. An entry's offset is the sum of the earlier entry sizes. loadImage can swap a PNG's
 * palette bytes in place around Image.createImage and swap them back afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 资源包读取
 *
 * 资源编号的高位为资源包编号（/RPn.rp），低 10 位为包内索引。
 * 资源包由各项尺寸表、逐项字节表和数据区组成。
 */
public final class SpriteArchive {

    // 单例句柄
    private static SpriteArchive instance;

    /** 当前已加载的资源包编号：-1 = 未加载 */
    public static int currentSheet = -1;

    /** 包内各项数据长度 */
    public static int[] frameSizes;

    /** 当前资源包的数据区 */
    public static byte[] archiveData;

    /** 包内各项对应的字节表 */
    public static byte[] frameCounts;

    /** 帧数据头中的标志位 */
    public static boolean[] maskFlags;

    /** 各字段的字节宽度：0 = 不存在，1 或 2 字节 */
    public static byte[] bitDepths;

    /** 单帧字段值缓冲区 */
    public  static short[] valueBuffer;

    /** PNG 块数据相对图片起始处的偏移 */
    private static int headerOffset;

    /** 资源包路径拼接缓冲区 */
    private static StringBuffer pathBuffer = new StringBuffer(8);

    /**
     * 获取单例
     *
     * @return SpriteArchive 单例
     */
    private static SpriteArchive getInstance() {
        // The instance only supplies a Class for getResourceAsStream in selectPage.
        if (instance == null) {
            instance = new SpriteArchive();
        }
        return instance;
    }

    private SpriteArchive() {}

    //------------------------------------------------------------------------------------

    /**
     * 加载帧数据
     *
     * @param frameId 资源编号
     * @return ImageSprite[] 帧数组，失败时为 null
     */
    public static final ImageSprite[] loadFrames(int frameId) {
        return loadFrames(frameId,  (byte[]) null);
    }

    /**
     * 加载帧数据
     *
     * @param frameId    资源编号
     * @param styleName  替换用的调色板数据，可为 null
     * @return ImageSprite[] 帧数组，失败时为 null
     */
    public static final ImageSprite[] loadFrames(int frameId, byte[] styleName) {
        ImageSprite[] sprites;
        try {
            // Reads, in order: a char image id, one skipped byte, a 16-bit size, a mask char and a
            // count char. dataSize bytes are then read, the size less 4.
            DataInputStream dataStream = openStream(frameId);
            char imageId = dataStream.readChar();
            dataStream.readByte();
            int dataSize = dataStream.readShort() - 4;
            byte[] data = new byte[dataSize];
            char hiddenItem = dataStream.readChar();
            char countBits = dataStream.readChar();
            dataStream.readFully(data);

            // These arrays are static and allocated on the first call, then reused by every later
            // call.
            if (maskFlags == null) {
                maskFlags = new boolean[17];
                bitDepths = new byte[10];
                valueBuffer = new short[10];
            }

            // 低 12 位为帧数
            int numRegions = countBits & 4095;

            // A clear bit turns its flag on, so hiddenItem 0 makes flags 0 to 15 true.
            for (byte i = 0; i < 16; i++) {
                maskFlags[i] = ((hiddenItem >> i) & 1) == 0;
            }

            // 按标志位确定各字段的字节宽度
            byte flagIndex = 5;
            // Flags 0 to 2 switch on field groups of 2, 4 and 4 fields. In a switched-on group,
            // each field takes the next flag from index 5: 2 bytes if set, 1 if not. Fields of a
            // switched-off group get width 0 and use no flag, and with all flags true every width
            // is 2.
            int depthIndex = 0;
            for (int group = 0; group < 3; group++) {
                for (int slot = 0; slot < (group != 0 ? 4 : 2); slot++) {
                    bitDepths[depthIndex++] = maskFlags[group] ? (maskFlags[flagIndex++] ? (byte)2 : (byte)1) : (byte)0;
                }
            }

            sprites = new ImageSprite[numRegions];
            for (int index = 0; index < numRegions; index++) {
                sprites[index] = new ImageSprite();
            }

            // All frames share one image chosen by imageId; styleName is passed along unchanged.
            ImageSprite.setSharedImage(sprites, imageId, styleName);

            // 数据按字段分列存放，逐帧取出各字段
            for (int index = 0; index < numRegions; index++) {
                // Each field is stored as a column of numRegions values of its width, and x is the
                // column start. After reading frame index, x becomes the column start plus
                // numRegions << shift. With 3 frames, field 0 one byte and field 1 two bytes,
                // frame 1 reads byte 1 and bytes 5 and 6.
                int x = 0;
                for (byte j = 0; j < valueBuffer.length; j++) {
                    short value = 0;
                    byte depth = bitDepths[j];
                    int shift;
                    if ((shift = depth - 1) >= 0) {
                        int pos = x + (index << shift);
                        if (shift == 0) {
                            // Single bytes are sign-extended first, so 0xFF reads -1 in fields 0,
                            // 1, 6 and 7 and 255 elsewhere.
                            value = data[pos];
                            // 除 0、1、6、7 外的单字节字段按无符号读取
                            if (j > 1 && j != 6 && j!= 7) {
                                value &= 0xFF;
                            }
                        } else {
                            // 高字节
                            value = (short) (data[pos] & 0xFF);
                            value <<= 8;
                            // 低字节
                            value |= data[pos + 1] & 0xFF;
                        }
                        x = pos + (((numRegions - index) << shift));
                    }
                    // Fields of width 0 read as 0 and leave x where it is; the same valueBuffer is
                    // refilled for every frame.
                    valueBuffer[j] = value;
                }
                sprites[index].setRegionData(valueBuffer);
            }

        } catch (final Exception e) {
            // Any failure, including a short stream or a pack that failed to load, yields null
            // instead of a partial array.
            sprites = (ImageSprite[]) null;
        }

        return sprites;
    }

    /**
     * 从字节数据创建图片
     *
     * @param source 字节数组
     * @param offset 起始偏移
     * @param length 数据长度
     * @return Image 图片对象
     */
    public static final Image createImage(final byte[] source, final int offset, final int length) {
        return Image.createImage(source, offset, length);
    }

    /**
     * 加载图片
     *
     * @param index 资源编号
     * @return Image 图片对象
     */
    public static final Image loadImage(final int index) {
        return loadImage(index, null);
    }

    /**
     * 加载图片，可临时替换调色板
     *
     * @param index 资源编号
     * @param replacement 替换用的调色板数据，可为 null
     * @return Image 图片对象
     */
    public static final Image loadImage(final int index,  byte[] replacement) {
        // The two swaps undo each other. The first puts the replacement into the archive and the
        // original palette into replacement, and the second puts both back, so archiveData and the
        // caller's array end unchanged.
        selectPage(index);
        int frameIndex = index & 1023;
        int offset = frameOffset(frameIndex);
        int size = frameSizes[frameIndex];

        // 换入调色板数据，创建图片后再换回
        swapWithResource(archiveData, offset, replacement);

        Image image = createImage(archiveData, offset, size);
        swapWithResource(archiveData, offset, replacement);

        return image;
    }

    //------------------------------------------------------------------------------------

    /**
     * 将 buffer 与图片 PLTE 块数据互换
     *
     * @param source 数据区
     * @param offset 图片起始偏移
     * @param buffer 要换入的数据，换出的原数据存回其中
     */
    private static void swapWithResource(final byte[] source, final int offset, final byte[] buffer) {
        // The stream runs from offset to the end of the data area. buffer.length bytes from the
        // palette data are exchanged, and nothing is swapped if IEND comes first or reading
        // throws.
        if (buffer != null) {
            DataInputStream stream = wrapStream(source, offset, source.length - offset);
            try {
                int size;
                if ((size = findChunk(stream)) != -1) {
                    int i = 0;
                    int j = offset + headerOffset;
                    while (i < buffer.length) {
                        byte temp = source[j];
                        source[j++] = buffer[i];
                        buffer[i++] = temp;
                    }
                }
            } catch (final Exception ex) {
            }
        }
    }

    /**
     * 在 PNG 数据中查找 PLTE 块，headerOffset 指向该块数据
     *
     * @param stream PNG 数据流
     * @return int PLTE 块长度；先遇到 IEND 时为 -1
     * @throws IOException 读取失败
     */
    private static int findChunk(final DataInputStream stream) throws IOException {
        // headerOffset starts past the 8-byte PNG signature. It adds 8 for each chunk's length and
        // type, and the data length plus the 4-byte CRC for each skipped chunk. With a 13-byte
        // IHDR first, palette data starts at 8 + 8 + 17 + 8 = 41.
        int size = -1;
        stream.skip(8);
        headerOffset = 8;

        int head;
        int nextHead;
        while (true) {
            nextHead  = stream.readInt();
            head = stream.readInt();
            headerOffset += 8;

            if (1347179589 == head) {   // PLTE
                size = nextHead;
                break;
            } else if (1229278788 == head) { // IEND
                break;
            }

            stream.skip(nextHead + 4);
            headerOffset += nextHead + 4;
        }

        return size;
    }


    /**
     * 复制资源数据
     *
     * @param index 资源编号
     * @return byte[] 资源数据副本
     */
    public static final byte[] copyFrame(final int index) {
        selectPage(index);
        int frameIndex = index & 1023;
        // The copy is separate from archiveData, so it stays usable after a pack switch.
        byte[] bytes = new byte[frameSizes[frameIndex]];
        System.arraycopy(archiveData, frameOffset(frameIndex), bytes, 0, bytes.length);
        return bytes;
    }


    /**
     * 打开资源数据流
     *
     * @param index 资源编号
     * @return DataInputStream 资源数据流
     */
    public static final DataInputStream openStream(final int index) {
        selectPage(index);
        int frameIndex = index & 1023;
        // The stream covers only this entry's bytes of the shared data area.
        return wrapStream(archiveData, frameOffset(frameIndex), frameSizes[frameIndex]);
    }


    /**
     * 计算包内资源在数据区中的偏移
     *
     * @param index 包内索引
     * @return int 偏移
     */
    public static final int frameOffset(int index) {
        // Entries lie back to back: sizes 10, 20 and 5 put entry 2 at 30. Each call walks the size
        // list from the start.
        int offset = 0;
        while (--index >= 0) {
            offset += frameSizes[index];
        }
        return offset;
    }


    /**
     * 按需切换资源包
     *
     * @param index 资源编号
     */
    public static final void selectPage(final int index) {
        // 包号为 0 或已加载时无需切换
        int bank = index >> 10;
        // Index 2053 gives bank 2, entry 5, read from /RP2.rp. The old pack is dropped before the
        // new one is read, and currentSheet is set to the bank after the attempt.
        if (bank != 0 && bank != currentSheet) {
            readHeader((DataInputStream) null);

            if (bank > 0) {
                try {
                    StringBuffer buffer = pathBuffer;
                    buffer.setLength(0);
                    buffer.append('/').append("RP").append(bank).append(".rp");
                    String fileName = buffer.toString();

                    DataInputStream dataStream = new DataInputStream(getInstance().getClass().getResourceAsStream(fileName));

                    readHeader(dataStream);
                    dataStream.close();
                } catch (final Exception e) {
                }
            }

            currentSheet = bank;
        }
    }

    /**
     * 读取资源包
     *
     * @param src 资源包数据流；为 null 时只清空
     * @return boolean 读取成功
     */
    public static final boolean readHeader(final DataInputStream src) {
        // Clearing first means nothing from the previous pack survives a failed read.
        frameSizes = null;
        frameCounts = null;
        archiveData = null;

        if (src == null) {
            currentSheet = -1;
            return false;
        }
        // selectPage overwrites this 0 with the bank number; a direct call leaves it 0.
        currentSheet = 0;

        final DataInputStream input = src;
        boolean result;
        try {
            int flags = input.read();
            // Addition binds before the shift: bit 0 set gives (1 + 1) << 1 = 4, clear gives 2.
            byte doubleWidth = (byte) (1 + (flags & 1) << 1); // 每项 2 或 4 字节

            int frameCount = (int) input.readChar();

            int offsetSize = frameCount * doubleWidth;
            byte[] offsetBuffer = new byte[offsetSize];
            input.readFully(offsetBuffer);

            // 大端读取各项长度
            frameSizes = new int[frameCount];

            int  j;
            int k = 0;
            for (int i = 0; i < frameCount; i++) {
                // Sizes are big-endian, so width 2 with bytes 0x01 0x02 gives 258.
                for (j = doubleWidth - 1; j >= 0; j--) {
                    frameSizes[i] |= (int) (offsetBuffer[k++] & 0xff) << (j << 3);
                }
            }

            // One byte per entry follows the size table, then a 32-bit data length and the data
            // area.
            frameCounts = new byte[frameCount];
            input.readFully(frameCounts);

            int bytesLength = input.readInt();
            archiveData = new byte[bytesLength];
            input.readFully(archiveData);

            result = true;
        } catch (final Exception e) {
            result = false;
        }

        return result;
    }


    /**
     * 释放当前资源包
     */
    public static final void reset() {
        readHeader((DataInputStream) null);
    }

    public static final SpriteSet getFrameInfo(int index) {
        return SpriteSet.load(index);
    }


    /**
     * Return a DataInputStream wrapping <code>length</code> bytes of a byte array,
     * starting at <code>offset</code>.
     *
     * @param source the byte array with data that you want to wrap as an InputStream.
     * @return a DataInputStream which contains the <code>source</code> data.
     */
    public static final DataInputStream wrapStream(
        final byte[] source,
        final int offset,
        final int length) {
        return new DataInputStream(
            new ByteArrayInputStream(source, offset, length));
    }
}
