/*
 * Fills a rectangle with the current colour of a Graphics at a given alpha by drawing ARGB pixel
 * data. render undoes any translation so it can clip in absolute coordinates, trims the rectangle
 * to the clip, and fills one row of the shared static rowBuffer through ensureBuffer. It then
 * hands that row to GameLoopCanvas.drawRgbClipped and restores the translation.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorFiller implements Renderer {
    private static int[] rowBuffer;
    
    private void ensureBuffer(int color, int span) {
        // The buffer is sized to at least the screen width, so it is reallocated only for a span
        // wider than any seen before, and only the first span entries are refilled.
        int needed = Math.max(span, GameLoopCanvas.current.getScreenWidth());
        if (rowBuffer == null || rowBuffer.length < needed) {
            rowBuffer = new int[needed];
        }
        for (int i = 0; i < span; i++) {
            rowBuffer[i] = color;
        }
    }

    public final void render(Graphics graphics, int x, int y, int width, int height, int alpha) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        if (translateX != 0 || translateY != 0) {
            graphics.translate(-translateX, -translateY);
            x += translateX;
            y += translateY;
        }
        int clipLeft = graphics.getClipX();
        int clipTop = graphics.getClipY();
        int clipRight = clipLeft + graphics.getClipWidth();
        int clipBottom = clipTop + graphics.getClipHeight();
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (x + width > clipRight) {
            width = clipRight - x;
        }
        if (width > 0) {
            if (y < clipTop) {
                height -= clipTop - y;
                y = clipTop;
            }
            if (y + height > clipBottom) {
                height = clipBottom - y;
            }
            if (height > 0) {
                // The colour's own top byte is masked off before the alpha goes in: alpha 0x80
                // with colour 0x336699 gives 0x80336699.
                ensureBuffer(alpha << 24 |
                             (0xFFFFFF & graphics.getColor()), width);
                GameLoopCanvas.drawRgbClipped(graphics,
                    rowBuffer, 0, 0, x, y, width, height, true);
            }
        }
        if (translateX != 0 || translateY != 0) {
            graphics.translate(translateX, translateY);
        }
    }
}
