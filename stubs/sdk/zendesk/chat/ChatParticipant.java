// Stands in for the Zendesk Chat SDK's participants (zendesk.chat), which no registry serves here.
package zendesk.chat;

public enum ChatParticipant {
    VISITOR,
    AGENT,
    SYSTEM,
    TRIGGER
}
