/*
 * Checks the band lookups in RadioBands at the first and last channel of table rows, in the gaps
 * between rows and below zero. It also checks the prefixed labels built for LTE and NR bands, and
 * that a null band gives a null label.
 */
package com.mimevio.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RadioBandsTest {
    @Test
    fun bandsAtTheEdgesOfTableRowsAndNullOutsideThem() {
        assertEquals(1, RadioBands.lteBandFromEarfcn(0))
        assertEquals(1, RadioBands.lteBandFromEarfcn(599))
        assertEquals(2, RadioBands.lteBandFromEarfcn(600))
        assertEquals(3, RadioBands.lteBandFromEarfcn(1949))
        assertEquals(28, RadioBands.lteBandFromEarfcn(9210))
        assertEquals(41, RadioBands.lteBandFromEarfcn(41589))
        assertNull(RadioBands.lteBandFromEarfcn(4950))
        assertNull(RadioBands.lteBandFromEarfcn(20000))
        assertNull(RadioBands.lteBandFromEarfcn(-1))

        // 620000 and 653333 both give 78 while 653334 already gives 77, so the switch between
        // these two bands falls exactly at that step.
        assertEquals(78, RadioBands.nrBandFromArfcn(620000))
        assertEquals(78, RadioBands.nrBandFromArfcn(653333))
        assertEquals(77, RadioBands.nrBandFromArfcn(653334))
        assertEquals(41, RadioBands.nrBandFromArfcn(499200))
        assertEquals(28, RadioBands.nrBandFromArfcn(160600))
        assertNull(RadioBands.nrBandFromArfcn(600000))
        assertNull(RadioBands.nrBandFromArfcn(0))

        assertEquals("B3", RadioBands.label(3, isNr = false))
        assertEquals("n78", RadioBands.label(78, isNr = true))
        assertNull(RadioBands.label(null, isNr = true))
    }
}
