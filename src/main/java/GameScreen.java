/*
 * Draws the play screen's HUD from state held in GameLogic and GameController. initLayout measures
 * fixed positions from a temporarily loaded sprite set, and load keeps the sprites and gauge
 * dimensions used each frame. update times the flashing and blinking, and paint layers the panels,
 * progress gauge, level marker, meter and texts, ending with renderCombo. initLayout nulls
 * gameSprites and spriteBank at its end, so it has to run before load; run after it, paint would
 * find no gameSprites array.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    public static final void load() {
        hudSprites = SpriteArchive.loadFrames(3091);
        gameSprites = SpriteArchive.loadFrames(3095);
        spriteBank = SpriteArchive.getFrameInfo(3079);
        spriteBank.parts = gameSprites;
        panelSprite = new AnimatedSprite(spriteBank);
        panelSprite.setSequence(0);
        timerSprite = new AnimatedSprite(spriteBank);
        timerSprite.setSequence(1);
        comboSprite = new AnimatedSprite(spriteBank);
        comboSprite.setSequence(2);
        bonusSprite = new AnimatedSprite(spriteBank);
        bonusSprite.setSequence(3);
        background = spriteBank.getFrame(1);
        foreground = spriteBank.getFrame(2);
        backWall = spriteBank.getFrame(6);
        topBar = spriteBank.getFrame(10);
        // Alt mode uses frames 13, 14 and 16 in place of 11, 12 and 15 for the meter fill, the
        // drain-mode fill and the full meter.
        if(GameController.isAltMode()) {
            meterLayer = spriteBank.getFrame(13);
            bottomBar = spriteBank.getFrame(14);
            frontBar = spriteBank.getFrame(16);
        } else {
            meterLayer = spriteBank.getFrame(11);
            bottomBar = spriteBank.getFrame(12);
            frontBar = spriteBank.getFrame(15);
        }
        warningBar = spriteBank.getFrame(17);
        skyLayer = spriteBank.getFrame(0);
        bottomPanel = spriteBank.getFrame(7);
        gaugeLayer = spriteBank.getFrame(3);
        scoreLayer = spriteBank.getFrame(5);
        timeUpPanel = spriteBank.getFrame(8);
        footerLayer = spriteBank.getFrame(9);
        leftBarEffect = new FloatingTextPool((byte)3, 1, 1, 180, 30, 1100);
        rightBarEffect = new FloatingTextPool((byte)3, 1, 1, 140, 30, 800);
        // tileStep is in 1/64 pixel: (width - 2) << 6 divided by the level count. A 130-pixel
        // frame with 9 levels gives 8192 / 9 = 910, i.e. about 14 px per level.
        tileStep = (gameSprites[1].getWidth(0) - 2 << 6) / GameLogic.getCategoryLevelCount();
        // With Engine.centerX 120, barX is 180 and centerX is 60; these are the anchors for the
        // gauge and the level track.
        barX = (short)((3 * (Engine.centerX >> 1)));
        centerX = (short)(Engine.centerX >> 1);
        // gaugeClipX is barX plus the gauge frame's x offset, and gaugeClipY the gauge frame's y
        // offset.
        gaugeClipX = (short)(barX + gaugeLayer.getOffsetX(0));
        gaugeClipY = (short)gaugeLayer.getOffsetY(0);
        barWidth = (short)gaugeLayer.getWidth(0);
        barHeight = (short)gaugeLayer.getHeight(0);
        meterTop = (short)meterLayer.getOffsetY(0);
        meterH = (short)meterLayer.getHeight(0);
        meterX = (short)meterLayer.getOffsetX(0);
        meterW = (short)meterLayer.getWidth(0);
        // Both start on, so the gauge fill and time text draw before update first runs.
        flashOn = blinkOn = true;
    }

    public static final void initLayout() {
        gameSprites = SpriteArchive.loadFrames(3095);
        spriteBank = SpriteArchive.getFrameInfo(3079);
        spriteBank.parts = gameSprites;
        // Element 0 of tempPos is used as an x offset from the centre and element 1 as a y offset
        // from the bottom edge.
        spriteBank.getFrame(7).layout(0, tempPos, idleFrame);
        scoreX = (short)(tempPos[0] + Engine.centerX);
        scoreY = (short)(Engine.screenHeight + tempPos[1]);
        // The time text takes this state's x but reuses scoreY, so both texts share one baseline.
        spriteBank.getFrame(7).layout(0, tempPos, activeFrame);
        timeX = (short)(tempPos[0] + Engine.centerX);
        // 76/128 of the height, so 320 pixels gives 190.
        hudOffset = (short)((76 * Engine.screenHeight) >> 7);
        topPanelHeight = (short)spriteBank.getFrame(0).getHeight(0);
        bottomPanelHeight = (short)gameSprites[11].getHeight(0);
        // temporarily swap in the font sprites to measure the font height
        ImageSprite frameSource[] = GameController.sprites;
        GameController.sprites = SpriteArchive.loadFrames(3090);
        Engine.canvas.setFontStyle(Engine.fontFor((byte)3));
        GameController.fontLineHeight = (short)Engine.canvas.getLineHeight();
        short h = GameController.fontLineHeight;
        GameController.sprites = frameSource;
        // With height 320, frame 7 at 40 pixels tall and a 14-pixel line, comboY is 261 and
        // comboAltY is 244.
        comboY = (short)((Engine.screenHeight - spriteBank.getFrame(7).getHeight(0)) - 5 - h);
        comboAltY = (short)(comboY - h - 3);
        gameSprites = null;
        spriteBank = null;
    }

    public static final void unload() {
        hudSprites = null;
        gameSprites = null;
        spriteBank = null;
        panelSprite = null;
        timerSprite = null;
        comboSprite = null;
        bonusSprite = null;
        background = null;
        foreground = null;
        backWall = null;
        bottomBar = null;
        frontBar = null;
        warningBar = null;
        gaugeLayer = null;
        skyLayer = null;
        scoreLayer = null;
        timeUpPanel = null;
        bottomPanel = null;
        meterLayer = null;
        footerLayer = null;
        leftBarEffect = null;
        rightBarEffect = null;
    }

    public static final void update(int delta) {
        leftBarEffect.update(delta);
        rightBarEffect.update(delta);
        // Each animation advances only while it is drawn: comboSprite during a burst, bonusSprite
        // in the last seconds.
        if(GameLogic.burstTimer > 0)
            comboSprite.advance(delta);
        if(isCriticalLevel())
            bonusSprite.advance(delta);
        // In alt mode, while the ratio is strictly between 109 and 128, the gauge fill toggles
        // after each run of more than 150 ms.
        if(GameController.isAltMode() && GameLogic.getProgressRatio() > 109 && GameLogic.getProgressRatio() < 128) {
            flashTimer += delta;
            if(flashTimer > 150) {
                flashTimer = 0;
                flashOn = !flashOn;
            }
        } else {
            flashOn = true;
        }
        GameLogic.getTimeRemaining();
        // startBlink sets 7 cycles, and a cycle ends on turning back on, so the time text vanishes
        // 7 times and ends visible.
        if(blinkCount > 0) {
            blinkTimer += delta;
            if(blinkTimer > 100) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
                if(blinkOn)
                    blinkCount--;
            }
        } else {
            blinkOn = true;
        }
    }

    /**
     * True only for 1 to 14 whole seconds left; at 0 or less paint shows the time-up panel
     * instead.
     */
    public static final boolean isCriticalLevel() {
        if(GameLogic.msToSeconds(GameLogic.getTimeRemaining()) > 0 && GameLogic.msToSeconds(GameLogic.getTimeRemaining()) < 15)
            return true;
        else
            return false;
    }

    public static final void paint(Graphics g) {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
        // Frames are drawn back to front, so the order of these calls sets what covers what.
        skyLayer.draw(g, Engine.centerX, 0, 0);
        backWall.draw(g, 0, Engine.screenHeight, 0);
        if(isCriticalLevel())
            bonusSprite.draw(g, Engine.centerX, Engine.screenHeight, 0);
        else if(GameLogic.msToSeconds(GameLogic.getTimeRemaining()) <= 0)
            timeUpPanel.draw(g, Engine.centerX, Engine.screenHeight, 0);
        else
            bottomPanel.draw(g, Engine.centerX, Engine.screenHeight, 0);
        footerLayer.draw(g, Engine.screenWidth, Engine.screenHeight, 0);
        if(GameController.isAltMode())
            topBar.draw(g, 0, Engine.screenHeight, 0);
        // Fill is 0 when progressMax is not positive, which avoids dividing by zero; 30 of 120 on
        // an 80-pixel gauge gives 20.
        short fillWidth = 0;
        if(GameLogic.progressMax > 0)
            fillWidth = (short)(GameLogic.progress * barWidth / GameLogic.progressMax);
        // The backing is clipped to the whole gauge, then the fill is clipped to fillWidth from
        // the left and skipped while flashOn is off.
        Engine.canvas.setClipRegion(g, gaugeClipX, gaugeClipY, barWidth, barHeight);
        foreground.draw(g, barX, 0, 0);
        Engine.canvas.setClipRegion(g, gaugeClipX, gaugeClipY, fillWidth, barHeight);
        if(flashOn)
            if(GameLogic.burstTimer > 0)
                comboSprite.draw(g, barX, 0, 0);
            else
                gaugeLayer.draw(g, barX, 0, 0);
        Engine.canvas.setClipRegion(g, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        // The clip is restored before frame sprite 40 is drawn over the fill.
        gameSprites[40].draw(g, barX, 0, 0);
        background.draw(g, centerX, 0, 0);
        int progressFraction = 0;
        // Fraction of the current level's threshold in 128ths, computed only while the level is
        // below the level count.
        if(GameLogic.categoryLevel[Scroller.currentIndex] < GameLogic.getCategoryLevelCount())
            progressFraction = (GameLogic.categoryProgress[Scroller.currentIndex] << 7) / GameLogic.categoryThresholds[GameLogic.categoryLevel[Scroller.currentIndex]];
        // Whole levels and the partial level are added in 1/64 pixels before the six fraction bits
        // drop: tileStep 910, level 2 and fraction 64 give (1820 + 455) >> 6 = 35.
        short foreX = (short)(centerX + (tileStep * GameLogic.categoryLevel[Scroller.currentIndex] + (progressFraction * tileStep >> 7) >> 6));
        scoreLayer.draw(g, foreX, 0, 0);
        if(GameLogic.meterFull)
            warningBar.draw(g, 0, Engine.screenHeight, 0);
        int meterRatio = GameLogic.getMeterRatio();
        // The clip keeps the bottom meterFill pixels, so the meter fills upward: meterH 60 and
        // ratio 64 give 30 pixels, starting 30 below the meter top.
        if(meterRatio < 128) {
            short meterFill = (short)(meterRatio * meterH >> 7);
            short meterY = (short)((Engine.screenHeight + meterTop) + (meterH - meterFill));
            Engine.canvas.setClipRegion(g, meterX, meterY, meterW, meterFill);
            if(GameLogic.drainMode)
                bottomBar.draw(g, 0, Engine.screenHeight, 0);
            else
                meterLayer.draw(g, 0, Engine.screenHeight, 0);
            Engine.canvas.setClipRegion(g, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        } else {
            frontBar.draw(g, 0, Engine.screenHeight, 0);
        }
        renderCombo(g);
        Engine.canvas.setFontStyle(Engine.fontFor((byte)4));
        g.setColor(Engine.colorFor((byte)4));
        // Energy is always drawn, while the time text beside it is skipped while blinkOn is off.
        Engine.canvas.drawWrapped(g, String.valueOf(GameLogic.getEnergy()), scoreX, scoreY + 4, Graphics.BASELINE | Graphics.HCENTER);
        if(blinkOn) {
            Engine.canvas.setFontStyle(Engine.fontFor((byte)4));
            g.setColor(Engine.colorFor((byte)4));
            Engine.canvas.drawWrapped(g, GameLogic.formatTime(GameLogic.getTimeRemaining()), timeX, scoreY + 4, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public static final void startBlink() {
        blinkCount = 7;
    }

    public static final void renderCombo(Graphics g) {
        // The left pool is drawn only with no pending transition and a multiplier of at least 2.
        if(GameController.pendingTransition == 0 && GameLogic.getComboMultiplier() >= 2)
            leftBarEffect.render(g);
        rightBarEffect.render(g);
        // Values are in 1/64 units. A pending bonus takes comboY and pushes the combo text up to
        // comboAltY.
        short comboTextY = 0;
        short bonusTextY = 0;
        if(GameLogic.comboDecayTimer > 0 && GameLogic.pendingComboBonus >> 6 > 0) {
            bonusTextY = comboY;
            if(GameLogic.comboBase >> 6 > 0)
                comboTextY = comboAltY;
        } else if(GameLogic.comboBase >> 6 > 0) {
            comboTextY = comboY;
        }
        if(GameLogic.comboDecayTimer > 0 && GameLogic.pendingComboBonus >> 6 > 0) {
            Engine.canvas.setFontStyle(Engine.fontFor((byte)3));
            g.setColor(Engine.colorFor((byte)3));
            Engine.canvas.drawWrapped(g, String.valueOf(GameLogic.pendingComboBonus >> 6), Engine.centerX, bonusTextY, Graphics.TOP | Graphics.HCENTER);
        }
        if(GameLogic.comboBase >> 6 > 0) {
            Engine.canvas.setFontStyle(Engine.fontFor((byte)3));
            g.setColor(Engine.colorFor((byte)3));
            StringBuffer stringbuffer = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(238));
            // comboBase 320 and multiplier 3 show 5 * 3 = 15.
            TextBlock.replaceAll(stringbuffer, "{COMBO}", String.valueOf((GameLogic.comboBase >> 6) * GameLogic.getComboMultiplier()));
            Engine.canvas.drawWrapped(g, stringbuffer.toString(), Engine.centerX, comboTextY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static ImageSprite[] hudSprites;
    public static ImageSprite[] gameSprites;
    public static SpriteSet spriteBank;
    public static AnimatedSprite panelSprite;
    public static AnimatedSprite timerSprite;
    public static AnimatedSprite comboSprite;
    public static AnimatedSprite bonusSprite;
    public static IndexedSprite background;
    public static IndexedSprite foreground;
    public static IndexedSprite backWall;
    public static IndexedSprite topBar;
    public static IndexedSprite bottomBar;
    public static IndexedSprite frontBar;
    public static IndexedSprite warningBar;
    public static IndexedSprite skyLayer;
    public static IndexedSprite bottomPanel;
    public static IndexedSprite meterLayer;
    public static IndexedSprite gaugeLayer;
    public static IndexedSprite scoreLayer;
    public static IndexedSprite timeUpPanel;
    public static IndexedSprite footerLayer;
    /**
     * Holds the clip from the start of paint, so each narrowed clip can be undone.
     */
    public static int savedClip[] = new int[4];
    public static int tempPos[] = new int[5];
    public static byte idleFrame = 0;
    public static byte activeFrame = 1;
    public static short topPanelHeight;
    public static short bottomPanelHeight;
    public static short scoreX;
    public static short scoreY;
    public static short blinkTimer;
    public static short blinkCount;
    public static boolean blinkOn;
    public static short timeX;
    public static short flashTimer;
    public static boolean flashOn;
    public static short barX;
    public static short gaugeClipX;
    public static short gaugeClipY;
    public static short barWidth;
    public static short barHeight;
    public static int tileStep;
    public static short centerX;
    public static short meterX;
    public static short meterW;
    public static short meterH;
    public static short comboY;
    public static short comboAltY;
    public static FloatingTextPool leftBarEffect;
    public static FloatingTextPool rightBarEffect;
    public static short hudOffset;
    public static short meterTop;
}
