/**
 * Keeps rows of integer scores with a byte rank per entry; init or load sets the row sizes, and
 * insertScore keeps each row in descending order. save and load share one layout: a row count
 * byte, one size byte per row, then five bytes per entry holding the score big-endian followed by
 * the rank. recordFlag and isFlagSet reuse a slot as a yes/no value. Every method except
 * insertScore assumes init or load has run.
 */
public final class HighScoreTable {
    public static int[][] scores;
    public static byte[][] ranks;
    private static byte[] rowSizes;
    public static byte noRank = -1;
    public static byte rankZero = 0;
    public static byte rankOne = 1;
    public static byte rankTwo = 2;
    public static byte rankThree = 3;
    public static byte rankFour = (byte) (rankThree + 1);
    
    /**
     * Every slot starts as noRank (-1) for both score and rank. isFlagSet reports such a slot as
     * unset, and any score of 0 or more outranks it.
     */
    public final static void init(byte[] sizes) {
        scores = new int[sizes.length][];
        ranks = new byte[sizes.length][];
        rowSizes = new byte[sizes.length];
        int i = 0;
        while (i < sizes.length) {
            scores[i] = new int[sizes[i]];
            ranks[i] = new byte[sizes[i]];
            rowSizes[i] = sizes[i];
            int j = 0;
            while (j < sizes[i]) {
                scores[i][j] = noRank;
                ranks[i][j] = noRank;
                ++j;
            }
            ++i;
        }
    }

    public final static void recordFlag(int row, int col, boolean flag) {
        // Stores the flag as score 1 or 0, so isFlagSet is true only for a set flag.
        setEntry(row, col, flag ? 1 : 0, noRank);
    }

    public final static boolean isFlagSet(int row, int col) {
        return scores[row][col] > 0;
    }

    public final static void load(byte[] data) {
        // data[0] is the row count and the next bytes are the row sizes; for example {1, 2, ...}
        // means one row of two entries, twelve bytes in all.
        byte[] sizes = new byte[data[0]];
        for (int i = 0; i < sizes.length; ++i) {
            sizes[i] = data[i + 1];
        }
        init(sizes);
        int pos = 1 + rowSizes.length;
        for (int i = 0; i < rowSizes.length; ++i) {
            for (int j = 0; j < rowSizes[i]; ++j) {
                // Masking each byte with 0xff stops sign extension, so a stored byte -1 adds 255
                // rather than setting every higher bit.
                scores[i][j] = (data[pos] & 0xff) << 24 |
                               (data[pos + 1] & 0xff) << 16 |
                               (data[pos + 2] & 0xff) << 8 |
                               data[pos + 3] & 0xff;
                ranks[i][j] = data[pos + 4];
                pos += 5;
            }
        }
    }

    public final static int insertScore(int slot, int score, byte rank) {
        // Returns the index the score took, or -1 when the table is not set up or the score beats
        // no entry. A score equal to an entry goes below it. Example: row {50, 30, -1} and score
        // 40 stop at index 1, 30 moves to index 2, the -1 drops off, and 1 is returned.
        int row = -1;
        if (scores != null) {
            int[] rowScores = scores[slot];
            byte[] rowRanks = ranks[slot];
            for (int i = 0; i < rowScores.length && row < 0; ++i) {
                if (score > rowScores[i]) {
                    // Shift entries down
                    for (int j = rowScores.length - 1; j >= i + 1; --j) {
                        setEntry(slot, j, rowScores[j - 1], rowRanks[j - 1]);
                    }
                    setEntry(slot, i, score, rank);
                    row = i;
                }
            }
        }
        return row;
    }

    public final static void setEntry(int row, int col, int score, byte rank) {
        scores[row][col] = score;
        ranks[row][col] = rank;
    }

    public final static byte[] save() {
        // The header plus five bytes per entry: rows {5, 5} give 1 + 2 + 50 = 53 bytes.
        int size = 1 + rowSizes.length;
        for (int i = 0; i < rowSizes.length; ++i) {
            size += rowSizes[i] * 5;
        }
        byte[] out = new byte[size];
        out[0] = (byte) rowSizes.length;
        for (int i = 0; i < rowSizes.length; ++i) {
            out[i + 1] = rowSizes[i];
        }
        int pos = 1 + rowSizes.length;
        for (int i = 0; i < rowSizes.length; ++i) {
            for (int j = 0; j < rowSizes[i]; ++j) {
                out[pos] = (byte) ((scores[i][j] >> 24) & 0xff);
                out[pos + 1] = (byte) ((scores[i][j] >> 16) & 0xff);
                out[pos + 2] = (byte) ((scores[i][j] >> 8) & 0xff);
                out[pos + 3] = (byte) (scores[i][j] & 0xff);
                out[pos + 4] = ranks[i][j];
                pos += 5;
            }
        }
        return out;
    }
}
