/*
 * Creates and shows an Engine canvas on the first startApp, then forwards later starts, pauses and
 * destruction to that same canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameLoopCanvas canvas;

    public final void startApp() {
        if (canvas == null) {
            canvas = new Engine(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        canvas.changeState(3);
    }

    public final void pauseApp() {
        canvas.hideNotify();
    }
}
