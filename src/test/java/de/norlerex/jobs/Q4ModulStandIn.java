package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the meter module app (package device.Q4modulDiscovergy, activity device.Q4modul.StartModul), a host
 * the app starts for a result. In the public-documents mode it reads the request Documents/Q4DataFiles/Q4DATA.TMP,
 * writes the answer into Q4DATA_RESULT.TMP (a "<~(Q4DATA.TMP)~>" file section holding the request with the values
 * the test chose, field state D) and its state into Q4STATUS.TXT, then returns to the caller.
 */
final class Q4ModulStandIn {
    static final ComponentName START = new ComponentName("device.Q4modulDiscovergy", "device.Q4modul.StartModul");

    private final Map<String, String> values = new LinkedHashMap<>();
    private String status = "DONE";

    /** Installs the module on the device: its start activity resolves from now on. */
    static void install() {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = START.getPackageName();
        activity.name = START.getClassName();
        activity.exported = true;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = START.getPackageName();
        PackageInfo module = new PackageInfo();
        module.packageName = START.getPackageName();
        module.applicationInfo = activity.applicationInfo;
        module.activities = new ActivityInfo[] {activity};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(module);
    }

    static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Q4DataFiles");
    }

    /** The value the module reads for a field of meter [#_1] (the fourth field of "Key=Attr,State,Format,Value,Comment"). */
    Q4ModulStandIn value(String key, String value) {
        values.put(key, value);
        return this;
    }

    /** The state the module ends with (DONE, or e.g. "ABORTED: [ERRORCODE_1217]"). */
    Q4ModulStandIn status(String status) {
        this.status = status;
        return this;
    }

    /** Answers the module start the caller made last; returns the request the module was given. */
    String answer(Activity caller) {
        ShadowActivity.IntentForResult start = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("the module was started", start);
        assertEquals(START, start.intent.getComponent());
        assertEquals("PUBLIC_DOCUMENT", start.intent.getStringExtra("Q4Mode"));
        try {
            String request = new String(Files.readAllBytes(new File(folder(), "Q4DATA.TMP").toPath()), StandardCharsets.UTF_8);
            StringBuilder result = new StringBuilder("<~(Q4DATA.TMP)~>\n");
            for (String line : request.split("\n")) {
                int eq = line.indexOf('=');
                if (eq < 0 || !values.containsKey(line.substring(0, eq).trim())) result.append(line).append('\n');
            }
            values.forEach((key, value) -> result.append(key).append("=R,D,,").append(value).append(",\"\"\n"));   // [#_1] is the last section
            Files.write(new File(folder(), "Q4DATA_RESULT.TMP").toPath(), result.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(new File(folder(), "Q4STATUS.TXT").toPath(), status.getBytes(StandardCharsets.UTF_8));
            shadowOf(caller).receiveResult(start.intent, Activity.RESULT_OK, new Intent());
            return request;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
