/*
 * Orders map entries by their Int value in ascending order, so smaller values sort first.
 */
package com.melrazo.app.calls

class RegionRankComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(left: Map.Entry<String, Int>, right: Map.Entry<String, Int>): Int = compareValues(left.value, right.value)
}
