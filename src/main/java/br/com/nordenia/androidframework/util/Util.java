package br.com.nordenia.androidframework.util;

import java.util.Collection;
import java.util.Locale;

/**
 * Plain Java helpers with no Android dependency.
 */
public class Util {

    /**
     * Locale is immutable, so this one instance serves every caller.
     */
    private static final Locale BR_LOCALE = new Locale("pt", "BR");

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static Locale getBRLocale() {
        return BR_LOCALE;
    }
}
