/*
 * Turns a raw meter readout text into a MeterData: the header supplies a manufacturer string, an
 * integer and trailing text, and each body line becomes a Data entry tagged with an Obis constant.
 * parseGoerlitzData is the only entry point. It cuts the input after a "[VDATA]" marker, splits
 * the header from the body at STX, ends the body at ETX, and classifies each line by the text
 * before its first parenthesis. Any exception thrown while parsing is caught and returned as a
 * Failure, so callers always get a ResultOf. The object keeps no state between calls.
 */
package de.norlerex.dev.wfc.meterReading

import de.norlerex.dev.wfc.other.ResultOf

object IEC1107Interpreter {

    /**
     * Sample readout in the layout the parser expects: a header line starting with "/", STX, one
     * line per code(value*unit) entry, a "!" line, then ETX followed by further bytes. It has no
     * "[VDATA]" marker, so parseGoerlitzData works on the whole string.
     */
    val testData = "/EMH5\\@01LZQJL0013E\n" +
            "\u0002F.F(00000000)\n" +
            "\n" +
            "0.0.0(5088933)\n" +
            "0.0.1(0000000)\n" +
            "0.1.0(05)\n" +
            "0.1.2*05(0220201000000)\n" +
            "0.1.2*04(0220101000000)\n" +
            "0.1.2*03(0211201000000)\n" +
            "0.1.2*02(0211101000000)\n" +
            "0.1.2*01(1211004091041)\n" +
            "0.1.2*00(0000000000000)\n" +
            "0.1.2*99(0000000000000)\n" +
            "0.1.2*98(0000000000000)\n" +
            "0.1.2*97(0000000000000)\n" +
            "0.1.2*96(0000000000000)\n" +
            "0.1.2*95(0000000000000)\n" +
            "0.1.2*94(0000000000000)\n" +
            "0.1.2*93(0000000000000)\n" +
            "0.1.2*92(0000000000000)\n" +
            "0.1.2*91(0000000000000)\n" +
            "0.9.1(0103727)\n" +
            "0.9.2(0220207)\n" +
            "1.2.1(003.792*kW)\n" +
            "1.2.2(003.786*kW)\n" +
            "1.6.1(0.943*kW)(0220201070000)\n" +
            "1.6.1*05(0.957*kW)(0220105134500)\n" +
            "1.6.1*04(0.948*kW)(0211203111500)\n" +
            "1.6.1*03(0.946*kW)(0211129173000)\n" +
            "1.6.1*02(0.941*kW)(1211021091500)\n" +
            "1.6.1*01(0.000*kW)(0000000000000)\n" +
            "1.6.1*00(0.000*kW)(0000000000000)\n" +
            "1.6.1*99(0.000*kW)(0000000000000)\n" +
            "1.6.1*98(0.000*kW)(0000000000000)\n" +
            "1.6.1*97(0.000*kW)(0000000000000)\n" +
            "1.6.1*96(0.000*kW)(0000000000000)\n" +
            "1.6.1*95(0.000*kW)(0000000000000)\n" +
            "1.6.1*94(0.000*kW)(0000000000000)\n" +
            "1.6.1*93(0.000*kW)(0000000000000)\n" +
            "1.6.1*92(0.000*kW)(0000000000000)\n" +
            "1.6.1*91(0.000*kW)(0000000000000)\n" +
            "1.6.2(0.942*kW)(0220201023000)\n" +
            "1.6.2*05(0.946*kW)(0220116013000)\n" +
            "1.6.2*04(0.949*kW)(0211218001500)\n" +
            "1.6.2*03(0.946*kW)(0211128011500)\n" +
            "1.6.2*02(0.945*kW)(1211009023000)\n" +
            "1.6.2*01(0.000*kW)(0000000000000)\n" +
            "1.6.2*00(0.000*kW)(0000000000000)\n" +
            "1.6.2*99(0.000*kW)(0000000000000)\n" +
            "1.6.2*98(0.000*kW)(0000000000000)\n" +
            "1.6.2*97(0.000*kW)(0000000000000)\n" +
            "1.6.2*96(0.000*kW)(0000000000000)\n" +
            "1.6.2*95(0.000*kW)(0000000000000)\n" +
            "1.6.2*94(0.000*kW)(0000000000000)\n" +
            "1.6.2*93(0.000*kW)(0000000000000)\n" +
            "1.6.2*92(0.000*kW)(0000000000000)\n" +
            "1.6.2*91(0.000*kW)(0000000000000)\n" +
            "1.8.0(02788.736*kWh)\n" +
            "1.8.0*05(02644.448*kWh)\n" +
            "1.8.0*04(01980.857*kWh)\n" +
            "1.8.0*03(01291.553*kWh)\n" +
            "1.8.0*02(00616.166*kWh)\n" +
            "1.8.0*01(00000.000*kWh)\n" +
            "1.8.0*00(00000.000*kWh)\n" +
            "1.8.0*99(00000.000*kWh)\n" +
            "1.8.0*98(00000.000*kWh)\n" +
            "1.8.0*97(00000.000*kWh)\n" +
            "1.8.0*96(00000.000*kWh)\n" +
            "1.8.0*95(00000.000*kWh)\n" +
            "1.8.0*94(00000.000*kWh)\n" +
            "1.8.0*93(00000.000*kWh)\n" +
            "1.8.0*92(00000.000*kWh)\n" +
            "1.8.0*91(00000.000*kWh)\n" +
            "1.8.1(01743.421*kWh)\n" +
            "1.8.1*05(01655.130*kWh)\n" +
            "1.8.1*04(01242.794*kWh)\n" +
            "1.8.1*03(00810.496*kWh)\n" +
            "1.8.1*02(00388.461*kWh)\n" +
            "1.8.1*01(00000.000*kWh)\n" +
            "1.8.1*00(00000.000*kWh)\n" +
            "1.8.1*99(00000.000*kWh)\n" +
            "1.8.1*98(00000.000*kWh)\n" +
            "1.8.1*97(00000.000*kWh)\n" +
            "1.8.1*96(00000.000*kWh)\n" +
            "1.8.1*95(00000.000*kWh)\n" +
            "1.8.1*94(00000.000*kWh)\n" +
            "1.8.1*93(00000.000*kWh)\n" +
            "1.8.1*92(00000.000*kWh)\n" +
            "1.8.1*91(00000.000*kWh)\n" +
            "1.8.2(01045.315*kWh)\n" +
            "1.8.2*05(00989.318*kWh)\n" +
            "1.8.2*04(00738.062*kWh)\n" +
            "1.8.2*03(00481.057*kWh)\n" +
            "1.8.2*02(00227.705*kWh)\n" +
            "1.8.2*01(00000.000*kWh)\n" +
            "1.8.2*00(00000.000*kWh)\n" +
            "1.8.2*99(00000.000*kWh)\n" +
            "1.8.2*98(00000.000*kWh)\n" +
            "1.8.2*97(00000.000*kWh)\n" +
            "1.8.2*96(00000.000*kWh)\n" +
            "1.8.2*95(00000.000*kWh)\n" +
            "1.8.2*94(00000.000*kWh)\n" +
            "1.8.2*93(00000.000*kWh)\n" +
            "1.8.2*92(00000.000*kWh)\n" +
            "1.8.2*91(00000.000*kWh)\n" +
            "2.2.1(000.056*kW)\n" +
            "2.2.2(000.063*kW)\n" +
            "2.6.1(0.000*kW)(0000000000000)\n" +
            "2.6.1*05(0.021*kW)(0220108064500)\n" +
            "2.6.1*04(0.014*kW)(0211203094500)\n" +
            "2.6.1*03(0.000*kW)(0000000000000)\n" +
            "2.6.1*02(0.021*kW)(1211020120000)\n" +
            "2.6.1*01(0.000*kW)(0000000000000)\n" +
            "2.6.1*00(0.000*kW)(0000000000000)\n" +
            "2.6.1*99(0.000*kW)(0000000000000)\n" +
            "2.6.1*98(0.000*kW)(0000000000000)\n" +
            "2.6.1*97(0.000*kW)(0000000000000)\n" +
            "2.6.1*96(0.000*kW)(0000000000000)\n" +
            "2.6.1*95(0.000*kW)(0000000000000)\n" +
            "2.6.1*94(0.000*kW)(0000000000000)\n" +
            "2.6.1*93(0.000*kW)(0000000000000)\n" +
            "2.6.1*92(0.000*kW)(0000000000000)\n" +
            "2.6.1*91(0.000*kW)(0000000000000)\n" +
            "2.6.2(0.000*kW)(0000000000000)\n" +
            "2.6.2*05(0.005*kW)(0220111211500)\n" +
            "2.6.2*04(0.029*kW)(0211218054500)\n" +
            "2.6.2*03(0.000*kW)(0000000000000)\n" +
            "2.6.2*02(0.029*kW)(1211005013000)\n" +
            "2.6.2*01(0.000*kW)(0000000000000)\n" +
            "2.6.2*00(0.000*kW)(0000000000000)\n" +
            "2.6.2*99(0.000*kW)(0000000000000)\n" +
            "2.6.2*98(0.000*kW)(0000000000000)\n" +
            "2.6.2*97(0.000*kW)(0000000000000)\n" +
            "2.6.2*96(0.000*kW)(0000000000000)\n" +
            "2.6.2*95(0.000*kW)(0000000000000)\n" +
            "2.6.2*94(0.000*kW)(0000000000000)\n" +
            "2.6.2*93(0.000*kW)(0000000000000)\n" +
            "2.6.2*92(0.000*kW)(0000000000000)\n" +
            "2.6.2*91(0.000*kW)(0000000000000)\n" +
            "2.8.0(00000.240*kWh)\n" +
            "2.8.0*05(00000.240*kWh)\n" +
            "2.8.0*04(00000.105*kWh)\n" +
            "2.8.0*03(00000.040*kWh)\n" +
            "2.8.0*02(00000.040*kWh)\n" +
            "2.8.0*01(00000.000*kWh)\n" +
            "2.8.0*00(00000.000*kWh)\n" +
            "2.8.0*99(00000.000*kWh)\n" +
            "2.8.0*98(00000.000*kWh)\n" +
            "2.8.0*97(00000.000*kWh)\n" +
            "2.8.0*96(00000.000*kWh)\n" +
            "2.8.0*95(00000.000*kWh)\n" +
            "2.8.0*94(00000.000*kWh)\n" +
            "2.8.0*93(00000.000*kWh)\n" +
            "2.8.0*92(00000.000*kWh)\n" +
            "2.8.0*91(00000.000*kWh)\n" +
            "2.8.1(00000.135*kWh)\n" +
            "2.8.1*05(00000.135*kWh)\n" +
            "2.8.1*04(00000.030*kWh)\n" +
            "2.8.1*03(00000.009*kWh)\n" +
            "2.8.1*02(00000.009*kWh)\n" +
            "2.8.1*01(00000.000*kWh)\n" +
            "2.8.1*00(00000.000*kWh)\n" +
            "2.8.1*99(00000.000*kWh)\n" +
            "2.8.1*98(00000.000*kWh)\n" +
            "2.8.1*97(00000.000*kWh)\n" +
            "2.8.1*96(00000.000*kWh)\n" +
            "2.8.1*95(00000.000*kWh)\n" +
            "2.8.1*94(00000.000*kWh)\n" +
            "2.8.1*93(00000.000*kWh)\n" +
            "2.8.1*92(00000.000*kWh)\n" +
            "2.8.1*91(00000.000*kWh)\n" +
            "2.8.2(00000.105*kWh)\n" +
            "2.8.2*05(00000.105*kWh)\n" +
            "2.8.2*04(00000.074*kWh)\n" +
            "2.8.2*03(00000.031*kWh)\n" +
            "2.8.2*02(00000.031*kWh)\n" +
            "2.8.2*01(00000.000*kWh)\n" +
            "2.8.2*00(00000.000*kWh)\n" +
            "2.8.2*99(00000.000*kWh)\n" +
            "2.8.2*98(00000.000*kWh)\n" +
            "2.8.2*97(00000.000*kWh)\n" +
            "2.8.2*96(00000.000*kWh)\n" +
            "2.8.2*95(00000.000*kWh)\n" +
            "2.8.2*94(00000.000*kWh)\n" +
            "2.8.2*93(00000.000*kWh)\n" +
            "2.8.2*92(00000.000*kWh)\n" +
            "2.8.2*91(00000.000*kWh)\n" +
            "3.8.0(00000.143*kvarh)\n" +
            "3.8.0*05(00000.143*kvarh)\n" +
            "3.8.0*04(00000.034*kvarh)\n" +
            "3.8.0*03(00000.010*kvarh)\n" +
            "3.8.0*02(00000.010*kvarh)\n" +
            "3.8.0*01(00000.000*kvarh)\n" +
            "3.8.0*00(00000.000*kvarh)\n" +
            "3.8.0*99(00000.000*kvarh)\n" +
            "3.8.0*98(00000.000*kvarh)\n" +
            "3.8.0*97(00000.000*kvarh)\n" +
            "3.8.0*96(00000.000*kvarh)\n" +
            "3.8.0*95(00000.000*kvarh)\n" +
            "3.8.0*94(00000.000*kvarh)\n" +
            "3.8.0*93(00000.000*kvarh)\n" +
            "3.8.0*92(00000.000*kvarh)\n" +
            "3.8.0*91(00000.000*kvarh)\n" +
            "3.8.1(00000.089*kvarh)\n" +
            "3.8.1*05(00000.089*kvarh)\n" +
            "3.8.1*04(00000.011*kvarh)\n" +
            "3.8.1*03(00000.001*kvarh)\n" +
            "3.8.1*02(00000.001*kvarh)\n" +
            "3.8.1*01(00000.000*kvarh)\n" +
            "3.8.1*00(00000.000*kvarh)\n" +
            "3.8.1*99(00000.000*kvarh)\n" +
            "3.8.1*98(00000.000*kvarh)\n" +
            "3.8.1*97(00000.000*kvarh)\n" +
            "3.8.1*96(00000.000*kvarh)\n" +
            "3.8.1*95(00000.000*kvarh)\n" +
            "3.8.1*94(00000.000*kvarh)\n" +
            "3.8.1*93(00000.000*kvarh)\n" +
            "3.8.1*92(00000.000*kvarh)\n" +
            "3.8.1*91(00000.000*kvarh)\n" +
            "3.8.2(00000.053*kvarh)\n" +
            "3.8.2*05(00000.053*kvarh)\n" +
            "3.8.2*04(00000.023*kvarh)\n" +
            "3.8.2*03(00000.008*kvarh)\n" +
            "3.8.2*02(00000.008*kvarh)\n" +
            "3.8.2*01(00000.000*kvarh)\n" +
            "3.8.2*00(00000.000*kvarh)\n" +
            "3.8.2*99(00000.000*kvarh)\n" +
            "3.8.2*98(00000.000*kvarh)\n" +
            "3.8.2*97(00000.000*kvarh)\n" +
            "3.8.2*96(00000.000*kvarh)\n" +
            "3.8.2*95(00000.000*kvarh)\n" +
            "3.8.2*94(00000.000*kvarh)\n" +
            "3.8.2*93(00000.000*kvarh)\n" +
            "3.8.2*92(00000.000*kvarh)\n" +
            "3.8.2*91(00000.000*kvarh)\n" +
            "4.8.0(00111.949*kvarh)\n" +
            "4.8.0*05(00106.159*kvarh)\n" +
            "4.8.0*04(00079.412*kvarh)\n" +
            "4.8.0*03(00051.664*kvarh)\n" +
            "4.8.0*02(00024.740*kvarh)\n" +
            "4.8.0*01(00000.000*kvarh)\n" +
            "4.8.0*00(00000.000*kvarh)\n" +
            "4.8.0*99(00000.000*kvarh)\n" +
            "4.8.0*98(00000.000*kvarh)\n" +
            "4.8.0*97(00000.000*kvarh)\n" +
            "4.8.0*96(00000.000*kvarh)\n" +
            "4.8.0*95(00000.000*kvarh)\n" +
            "4.8.0*94(00000.000*kvarh)\n" +
            "4.8.0*93(00000.000*kvarh)\n" +
            "4.8.0*92(00000.000*kvarh)\n" +
            "4.8.0*91(00000.000*kvarh)\n" +
            "4.8.1(00069.871*kvarh)\n" +
            "4.8.1*05(00066.331*kvarh)\n" +
            "4.8.1*04(00049.712*kvarh)\n" +
            "4.8.1*03(00032.333*kvarh)\n" +
            "4.8.1*02(00015.521*kvarh)\n" +
            "4.8.1*01(00000.000*kvarh)\n" +
            "4.8.1*00(00000.000*kvarh)\n" +
            "4.8.1*99(00000.000*kvarh)\n" +
            "4.8.1*98(00000.000*kvarh)\n" +
            "4.8.1*97(00000.000*kvarh)\n" +
            "4.8.1*96(00000.000*kvarh)\n" +
            "4.8.1*95(00000.000*kvarh)\n" +
            "4.8.1*94(00000.000*kvarh)\n" +
            "4.8.1*93(00000.000*kvarh)\n" +
            "4.8.1*92(00000.000*kvarh)\n" +
            "4.8.1*91(00000.000*kvarh)\n" +
            "4.8.2(00042.077*kvarh)\n" +
            "4.8.2*05(00039.827*kvarh)\n" +
            "4.8.2*04(00029.700*kvarh)\n" +
            "4.8.2*03(00019.331*kvarh)\n" +
            "4.8.2*02(00009.219*kvarh)\n" +
            "4.8.2*01(00000.000*kvarh)\n" +
            "4.8.2*00(00000.000*kvarh)\n" +
            "4.8.2*99(00000.000*kvarh)\n" +
            "4.8.2*98(00000.000*kvarh)\n" +
            "4.8.2*97(00000.000*kvarh)\n" +
            "4.8.2*96(00000.000*kvarh)\n" +
            "4.8.2*95(00000.000*kvarh)\n" +
            "4.8.2*94(00000.000*kvarh)\n" +
            "4.8.2*93(00000.000*kvarh)\n" +
            "4.8.2*92(00000.000*kvarh)\n" +
            "4.8.2*91(00000.000*kvarh)\n" +
            "!\n" +
            "\u0003\u0010\n\n"

