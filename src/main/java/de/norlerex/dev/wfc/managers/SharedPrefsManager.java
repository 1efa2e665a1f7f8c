/*
 * Stores key/value strings in a private preferences file, encrypting every value except the
 * logintype entry with a key made from a fixed secret joined to the device IMEI. saveData and
 * readDataByKey must receive the same IMEI for a value to decrypt. The sync timestamp is kept
 * unencrypted as a decimal string. saveData uses apply while the other writers use commit.
 */
package de.norlerex.dev.wfc.managers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.SimpleArrayMap;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.other.Encryption;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import javax.annotation.Nullable;

public class SharedPrefsManager {

    private static final String AES_KEY = "<AES_KEY_PLACEHOLDER>";
    private static final String KEY_DATA = "data";

    private final SharedPreferences sharedPreferences;

    public SharedPrefsManager(final Context context) {
        sharedPreferences = context.getSharedPreferences(KEY_DATA, Context.MODE_PRIVATE);
    }

    /**
     * Writes all entries through one editor; apply updates memory at once and persists in the
     * background, whereas commit below writes synchronously.
     */
    public void saveData(SimpleArrayMap<String, String> data, String imei) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key;
        for(int i = 0; i < data.size(); i++) {
            key = data.keyAt(i);
            // logintype is written as plain text and readDataByKey makes the same exception, so
            // both places must keep this key in step.
            if(key.equals("logintype")) {
                editor.putString(key, data.get(key));
            } else {
                editor.putString(key, Encryption.encrypt(AES_KEY + imei, data.get(key)));
            }
        }
        editor.apply();
    }

    @Nullable
    public String readDataByKey(final String key, String imei) {

        if (key.equals("logintype")) {
            return sharedPreferences.getString(key, null);
        }

        String encryptedValue = sharedPreferences.getString(key, null);
        if (encryptedValue == null) {
            return null;
        }
        return Encryption.decrypt(AES_KEY + imei, encryptedValue);
    }

    public void removeDataByKey(final String key) {
        Bugfender.d(WfcApplicationKt.getTAG(this), "Es werden die Daten für " + key + " gelöscht.");
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.remove(key);
        sharedPreferencesEditor.commit();
    }

    public void saveSyncTimestamp(long timestamp) {
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("syncTimestamp", String.valueOf(timestamp));
        sharedPreferencesEditor.commit();
    }

    public long readSyncTimestamp() {
        if (sharedPreferences.contains("syncTimestamp")) {
            // saveSyncTimestamp stores the value as a string, so it is parsed back here; an absent
            // key gives 0.
            return Long.parseLong(sharedPreferences.getString("syncTimestamp", "0"));
        }
        return 0;
    }

    public boolean hasKey(String key) {
        return sharedPreferences.contains(key);
    }

}
