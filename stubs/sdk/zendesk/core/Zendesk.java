// Stands in for the Zendesk SDK's core (zendesk.core), which no registry serves here: it holds the
// account it was initialised with and the identity set last. Support and Chat use them.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private Identity identity;

    /**
     * applicationId and oauthClientId are ignored in this stub, unlike the Zendesk SDK, which uses
     * them to authenticate the app's requests.
     */
    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.zendeskUrl = zendeskUrl;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
