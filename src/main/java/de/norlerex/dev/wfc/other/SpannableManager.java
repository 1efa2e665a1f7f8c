/*
 * Turns a source string into a SpannableString in which chosen substrings become clickable and run
 * an attached Runnable. Actions are collected first; createSpannable then places one ClickableSpan
 * per action, and setToTextView installs the result with link handling. Static helpers build
 * common Runnables for dialing a number and writing an email.
 */
package de.norlerex.dev.wfc.other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.norlerex.R;

import java.util.ArrayList;
import java.util.List;

public class SpannableManager {

    private String source;
    private final List<SpannableAction> actions;
    private SpannableString spannableString;

    public SpannableManager(String source, List<SpannableAction> actions) {
        this.source = source;
        this.actions = actions;
        this.spannableString = new SpannableString(source);
    }

    /**
     * Leaves source and spannableString null, so setSource must be called before createSpannable
     * or setToTextView.
     */
    public SpannableManager() {
        this.source = null;
        this.actions = new ArrayList<>();
        this.spannableString = null;
    }

    public void setSource(String source) {
        this.source = source;
        // A new SpannableString drops spans from earlier calls. Without setSource, each call to
        // createSpannable adds the spans again to the same object.
        this.spannableString = new SpannableString(source);
    }

    public void addAction(SpannableAction action) {
        this.actions.add(action);
    }

    public SpannableString createSpannable() {
        this.actions.forEach((action) -> {
            // Only the first occurrence of destination is linked: for source "Call 555 now" and
            // destination "555" the span covers 5 to 8. The destination must occur in source,
            // because a start of -1 makes setSpan throw.
            int start = this.source.indexOf(action.destination);
            int end = action.destination.length() + start;

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    action.actionRunnable.run();
                }
            };
            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        });
        return this.spannableString;
    }

    public void setToTextView(TextView textView) {
        // LinkMovementMethod forwards touches to the ClickableSpans; without it the text shows but
        // does not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(createSpannable());
    }

    public static Runnable getDefaultActionForPhoneNumber(String phoneNumber, Context context){
        return () -> {
            // An empty number does nothing. ACTION_DIAL only opens the dialer with the number
            // filled in; it does not place the call.
            if (phoneNumber.isEmpty()) {
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        };
    }

    public static Runnable getDefaultActionForEmail(String email, Context context) {
        return () -> {
            // Opens a chooser so the user picks a mail app, with the address prefilled, a fixed
            // subject and an empty body.
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            context.startActivity(android.content.Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        };
    }


    public static class SpannableAction {
        private final String destination;
        private final Runnable actionRunnable;

        public SpannableAction(String destination, Runnable actionRunnable) {
            this.destination = destination;
            this.actionRunnable = actionRunnable;
        }
    }
}
