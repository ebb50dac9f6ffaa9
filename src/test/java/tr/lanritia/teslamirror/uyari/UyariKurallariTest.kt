/*
 * Checks the text rules that recognise Maps hazard cards, the notification panel and the search
 * screen, plus Turkish letter folding. A card is only accepted with the reporter signature or an
 * "onaylandı" line; a bare list of hazard names is not a card.
 */
package tr.lanritia.teslamirror.uyari

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tr.lanritia.teslamirror.uyari.UyariKurallari.Tur

class UyariKurallariTest {
    private val imza = "Google Haritalar kullanan sürücülerden bildirildi"

    @Test fun kartImzaIster() {
        assertNull(UyariKurallari.kart(listOf("Polis", "Yol çalışması")))
        assertEquals(Tur.POLIS, UyariKurallari.kart(listOf("Polis", imza)))
        assertEquals(Tur.CALISMA, UyariKurallari.kart(listOf("Yol çalışmaları", "1 saat önce onaylandı")))
        // ara finds a type inside free text such as a distance line.
        assertEquals(Tur.POLIS, UyariKurallari.ara(listOf("300 m içinde polis"))?.tur)
    }

    @Test fun bildirimPaneliVeAramaEkrani() {
        val iki = listOf("Polis", "Yavaşlama", imza)
        assertEquals(Tur.POLIS, UyariKurallari.kart(iki))
        // An extra "Durum bildir" line turns the same texts into something other than a card.
        assertNull(UyariKurallari.kart(iki + "Durum bildir"))
        assertTrue(UyariKurallari.bildirimPaneliMi(listOf("Yavaşlama", "Polis", "Yol çalışması")))
        // Two hazard names are not enough for the notification panel; three are.
        assertFalse(UyariKurallari.bildirimPaneliMi(listOf("Yavaşlama", "Polis")))
        assertTrue(UyariKurallari.aramaEkraniMi(listOf("Arama geçmişinden", "Benzin istasyonları")))
        assertFalse(UyariKurallari.aramaEkraniMi(listOf("Benzin istasyonları yakında")))
    }

    @Test fun katlaTurkceHarfleri() {
        // Folding lowercases, turns the Turkish letters and circumflexed vowels into plain ASCII
        // letters, and keeps spaces.
        assertEquals("sguoc isig aiu", UyariKurallari.katla("ŞĞÜÖÇ ışığ âîû"))
    }
}
