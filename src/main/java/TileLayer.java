/*
 * Keeps an off-screen image the size of the view and uses it as a wrap-around buffer: for
 * non-negative coordinates, world point (x, y) sits at buffer point (x mod width, y mod height),
 * so scrolling repaints only the newly exposed strips. Tiles from a grid of cell indices and
 * sprites from a linked draw list are painted into that buffer. paint brings the buffer up to date
 * through redraw, then copies it to the screen in up to four pieces. Sprite changes are tracked by
 * firstDirty, the earliest changed sprite in draw order, and by dirtyList, the sprites that
 * intersected the view at the last paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled and optimized sprite manager with some double-buffering and
 * single-buffered mode possible.
 */
public final class TileLayer
{

    private final boolean buffered;
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Size of both the buffer and the visible view; the wrap-around mapping of world coordinates
     * uses these as moduli.
     */
    private final int tileWidth, tileHeight;
    public int viewX, viewY;
    /**
     * World position of the view that the buffer last matched. redraw compares it with viewX and
     * viewY to find the exposed strips.
     */
    private int lastX, lastY;
    /**
     * Forces a full repaint at the next paint. It is set by setTile and resetSprites.
     */
    private boolean needsRedraw;

    private int columns;
    private short[] tileIndices;

    /**
     * When set, no tile image or source tables are kept, and drawTiles draws nothing.
     */
    private final boolean noCopy;
    private Image tileImage;
    /**
     * Top-left pixel of each cell in the tile image, indexed by the zero-based tile number.
     */
    private char[] srcX, srcY;
    private int cellW, cellH;

    private Sprite[] sprites;
    /**
     * Packed per slot: x in bits 17 to 31 (signed), y in bits 2 to 16 (signed 15-bit), flip flags
     * in bits 0 and 1.
     */
    private int[] spriteData; // sx sy flip
    /**
     * Slots form a doubly linked draw list from headSprite to tailSprite, so later sprites are
     * drawn on top. Free slots are chained through nextLink from freeSprite.
     */
    private short[] nextLink;
    private short[] prevLink;
    private int headSprite;
    private int tailSprite;
    private int freeSprite;
    /**
     * Earliest sprite in draw order whose change is not yet painted, or -1. Sprites after it must
     * be painted again so that they stay on top.
     */
    private int firstDirty;
    private char[] dirtyList;
    /**
     * Set by placeSprite so that redraw trims the dirty list from the first changed sprite onward
     * and collects those sprites again.
     */
    private boolean dirtyUnsorted;
    private int dirtyCount;
    /**
     * While true, blitTile skips the tiles and paints only the sprites from firstDirty onward over
     * the existing buffer.
     */
    private boolean painting;

