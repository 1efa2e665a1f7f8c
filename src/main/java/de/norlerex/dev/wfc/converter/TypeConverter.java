/*
 * Converts a single value between strings, boxed numbers, booleans and Calendar objects, choosing
 * both target and source type by looking up a class's simple name in one shared name-to-code
 * table. convert maps the requested class to a code and dispatches to one toX method, which then
 * looks up the value's own runtime class and picks a branch. Numbers and calendars meet through
 * epoch milliseconds, booleans through 1 and 0, and strings through parsing. Failed parses and
 * unsupported pairs give null rather than an exception.
 */
package de.norlerex.dev.wfc.converter;

import androidx.collection.SimpleArrayMap;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.model.CatalogElement;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.util.Calendar;

public class TypeConverter {

    /**
     * Keys are simple class names, not full names; the map is filled once in the constructor and
     * only read afterwards.
     */
    private final SimpleArrayMap<String, Integer> convertableClassNames;

    /**
     * Codes stored in convertableClassNames and used as switch labels; Calendar and
     * GregorianCalendar have separate codes but every method treats them the same way.
     */
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INTEGER = 1;
    private static final int TYPE_DOUBLE = 2;
    private static final int TYPE_FLOAT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_CALENDAR = 5;
    private static final int TYPE_GREGORIAN_CALENDAR = 6;
    private static final int TYPE_BOOLEAN = 7;

    public TypeConverter() {
        this.convertableClassNames = new SimpleArrayMap<>();

        this.convertableClassNames.put("String", TYPE_STRING);
        this.convertableClassNames.put("Integer", TYPE_INTEGER);
        this.convertableClassNames.put("Double", TYPE_DOUBLE);
        this.convertableClassNames.put("Float", TYPE_FLOAT);
        this.convertableClassNames.put("Long", TYPE_LONG);
        this.convertableClassNames.put("Calendar", TYPE_CALENDAR);
        this.convertableClassNames.put("GregorianCalendar", TYPE_GREGORIAN_CALENDAR);
        this.convertableClassNames.put("Boolean", TYPE_BOOLEAN);

        // Primitive target classes such as int.class share their wrapper's code, so convert(value,
        // int.class) behaves like convert(value, Integer.class); values arrive boxed as Object, so
        // these entries only matter for the requested type.
        this.convertableClassNames.put(boolean.class.getSimpleName(), TYPE_BOOLEAN);
        this.convertableClassNames.put(int.class.getSimpleName(), TYPE_INTEGER);
        this.convertableClassNames.put(double.class.getSimpleName(), TYPE_DOUBLE);
        this.convertableClassNames.put(float.class.getSimpleName(), TYPE_FLOAT);
    }

    public Object convert(Object value, Class type) {
        // Besides a real null, the four-character string null also counts as absent, so stored
        // text holding that literal yields null.
        if (value == null || value.equals("null")) return null;
        // A null target class selects code 0, i.e. conversion to String.
        Integer type1 = (type == null ? Integer.valueOf(0) : this.convertableClassNames.get(type.getSimpleName()));
        if (type1 == null) {
            // An unregistered target class is reported through Bugfender with its simple name and
            // the value, and null is returned instead of throwing.
            Bugfender.sendIssue(WfcApplicationKt.getTAG(this), "TypeConverter#convert - joa ehm der Typ ist nicht in der classNames-Map enthalten. type = " + type.getSimpleName() + "; value = " + value);
            return null;
        }

        switch((int) type1) {
            case TYPE_STRING:
                return this.toString(value);
            case TYPE_INTEGER:
                return this.toInteger(value);
            case TYPE_DOUBLE:
                return this.toDouble(value);
            case TYPE_FLOAT:
                return this.toFloat(value);
            case TYPE_LONG:
                return this.toLong(value);
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                return this.toCalendar(value);
            case TYPE_BOOLEAN:
                return this.toBoolean(value);
            default:
                return null;
        }
    }

