import javax.microedition.lcdui.Graphics;

/**
 * Status banner that scrolls text from right to left.
 */
public final class ScrollBanner
{
    public static String message;
    public static int scrollPos, top, bottom, scrollEnd;
    public static boolean active;

    /**
     * Reset the banner.
     */
    public static final void reset()
    {
        top = GameController.topHeight - 2;
        bottom = Engine.statusHeight - 4;
        active = false;
    }

    public static final void start(String str)
    {
        active = true;
        message = str;

        Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
        // Positions are in 1/64 pixel. Scrolling ends once the text's right edge passes x 0.
        scrollEnd = -(((GameLoopCanvas) Engine.canvas).stringWidth(str) << 6);
        scrollPos = GameController.screenWidth << 6;
    }

    /**
     * Scroll the banner and disable it if scrolling has completed.
     */
    public static final void update(int dt)
    {
        if (active)
        {
            // 35 pixels per second: dt 100 gives (3500 << 6) / 1000 = 224, which is 3.5 pixels.
            scrollPos -= (dt * 35 << 6) / 1000;
            if (scrollPos <= scrollEnd)
                active = false;
        }
    }

    /**
     * Clear the status bar and print the status, if any.
     */
    public static final void render(Graphics g)
    {
        if (active)
        {
            // erase status-bar display
            g.setColor(0);
            g.fillRect(0, GameController.topHeight, GameController.screenWidth, bottom);

            // draw current status
            Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
            g.setColor(0, 255, 255);
            ((GameLoopCanvas) Engine.canvas).drawWrapped(g, message, scrollPos >> 6, top, 20);
        }
    }
}
