// Stand-in for the user feedback screen of the Bugfender Android SDK (com.bugfender.sdk), opened through
// Bugfender.getUserFeedbackActivityIntent. Built in code: title, hint, subject and message fields and a
// send button; sending hands the text to Bugfender.sendUserFeedback and closes with RESULT_OK.
package com.bugfender.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;

public class FeedbackActivity extends Activity {

    public static final String EXTRA_TITLE = "com.bugfender.sdk.feedback.title";
    public static final String EXTRA_HINT = "com.bugfender.sdk.feedback.hint";
    public static final String EXTRA_SUBJECT_HINT = "com.bugfender.sdk.feedback.subjectHint";
    public static final String EXTRA_MESSAGE_HINT = "com.bugfender.sdk.feedback.messageHint";
    public static final String EXTRA_SEND_TEXT = "com.bugfender.sdk.feedback.sendText";

    private EditText subject;
    private EditText message;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) setTitle(title);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        content.addView(tvTitle);

        TextView tvHint = new TextView(this);
        tvHint.setText(getIntent().getStringExtra(EXTRA_HINT));
        tvHint.setPadding(0, padding / 2, 0, padding / 2);
        content.addView(tvHint);

        subject = new EditText(this);
        subject.setHint(getIntent().getStringExtra(EXTRA_SUBJECT_HINT));
        subject.setSingleLine(true);
        content.addView(subject);

        message = new EditText(this);
        message.setHint(getIntent().getStringExtra(EXTRA_MESSAGE_HINT));
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setMinLines(5);
        message.setGravity(Gravity.TOP | Gravity.START);
        content.addView(message);

        send = new Button(this);
        send.setText(getIntent().getStringExtra(EXTRA_SEND_TEXT));
        send.setOnClickListener(v -> sendFeedback());
        content.addView(send);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    private void sendFeedback() {
        String subjectText = subject.getText().toString().trim();
        String messageText = message.getText().toString().trim();
        // Nothing to send without any text.
        if (subjectText.isEmpty() && messageText.isEmpty()) {
            message.setError(message.getHint());
            return;
        }
        Bugfender.sendUserFeedback(subjectText, messageText);
        setResult(RESULT_OK);
        finish();
    }
}
