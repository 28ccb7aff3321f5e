// Stands in for the Zendesk Support SDK's providers (zendesk.support), which no registry serves here.
package zendesk.support;

import zendesk.core.Zendesk;

public class ProviderStore {
    private final HelpCenterProvider helpCenterProvider = new HelpCenterProvider();
    private final RequestProvider requestProvider;

    ProviderStore(Zendesk zendesk) {
        requestProvider = new RequestProvider(zendesk);
    }

    public HelpCenterProvider helpCenterProvider() {
        return helpCenterProvider;
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
