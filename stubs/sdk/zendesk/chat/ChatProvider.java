// Stands in for the Zendesk Chat SDK's chat (zendesk.chat), which no registry serves here: it keeps
// the chat log of this process. An observer gets the current state at once, then each change.
package zendesk.chat;

import java.util.ArrayList;
import java.util.List;

public class ChatProvider {
    private final Observers<ChatState> observers = new Observers<>();
    private final List<ChatLog> logs = new ArrayList<>();
    private String visitorName;

    ChatProvider() {
    }

    public synchronized ChatState getChatState() {
        return new ChatState(new ArrayList<>(logs));
    }

    public synchronized void observeChatState(ObservationScope scope, Observer<ChatState> observer) {
        observers.add(scope, observer, getChatState());
    }

    /** Sends a message as the visitor. */
    public void sendMessage(String message) {
        add(ChatParticipant.VISITOR, visitorName, message);
    }

    synchronized void add(ChatParticipant participant, String displayName, String message) {
        logs.add(new ChatLog(String.valueOf(logs.size() + 1), System.currentTimeMillis(), participant, displayName, message));
        observers.notifyAll(getChatState());
    }

    synchronized String getVisitorName() {
        return visitorName;
    }

    synchronized void setVisitorName(String name) {
        visitorName = name;
    }
}
