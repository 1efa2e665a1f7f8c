/*
 * Wraps a catalog Element and exposes its id, value, data type and option by delegation, so
 * setDataType also changes the wrapped Element. Equality is by exact runtime class and id, so
 * instances of different subclasses never compare equal. The nested enums pair a German field
 * label with a catalog id for four address kinds, and no catId repeats across the four.
 */
package de.norlerex.dev.wfc.model;

import de.norlerex.dev.wfc.enums.DataType;

public class CatalogElement {

    /**
     * Not copied, so a change made through setDataType is visible to every other holder of this
     * Element.
     */
    private final Element element;

    public CatalogElement(Element element) {
        this.element = element;
    }

    public Integer getId() {
        return element.getCatId();
    }

    public String getValue() {
        return element.getValue();
    }

    public DataType getDataType() {
        return element.getDataType();
    }

    public void setDataType(DataType dataType) {
        this.element.setDataType(dataType);
    }

    public OptionElement getOption() {
        return element.getOption();
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public boolean equals(Object obj) {
        // getId on this side must be non-null because equals is called on it.
        return (obj != null && this.getClass().equals(obj.getClass())) && this.getId().equals(((CatalogElement) obj).getId());
    }

    /**
     * Only the value is lowercased, so the query must already be lowercase; an empty query matches
     * every element.
     */
    public boolean contains(String query) {
        return getValue().toLowerCase().contains(query);
    }

    /**
     * Enumeration with description and id for consumer addresses.
     */
    public enum AddressFields7Consumer {
        /**
         * Catalog ids here are 7, 9 to 12, 27 and 28.
         */
        PARCEL("Flurstück", 7),
        CONSUMPTION_POINT("Verbrauchsstelle Lagezusatz", 9),
        CORRIDOR("Flur", 10),
        CONNECTION_OBJECT_NUMBER("Anschlussobjektnummer", 11),
        COMMENT("Bemerkung", 12),
        E_MAIL("E-Mail-Adresse", 27),
        MOBILE_PHONE_NUMBER("Mobilnummer", 28);

        private final String value;
        private final int catId;

        AddressFields7Consumer(String value, int catId) {
            this.value = value;
            this.catId = catId;
        }

        public String getValue() {
            return value;
        }

        public int getCatId() {
            return catId;
        }
    }

    /**
     * Enumeration with description and id for contract addresses.
     */
    public enum AddressFields8Contract {
        /**
         * Ids 8, 13, 14, 20 to 24, 26, 30, 33 and 36; PHONE_NO carries the label phoneNo instead
         * of a German label.
         */
        SALUTATION("Anrede", 8),
        COMMENT("Bemerkung", 13),
        MOBILE_PHONE_NUMBER("Mobilnummer", 14),
        BUSINESS_PARTNER_TYPE("Geschäftspartner-Typ", 20),
        GP_IS_HOME_OWNER("GP ist Hauseigentümer", 21),
        BIRTHDAY("Geburtsdatum", 22),
        GP_ADDRESS_IS_EXTRACTION_POINT("GP-Adresse ist Entnahmestelle", 23),
        POST_OFFICE_BOX("Postfach", 24),
        E_MAIL("E-Mail-Adresse", 26),
        TITLE("Titel", 30),
        ADDRESS_TYPE("Adressart", 33),
        PHONE_NO("phoneNo", 36);

        private final String value;
        private final int catId;

        AddressFields8Contract(String value, int catId) {
            this.value = value;
            this.catId = catId;
        }

        public String getValue() {
            return value;
        }

        public int getCatId() {
            return catId;
        }
    }

    /**
     * Enumeration with description and id for plumber addresses.
     */
    public enum AddressFields10Plumber {
        /**
         * Ids 15 to 17.
         */
        MOBILE_PHONE_NUMBER("Mobilnummer", 15),
        FAX("Fax", 16),
        E_MAIL("E-Mail-Adresse", 17);

        private final String value;
        private final int catId;

        AddressFields10Plumber(String value, int catId) {
            this.value = value;
            this.catId = catId;
        }

        public String getValue() {
            return value;
        }

        public int getCatId() {
            return catId;
        }
    }

    /**
     * Enumeration with description and id for customer addresses.
     */
    public enum AddressFields11Customer {
        /**
         * Ids 18 and 19.
         */
        COMMENT("Bemerkung", 18),
        MOBILE_PHONE_NUMBER("Mobilnummer", 19);

        private final String value;
        private final int catId;

        AddressFields11Customer(String value, int catId) {
            this.value = value;
            this.catId = catId;
        }

        public String getValue() {
            return value;
        }

        public int getCatId() {
            return catId;
        }
    }
}
