/*
 * Holds one media entry's title, thumbnail, url, date, duration, path and size. Every field but
 * duration starts null.
 */
package com.gardaria.duastatus.utils

class MediaItem {
    var title: String? = null
    var thumbnail: String? = null
    var url: String? = null
    var date: String? = null
    var duration: Int = 1
    var path: String? = null
    var size: String? = null
}
