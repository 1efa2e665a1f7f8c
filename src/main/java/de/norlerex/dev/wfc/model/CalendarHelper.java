/*
 * Immutable holder of a call id with a display name and an account name, compared on all three
 * fields. equals needs this instance's names to be non-null because it calls equals on them; null
 * names on the other instance compare unequal.
 */
package de.norlerex.dev.wfc.model;

public class CalendarHelper {

    private final int callId;
    private final String accountName;
    private final String displayName;

    public CalendarHelper(int callId, String displayName, String accountName) {
        this.callId = callId;
        this.displayName = displayName;
        this.accountName = accountName;
    }

    public int getCallId() {
        return callId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "CalendarHelper{" +
                "callId=" + callId +
                ", displayName='" + displayName + '\'' +
                ", accountName='" + accountName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof CalendarHelper)) { return false; }
        CalendarHelper ch = (CalendarHelper) obj;
        return callId == ch.callId && accountName.equals(ch.accountName) && displayName.equals(ch.displayName);
    }
}
