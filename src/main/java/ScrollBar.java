/*
 * Keeps one static horizontal bar drawn as a row of equal-width sprite cells. Each setter stores
 * its value and then calls update to recompute the cell count and thumb cell, and draw lays the
 * cells out left to right. All state is static, so every caller shares one bar.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar {
    private static short min;
    private static short max;
    private static short value;
    private static short extent;
    private static ImageSprite[] items;
    private static short itemSize;
    private static short stepCount;
    private static short thumbPosition;

    public static final void setItems(ImageSprite[] newItems) {
        items = newItems;
        if (newItems != null) {
            // The cell width comes from the first sprite, so a null array keeps the old width.
            itemSize = items[0].width;
        }

        update();
    }

    public static final void setExtent(short newExtent) {
        extent = newExtent;
        update();
    }

    public static final short getExtent() {
        return extent;
    }

    public static final void setRange(short newMin, short newMax) {
        min = newMin;
        max = newMax;
        // Re-clamps the current value into the new range and refreshes the thumb.
        setValue(value);
    }

    public static final void setValue(short newValue) {
        if (newValue < min) {
            newValue = min;
        }

        if (newValue > max) {
            newValue = max;
        }

        value = newValue;
        update();
    }

    private static void update() {
        if (max - min != 0) {
            // With extent 50 and cells 8 wide, stepCount is 6 and extent becomes 48; value 5 in
            // range 0..10 gives thumb 5*6/10 = 3.
            stepCount = (short)(extent / itemSize);
            extent = (short)(stepCount * itemSize);
            thumbPosition = (short)((value - min) * stepCount / (max - min));
        }
    }

    public static final void draw(Graphics g, short startX, short startY) {
        if (items != null) {

            // sprites: 0 start, 1 filled, 2 thumb, 3 empty, 4 end
            for (short i = 0; i < stepCount; ++i) {
                // In that six-cell case, cell 0 is the start, cell 1 filled, cell 2 the thumb
                // (thumbPosition - 1), cells 3 and 4 empty, and cell 5 keeps the end sprite.
                byte spriteIndex = 4;
                if (i == 0) {
                    spriteIndex = 0;
                } else if (i < thumbPosition - 1) {
                    spriteIndex = 1;
                } else if (i == thumbPosition - 1) {
                    spriteIndex = 2;
                } else if (i < stepCount - 1) {
                    spriteIndex = 3;
                }

                items[spriteIndex].draw(g, startX, startY, 0);
                startX += itemSize;
            }

        }
    }
}
