/*
 * Maps a downlink channel number to a band by scanning a table of inclusive (band, first, last)
 * ranges, and turns a band number into a short label. Both lookups go through one helper, so row
 * order is the only tie-break between overlapping rows, and a number outside every row gives null.
 * For example, EARFCN 1300 falls in 1200..1949 and gives band 3, while 4980 lies in the gap
 * between the band 11 and band 12 rows and gives null. Adding a band means adding a row, and for
 * NR the row's position decides what overlapping channels resolve to.
 */
package com.mimevio.app.util

/**
 * Operating band from a downlink channel number, after the 3GPP channel tables: EARFCN ranges of
 * TS 36.101 (table 5.7.3-1) for LTE, NR-ARFCN ranges of TS 38.104 (table 5.4.2.3-1) for NR.
 */
object RadioBands {

    /** LTE bands as (band, first downlink EARFCN, last downlink EARFCN); the rows do not overlap. */
    private val LTE = listOf(
        Triple(1, 0, 599), Triple(2, 600, 1199), Triple(3, 1200, 1949), Triple(4, 1950, 2399),
        Triple(5, 2400, 2649), Triple(6, 2650, 2749), Triple(7, 2750, 3449), Triple(8, 3450, 3799),
        Triple(9, 3800, 4149), Triple(10, 4150, 4749), Triple(11, 4750, 4949), Triple(12, 5010, 5179),
        Triple(13, 5180, 5279), Triple(14, 5280, 5379), Triple(17, 5730, 5849), Triple(18, 5850, 5999),
        Triple(19, 6000, 6149), Triple(20, 6150, 6449), Triple(21, 6450, 6599), Triple(22, 6600, 7399),
        Triple(23, 7500, 7699), Triple(24, 7700, 8039), Triple(25, 8040, 8689), Triple(26, 8690, 9039),
        Triple(27, 9040, 9209), Triple(28, 9210, 9659), Triple(29, 9660, 9769), Triple(30, 9770, 9869),
        Triple(31, 9870, 9919), Triple(32, 9920, 10359), Triple(33, 36000, 36199), Triple(34, 36200, 36349),
        Triple(35, 36350, 36949), Triple(36, 36950, 37549), Triple(37, 37550, 37749), Triple(38, 37750, 38249),
        Triple(39, 38250, 38649), Triple(40, 38650, 39649), Triple(41, 39650, 41589), Triple(42, 41590, 43589),
        Triple(43, 43590, 45589), Triple(44, 45590, 46589), Triple(45, 46590, 46789), Triple(46, 46790, 54539),
        Triple(47, 54540, 55239), Triple(48, 55240, 56739), Triple(65, 65536, 66435), Triple(66, 66436, 67335),
        Triple(67, 67336, 67535), Triple(68, 67536, 67835), Triple(69, 67836, 68335), Triple(70, 68336, 68585),
        Triple(71, 68586, 68935),
    )

    /**
     * NR bands as (band, first NR-ARFCN, last NR-ARFCN). Some rows overlap (n78 lies inside n77,
     * n1 inside n65 and n66); the first matching row wins, so the more widely used band is listed
     * first.
     */
    private val NR = listOf(
        Triple(1, 422000, 434000), Triple(2, 386000, 398000), Triple(3, 361000, 376000),
        Triple(5, 173800, 178800), Triple(7, 524000, 538000), Triple(8, 185000, 192000),
        Triple(12, 145800, 149200), Triple(13, 149200, 151200), Triple(28, 151600, 160600),
        Triple(14, 151600, 153600), Triple(18, 172000, 175000), Triple(20, 158200, 164200),
        Triple(25, 386000, 399000), Triple(26, 171800, 178800), Triple(29, 143400, 145600),
        Triple(30, 470000, 472000), Triple(34, 402000, 405000), Triple(38, 514000, 524000),
        Triple(39, 376000, 384000), Triple(40, 460000, 480000), Triple(41, 499200, 537999),
        Triple(46, 743334, 795000), Triple(48, 636667, 646666), Triple(66, 422000, 440000),
        Triple(70, 399000, 404000), Triple(71, 123400, 130400), Triple(75, 286400, 303400),
        Triple(76, 285400, 286400), Triple(78, 620000, 653333), Triple(77, 620000, 680000),
        Triple(79, 693334, 733333), Triple(96, 795000, 875000), Triple(258, 2016667, 2070832),
        Triple(261, 2070833, 2084999), Triple(257, 2054166, 2104165), Triple(260, 2229166, 2279165),
    )

    /**
     * A linear scan that returns the band of the first row whose range, inclusive at both ends,
     * holds the channel. For NR, 630000 lies in both the n78 and n77 ranges and gives 78 because
     * that row comes first; 151600 gives 28 rather than 14 for the same reason; 700000 lies only
     * in n79 and gives 79. Negative channels match no row.
     */
    private fun lookup(table: List<Triple<Int, Int, Int>>, channel: Int): Int? =
        table.firstOrNull { (_, first, last) -> channel in first..last }?.first

    /** LTE band of a downlink EARFCN, or null when no row holds it. */
    fun lteBandFromEarfcn(earfcn: Int): Int? = lookup(LTE, earfcn)

    /** NR band of an NR-ARFCN, or null when no row holds it. */
    fun nrBandFromArfcn(arfcn: Int): Int? = lookup(NR, arfcn)

    /** "B3" for LTE band 3, "n78" for NR band 78; null for a null band. */
    fun label(band: Int?, isNr: Boolean): String? =
        band?.let { if (isNr) "n$it" else "B$it" }
}
