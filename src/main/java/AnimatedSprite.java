import javax.microedition.lcdui.Graphics;

/**
 * A runtime animation state machine for sprites. Handles animation timing,
 * looping, interpolation between frames, and positional offsets.
 *
 * @see Sprite
 */
public final class AnimatedSprite extends Sprite
{

    public SpriteSet spriteSet;

    /**
     * On a played AnimatedSprite, this value gives the index of the currently
     * performed animation. Do not modify directly.
     */
    public short animId;

    /**
     * On a played AnimatedSprite, this value gives the current sequence
     * position of the current animation.
     */
    public short seqPos;

    /**
     * Repeats left, read from the sequence word. A negative value loops forever, and zero means
     * the animation is finished.
     */
    private byte repeats;
    /**
     * Stored as a short but read back masked to 16 bits, so up to 65535 ms can carry over between
     * calls.
     */
    private short elapsed;
    /**
     * Sequence position last chosen for drawing. getFrame reads this, not seqPos.
     */
    private short lastPos;
    /**
     * Displacement already added to posX/posY since the loop began, so each advance adds only the
     * difference.
     */
    private short accX, accY;

    /**
     * Flags for rendering this sprite; bits may be or'ed together to form
     * composite transformations.
     */
    public byte flip;

    /**
     * For drawing, gives the x position of the animated sprite.
     *
     * @see #setPosX(int)
     */
    public short posX;

    /**
     * For drawing, gives the y position of the animated sprite.
     *
     * @see #setPosY(int)
     */
    public short posY;

    /**
     * Creates an unbound AnimatedSprite.
     */
    public AnimatedSprite()
    {
    }

    /**
     * Creates an AnimatedSprite and binds it to a SpriteSet.
     */
    public AnimatedSprite(SpriteSet spriteSet)
    {
        this.spriteSet = spriteSet;
    }

    public final void offsetBy(int[] v)
    {
        // A sequence with no frames has no source frame to read.
        if (spriteSet.getGroupPartCount(animId) > 0)
        {
            spriteSet.computeFrameBounds(getFrame(), flip, v);
            v[0] += posX;
            v[1] += posY;
        }
    }

    public final int collide(int[] v)
    {
        return collideWith(v, -1);
    }

    public final int collideWith(int[] v, int max)
    {
        return (spriteSet.getGroupPartCount(animId) > 0) ? spriteSet.collectFilteredParts(getFrame(), flip, v, max) : 0;
    }

    public final int collideCount(int[] v)
    {
        return (spriteSet.getGroupPartCount(animId) > 0) ? spriteSet.readFrameParts(getFrame(), flip, v) : 0;
    }

    /**
     * On a played AnimatedSprite, sets the current animation.
     */
    public final void setSequence(int id)
    {

        animId = (short) id;
        seqPos = 0;
        // Bits 10-15 of the sequence word, as a signed count from -32 to 31. Bits 16-31 are the
        // first segments/frameData index, and bits 0-9 are the frame count.
        repeats = (byte) (spriteSet.groupInfo[id] << 16 >> 26);
        elapsed = 0;
        accX = accY = 0;
        lastPos = 0;
    }

    /**
     * On a played AnimatedSprite, gets the number of repeats left. -1 is
     * returned if the animation is set to repeat infinitely.
     */
    public final int getRepeats()
    {
        return repeats < 0 ? -1 : repeats;
    }