    private String toString(Object value) {
        // The source value's class must also be registered, because the looked-up code is unboxed
        // into an int; every toX method begins with this same lookup.
        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                return (String) value;
            case TYPE_INTEGER:
            case TYPE_DOUBLE:
            case TYPE_FLOAT:
            case TYPE_LONG:
            case TYPE_BOOLEAN:
                return String.valueOf(value);
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                // Calendars become their epoch milliseconds as text, e.g. the epoch itself gives
                // 0, which toCalendar can parse back.
                return String.valueOf(((Calendar) value).getTimeInMillis());
            default:
                return null;
        }
    }

    private Integer toInteger(Object value) {
        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                try {
                    return Integer.parseInt((String) value);
                } catch (Exception e) {
                    return null;
                }
            case TYPE_INTEGER:
                return (Integer) value;
            case TYPE_DOUBLE:
                // intValue truncates toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
                return ((Double) value).intValue();
            case TYPE_FLOAT:
                return ((Float) value).intValue();
            case TYPE_LONG:
                // Long.intValue keeps only the low 32 bits, so larger values wrap; the Calendar
                // branch narrows the same way, e.g. 4294967296 milliseconds gives 0.
                return ((Long) value).intValue();
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                return Long.valueOf(((Calendar) value).getTimeInMillis()).intValue();
            case TYPE_BOOLEAN:
                return ((boolean) value ? 1 : 0);
            default:
                return null;
        }
    }

    private Double toDouble(Object value) {
        // Only this method unwraps a CatalogElement: its getId() result replaces the value and
        // then goes through the same class lookup as any other input.
        if (value instanceof CatalogElement) value = ((CatalogElement) value).getId();

        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                try {
                    return Double.parseDouble((String) value);
                } catch (Exception e) {
                    return null;
                }
            case TYPE_INTEGER:
                return ((Integer) value).doubleValue();
            case TYPE_DOUBLE:
                return (Double) value;
            case TYPE_FLOAT:
                return ((Float) value).doubleValue();
            case TYPE_LONG:
                return ((Long) value).doubleValue();
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                return ((Calendar) value).getTimeInMillis() * 1.0;
            case TYPE_BOOLEAN:
                return ((boolean) value ? 1.0 : 0.0);
            default:
                return null;
        }
    }

    private Float toFloat(Object value) {
        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                try {
                    return Float.parseFloat((String) value);
                } catch (Exception e) {
                    return null;
                }
            case TYPE_INTEGER:
                return ((Integer) value).floatValue();
            case TYPE_DOUBLE:
                return ((Double) value).floatValue();
            case TYPE_FLOAT:
                return (Float) value;
            case TYPE_LONG:
                return ((Long) value).floatValue();
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                // A float keeps only about seven significant digits, so millisecond timestamps
                // lose precision here.
                return ((Calendar) value).getTimeInMillis() * 1.0F;
            case TYPE_BOOLEAN:
                return ((boolean) value ? 1.0F : 0.0F);
            default:
                return null;
        }
    }

    private Long toLong(Object value) {
        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                try {
                    return Long.parseLong((String) value);
                } catch (Exception e) {
                    return null;
                }
            case TYPE_INTEGER:
                return ((Integer) value).longValue();
            case TYPE_DOUBLE:
                return ((Double) value).longValue();
            case TYPE_FLOAT:
                return ((Float) value).longValue();
            case TYPE_LONG:
                return (Long) value;
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                return ((Calendar) value).getTimeInMillis();
            case TYPE_BOOLEAN:
                return ((boolean) value ? 1L : 0L);
            default:
                return null;
        }
    }

    private Calendar toCalendar(Object value) {
        // Calendar.getInstance() supplies the default time zone and locale; the instant is then
        // overwritten, so only zone and locale carry into the result.
        Calendar calendar = Calendar.getInstance();
        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                try {
                    // The string must hold whole epoch milliseconds, e.g. 86400000 gives one day
                    // after the epoch, while decimal or date text fails parsing and yields null.
                    calendar.setTimeInMillis(Long.parseLong((String) value));
                    return calendar;
                } catch (Exception e) {
                    return null;
                }
            case TYPE_INTEGER:
                calendar.setTimeInMillis((Integer) value);
                return calendar;
            case TYPE_DOUBLE:
                calendar.setTimeInMillis(((Double) value).longValue());
                return calendar;
            case TYPE_FLOAT:
                calendar.setTimeInMillis(((Float) value).longValue());
                return calendar;
            case TYPE_LONG:
                calendar.setTimeInMillis((long) value);
                return calendar;
            case TYPE_CALENDAR:
            case TYPE_GREGORIAN_CALENDAR:
                // A Calendar input is returned as the same instance, so the caller and the
                // original holder share it.
                return (Calendar) value;
            // Booleans fall through to the default and yield null.
            case TYPE_BOOLEAN:
            default:
                return null;
        }
    }

    private Boolean toBoolean(Object value) {
        int objectType = this.convertableClassNames.get(value.getClass().getSimpleName());

        switch (objectType) {
            case TYPE_STRING:
                try {
                    // parseBoolean returns true only for true in any letter case, so text such as
                    // yes or 1 gives false.
                    return Boolean.parseBoolean((String) value);
                } catch (Exception e) {
                    return null;
                }
            case TYPE_INTEGER:
                // Numbers count as true only when strictly positive, so 0 and negatives such as -1
                // give false.
                return (Integer) value > 0;
            case TYPE_DOUBLE:
                return (Double) value > 0;
            case TYPE_FLOAT:
                return (Float) value > 0;
            case TYPE_LONG:
                return (Long) value > 0;
            case TYPE_BOOLEAN:
                return (Boolean) value;
            // Calendar and GregorianCalendar inputs both reach the default and yield null.
            case TYPE_CALENDAR:
            default:
                return null;
        }
    }
}
