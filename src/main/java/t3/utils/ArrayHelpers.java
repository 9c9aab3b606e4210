package t3.utils;

import java.util.Arrays;
import java.util.Collection;

public class ArrayHelpers {
    /**
     * endIndex is clamped to the array end, and the swap count follows the clamped range. Example:
     * startIndex 2, count 4 reverses indices 2 to 5. A negative or too large startIndex throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void reverse(byte[] data, int startIndex, int count) {
        int endIndex = startIndex + count - 1;
        if (endIndex >= data.length) {
            endIndex = data.length - 1;
        }

        for (int i = 0; i < ((endIndex - startIndex + 1) / 2); i++) {
            final byte copy = data[endIndex - i];
            data[endIndex - i] = data[startIndex + i];
            data[startIndex + i] = copy;
        }
    }

    /**
     * Reverses a full-length copy, so the input array is left unchanged.
     */
    public static byte[] getReversed(byte[] data, int startIndex, int count) {
        final byte[] output = Arrays.copyOf(data, data.length);
        reverse(output, startIndex, count);
        return output;
    }

    public static <T> boolean isEmptyOrZeroLength(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyOrZeroLength(Collection list) {
        return list == null || list.size() == 0;
    }

    public static <T> boolean hasOneElement(T[] array) {
        return array != null && array.length == 1;
    }
}
