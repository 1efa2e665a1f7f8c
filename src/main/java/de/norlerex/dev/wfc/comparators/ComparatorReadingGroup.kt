/*
 * Orders readings by reading district, then reading group, then reading sequence, each step
 * consulted only when the previous one ties. A null value at any step sorts after non-null ones.
 * The asc flag negates the final result, so in descending order nulls come first.
 */
package de.norlerex.dev.wfc.comparators

import de.norlerex.dev.wfc.kotlin.isNull
import de.norlerex.dev.wfc.model.Order

class ComparatorReadingGroup(private val asc: Boolean = true) : Comparator<Order> {

    override fun compare(order0: Order, order1: Order): Int {

        var result: Int

        when {
            order0.readingDistrict == null -> result = when {
                order1.readingDistrict == null -> 0
                else -> 1
            }
            order1.readingDistrict == null -> result = -1
            else -> {

                result = order0.readingDistrict!!.compareTo(order1.readingDistrict!!)

                if (result == 0) {
                    val readingGroup0 = order0.readingGroup
                    val readingGroup1 = order1.readingGroup
                    result = when {
                        readingGroup0 == null && readingGroup1 == null -> 0
                        readingGroup0 == null -> 1
                        readingGroup1 == null -> -1
                        // Groups compare as integers when both parse, so 9 comes before 10; if
                        // either fails to parse, string order applies, where "10" precedes "9".
                        readingGroup0.toIntOrNull().isNull() || readingGroup1.toIntOrNull().isNull() -> readingGroup0.compareTo(readingGroup1)
                        else -> readingGroup0.toInt() - readingGroup1.toInt()
                    }

                    if (result == 0) {
                            val sequence0 = order0.readingSequence
                            val sequence1 = order1.readingSequence
                            result = when {
                                sequence0 == null && sequence1 == null -> 0
                                sequence0 == null -> 1
                                sequence1 == null -> -1
                                // Sequences compare as doubles when both parse, e.g. 2.5 before
                                // 10; if either fails, plain string comparison decides.
                                sequence0.toDoubleOrNull().isNull() || sequence1.toDoubleOrNull().isNull() -> sequence0.compareTo(sequence1)
                                sequence0.toDouble() - sequence1.toDouble() < 0 -> -1
                                sequence0.toDouble() - sequence1.toDouble() > 0 -> 1
                                else -> 0
                            }
                    }
                }
            }

        }

        // This negation covers the null cases too, unlike the early returns in the district
        // comparator.
        if (!asc) result *= -1

        return result
    }
}
