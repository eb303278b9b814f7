/*
 * Holds one video status's title, thumbnail, url, date and path, which start null, and a position
 * that starts at 1.
 */
package com.gardaria.duastatus.utils

class VideoStatus {
    var title: String? = null
    var thumbnail: String? = null
    var url: String? = null
    var date: String? = null
    var position: Int = 1
    var path: String? = null
}
