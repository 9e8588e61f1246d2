/*
 * Static registry mapping event ids to lists of listeners. register adds entries, fire calls
 * matching callbacks synchronously in registration order, and unregister removes every entry owned
 * by a given object. Each method asserts it runs on the main thread, and the map has no other
 * synchronization.
 */
package com.solveria.typhoid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A notification center acts as a router for more-than-one-to-many invocations in the app.
 *
 * Use this to give broadcasts something to subscribe to.
 */
public class NotificationCenter {
    private static Map<String, ArrayList<Listener>> sListeners =
            new HashMap<String, ArrayList<Listener>>();

    public interface Callback {
        public void receive(Object arg1, Object arg2);
    }

    private static class Listener {
        /**
         * Owner used only to match entries by identity in unregister.
         */
        Object o;
        /**
         * A null filter matches every fire of this id, whatever filter is passed.
         */
        String filter;
        Callback cb;

        Listener(Object o1, String f1, Callback cb1) {
            o = o1;
            filter = f1;
            cb = cb1;
        }
    }

    /**
     * Duplicates are not checked, so registering the same callback twice makes it receive each
     * fire twice.
     */
    public static void registerWithFilter(String id, String filter, Object o, Callback callback) {
        Util.assertMainThread();
        ArrayList<Listener> l = sListeners.get(id);
        if (l == null) {
            l = new ArrayList<Listener>();
            sListeners.put(id, l);
        }
        l.add(new Listener(o, filter, callback));
    }

    public static void register(String id, Object o, Callback callback) {
        Util.assertMainThread();
        registerWithFilter(id, null, o, callback);
    }

    public static void unregister(Object o) {
        Util.assertMainThread();
        // Owners are compared with ==, not equals, and emptied lists stay in the map.
        for (ArrayList<Listener> list : sListeners.values()) {
            Iterator<Listener> it = list.iterator();
            while (it.hasNext()) {
                Listener l = it.next();
                if (l.o == o) {
                    it.remove();
                    }
            }
        }
    }

    /**
     * Passes a null filter, so only listeners registered without a filter receive it, because
     * l.filter.equals(null) is false.
     */
    public static void fire(String id) {
        fire(id, null, null, null);
    }

    public static void fireWithFilter(String id, String filter, Object o) {
        fire(id, filter, o, null);
    }

    public static void fireWithFilter(String id, String filter, Object arg1, Object arg2) {
        fire(id, filter, arg1, arg2);
    }

    public static void fire(String id, String filter, Object arg1, Object arg2) {
        Util.assertMainThread();
        ArrayList<Listener> list = sListeners.get(id);
        if (list != null) {
            // A callback must not register or unregister on this same id while a fire is running,
            // because the ArrayList iterator would throw ConcurrentModificationException.
            for (Listener l : list) {
                if ((l.filter == null) || l.filter.equals(filter)) {
                    l.cb.receive(arg1, arg2);
                }
            }
        }
    }
}
