/*
 * Holds the app's shared constants: activity request codes, JSON field names, REST paths, HTTP
 * header names and lines, date formats, timing values and input-check regex patterns. It has two
 * static helpers that build the server address from the "settings" shared preferences under key
 * "url", falling back to a ServerUrl constant. Two header lines are built from
 * BuildConfig.VERSION_NAME, and a third from the JSON content type. The class has no state beyond
 * these static finals, so call order never matters.
 */
package de.norlerex.dev.wfc;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlerex.BuildConfig;
import de.norlerex.dev.wfc.enums.ServerUrl;

import java.util.regex.Pattern;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and is
 * used purely through its static names.
 */
public abstract class WFC {

    public static final String PACKAGE = "package";

    /**
     * Request codes for activity results; all eight values here, plus REQUEST_BARCODE_SCAN further
     * down, differ from one another, so a result callback can tell the requests apart by code
     * alone.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_PICK_IMAGE = 4;
    public static final int REQUEST_CALENDAR = 9;
    public static final int REQUEST_PICK_FILE = 8;
    public static final int REQUEST_CALENDAR_SET = 10;
    public static final int REQUEST_SCOPED_STORAGE = 1996;
    public static final int REQUEST_CALENDAR_SYNC = 11;
    public static final int REQUEST_CALENDAR_REMINDER = 12;

    /**
     * Written in hex but plain ints: 0x002 is 2 and 0x003 is 3, so they differ from each other as
     * tab keys.
     */
    public static final int ORDERS_TAB_GROUPING_KEY = 0x002;
    public static final int ORDERS_TAB_DONE_KEY = 0x003;

    public static final int PIN_LIMIT = 3;

    /**
     * Standard HTTP status values, meant for comparison against a response's status code.
     */
    public static final int STATUS_CODE_200_OK = 200;
    public static final int STATUS_CODE_404_MISSING_DATA = 404;

    /**
     * Field names for a document upload body: category, file name and the document itself.
     */
    public static final String BODY_CATEGORY = "category";
    public static final String BODY_FILE_NAME = "filename";
    public static final String BODY_DOCUMENT = "document";