    /**
     * Only records the view. The buffer catches up at the next paint.
     */
    public final void setView(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public final void paint(Graphics g)
    {
        if (buffered)
            flush(g);
    }

    /**
     * Always builds a buffered layer that keeps tile images.
     */
    public static final TileLayer create(int w, int h)
    {
        TileLayer m = new TileLayer(true, false, w, h);
        return m;
    }

    private TileLayer(boolean buffered, boolean noTiles, int w, int h)
    {
        this.buffered = buffered;
        tileWidth = w;
        tileHeight = h;
        if (buffered && buffer == null)
        {
            buffer = Image.createImage(w, h);
            bufferGraphics = buffer.getGraphics();
        }
        noCopy = noTiles;
        // Starts with no sprite slots and a pending full repaint.
        resetSprites(0);
    }

    private void flush(Graphics g)
    {
        redraw();
        blitView(g);
    }

    private void blitView(Graphics g)
    {
        // The buffer's top-left pixel holds world point (viewX - xOffset, viewY - yOffset), so the
        // view starts xOffset pixels into the buffer and wraps around its edges.
        int xOffset = viewX % tileWidth;
        int yOffset = viewY % tileHeight;
        if (xOffset == 0)
        {
            if (yOffset == 0)
                GameLoopCanvas.drawImageSimple(buffer, 0, 0, tileWidth, tileHeight, g, 0, 0);
            else
            {
                int h2 = tileHeight - yOffset;
                GameLoopCanvas.drawImageSimple(buffer, 0, yOffset, tileWidth, h2, g, 0, 0);
                GameLoopCanvas.drawImageSimple(buffer, 0, 0, tileWidth, yOffset, g, 0, h2);
            }
        }
        else
        {
            if (yOffset == 0)
            {
                int w2 = tileWidth - xOffset;
                GameLoopCanvas.drawImageSimple(buffer, xOffset, 0, w2, tileHeight, g, 0, 0);
                GameLoopCanvas.drawImageSimple(buffer, 0, 0, xOffset, tileHeight, g, w2, 0);
            }
            else
            {
                int h2 = tileHeight - yOffset;
                int w2 = tileWidth - xOffset;
                // The four copies un-wrap the buffer: the piece from the offset to the buffer's
                // end goes to the top-left of the screen, and the wrapped-around pieces fill the
                // right and bottom.
                GameLoopCanvas.drawImageSimple(buffer, xOffset, yOffset, w2, h2, g, 0, 0);
                GameLoopCanvas.drawImageSimple(buffer, 0, yOffset, xOffset, h2, g, w2, 0);
                GameLoopCanvas.drawImageSimple(buffer, xOffset, 0, w2, yOffset, g, 0, h2);
                GameLoopCanvas.drawImageSimple(buffer, 0, 0, xOffset, yOffset, g, w2, h2);
            }
        }
    }

    private void collectDirty(int i)
    {
        // adds sprites of the chain starting at i that intersect the current view to the dirty list
        int xEnd = viewX + tileWidth;
        int yEnd = viewY + tileHeight;
        while (i >= 0)
        {
            int userXY = spriteData[i];
            int sx = userXY >> 17;
            // The cast to short keeps y in bits 0 to 15 with y's top bit as the sign, and the
            // final shift drops the flag bit. For y = -3 with flags 1, the field is 0x1FFF5, then
            // 0xFFFA, then -6 as a short, then -3.
            int sy = (short) (userXY >> 1) >> 1;
            if (sx < xEnd && sy < yEnd)
            {
                Sprite ps = sprites[i];
                int flags = spriteData[i] & 3;
                // The sprite is kept only if its box overlaps the half-open view rectangle on both
                // axes.
                if (viewX < sx + ps.getWidth(flags) && viewY < sy + ps.getHeight(flags))
                    dirtyList[dirtyCount++] = (char) i;
            }
            i = nextLink[i];
        }
    }

    private void redraw()
    {
        // minimal redrawing of sprites done here

        int first = firstDirty;
        if (first >= 0)
        {
            // If a full repaint is already pending, it will cover these sprites anyway. Otherwise
            // the sprites from firstDirty onward are painted again over the old view area without
            // erasing it.
            if (!needsRedraw)
            {
                painting = true;
                invalidateRect(lastX, lastY, tileWidth, tileHeight);
                painting = false;
            }
            firstDirty = -1;
        }

        if (needsRedraw)
        {
            needsRedraw = false;
            // Backdating the last view by a full view size makes both exposed strips span the
            // whole view, so the branch below invalidates everything.
            lastX = viewX - tileWidth;
            lastY = viewY - tileHeight;
        }

        if (dirtyUnsorted)
        {
            // Drop entries from the first changed sprite onward, starting at the first listed one
            // at or after it in the list. collectDirty re-adds them in list order.
            int listed = dirtyCount;
            for (int p = first; p >= 0 && dirtyCount == listed; p = nextLink[p])
            {
                for (int i = 0; i < dirtyCount; i++)
                {
                    if (dirtyList[i] == p)
                    {
                        dirtyCount = i;
                        break;
                    }
                }
            }

            dirtyUnsorted = false;
        }

        // If the view has not moved, the buffer needs only the newly changed sprites, which are
        // added to the dirty list.
        if (lastX == viewX && lastY == viewY)
        {
            collectDirty(first);
            return;
        }

        int xVisible = viewX, yVisible = viewY;

        // if shifted right
        int width = Math.min(tileWidth, Math.abs(lastX - viewX));
        // Moving right exposes the strip at the right edge. With width 176 and a move from 100 to
        // 110, width is 10 and the strip starts at world x 276.
        if (lastX < viewX)
            xVisible += tileWidth - width;
        lastX = viewX;

        // if shifted down
        int height = Math.min(tileHeight, Math.abs(lastY - viewY));
        if (lastY < viewY)
            yVisible += tileHeight - height;
        lastY = viewY;

        // After a scroll the dirty list is rebuilt from the whole draw list, so it matches the
        // sprites visible in the new view.
        dirtyCount = 0;

        collectDirty(headSprite);

        if (width == tileWidth && height == tileHeight)
            invalidateRect(viewX, viewY, width, height);
        else
        {
            // The vertical and horizontal strips overlap at one corner, and that corner is painted
            // twice.
            if (width > 0)
                invalidateRect(xVisible, viewY, width, tileHeight);
            if (height > 0)
                invalidateRect(viewX, yVisible, tileWidth, height);
        }
    }

    /**
     * Repaints a world rectangle into the buffer and splits it wherever it wraps past the buffer's
     * right or bottom edge. With width 176, x 300 and w 100, xOffset is 124 and xd is 48, so world
     * x 300 to 351 goes to buffer x 124 to 175 and world x 352 to 399 goes to buffer x 0 to 47.
     */
    private void invalidateRect(int x, int y, int w, int h)
    {
        int xOffset = x % tileWidth, yOffset = y % tileHeight;
        int xd = xOffset + w - tileWidth;
        int yd = yOffset + h - tileHeight;

        Graphics g = bufferGraphics;

        if (xd <= 0)
        {
            if (yd <= 0)
                blitTile(g, x, y, xOffset, yOffset, w, h);
            else
            {
                int h2 = h - yd;
                blitTile(g, x, y, xOffset, yOffset, w, h2);
                blitTile(g, x, y + h2, xOffset, 0, w, yd);
            }
        }
        else
        {
            int w2 = w - xd;
            if (yd <= 0)
            {
                blitTile(g, x, y, xOffset, yOffset, w2, h);
                blitTile(g, x + w2, y, 0, yOffset, xd, h);
            }
            else
            {
                int h2 = h - yd;
                blitTile(g, x, y, xOffset, yOffset, w2, h2);
                y += h2;
                blitTile(g, x, y, xOffset, 0, w2, yd);
                x += w2;
                blitTile(g, x, y, 0, 0, xd, yd);
                blitTile(g, x, y - h2, 0, yOffset, xd, h2);
            }
        }
    }

    /**
     * x and y are world coordinates of the piece, m and n its position inside the buffer.
     */
    private void blitTile(Graphics g, int x, int y, int m, int n, int xSize, int ySize)
    {
        if (!painting && tileIndices != null)
            drawTiles(g, x, y, m, n, xSize, ySize);

        if (headSprite >= 0)
            paintSprites(x, y, m, n, xSize, ySize, painting, g);
    }

    /**
     * Covers the world rectangle with grid cells, cropping the outer cells. It walks the cells
     * from bottom-right to top-left, moving the row-major index tileV back by one per cell.
     */
    private void drawTiles(Graphics g, int x, int y, int m, int n, int xSize, int ySize)
    {
        // figure out what tiles to paint

        int xOffset = x % cellW, yOffset = y % cellH;

        int tileX1 = x / cellW;
        int tileX2 = (x + xSize - 1) / cellW;
        int tileY = (y + ySize - 1) / cellH;
        int tileV = tileX2 + tileY * columns;

        int dX = tileX2 - tileX1;
        int dY = tileY - y / cellH;

        // calculate edge crop offsets

        int a1 = xOffset, ay = yOffset;
        // Crop on the right side of the last column. With cellW 16, xOffset 5 and xSize 20, the
        // content ends at 25, so ax is 7 and 9 of the last cell's 16 pixels are drawn.
        int ax = -(xOffset + xSize) % cellW;
        if (ax < 0)
            ax += cellW;
        int ay2 = -(yOffset + ySize) % cellH;
        if (ay2 < 0)
            ay2 += cellH;

        // v is the buffer x of the rightmost cell's left edge. m is reused as the buffer y of the
        // bottom row's top edge.
        int v = m - xOffset + cellW * dX;
        m = n - yOffset + cellH * dY;

        // draw tiles individually, starting at the bottom right

        for (y = dY; y >= 0; y--)
        {

            for (x = dX; x >= 0; x--)
            {

                int index = tileIndices[tileV--];

                int tv = index & 0x0FFF;

                // Only the low 12 bits are the tile number. 0 means an empty cell, and other
                // values are one-based, hence the decrement below.
                if (tv > 0)
                {
                    tv--;
                    int left = 0, top = 0, right = 0, bottom = 0;
                    if (x == 0)
                        left = a1;
                    if (x == dX)
                        right = ax;
                    if (y == 0)
                        top = ay;
                    if (y == dY)
                        bottom = ay2;

                    if (!noCopy)
                    {
                        g.drawRegion(tileImage,
                                srcX[tv] + left, // src x
                                srcY[tv] + top, // src y
                                cellW - left - right, // w
                                cellH - top - bottom, // h
                                0,
                                v + left, // dst x
                                m + top, // dst y
                                Graphics.LEFT | Graphics.TOP);
                    }

                }
                v -= cellW;
            }
            // The row loop moved tileV back by dX + 1. This makes the net change one full row, to
            // the rightmost cell of the row above.
            tileV += 1 + dX - columns;
            m -= cellH;
            v += cellW * (dX + 1);
        }
    }

    /**
     * Builds the cell grid, with all cells empty, and the source offset tables. Image cells are
     * numbered row by row. A partial cell at the image's right or bottom edge is not counted.
     */
    public final void setupTiles(int newCols, int rows, Image image, int w, int h)
    {
        clearTiles();
        columns = newCols;
        tileIndices = new short[(newCols * rows)];

        cellW = w;
        cellH = h;
        w = image.getWidth();
        h = image.getHeight();
        int total = (w / cellW) * (h / cellH);
        int maxX = w - cellW;
        int maxY = h - cellH;

        if (!noCopy)
        {
            tileImage = image;
            srcX = new char[total];
            srcY = new char[total];

            int index = 0;
            for (int y = 0; y <= maxY; y += cellH)
                for (int x = 0; x <= maxX; x += cellW, index++)
                {
                    srcX[index] = (char) x;
                    srcY[index] = (char) y;
                }
        }
    }

    public final void clearTiles()
    {
        tileIndices = null;
        if (!noCopy)
        {
            tileImage = null;
            srcX = srcY = null;
        }
    }

    public final void setTile(int tileX, int tileY, int index)
    {
        // Any tile change marks the whole view for a full repaint.
        tileIndices[tileX + tileY * columns] = (short) (index);
        needsRedraw = true;
    }

    public final void resetSprites(int newCount)
    {
        // sprite rendering system

        sprites = null;
        spriteData = null;
        nextLink = null;
        prevLink = null;
        headSprite = tailSprite = freeSprite = -1;
        needsRedraw = true;
        firstDirty = -1;
        dirtyList = null;
        dirtyCount = 0;
        dirtyUnsorted = false;

        if (newCount > 0)
        {
            sprites = new Sprite[newCount];
            spriteData = new int[newCount];
            nextLink = new short[newCount];

            // Chains every slot into the free list 0, 1, ... newCount - 1, ending with -1.
            for (int i = 0; i < newCount - 1; i++)
                nextLink[i] = (short) (i + 1);
            nextLink[newCount - 1] = -1;
            prevLink = new short[newCount];
            freeSprite = 0;

            // The dirty list is sized at one entry per slot.
            if (buffered)
                dirtyList = new char[newCount];
        }
    }

    /**
     * Moves an existing slot i to a new sprite, position and flags. The stored position includes
     * the sprite's offset for those flags.
     */
    public final void placeSprite(Sprite sprite, int xPos, int yPos, int flags, int i)
    {
        int userXY = spriteData[i];

        int oldX = userXY >> 17;
        int oldY = (short) (userXY >> 1) >> 1;
        int oldFlags = userXY & 3;

        Sprite os = sprites[i];
        int oldW = 0, oldH = 0;
        if (os != null)
        {
            oldW = os.getWidth(oldFlags);
            oldH = os.getHeight(oldFlags);
        }

        sprites[i] = sprite;

        int sx = (xPos + sprite.getOffsetX(flags));
        int sy = (yPos + sprite.getOffsetY(flags));

        spriteData[i] = (sx << 17) // sign-bit for x-pos
                | (sy << 17 >>> 15) // no sign-bit for y-pos
                | flags;

        // make sure later sprites are redrawn as well: i becomes firstDirty when it comes first in
        // the list
        int later = i;
        // Walks forward from i. Reaching firstDirty, or reaching -1 when none is pending, means i
        // comes no later than firstDirty, so i becomes the earliest change.
        while (later >= 0 && later != firstDirty)
            later = nextLink[later];
        if (later == firstDirty)
            firstDirty = i;

        if (buffered)
        {
            // A sprite that was not drawn may come into view, so later listed sprites are
            // collected again as well.
            dirtyUnsorted = true;
            boolean found = false;
            for (int j = 0; j < dirtyCount; j++)
            {
                if (dirtyList[j] == i)
                {
                    found = true;
                    break;
                }
            }

            // if already in the dirty list

            if (found)
            {
                // Drawn at the last paint, so the old area is repainted from tiles and the
                // remaining sprites.
                // if not erased yet, erase old if needed
                if (!needsRedraw)
                {
                    // The old box is clipped to the last view, so only buffer pixels that the
                    // sprite actually covered are repainted from tiles and the dirty-list sprites.
                    int leastX = Math.max(oldX, lastX);
                    int leastY = Math.max(oldY, lastY);
                    invalidateRect(
                            leastX,
                            leastY,
                            Math.min(oldX + oldW, lastX + tileWidth)
                            - leastX,
                            Math.min(oldY + oldH, lastY + tileHeight)
                            - leastY);
                }
            }
        }
    }

    /**
     * Takes the first free slot and so needs one. The slot is appended at the tail, so it is drawn
     * above all others.
     */
    public final int addSprite(Sprite sprite, int x, int y, int flags)
    {
        int i = freeSprite;
        freeSprite = nextLink[i];
        if (headSprite < 0)
        {
            headSprite = i;
        }
        else
            nextLink[tailSprite] = (short) i;

        nextLink[i] = -1;
        prevLink[i] = (short) tailSprite;
        tailSprite = i;

        // make sure this sprite gets drawn
        if (firstDirty < 0)
            firstDirty = i;

        sprites[i] = sprite;
        x += sprite.getOffsetX(flags);
        y += sprite.getOffsetY(flags);
        spriteData[i] = (x << 17) // sign-bit for x-pos
                | (y << 17 >>> 15) // no sign-bit for y-pos
                | flags;

        return i;
    }

    public final void removeSprite(int s)
    {
        short p = prevLink[s];
        short n = nextLink[s];

        // When the removed slot was the earliest change, pending repaints start at its successor.
        if (firstDirty == s)
            firstDirty = n;

        if (p >= 0)
            nextLink[p] = n;
        else
            headSprite = n;

        if (n >= 0)
            prevLink[n] = p;
        else
            tailSprite = p;

        nextLink[s] = (short) freeSprite;
        freeSprite = s;

        if (buffered)
        {
            // remove it from dirty list in real time

            for (int i = 0; i < dirtyCount; i++)
            {
                if (dirtyList[i] == s)
                {
                    dirtyCount--;
                    // The entry is taken out before the repaint below, so the removed sprite is
                    // not drawn back over its own old area.
                    System.arraycopy(dirtyList, i + 1, dirtyList, i,
                            dirtyCount - i);
                    if (!needsRedraw)
                    {
                        int userXY = spriteData[s];
                        int oldX = userXY >> 17;
                        int oldY = (short) (userXY >> 1) >> 1;
                        int oldFlags = userXY & 3;
                        int leastX = Math.max(oldX, lastX);
                        int leastY = Math.max(oldY, lastY);
                        Sprite ss = sprites[s];
                        invalidateRect(leastX, leastY,
                                Math.min(oldX + ss.getWidth(oldFlags), lastX + tileWidth) - leastX,
                                Math.min(oldY + ss.getHeight(oldFlags), lastY + tileHeight) - leastY);
                    }
                    break;
                }
            }
        }

        // Cleared last, because the repaint above still reads this sprite's size.
        sprites[s] = null;
    }

    /**
     * Clips to the destination piece in the buffer. It takes sprites from firstDirty onward along
     * the draw list, from the dirty list, or from the draw list starting at slot 0.
     */
    private void paintSprites(int x, int y, int m, int n, int xSize, int ySize, boolean noClear, Graphics g)
    {
        // paints all sprites in the range of interest
        int qx = g.getClipX();
        int qy = g.getClipY();
        int qw = g.getClipWidth();
        int qh = g.getClipHeight();
        g.setClip(m, n, xSize, ySize);
        int sprite = 0;
        boolean dirtyMode = false;
        int dirtyIndex = 0;

        if (noClear)
            sprite = firstDirty;
        else if (buffered)
            dirtyMode = true;

        int xEnd = xSize + x;
        int yEnd = ySize + y;
        // Subtracting these converts a sprite's world position to buffer coordinates within this
        // piece.
        int dX = x - m;
        int dY = y - n;

        while (true)
        {
            int i;

            if (dirtyMode)
            {
                if (dirtyIndex == dirtyCount)
                    break;
                i = dirtyList[dirtyIndex++];
            }
            else
            {
                if (sprite < 0)
                    break;
                i = sprite;
                sprite = nextLink[sprite];
            }

            int userXY = spriteData[i];
            int sx = userXY >> 17;
            int sy = (short) (userXY >> 1) >> 1;

            if (sx < xEnd && sy < yEnd)
            {
                int flags = userXY & 3;
                Sprite ss = sprites[i];
                // The stored offset is removed again, because Sprite.draw receives the position
                // without it.
                if (ss != null && x < sx + ss.getWidth(flags)
                        && y < sy + ss.getHeight(flags))
                    ss.draw(g, sx - ss.getOffsetX(flags) - dX,
                            sy - ss.getOffsetY(flags) - dY, flags);
            }
        }

        // The caller's clip is restored, since the clip was narrowed to this piece.
        g.setClip(qx, qy, qw, qh);
    }
}
