/*
 * Static helpers move bytes between primitive byte arrays and boxed List<Byte> lists in both
 * directions, insert an array into a list at a chosen index, and join two arrays into a new one.
 */
package de.quavatra.hydrometer;

import java.util.ArrayList;
import java.util.List;

public final class ByteLists {

    /**
     * Each element goes to position + i, so the array keeps its order inside the list; for
     * example, list [a, b] with position 1 and array {x, y} becomes [a, x, y, b].
     */
    public static void addPrimitiveArrayToList(int position, byte[] array, List<Byte> list) {
        for (int i = 0; i < array.length; i++) {
            list.add(position + i, array[i]);
        }
    }

    public static void addPrimitiveArrayToList(byte[] array, List<Byte> list) {
        for (final byte anArray : array) {
            list.add(anArray);
        }
    }

    /**
     * array2 is copied starting at index len1, right after array1; neither input array is changed.
     */
    public static byte[] concatByteArrays(byte[] array1, byte[] array2) {
        final int len1 = array1.length;
        final int len2 = array2.length;
        final byte[] result = new byte[len1 + len2];
        System.arraycopy(array1, 0, result, 0, len1);
        System.arraycopy(array2, 0, result, len1, len2);
        return result;
    }

    public static byte[] toArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Unboxing a null element in the list throws a NullPointerException here.
            result[i] = list.get(i);
        }
        return result;
    }

    public static List<Byte> toByteList(byte[] array) {
        List<Byte> result = new ArrayList<Byte>();
        for (byte anArray : array) {
            result.add(anArray);
        }
        return result;
    }
}
