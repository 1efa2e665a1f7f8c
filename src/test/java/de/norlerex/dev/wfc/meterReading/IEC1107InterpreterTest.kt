/*
 * Feeds IEC1107Interpreter.parseGoerlitzData a readout string and checks the manufacturer, the
 * baud digit and the register values. It also checks that a too-short identification line fails.
 */
package de.norlerex.dev.wfc.meterReading

import de.norlerex.dev.wfc.other.ResultOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IEC1107InterpreterTest {

    @Test
    fun readoutGivesManufacturerAndRegisterValues() {
        val readout = "/ABC5\\@2LZQJ\r\n\u0002" +
                "1.8.0(01234.567*kWh)\n" +
                "1.8.1(00034.500*kWh)\n" +
                "1.6.1(0.943*kW)(0220201070000)\n" +
                "!\n\u0003\u0010"
        // If parsing failed, the cast to Success fails the test with a ClassCastException.
        val data = (IEC1107Interpreter.parseGoerlitzData(readout) as ResultOf.Success).value
        assertEquals("ABC", data.manufacturer)
        assertEquals(5, data.baud)
        assertEquals(listOf(Obis.OBIS_1 to "01234.567", Obis.OBIS_2 to "00034.500"),
            data.data.take(2).map { it.obisCode to it.value })
        // Values keep their leading zeros and lose the unit after *. With two bracket groups, the
        // first one is the value.
        assertEquals("0.943", data.data[2].value)
        assertEquals(3, data.data.size)
    }

    @Test
    fun tooShortIdentificationIsAFailure() {
        assertTrue(IEC1107Interpreter.parseGoerlitzData("/AB\u00021.8.0(1)\u0003") is ResultOf.Failure)
    }
}
