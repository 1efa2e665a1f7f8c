package de.norlerex.dev.wfc.interfaces.other;

/**
 * Turas plugin interface.
 */
public interface IIRAblesung {

    /*
     * ################
     *  CONSTRUCTOR
     * ################
     */

    String PLUGIN_BUNDLE_NAME = "IR_DATA";

    /**
     * The external plugin must use the same action, keys and codes as this interface, so changing
     * any value breaks the exchange with it. Type values 0 to 7 are sent under the TYPE key. The
     * METER and SRF keys apply to types 5 and 6, and the menu, password and date keys to types 0
     * to 4. Error codes run from 20 to 25, with 21 as the general error.
     */
    String PLUGIN_INTENT_CONSTRUCTOR = "de.artisit.turasplugin.METERREADING";

    /**
     * Plugin type. Declares use case for plugin.
     */
    String PLUGIN_INTENT_TYPE = "TYPE";

    /*
     *  PLUGIN TYPES
     */

    /**
     * Tarifdaten
     */
    int PLUGIN_TYPE_TARIFDATEN = 0;
    /**
     * Zeitlupe
     */
    int PLUGIN_TYPE_LASTPROFIL = 1;
    /**
     * Zeitsynchronisierung
     */
    int PLUGIN_TYPE_SET_TIME = 2;
    /**
     * Rückstellung
     */
    int PLUGIN_TYPE_RUECKSTELLUNG = 3;
    /**
     * Stromversorgung
     */
    int PLUGIN_TYPE_SML = 4;
    /**
     * Funksuche
     */
    int PLUGIN_TYPE_FUNK = 5;
    /**
     * Funksuche BRABENOR
     */
    int PLUGIN_TYPE_FUNK_BRABENOR = 6;
    /**
     * Funksuche Multifunktion
     */
    int PLUGIN_TYPE_FUNK_MULTI = 7;

    /*
     *  PLUGIN TYPE 5, 6
     */

    /**
     * srf-key
     */
    String DATA_SRFKEY_STRING = "SRF_KEY";
    /**
     * Serial-number
     */
    String DATA_SERIAL_NR_INT = "SERIAL_NR";
    /**
     * Vorgangsnummer
     */
    String DATA_VORGANG_STRING = "VORGANG";
    /**
     * Zahlerpasswort
     */
    String DATA_FUNK_METER_PASSWORD = "METER_PW";
    /**
     * Funkzahlernummer
     */
    String DATA_FUNK_METER_NR = "METER_NR";

    /*
     *  PLUGIN TYPE 0, 1, 2, 3, 4
     */

    /**
     * PLUGIN MENU DATA
     */

    /* Intent string fields */

    /**
     * Menu title.
     */
    String PLUGIN_DATA_MNT = "MNT";
    /**
     * Module url.
     */
    String PLUGIN_DATA_MNT_URL = "MNT_URL";
    /**
     * Password Field visible.
     */
    String PLUGIN_DATA_PW_FIELD_BOOLEAN = "PW_FIELD";

    /**
     * Password
     */
    String PLUGIN_DATA_PASSWORD = "PWD";
    /**
     * Current date
     */
    String PLUGIN_DATA_DATE = "DATE";
    /**
     * Doorclosure interval start date
     */
    String PLUGIN_DATA_DATE_START = "D_START";
    /**
     * Doorclosure interval end date.
     */
    String PLUGIN_DATA_DATE_END = "D_END";

    /**
     * This string needs to have special content.
     * Call JSONArrayParse.getMultiMeterJson() to build a json object.
     * Write content into the string and get it back with the method JSONArrayParse.getFunkMultiMeters().
     */
    String PLUGIN_DATA_MULTI_FUNK_JSON = "DATA_JSON";

    /* Code return fields */

    /**
     * Plugin error.
     */
    int PLUGIN_ERROR = 21;

    /**
     * Plugin error: Password input was cancelled
     */
    int PLUGIN_ERROR_PASSWORD = 20;
    /**
     * Plugin error: Cancelled
     */
    int PLUGIN_ERROR_CANCELLED = 22;
    /**
     * Plugin error: Timeout
     */
    int PLUGIN_ERROR_TIMEOUT = 23;

    /**
     * Plugin error: Bluetooth connection failed.
     */
    int PLUGIN_ERROR_BLUETOOTH = 24;

    /**
     * Plugin error: No meter found.
     */
    int PLUGIN_ERROR_METER_NOT_FOUND = 25;

    /**
     * Plugin return meter id, finds meter id in plugin return.
     */
    String PLUGIN_RETURN_METER_ID = "METER_ID";

    /**
     * Plugin return error, finds error messages depending on error code.
     */
    String PLUGIN_RETURN_ERROR = "ERROR";

    /**
     * Plugin return error code, finds error code in plugin return.
     */
    String PLUGIN_RETURN_ERROR_CODE = "ERROR_CODE";

    /**
     * Plugin return log, finds log in plugin return.
     */
    String PLUGIN_RETURN_LOG = "LOG";
    /**
     * Plugin return, gets the string written by a letmess.class or sets it.
     * For Type 0.
     * Set Data in sql-database table METER_HANDLER.
     */
    String PLUGIN_RETURN_REGISTER = "REGISTER_DATA";
    /**
     * Plugin return, gets the string written by a letmess.class or sets it.
     * For Types 1, 2, 5, 6, 7.
     * Set Data in sql-database table METER_RAW.
     */
    String PLUGIN_RETURN_RAW = "RAW_DATA";

}
