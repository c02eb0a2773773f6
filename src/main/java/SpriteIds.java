// Resource and frame ids of the 21 building kinds, indexed by kind.
public final class SpriteIds {

    /**
     * All 21 entries hold the same id, and so do all entries of spriteSetIds below, so no kind
     * differs from another by archive or set.
     */
    public static final int[] imageArchiveIds = {
        3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104,
        3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104, 3104
    };
    public static final int[] spriteSetIds = {
        3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105,
        3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105, 3105
    };
    /**
     * The envelope, intact and damaged tables each hold one value for every kind (2, 0 and 1). For
     * any kind index k, only rubbleFrameIds[k] varies.
     */
    public static final int[] envelopeFrameIds = {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };
    public static final int[] intactFrameIds = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final int[] damagedFrameIds = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Entry k is k itself, so kind 7 gives frame 7.
     */
    public static final int[] rubbleFrameIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    /**
     * Every kind gets sequence 0.
     */
    public static final int[] collapseSequences = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
}
