/*
 * Holds a category name, which starts null, and a count that starts at 1.
 */
package com.gardaria.duastatus.utils

class Category {
    var name: String? = null
    var count: Int = 1
}
