/*
 * Reads Calendar values from JSON either as Unix seconds or as text of the form
 * yyyy-MM-dd'T'HH:mm:ss'Z', and always writes them as Unix seconds. A text value therefore comes
 * back as a number after a round trip, and milliseconds are dropped.
 */
package de.norlerex.dev.wfc.converter;

import com.bugfender.sdk.Bugfender;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarConverter implements JsonDeserializer<Calendar>, JsonSerializer<Calendar> {

    @Override
    public Calendar deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        // Starts at the current time; if the text fails to parse, this current time is returned
        // after the error is logged.
        Calendar date = Calendar.getInstance();

        if (element.isJsonPrimitive()) {

            if (element.getAsJsonPrimitive().isNumber()) {
                // Seconds are read as an int and cast to long before multiplying, so the product
                // is computed in long; for example, 1000 becomes 1,000,000 ms.
                date.setTimeInMillis((long)element.getAsInt() * 1000);
            } else {
                // The 'Z' is matched as literal text, so the formatter reads the time in the
                // default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                try {
                    date.setTime(format.parse(element.getAsString()));
                } catch (ParseException ex) {
                    Bugfender.e(WfcApplicationKt.getTAG(this),
                            "CalendarConverter#deserialize, Fehler beim parsen von " + element + "; ex=" + ex);
                }
            }
        } else {
            // A non-primitive element, such as a JSON object or JSON null, yields time 0.
            date.setTimeInMillis(0);
        }

        return date;
    }

    @Override
    public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
        // Milliseconds are divided by 1000 and cast to int, so 1,500 ms is written as 1.
        return context.serialize((int)(src.getTimeInMillis()/1000), int.class);
    }
}
