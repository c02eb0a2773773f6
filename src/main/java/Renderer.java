import javax.microedition.lcdui.Graphics;

// Fills a rectangle in the current Graphics colour at the given alpha.
public interface Renderer {
    void render(Graphics graphics, int x, int y, int width, int height, int alpha);
}
