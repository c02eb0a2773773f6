/*
 * Base type for drawable frames: each draws at a point with flip flags and reports flag-dependent
 * offsets and size.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public abstract void draw(final Graphics graphics, final int x, final int y, final int flags);
    
    public abstract int getOffsetX(final int flags);
    
    public abstract int getOffsetY(final int flags);
    
    public abstract int getWidth(final int flags);
    
    public abstract int getHeight(final int flags);
}
