import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's headless launcher and drives it through its canvas. */
public final class GameHarness {
    public static void start(String... extra) throws Exception {
        startWith("target/game.jad", extra);
    }

    public static void startWith(String jad, String... extra) throws Exception {
        String[] base = {"--appclassloader", "system", "--propertiesjad", jad, "--resizableDevice", "240", "320"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "GameMIDlet";
        Headless.main(args);
    }

    /** Waits until the game is in the state and its menu or page has settled. */
    public static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(Engine.canvas != null && Engine.state == state && (MenuController.mode == 0 || !menuInUse(state)))) {
            if (System.currentTimeMillis() > end) {
                Thread loop = GameLoopCanvas.loopThread;
                throw new AssertionError("state " + Engine.state + " instead of " + state + " in step " + Engine.stepIndex
                        + (loop == null ? "" : java.util.Arrays.toString(loop.getStackTrace())));
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    private static boolean menuInUse(int state) {
        return state == 102 || state == 127 || state == 111 || state == 137 || (state == 103 && GameController.paused);
    }

    /** Answers yes to "Quit the game?" and waits until the game loop has ended. */
    public static void confirmExit() throws Exception {
        Thread loop = GameLoopCanvas.loopThread;
        press(-5);
        loop.join(20000);
    }

    public static void press(int keyCode) throws Exception {
        Engine.canvas.keyPressed(keyCode);
        Thread.sleep(80);
        Engine.canvas.keyReleased(keyCode);
        Thread.sleep(80);
    }

    public static String text(int id) {
        return Engine.canvas.getString(id);
    }

    /** Moves the main-menu cursor to the item and selects it. */
    public static void selectMainItem(int item) throws Exception {
        MenuController.showMainMenu();
        waitState(102);
        while (MenuController.activeMenu.currentId() != item) {
            press(MenuController.activeMenu.currentId() > item && item == 1 ? -3 : -4);
            waitState(102);
            if (MenuController.activeMenu.isAtLast() && MenuController.activeMenu.currentId() != item) {
                while (!MenuController.activeMenu.isAtFirst()) {
                    press(-3);
                    waitState(102);
                }
            }
        }
        press(-5);
    }


    /** First start: picks the first language, answers the sound question, waits for the main menu. */
    public static void reachMainMenu(String jad, int soundAnswerKey, String... extra) throws Exception {
        startWith(jad, extra);
        waitState(127);
        press(-5);
        waitState(115);
        press(soundAnswerKey);
        waitState(102);
    }

    /** From the mode menu: story or rampage, the first difficulty, the intro and the force choice. */
    public static void newGameFromModeMenu(boolean rampage) throws Exception {
        if (rampage) {
            press(-4);
            waitState(102);
        }
        press(-5);
        if (!rampage) {
            waitState(102);
            press(-5);
        }
        waitState(145);
        press(-5);
        waitState(118);
        press(-5);
        waitState(103);
    }

    /** Closes the messages of a round until the round has ended. */
    public static void playUntilTheRoundEnds() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Engine.state == 103 && System.currentTimeMillis() < end) {
            if (MessageBox.isVisible) {
                press(-5);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the round summary has finished its reveal and takes keys. */
    public static void waitSummaryShown() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (SummaryPanel.animProgress < 600 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
