// Stands in for the Zendesk messaging SDK's screen configuration and builder (zendesk.messaging),
// which no registry serves here: the builder opens MessagingActivity with its engines and the
// configurations given.
package zendesk.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import zendesk.configurations.Configuration;

public class MessagingConfiguration implements Configuration {
    final String botLabel;
    final boolean multilineResponseOptionsEnabled;

    MessagingConfiguration(String botLabel, boolean multilineResponseOptionsEnabled) {
        this.botLabel = botLabel;
        this.multilineResponseOptionsEnabled = multilineResponseOptionsEnabled;
    }

    public static class Builder {
        private final ArrayList<Engine> engines = new ArrayList<>();
        private String botLabel;
        private boolean multilineResponseOptionsEnabled;

        public Builder withEngines(Engine... engines) {
            this.engines.addAll(Arrays.asList(engines));
            return this;
        }

        public Builder withBotLabelString(String botLabel) {
            this.botLabel = botLabel;
            return this;
        }

        public Builder withMultilineResponseOptionsEnabled(boolean enabled) {
            multilineResponseOptionsEnabled = enabled;
            return this;
        }

        public Configuration config(Context context) {
            return new MessagingConfiguration(botLabel, multilineResponseOptionsEnabled);
        }

        public Intent intent(Context context, Configuration... configurations) {
            ArrayList<Configuration> all = new ArrayList<>(Arrays.asList(configurations));
            all.add(config(context));
            return new Intent(context, MessagingActivity.class)
                .putExtra(MessagingActivity.EXTRA_ENGINES, new ArrayList<>(engines))
                .putExtra(MessagingActivity.EXTRA_CONFIGURATIONS, all);
        }

        public void show(Context context, Configuration... configurations) {
            Intent intent = intent(context, configurations);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
