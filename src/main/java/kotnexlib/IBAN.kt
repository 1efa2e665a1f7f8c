package kotnexlib

import java.math.BigInteger

/*
Verification Algorithm
When verifying an existing IBAN, mod 97 is performed on the full numeric IBAN.
- Validate the total length is correct as per the country code then validate it has the correct format.
- Move the 4 initial characters to the end of the string.
- Replace each letter in the string with two digits, thereby expanding the string,
where A = 10, B = 11, ..., Z = 35.
- Interpret the string as a decimal integer and compute the remainder of that number on division by 97.
If the remainder is 1, the check digit test is passed and the IBAN might be valid.
*/

object IBAN{

    private val mod97 = BigInteger.valueOf(97)

    fun isValidIban(iban: String): Boolean {
        val sanitizedIban = iban.replace(" ", "") // Sanitize IBAN
        // Only the overall length range of 15 to 34 is checked here, not the country-specific
        // length or format.
        if (sanitizedIban.length < 15 || sanitizedIban.length > 34) {
            return false
        }
        // Move the four initial characters to the end of the string.
        val reshuffled = sanitizedIban.substring(4) + sanitizedIban.substring(0, 4)
        // Replace each letter in the string with two digits, thereby expanding the string
        val expanded = reshuffled.map { char ->
            if (char.isDigit()) {
                // Only ASCII digits and upper-case letters give valid two-digit codes. Lower-case
                // letters produce numbers above 35, so lower-case input fails the check.
                char.toString()
            } else {
                (char.code - 'A'.code + 10).toString()
            }
        }.joinToString("")

        // Throws NumberFormatException if a character below 'A' gives a negative code with a minus
        // sign. Example: '-' gives the string "-20".
        val number = expanded.toBigInteger()
        val mod97Result = number.mod(mod97)

        // Example: "GB82 WEST 1234 5698 7654 32" expands to a number whose remainder mod 97 is 1.
        return mod97Result.toInt() == 1
    }
}
