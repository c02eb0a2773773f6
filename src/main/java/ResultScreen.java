/*
 * Shows the two high score tables behind a menu and animates the visible band of each row. enter
 * lays out the screen from font and line heights and starts a reveal. paintRows draws the title,
 * the menu and five rows from HighScoreTable row 2 or row 3, each clipped to a band set by
 * barEmpty and barFilled, and updateBar grows or shrinks that band according to phase. handleKeys
 * either leaves the screen or, when paging past an end of the menu, starts hiding the rows.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultScreen {
    /**
     * Used as the spacing between rows rather than a top: paintRows adds it to y after each row.
     */
    public static short rowTop;
    public static short rowGap;
    public static short textTop;
    public static short barLength;
    public static short selectedRow;
    public static boolean altModeTable;
    /**
     * 0 shows the rows whole, 1 hides them, and 2 and 3 reveal them over 240 and 600 units of
     * delta.
     */
    public static short phase;
    public static short phaseTimer;
    public static short barMax;
    public static short barFilled;
    public static short barEmpty;
    public static short lastState;

    public final static void enter(boolean altModeTable, short selectedRow) {
        ResultScreen.selectedRow = selectedRow;
        ResultScreen.altModeTable = altModeTable;
        MenuController.showScoreTableMenu(altModeTable);
        // One and a half font heights (fontHeight 16 gives 24), used as the height of the
        // highlight behind the selected row.
        ResultScreen.barLength = (short) (3 * (Engine.fontHeight >> 1));
        ResultScreen.rowGap = (short) (SummaryPanel.firstRowY + (13 * MenuController.lineHeight >> 3));
        ResultScreen.textTop = (short) (rowGap + (3 * MenuController.lineHeight >> 1));
        // The height left below the menu and above the footer, split into six steps; paintRows
        // uses five of them.
        ResultScreen.rowTop = (short) ((Engine.screenHeight - Engine.footerHeight - (rowGap + (MenuController.lineHeight >> 1))) / 6);
        ResultScreen.barMax = Engine.fontHeight;
        setPhase((short) 3);
        // Recorded after the menu is shown so updateBar can tell when the visible table changes.
        lastState = MenuController.scoreTableMenu.currentId();
    }

    public final static void paintRows(Graphics graphics) {
        Engine.canvas.paintBackground(graphics);
        Engine.canvas.setFontStyle(Engine.fontFor((byte) 1));
        graphics.setColor(Engine.colorFor((byte) 1));
        Engine.canvas.drawWrapped(graphics, Engine.canvas.getString(29), Engine.centerX, SummaryPanel.firstRowY, Graphics.TOP | Graphics.HCENTER);
        MenuController.drawMenu(graphics, ResultScreen.rowGap);
        MenuController.clipRect[0] = graphics.getClipX();
        MenuController.clipRect[1] = graphics.getClipY();
        MenuController.clipRect[2] = graphics.getClipWidth();
        MenuController.clipRect[3] = graphics.getClipHeight();
        short y = ResultScreen.textTop;
        Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
        short textOffset = 0;
        for (int i = 0; i < 5; i++) {
            // The highlight follows the table it belongs to: selectedRow is marked only when table
            // id 31 is shown with altModeTable set, or another table is shown without it.
            if (((MenuController.scoreTableMenu.currentId() == 31 && altModeTable) || (MenuController.scoreTableMenu.currentId() != 31 && !altModeTable))
                    && i == selectedRow) {
                ResultScreen.drawDivider(graphics, (short) (y - (Engine.fontHeight >> 2)), ResultScreen.barLength);
            }
            graphics.setColor(Engine.colorFor((byte) 0));
            String text = new StringBuffer(String.valueOf(i + 1)).append(".  ").toString();
            String value;
            if (MenuController.scoreTableMenu.currentId() == 31) {
                // Table id 31 reads row 2 and puts a rank name after the score; any other table
                // reads row 3 without one.
                int numRank = HighScoreTable.scores[2][i];
                byte rank = HighScoreTable.ranks[2][i];
                String rankName = "";
                if (rank == HighScoreTable.rankOne) {
                    rankName = Engine.canvas.getString(26);
                } else if (rank == HighScoreTable.rankTwo) {
                    rankName = Engine.canvas.getString(27);
                } else if (rank == HighScoreTable.rankThree) {
                    rankName = Engine.canvas.getString(28);
                }
                if ((numRank == HighScoreTable.noRank) || (numRank <= 0)) {
                    value = Engine.canvas.getString(33);
                } else {
                    value = new StringBuffer(String.valueOf(numRank)).append(" - ").append(rankName).toString();
                }
            }
            else {
                int numRank = HighScoreTable.scores[3][i];
                if ((numRank == HighScoreTable.noRank) || (numRank <= 0)) {
                    value = Engine.canvas.getString(33);
                } else {
                    value = String.valueOf(numRank);
                }
            }
            // The first row decides how far all rows are shifted to stay centred.
            if (i == 0 && value.length() > 2) {
                // Half the width of the first value minus its first two characters; it is computed
                // only on row 0 and then kept, and stays 0 if that value has two characters or
                // fewer.
                textOffset = (short) (Engine.canvas.stringWidth(value.substring(2)) >> 1);
            }
            // The clip starts barEmpty below the row and is barFilled high, so phase 1 hides the
            // text from the top down and phases 2 and 3 reveal it from the top down.
            graphics.setClip(0, y + barEmpty, Engine.canvas.viewWidth, barFilled);
            Engine.canvas.drawWrapped(graphics, text, Engine.centerX - textOffset, y, Graphics.TOP | Graphics.RIGHT);
            Engine.canvas.drawWrapped(graphics, value, Engine.centerX - textOffset, y, Graphics.TOP | Graphics.LEFT);
            y += ResultScreen.rowTop;
            graphics.setClip(MenuController.clipRect[0], MenuController.clipRect[1], MenuController.clipRect[2], MenuController.clipRect[3]);
        }
    }

    public static final void drawDivider(Graphics graphics, short top, short gap) {
        // Two lines gap apart with a fill between them from top + 2, gap - 3 high; a gap of 24
        // fills rows top + 2 to top + 22.
        graphics.setColor(0x425158);
        graphics.drawLine(0, top, Engine.canvas.viewWidth, top);
        graphics.setColor(0x5f6c72);
        graphics.drawLine(0, top + gap, Engine.canvas.viewWidth, top + gap);
        graphics.setColor(0x2d3e46);
        graphics.fillRect(0, top + 2, Engine.canvas.viewWidth, gap - 3);
    }

    public final static void handleKeys() {
        // Any of these three keys leaves the screen before paging is checked: state 137 with a
        // promoted rank in mode rankOne or rankTwo goes to 148 or 149, and every other case goes
        // to 147.
        if (Engine.canvas.wasKeyPressed((byte) 15) ||
            Engine.canvas.wasKeyPressed((byte) 4) ||
            Engine.canvas.wasKeyPressed((byte) 29)) {
            if (Engine.state == 137 && GameController.mode == HighScoreTable.rankOne && GameController.rankPromoted) {
                Engine.canvas.changeState((short) 148, true);
                return;
            }
            if (Engine.state == 137 && GameController.mode == HighScoreTable.rankTwo && GameController.rankPromoted) {
                Engine.canvas.changeState((short) 149, true);
                return;
            }
            Engine.canvas.changeState((short) 147, false);
            return;
        }
        // Paging off the first item to the right, or off the last to the left, starts the hide
        // phase before the menu handles the key.
        if ((MenuController.scoreTableMenu.isAtFirst() && Engine.canvas.wasKeyPressed(Engine.keyRight)) || (MenuController.scoreTableMenu.isAtLast() && Engine.canvas.wasKeyPressed(Engine.keyLeft))) {
            ResultScreen.setPhase((short) 1);
        }
        MenuController.handleInput();
    }

    public static final void updateBar(short delta) {
        MenuController.advanceScroll(delta);
        short duration;
        switch (phase) {
            case 2:
            case 3:
                duration = (short) (phase == 3 ? 600 : 240);
                // Example: barMax 16 in phase 3 with phaseTimer at 300 gives barFilled 8; the call
                // that reaches the full duration returns, and the next call switches to phase 0.
                if (phaseTimer < duration) {
                    phaseTimer = (short) Math.min(duration, phaseTimer + delta);
                    barFilled = (short) (barMax * phaseTimer / duration);
                    return;
                }
                setPhase((short) 0);
                break;
            case 1:
                // Phase 1 ends as soon as the menu's current id differs from lastState, even
                // before the band is fully hidden; until then barFilled falls to 0 over 120 units
                // while barEmpty takes up the rest.
                if (lastState != MenuController.scoreTableMenu.currentId()) {
                    lastState = MenuController.scoreTableMenu.currentId();
                    setPhase((short) 2);
                } else if (phaseTimer < 120) {
                    phaseTimer = (short) Math.min(120, phaseTimer + delta);
                    barFilled = (short) (barMax * (120 - phaseTimer) / 120);
                    barEmpty = (short) (barMax - barFilled);
                }
        }
    }

    public static final void setPhase(short entry) {
        switch (entry) {
            case 0:
                barEmpty = 0;
                barFilled = barMax;
                break;
            case 1:
                barFilled = barMax;
                phaseTimer = 0;
                barEmpty = 0;
                break;
            case 2:
            case 3:
                barFilled = 0;
                phaseTimer = 0;
                barEmpty = 0;
        }
        phase = entry;
    }

}
