/*
 * Checks the pure helpers: money, distance and coordinates keep a dot as decimal separator even
 * under a German default locale, and the local price estimate rises from economy to premium to vip
 * along with their labels.
 */
package com.jaldanex.albania

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class RulesTest {
    @Test
    fun numbersKeepDotWhateverTheLocale() {
        val locale = Locale.getDefault()
        // Germany uses a decimal comma, so locale-dependent formatting would give "37,50". The old
        // default is restored in finally for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(listOf("75", "37.50", "39.3", "41.327500"), listOf(formatMoney(75.0), formatMoney(37.5), formatDistance(39.26), formatCoord(41.3275)))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun localEstimateRisesWithCategory() {
        val (economy, premium, vip) = listOf("economy", "premium", "vip").map { estimateClientOrderPrice("Тирана", "Круя", it) }
        assertTrue(economy < premium && premium < vip)
        assertEquals(listOf("Эконом", "Премиум", "VIP"), listOf("economy", "premium", "vip").map(::categoryLabel))
    }
}
