/*
 * Sprite whose drawing and part queries go to its owning SpriteSet by frame index, while it keeps
 * its own bounds to answer offset and size queries with the same flip rules as ImageSprite.
 */
import javax.microedition.lcdui.Graphics;

public final class IndexedSprite extends Sprite {
    private final short height;
    private final short index;
    private final short offsetX;
    private final short width;
    private final short offsetY;
    private final SpriteSet owner;

    public final void draw(final Graphics graphics, final int x, final int y, final int flags) {
        this.owner.draw(graphics, this.index, x, y, flags);
    }

    public final int getOffsetX(final int flags) {
        // With bit 2 set the region is mirrored, so the offset becomes -(offsetX + width).
        return (flags & 2) != 0x0 ? (-(this.offsetX + this.width)) : this.offsetX;
    }

    public final int getOffsetY(final int flags) {
        return (flags & 0x1) != 0x0 ? (-(this.offsetY + this.height)) : this.offsetY;
    }

    public final int getWidth(final int flags) {
        return this.width;
    }

    public final int getHeight(final int flags) {
        return this.height;
    }

    /**
     * bounds holds offset x, offset y, width and height, each narrowed to short like the index.
     */
    public IndexedSprite(final SpriteSet owner, final int index, final int[] bounds) {
        this.owner = owner;
        this.index = (short)index;
        this.offsetX = (short)bounds[0];
        this.offsetY = (short)bounds[1];
        this.width = (short)bounds[2];
        this.height = (short)bounds[3];
    }

    public final int measure(final int value, final int[] parts) {
        return this.owner.collectParts(this.index, value, parts);
    }

    public final int layout(final int value, final int[] parts, final int filter) {
        return this.owner.collectFilteredParts(this.index, value, parts, filter);
    }
}
