import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label {
    private int x;
    public int y;
    private String text = "";
    /**
     * System face, plain style, small size.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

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
