// Stand-in for Glide's RequestManager as the wallet bundles it: load(String) starts a request for
// the given URL.
package com.bumptech.glide

class RequestManager {
    fun load(url: String?): RequestBuilder = RequestBuilder(url)
}

class RequestBuilder(val model: Any?)
