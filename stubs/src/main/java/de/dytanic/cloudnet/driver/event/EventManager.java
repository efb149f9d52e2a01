// Stand-in for the CloudNet v3 event manager: calls the @EventListener methods of registered
// objects whose parameter type matches a fired event, in priority order.
package de.dytanic.cloudnet.driver.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(Object listener) {
        this.listeners.add(listener);
    }

    public <T> T callEvent(T event) {
        record Call(Object listener, Method method, EventPriority priority) {
        }
        List<Call> calls = new ArrayList<>();
        for (Object listener : this.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                EventListener annotation = method.getAnnotation(EventListener.class);
                if (annotation != null && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    calls.add(new Call(listener, method, annotation.priority()));
                }
            }
        }
        calls.sort(Comparator.comparing(Call::priority));
        for (Call call : calls) {
            try {
                call.method().invoke(call.listener(), event);
            } catch (ReflectiveOperationException exception) {
                exception.printStackTrace();
            }
        }
        return event;
    }
}
