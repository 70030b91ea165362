// Stand-in for the wallet's com.miui.tsmclient.util.CustomGlideUrl: the method that turns a card
// image URL into the URL Glide loads (here: the URL itself).
package com.miui.tsmclient.util

class CustomGlideUrl {
    fun toGlideUrl(url: String): String = url
}
