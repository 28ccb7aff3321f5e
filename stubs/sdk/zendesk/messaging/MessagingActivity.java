// Stands in for the Zendesk messaging SDK's screen (zendesk.messaging), which no registry serves
// here: the conversation of the first engine, a message field (android.R.id.edit) and a Send
// button (android.R.id.button1). Declared in the app's manifest.
package zendesk.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import zendesk.configurations.Configuration;

public class MessagingActivity extends Activity {
    static final String EXTRA_ENGINES = "zendesk.messaging.ENGINES";
    static final String EXTRA_CONFIGURATIONS = "zendesk.messaging.CONFIGURATIONS";

    private Engine engine;
    private LinearLayout messages;
    private ScrollView scroll;

    public static MessagingConfiguration.Builder builder() {
        return new MessagingConfiguration.Builder();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Engine> engines = (List<Engine>) getIntent().getSerializableExtra(EXTRA_ENGINES);
        List<Configuration> configurations = (List<Configuration>) getIntent().getSerializableExtra(EXTRA_CONFIGURATIONS);
        if (configurations == null) configurations = new ArrayList<>();
        String botLabel = "Bot";
        boolean multiline = false;
        for (Configuration c : configurations) {
            if (c instanceof MessagingConfiguration) {
                MessagingConfiguration m = (MessagingConfiguration) c;
                if (m.botLabel != null) botLabel = m.botLabel;
                multiline |= m.multilineResponseOptionsEnabled;
            }
        }
        setTitle(botLabel);

        // This stub draws the conversation as plain lines of text in a scroll view, unlike the
        // Zendesk messaging SDK, whose screen shows messages as chat bubbles.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        scroll = new ScrollView(this);
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout inputRow = new LinearLayout(this);
        EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setHint("Type a message");
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        inputRow.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        inputRow.addView(send);
        root.addView(inputRow);
        setContentView(root);

        if (engines == null || engines.isEmpty()) {
            showTranscript(java.util.Collections.singletonList(botLabel + ": No conversation is available."));
            send.setEnabled(false);
            return;
        }
        engine = engines.get(0);
        engine.start(configurations, botLabel, this::showTranscript);
        send.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().isEmpty()) return;
            input.setText("");
            engine.send(text);
        });
    }

    private void showTranscript(List<String> lines) {
        messages.removeAllViews();
        for (String line : lines) {
            TextView text = new TextView(this);
            text.setText(line);
            text.setPadding(0, 8, 0, 8);
            messages.addView(text);
        }
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    @Override
    protected void onDestroy() {
        if (engine != null) engine.stop();
        super.onDestroy();
    }
}
