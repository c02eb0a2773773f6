/*
 * Builds and draws the end-of-level results screen. initLayout reads the labels and places the
 * rows, and must run before showLevel, which uses levelFormat. showLevel turns GameLogic's counts
 * and scores into strings and restarts the reveal. advanceAnimation grows visibleHeight, and paint
 * clips each row to that height from its own top, so all rows uncover downward together.
 * handleInput ignores keys until progress reaches 600.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 关卡结算面板
 * 显示关卡标题、各类收集进度和分数行，
 * 各行随裁剪区域高度逐步展开（0→600）。
 */
public final class SummaryPanel {

    /**
     * Template whose {LEVEL} marker showLevel replaces with the stage name.
     */
    public static String levelFormat;
    public static String levelText;         // formatted level
    public static String scoreLabel;
    public static String scoreValue;
    public static String safetyBonusLabel;
    public static String safetyBonusValue;
    public static String timeBonusLabel;
    public static String timeBonusValue;
    public static String levelScoreLabel;
    public static String gameScoreLabel;
    public static String levelScoreValue;
    public static String gameScoreValue;

    public static short levelIndex;
    public static String smallEnergyLine;
    public static String largeEnergyLine;
    public static String specialLine;
    public static String goldLine;
    public static String itemsText;         // concatenated item names

    public static short firstRowY;          // level title y
    public static short labelWidth;         // gap between label and value columns
    public static short thirdRowY;          // collection-stats starting y
    public static short secondRowY;         // stage info y
    public static short lineHeight;         // vertical gap
    public static short labelX;             // x for labels
    public static short valueX;             // x for values

    public static short animProgress;       // 0→600 reveal animation
    public static short fullHeight;          // full clip height
    public static short visibleHeight;      // visible clip height


    public static final void initLayout() {
        levelFormat   = Engine.canvas.getString(236);
        scoreLabel    = Engine.canvas.getString(42);
        safetyBonusLabel    = Engine.canvas.getString(39);
        timeBonusLabel   = Engine.canvas.getString(37);
        levelScoreLabel     = Engine.canvas.getString(40);
        gameScoreLabel    = Engine.canvas.getString(41);

        // Labels end at labelX and values start at valueX, a tenth of the screen width apart
        // around centerX: width 240 gives a 24-pixel gap and labelX = centerX - 12.
        labelWidth = (short) (Engine.screenWidth / 10);
        labelX     = (short) (Engine.centerX - (labelWidth >> 1));
        valueX     = (short) (labelX + labelWidth);
        lineHeight = Engine.fontHeight;
        // Multiplication binds before the shift, so this is (3 * screenHeight) / 8. For example,
        // 320 gives 120.
        firstRowY  = (short) (3 * Engine.screenHeight >> 3);
        secondRowY = (short) (firstRowY + 5 * (MenuController.lineHeight >> 2));
        thirdRowY  = (short) (secondRowY + (MenuController.lineHeight >> 3));
        // visibleHeight reaches the full screen height at progress 600, far more than one row
        // needs.
        fullHeight  = Engine.screenHeight;


    }


    /**
     * Progress stops at 600 and is not updated after that. The int sum is capped by min before the
     * short cast, so a large delta cannot wrap. visibleHeight scales linearly: fullHeight 320 at
     * progress 300 gives 160.
     */
    public static final void advanceAnimation(short delta) {
        if (animProgress < 600) {
            animProgress = (short) Math.min(600, animProgress + delta);
            visibleHeight = (short) (fullHeight * animProgress / 600);
        }
    }

    
    public static final void showLevel(short level) {
        levelIndex = level;


        StringBuffer buf = new StringBuffer(levelFormat);
        TextBlock.replaceAll(buf, "{LEVEL}",
                      Engine.canvas.getString(LookupTables.stageNameIds[GameController.stage]));
        levelText = buf.toString();

        // Energy and the two bonuses are shifted right by 6, dividing by 64 and rounding down for
        // non-negative values; the level and game totals are shown unchanged.
        scoreValue  = String.valueOf(GameLogic.energy >> 6);
        safetyBonusValue  = String.valueOf(GameLogic.getProgressBonus() >> 6);
        timeBonusValue = String.valueOf(GameLogic.getTimeBonus() >> 6);
        levelScoreValue   = String.valueOf(GameLogic.getTotalScore());
        gameScoreValue  = String.valueOf(GameLogic.runTotal);

        // collection lines
        smallEnergyLine    = fillCounts(Engine.canvas.getString(242), GameLogic.smallEnergyFound, GameLogic.smallEnergyTotal);
        // Each collection line fills the same template 242 with its own found and total counts.
        largeEnergyLine     = fillCounts(Engine.canvas.getString(242), GameLogic.largeEnergyFound, GameLogic.largeEnergyTotal);
        specialLine    = fillCounts(Engine.canvas.getString(242), GameLogic.specialFound, GameLogic.specialTotal);
        goldLine = fillCounts(Engine.canvas.getString(242), GameLogic.goldFound, GameLogic.goldTotal);

        // build item string
        itemsText = "";
        // Item names are appended with no separator. Each foundItemTypes entry must be at least 20 to
        // index itemNameIds.
        for (int i = 0; i < GameLogic.itemsFound; i++) {
            String current = itemsText;
            itemsText = new StringBuffer(String.valueOf(current))
                        .append(Engine.canvas.getString(CommandTable.itemNameIds[GameLogic.foundItemTypes[i] - 20]))
                        .toString();
        }

        // reset animation
        visibleHeight = 0;
        // With visibleHeight 0 every row is clipped to nothing until advanceAnimation runs.
        animProgress = 0;
    }


