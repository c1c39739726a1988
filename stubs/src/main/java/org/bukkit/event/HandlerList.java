// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** The registered listener methods, which the server hands each event to. */
public class HandlerList {

    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    /** Stand-in only: registers every @EventHandler method of the listener that takes one event. */
    public static void register(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are found here; Bukkit also registers the
        // listener class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // Listener classes need not be public.
                method.setAccessible(true);
                HANDLERS.add(new Handler(plugin, listener, method));
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Stand-in only: hands the event to each method that takes its type. */
    public static void call(Event event) {
        for (Handler handler : HANDLERS) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
