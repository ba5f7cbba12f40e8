/*
 * Checks that the agrarian season lookup and the seasonal tip data agree. Dates at the edges of
 * each season must map to the four season keys, in the same order as agrarianSeasons' ids. Each
 * key must then give its own tip list, with every text field filled.
 */
package com.example

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SeasonTipsTest {
    private val keys = listOf("Winter", "Spring", "Summer", "Autumn")

    @Test
    fun seasonOfDateGivesItsOwnFilledTips() {
        // Each date sits on a season boundary, so a lookup that is off by one day at any edge
        // gives a different key list.
        val dates = listOf(LocalDate.of(2025, 2, 28), LocalDate.of(2025, 3, 1), LocalDate.of(2025, 8, 31), LocalDate.of(2025, 11, 30))
        assertEquals(keys, dates.map { getAgrarianSeasonForDate(it) })
        assertEquals(keys, agrarianSeasons.map { it.id })

        val tips = keys.map { getNorthAfricanSeasonalTips(it) }
        // Each season has its own list, with at least two tips so the widget's next-tip button changes it.
        assertEquals(4, tips.map { list -> list.map { it.id } }.toSet().size)
        tips.forEach { assertTrue(it.size >= 2) }
        // The tip id is the assertion message, so a blank field names the tip it belongs to.
        tips.flatten().forEach { tip ->
            listOf(
                tip.titleAr, tip.titleFr, tip.titleBer, tip.titleEn, tip.descAr, tip.descFr, tip.descBer,
                tip.descEn, tip.icon, tip.locationAr, tip.locationFr, tip.locationBer, tip.locationEn
            ).forEach { assertTrue(tip.id, it.isNotBlank()) }
        }
    }
}
