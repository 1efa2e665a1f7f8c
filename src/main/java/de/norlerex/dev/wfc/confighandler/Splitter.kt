/*
 * Parses Q4 text output in stages. Splitter.findHeaders cuts raw lines into header-led sections,
 * and the extension findHeaders cuts one section again with another pattern. splitValuesEF then
 * turns each section's lines into a key and a value list, using splitValues. A typical chain first
 * takes the file markers, then the INI headers inside each file, then the key values. Every
 * function builds new lists and keeps no state between calls.
 */
package de.norlerex.dev.wfc.confighandler

/**
 * Splits the text files the Q4 module writes into sections.
 *
 * The result file holds one or more files, each introduced by a marker line such as
 * "<~(q4data.tmp)~>". A file like Q4DATA.TMP is INI style: "[General]" and "[#_1]" open
 * sections, whose lines read "Key=Attributes,State,Format,Value,Comment", e.g.
 * "MeterType=A,D,,UNI?,\"\"" or "NETSCAN1=R,D,,\"-71,02,OK,1,2,3,4,5\",\"\"".
 */
object Splitter {

    /**
     * Cuts lines into sections at every line (trimmed) that fully matches pattern. Lines before
     * the first header belong to no section and are dropped. Empty lines inside a section are
     * dropped unless keepEmptyLines is set.
     */
    fun findHeaders(
        lines: List<String>,
        pattern: Regex,
        keepEmptyLines: Boolean = false,
        ignoreCase: Boolean = false
    ): List<HeaderWithKeyValue<Line.Text>> {
        // IGNORE_CASE is added to the pattern's own options instead of replacing them; when
        // ignoreCase is false the given regex is used unchanged.
        val regex = if (ignoreCase) Regex(pattern.pattern, pattern.options + RegexOption.IGNORE_CASE) else pattern

        val result = mutableListOf<HeaderWithKeyValue<Line.Text>>()
        var header: String? = null
        var sectionLines = mutableListOf<Line.Text>()

        for (line in lines) {
            val trimmed = line.trim()
            // matches needs the whole trimmed line to match, so "[#_1] x" is no header for a
            // pattern such as \[.*\], while "  [#_1]  " is.
            if (regex.matches(trimmed)) {
                // Closes the previous section before the new one starts; the first header has no
                // previous section, so nothing is added then.
                header?.let { result.add(HeaderWithKeyValue(it, sectionLines)) }
                header = trimmed
                // A new list rather than clear(), because the list just handed to the previous
                // section is still held by it.
                sectionLines = mutableListOf()
            } else if (header != null && (keepEmptyLines || trimmed.isNotEmpty())) {
                // The untrimmed line is stored, so indentation survives, and only the emptiness
                // test uses the trimmed text; lines before the first header fail the header !=
                // null test.
                sectionLines.add(Line.Text(line))
            }
        }
        // Adds the last section, which no following header closes; input without any header gives
        // an empty result.
        header?.let { result.add(HeaderWithKeyValue(it, sectionLines)) }

        return result
    }

    /**
     * Splits value at commas that are not inside double quotes. The quotes stay part of the
     * values and each value is trimmed: "R,D,,\"-71,02\",\"\"" gives
     * [R, D, "", "\"-71,02\"", "\"\""].
     */
    fun splitValues(value: String): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        for (c in value) {
            when {
                c == '"' -> {
                    // Each quote flips the state, so commas between a pair of quotes stay in the
                    // value, and two quotes in a row flip it twice and leave it unchanged.
                    quoted = !quoted
                    current.append(c)
                }
                c == ',' && !quoted -> {
                    values.add(current.toString().trim())
                    current.clear()
                }
                else -> current.append(c)
            }
        }
        // The last value has no comma after it, so it is added here; "a," gives [a, ""], and after
        // an unclosed quote all the rest ends up in this value.
        values.add(current.toString().trim())
        return values
    }
}

/**
 * Cuts the lines of this section into sub-sections, e.g. a file section into its
 * "[General]" and "[#_1]" sections.
 */
fun HeaderWithKeyValue<Line.Text>.findHeaders(
    pattern: Regex,
    keepEmptyLines: Boolean = false,
    ignoreCase: Boolean = false
): List<HeaderWithKeyValue<Line.Text>> =
    Splitter.findHeaders(lines.map { it.text }, pattern, keepEmptyLines, ignoreCase)

/**
 * Turns every "Key=Value,Value,..." line into a [Line.KeyValues]: the key is the text before
 * the first '=', the values are split at commas outside quotes (see [Splitter.splitValues]).
 * Lines without '=' are left out.
 */
fun List<HeaderWithKeyValue<Line.Text>>.splitValuesEF(): List<HeaderWithKeyValue<Line.KeyValues>> =
    map { section ->
        HeaderWithKeyValue(
            section.header,
            section.lines.mapNotNull { line ->
                val index = line.text.indexOf('=')
                // Lines without '=' give null and mapNotNull drops them; only the first '='
                // splits, so "A=b=c" gives key A and the one value "b=c".
                if (index < 0) null
                else Line.KeyValues(
                    key = line.text.substring(0, index).trim(),
                    values = Splitter.splitValues(line.text.substring(index + 1))
                )
            }
        )
    }
