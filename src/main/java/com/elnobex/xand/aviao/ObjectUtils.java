package com.elnobex.xand.aviao;

public class ObjectUtils {
    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        // a == b covers two nulls and the same instance without calling equals.
        return a == b  ||  (a != null  &&  a.equals(b));
    }
}
