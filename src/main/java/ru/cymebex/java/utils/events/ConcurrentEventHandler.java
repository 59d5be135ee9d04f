package ru.cymebex.java.utils.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event handler whose listeners may be added and invoked from several threads at once.
 */
public class ConcurrentEventHandler<T> extends EventHandler<T> {
    public ConcurrentEventHandler() {
        super(new CopyOnWriteArrayList<>());
    }
}
