package ru.cymebex.java.utils.events;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Calls every added listener, in the order they were added, with the argument of invoke.
 */
public abstract class EventHandler<T> {
    private final Collection<Consumer<T>> listeners;

    protected EventHandler(Collection<Consumer<T>> listeners) {
        this.listeners = listeners;
    }

    public void add(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void invoke(T argument) {
        for (Consumer<T> listener : listeners) {
            listener.accept(argument);
        }
    }
}