    /**
     * Fills a copy of the template, so a template "{FOUND}/{TOTAL}" with 3 and 5 would give "3/5".
     */
    public static final String fillCounts(String template, short found,
                                           short total) {
        StringBuffer buf;
        TextBlock.replaceAll(
                buf = new StringBuffer(template), "{FOUND}",
                String.valueOf(found));
        TextBlock.replaceAll(buf, "{TOTAL}",
                      String.valueOf(total));
        return buf.toString();
    }


    public static final void paint(Graphics g) {
        Engine.canvas.paintBackground(g);
        Engine.canvas.setFontStyle(Engine.fontFor((byte) 1));
        g.setColor(Engine.colorFor((byte) 1));
        Engine.canvas.drawWrapped(g, levelText, Engine.centerX, firstRowY, Graphics.TOP | Graphics.HCENTER);
        Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
        g.setColor(Engine.colorFor((byte) 0));
        Engine.canvas.drawWrapped(g, Engine.canvas.getString(LookupTables.modeNameIds[GameController.mode]),
                     Engine.centerX, secondRowY, Graphics.TOP | Graphics.HCENTER);

        // paintRow replaces the clip for each row, so the original is saved here and restored at
        // the end.
        short y = thirdRowY;
        MenuController.clipRect[0] = g.getClipX();
        MenuController.clipRect[1] = g.getClipY();
        MenuController.clipRect[2] = g.getClipWidth();
        MenuController.clipRect[3] = g.getClipHeight();


        // y moves down before each row, so the first row sits one line below thirdRowY, and a
        // collection row appears only when its total is above zero.
        if (GameLogic.smallEnergyTotal > 0) {
            y += lineHeight;
            paintRow(g, Engine.canvas.getString(276), smallEnergyLine, y);
        }
        if (GameLogic.largeEnergyTotal > 0) {
            y += lineHeight;
            paintRow(g, Engine.canvas.getString(280), largeEnergyLine, y);
        }
        if (GameLogic.specialTotal > 0) {
            y += lineHeight;
            paintRow(g, Engine.canvas.getString(262), specialLine, y);
        }
        if (GameLogic.goldTotal > 0) {
            y += lineHeight;
            paintRow(g, Engine.canvas.getString(263), goldLine, y);
        }
        if (GameLogic.itemsFound > 0) {
            y += lineHeight;
            paintRow(g, Engine.canvas.getString(241), itemsText, y);
        }


        // Half-line gaps set off the score and level total, and a quarter-line gap precedes the
        // game total.
        y += lineHeight + (lineHeight >> 1);
        paintRow(g, scoreLabel, scoreValue, y);


        // The safety bonus row exists only in alt mode. The rows below it move up one line when
        // it is absent.
        if (GameController.isAltMode()) {
            y += lineHeight;
            paintRow(g, safetyBonusLabel, safetyBonusValue, y);
        }
        y += lineHeight;
        paintRow(g, timeBonusLabel, timeBonusValue, y);

        y += lineHeight + (lineHeight >> 1);
        paintRow(g, levelScoreLabel, levelScoreValue, y);

        y += lineHeight + (lineHeight >> 2);
        paintRow(g, gameScoreLabel, gameScoreValue, y);


        g.setClip(MenuController.clipRect[0], MenuController.clipRect[1],
                  MenuController.clipRect[2], MenuController.clipRect[3]);
    }

    public static final void paintRow(Graphics g, String label, String value,
                               int y) {
        // setClip replaces the clip rather than narrowing it. visibleHeight 8 with 16-pixel text
        // shows the top half of each row.
        g.setClip(0, y, Engine.screenWidth, visibleHeight);
        Engine.canvas.drawWrapped(g, label, labelX, y, Graphics.TOP | Graphics.RIGHT);
        Engine.canvas.drawWrapped(g, value, valueX,
                     y, Graphics.TOP | Graphics.LEFT);
    }


    public static final void handleInput() {
        // Key 27 or select calls changeState with levelIndex; the other keys show the main menu
        // first and then change state.
        if (animProgress >= 600) {
            if (Engine.canvas.wasKeyPressed((byte) 27)
                    || Engine.canvas.wasKeyPressed(Engine.keySelect)) {
                Engine.canvas.changeState(levelIndex, false);
            } else if (Engine.canvas.wasKeyPressed((byte) 29)
                       || ((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 15)
                       || Engine.canvas.wasKeyPressed((byte) 4)) {
                MenuController.showMainMenu();
                Engine.canvas.changeState((short) 144, false);
            }
        }
    }
}
