// Stands in for the Zendesk Chat SDK's chat log entry (zendesk.chat), which no registry serves here:
// one message of the chat.
package zendesk.chat;

public class ChatLog {
    private final String id;
    private final long createdTimestamp;
    private final ChatParticipant chatParticipant;
    private final String displayName;
    private final String message;

    ChatLog(String id, long createdTimestamp, ChatParticipant chatParticipant, String displayName, String message) {
        this.id = id;
        this.createdTimestamp = createdTimestamp;
        this.chatParticipant = chatParticipant;
        this.displayName = displayName;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public ChatParticipant getChatParticipant() {
        return chatParticipant;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }
}
