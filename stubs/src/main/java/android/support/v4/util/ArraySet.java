/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves:
 * a Set that hands on to java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Unlike the library's array-backed ArraySet, this stub is a HashSet.
 */
public final class ArraySet<E> extends HashSet<E> {
}
