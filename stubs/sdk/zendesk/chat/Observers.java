// Part of the Zendesk Chat SDK stand-in (zendesk.chat), which no registry serves here: delivers a
// value to each observer whose scope is not cancelled, on the main thread as the SDK does.
package zendesk.chat;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

class Observers<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ObservationScope> scopes = new ArrayList<>();
    private final List<Observer<T>> observers = new ArrayList<>();

    synchronized void add(ObservationScope scope, Observer<T> observer, T current) {
        scopes.add(scope);
        observers.add(observer);
        deliver(scope, observer, current);
    }

    synchronized void notifyAll(T value) {
        for (int i = scopes.size() - 1; i >= 0; i--) {
            if (scopes.get(i).isCancelled()) {
                scopes.remove(i);
                observers.remove(i);
            }
        }
        for (int i = 0; i < scopes.size(); i++) deliver(scopes.get(i), observers.get(i), value);
    }

    private void deliver(ObservationScope scope, Observer<T> observer, T value) {
        main.post(() -> {
            if (!scope.isCancelled()) observer.update(value);
        });
    }
}
