/*
 * Pool of short-lived text labels that move, blink and expire. spawn fills the next slot in ring
 * order with wrapped text, a 1/64 fixed-point position and velocity, a lifetime and a layer;
 * update advances each live slot by elapsed time, and render draws the visible live slots layer by
 * layer. A slot is live while its lifetime is zero or more, and it is drawn only while its blink
 * timer is zero or less, so a positive timer marks the hidden phase.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingTextPool
{
    public int[][] positions;
    public final int blinkInterval;
    public final int minBlinkInterval;
    public int[][] velocities;
    /**
     * Time before expiry at which blinking starts: spawn makes a blinking slot visible for
     * lifetime - baseline first.
     */
    public final int baseline;
    /**
     * Length of the next blink phase; shrinks to three quarters at each visible-to-hidden switch,
     * floored at minBlinkInterval.
     */
    public int[] blinkPeriod;
    /**
     * render draws layers 0 to layerCount - 1, so a slot whose layer is outside that range is
     * never drawn.
     */
    public final int layerCount;
    public byte[] anchors;
    public byte style;
    public int[] layers;
    /**
     * Positive values count down a hidden phase, zero or negative values count up a visible phase;
     * non-blinking slots stay at 0 and are always visible.
     */
    public int[] blinkTimers;
    public int[] lifetimes;
    public TextBlock[] texts;
    public int nextIndex;

    public final void update(final int elapsed) {
        for (int i = 0; i < this.lifetimes.length; ++i) {
            if (this.lifetimes[i] >= 0) {
                final int[] lifetimes = this.lifetimes;
                final int lifeSlot = i;
                lifetimes[lifeSlot] -= elapsed;
                final int[] positionForX = this.positions[i];
                // Velocity is in 1/64 pixel per 1024 units of elapsed. Example: velocityY -20 is
                // stored as -1280; elapsed 50 gives -64000 >> 10 = -63, just under one pixel
                // upward.
                positionForX[0] += this.velocities[i][0] * elapsed >> 10;
                final int[] positionForY = this.positions[i];
                positionForY[1] += this.velocities[i][1] * elapsed >> 10;
                if (this.blinkPeriod[i] > 0) {
                    if (this.blinkTimers[i] > 0) {
                        final int[] blinkTimers = this.blinkTimers;
                        final int visibleSlot = i;
                        blinkTimers[visibleSlot] -= elapsed;
                        // Hidden phase over: start a visible phase of the current period.
                        if (this.blinkTimers[i] <= 0) {
                            this.blinkTimers[i] = -this.blinkPeriod[i];
                        }
                    }
                    else if (this.blinkTimers[i] <= 0) {
                        final int[] hiddenTimers = this.blinkTimers;
                        final int hiddenSlot = i;
                        hiddenTimers[hiddenSlot] += elapsed;
                        // Visible phase over: hide for the current period, then shorten it.
                        // Example with blinkInterval 400 and minBlinkInterval 100: hidden phases
                        // last 400, 300, 225, 168, 126, then 100 from there on.
                        if (this.blinkTimers[i] > 0) {
                            this.blinkTimers[i] = this.blinkPeriod[i];
                            this.blinkPeriod[i] = Math.max(this.minBlinkInterval, 3 * (this.blinkPeriod[i] >> 2));
                        }
                    }
                }
            }
        }
    }

    public final void spawn(final String text, final int x, final int y, final int velocityX, final int velocityY, final byte anchor, final int layer, final int lifetime, final boolean blink) {
        Engine.canvas.setFontStyle(Engine.fontFor(this.style));
        // Text is wrapped to the full screen width in the pool's font before it is stored.
        this.texts[this.nextIndex].wrap(text, Engine.screenWidth, Engine.fontFor(this.style));
        this.anchors[this.nextIndex] = anchor;
        // Positions and velocities are stored as 1/64 fixed point.
        if (anchor == 0) {
            this.positions[this.nextIndex][0] = x << 6;
        }
        else if (anchor == 1) {
            this.positions[this.nextIndex][0] = x - Engine.centerX << 6;
        }
        this.positions[this.nextIndex][1] = y << 6;
        this.velocities[this.nextIndex][0] = velocityX << 6;
        this.velocities[this.nextIndex][1] = velocityY << 6;
        this.lifetimes[this.nextIndex] = lifetime;
        this.layers[this.nextIndex] = layer;
        if (blink) {
            // The first visible phase runs until only baseline remains of the lifetime.
            this.blinkTimers[this.nextIndex] = -(lifetime - this.baseline);
            this.blinkPeriod[this.nextIndex] = this.blinkInterval;
        }
        else {
            this.blinkTimers[this.nextIndex] = 0;
            this.blinkPeriod[this.nextIndex] = 0;
        }
        // The ring index wraps, so once all slots have been used a spawn replaces the oldest label
        // even if it is still live.
        ++this.nextIndex;
        if (this.nextIndex >= this.texts.length) {
            this.nextIndex = 0;
        }
    }

    public final void render(final Graphics graphics) {
        for (int i = 0; i < this.layerCount; ++i) {
            for (int j = 0; j < this.blinkTimers.length; ++j) {
                // Each layer pass scans every slot, so lower layers are drawn first and higher
                // layers appear on top.
                if (this.lifetimes[j] >= 0 && this.blinkTimers[j] <= 0 && this.layers[j] == i) {
                    Engine.canvas.setFontStyle(Engine.fontFor(this.style));
                    graphics.setColor(Engine.colorFor(this.style));
                    int drawX = 0;
                    int drawY = 0;
                    if (this.anchors[j] == 0) {
                        // World-anchored labels go through WorldMap's screen mapping every frame
                        // and so follow the camera; anchor 1 labels use their stored coordinates
                        // directly.
                        drawX = WorldMap.worldToScreenX(this.positions[j][0] >> 6) - Engine.centerX;
                        drawY = WorldMap.worldToScreenY(this.positions[j][1] >> 6);
                    }
                    else if (this.anchors[j] == 1) {
                        drawX = this.positions[j][0] >> 6;
                        drawY = this.positions[j][1] >> 6;
                    }
                    this.texts[j].paint(graphics, drawX, drawY, 17);
                }
            }
        }
    }

    public FloatingTextPool(final byte style, final int capacity, final int layerCount, final int blinkInterval, final int minBlinkInterval, final int baseline) {
        this.layerCount = layerCount;
        this.blinkInterval = blinkInterval;
        this.minBlinkInterval = minBlinkInterval;
        this.baseline = baseline;
        this.nextIndex = 0;
        this.style = style;
        this.lifetimes = new int[capacity];
        this.blinkTimers = new int[capacity];
        this.blinkPeriod = new int[capacity];
        this.anchors = new byte[capacity];
        this.positions = new int[capacity][2];
        this.velocities = new int[capacity][2];
        this.layers = new int[capacity];
        this.texts = new TextBlock[capacity];
        for (int i = 0; i < capacity; ++i) {
            // -1 marks the slot as free for both update and render.
            this.lifetimes[i] = -1;
            this.texts[i] = new TextBlock();
        }
    }
}
