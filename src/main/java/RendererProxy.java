/*
 * Forwards each render call unchanged to one renderer held in a static field, created as a
 * ColorFiller on first use and shared by every proxy instance.
 */
import javax.microedition.lcdui.Graphics;

//	Singleton cache for the active renderer
public final class RendererProxy implements Renderer
{
	private static Renderer renderer;

	private static Renderer getRenderer()
	{
		if( renderer == null )
			renderer = new ColorFiller();
		return renderer;
	}

	public final void render(Graphics g, int x, int y, int width, int height, int alpha)
	{
        getRenderer().render(g, x, y, width, height, alpha);
	}
}
