// Stands in for the Zendesk Chat SDK's providers (zendesk.chat), which no registry serves here.
package zendesk.chat;

public class Providers {
    private final ConnectionProvider connectionProvider = new ConnectionProvider();
    private final ChatProvider chatProvider = new ChatProvider();

    Providers() {
    }

    public ConnectionProvider connectionProvider() {
        return connectionProvider;
    }

    public ChatProvider chatProvider() {
        return chatProvider;
    }
}
