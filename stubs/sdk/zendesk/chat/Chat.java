// Stands in for the Zendesk Chat SDK (zendesk.chat), which no registry serves here. Its providers
// keep the chat in this process: the connection state and the chat log, which the messaging
// screen (zendesk.messaging.MessagingActivity, through ChatEngine) writes and shows. No agent is
// ever online.
package zendesk.chat;

import android.content.Context;

public enum Chat {
    INSTANCE;

    private Providers providers;

    /**
     * The account key is ignored; the Zendesk Chat SDK uses it to reach the account.
     */
    public void init(Context context, String accountKey) {
        if (providers == null) providers = new Providers();
    }

    /** Null until init. */
    public Providers providers() {
        return providers;
    }
}
