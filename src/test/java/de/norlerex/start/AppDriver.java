package de.norlerex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.other.PinInput;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the launcher does (the launcher intent of the manifest) and follows each activity the app
 * starts, on Robolectric's main looper; background work (network, database) runs on its own threads meanwhile.
 */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private Activity current;

    /** Launches the launcher activity and follows the app to the screen it lands on. */
    public Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
        open(intent);
        return follow();
    }

    /**
     * Opens the activity the app has started last (a task-clearing start replaces the ones before), answers the
     * permission request it makes as a user would (granted), until the app starts nothing more; returns it.
     */
    public Activity follow() {
        while (true) {
            idle();
            Intent next = null, i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) next = i;   // others are intents for other apps (browser, camera, ...)
            }
            if (next == null) return current;
            open(next);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {   // the task's activities go, as on a device
                for (ActivityController<? extends Activity> old : started) old.pause().stop().destroy();
                started.clear();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            // an activity that hands on at once (the launch screen) is gone before its first frame, as on a device;
            // its splash screen would otherwise ask for frames for ever
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) controller.visible();
            started.add(controller);
            current = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() { return current; }

    /** Recreates the current activity as a rotation does (its fragments come back from the saved state); returns the new one. */
    public Activity recreate() {
        ActivityController<? extends Activity> controller = started.get(started.size() - 1);
        controller.recreate();
        current = controller.get();
        idle();
        return current;
    }

    /** Types user and password on the login screen, taps the login button and follows the app until it answers. */
    public Activity login(String user, String password) {
        Activity screen = current;
        ((EditText) screen.findViewById(R.id.et_username)).setText(user);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.button_login).performClick();
        waitFor("the login to answer", () -> follow() != screen || newDialog(before));
        return current;
    }

    /** Types the PIN into the PIN screen's fields, as a user does digit by digit, and follows the app. */
    public Activity enterPin(String pin) {
        Activity screen = current;
        PinInput input = (PinInput) ((ViewGroup) screen.findViewById(R.id.pin_input_container)).getChildAt(0);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < pin.length(); i++) ((EditText) input.getChildAt(i)).setText(pin.substring(i, i + 1));
        waitFor("the PIN to be taken", () -> follow() != screen || newDialog(before));
        return current;
    }

    /** A dialog other than the given one is showing something to read (a progress dialog doesn't count). */
    public static boolean newDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest != before && latest.isShowing() && !visibleTextsOf(latest).isEmpty();
    }

    /** From a fresh start: login, first PIN (the offer of fingerprint login declined), and on to the orders screen. */
    public Activity loginAndUnlock(String user, String password, String pin) {
        launch();
        login(user, password);
        enterPin(pin);
        return declineFingerprint();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog showing last and follows the app. */
    public Activity answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        return follow();
    }

    /** After a PIN: if the app offers fingerprint login (PinActivity's hint), goes on without it, as most users do. */
    public Activity declineFingerprint() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String offer = current.getString(R.string.continue_without_fingerprint);
        if (dialog != null && dialog.isShowing() && visibleTextsOf(dialog).contains(offer)) return answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        return current;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads answer meanwhile), or fails. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The texts a user sees on the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static List<String> visibleTextsOf(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into target/start/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
