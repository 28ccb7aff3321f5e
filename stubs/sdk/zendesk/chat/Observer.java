// Stands in for the Zendesk Chat SDK's observer (zendesk.chat), which no registry serves here.
package zendesk.chat;

public interface Observer<T> {
    void update(T value);
}
