/*
 * Static helpers for views and strings: resource lookup by name, masking text with asterisks, and
 * logging plus a dialog for unexpected nulls. It also turns phone tags in a text into tappable
 * dial links shown in a TextView.
 */
package de.norlerex.dev.wfc.other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static int getResourceId(Context context, String id) {
        return getResourceId(context, id, "string");
    }

    public static int getResourceId(Context context, String id, String type) {
        return getResourceId(context, id, type, false);
    }

    /**
     * A little helper for getting the ID of an ressoure.
     *
     * @param context     The needed Context for getting the package manager.
     * @param id          The name (id) of the ressoure.
     * @param type        The type of the ressoure eg. String.
     * @param keepOldCase disables the #toLowerCase() while getting the resources ID.
     * @return The ressoure ID. See: getIdentifier<br><b>Important: Returns 0 when no ressoure with the given name exist
     * in the given type.</b><br>
     */
    public static int getResourceId(Context context, String id, String type, boolean keepOldCase) {
        // By default the name is lowercased, so "Title" looks up "title"; with keepOldCase the
        // name is looked up as given.
        return context.getResources().getIdentifier(!keepOldCase ? id.toLowerCase() : id, type, context.getPackageName());
    }

    public static String coverString(String toBeRemovedString) {
        if (toBeRemovedString == null) {
            return "";
        }
        // Masks all but the first and last character: "abcd" gives start 1 and end 2, producing
        // "a**d". One- and two-character strings come back unchanged because start then exceeds
        // end.
        return coverString(toBeRemovedString, 1, toBeRemovedString.length() - 2);
    }

    public static String coverString(String toBeRemovedString, int start, int end) {
        int length = toBeRemovedString.length();

        // An empty string is returned at once, before the range check.
        if (length < 1) {
            return toBeRemovedString;
        }
        // Both bounds are inclusive. end must be a valid index and start must not be negative; a
        // start past end masks nothing.
        if (end >= length || start < 0) {
            throw new IllegalArgumentException("Start or end Argument is not allowed! start = " + start + " end = " + end);
        }
        char[] chars = toBeRemovedString.toCharArray();

        for (int i = 0; i < length; i++) {
            if (i >= start && i <= end) {
                chars[i] = '*';
            }
        }
        return new String(chars);
    }

    /**
     * Returns the object unchanged even when it is null, so callers still need their own check.
     * The null case is logged and reported to the user with an internal-error dialog on the
     * current activity.
     */
    public static <T> T checkForNullAndWarn(T object, String className, String methodName) {
        if (object == null) {
            Bugfender.w(WfcApplicationKt.getTAG("Utils"), className + " - Object is null! --> " + methodName);
            MessageServiceV2Kt.showDialog(className, AppService.getInstance().getActivty(), R.string.internal_error, methodName);
        }
        return object;
    }

    public static void setTextAndMakeActionsUsable(String s, Context context, TextView textView) {
        StringBuilder sbText = new StringBuilder(s);

        // Matches tags such as "Tel:[0123 456]" made of digits, spaces, dashes, slashes and plus
        // signs.
        Pattern pattern = Pattern.compile("Tel:\\[[0-9- /+]+]");
        Matcher matcher = pattern.matcher(sbText.toString());

        List<Pair<Integer, Integer>> ranges = new ArrayList<>();

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String group = matcher.group();

            // Strip the "Tel:[" prefix and "]" suffix, keeping only the number
            sbText.replace(start, end, group.substring(5, group.length() - 1));

            // The matcher is rebuilt on the changed text because the replacement shifted later
            // offsets. Starting over from the beginning is harmless, since tags already replaced
            // no longer match.
            matcher = pattern.matcher(sbText.toString());
            Integer key = start;
            // The tag loses six characters, the five of "Tel:[" and the closing "]", so the bare
            // number spans start to end - 6. Example: in "Ruf Tel:[123] an" the match spans 4 to
            // 13, and "123" ends up at 4 to 7. Earlier ranges stay valid because every later tag
            // lies to their right.
            Integer value = end - 6;
            ranges.add(new Pair<>(key, value));
        }

        if (!ranges.isEmpty()) {
            SpannableString spannableString = new SpannableString(sbText);
            for (Pair<Integer, Integer> range : ranges) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                        // Reads the number from the final text when tapped, using the same range
                        // as the span.
                        intent.setData(Uri.parse("tel:" + sbText.substring(range.first, range.second)));
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                };
                spannableString.setSpan(clickableSpan, range.first, range.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setText(spannableString);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Without any tags the original text is shown unchanged.
            textView.setText(s);
        }
        textView.setVisibility(View.VISIBLE);
    }
}
