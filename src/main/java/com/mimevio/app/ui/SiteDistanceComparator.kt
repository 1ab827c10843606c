/*
 * Orders sites by distance from a reference point, nearest first; when either reference coordinate
 * is null, every pair compares equal.
 */
package com.mimevio.app.ui

import com.mimevio.app.net.SiteFeature

internal class SiteDistanceComparator(
    private val refLat: Double?,
    private val refLon: Double?,
) : Comparator<SiteFeature> {
    override fun compare(first: SiteFeature, second: SiteFeature): Int {
        val distA =
            if (refLat == null || refLon == null) 0.0 else {
                // Index 0 is read as x (longitude) and index 1 as y (latitude), so they are
                // swapped into the latitude-first argument order used for the reference point.
                val px = first.geometry.coordinates[0]
                val py = first.geometry.coordinates[1]
                distanceM(refLat, refLon, py, px)
            }
        val distB =
            if (refLat == null || refLon == null) 0.0 else {
                val px = second.geometry.coordinates[0]
                val py = second.geometry.coordinates[1]
                distanceM(refLat, refLon, py, px)
            }
        return compareValues(distA, distB)
    }
}
