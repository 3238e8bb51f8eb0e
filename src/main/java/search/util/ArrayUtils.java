/*
 * Null-tolerant linear search over object arrays: contains and indexOf call indexOfStart, which
 * clamps a negative start to zero and returns the first matching index, or -1.
 */
package search.util;

public class ArrayUtils {
    public static final Object[] EMPTY_ARRAY = new Object[0];

    public static boolean contains(Object[] array, Object objectToFind) {
        return indexOf(array, objectToFind) != -1;
    }

    public static int indexOf(Object[] array, Object objectToFind) {
        return indexOfStart(array, objectToFind, 0);
    }

    public static int indexOfStart(Object[] array, Object objectToFind, int startIndex) {
        if (array == null)
            return -1;
        if (startIndex < 0)
            startIndex = 0;

        if (objectToFind == null) {
            for (int i = startIndex; i < array.length; i++) {
                if (array[i] == null) {
                    return i;
                }
            }
        } else if (array.getClass().getComponentType().isInstance(objectToFind)) {
            for (int i = startIndex; i < array.length; i++) {
                if (objectToFind.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