    /**
     * On a playedAnimatedSprite, advance by a specified number of milliseconds.
     */
    public final boolean advance(int millis)
    {

        // if no repeats, you're done
        if (repeats == 0)
            return false;

        // Add the unsigned leftover time from the previous call.
        int millisImpl = millis + (elapsed & 0xffff);
        int sequence = spriteSet.groupInfo[animId];
        int frameOffset = sequence >>> 16;
        int frames = sequence & 0x3ff;

        // if there are no frames, you're done
        if (frames == 0)
            return false;

        // position of the segment that will be drawn
        short selectedPos = seqPos;

        // establish a baseline for segment selection
        int highestPriority = (seqPos != lastPos)
                ? (spriteSet.segments[frameOffset + seqPos] >> 6) & 3
                : 0;

        // Segment byte: bits 0-5 index durations and bits 6-7 give a priority. A priority-3
        // segment ends the advance, so it is always drawn.
        char duration;

        // advance as many frames as we can, selecting frames from among
        // the highest priority segments as we go
        while (millisImpl >= (duration = spriteSet.durations[spriteSet.segments[frameOffset + seqPos]
                & 0x3f]))
        {
            millisImpl -= duration;
            if (++seqPos == frames)
            {

                // if reached the end, decrement repeat count and
                // check if we stop
                if (repeats > 0 && --repeats == 0)
                {
                    // if passed the end on repeat 0, back up
                    seqPos--;
                    // Pin at the end of the last frame so the final pose stays and the next call
                    // returns at once.
                    millisImpl = duration;
                    break;
                }

                seqPos = 0;

                // remove the last offset from the accumulators on loop restart
                int lastOffset = spriteSet.frameData[frameOffset + frames - 1];
                // Displacements count from the loop start. Rebasing by the last frame's keeps
                // motion continuous: a last x of 20 turns acc 20 into 0 for the next loop.
                accX -= lastOffset << 10 >> 22;
                accY -= lastOffset << 20 >> 22;
            }

            // compare priority of current segment
            int priority = (spriteSet.segments[frameOffset + seqPos] >> 6) & 0x3;
            // Ties go to the later segment.
            if (priority >= highestPriority)
            {
                highestPriority = priority;
                selectedPos = seqPos;
                if (priority == 3)
                    break;
            }
        }

        // extract impulse of current frame
        int offset = spriteSet.frameData[frameOffset + seqPos];
        // frameData word: bits 22-31 are the source frame, 12-21 a signed x, 2-11 a signed y, and
        // 0-1 nonzero to interpolate.
        int curX = offset << 10 >> (32 - 10);
        int curY = offset << 20 >> (32 - 10);

        // interpolate if we're changing segments and not at the end of the
        // animation
        int priority = offset & 3;
        if (priority > 0
                && repeats != 0
                && !(seqPos + 1 == frames && repeats == 1))
        {
            int nextX, nextY, nextPos;
            // When wrapping, the first frame's displacement is relative to this one after the
            // rebase, so this frame's is added.
            if (seqPos + 1 == frames)
            {
                nextX = spriteSet.frameData[frameOffset + seqPos] << 10 >> 22;
                nextY = spriteSet.frameData[frameOffset + seqPos] << 20 >> 22;
                nextPos = 0;
            }
            else
            {
                nextX = 0;
                nextY = 0;
                nextPos = seqPos + 1;
            }
            offset = spriteSet.frameData[frameOffset + nextPos];
            int iX = nextX + (offset << 10 >> (32 - 10));
            int iY = nextY + (offset << 20 >> (32 - 10));
            // Progress through the frame in 1/4096ths: 30 ms of a 120 ms frame gives 1024, a
            // quarter of the way.
            int percent = 4096 * millisImpl / duration;
            curX += percent * (iX - curX) >> 12;
            curY += percent * (iY - curY) >> 12;
        }

        // offset to apply
        short thisX = (short) (curX - accX);
        short thisY = (short) (curY - accY);

        elapsed = (short) millisImpl;
        accX = (short) curX;
        accY = (short) curY;
        // The drawn frame is the highest-priority segment passed, which can be behind seqPos.
        lastPos = selectedPos;

        // The delta is flipped like the image before it moves the sprite.
        posX += SpriteSet.getFlippedX(thisX, thisY, 0, 0, flip);
        posY += SpriteSet.getFlippedY(thisX, thisY, 0, 0, flip);

        // return true if we're not done yet
        return (repeats != 0);
    }

    /**
     * Draws the animated sprite.
     */
    public final void draw(Graphics g)
    {
        if (spriteSet.getGroupPartCount(animId) == 0)
            return;

        spriteSet.draw(g, getFrame(), posX, posY, flip);
    }

    /**
     * Draws the animated sprite at an x y offset with additional flip flags.
     */
    public final void draw(Graphics g, int xOffset, int yOffset, int newFlip)
    {
        posX += xOffset;
        posY += yOffset;
        // XOR twice restores the original flags.
        flip ^= newFlip;
        draw(g);
        posX -= xOffset;
        posY -= yOffset;
        flip ^= newFlip;
    }

    /**
     * Gets X offset of frame in this ANIMATED sprite.
     */
    public final int getOffsetX(int f)
    {
        return spriteSet.getGroup(animId).getOffsetX(f);
    }

    /**
     * Gets Y offset of this frame in this ANIMATED sprite.
     */
    public final int getOffsetY(int f)
    {
        return spriteSet.getGroup(animId).getOffsetY(f);
    }

    /**
     * Gets width of this frame in this ANIMATED sprite.
     */
    public final int getWidth(int f)
    {
        return spriteSet.getGroup(animId).getWidth(f);
    }

    /**
     * Gets height of this frame in this ANIMATED sprite.
     */
    public final int getHeight(int f)
    {
        return spriteSet.getGroup(animId).getHeight(f);
    }

    /**
     * On a played AnimatedSprite, gives the source Sprite frame being currently
     * drawn.
     */
    public final int getFrame()
    {
        int pos = (spriteSet.groupInfo[animId] >>> 16) + lastPos;
        return spriteSet.frameData[pos] >>> 22;
    }

    /**
     * Sets the position of the next draw to a specified value. See posX.
     */
    public final void setPosX(int x)
    {
        posX = (short) x;
    }

    /**
     * Sets the position of the next draw to a specified value. See posY.
     */
    public final void setPosY(int y)
    {
        posY = (short) y;
    }

    /**
     * Sets the flip of the next draw to a specified value.
     */
    public final void setFlip(int id)
    {
        flip = (byte) id;
    }
}
