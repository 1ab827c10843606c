/*
 * compareValues(second, first) reverses the natural order, so entries of sizes 3 and 5 sort with
 * the 5 first.
 */
package com.mimevio.app.ui

/**
 * Orders entries by list size, largest first; a non-List value throws ClassCastException.
 */
class StatsTabOperatorComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(first: Map.Entry<*, *>, second: Map.Entry<*, *>): Int =

        compareValues((second.value as List<*>).size, (first.value as List<*>).size)

}
