// Stand-in for com.simsilica.event.EventBus: a process-wide bus; publish() delivers an event
// synchronously, on the caller's thread, to every listener added for its type.
package com.simsilica.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {

    static Logger log = LoggerFactory.getLogger(EventBus.class);

    private static final Map<EventType<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    private EventBus() {
    }

    public static <E> void addListener( EventType<E> type, Consumer<? super E> listener ) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static <E> void removeListener( EventType<E> type, Consumer<? super E> listener ) {
        List<Consumer<?>> list = listeners.get(type);
        if( list != null ) {
            list.remove(listener);
        }
    }

    /** A listener that throws is logged and does not stop delivery to the others. */
    @SuppressWarnings("unchecked")
    public static <E> void publish( EventType<E> type, E event ) {
        if( log.isTraceEnabled() ) {
            log.trace("publish(" + type + ", " + event + ")");
        }
        List<Consumer<?>> list = listeners.get(type);
        if( list == null ) {
            return;
        }
        for( Consumer<?> l : list ) {
            try {
                ((Consumer<E>)l).accept(event);
            } catch( RuntimeException e ) {
                log.error("Error delivering " + type + " event:" + event, e);
            }
        }
    }
}