    /**
     * JSON field names for requests and responses. Several constants share one string: DATA_VALUE
     * and VALUE are both "value", BRANCH_ID and BRANCH are both "branch", PASSWORD and
     * DEVICE_PASSWORD are both "password", and CAT_ID and CATALOG_ID are both "catId". Changing
     * one of a pair does not change the other, so both must be kept in step if the server key
     * changes.
     */
    public static final String JSON_KEY_API_VERSION = "apiVersion";
    public static final String JSON_KEY_LOGIN_TYPE = "logintype";
    public static final String JSON_KEY_LOGIN = "login";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_INSTALL_DATE = "installDate";
    public static final String JSON_KEY_ADDITIONAL_LOCATION = "additionalLocation";
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_CODES = "codes";
    public static final String JSON_KEY_OPTION = "option";
    public static final String JSON_KEY_SELECTED = "selected";
    public static final String JSON_KEY_OPTIONS = "options";
    public static final String JSON_KEY_DATA_TYPE = "dataType";
    public static final String JSON_KEY_DATA_VALUE = "value";
    public static final String JSON_KEY_TYPE = "type";
    public static final String JSON_KEY_ROLE = "role";
    public static final String JSON_KEY_TIME_START_UP = "timeStartup";
    public static final String JSON_KEY_USERNAME_RESPONSE = "userName";
    public static final String JSON_KEY_STATUS = "status";
    public static final String JSON_KEY_MESSAGE = "message";
    public static final String JSON_KEY_USERNAME_REQUEST = "username";
    public static final String JSON_KEY_BRANCH_ID = "branch";
    public static final String JSON_KEY_PASSWORD = "password";
    public static final String JSON_KEY_POSITION = "position";
    public static final String JSON_KEY_ORDER_TYPES = "orderTypes";
    public static final String JSON_KEY_MEASURED_PRESSURE = "measuredPressure";
    public static final String JSON_KEY_HAZARDOUS_AREA = "hazardousArea";
    public static final String JSON_KEY_FIELDS = "fields";
    public static final String JSON_KEY_NO = "no";
    public static final String JSON_KEY_VALUE = "value";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_REASON = "reason";
    public static final String JSON_KEY_PRIMARY_PROCESS_ID = "positiveCaseProcessId";
    public static final String JSON_KEY_SECONDARY_PROCESS_ID = "negativeCaseProcessId";
    public static final String JSON_KEY_STREET = "street";
    public static final String JSON_KEY_EXTERN_KEY = "externKey";
    public static final String JSON_KEY_COUNTRY = "country";
    public static final String JSON_KEY_ZIP_CODE = "zipCode";
    public static final String JSON_KEY_DATALOGGER_VALUE = "dataLoggerValue";
    public static final String JSON_KEY_READING_SEQUENCE = "readingSequence";
    public static final String JSON_KEY_START_DATE = "startTime";
    public static final String JSON_KEY_END_DATE = "endTime";
    public static final String JSON_KEY_PLANNING_DATE = "planningDate";
    public static final String JSON_KEY_COORDINATES = "coordinates";
    public static final String JSON_KEY_LATITUDE = "latitude";
    public static final String JSON_KEY_LONGITUDE = "longitude";
    public static final String JSON_KEY_GRID_LEVEL = "gridLevel";
    public static final String JSON_KEY_LOCATION = "location";
    public static final String JSON_KEY_MAP_TYPE = "mapType";
    public static final String JSON_KEY_MAP_TRAFFIC = "mapTraffic";
    public static final String JSON_KEY_MAP_POI = "mapPoi";
    public static final String JSON_KEY_MAP_BUILDINGS = "mapBuildings";
    public static final String JSON_KEY_MAP_STYLE = "mapStyle";
    public static final String JSON_KEY_MAP_DIVIDER_POSITION = "dividerPosition";
    public static final String JSON_KEY_MAP_STYLE_NIGHT = "mapStyleNight";
    public static final String JSON_KEY_MAP_NIGHT_MODE_ON = "nightModeOn";
    public static final String JSON_KEY_MAP_NIGHT_MODE_AUTO = "nightModeAuto";
    public static final String JSON_KEY_MAP_NIGHT_MODE_ENABLED = "nightModeEnabled";
    public static final String JSON_KEY_MODEM_PHONE = "modemPhone";
    public static final String JSON_KEY_ADDRESSES = "addresses";
    public static final String JSON_KEY_COMMAND_GROUP = "commandGroup";
    public static final String JSON_KEY_ALLOWED_CHANGES = "allowedChanges";
    public static final String JSON_KEY_DEVICES = "devices";
    public static final String JSON_KEY_ALLOWED_OPTIONS = "allowedOptions";
    public static final String JSON_KEY_SERIAL_NO = "serialNo";
    public static final String JSON_KEY_CLUSTER_NO = "clusterNo";
    public static final String JSON_KEY_VOLTAGE = "voltage";
    public static final String JSON_KEY_IMPULSE_TRANSMITTER = "impulseTransmitter";
    public static final String JSON_KEY_AMPERAGE = "amperage";
    public static final String JSON_KEY_QUANTITY_TRANSFORMER_VN = "quantityTransformerVn";
    public static final String JSON_KEY_QUANTITY_TRANSFORMER_VB = "quantityTransformerVb";
    public static final String JSON_KEY_HAS_PLUG_TERMINAL = "hasPlugTerminal";
    public static final String JSON_KEY_FUNCTION_TEST_SUCCESSFUL = "functionTestSuccessful";
    public static final String JSON_KEY_SUPERIOR_METER_NO = "superiorMeterNo";
    public static final String JSON_KEY_INSTALLED_POWER = "installedPower";
    public static final String JSON_KEY_REAL_POWER = "realPower";
    public static final String JSON_KEY_NOMINAL_POWER = "nominalPower";
    public static final String JSON_KEY_WORKING_TIME = "workingTime";
    public static final String JSON_KEY_VOLTAGEFACTOR = "voltageFactor";
    public static final String JSON_KEY_CURRENTFACTOR = "currentFactor";
    public static final String JSON_KEY_CP_VALUE = "cpValue";
    public static final String JSON_KEY_MONTAGE_LAST_MNT = "montageLastMnt";
    public static final String JSON_KEY_EXTENDED_TYPE = "extendedType";
    public static final String JSON_KEY_SUB_TYPE = "subType";
    public static final String JSON_KEY_METERING_TYPE = "meteringType";
    public static final String JSON_KEY_TARIF_ASSIGNMENT = "tarifAssignment";
    public static final String JSON_KEY_METERING_LEVEL = "meteringLevel";
    public static final String JSON_KEY_REVISION_NO = "revisionNo";
    public static final String JSON_KEY_SIGNAL_STRENGTH = "signalStrength";
    public static final String JSON_KEY_MODEM_TIME = "modemTime";
    public static final String JSON_KEY_MODEM_IP = "modemIp";
    public static final String JSON_KEY_LABEL = "label";
    public static final String JSON_KEY_PRECISION = "precision";
    public static final String JSON_KEY_CUSTOMER_NO = "customerNo";
    public static final String JSON_KEY_FIRST_NAME = "firstName";
    public static final String JSON_KEY_LAST_NAME = "lastName";
    public static final String JSON_KEY_MAX_VALUE = "maxValue";
    public static final String JSON_KEY_MIN_VALUE = "minValue";
    public static final String JSON_KEY_LOAD_PROFILE = "loadProfile";
    public static final String JSON_KEY_PROFILE_TYPE = "profileType";
    public static final String JSON_KEY_BACKEND_VERSION = "backendVersion";
    public static final String JSON_KEY_LATEST_APP_VERSION = "latestAppVersion";
    public static final String JSON_KEY_MIN_APP_VERSION = "minAppVersion";
    public static final String JSON_KEY_CHECKLISTS = "checklists";
    /**
     * Same string as JSON_KEY_ELEMENTS, so either name reads the same field.
     */
    public static final String JSON_KEY_CHECKLIST_ELEMENTS = "elements";
    public static final String JSON_KEY_DURATION = "duration";
    public static final String JSON_KEY_ELEMENTS = "elements";
    public static final String JSON_KEY_REQUIREMENT_TYPE = "requirementType";
    public static final String JSON_KEY_REQUIRES_PHOTO = "requiresPhoto";
    public static final String JSON_KEY_REQUIRES_INPUT = "requiresInput";
    public static final String JSON_KEY_REQUIRED = "required";
    public static final String JSON_KEY_CAT_ID = "catId";
    public static final String JSON_KEY_CATALOG_FILTER = "filters";
    public static final String JSON_KEY_BRANCH = "branch";
    public static final String JSON_KEY_BRACH_LEVEL_TYPE = "branchLevelType";
    public static final String JSON_KEY_CONTACT_PERSON = "contactPerson";
    public static final String JSON_KEY_CONTACT_MAKING = "contactMaking";
    public static final String JSON_KEY_COMPANY = "company";
    public static final String JSON_KEY_SERVICE = "service";
    public static final String JSON_KEY_READING_GROUP = "readingGroup";
    public static final String JSON_KEY_BATCH_NO = "batchNo";
    public static final String JSON_KEY_METER_FACTOR = "meterFactor";
    public static final String JSON_KEY_ENCODER = "encoder";
    public static final String JSON_KEY_COPYRIGHT = "copyright";
    public static final String JSON_KEY_READING_DISTRICT = "readingDistrict";
    public static final String JSON_KEY_SERVICE_PROVIDER = "serviceProvider";
    public static final String JSON_KEY_INSTALL_FAULTS = "installFaults";
    public static final String JSON_KEY_REMARK_FROM_TECHNICIAN = "remarkFromTechnician";
    public static final String JSON_KEY_REMARK_TO_TECHNICIAN = "remarkToTechnician";
    public static final String JSON_KEY_NOTE_LOAD_PROFILE = "noteLoadProfile";
    public static final String JSON_KEY_OWNER_NO = "ownerNo";
    public static final String JSON_KEY_KEY_NO = "keyNo";
    public static final String JSON_KEY_INSTALL_TYPE = "installType";
    public static final String JSON_KEY_INSTALL_REASON = "installReason";
    public static final String JSON_KEY_INSTALL_SYSTEM_INFORMATION = "installSystemInformation";
    public static final String JSON_KEY_MEASURE_CONCEPT = "measureConcept";
    public static final String JSON_KEY_METER_POINT = "meterPoint";
    public static final String JSON_KEY_SYSTEM_TYPE = "systemType";
    public static final String JSON_KEY_CONTACTING_TYPE = "contactingType";
    public static final String JSON_KEY_START_INSTALL_DATE = "startInstallDate";
    public static final String JSON_KEY_END_INSTALL_DATE = "endInstallDate";
    public static final String JSON_KEY_LAST_INSTALL_STATE = "lastInstallState";
    public static final String JSON_KEY_END_CERTIFICATE = "endCertificate";
    public static final String JSON_KEY_PHONE_NO = "phoneNo";
    public static final String JSON_KEY_REMARK = "remark";
    public static final String JSON_KEY_DEVICE_DATE = "date";
    public static final String JSON_KEY_DEVICE_PASSWORD = "password";
    public static final String JSON_KEY_OWN_DEVICE = "ownDevice";
    public static final String JSON_KEY_OTHER_DEVICE = "otherDevce";
    public static final String JSON_KEY_SCALE = "scale";
    public static final String JSON_KEY_CATEGORY = "category";
    public static final String JSON_KEY_DOCUMENTS = "documents";
    public static final String JSON_KEY_CATALOGS = "catalogs";
    public static final String JSON_KEY_CATALOG_ID = "catId";
    public static final String JSON_KEY_UPLOAD_NOTIFICATION = "upload_notification";
    public static final String JSON_KEY_DOWNLOAD_NOTIFICATION = "download_notification";
    public static final String JSON_KEY_SEARCH_FLAG_STREET_NO = "searchFlagStreetNo";
    public static final String JSON_KEY_SEARCH_FLAG_CITY = "searchFlagCity";
    public static final String JSON_KEY_SEARCH_FLAG_ZIP_CODE = "searchFlagZipCode";
    public static final String JSON_KEY_SEARCH_FLAG_BRANCH = "searchFlagBranch";
    public static final String JSON_KEY_SEARCH_FLAG_DEVICE_NO = "searchFlagDeviceNo";
    public static final String JSON_KEY_SEARCH_FLAG_ORDER_NO = "searchFlagOrderNo";
    public static final String JSON_KEY_SEARCH_FLAG_ORDER_TYPE = "searchFlagOrderType";
    public static final String JSON_KEY_SEARCH_FLAG_ADDESS_TYPE = "searchFlagAddressType";
    public static final String JSON_KEY_SEARCH_FLAG_STREET = "searchFlagStreet";
    public static final String JSON_KEY_SEARCH_FLAG_LAST_NAME = "searchFlagLastName";
    public static final String JSON_KEY_SEARCH_FLAG_FIRST_NAME = "searchFlagFirstName";
    /**
     * The double underscore is only in the constant's name; the JSON key itself is
     * "maxIdenticalNotifiableDevices".
     */
    public static final String JSON_KEY_MAX_IDENTICAL__NOTIFIABLE_DEVICES = "maxIdenticalNotifiableDevices";

