/*
 * Stand-in for the Android support library's android.support.v4.util.ArraySet, which no registry
 * here serves: a plain Set (the framework's android.util.ArraySet is final and cannot be handed on to
 * under this name).
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed here, unlike the support library's array-backed set.
 */
public class ArraySet<E> extends HashSet<E>
{
}
