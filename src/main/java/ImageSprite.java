/*
 * Sprite drawn from a rectangle of a shared Image. setRegionData loads the rectangle and its
 * offset from the anchor point, setSharedImage gives a whole set of sprites one loaded image, and
 * draw places the region relative to a point, trims it to the Graphics clip itself and passes the
 * rest to drawRegion with the flags as the transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
    /**
     * These values match the MIDP Sprite transforms TRANS_MIRROR (2) and TRANS_MIRROR_ROT180 (1),
     * so the flags pass straight to drawRegion and 3 gives TRANS_ROT180, a flip on both axes.
     */
    private static final int FLAG_FLIP_X = 2;
    private static final int FLAG_FLIP_Y = 1;

    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short auxX;
    public short auxY;
    public short auxW;
    public short auxH;
    public Image image;
    public short srcX;
    public short srcY;

    static {
        final short[] table = new short[4];
        table[1] = 16384;
        table[2] = 8192;
        table[3] = 24576;
    }

    public final int getOffsetX(final int flags) {
        // A flip mirrors the region about the anchor. Example: offsetX -8 and width 20 span -8 to
        // 12; flipped they span -12 to 8.
        return (flags & FLAG_FLIP_X) != 0 ? -(this.offsetX + this.width) : this.offsetX;
    }

    public final int getOffsetY(final int flags) {
        return (flags & FLAG_FLIP_Y) != 0 ? -(this.offsetY + this.height) : this.offsetY;
    }

    public final int getWidth(final int flags) {
        return this.width;
    }

    public final int getHeight(final int flags) {
        return this.height;
    }

    public final void draw(final Graphics graphics, int drawX, int drawY, int flags) {
        drawX += (flags & FLAG_FLIP_X) != 0 ? -(this.offsetX + this.width) : this.offsetX;
        drawY += (flags & FLAG_FLIP_Y) != 0 ? -(this.offsetY + this.height) : this.offsetY;

        int w = this.width;
        int h = this.height;
        int sx = this.srcX;
        int sy = this.srcY;

        // A left overhang is trimmed; without a horizontal flip the visible part starts further
        // into the source, while with one the trimmed pixels are the source's right end, so sx
        // stays. Example: drawX -5, clip x 0, width 20 gives w 15, sx +5 when unflipped, and drawX
        // 0.
        int excess = graphics.getClipX() - drawX;
        if (excess > 0) {
            w -= excess;
            if ((flags & FLAG_FLIP_X) == 0) {
                sx += excess;
            }
            drawX = graphics.getClipX();
        }

        excess = drawX + w - (graphics.getClipX() + graphics.getClipWidth());
        if (excess > 0) {
            w -= excess;
            if ((flags & FLAG_FLIP_X) != 0) {
                sx += excess;
            }
        }

        excess = graphics.getClipY() - drawY;
        if (excess > 0) {
            h -= excess;
            if ((flags & FLAG_FLIP_Y) == 0) {
                sy += excess;
            }
            drawY = graphics.getClipY();
        }

        excess = drawY + h - (graphics.getClipY() + graphics.getClipHeight());
        if (excess > 0) {
            h -= excess;
            if ((flags & FLAG_FLIP_Y) != 0) {
                sy += excess;
            }
        }

        // A region wholly outside the clip ends here with nothing drawn.
        if (w <= 0 || h <= 0) {
            return;
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, matching the already offset drawX and drawY.
        graphics.drawRegion(this.image, sx, sy, w, h, flags, drawX, drawY, 20);
    }

    public static final void setSharedImage(final ImageSprite[] sprites, final int imageId, final byte[] palette) {
        final Image image = SpriteArchive.loadImage(imageId, palette);
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].image = image;
        }
    }

    /**
     * regionData holds ten shorts: offset x and y, source x and y, width, height, then the four
     * aux values.
     */
    public final void setRegionData(final short[] regionData) {
        this.offsetX = regionData[0];
        this.offsetY = regionData[1];
        this.srcX = regionData[2];
        this.srcY = regionData[3];
        this.width = regionData[4];
        this.height = regionData[5];
        this.auxX = regionData[6];
        this.auxY = regionData[7];
        this.auxW = regionData[8];
        this.auxH = regionData[9];
    }
}
