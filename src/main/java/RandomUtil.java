import java.util.Random;

/**
 * Centralized random number utility.
 * Provides abs and nextBounded methods.
 */
public final class RandomUtil
{
    // Shared random number generator.
    public static Random random = new Random();

    // Initialize the RNG with a warm-up call.
    static
    {
        nextBounded(Integer.MAX_VALUE);
    }

    // Return a random non-negative integer in the range [0, limit).
    public static final int nextBounded(int limit)
    {
        // The remainder is below the limit in magnitude, so abs yields 0..limit-1. A limit of 0
        // throws ArithmeticException.
        return Math.abs(random.nextInt() % limit);
    }

    // Return the absolute value of the input.
    public static final int absValue(int val)
    {
        return val < 0 ? -val : val;
    }
}
