// Stands in for the Zendesk messaging SDK's conversation engine (zendesk.messaging), which no
// registry serves here: what answers on the messaging screen (zendesk.chat.ChatEngine).
package zendesk.messaging;

import java.io.Serializable;
import java.util.List;
import zendesk.configurations.Configuration;

public interface Engine extends Serializable {
    /** Receives the whole conversation, one "name: message" line a message, each time it changes. */
    interface Listener {
        void onTranscript(List<String> lines);
    }

    void start(List<Configuration> configurations, String botLabel, Listener listener);

    void send(String message);

    void stop();
}
