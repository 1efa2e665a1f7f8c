/*
 * Sorts day.month.year strings in time order by parsing them into Date objects; plain text order
 * would sort by the day first.
 */
package de.norlerex.dev.wfc.comparators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Comparator, der Datums-Strings (dd.MM.yyyy) aufsteigend sortiert.
 */
public class ComparatorDateStringAsc implements Comparator<String> {

    @Override
    public int compare(String strDate1, String strDate2) {
        // A new formatter is built on each call. If either string fails to parse, the pair counts
        // as equal.
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");

        try {
            Date dat1 = fmt.parse(strDate1);
            Date dat2 = fmt.parse(strDate2);
            return dat1.compareTo(dat2);
        } catch (ParseException e) {
            return 0;
        }
    }
}
