/*
 * Null-safe helpers in which a null list or array counts as empty, just as an empty one does.
 */
package app.protocol.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe list and array checks.
 */
public class ListUtils2 {

    /**
     * Returns a new mutable list on each call, so callers may add to it.
     */
    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
