/*
 * Defines the catalogue of meter register codes this package knows: each enum constant pairs a
 * dotted code string with a German label and, for measured quantities, a unit from ValueType. Most
 * codes follow one pattern: a measured-quantity group, a processing group and a tariff or period
 * group, so "1.8.2" and "2.8.2" differ only in direction. The catalogue is fixed at compile time
 * and holds no mutable state. The one method, getValueRecoded, maps a constant's code through an
 * optional per-branch table from BranchObisRecoding, so the same register can be emitted under
 * another code where a branch needs it.
 */
package de.norlerex.dev.wfc.meterReading

import de.norlerex.dev.wfc.model.BranchObisRecoding

/**
 * Each constant carries three read-only fields: value is the code string used as the lookup key,
 * description is a human-readable German label, and valueType is the unit or null. Kotlin's
 * built-in valueOf and entries resolve by constant name such as "OBIS_1", not by value. So
 * valueOf("1.8.0") throws IllegalArgumentException, and finding a constant from a code read off a
 * meter needs a search over value. Constants that pass no valueType fall back to the default null,
 * so any caller reading the unit must handle null.
 */
enum class Obis(
    val value: String,
    val description: String,
    val valueType: ValueType? = null
) {
    /**
     * The energy registers for direction 1 (A+) use processing group 8 with a last group 0 for the
     * total and 1 to 4 for tariffs T1 to T4. For example, "1.8.0" is the overall total and "1.8.3"
     * is the T3 share. All five carry KILLOWATT_HOUR, so their readings are energy counters rather
     * than power.
     */
    OBIS_1(
        value = "1.8.0",
        description = "Positive Wirkenergie (A+) gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_2(
        value = "1.8.1",
        description = "Positive Wirkenergie (A+) im Tarif T1 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_3(
        value = "1.8.2",
        description = "Positive Wirkenergie (A+) im Tarif T2 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_4(
        value = "1.8.3",
        description = "Positive Wirkenergie (A+) im Tarif T3 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_5(
        value = "1.8.4",
        description = "Positive Wirkenergie (A+) im Tarif T4 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * The export-direction energy registers start with 2 and repeat the 0-to-4 tariff layout of
     * the 1.8.x block. They share the same unit, so a consumer can tell import from export only by
     * the first group of value, not by valueType.
     */
    OBIS_6(
        value = "2.8.0",
        description = "Negative Wirkenergie (A+) gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_7(
        value = "2.8.1",
        description = "Negative Wirkenergie (A+) im Tarif T1 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_8(
        value = "2.8.2",
        description = "Negative Wirkenergie (A+) im Tarif T2 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_9(
        value = "2.8.3",
        description = "Negative Wirkenergie (A+) im Tarif T3 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_10(
        value = "2.8.4",
        description = "Negative Wirkenergie (A+) im Tarif T4 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * The first group is 15 here, and the labels mark these registers as absolute active energy
     * (|A|). The ".8.E" pattern and the kWh unit are the same as in the 1.8.x and 2.8.x blocks.
     */
    OBIS_11(
        value = "15.8.0",
        description = "Absolute Wirkenergie (A+) gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_12(
        value = "15.8.1",
        description = "Absolute Wirkenergie (A+) im Tarif T1 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_13(
        value = "15.8.2",
        description = "Absolute Wirkenergie (A+) im Tarif T2 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_14(
        value = "15.8.3",
        description = "Absolute Wirkenergie (A+) im Tarif T3 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_15(
        value = "15.8.4",
        description = "Absolute Wirkenergie (A+) im Tarif T4 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * Group 16 holds the net sum A+ minus A- without reverse blocking. Its readings can move in
     * either direction depending on flow, unlike the one-directional 1.8.x and 2.8.x counters. The
     * tariff suffixes 0 to 4 keep the same meaning.
     */
    OBIS_16(
        value = "16.8.0",
        description = "Summe Wirkenergie ohne Rückwärtsblockade (A+ - A-) gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_17(
        value = "16.8.1",
        description = "Summe Wirkenergie ohne Rückwärtssperre (A+ - A-) im Tarif T1 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_18(
        value = "16.8.2",
        description = "Summe Wirkenergie ohne Rückwärtssperre (A+ - A-) im Tarif T2 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_19(
        value = "16.8.3",
        description = "Summe Wirkenergie ohne Rückwärtssperre (A+ - A-) im Tarif T3 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_20(
        value = "16.8.4",
        description = "Summe Wirkenergie ohne Rückwärtssperre (A+ - A-) im Tarif T4 [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * The reactive-energy registers switch the unit to KVARH. First group 3 is positive reactive
     * energy (Q+), and the suffixes 0 to 4 again mean total and tariffs T1 to T4. Code that sums
     * energy must not mix these with the kWh groups above, even though the code pattern is the
     * same.
     */
    OBIS_22(
        value = "3.8.0",
        description = "Positive Blindenergie (Q+) gesamt [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_23(
        value = "3.8.1",
        description = "Positive Blindenergie (Q+) im Tarif T1 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_24(
        value = "3.8.2",
        description = "Positive Blindenergie (Q+) im Tarif T2 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_25(
        value = "3.8.3",
        description = "Positive Blindenergie (Q+) im Tarif T3 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_26(
        value = "3.8.4",
        description = "Positive Blindenergie (Q+) im Tarif T4 [kvarh]",
        valueType = ValueType.KVARH
    ),
    /**
     * This block is the negative reactive counterpart (Q-) of the 3.8.x block, with the same KVARH
     * unit and tariff suffixes.
     */
    OBIS_27(
        value = "4.8.0",
        description = "Negative Blindenergie (Q-) gesamt [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_28(
        value = "4.8.1",
        description = "Negative Blindenergie (Q-) im Tarif T1 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_29(
        value = "4.8.2",
        description = "Negative Blindenergie (Q-) im Tarif T2 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_30(
        value = "4.8.3",
        description = "Negative Blindenergie (Q-) im Tarif T3 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_31(
        value = "4.8.4",
        description = "Negative Blindenergie (Q-) im Tarif T4 [kvarh]",
        valueType = ValueType.KVARH
    ),
    /**
     * First groups 5, 6, 7 and 8 split reactive energy by quadrant, with Q1 to Q4 in that order.
     * The labels pair 5 and 8 with inductive or capacitive import and export as written. Each
     * quadrant has a total (E = 0) and four tariff registers, all in KVARH.
     */
    OBIS_32(
        value = "5.8.0",
        description = "Importierte induktive Blindenergie im 1. Quadranten (Q1) gesamt [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_33(
        value = "5.8.1",
        description = "Bezogene induktive Blindenergie im 1. Quadranten (Q1) im Tarif T1 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_34(
        value = "5.8.2",
        description = "Bezogene induktive Blindenergie im 1. Quadranten (Q1) im Tarif T2 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_35(
        value = "5.8.3",
        description = "Bezogene induktive Blindenergie im 1. Quadranten (Q1) im Tarif T3 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_36(
        value = "5.8.4",
        description = "Bezogene induktive Blindenergie im 1. Quadranten (Q1) im Tarif T4 [kvarh]",
        valueType = ValueType.KVARH
    ),
    /**
     * Quadrant Q2 registers, shaped like the 5.8.x block.
     */
    OBIS_37(
        value = "6.8.0",
        description = "Importierte kapazitive Blindenergie im 2. Quadranten (Q2) gesamt [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_38(
        value = "6.8.1",
        description = "Importierte kapazitive Blindenergie im 2. Quad. (Q2) im Tarif T1 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_39(
        value = "6.8.2",
        description = "Importierte kapazitive Blindenergie im 2. Quad. (Q2) im Tarif T2 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_40(
        value = "6.8.3",
        description = "Importierte kapazitive Blindenergie im 2. Quad. (Q2) im Tarif T3 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_41(
        value = "6.8.4",
        description = "Importierte kapazitive Blindenergie im 2. Quad. (Q2) im Tarif T4 [kvarh]",
        valueType = ValueType.KVARH
    ),
    /**
     * Quadrant Q3 registers, shaped like the 5.8.x block.
     */
    OBIS_42(
        value = "7.8.0",
        description = "Exportierte induktive Blindenergie im 3. Quadranten (Q3) gesamt [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_43(
        value = "7.8.1",
        description = "Exportierte induktive Blindenergie im 3. Quadranten (Q3) im Tarif T1 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_44(
        value = "7.8.2",
        description = "Exportierte induktive Blindenergie im 3. Quadranten (Q3) im Tarif T2 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_45(
        value = "7.8.3",
        description = "Exportierte induktive Blindenergie im 3. Quadranten (Q3) im Tarif T3 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_46(
        value = "7.8.4",
        description = "Exportierte induktive Blindenergie im 3. Quadranten (Q3) im Tarif T4 [kvarh]",
        valueType = ValueType.KVARH
    ),
    /**
     * Quadrant Q4 registers, shaped like the 5.8.x block.
     */
    OBIS_47(
        value = "8.8.0",
        description = "Exportierte kapazitive Blindenergie im 4. Quadranten (Q4) gesamt [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_48(
        value = "8.8.1",
        description = "Exportierte kapazitive Blindenergie im 4. Quad. (Q4) im Tarif T1 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_49(
        value = "8.8.2",
        description = "Exportierte kapazitive Blindenergie im 4. Quad. (Q4) im Tarif T2 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_50(
        value = "8.8.3",
        description = "Exportierte kapazitive Blindenergie im 4. Quad. (Q4) im Tarif T3 [kvarh]",
        valueType = ValueType.KVARH
    ),
    OBIS_51(
        value = "8.8.4",
        description = "Exportierte kapazitive Blindenergie im 4. Quad. (Q4) im Tarif T4 [kvarh]",
        valueType = ValueType.KVARH
    ),
    /**
     * Group 9 is apparent energy (S+), and it is the only energy block carrying KVAH. It keeps the
     * total-plus-four-tariffs layout, from "9.8.0" to "9.8.4".
     */
    OBIS_53(
        value = "9.8.0",
        description = "Scheinenergie (S+) gesamt [kVAh]",
        valueType = ValueType.KVAH
    ),
    OBIS_54(
        value = "9.8.1",
        description = "Scheinenergie (S+) im Tarif T1 [kVAh]",
        valueType = ValueType.KVAH
    ),
    OBIS_55(
        value = "9.8.2",
        description = "Scheinenergie (S+) im Tarif T2 [kVAh]",
        valueType = ValueType.KVAH
    ),
    OBIS_56(
        value = "9.8.3",
        description = "Scheinenergie (S+) im Tarif T3 [kVAh]",
        valueType = ValueType.KVAH
    ),
    OBIS_57(
        value = "9.8.4",
        description = "Scheinenergie (S+) im Tarif T4 [kVAh]",
        valueType = ValueType.KVAH
    ),
    /**
     * Per-phase registers shift the first group by 20 for each phase from a base quantity. Base 1
     * (A+) gives 21 for L1, 41 for L2 and 61 for L3. The same rule gives 22/42/62 from base 2 and
     * 35/55/75 from base 15. Only totals (E = 0) are defined per phase, with no tariff split.
     */
    OBIS_59(
        value = "21.8.0",
        description = "Positive Wirkenergie (A+) in Phase L1 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_60(
        value = "41.8.0",
        description = "Positive Wirkenergie (A+) in Phase L2 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_61(
        value = "61.8.0",
        description = "Positive Wirkenergie (A+) in Phase L3 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * Export-direction active energy per phase follows the rule 2 + 20 × phase: 22, 42, 62.
     */
    OBIS_62(
        value = "22.8.0",
        description = "Negative Wirkenergie (A-) in Phase L1 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_63(
        value = "42.8.0",
        description = "Negative Wirkenergie (A-) in Phase L2 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_64(
        value = "62.8.0",
        description = "Negative Wirkenergie (A-) in Phase L3 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * Absolute active energy per phase follows the rule 15 + 20 × phase: 35, 55, 75.
     */
    OBIS_65(
        value = "35.8.0",
        description = "Absolute Wirkenergie (|A|) in Phase L1 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_66(
        value = "55.8.0",
        description = "Absolute Wirkenergie (|A|) in Phase L2 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    OBIS_67(
        value = "75.8.0",
        description = "Absolute Wirkenergie (|A|) in Phase L3 gesamt [kWh]",
        valueType = ValueType.KILLOWATT_HOUR
    ),
    /**
     * Processing group 6 marks maximum demand, so the unit changes to KILLOWATT, a power value
     * rather than an energy counter. Within the same first group, "1.6.2" and "1.8.2" therefore
     * carry different units even though only the middle group differs. The 0-to-4 tariff suffixes
     * still apply.
     */
    OBIS_69(
        value = "1.6.0",
        description = "Positiver aktiver Maximalbedarf (A+) gesamt [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_70(
        value = "1.6.1",
        description = "Positiver aktiver Maximalbedarf (A+) im Tarif T1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_71(
        value = "1.6.2",
        description = "Positiver aktiver Maximalbedarf (A+) im Tarif T2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_72(
        value = "1.6.3",
        description = "Positiver aktiver Maximalbedarf (A+) im Tarif T3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_73(
        value = "1.6.4",
        description = "Positiver aktiver Maximalbedarf (A+) im Tarif T4 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Maximum demand in the export direction, with the same five-register layout as the 1.6.x
     * block.
     */
    OBIS_74(
        value = "2.6.0",
        description = "Negativer aktiver Maximalbedarf (A-) gesamt [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_75(
        value = "2.6.1",
        description = "Negativer aktiver Maximalbedarf (A-) im Tarif T1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_76(
        value = "2.6.2",
        description = "Negativer aktiver Maximalbedarf (A-) im Tarif T2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_77(
        value = "2.6.3",
        description = "Negativer aktiver Maximalbedarf (A-) im Tarif T3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_78(
        value = "2.6.4",
        description = "Negativer aktiver Maximalbedarf (A-) im Tarif T4 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Maximum demand for absolute active power (|A|), again a total plus tariffs T1 to T4 in kW.
     */
    OBIS_79(
        value = "15.6.0",
        description = "Absoluter aktiver Maximalbedarf (|A|) gesamt [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_80(
        value = "15.6.1",
        description = "Absoluter aktiver Maximalbedarf (|A|) im Tarif T1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_81(
        value = "15.6.2",
        description = "Absoluter aktiver Maximalbedarf (|A|) im Tarif T2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_82(
        value = "15.6.3",
        description = "Absoluter aktiver Maximalbedarf (|A|) im Tarif T3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_83(
        value = "15.6.4",
        description = "Absoluter aktiver Maximalbedarf (|A|) im Tarif T4 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Reactive and apparent maximum demand appear only as totals (E = 0), with no tariff
     * registers, in KVAR. Quadrants 5 to 8 follow after the Q+ and Q- entries.
     */
    OBIS_84(
        value = "3.6.0",
        description = "Positiver reaktiver Maximalbedarf (Q+) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_85(
        value = "4.6.0",
        description = "Negativer reaktiver Maximalbedarf (Q-) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_86(
        value = "5.6.0",
        description = "Blindmaximalbedarf in Q1 (Q1) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_87(
        value = "6.6.0",
        description = "Blindmaximaler Bedarf in Q2 (Q2) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_88(
        value = "7.6.0",
        description = "Blindmaximalbedarf in Q3 (Q3) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_89(
        value = "8.6.0",
        description = "Blindmaximalbedarf in Q4 (Q4) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    /**
     * Apparent maximum demand uses KVA. It pairs with the KVAH energy register "9.8.0" in the same
     * way that kW pairs with kWh.
     */
    OBIS_90(
        value = "9.6.0",
        description = "Scheinbarer Maximalbedarf (S+) gesamt [kVA]",
        valueType = ValueType.KVA
    ),
    /**
     * Processing group 2 is cumulative maximum demand. It mirrors the group-6 layout register for
     * register: tariffs for groups 1, 2 and 15, and totals only for groups 3 to 9.
     */
    OBIS_92(
        value = "1.2.0",
        description = "Positiver aktiver kumulierter Maximalbedarf (A+) gesamt [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_93(
        value = "1.2.1",
        description = "Positiver aktiver kumulierter Maximalbedarf (A+) im Tarif T1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_94(
        value = "1.2.2",
        description = "Positiver aktiver kumulierter Maximalbedarf (A+) im Tarif T2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_95(
        value = "1.2.3",
        description = "Positiver aktiver kumulierter Maximalbedarf (A+) im Tarif T3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_96(
        value = "1.2.4",
        description = "Positiver aktiver kumulierter Maximalbedarf (A+) im Tarif T4 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Cumulative maximum demand in the export direction, with a total and four tariffs in kW.
     */
    OBIS_97(
        value = "2.2.0",
        description = "Negativer aktiver kumulierter Maximalbedarf (A-) gesamt [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_98(
        value = "2.2.1",
        description = "Negativer aktiver kumulierter Maximalbedarf (A-) im Tarif T1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_99(
        value = "2.2.2",
        description = "Negativer aktiver kumulierter Maximalbedarf (A-) im Tarif T2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_100(
        value = "2.2.3",
        description = "Negativer aktiver kumulierter Maximalbedarf (A-) im Tarif T3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_101(
        value = "2.2.4",
        description = "Negativer aktiver kumulierter Maximalbedarf (A-) im Tarif T4 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Cumulative maximum demand for absolute active power, following the same five-register
     * layout.
     */
    OBIS_102(
        value = "15.2.0",
        description = "Absoluter aktiver kumulierter Maximalbedarf (|A|) gesamt [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_103(
        value = "15.2.1",
        description = "Absoluter aktiver kumulierter Maximalbedarf (|A|) im Tarif T1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_104(
        value = "15.2.2",
        description = "Absoluter aktiver kumulierter Maximalbedarf (|A|) im Tarif T2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_105(
        value = "15.2.3",
        description = "Absoluter aktiver kumulierter Maximalbedarf (|A|) im Tarif T3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_106(
        value = "15.2.4",
        description = "Absoluter aktiver kumulierter Maximalbedarf (|A|) im Tarif T4 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Reactive cumulative maximum demand is offered as totals only, running through Q+, Q- and the
     * four quadrants in KVAR.
     */
    OBIS_107(
        value = "3.2.0",
        description = "Positiver reaktiver kumulierter Maximalbedarf (Q+) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_108(
        value = "4.2.0",
        description = "Negativ reaktiver kumulierter Maximalbedarf (Q-) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_109(
        value = "5.2.0",
        description = "Reaktiver kumulativer Maximalbedarf in Q1 (Q1) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_110(
        value = "6.2.0",
        description = "Reaktiver kumulativer Maximalbedarf in Q2 (Q2) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_111(
        value = "7.2.0",
        description = "Reaktiver kumulativer Maximalbedarf in Q3 (Q3) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_112(
        value = "8.2.0",
        description = "Reaktiver kumulativer Maximalbedarf in Q4 (Q4) gesamt [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_113(
        value = "9.2.0",
        description = "Scheinbarer kumulierter Maximalbedarf (S+) gesamt [kVA]",
        valueType = ValueType.KVA
    ),
    /**
     * Processing group 4 is demand in the current demand period, so these readings change during
     * the period. Only totals exist, one per quantity, using the same units as the maximum-demand
     * blocks.
     */
    OBIS_115(
        value = "1.4.0",
        description = "Positiver Wirkbedarf in einer aktuellen Bedarfsperiode (A+) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_116(
        value = "2.4.0",
        description = "Negativer Wirkbedarf in einer aktuellen Bedarfsperiode (A-) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_117(
        value = "15.4.0",
        description = "Absoluter Wirkbedarf in einer aktuellen Bedarfsperiode (|A|) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Reactive current-period demand, covering Q+, Q- and quadrants Q1 to Q4 in KVAR.
     */
    OBIS_118(
        value = "3.4.0",
        description = "Positiver Blindbedarf in einer aktuellen Bedarfsperiode (Q+) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_119(
        value = "4.4.0",
        description = "Negativer Blindbedarf in einer aktuellen Bedarfsperiode (Q-) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_120(
        value = "5.4.0",
        description = "Blindleistung in einer aktuellen Bedarfsperiode in Q1 (Q1) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_121(
        value = "6.4.0",
        description = "Blindleistung in einer aktuellen Bedarfsperiode in Q2 (Q2) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_122(
        value = "7.4.0",
        description = "Blindleistung in einer aktuellen Bedarfsperiode in Q3 (Q3) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_123(
        value = "8.4.0",
        description = "Blindleistung in einer aktuellen Bedarfsperiode in Q4 (Q4) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_124(
        value = "9.4.0",
        description = "Scheinbarer Bedarf in einer aktuellen Bedarfsperiode (S+) [kVA]",
        valueType = ValueType.KVA
    ),
    /**
     * Processing group 5 is demand in the last completed demand period. It has the same quantity
     * list and units as group 4, and the two blocks differ only in the middle group.
     */
    OBIS_126(
        value = "1.5.0",
        description = "Positiver Wirkbedarf in der letzten abgeschlossenen Bedarfsperiode (A+) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_127(
        value = "2.5.0",
        description = "Negativer Wirkbedarf in der letzten abgeschlossenen Bedarfsperiode (A-) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_128(
        value = "15.5.0",
        description = "Absoluter Wirkbedarf in der letzten abgeschlossenen Bedarfsperiode (|A|) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Reactive last-period demand, covering Q+, Q- and quadrants Q1 to Q4 in KVAR.
     */
    OBIS_129(
        value = "3.5.0",
        description = "Positiver Blindbedarf in der letzten abgeschlossenen Bedarfsperiode (Q+) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_130(
        value = "4.5.0",
        description = "Negativer Blindbedarf in der letzten abgeschlossenen Bedarfsperiode (Q-) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_131(
        value = "5.5.0",
        description = "Blindleistung in der letzten abgeschlossenen Bedarfsperiode in Q1 (Q1) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_132(
        value = "6.5.0",
        description = "Blindleistung in der letzten abgeschlossenen Bedarfsperiode in Q2 (Q2) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_133(
        value = "7.5.0",
        description = "Blindleistung in der letzten abgeschlossenen Bedarfsperiode in Q3 (Q3) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_134(
        value = "8.5.0",
        description = "Blindleistung in der letzten abgeschlossenen Bedarfsperiode in Q4 (Q4) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_135(
        value = "9.5.0",
        description = "Scheinbarer Bedarf in der letzten abgeschlossenen Bedarfsperiode (S+) [kVA]",
        valueType = ValueType.KVA
    ),
    /**
     * Processing group 7 is instantaneous value. Phase registers reuse the +20-per-phase rule:
     * "1.7.0" is the total and "21.7.0", "41.7.0", "61.7.0" are L1 to L3. All instantaneous
     * active-power entries carry KILLOWATT.
     */
    OBIS_137(
        value = "1.7.0",
        description = "Positive Momentanwirkleistung (A+) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_138(
        value = "21.7.0",
        description = "Positive momentane Wirkleistung (A+) in Phase L1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_139(
        value = "41.7.0",
        description = "Positive momentane Wirkleistung (A+) in Phase L2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_140(
        value = "61.7.0",
        description = "Positive momentane Wirkleistung (A+) in Phase L3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Instantaneous active power in the export direction, as a total and per phase (22, 42, 62).
     */
    OBIS_141(
        value = "2.7.0",
        description = "Negative Wirkleistung Momentan (A-) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_142(
        value = "22.7.0",
        description = "Negative momentane Wirkleistung (A-) in Phase L1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_143(
        value = "42.7.0",
        description = "Negative Wirkleistung (A-) in Phase L2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_144(
        value = "62.7.0",
        description = "Negative Wirkleistung (A-) in Phase L3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Instantaneous absolute active power follows the rule 15 + 20 × phase: 35, 55, 75.
     */
    OBIS_145(
        value = "15.7.0",
        description = "Absolute Wirkleistung (|A|) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_146(
        value = "35.7.0",
        description = "Absolute Wirkleistung (|A|) in Phase L1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_147(
        value = "55.7.0",
        description = "Absolute Wirkleistung (|A|) in Phase L2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_148(
        value = "75.7.0",
        description = "Absolute Wirkleistung (|A|) in Phase L3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Instantaneous net power (A+ minus A-) may be negative when export exceeds import. Its phases
     * follow the rule 16 + 20 × phase, giving 36, 56, 76.
     */
    OBIS_149(
        value = "16.7.0",
        description = "Summe momentane Wirkleistung (A+ - A-) [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_150(
        value = "36.7.0",
        description = "Summe momentane Wirkleistung (A+ - A-) in Phase L1 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_151(
        value = "56.7.0",
        description = "Summe momentane Wirkleistung (A+ - A-) in Phase L2 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    OBIS_152(
        value = "76.7.0",
        description = "Summe momentane Wirkleistung (A+ - A-) in Phase L3 [kW]",
        valueType = ValueType.KILLOWATT
    ),
    /**
     * Instantaneous reactive power uses KVAR. Its phase groups are 23, 43, 63 from base 3.
     */
    OBIS_153(
        value = "3.7.0",
        description = "Positive momentane Blindleistung (Q+) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_154(
        value = "23.7.0",
        description = "Positive momentane Blindleistung (Q+) in Phase L1 [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_155(
        value = "43.7.0",
        description = "Positive momentane Blindleistung (Q+) in Phase L2 [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_156(
        value = "63.7.0",
        description = "Positive momentane Blindleistung (Q+) in Phase L3 [kvar]",
        valueType = ValueType.KVAR
    ),
    /**
     * Negative instantaneous reactive power uses phase groups 24, 44, 64 from base 4.
     */
    OBIS_157(
        value = "4.7.0",
        description = "Negative momentane Blindleistung (Q-) [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_158(
        value = "24.7.0",
        description = "Negative momentane Blindleistung (Q-) in Phase L1 [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_159(
        value = "44.7.0",
        description = "Negative momentane Blindleistung (Q-) in Phase L2 [kvar]",
        valueType = ValueType.KVAR
    ),
    OBIS_160(
        value = "64.7.0",
        description = "Negative momentane Blindleistung (Q-) in Phase L3 [kvar]",
        valueType = ValueType.KVAR
    ),
    /**
     * Instantaneous apparent power uses KVA. Its phase groups are 29, 49, 69 from base 9.
     */
    OBIS_161(
        value = "9.7.0",
        description = "Momentanscheinleistung (S+) [kVA]",
        valueType = ValueType.KVA
    ),
    OBIS_162(
        value = "29.7.0",
        description = "Scheinbare Momentanleistung (S+) in Phase L1 [kVA]",
        valueType = ValueType.KVA
    ),
    OBIS_163(
        value = "49.7.0",
        description = "Scheinbare Momentanleistung (S+) in Phase L2 [kVA]",
        valueType = ValueType.KVA
    ),
    OBIS_164(
        value = "69.7.0",
        description = "Scheinbare Momentanleistung (S+) in Phase L3 [kVA]",
        valueType = ValueType.KVA
    ),
    /**
     * From here on, the current, voltage and power-factor entries pass no valueType, so it is null
     * even where the label names a unit such as [A]. Current uses base 11, with phases 31, 51, 71
     * and a fifth register, 91, for the neutral conductor.
     */
    OBIS_166(
        value = "11.7.0",
        description = "Momentanstrom (I) [A]"
    ),
    OBIS_167(
        value = "31.7.0",
        description = "Momentaner Strom (I) in Phase L1 [A]"
    ),
    OBIS_168(
        value = "51.7.0",
        description = "Momentaner Strom (I) in Phase L2 [A]"
    ),
    OBIS_169(
        value = "71.7.0",
        description = "Momentaner Strom (I) in Phase L3 [A]"
    ),
    OBIS_170(
        value = "91.7.0",
        description = "Momentanstrom (I) im Neutralleiter [A]"
    ),
    /**
     * Maximum current reuses the current groups with processing group 6 instead of 7, covering the
     * total, L1 to L3 and neutral.
     */
    OBIS_171(
        value = "11.6.0",
        description = "Maximalstrom (I max) [A]"
    ),
    OBIS_172(
        value = "31.6.0",
        description = "Maximalstrom (I max) in Phase L1 [A]"
    ),
    OBIS_173(
        value = "51.6.0",
        description = "Maximalstrom (I max) in Phase L2 [A]"
    ),
    OBIS_174(
        value = "71.6.0",
        description = "Maximalstrom (I max) in Phase L3 [A]"
    ),
    OBIS_175(
        value = "91.6.0",
        description = "Maximalstrom (I max) im Neutralleiter [A]"
    ),
    /**
     * Voltage uses base 12 with phases 32, 52, 72. It has a total and three phase registers, and
     * its valueType is null.
     */
    OBIS_176(
        value = "12.7.0",
        description = "Momentanspannung (U) [V]"
    ),
    OBIS_177(
        value = "32.7.0",
        description = "Momentanspannung (U) in Phase L1 [V]"
    ),
    OBIS_178(
        value = "52.7.0",
        description = "Momentanspannung (U) in Phase L2 [V]"
    ),
    OBIS_179(
        value = "72.7.0",
        description = "Momentanspannung (U) in Phase L3 [V]"
    ),
    /**
     * Power factor uses base 13 with phases 33, 53, 73. It has no unit, so valueType stays null.
     */
    OBIS_180(
        value = "13.7.0",
        description = "Momentaner Leistungsfaktor"
    ),
    OBIS_181(
        value = "33.7.0",
        description = "Momentaner Leistungsfaktor in Phase L1"
    ),
    OBIS_182(
        value = "53.7.0",
        description = "Momentaner Leistungsfaktor in Phase L2"
    ),
    OBIS_183(
        value = "73.7.0",
        description = "Momentaner Leistungsfaktor in Phase L3"
    ),
    /**
     * Frequency is the only constant in the enum with ValueType.HZ, and it has a single register
     * with no phase split.
     */
    OBIS_184(
        value = "14.7.0",
        description = "Frequenz [Hz]",
        valueType = ValueType.HZ
    ),
    /**
     * Codes starting with "C." do not follow the quantity.processing.tariff pattern. Declaration
     * order differs from numeric code order: "C.53.11" comes after "C.53.4". The enum's ordinal
     * follows declaration, so ordinal-based sorting will not sort by code.
     */
    OBIS_186(
        value = "C.53.1",
        description = "Energieregister Sabotage 1"
    ),
    OBIS_187(
        value = "C.53.2",
        description = "Energieregister Sabotage 2"
    ),
    OBIS_188(
        value = "C.53.3",
        description = "Sabotage 3 Energieregister"
    ),
    OBIS_189(
        value = "C.53.4",
        description = "Tamper 4 Energieregister"
    ),
    OBIS_190(
        value = "C.53.11",
        description = "Sabotage 5 Energieregister"
    ),
    /**
     * The second tamper block covers time-counter registers. Its subcodes run 5, 6, 7, 9, 10 in
     * declaration order.
     */
    OBIS_191(
        value = "C.53.5",
        description = "Sabotage 1 Zeitzählerregister"
    ),
    OBIS_192(
        value = "C.53.6",
        description = "Sabotage 2 Zeitzählerregister"
    ),
    OBIS_193(
        value = "C.53.7",
        description = "Sabotage 3 Zeitzählerregister"
    ),
    OBIS_194(
        value = "C.53.9",
        description = "Sabotage 4 Zeitzählerregister"
    ),
    OBIS_195(
        value = "C.53.10",
        description = "Sabotage 5 Zeitzählerregister"
    ),
    /**
     * Event registers come in counter and timestamp pairs. Here "C.2.0" counts parameter changes
     * and "C.2.1" holds the time of the latest change.
     */
    OBIS_197(
        value = "C.2.0",
        description = "Änderung der Ereignisparameter - Zähler"
    ),
    OBIS_198(
        value = "C.2.1",
        description = "Ereignisparameter ändern sich – Zeitstempel"
    ),
    /**
     * Within C.51, an odd subcode is an event counter and the next even subcode is its timestamp.
     * For example, C.51.1 and C.51.2 form the terminal-cover-opened pair.
     */
    OBIS_199(
        value = "C.51.1",
        description = "Abdeckung des Ereignisterminals geöffnet - Zähler"
    ),
    OBIS_200(
        value = "C.51.2",
        description = "Abdeckung des Ereignisterminals geöffnet – Zeitstempel"
    ),
    OBIS_201(
        value = "C.51.3",
        description = "Ereignis Hauptabdeckung geöffnet - Zähler"
    ),
    OBIS_202(
        value = "C.51.4",
        description = "Hauptabdeckung des Ereignisses geöffnet – Zeitstempel"
    ),
    OBIS_203(
        value = "C.51.5",
        description = "Start der Ereignis-Magnetfelderkennung - Zähler"
    ),
    OBIS_204(
        value = "C.51.6",
        description = "Start der Ereignis-Magnetfelderkennung – Zeitstempel"
    ),
    OBIS_205(
        value = "C.51.7",
        description = "Ereignis Rückstrom - Zähler"
    ),
    OBIS_206(
        value = "C.51.8",
        description = "Ereignis Rückwärtsleistungsfluss – Zeitstempel"
    ),
    /**
     * The power-down pair uses "C.7.0" and "C.7.10". It does not follow the odd/even pairing of
     * the C.51 entries, so the partner code of a counter cannot be computed by adding 1.
     */
    OBIS_207(
        value = "C.7.0",
        description = "Ereignis Power Down - Zähler"
    ),
    OBIS_208(
        value = "C.7.10",
        description = "Ereignisabschaltung – Zeitstempel"
    ),
    /**
     * Power-up pair: counter C.51.13, timestamp C.51.14.
     */
    OBIS_209(
        value = "C.51.13",
        description = "Event Einschalten - Zähler"
    ),
    OBIS_210(
        value = "C.51.14",
        description = "Einschalten des Ereignisses – Zeitstempel"
    ),
    /**
     * Real-time-clock-set pair: counter C.51.15, timestamp C.51.16.
     */
    OBIS_211(
        value = "C.51.15",
        description = "Ereignis RTC (Real Time Clock) gesetzt - Zähler"
    ),
    OBIS_212(
        value = "C.51.16",
        description = "Ereignis RTC (Real Time Clock) gesetzt - Zeitstempel"
    ),
    /**
     * Terminal-cover-closed pair: counter C.51.21, timestamp C.51.22. These are the closing
     * counterparts of C.51.1 and C.51.2.
     */
    OBIS_213(
        value = "C.51.21",
        description = "Abdeckung des Ereignisterminals geschlossen - Zähler"
    ),
    OBIS_214(
        value = "C.51.22",
        description = "Abdeckung des Ereignisterminals geschlossen – Zeitstempel"
    ),
    OBIS_215(
        value = "C.51.23",
        description = "Ereignis Hauptabdeckung geschlossen - Zähler"
    ),
    OBIS_216(
        value = "C.51.24",
        description = "Hauptabdeckung des Ereignisses geschlossen – Zeitstempel"
    ),
    /**
     * Logbook-cleared pair: counter C.51.25, timestamp C.51.26.
     */
    OBIS_217(
        value = "C.51.25",
        description = "Ereignislogbuch 1 gelöscht - Zähler"
    ),
    OBIS_218(
        value = "C.51.26",
        description = "Ereignislogbuch 1 gelöscht - Zeitstempel"
    ),
    /**
     * The fraud start and stop events take four consecutive subcodes: 27/28 for start and 29/30
     * for stop.
     */
    OBIS_219(
        value = "C.51.27",
        description = "Beginn des Ereignisbetrugs - Zähler"
    ),
    OBIS_220(
        value = "C.51.28",
        description = "Beginn des Ereignisbetrugs – Zeitstempel"
    ),
    OBIS_221(
        value = "C.51.29",
        description = "Ereignisbetrugsstopp - Zähler"
    ),
    OBIS_222(
        value = "C.51.30",
        description = "Stopp des Ereignisbetrugs – Zeitstempel"
    ),
    /**
     * The clock registers hold text in the formats given by their labels: time, date, or a
     * combined date and time. They carry no valueType, so callers must parse the raw string
     * themselves.
     */
    OBIS_224(
        value = "0.9.1",
        description = "Aktuelle Uhrzeit (hh:mm:ss)"
    ),
    OBIS_225(
        value = "0.9.2",
        description = "Datum (JJ.MM.TT oder TT.MM.JJ)"
    ),
    OBIS_226(
        value = "0.9.4",
        description = "Datum und Uhrzeit (JJMMTThhmmss)"
    ),
    /**
     * Demand period and load-profile duration are minute counts per their labels. Their valueType
     * is still null.
     */
    OBIS_227(
        value = "0.8.0",
        description = "Bedarfszeitraum [min]"
    ),
    OBIS_228(
        value = "0.8.4",
        description = "Belastungsprofildauer [min] (Option)"
    ),
    /**
     * The device address is split across two registers, "0.0.0" and "0.0.1", one per line of the
     * meter number.
     */
    OBIS_229(
        value = "0.0.0",
        description = "Geräteadresse 1 (Zählernummer Zeile 1)"
    ),
    OBIS_230(
        value = "0.0.1",
        description = "Geräteadresse 2 (Zählernummer Zeile 2)"
    ),
    /**
     * The label states the reset count is kept modulo 100. For example, a meter reset 105 times
     * reports 5 here.
     */
    OBIS_231(
        value = "0.1.0",
        description = "MD-Rückstellzähler - Die Anzahl der erfolgten Rückstellungen modulo 100 als Ganzzahl festgehalten."
    ),
    OBIS_232(
        value = "0.1.2",
        description = "MD-Reset-Zeitstempel"
    ),
    /**
     * Firmware and tariff program identifiers, read as raw strings without a unit.
     */
    OBIS_233(
        value = "0.2.0",
        description = "Firmware Version"
    ),
    OBIS_234(
        value = "0.2.2",
        description = "Tarifprogramm-ID"
    ),
    /**
     * Serial number, parameter file code and checksum, firmware build year and firmware checksum
     * share the C.1 prefix. The subcodes 0, 2, 4, 5, 6 are taken in declaration order.
     */
    OBIS_235(
        value = "C.1.0",
        description = "Seriennummer des Messgeräts"
    ),
    OBIS_236(
        value = "C.1.2",
        description = "Code der Parameterdatei"
    ),
    OBIS_237(
        value = "C.1.4",
        description = "Prüfsumme der Parameter"
    ),
    OBIS_238(
        value = "C.1.5",
        description = "Baujahr der Firmware"
    ),
    OBIS_239(
        value = "C.1.6",
        description = "Firmware-Prüfsumme"
    ),
    /**
     * Outage time counter and battery remaining capacity form the C.6 pair, both without a unit.
     */
    OBIS_240(
        value = "C.6.0",
        description = "Abschaltzeitzähler"
    ),
    OBIS_241(
        value = "C.6.1",
        description = "Restkapazität des Akkus"
    ),
    /**
     * "F.F.0" and the later "F.F" have the same label but different value strings. getValueRecoded
     * and any lookup by value treat them as separate keys.
     */
    OBIS_242(
        value = "F.F.0",
        description = "Zählerstatus für schwerwiegende Fehler"
    ),
    OBIS_243(
        value = "C.87.0",
        description = "Aktiver Tarif"
    ),
    /**
     * "0.2.1" is declared here, apart from "0.2.0" and "0.2.2". Any code that relies on
     * declaration order must not assume codes are grouped.
     */
    OBIS_244(
        value = "0.2.1",
        description = "Parameter Schema-ID"
    ),
    OBIS_245(
        value = "C.60.9",
        description = "Betrugsfahne"
    ),
    OBIS_246(
        value = "0.3.0",
        description = "Konstante des Wirkenergiezählers"
    ),
    /**
     * Current and voltage transformer ratios have no unit, so valueType is null.
     */
    OBIS_247(
        value = "0.4.2",
        description = "Stromwandlerverhältnis"
    ),
    OBIS_248(
        value = "0.4.3",
        description = "Spannungswandlerverhältnis"
    ),
    /**
     * UNKNOWN's value is a word rather than a dotted code. getValueRecoded still looks it up in
     * the table like any other value.
     */
    UNKNOWN(
        value = "Unbekannt",
        description = ""
    ),
    /**
     * The value is the single character "*". Per its description, a reading code may end in "*NN"
     * for a stored past value. For example, a meter with twelve monthly slots installed three
     * months ago has nine slots still marked "*00".
     */
    OLD_STORED_VALUE(
        value = "*",
        description = """Die Zusätze der anderen Zeilen sind so nur in Zählern zu finden, die vergangene Werte zu bestimmten Rückstellzeitpunkten abspeichern.
*00 bedeutet dabei, dass der Speicherplatz noch nicht verwendet wurde (z.B. weil der Zähler zwölf Monatswerte speichern kann, aber erst seit drei Monaten eingebaut ist, folglich neun noch nicht belegte Werte hat).
*02 bedeutet "Stand zum automatisch ausgelösten Rückstellzeitpunkt 02" (z.B. immer zum Monatswechsel)"""
    ),
    /**
     * The value "&" marks a manually triggered reset snapshot, as in "&01" per the description. It
     * pairs with the automatic "*" marker above.
     */
    RUECKSTELLUNG(
        value = "&",
        description = "&01 bedeutet \"Stand zum manuell ausgelösten Rückstellzeitpunkt 01\" (z.B. vom Monteur beim Einbau)"
    ),
    /**
     * The semicolon after this last constant is required in Kotlin, because the enum goes on to
     * declare a member function.
     */
    OBIS_249(
        value = "F.F",
        description = "Zählerstatus für schwerwiegende Fehler"
    );

    /**
     * Returns the code to emit for this register. When a branch supplies a recoding table, the
     * table's entry keyed by this constant's value wins. If the table is absent, lacks the key, or
     * maps it to null, the unrecoded value is returned. For example, with a table mapping "1.8.0"
     * to some other code, OBIS_1 yields that code, while OBIS_2 with no "1.8.1" entry yields
     * "1.8.1".
     */
    fun getValueRecoded(branchObisRecoding: BranchObisRecoding?) =
        if(branchObisRecoding != null){
            // Both the table and the looked-up entry may be null; the safe call plus elvis falls
            // back to value in either case instead of returning null.
            branchObisRecoding.obisTable?.get(value) ?: value
        } else {
            // With no branch recoding object at all, the code is passed through unchanged.
            value
        }
}
