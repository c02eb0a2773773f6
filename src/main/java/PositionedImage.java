import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn centred on a 16x16 cell at a movable position on the screen.
 */
public final class PositionedImage
{
	private Image image;		// The image to display
	private int x;				// Horizontal position
	private int y;				// Vertical position

	public PositionedImage(Image img, int posX, int posY)
	{
		image = img;
		x = posX;
		y = posY;

		// Centres the image on a 16x16 cell. Example: a 10-pixel-wide image is shifted 3 right.
		x += 8 - (image.getWidth() >> 1);
		y += 8 - (image.getHeight() >> 1);
	}

	// Draw the image at its current position.
	public final void draw(Graphics g)
	{
		// Anchor 0 draws with the top-left at (x, y).
		if (image != null)
			g.drawImage(image, x, y, 0);
	}

	 // Move the image by the specified delta.
	public final void move(int deltaX, int deltaY)
	{
		x += deltaX;
		y += deltaY;
	}
}
