package fntd;

/**
 * Small array helpers shared by the image access routines.
 */
public class Commons {
    /**
     * Returns {from, from+1, ..., to}; empty when to is below from.
     */
    public static int[] getSequence(int from, int to) {
        int[] sequence = new int[Math.max(0, to - from + 1)];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = from + i;
        }
        return sequence;
    }

    /**
     * Returns Integer.MAX_VALUE for an empty array, so callers must check the length first.
     */
    public static int getMin(int[] values) {
        int min = Integer.MAX_VALUE;
        for (int value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    /**
     * Returns Integer.MIN_VALUE for an empty array.
     */
    public static int getMax(int[] values) {
        int max = Integer.MIN_VALUE;
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }
}
