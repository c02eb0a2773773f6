/*
 * Pool of a fixed number of WorldSprites effects, each tied to an id slot and two parameters.
 * spawn writes an id into the next slot in ring order, update drives every effect each frame with
 * its slot's parameters and an active flag that is false for free slots (id -1), and render paints
 * all effects whatever their slot state. clear frees the ids without touching the effects.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool2 {
    /** Copy of the template array shared by every pooled effect slot. */
    public final int[] template;
    public int[] params2;
    public int[] params1;
    public int[] ids;
    public WorldSprites[] effects;
    public int nextIndex = 0;

    public EffectPool2(final SpriteSet spriteSet, final int[] sequences, final int capacity, final int spriteCount, final int interval, final int jitter) {
        this.effects = new WorldSprites[capacity];
        this.params1 = new int[capacity];
        this.params2 = new int[capacity];
        this.ids = new int[capacity];
        this.template = new int[sequences.length];
        for (int k = 0; k < sequences.length; ++k) {
            this.template[k] = sequences[k];
        }
        for (int i = 0; i < capacity; ++i) {
            this.ids[i] = -1;
            this.effects[i] = new WorldSprites(spriteSet, this.template, spriteCount, interval, jitter, true);
        }
    }

    public final void update(final int elapsed, final boolean active) {
        for (int i = 0; i < this.ids.length; ++i) {
            final boolean slotActive = active && this.ids[i] != -1;
            // Free slots are still updated, with active false, so their effects keep receiving
            // elapsed time.
            this.effects[i].update(elapsed, this.params1[i], this.params2[i], slotActive);
        }
    }

    public final void render(final Graphics graphics) {
        for (int i = 0; i < this.effects.length; ++i) {
            this.effects[i].paint(graphics);
        }
    }

    public final void spawn(final int id, final int value1, final int value2) {
        int found = 0;
        // An id already held by any slot is ignored, so repeated spawns for one id keep the first
        // parameters.
        for (int index = 0; found == 0 && index < this.ids.length; ++index) {
            if (this.ids[index] == id) {
                found = 1;
            }
        }
        if (found == 0) {
            // The write lands at nextIndex even when that slot is in use, replacing the oldest
            // spawn; with capacity 3, spawning a, b, c, d leaves d, b, c.
            this.ids[this.nextIndex] = id;
            this.params1[this.nextIndex] = value1;
            this.params2[this.nextIndex] = value2;
            ++this.nextIndex;
            if (this.nextIndex >= this.ids.length) {
                this.nextIndex = 0;
            }
        }
    }

    public final void clear() {
        // Only the ids and the cursor are reset. Params stay until they are overwritten, and the
        // WorldSprites objects themselves are not touched.
        this.nextIndex = 0;
        for (int i = 0; i < this.ids.length; ++i) {
            this.ids[i] = -1;
        }
    }
}
