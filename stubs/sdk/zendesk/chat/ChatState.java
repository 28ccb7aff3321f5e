// Stands in for the Zendesk Chat SDK's chat state (zendesk.chat), which no registry serves here.
package zendesk.chat;

import java.util.Collections;
import java.util.List;

public class ChatState {
    private final List<ChatLog> chatLogs;

    ChatState(List<ChatLog> chatLogs) {
        this.chatLogs = Collections.unmodifiableList(chatLogs);
    }

    /** Every message of the chat, oldest first. */
    public List<ChatLog> getChatLogs() {
        return chatLogs;
    }
}
