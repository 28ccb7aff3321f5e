// Stands in for the Zendesk Chat SDK's connection states (zendesk.chat), which no registry serves here.
package zendesk.chat;

public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECONNECTING,
    FAILED,
    UNREACHABLE
}
