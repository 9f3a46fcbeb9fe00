// Stand-in for Google Play services ArrayUtils: array membership test.
package com.google.android.gms.common.util;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> boolean contains(T[] array, T value) {
        if (array == null) return false;
        for (T item : array) {
            if (item == null ? value == null : item.equals(value)) return true;
        }
        return false;
    }
}
