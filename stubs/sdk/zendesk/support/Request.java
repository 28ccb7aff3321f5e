// Stands in for the Zendesk Support SDK's request (zendesk.support), which no registry serves here:
// a request as the support desk keeps it.
package zendesk.support;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Request {
    private final String id;
    private final String subject;
    private final String description;
    private final List<CustomField> customFields;
    private final String requesterName;
    private final String requesterEmail;
    private final Date createdAt;

    Request(String id, CreateRequest request, String requesterName, String requesterEmail) {
        this.id = id;
        this.subject = request.getSubject();
        this.description = request.getDescription();
        this.customFields = request.getCustomFields() == null
            ? Collections.emptyList() : Collections.unmodifiableList(request.getCustomFields());
        this.requesterName = requesterName;
        this.requesterEmail = requesterEmail;
        // The creation time here is this device's clock when the stub builds the request, whereas
        // Zendesk's service sets a request's creation time itself.
        this.createdAt = new Date();
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public String getRequesterEmail() {
        return requesterEmail;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
