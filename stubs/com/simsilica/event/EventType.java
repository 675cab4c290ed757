// Stand-in for com.simsilica.event.EventType: a named, typed event key. Types are compared by
// identity, so publishers and listeners share the same constant instances.
package com.simsilica.event;

public final class EventType<E> {

    private final String name;
    private final Class<E> eventClass;

    private EventType( String name, Class<E> eventClass ) {
        this.name = name;
        this.eventClass = eventClass;
    }

    public static <E> EventType<E> create( String name, Class<E> eventClass ) {
        return new EventType<>(name, eventClass);
    }

    public String getName() {
        return name;
    }

    public Class<E> getEventClass() {
        return eventClass;
    }

    @Override
    public String toString() {
        return "EventType[" + name + ", " + eventClass.getSimpleName() + "]";
    }
}
