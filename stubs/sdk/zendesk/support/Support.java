// Stands in for the Zendesk Support SDK (zendesk.support), which no registry serves here. Its
// providers answer from what this process holds: the help centre's articles and the requests
// that were sent to it.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore providerStore;

    public void init(Zendesk zendesk) {
        if (!zendesk.isInitialized()) throw new IllegalStateException("Zendesk is not initialized");
        if (providerStore == null) providerStore = new ProviderStore(zendesk);
    }

    public boolean isInitialized() {
        return providerStore != null;
    }

    /** Null until init. */
    public ProviderStore provider() {
        return providerStore;
    }
}
