// Stands in for the Zendesk Chat SDK's observation scope (zendesk.chat), which no registry serves
// here: cancelling it stops every observer registered with it.
package zendesk.chat;

public class ObservationScope {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
