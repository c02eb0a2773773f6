import javax.microedition.lcdui.Graphics;

// Ring buffer of recent positions; each sprite is drawn where the head was a given time ago.
public final class TimedQueue {
    public int[] rowXs;
    public int[] rowYs;
    public int[] rowTimes;
    public final int[] rowCounts;
    public AnimatedSprite[] rows;
    public int head;

    public TimedQueue(SpriteSet actor, int[] sequences, int[] counts) {
        rows = new AnimatedSprite[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            rows[i] = new AnimatedSprite(actor);
            rows[i].setSequence(sequences[i]);
        }
        int total = 0;
        rowCounts = new int[counts.length];
        for (int i = 0; i < counts.length; i++) {
            if (total < counts[i]) {
                total = counts[i];
            }
            rowCounts[i] = counts[i];
        }
        // The largest gap times rows + 1, divided by the shortest frame time, plus one: counts up
        // to 100 over ten rows give 111 slots at 10 ms frames.
        int size = total * (counts.length + 1) / Engine.canvas.targetFrameTime + 1;
        rowXs = new int[size];
        rowYs = new int[size];
        rowTimes = new int[size];
    }

    public final void reset(int x, int y) {
        head = 0;
        for (int i = 0; i < rows.length; i++) {
            rows[i].setSequence(rows[i].animId);
        }
        for (int i = 0; i < rowTimes.length; i++) {
            rowXs[i] = x;
            rowYs[i] = y;
            // Every slot gets time 30 and the start position, so the whole trail begins stacked on
            // (x, y).
            rowTimes[i] = 30;
        }
    }

    public final void paint(Graphics graphics) {
        int cell = head;
        if (--cell < 0) {
            cell = rowTimes.length - 1;
        }
        int accum = 0;
        int row = 0;
        while (row < rows.length) {
            // cell carries over between rows while accum restarts, so each count is the time gap
            // after the previous row, not the time since the head. A count of 0 puts that row at
            // the newest position. The walk stops at the oldest slot, head.
            while (accum < rowCounts[row] && cell != head) {
                accum += rowTimes[cell];
                if (--cell < 0) {
                    cell = rowTimes.length - 1;
                }
            }
            rows[row].draw(graphics, WorldMap.worldToScreenX(rowXs[cell]), WorldMap.worldToScreenY(rowYs[cell]), 0);
            row++;
            accum = 0;
        }
    }

    public final void push(int time, int x, int y) {
        rowXs[head] = x;
        rowYs[head] = y;
        rowTimes[head] = time;
        head++;
        // The index wraps, so push always overwrites the oldest slot.
        if (head >= rowTimes.length) {
            head = 0;
        }
        for (int i = 0; i < rows.length; i++) {
            Engine.animate(rows[i], time);
        }
    }
}
