// Stands in for the Zendesk Chat SDK's connection (zendesk.chat), which no registry serves here:
// the chat is connected while the messaging screen is open. An observer gets the current state
// at once, then each change.
package zendesk.chat;

public class ConnectionProvider {
    private final Observers<ConnectionStatus> observers = new Observers<>();
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    ConnectionProvider() {
    }

    /**
     * This jumps straight to CONNECTED, whereas the SDK reports CONNECTING while it reaches the
     * server.
     */
    public void connect() {
        setStatus(ConnectionStatus.CONNECTED);
    }

    public void disconnect() {
        setStatus(ConnectionStatus.DISCONNECTED);
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    public void observeConnectionStatus(ObservationScope scope, Observer<ConnectionStatus> observer) {
        observers.add(scope, observer, status);
    }

    private void setStatus(ConnectionStatus newStatus) {
        if (status == newStatus) return;
        status = newStatus;
        observers.notifyAll(newStatus);
    }
}
