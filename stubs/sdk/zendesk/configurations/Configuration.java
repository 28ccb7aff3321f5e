// Stands in for the Zendesk SDK's screen configuration (zendesk.configurations), which no registry
// serves here: settings handed to the messaging screen.
package zendesk.configurations;

import java.io.Serializable;

public interface Configuration extends Serializable {
}
