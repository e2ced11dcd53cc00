package com.norvalio.main.utils;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Null/empty tests and joining of value lists (comma list for "field#IN#v1,v2" filters).
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, an empty string, an empty collection, map or array; any other value is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static String join(Collection<?> values) {
        return join(values, ",");
    }

    /**
     * Joins the values with the separator, no brackets or spaces; a null collection gives "".
     */
    public static String join(Collection<?> values, String separator) {
        if (values == null) {
            return "";
        }
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
