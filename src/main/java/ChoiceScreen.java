/*
 * Runs a static screen for picking one of four types for the current stage slot. load fixes the
 * sprite data and pixel layout, and enter fills the texts and the starting selection. After that,
 * update, handleInput and paint run each frame until a key changes game state. A move is animated
 * in two phases that share transitionTime, the heights and the offsets: mode 1 shrinks the
 * description and the three value rows to nothing, then the pending move is applied and mode 2
 * grows them back. Mode 3 is the slower first reveal, and paint reads the heights and offsets only
 * as clip windows.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceScreen {
    public static String title;
    public static ImageSprite[] sprites;
    public static SpriteSet spriteBank;
    public static IndexedSprite backdrop;
    /**
     * One row per stage slot, eleven in all. Each row holds three string ids that are shown as
     * percentages; paint pairs column 2 with icon sprite 11, column 0 with sprite 12 and column 1
     * with sprite 13.
     */
    public static final short[][] itemFrames = {{181, 183, 182}, {184, 186, 185}, {187, 189, 188}, {190, 192, 191},
            {193, 195, 194}, {196, 198, 197}, {199, 201, 200}, {202, 204, 203}, {205, 207, 206}, {208, 210, 209},
            {211, 213, 212}};
    /**
     * One row per type value, holding string ids for the three value rows, with the same
     * column-to-icon pairing as itemFrames.
     */
    public static final short[][] cardFrames = {{223, 224, 222}, {226, 227, 225}, {232, 233, 231}, {229, 230, 228}};
    /**
     * Sprite index per type for a normally drawn item; altRowOrder is used for unselected items
     * when choosing is disabled.
     */
    public static final short[] rowOrder = {4, 3, 2, 5};
    public static final short[] altRowOrder = {8, 7, 6, 9};
    /**
     * Maps a list position to a type value, so position 0 shows type 2 and position 2 shows type
     * 0. enter searches it in reverse, and handleInput hands typeIndex[selectedIndex] on as the
     * choice.
     */
    public static final short[] typeIndex = {2, 1, 0, 3};
    public static String percentThird;
    public static String percentFirst;
    public static String percentSecond;
    public static String subtitle;
    public static String descTemplate;
    public static String description;
    public static String labelOne;
    public static String labelTwo;
    public static String labelThree;
    public static String valueOne;
    public static String valueTwo;
    public static String valueThree;
    public static short selectedIndex;
    /**
     * 0 for none, 1 to step right and 2 to step left once the collapse ends.
     */
    public static short pendingMove;
    public static boolean canChoose;
    public static short leftX;
    public static short centerX;
    public static short rightX;
    public static short titleY;
    public static short rowY;
    public static short midY;
    public static short listY;
    public static short[] itemOffsets = new short[typeIndex.length];
    public static short arrowLeftX;
    public static short arrowRightX;
    public static short descY;
    public static short labelX;
    public static short valueX;
    public static short valueOffsetX;
    public static short row1Y;
    public static short row1ArrowY;
    public static short row2Y;
    public static short row2ArrowY;
    public static short row3Y;
    public static short row3ArrowY;
    /**
     * 0 at rest, 1 collapsing, 2 revealing after a move, 3 the first reveal after enter; only
     * setMode assigns it.
     */
    public static short mode;
    public static short transitionTime;
    /**
     * During the collapse each offset grows by what its height loses, so the clip bottom stays
     * fixed and the text is wiped from the top; slide values serve the description and bar values
     * each value row.
     */
    public static short maxSlideHeight;
    public static short slideHeight;
    public static short maxBarHeight;
    public static short barHeight;
    public static short barOffset;
    public static short slideOffset;

    public static final void load() {
        sprites = SpriteArchive.loadFrames(2051);
        spriteBank = SpriteArchive.getFrameInfo(2048);
        spriteBank.parts = sprites;
        backdrop = spriteBank.getFrame(0);
        titleY = (short)(SummaryPanel.firstRowY + (MenuController.lineHeight * 11 >> 3));
        // Columns sit a quarter width left of, at and right of the centre: a 240-pixel screen with
        // centre 120 gives 60, 120 and 180.
        short s1 = (short)(Engine.screenWidth >> 2);
        leftX = (short)(Engine.centerX - s1);
        centerX = Engine.centerX;
        rightX = (short)(Engine.centerX + s1);
        // The minus binds before the shift, so a 16-pixel font and a 10-pixel icon give a rowGap
        // of 3, half the difference.
        short rowGap = (short)(Engine.fontHeight - sprites[11].height >> 1);
        rowY = (short)(titleY + rowGap);
        midY = (short)(titleY + (MenuController.lineHeight * 5 >> 2));
        listY = (short)(midY + MenuController.lineHeight + (backdrop.getHeight(0) >> 1) + (MenuController.lineHeight >> 2));
        // Items sit at odd twelfths of the width: 240 pixels gives 60, 100, 140 and 180.
        short itemStep = (short)(Engine.screenWidth / 12);
        for (int i = 0; i < itemOffsets.length; i++)
            itemOffsets[i] = (short)(((i << 1) + 3) * itemStep);

        // Arrows go at one ninth and eight ninths of the width, 26 and 208 on a 240-pixel screen.
        arrowRightX = arrowLeftX = (short)(Engine.screenWidth / 9);
        arrowRightX = (short)(8 * arrowRightX);
        short rowPad = (short)(Engine.fontHeight >> 2);
        descY = (short)(listY + (backdrop.getHeight(0) >> 1) + (MenuController.lineHeight * 5 >> 3));
        valueX = (short)(3 * Engine.marginX);
        short charWidth = (short)(Engine.canvas.measureChar('y'));
        labelX = (short)(valueX - charWidth);
        valueOffsetX = (short)(Engine.centerX + (charWidth << 1));
        // Value rows stack one and a quarter font heights apart, and each icon drops by rowGap
        // like the percentage icons.
        row1Y = (short)(descY + MenuController.lineHeight + (rowPad << 1));
        row1ArrowY = (short)(row1Y + rowGap);
        row2Y = (short)(Engine.fontHeight + row1Y + rowPad);
        row2ArrowY = (short)(row2Y + rowGap);
        row3Y = (short)(Engine.fontHeight + row2Y + rowPad);
        row3ArrowY = (short)(row3Y + rowGap);
        // The quarter line is shifted before multiplying, so a 14-pixel line gives 5 * 3 = 15.
        maxSlideHeight = (short)(5 * (MenuController.lineHeight >> 2));
        maxBarHeight = Engine.fontHeight;
    }

    public static final void unload() {
        sprites = null;
        spriteBank = null;
        backdrop = null;
        title = null;
        percentThird = null;
        percentFirst = null;
        percentSecond = null;
        subtitle = null;
        description = null;
        descTemplate = null;
        labelOne = null;
        valueOne = null;
        labelTwo = null;
        valueTwo = null;
        labelThree = null;
        valueThree = null;
    }

    public static final void enter() {
        // Also selects the itemFrames row, so it must be 0 to 10.
        short slot = (short)HighScoreTable.scores[0][0];
        // If defaultForces[slot] matches no entry in typeIndex, selectedIndex stays -1 and
        // refreshDescription would index typeIndex out of range, so defaultForces[slot] must be 0 to 3.
        selectedIndex = -1;
        for (short pos = 0; pos < typeIndex.length && selectedIndex < 0; pos++)
            if (typeIndex[pos] == LookupTables.defaultForces[slot])
                selectedIndex = pos;

        title = Engine.canvas.getString(LookupTables.stageNameIds[slot]);
        // Column 2 fills percentThird, which paint draws in the left column beside sprite 11.
        percentThird = String.valueOf(((GameLoopCanvas)Engine.canvas).getString(itemFrames[slot][2])) + "%";
        percentFirst = String.valueOf(((GameLoopCanvas)Engine.canvas).getString(itemFrames[slot][0])) + "%";
        percentSecond = String.valueOf(((GameLoopCanvas)Engine.canvas).getString(itemFrames[slot][1])) + "%";
        subtitle = ((GameLoopCanvas)Engine.canvas).getString(234);
        // Must be set before refreshDescription builds from it.
        descTemplate = ((GameLoopCanvas)Engine.canvas).getString(235);
        refreshDescription();
        // When this is false the screen shows the default type with no arrows, and the subtitle
        // uses style 2.
        canChoose = HighScoreTable.ranks[1][0] != HighScoreTable.rankOne;
        // Starts the 600 ms first reveal from zero height.
        setMode((short)3);
        pendingMove = 0;
        Engine.leftArrow.setSequence(3);
        Engine.rightArrow.setSequence(4);
    }

    public static final void update(short delta) {
        Engine.updateAnimations(delta);
        boolean slideDone = true;
        switch(mode) {
        // Heights fall linearly over 120 ms: with maxBarHeight 16 and 60 ms elapsed, barHeight is
        // 16 * 60 / 120 = 8 and barOffset is 8.
        case 1:
            if(transitionTime < 120) {
                slideDone = false;
                transitionTime = (short)Math.min(120, transitionTime + delta);
                barHeight = (short)(maxBarHeight * (120 - transitionTime) / 120);
                barOffset = (short)(maxBarHeight - barHeight);
                slideHeight = (short)(maxSlideHeight * (120 - transitionTime) / 120);
                slideOffset = (short)(maxSlideHeight - slideHeight);
            }
            // The update that reaches 120 still clears slideDone, so the mode switch and the move
            // happen on the next update.
            if(slideDone) {
                setMode((short)2);
                // The move is applied only after the old texts are wiped, and the new texts are
                // built before the reveal.
                switch(pendingMove) {
                case 1:
                    ++selectedIndex;
                    refreshDescription();
                    break;
                case 2:
                    --selectedIndex;
                    refreshDescription();
                    break;
                }
                pendingMove = 0;
            }
            break;
        case 2:
        case 3:
            // setMode zeroed the offsets, so the heights grow downward from fixed tops; 300 ms
            // into mode 3 gives half of each maximum.
            boolean revealDone = true;
            short duration = (short)(mode != 3 ? 240 : 600);
            if(transitionTime < duration) {
                revealDone = false;
                transitionTime = (short)Math.min(duration, transitionTime + delta);
                barHeight = (short)(maxBarHeight * transitionTime / duration);
                slideHeight = (short)(maxSlideHeight * transitionTime / duration);
            }
            if(revealDone)
                setMode((short)0);
            break;
        }
    }

    private static void refreshDescription() {
        // {CATEGORY} becomes the current scroller entry's level plus one, so level 0 shows as 1;
        // selectedIndex must be 0 to 3.
        StringBuffer stringbuffer = new StringBuffer(descTemplate);
        TextBlock.replaceAll(stringbuffer, "{FORCE_TYPE}", Engine.canvas.getString(LookupTables.categoryTextIds[typeIndex[selectedIndex]]));
        TextBlock.replaceAll(stringbuffer, "{CATEGORY}", String.valueOf(GameLogic.categoryLevel[Scroller.currentIndex] + 1));
        description = stringbuffer.toString();
        // Values are read in column order 2, 0, 1 to match row icons 11, 12 and 13.
        labelOne = ((GameLoopCanvas)Engine.canvas).getString(219);
        valueOne = ((GameLoopCanvas)Engine.canvas).getString(cardFrames[typeIndex[selectedIndex]][2]);
        labelTwo = ((GameLoopCanvas)Engine.canvas).getString(220);
        valueTwo = ((GameLoopCanvas)Engine.canvas).getString(cardFrames[typeIndex[selectedIndex]][0]);
        labelThree = ((GameLoopCanvas)Engine.canvas).getString(221);
        valueThree = ((GameLoopCanvas)Engine.canvas).getString(cardFrames[typeIndex[selectedIndex]][1]);
    }

    public static final void paint(Graphics g) {
        Engine.canvas.paintBackground(g);
        Engine.canvas.setFontStyle(Engine.fontFor((byte)1));
        g.setColor(Engine.colorFor((byte)1));
        Engine.canvas.drawWrapped(g, title, Engine.centerX, SummaryPanel.firstRowY, Graphics.TOP | Graphics.HCENTER);
        Engine.canvas.setFontStyle(Engine.fontFor((byte)0));
        g.setColor(Engine.colorFor((byte)0));
        Engine.canvas.drawWrapped(g, percentThird, leftX, titleY, Graphics.TOP | Graphics.LEFT);
        Engine.canvas.drawWrapped(g, percentFirst, centerX, titleY, Graphics.TOP | Graphics.LEFT);
        Engine.canvas.drawWrapped(g, percentSecond, rightX, titleY, Graphics.TOP | Graphics.LEFT);
        sprites[11].draw(g, leftX - 5, rowY, 0);
        sprites[12].draw(g, centerX - 5, rowY, 0);
        sprites[13].draw(g, rightX - 5, rowY, 0);
        int style;
        if(canChoose)
            style = 1;
        else
            style = 2;
        Engine.canvas.setFontStyle(Engine.fontFor((byte)style));
        g.setColor(Engine.colorFor((byte)style));
        Engine.canvas.drawWrapped(g, subtitle, Engine.centerX, midY, Graphics.TOP | Graphics.HCENTER);
        backdrop.draw(g, 0, listY, 0);
        for(int i = 0; i < typeIndex.length; i++) {
            short rowArray[];
            // When canChoose, every item uses rowOrder. Otherwise only the selected one does and
            // the rest use altRowOrder.
            if(canChoose || i == selectedIndex)
                rowArray = rowOrder;
            else
                rowArray = altRowOrder;
            // Position 0 is type 2, drawn with sprite rowOrder[2] = 2 or altRowOrder[2] = 6.
            sprites[rowArray[typeIndex[i]]].draw(g, itemOffsets[i], listY, 0);
        }

        sprites[10].draw(g, itemOffsets[selectedIndex], listY, 0);
        if(canChoose) {
            if(selectedIndex > 0)
                Engine.drawLeftArrow(g, arrowLeftX, listY);
            if(selectedIndex < typeIndex.length - 1)
                Engine.drawRightArrow(g, arrowRightX, listY);
        }
        // The clip is saved in the shared clipRect and restored at the end, because the
        // description and each row draw through narrowed clips.
        MenuController.clipRect[0] = g.getClipX();
        MenuController.clipRect[1] = g.getClipY();
        MenuController.clipRect[2] = g.getClipWidth();
        MenuController.clipRect[3] = g.getClipHeight();
        Engine.canvas.setFontStyle(Engine.fontFor((byte)1));
        g.setColor(Engine.colorFor((byte)1));
        // At slideHeight 0 nothing of the description shows.
        g.setClip(0, descY + slideOffset, Engine.screenWidth, slideHeight);
        Engine.canvas.drawWrapped(g, description, Engine.centerX, descY, Graphics.TOP | Graphics.HCENTER);
        Engine.canvas.setFontStyle(Engine.fontFor((byte)0));
        g.setColor(Engine.colorFor((byte)0));
        // Each row gets its own band, so all three wipe and reveal together.
        g.setClip(0, row1Y + barOffset, Engine.screenWidth, barHeight);
        sprites[11].draw(g, labelX, row1ArrowY, 0);
        Engine.canvas.drawWrapped(g, labelOne, valueX, row1Y, Graphics.TOP | Graphics.LEFT);
        Engine.canvas.drawWrapped(g, valueOne, valueOffsetX, row1Y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, row2Y + barOffset, Engine.screenWidth, barHeight);
        sprites[12].draw(g, labelX, row2ArrowY, 0);
        Engine.canvas.drawWrapped(g, labelTwo, valueX, row2Y, Graphics.TOP | Graphics.LEFT);
        Engine.canvas.drawWrapped(g, valueTwo, valueOffsetX, row2Y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, row3Y + barOffset, Engine.screenWidth, barHeight);
        sprites[13].draw(g, labelX, row3ArrowY, 0);
        Engine.canvas.drawWrapped(g, labelThree, valueX, row3Y, Graphics.TOP | Graphics.LEFT);
        Engine.canvas.drawWrapped(g, valueThree, valueOffsetX, row3Y, Graphics.TOP | Graphics.LEFT);
        g.setClip(MenuController.clipRect[0], MenuController.clipRect[1], MenuController.clipRect[2], MenuController.clipRect[3]);
    }

    public static final void handleInput() {
        // This runs even mid-transition and uses the position before any pending move.
        if(Engine.canvas.wasKeyPressed((byte)27) || Engine.canvas.wasKeyPressed(Engine.keySelect)) {
            Scroller.chosenIndex = typeIndex[selectedIndex];
            Engine.canvas.changeState((short)139, false);
        }
        if(Engine.canvas.wasKeyPressed((byte)29) || Engine.canvas.wasKeyPressed((byte)15) || Engine.canvas.wasKeyPressed((byte)4))
            Engine.canvas.changeState((short)144, false);
        if(canChoose) {
            // A move key during a collapse first applies the pending move; the checks below then
            // see the new position. At position 2 with a right move pending, a second right press
            // reaches 3, the last position, so no new collapse starts and the reveal goes on.
            if(mode == 1 && (Engine.canvas.wasKeyPressed(Engine.keyLeft) && selectedIndex > 0 || Engine.canvas.wasKeyPressed(Engine.keyRight) && selectedIndex < typeIndex.length - 1))
                finishTransition();
            // If left and right are both pressed, the right move is set last and its pendingMove
            // stands.
            if(Engine.canvas.wasKeyPressed(Engine.keyLeft) && selectedIndex > 0) {
                Engine.leftArrow.setSequence(0);
                pendingMove = 2;
                setMode((short)1);
            }
            if(Engine.canvas.wasKeyPressed(Engine.keyRight) && selectedIndex < typeIndex.length - 1) {
                Engine.rightArrow.setSequence(1);
                pendingMove = 1;
                setMode((short)1);
            }
        }
    }

    public static final void setMode(short newMode) {
        switch(newMode) {
        case 0:
            slideOffset = barOffset = 0;
            slideHeight = maxSlideHeight;
            barHeight = maxBarHeight;
            break;
        case 1:
            // The reset happens only when both offsets are 0, as they are coming from modes 0, 2
            // and 3, since only mode 1 updates move them.
            if(slideOffset == 0 && barOffset == 0) {
                slideHeight = maxSlideHeight;
                barHeight = maxBarHeight;
                transitionTime = slideOffset = barOffset = 0;
            }
            break;
        case 2:
        case 3:
            slideHeight = barHeight = 0;
            transitionTime = slideOffset = barOffset = 0;
            break;
        }
        mode = newMode;
    }

    /**
     * Skips the rest of a collapse: in mode 1 it applies the pending move as update would and
     * starts the 240 ms reveal; in other modes it does nothing.
     */
    public static final void finishTransition() {
        switch(mode) {
        case 1:
            switch(pendingMove) {
            case 1:
                ++selectedIndex;
                refreshDescription();
                break;

            case 2:
                --selectedIndex;
                refreshDescription();
                break;
            }
            pendingMove = 0;
            setMode((short)2);
            break;
        }
    }
}
