import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label {
    private int x;
    public int y;
    private String text = "";
    /**
     * System face, plain style, medium size.
     */
    private Font font = Font.getFont(0, 0, 8);

    public Label(String text, int startX, int startY) {
        if (text != null) {
            this.text = text;
        }

        this.x = startX;
        this.y = startY;
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        // Anchor 0 is treated as top-left. A null text passed in leaves the field empty.
        graphics.drawString(this.text, this.x, this.y, 0);
    }

    public final void translate(int deltaX, int deltaY) {
        this.x += deltaX;
        this.y += deltaY;
    }
}
