// Stand-in for com.bugfender.sdk.Bugfender (Bugfender Android SDK, remote logging service), written from
// the app's calls. The served SDK 0.8.4 lacks sendCrash and getUserFeedbackActivityIntent. No log server
// exists here: every line, issue, crash and user feedback goes to android.util.Log, and issues and
// crashes carry the device strings set with setDeviceString.
package com.bugfender.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bugfender.sdk.ui.FeedbackActivity;

import java.util.Map;
import java.util.TreeMap;

public final class Bugfender {

    private static final String TAG = "Bugfender";
    private static final Map<String, String> deviceStrings = new TreeMap<>();

    private Bugfender() {
    }

    /** Starts the session. There is no server, so everything stays in the device log whatever debug says. */
    public static void init(Context context, String appKey, boolean debug) {
        Log.i(TAG, "Session started for " + context.getPackageName() + " (app key " + (appKey == null || appKey.isEmpty() ? "missing" : "set") + ", debug " + debug + ")");
    }

    public static void d(String tag, String text) {
        Log.d(String.valueOf(tag), String.valueOf(text));
    }

    public static void i(String tag, String text) {
        Log.i(String.valueOf(tag), String.valueOf(text));
    }

    public static void w(String tag, String text) {
        Log.w(String.valueOf(tag), String.valueOf(text));
    }

    public static void e(String tag, String text) {
        Log.e(String.valueOf(tag), String.valueOf(text));
    }

    /** Attaches a key/value to the device; it is sent along with every later issue and crash. */
    public static void setDeviceString(String key, String value) {
        synchronized (deviceStrings) {
            deviceStrings.put(String.valueOf(key), String.valueOf(value));
        }
    }

    public static void sendIssue(String title, String text) {
        Log.w(TAG, "Issue: " + title + "\n" + text + deviceInfo());
    }

    public static void sendCrash(String title, String text) {
        Log.e(TAG, "Crash: " + title + "\n" + text + deviceInfo());
    }

    /** Records feedback the user typed into the feedback screen. */
    public static void sendUserFeedback(String subject, String message) {
        Log.i(TAG, "User feedback: " + subject + "\n" + message + deviceInfo());
    }

    /** Intent for the feedback screen: a title, a hint text, subject and message fields and a send button. */
    public static Intent getUserFeedbackActivityIntent(Context context, String title, String hint,
                                                       String subjectHint, String messageHint, String sendButtonText) {
        return new Intent(context, FeedbackActivity.class)
                .putExtra(FeedbackActivity.EXTRA_TITLE, title)
                .putExtra(FeedbackActivity.EXTRA_HINT, hint)
                .putExtra(FeedbackActivity.EXTRA_SUBJECT_HINT, subjectHint)
                .putExtra(FeedbackActivity.EXTRA_MESSAGE_HINT, messageHint)
                .putExtra(FeedbackActivity.EXTRA_SEND_TEXT, sendButtonText);
    }

    private static String deviceInfo() {
        synchronized (deviceStrings) {
            return deviceStrings.isEmpty() ? "" : "\nDevice: " + deviceStrings;
        }
    }
}
