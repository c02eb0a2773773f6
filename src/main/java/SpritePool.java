/*
 * Keeps a fixed ring of animated sprites at world positions. add writes to the next slot and
 * overwrites the oldest when full, and tick advances live sprites and frees those whose
 * getRepeats() reaches 0. draw renders live slots layer by layer, culled against the view. An
 * optional three-value key stops duplicate adds.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePool {

    /**
     * Every sprite object is built here and reused by add.
     */
    public SpritePool(int spriteCountLimit, int layerCount, int viewWidth, int viewHeight) {
        this.layerCount = layerCount;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        activeCount = 0;
        nextSlot = 0;
        xPositions = new int[spriteCountLimit];
        yPositions = new int[spriteCountLimit];
        layers = new int[spriteCountLimit];
        sprites = new AnimatedSprite[spriteCountLimit];
        slotKeys = new int[3 * spriteCountLimit];
        // -2 marks a free slot
        for(int i = 0; i < slotKeys.length; i += 3)
            slotKeys[i] = -2;

        for(int k = 0; k < sprites.length; k++)
            sprites[k] = new AnimatedSprite();

    }

    public final void draw(Graphics g) {
        // Layers go in ascending order, so higher layers cover lower ones.
        for(int layer = 0; layer < layerCount; layer++) {
            for(int i = 0; i < sprites.length; i++) {
                if(slotKeys[i * 3] != -2 && layers[i] == layer) {
                    // frameBounds is static scratch shared by all pools; after offsetBy receives
                    // it, overlapsBounds tests it at the screen position against the view size.
                    sprites[i].offsetBy(frameBounds);
                    int screenX = WorldMap.worldToScreenX(xPositions[i]);
                    int screenY = WorldMap.worldToScreenY(yPositions[i]);
                    if(WorldScene.overlapsBounds(frameBounds, screenX, screenY, viewWidth, viewHeight))
                        sprites[i].draw(g, screenX, screenY, sprites[i].flip);
                }
            }

        }
    }

    public final void add(SpriteSet frameSource, int sequence, int flip, int x, int y, int layer, int[] key) {
        boolean addSprite = true;
        int i = nextSlot * 3;
        // A live slot that the ring wraps onto is replaced, so the count stays.
        boolean wasFree = slotKeys[i] == -2;
        // Keyless adds mark their slot live with 0 and never check for duplicates.
        if(key != null) {
            // skip sprites whose key is already present
            for(int j = 0; j < slotKeys.length && addSprite; j += 3)
                if(slotKeys[j] == key[0] && slotKeys[j + 1] == key[1] && slotKeys[j + 2] == key[2])
                    addSprite = false;

            if(addSprite) {
                slotKeys[i] = key[0];
                slotKeys[i + 1] = key[1];
                slotKeys[i + 2] = key[2];
            }
        } else {
            slotKeys[i] = 0;
        }
        // A skipped add leaves the ring untouched; a reused sprite gets its position, sequence and
        // flip reset.
        if(addSprite) {
            sprites[nextSlot].spriteSet = frameSource;
            sprites[nextSlot].setPosX(0);
            sprites[nextSlot].setPosY(0);
            sprites[nextSlot].setSequence(sequence);
            sprites[nextSlot].setFlip(flip);
            xPositions[nextSlot] = x;
            yPositions[nextSlot] = y;
            layers[nextSlot] = layer;
            if(wasFree)
                activeCount++;
            // With 4 slots, the fifth add overwrites slot 0.
            nextSlot++;
            if(nextSlot >= sprites.length)
                nextSlot = 0;
        }
    }

    public final void tick(int delta) {
        int activeSpriteCount = 0;
        // The scan stops once every remaining live slot is advanced: with 10 slots live at 0 and
        // 3, it ends after slot 3.
        for(int i = 0; i < sprites.length && activeSpriteCount < activeCount; i++) {
            int j = i * 3;
            if(slotKeys[j] != -2) {
                // A finished sprite is freed without being advanced that tick.
                if(sprites[i].getRepeats() == 0) {
                    slotKeys[j] = -2;
                    activeCount--;
                } else {
                    sprites[i].advance(delta);
                    activeSpriteCount++;
                }
            }
        }

    }

    public final int layerCount;
    public AnimatedSprite[] sprites;
    public int[] xPositions;
    public int[] yPositions;
    public int activeCount;
    public int nextSlot;
    public int[] slotKeys;
    public int[] layers;
    public final int viewWidth;
    public final int viewHeight;
    public static int[] frameBounds = new int[4];
}
