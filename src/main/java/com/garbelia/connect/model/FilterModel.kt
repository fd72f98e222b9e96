/*
 * Maps filter model codes to display strings and to per-model tables of water properties. Each
 * constant carries an integer code and a string resource id. fromInt turns a stored or received
 * code back into a constant, and waterProperties picks that constant's fixed table from the
 * companion object. waterPropertyNames derives just the names from that table. Codes without a
 * constant, and NOT_SET itself, lead to NOT_SET and an empty table, so callers see no properties
 * rather than an error.
 */
package com.garbelia.connect.model

import com.garbelia.connect.R

/**
 * intValue is the numeric code matched by fromInt, and textId is an Android string resource id for
 * the model's label.
 */
enum class FilterModel(val intValue: Int, val textId: Int) {
    AQUA_CLEER_RO(0,R.string.filter_model_aqua_cleer_ro),
    AQUA_CLEER_RO_TD(1,R.string.filter_model_aqua_cleer_ro_total_defense),
    AC30(2,R.string.filter_model_ac30),
    AQUASENTIAL_RO(3,R.string.filter_model_aquasential_ro),
    AQUASENTIAL_RO_TD(4,R.string.filter_model_aquasential_ro_total_defense),
    SMART_RO(5,R.string.filter_model_smart_ro),
    SMART_RO_TD(6,R.string.filter_model_smart_ro_total_defense),
    /**
     * NOT_SET uses 255 rather than the next number, so it stays outside the 0 to 6 range of the
     * other constants; it has no branch in waterProperties and falls to the empty array.
     */
    NOT_SET(255,R.string.water_prop_filter_model_type_not_set_text);

    /**
     * Built anew on each read and kept in table order: AC30 gives chromium, copper, lead, tds, and
     * NOT_SET gives an empty array.
     */
    val waterPropertyNames: Array<String>
        get() = waterProperties.map { it.name }.toTypedArray()

    /**
     * Returns the companion array itself, not a copy, so writing into the result changes the table
     * for every later read of that model.
     */
    val waterProperties: Array<Attributes>
    get() {
        return when (this) {
            AQUA_CLEER_RO -> waterPropertiesForAquaCleerRO
            AQUA_CLEER_RO_TD -> waterPropertiesForAquaCleerROTD
            AC30 -> waterPropertiesForAC30
            AQUASENTIAL_RO -> waterPropertiesForAquasentialRO
            AQUASENTIAL_RO_TD -> waterPropertiesForAquasentialROTD
            SMART_RO -> waterPropertiesForSmartRO
            SMART_RO_TD -> waterPropertiesForSmartROTD
            else -> arrayOf()
        }
    }

    /**
     * Separate from the Measurement type in com.garbelia.connect.util used by the hourly flow
     * code; this one only tags the unit of each table entry.
     */
    enum class Measurement {
        MICROGRAMS, MILLIGRAMS, GRAMS
    }

    /**
     * avgReduction is stored as a fraction, from 0.726 up to 0.9999 in the tables below; nothing
     * here checks that it stays within 0 to 1.
     */
    class Attributes(val name: String, val unit: Measurement, val avgReduction: Double)

