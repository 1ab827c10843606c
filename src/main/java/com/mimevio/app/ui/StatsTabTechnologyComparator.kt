/*
 * Orders exactly like the operator comparator: sizes 2 and 7 put the 7 first, and equal sizes
 * compare as 0.
 */
package com.mimevio.app.ui

/**
 * Same ordering: bigger lists sort earlier, and non-List values throw ClassCastException.
 */
class StatsTabTechnologyComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(first: Map.Entry<*, *>, second: Map.Entry<*, *>): Int =

        compareValues((second.value as List<*>).size, (first.value as List<*>).size)

}
