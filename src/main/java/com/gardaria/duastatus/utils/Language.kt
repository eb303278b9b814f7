/*
 * Holds a language name, which starts null, and a count that starts at 1.
 */
package com.gardaria.duastatus.utils

class Language {
    var name: String? = null
    var count: Int = 1
}
