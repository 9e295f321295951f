package com.rallevex.esh.medibilgi;

public final class ArrayIndexHelper {
    /**
     * Index of the very same object in the array, or -1.
     */
    public static int indexOf(Object[] array, Object item) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == item) return i;
        }
        return -1;
    }
}
