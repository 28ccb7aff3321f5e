// Stands in for the Zendesk SDK's identity (zendesk.core), which no registry serves here.
package zendesk.core;

public interface Identity {
}
