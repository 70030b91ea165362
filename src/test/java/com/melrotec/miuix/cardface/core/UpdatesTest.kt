/*
 * Pins the rules of Updates.isNewer. Parts compare as numbers, a missing part counts as 0, and a
 * tag prefix such as v or a suffix such as -beta is ignored, so 2.0.0-beta is not newer than
 * 2.0.0.
 */
package com.melrotec.miuix.cardface.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatesTest {
    @Test
    fun isNewerComparesDottedNumbers() {
        assertTrue(Updates.isNewer("2.1.0", "2.0.0"))
        assertFalse(Updates.isNewer("2.0.0", "2.1.0"))
        assertFalse(Updates.isNewer("2.0.0", "2.0.0"))
        assertTrue(Updates.isNewer("1.10.0", "1.9.0")) // numbers, not text
        assertTrue(Updates.isNewer("2.0.1", "2.0"))    // a missing part counts as 0
        assertFalse(Updates.isNewer("2.0", "2.0.0"))
        assertFalse(Updates.isNewer("2.0.0", "2.0"))
        assertTrue(Updates.isNewer("v2.1.0", "2.0.0")) // tag prefix and suffix don't count
        assertFalse(Updates.isNewer("2.0.0-beta", "2.0.0"))
    }
}
