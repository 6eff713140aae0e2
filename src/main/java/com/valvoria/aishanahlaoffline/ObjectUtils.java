/*
 * Null-safe equality: two nulls are equal, while a null and a non-null are not.
 */
package com.valvoria.aishanahlaoffline;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
