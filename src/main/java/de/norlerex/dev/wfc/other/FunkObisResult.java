/*
 * Parses lines of meter readings of the form code, value, type into immutable results. Each code
 * can be mapped to a display name through an optional BranchObisRecoding table. The raw-source
 * factory splits text into lines, parses each line and keeps only the last reading per code.
 */
package de.norlerex.dev.wfc.other;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.model.BranchObisRecoding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunkObisResult {

    private final String obisCode;
    private final String type;
    private final String value;
    private final BranchObisRecoding  branchObisRecoding;

    public FunkObisResult(String obisCode, String value, String type) {
        this.obisCode = obisCode;
        this.value = value;
        this.type = type;
        this.branchObisRecoding = null;
    }

    public FunkObisResult(String sourceString, BranchObisRecoding branchObisRecoding) {
        // The separator is a comma followed by a space. A line like "A*1, 5, kWh" gives three
        // parts; any other part count throws.
        String[] data = sourceString.split(", ");
        if (data.length != 3) {
            throw new IllegalArgumentException("Source has no valid data -> " + sourceString);
        }

        this.obisCode = data[0];
        this.value = data[1];
        this.type = data[2];
        this.branchObisRecoding = branchObisRecoding;
    }

    public FunkObisResult(String sourceString) {
        this(sourceString, null);
    }

    /**
     * Returns null, not an empty list, for blank input. A malformed line throws from the
     * constructor and aborts the whole parse.
     */
    public static List<FunkObisResult> getFunkMeterResultsFromRawSource(String rawSource, BranchObisRecoding  branchObisRecoding) {
        if (rawSource.trim().isEmpty()) {
            return null;
        }

        String[] resultList = rawSource.split("\n");
        List<FunkObisResult> results = new ArrayList<>(resultList.length);

        for (String resultString : resultList) {
            FunkObisResult result = new FunkObisResult(resultString, branchObisRecoding);

            // A code seen before is removed and the new result is appended, so the last occurrence
            // wins and moves to the end. Lines a, b, a2, where a and a2 share a code, give the
            // list b, a2.
            Iterator<FunkObisResult> iter = results.iterator();
            while (iter.hasNext()) {
                FunkObisResult r = iter.next();
                if (r.obisCode.equals(result.obisCode)) {
                    iter.remove();
                    break;
                }
            }

            results.add(result);
        }

        return results;
    }

    public String getObisCode() {
        return obisCode;
    }

    /**
     * Cuts the code before its first '*', so "A*1" gives "A". The code must contain '*'; otherwise
     * indexOf returns -1 and substring throws.
     */
    public String getPureObis() {
        return obisCode.substring(0, obisCode.indexOf("*"));
    }

    /**
     * Falls back to the pure code when no table is set or when the table lacks the code; only the
     * second case is logged.
     */
    public String getFormatedObisCode() {
        String pureObis = getPureObis();
        if (this.branchObisRecoding == null) {
            return pureObis;
        } else if (this.branchObisRecoding.getObisTable().containsKey(pureObis)) {
            return this.branchObisRecoding.getObisTable().get(pureObis);
        }

        Bugfender.w(WfcApplicationKt.getTAG(this), "FunkMeterResult#getFormattesObisCode - Kein Mapping für den OBIS-Code '" + pureObis + "' verfügbar.");

        return pureObis;
    }

    public boolean hasMapping() {
        if (this.branchObisRecoding == null) {
            return false;
        }
        return this.branchObisRecoding.getObisTable().containsKey(getPureObis());
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