    public static final String DB_NAME = "norlerex";
    /**
     * URLS
     */
    public static final String URL_MEDIA_UPLOAD = "orders/{id}/document";
    /**
     * Relative paths, meant to be resolved against the base from getServerUrl. The "{id}"
     * placeholder is named by PATH_ORDER_ID, so a substitution for "id" fills it. URL_ORDERS
     * followed by URL_ORDERS_ID gives "orders/{id}".
     */
    public static final String URL_ORDERS = "orders";
    public static final String URL_ORDERS_ID = "/{id}";
    public static final String URL_LOGIN = "login";
    public static final String URL_CATALOGS = "catalogs";
    public static final String PATH_ORDER_ID = "id";
    /**
     * Header
     */
    public static final String HEADER_VALUE_CONTENT_TYPE_JSON = "application/json";
    /**
     * Header names and complete header lines. Constants named HEADER_KEY_ hold only a name, except
     * HEADER_KEY_USER_AGENT, which holds the name, a colon and the value together.
     */
    public static final String HEADER_KEY_AUTH = "Authorization";
    public static final String HEADER_VALUE_AUTH_USERNAME = "wfcrestservice";
    public static final String HEADER_VALUE_AUTH_PASSWORD = "YOUR_AUTH_PASSWORD";
    public static final String HEADER_KEY_USER_AGENT = "User-Agent: Norlerex Mobile Application";
    public static final String HEADER_KEY_APP_VERSION = "WFC-APP-VERSION";
    public static final String HEADER_APP_VERSION = HEADER_KEY_APP_VERSION + ": " + BuildConfig.VERSION_NAME;
    public static final String HEADER_KEY_APP_OSTYPE = "WFC-APP-OSTYPE";
    /**
     * Same "Name: value" form as HEADER_APP_VERSION, with the fixed value "android".
     */
    public static final String HEADER_APP_OSTYPE = HEADER_KEY_APP_OSTYPE + ": android";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    /**
     * Joins the header name with HEADER_VALUE_CONTENT_TYPE_JSON to give "Content-Type:
     * application/json".
     */
    public static final String HEADER_CONTENT_TYPE = HEADER_KEY_CONTENT_TYPE + ": " + HEADER_VALUE_CONTENT_TYPE_JSON;
    /**
     * Header names for per-user credentials and the device identifier. Only the names are fixed
     * here; their values are supplied at run time.
     */
    public static final String HEADER_KEY_ACCESS_KEY = "WFC-APP-USER-ACCESSKEY";
    public static final String HEADER_KEY_SECRET_KEY = "WFC-APP-USER-SECRETKEY";
    public static final String HEADER_KEY_IMEI = "WFC-APP-DEVICE-IMEI";
    /**
     * Values
     */
    public static final String LOGIN_TYPE_WHC = "whc";
    public static final String LOGIN_TYPE_WFC = "wfc";
    public static final String NEW_LINE = "\n";
    /**
     * When splitting on this value with String.split, quote it first (for example with
     * Pattern.quote). As a regex, "|" is an empty alternation that matches between every
     * character.
     */
    public static final String STRING_SEPARATOR = "|";
    /**
     * Authority string for a file provider; it must equal the authority declared for the provider,
     * or URIs built with it will not resolve.
     */
    public static final String FILE_PROVIDER = "de.idesia.wfm.fileprovider";
    public static final String FILE_TYPE_JPEG = ".jpg";
    public static final String FILE_TYPE_TXT = ".txt";
    public static final String FOLDER_METER_READING = "MeterReading";

