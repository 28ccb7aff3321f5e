// Stands in for the Zendesk Chat SDK's messaging engine (zendesk.chat), which no registry serves
// here: on the messaging screen it writes the visitor's messages into the chat log and answers
// from the chat's state. No agent is ever online, so the visitor's messages are kept for one when
// the offline form is on. With the pre-chat form asking for a name that is not known yet (from
// the Zendesk identity), the first message is taken as the name.
package zendesk.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import zendesk.configurations.Configuration;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.messaging.Engine;

public class ChatEngine implements Engine {
    private transient ChatProvider chat;
    private transient ConnectionProvider connection;
    private transient ObservationScope scope;
    private transient ChatConfiguration config;
    private transient String botLabel;

    public static ChatEngine engine() {
        return new ChatEngine();
    }

    @Override
    public void start(List<Configuration> configurations, String botLabel, Listener listener) {
        this.botLabel = botLabel;
        config = ChatConfiguration.builder().build();
        for (Configuration c : configurations) {
            if (c instanceof ChatConfiguration) config = (ChatConfiguration) c;
        }
        Providers providers = Chat.INSTANCE.providers();
        if (providers == null) {
            listener.onTranscript(Collections.singletonList(botLabel + ": Chat is not available."));
            return;
        }
        chat = providers.chatProvider();
        connection = providers.connectionProvider();
        connection.connect();
        Identity identity = Zendesk.INSTANCE.getIdentity();
        if (chat.getVisitorName() == null && identity instanceof AnonymousIdentity) {
            chat.setVisitorName(((AnonymousIdentity) identity).getName());
        }
        scope = new ObservationScope();
        chat.observeChatState(scope, state -> listener.onTranscript(lines(state)));
        if (chat.getChatState().getChatLogs().isEmpty()) {
            String availability = config.agentAvailabilityEnabled ? " No agent is online right now." : "";
            answer(nameNeeded() ? "Hi!" + availability + " What's your name?" : "Hi!" + availability + " How can we help?");
        }
    }

    @Override
    public void send(String message) {
        if (chat == null) return;
        boolean askingName = nameNeeded();
        chat.sendMessage(message);
        if (askingName) {
            chat.setVisitorName(message.trim());
            answer("Thanks, " + message.trim() + ". How can we help?");
        } else if (config.offlineFormEnabled) {
            answer("No agent is online right now. Your message is kept, and an agent will answer you here.");
        } else {
            answer("No agent is online right now. Please try again later.");
        }
    }

    @Override
    public void stop() {
        if (scope != null) scope.cancel();
        if (connection != null) connection.disconnect();
    }

    private boolean nameNeeded() {
        return config.preChatFormEnabled && config.nameFieldStatus == PreChatFormFieldStatus.REQUIRED
            && chat.getVisitorName() == null;
    }

    private void answer(String message) {
        chat.add(ChatParticipant.TRIGGER, botLabel, message);
    }

    private List<String> lines(ChatState state) {
        List<String> lines = new ArrayList<>();
        for (ChatLog log : state.getChatLogs()) {
            String name = log.getChatParticipant() == ChatParticipant.VISITOR ? "You" : log.getDisplayName();
            lines.add(name + ": " + log.getMessage());
        }
        return lines;
    }
}
