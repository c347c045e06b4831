/*
 * Formats each timestamp with one shared pattern, keeping input order.
 */
package calendar

import dateformat.DateFormatter

fun List<Long>.formatTimestamps(format: String): MutableList<String> {
    val list = mutableListOf<String>()
    forEach {
        list.add(DateFormatter.format(it, format))
    }
    return list
}