    public static final String DATE_FORMAT_FULL = "dd.MM.yyyy HH:mm";
    /**
     * The quoted 'Z' is a literal character, not a zone field. The formatter's time zone must be
     * set to UTC for the trailing Z to be accurate; otherwise local time is printed with a Z
     * appended.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final int REQUEST_BARCODE_SCAN = 49374;
    /**
     * Algorithm name in the form accepted by MessageDigest.getInstance.
     */
    public static final String HASH_MD5 = "MD5";
    public static final int RETRY_DEFAULT_DELAY = 2000; //2 Sekunden
    /**
     * Evaluates to 300. No unit is fixed here; it depends on the API that receives it.
     */
    public static final int DEFAULT_TIME_OUT = 30 * 10;
    public static final int TIMEOUT_30 = 30;
    public static final int DOWNLOAD_TOAST_DELAY = 3000;
    /**
     * Negative, so this sentinel can never equal a real count of zero or more downloads.
     */
    public static final int NO_DOWNLOADS = -1;
    /**
     * 15 * 60 * 1000 = 900000, which is 15 minutes when read as milliseconds. The product fits
     * easily in an int.
     */
    public static final int DOWNLOAD_INTERVAL_15 = 15 * 60 * 1000;
    /**
     * 30 * 1000 = 30000, which is 30 seconds in milliseconds.
     */
    public static final int ORDER_DOWNLOAD_DELAY = 30 * 1000;

