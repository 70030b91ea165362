/*
 * Checks how UrlMapper.map turns the wallet's card image URL into a replacement and whether it
 * keeps tracking that URL. Each case goes through env, which maps only the card URL to the given
 * value and treats the listed names as files already in the wallet images folder.
 */
package com.melrotec.miuix.cardface.xposed

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlMapperTest {
    private val card = "https://card.example/bank-a.png"
    private val dir = "/data/data/com.miui.tsmclient/files/images"

    private fun env(mapping: String, vararg existing: String, testMode: Boolean = false, walletDir: String = dir) =
        UrlMapper.Env(testMode = testMode, mappings = mapOf(card to mapping), walletImagesDir = walletDir, existingWalletImages = setOf(*existing))

    @Test
    fun mapsHttpAndLocalNames() {
        assertEquals(UrlMapper.Result("https://faces.example/a.png", true), UrlMapper.map(card, env("https://faces.example/a.png")))
        assertEquals(UrlMapper.Result("file://$dir/a.png", true), UrlMapper.map(card, env("a.png", "a.png")))
        // With a.png not listed as existing, the same file URL comes with a CopyRequest from the
        // bare name to its full path in that folder.
        assertEquals(
            UrlMapper.Result("file://$dir/a.png", true, UrlMapper.CopyRequest("a.png", "$dir/a.png")),
            UrlMapper.map(card, env("a.png")),
        )
        assertEquals(UrlMapper.LOCAL_IMAGE_URI_PREFIX + "a.png", UrlMapper.map(card, env("a.png", walletDir = "")).url)
        // A name that climbs out of the folder gives an empty url, as does a card URL with no
        // mapping.
        assertEquals("", UrlMapper.map(card, env("../a.png")).url)
        assertEquals("", UrlMapper.map("https://card.example/other.png", env("a.png")).url)
    }

    @Test
    fun testModeAndBlacklist() {
        assertEquals(UrlMapper.TEST_IMAGE_URI, UrlMapper.map(card, env("a.png", testMode = true)).url)
        // A blacklisted card still gets its mapped url, but trackUrl turns false.
        val blacklisted = UrlMapper.map(card, env("a.png").copy(blacklist = setOf(card)))
        assertEquals(false, blacklisted.trackUrl)
        assertEquals("file://$dir/a.png", blacklisted.url)
    }
}
