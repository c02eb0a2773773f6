/*
 * Keeps a fixed ring of animated sprites at world positions, each slot in a state: 0 repeats its
 * animation, 1 plays its current run to the end, and 2 is free and skipped. spawn fills slots in
 * turn and sets an older looping slot to state 1. update advances the slots that overlap the clip
 * area, frees those that leave it, and restarts or frees finished ones. draw paints the same
 * visible slots.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {

    public final int clipWidth;
    public final int clipHeight;
    public AnimatedSprite[] slots;
    public int[] states;
    public int[] tags;
    public int[] groups;
    /**
     * Static, so all pools share it; each check hands it to offsetBy and then to overlapsBounds
     * instead of allocating a box.
     */
    public static int[] scratchBox = new int[4];
    public int writeIndex = 0;
    public int[] xs;
    public int[] ys;
    public int readIndex;

    public EffectPool(SpriteSet spriteSet, int slotCount, int startIndex, int clipWidth, int clipHeight) {
        // readIndex runs startIndex - 1 slots ahead of writeIndex and must be a valid slot when
        // spawn reads it. With 8 slots and startIndex 3, the effect spawned into slot 0 gets state
        // 1 on the sixth later spawn and is overwritten on the eighth.
        readIndex = startIndex - 1;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        xs = new int[slotCount];
        ys = new int[slotCount];
        tags = new int[slotCount];
        groups = new int[slotCount];
        slots = new AnimatedSprite[slotCount];
        states = new int[slotCount];
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = new AnimatedSprite(spriteSet);
            // Every slot starts free, so nothing is drawn or advanced until spawn fills it.
            states[slot] = 2;
        }
    }

    public final void draw(Graphics graphics) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (states[slot] != 2) {
                int sx = WorldMap.worldToScreenX(xs[slot]);
                int sy = WorldMap.worldToScreenY(ys[slot]);
                slots[slot].offsetBy(scratchBox);
                if (WorldScene.overlapsBounds(scratchBox, sx, sy, clipWidth, clipHeight)) {
                    slots[slot].draw(graphics, WorldMap.worldToScreenX(xs[slot]), WorldMap.worldToScreenY(ys[slot]), 0);
                }
            }
        }
    }

    public final void update(int tick) {
        for (int slot = 0; slot < slots.length; slot++) {
            // A slot with no repeats left in state 0 calls Engine.resetAnimation on every update
            // and stays in state 0. A slot in state 1 becomes 2.
            if (slots[slot].getRepeats() == 0) {
                if (states[slot] == 0) {
                    Engine.resetAnimation(slots[slot]);
                } else if (states[slot] == 1) {
                    states[slot] = 2;
                }
            } else if (states[slot] != 2) {
                int sx = WorldMap.worldToScreenX(xs[slot]);
                int sy = WorldMap.worldToScreenY(ys[slot]);
                slots[slot].offsetBy(scratchBox);
                // An on-screen slot advances; one that has left the clip area is freed at once,
                // even if it was looping.
                if (WorldScene.overlapsBounds(scratchBox, sx, sy, clipWidth, clipHeight)) {
                    slots[slot].advance(tick);
                } else {
                    states[slot] = 2;
                }
            }
        }
    }

    public final void spawn(int animId, int x, int y, int tag, int group) {
        // The sprite's own position is zeroed; the world position lives in xs and ys and is
        // converted on each draw.
        slots[writeIndex].setPosX(0);
        slots[writeIndex].setPosY(0);
        slots[writeIndex].setSequence(animId);
        xs[writeIndex] = x;
        ys[writeIndex] = y;
        tags[writeIndex] = tag;
        groups[writeIndex] = group;
        states[writeIndex] = 0;
        writeIndex++;
        if (writeIndex >= slots.length) {
            writeIndex = 0;
        }
        // Stops the looping of the slot at readIndex so it finishes its current run and is then
        // freed; a slot in state 1 or 2 is left as it is.
        if (states[readIndex] == 0) {
            states[readIndex] = 1;
        }
        readIndex++;
        if (readIndex >= slots.length) {
            readIndex = 0;
        }
    }

    public final void activateTag(int tag) {
        for (int slot = 0; slot < tags.length; slot++) {
            // Only looping slots change, so a tag can be released once without touching slots
            // already finishing or free.
            if (tags[slot] == tag && states[slot] == 0) {
                states[slot] = 1;
            }
        }
    }

    public final boolean hasActiveTag(int tag, int group) {
        boolean found = false;
        // Stops at the first looping slot that matches both tag and group; slots in state 1 or 2
        // do not count.
        for (int slot = 0; slot < tags.length && !found; slot++) {
            if (tags[slot] == tag && groups[slot] == group && states[slot] == 0) {
                found = true;
            }
        }
        return found;
    }
}
