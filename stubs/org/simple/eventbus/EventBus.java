/*
 * Stand-in for the org.simple.eventbus library (AndroidEventBus), which no registry serves here.
 * Only what the app's bus wrapper calls: getDefault, register, unregister and post. An event goes
 * to every registered subscriber's public one-argument methods whose parameter type accepts the
 * event's class, on the posting thread. Methods inherited from java.* and android.* classes
 * (setTitle, setTag...) and equals are not handlers.
 */
package org.simple.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    private static final EventBus DEFAULT = new EventBus();

    private final CopyOnWriteArrayList<Object> subscribers = new CopyOnWriteArrayList<Object>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        if (subscriber != null)
            subscribers.addIfAbsent(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        if (event == null)
            return;
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !params[0].isAssignableFrom(event.getClass())
                        || method.isBridge() || isPlatformMethod(method))
                    continue;
                try {
                    // a public method of a non-public subscriber class needs this
                    method.setAccessible(true);
                    method.invoke(subscriber, event);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException)
                        throw (RuntimeException) cause;
                    if (cause instanceof Error)
                        throw (Error) cause;
                    throw new RuntimeException(cause);
                }
            }
        }
    }

    // Methods a subscriber inherits from the platform (View.setTag, Activity.setTitle, equals...)
    // are not handlers.
    private static boolean isPlatformMethod(Method method) {
        String owner = method.getDeclaringClass().getName();
        return owner.startsWith("java.") || owner.startsWith("javax.") || owner.startsWith("android.")
                || owner.startsWith("androidx.") || method.getName().equals("equals");
    }
}
