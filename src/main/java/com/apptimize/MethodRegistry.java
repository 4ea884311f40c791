/*
 * Maps long ids to method and hook pairs in a static concurrent map, so a registration made on one
 * thread is visible to lookups made from the callback path. Ids start at 1 and are never reused,
 * and nothing in the class removes an entry.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The hooked methods by the id the native hooks call back with: each the method and its hook.
 */
class MethodRegistry {
    static final class Entry {
        final Method method;
        final MethodHook hook;

        Entry(Method method, MethodHook hook) {
            this.method = method;
            this.hook = hook;
        }
    }

    private static final Map<Long, Entry> entries = new ConcurrentHashMap<Long, Entry>();
    private static final AtomicLong nextId = new AtomicLong(1);

    /** Registers a hooked method and returns the id its calls come back with. */
    static long register(Method method, MethodHook hook) {
        // getAndIncrement gives every caller a distinct id even when registrations run at the same
        // time, so 0 is never handed out.
        long id = nextId.getAndIncrement();
        entries.put(id, new Entry(method, hook));
        return id;
    }

    static Object lookup(Long id) {
        return entries.get(id);
    }
}
