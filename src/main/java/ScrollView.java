import javax.microedition.lcdui.Graphics;

/**
 * The scrolling list of Label lines of the About page. GameLoopCanvas.keyPressed reads its first
 * line to decide whether up and down may still scroll.
 */
public final class ScrollView {
    public Label[] items;
    public int itemCount;
    public int itemHeight;

    public ScrollView(String[] lines, int x, int y, int lineHeight) {
        this.itemCount = lines.length;
        this.itemHeight = lineHeight;
        this.items = new Label[lines.length];
        for (int i = 0; i < lines.length; i++) {
            this.items[i] = new Label(lines[i], x, y + i * lineHeight);
        }
    }

    public final void scroll(int deltaY) {
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].translate(0, deltaY);
        }
    }

    public final void paint(Graphics graphics) {
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].paint(graphics);
        }
    }
}
