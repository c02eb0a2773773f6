import javax.microedition.lcdui.Graphics;

// Particle emitter: a ring of sprites started one at a time near a moving world point.
public final class WorldSprites {

    public final int[] sequences;
    public final int interval;
    public final int jitter;
    public final boolean randomPick;
    public AnimatedSprite[] slots;
    public boolean[] live;
    public int[] xs;
    public int[] ys;
    public int timer;
    public int writeIndex;
    public int pickIndex;

    /**
     * count sprites share spriteSet. While active, one starts every interval ms at the given
     * point, moved by up to jitter pixels on each axis, with a sequence taken from sequences in
     * turn, or at random when randomPick is set.
     */
    public WorldSprites(SpriteSet spriteSet, int[] sequences, int count, int interval, int jitter, boolean randomPick) {
        this.sequences = sequences;
        this.interval = interval;
        this.jitter = jitter;
        this.randomPick = randomPick;
        slots = new AnimatedSprite[count];
        live = new boolean[count];
        xs = new int[count];
        ys = new int[count];
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = new AnimatedSprite(spriteSet);
        }
        reset();
    }

    public final void reset() {
        for (int slot = 0; slot < slots.length; slot++) {
            live[slot] = false;
        }
        // The first update with active set starts a sprite at once.
        timer = interval;
        writeIndex = 0;
        pickIndex = 0;
    }

    public final void paint(Graphics graphics) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (live[slot]) {
                slots[slot].draw(graphics, WorldMap.worldToScreenX(xs[slot]), WorldMap.worldToScreenY(ys[slot]), 0);
            }
        }
    }

    /**
     * active gates only the starting of new sprites: live ones keep playing until their repeats
     * run out.
     */
    public final void update(int elapsed, int x, int y, boolean active) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (live[slot] && slots[slot].getRepeats() != 0) {
                slots[slot].advance(elapsed);
            } else {
                live[slot] = false;
            }
        }
        if (!active) {
            timer = interval;
        } else if ((timer += elapsed) >= interval) {
            timer = 0;
            int sequence;
            if (randomPick) {
                sequence = sequences[RandomUtil.nextBounded(sequences.length)];
            } else {
                sequence = sequences[pickIndex];
                if (++pickIndex >= sequences.length) {
                    pickIndex = 0;
                }
            }
            // The oldest slot is reused, whether or not its sprite has finished.
            slots[writeIndex].setPosX(0);
            slots[writeIndex].setPosY(0);
            slots[writeIndex].setSequence(sequence);
            xs[writeIndex] = x + RandomUtil.nextBounded(2 * jitter + 1) - jitter;
            ys[writeIndex] = y + RandomUtil.nextBounded(2 * jitter + 1) - jitter;
            live[writeIndex] = true;
            writeIndex++;
            if (writeIndex >= slots.length) {
                writeIndex = 0;
            }
        }
    }
}