    companion object {
        /**
         * The tables are private and fixed per model. Entry order is not always alphabetical: the
         * Aqua Cleer total defense table lists chlorine before chloramine and voc before tds. That
         * order carries straight through to waterPropertyNames.
         */
        private val waterPropertiesForAquaCleerRO: Array<Attributes> = arrayOf(
                Attributes("arsenic", Measurement.MICROGRAMS, 0.976),
                Attributes("chlorine", Measurement.MILLIGRAMS, 0.974),
                Attributes("chromium", Measurement.MICROGRAMS, 0.964),
                Attributes("copper", Measurement.MILLIGRAMS, 0.993),
                Attributes("fluoride", Measurement.MILLIGRAMS, 0.945),
                Attributes("lead", Measurement.MICROGRAMS, 0.990),
                Attributes("nitrates", Measurement.MILLIGRAMS, 0.796),
                Attributes("nitrites", Measurement.MILLIGRAMS, 0.726),
                Attributes("tds", Measurement.GRAMS, 0.960))
        private val waterPropertiesForAquaCleerROTD: Array<Attributes> = arrayOf(
                Attributes("arsenic", Measurement.MICROGRAMS, 0.976),
                Attributes("chlorine", Measurement.MILLIGRAMS, 0.979),
                Attributes("chloramine", Measurement.MILLIGRAMS, 0.979),
                Attributes("chromium", Measurement.MICROGRAMS, 0.964),
                Attributes("copper", Measurement.MILLIGRAMS, 0.993),
                Attributes("fluoride", Measurement.MILLIGRAMS, 0.945),
                Attributes("lead", Measurement.MICROGRAMS, 0.993),
                Attributes("nitrates", Measurement.MILLIGRAMS, 0.796),
                Attributes("nitrites", Measurement.MILLIGRAMS, 0.726),
                Attributes("voc", Measurement.MICROGRAMS, 0.996),
                Attributes("tds", Measurement.GRAMS, 0.960))
        private val waterPropertiesForAC30: Array<Attributes> = arrayOf(
                Attributes("chromium", Measurement.MICROGRAMS, 0.925),
                Attributes("copper", Measurement.MILLIGRAMS, 0.853),
                Attributes("lead", Measurement.MICROGRAMS, 0.984),
                Attributes("tds", Measurement.GRAMS, 0.873))
        private val waterPropertiesForAquasentialRO: Array<Attributes> = arrayOf(
                Attributes("arsenic", Measurement.MICROGRAMS, 0.990),
                Attributes("chlorine", Measurement.MILLIGRAMS, 0.946),
                Attributes("chromium", Measurement.MICROGRAMS, 0.960),
                Attributes("copper", Measurement.MILLIGRAMS, 0.991),
                Attributes("fluoride", Measurement.MILLIGRAMS, 0.976),
                Attributes("lead", Measurement.MICROGRAMS, 0.981),
                Attributes("nitrates", Measurement.MILLIGRAMS, 0.727),
                Attributes("nitrites", Measurement.MILLIGRAMS, 0.739),
                Attributes("tds", Measurement.GRAMS, 0.925))
        private val waterPropertiesForAquasentialROTD: Array<Attributes> = arrayOf(
                Attributes("arsenic", Measurement.MICROGRAMS, 0.990),
                Attributes("chloramine", Measurement.MILLIGRAMS, 0.980),
                Attributes("chlorine", Measurement.MILLIGRAMS, 0.990),
                Attributes("chromium", Measurement.MICROGRAMS, 0.960),
                Attributes("copper", Measurement.MILLIGRAMS, 0.991),
                Attributes("fluoride", Measurement.MILLIGRAMS, 0.976),
                Attributes("lead", Measurement.MICROGRAMS, 0.999),
                Attributes("nitrates", Measurement.MILLIGRAMS, 0.727),
                Attributes("nitrites", Measurement.MILLIGRAMS, 0.739),
                Attributes("tds", Measurement.GRAMS, 0.925),
                Attributes("voc", Measurement.MICROGRAMS, 0.997))
        private val waterPropertiesForSmartRO: Array<Attributes> = arrayOf(
                Attributes("arsenic", Measurement.MICROGRAMS, 0.988),
                Attributes("barium", Measurement.MILLIGRAMS, 0.990),
                Attributes("cadmium", Measurement.MILLIGRAMS, 0.947),
                Attributes("chlorine", Measurement.MILLIGRAMS, 0.946),
                Attributes("chromium", Measurement.MICROGRAMS, 0.913),
                Attributes("copper", Measurement.MILLIGRAMS, 0.992),
                Attributes("cyst", Measurement.MILLIGRAMS, 0.9999),
                Attributes("fluoride", Measurement.MILLIGRAMS, 0.968),
                Attributes("radium", Measurement.MILLIGRAMS, 0.990),
                Attributes("selenium", Measurement.MILLIGRAMS, 0.985),
                Attributes("tds", Measurement.GRAMS, 0.904),
                Attributes("turbidity", Measurement.MILLIGRAMS, 0.993))
        /**
         * Repeats every Smart RO name, with chlorine at 0.990 instead of 0.946, and adds
         * chloramine, lead, mercury, mtbe, pfoa_pfos and voc.
         */
        private val waterPropertiesForSmartROTD: Array<Attributes> = arrayOf(
                Attributes("arsenic", Measurement.MICROGRAMS, 0.988),
                Attributes("barium", Measurement.MILLIGRAMS, 0.990),
                Attributes("cadmium", Measurement.MILLIGRAMS, 0.947),
                Attributes("chloramine", Measurement.MILLIGRAMS, 0.980),
                Attributes("chlorine", Measurement.MILLIGRAMS, 0.990),
                Attributes("chromium", Measurement.MICROGRAMS, 0.913),
                Attributes("copper", Measurement.MILLIGRAMS, 0.992),
                Attributes("cyst", Measurement.MILLIGRAMS, 0.9999),
                Attributes("fluoride", Measurement.MILLIGRAMS, 0.968),
                Attributes("lead", Measurement.MICROGRAMS, 0.999),
                Attributes("mercury", Measurement.MILLIGRAMS, 0.814),
                Attributes("mtbe", Measurement.MILLIGRAMS, 0.865),
                Attributes("pfoa_pfos", Measurement.MICROGRAMS, 0.958),
                Attributes("radium", Measurement.MILLIGRAMS, 0.990),
                Attributes("selenium", Measurement.MILLIGRAMS, 0.985),
                Attributes("tds", Measurement.GRAMS, 0.904),
                Attributes("turbidity", Measurement.MILLIGRAMS, 0.993),
                Attributes("voc", Measurement.MICROGRAMS, 0.997))

        /**
         * Matches against each constant's own intValue rather than its ordinal, and any unmatched
         * code, including 255, returns NOT_SET through else. For example, 4 gives
         * AQUASENTIAL_RO_TD, while 7 or -1 gives NOT_SET. A new constant needs a branch here and
         * in waterProperties, or it is read back as NOT_SET and shows no properties.
         */
        fun fromInt(intValue: Int): FilterModel {
            return when (intValue) {
                AQUA_CLEER_RO.intValue -> AQUA_CLEER_RO
                AQUA_CLEER_RO_TD.intValue -> AQUA_CLEER_RO_TD
                AC30.intValue -> AC30
                AQUASENTIAL_RO.intValue -> AQUASENTIAL_RO
                AQUASENTIAL_RO_TD.intValue -> AQUASENTIAL_RO_TD
                SMART_RO.intValue -> SMART_RO
                SMART_RO_TD.intValue -> SMART_RO_TD
                else -> NOT_SET
            }
        }
    }
}