    /**
     * The header is everything before the first STX, and the body starts right after it; with no
     * STX, both header and body get the whole text.
     */
    private const val STX = "\u0002"
    /**
     * The body stops at the first ETX, so anything after it is never read, including the trailing
     * bytes in testData.
     */
    private const val ETX = "\u0003"

    /**
     * Returns Success with one Data per body line longer than one character, kept in input order,
     * or Failure with the caught exception when the header is too short to slice or any other step
     * throws.
     */
    fun parseGoerlitzData(data: String): ResultOf<MeterData> {
        try {
            // If the marker is missing, substringAfter returns the whole input, and if it occurs
            // more than once, only the text after the first one is used.
            val vdata = data.substringAfter("[VDATA]")
            // For testData this yields "/EMH5\@01LZQJL0013E", since trim drops the line break
            // before STX.
            val header = vdata.substringBefore(STX).trim()
            // Trimming before the split removes the leading and trailing line breaks; inner blank
            // lines still come through as empty strings and are skipped in the loop.
            val lines = vdata.substringAfter(STX).substringBefore(ETX).trim().split("\n")

            // Takes the text between the first "/" and the first backslash and keeps its first
            // three characters: "EMH5" gives "EMH". A segment shorter than three characters makes
            // substring throw, which ends in Failure.
            val manufacturer = header.substringAfter("/").substringBefore("\\").substring(0, 3)
            // The characters after those three are parsed as an Int, so "EMH5" yields 5, and
            // non-numeric or empty text yields 0 instead of failing. The third field is the text
            // after the first backslash, or the whole header if there is none.
            val meterData = MeterData(
                manufacturer,
                header.substringAfter("/").substringBefore("\\").substring(3).toIntOrNull() ?: 0,
                header.substringAfter("\\"),
            )

            // Lines are appended in input order, so stored history lines stay right after their
            // current value, as they appear in the readout.
            for (line in lines) {
                // Skips empty lines and one-character lines such as the closing "!".
                if (line.length <= 1) continue
                // Keeps only the first parenthesised group without its unit:
                // "1.6.1(0.943*kW)(0220201070000)" gives "0.943". A line with no "(" keeps its
                // whole text up to the first ")" or "*".
                val value = line.substringAfter("(").substringBefore(")").substringBefore("*")
                // The code part keeps any "*NN" suffix, so "1.8.0*05(...)" gives "1.8.0*05" and
                // matching sees the suffix too.
                val temp = line.substringBefore("(")
                // Uses a substring test, not equality, and takes the first matching constant in
                // declaration order, so reordering Obis can change which constant a line gets; a
                // line with no match becomes UNKNOWN.
                val obis = Obis.values().firstOrNull {
                    // These two constants must match with exact case, while every other constant
                    // is compared ignoring case.
                    if (it == Obis.OLD_STORED_VALUE || it == Obis.RUECKSTELLUNG) temp.contains(it.value)
                    else temp.contains(it.value, true)
                } ?: Obis.UNKNOWN
                // The raw line is stored alongside the value, so a second parenthesised group
                // dropped from value can still be read from it.
                meterData.data.add(Data(obis, value, line))
            }

            return ResultOf.Success(meterData)
        } catch (e: Exception) {
            // Catching Exception turns index errors from the substring calls into a result rather
            // than a crash.
            return ResultOf.Failure("Fehler beim Parsen!", e)
        }
    }
}