    /**
     * Key under which the last sync time is stored.
     */
    public static final String KEY_SYNC_TIMESTAMP = "syncTimestamp";

    public static final String ENUM_ADDRESS_NAME_CUSTOMER = "Auftraggeber";
    public static final String ENUM_ADDRESS_NAME_PLUMBER = "Installateur";
    public static final String ENUM_ADDRESS_NAME_CONSUMER = "Verbraucherstelle";
    public static final String ENUM_ADDRESS_NAME_BILL = "Rechnungsanschrift";
    public static final String ENUM_ADDRESS_NAME_DEVICE = "Geräteadresse";
    public static final String ENUM_ADDRESS_NAME_CONTRACT = "Vertragspartner";

    /**
     * Equal to the strings Boolean.toString returns, so they can be compared with serialized
     * boolean values.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final long LOCATION_DURATION_MAX = 15000; //15 Sekunden
    /**
     * 30 * 60 * 1000 = 1800000, which is 30 minutes in milliseconds. Used as a long, so it matches
     * location timestamps without a cast.
     */
    public static final long LOCATION_AGE_MAX = 30 * 60 * 1000;

    /**
     * Float threshold in metres, as the inline note says.
     */
    public static final float LOCATION_ACCURACY_LIMIT = 25;//Meter

    /**
     * One or more digits, hyphens or slashes. With matches(), the whole input must use only these
     * characters: "030/123-45" passes, while "+49 30" fails because of the plus sign and the
     * space.
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("[0-9-/]+");
    /**
     * Word characters, whitespace, dots, hyphens and ß. Without the UNICODE_CHARACTER_CLASS flag,
     * Java's \w covers only ASCII letters, digits and underscore. So "Hauptstraße 5" matches as a
     * whole, but an address with ä, ö or ü does not.
     */
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("[\\w\\d\\s.\\-ß]+");
    /**
     * Finds two A characters followed by 14 word characters, and captures the 14 in group 1. With
     * find() on "xAA12345678901234y", group(1) is "12345678901234". Input with fewer than 14 word
     * characters after "AA" gives no match.
     */
    public static final Pattern DATA_MATRIX_DEVICE_NO_PATTERN = Pattern.compile("[A]{2}([\\w\\d]{14})", Pattern.MULTILINE);

    public static final String DEVICE_OPTION_NO_ACTION = "Keine Aktion";

    public static String getServerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return "https://" + preferences.getString("url", ServerUrl.IDESIA_PRODUKTIV.getUrl()) + "/ws/rest/wfc/app/v1/";
    }

    /**
     * Gibt die eingestellte URL mit "https://" zurück.
     */
    public static String getRawServerUrl(Context context) {
        // Reads the same preference and default as getServerUrl but adds no REST path and no
        // trailing slash. Code that appends to this result must supply its own separator.
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return "https://" + preferences.getString("url", ServerUrl.IDESIA_PRODUKTIV.getUrl());
    }
}
