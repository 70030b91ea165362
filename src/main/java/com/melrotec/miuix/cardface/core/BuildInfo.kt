package com.melrotec.miuix.cardface.core

/**
 * A compile-time constant, so callers see the value fixed at build time.
 */
object BuildInfo {
    /** Internal build version label. */
    const val INTERNAL_VERSION = "2.0.0.20"
}
