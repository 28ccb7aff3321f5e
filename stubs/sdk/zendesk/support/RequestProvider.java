// Stands in for the Zendesk Support SDK's requests (zendesk.support), which no registry serves
// here: the requests sent are kept, under the identity set at the time, and can be read back.
// As at the real desk, a request needs an identity and a description. Answers arrive on the main
// thread, as from the SDK.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import java.util.ArrayList;
import java.util.List;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;

public class RequestProvider {
    private final Zendesk zendesk;
    /**
     * Requests are kept only in this list in this process's memory in this stub, unlike the
     * Zendesk Support SDK, which sends them to the account's support desk.
     */
    private final List<Request> requests = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    RequestProvider(Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    public void createRequest(CreateRequest createRequest, ZendeskCallback<Request> callback) {
        Identity identity = zendesk.getIdentity();
        String description = createRequest.getDescription();
        if (identity == null) {
            fail(callback, 401, "No identity set");
            return;
        }
        if (description == null || description.trim().isEmpty()) {
            fail(callback, 422, "Description: cannot be blank");
            return;
        }
        String name = null;
        String email = null;
        if (identity instanceof AnonymousIdentity) {
            name = ((AnonymousIdentity) identity).getName();
            email = ((AnonymousIdentity) identity).getEmail();
        }
        Request request;
        synchronized (requests) {
            request = new Request(String.valueOf(requests.size() + 1), createRequest, name, email);
            requests.add(request);
        }
        if (callback != null) main.post(() -> callback.onSuccess(request));
    }

    /** The requests sent so far, oldest first. */
    public void getAllRequests(ZendeskCallback<List<Request>> callback) {
        List<Request> copy;
        synchronized (requests) {
            copy = new ArrayList<>(requests);
        }
        if (callback != null) main.post(() -> callback.onSuccess(copy));
    }

    private void fail(ZendeskCallback<Request> callback, int status, String reason) {
        if (callback != null) main.post(() -> callback.onError(new ErrorResponseAdapter(status, reason)));
    }
}
