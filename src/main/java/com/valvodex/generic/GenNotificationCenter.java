/*
 * Delivers named events from managers to screens through registrations of name, sender and
 * observer. addObserver and removeObserver change a shared list under its lock. postNotification
 * copies that list and calls the matching observers synchronously, outside the lock. Notification
 * wraps the name and a userInfo map that is never null.
 */
package com.valvodex.generic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Events between managers and screens. A posted notification reaches each matching observer at
 * once, on the posting thread.
 */
public final class GenNotificationCenter {
    private static volatile GenNotificationCenter sharedCenter;

    public interface Observer {
        void onNotification(Notification notification);
    }

    public static class Notification {
        private final String name;
        /**
         * Raw Map: values are whatever the poster put in, such as the String product ids and flags
         * sent by the managers here.
         */
        private final Map userInfo;

        private Notification(String name, Map userInfo) {
            this.name = name;
            // A null userInfo becomes an empty map, so observers can call get without a null
            // check.
            this.userInfo = userInfo != null ? userInfo : new HashMap();
        }

        public String getName() {
            return name;
        }

        public Map getUserInfo() {
            return userInfo;
        }
    }

    /** One observer registered for one name, from one sender (null = any sender). */
    private static class Registration {
        String name;
        Object sender;
        Observer observer;
    }

    private final ArrayList<Registration> registrations = new ArrayList<>();

    public static GenNotificationCenter getSharedCenter() {
        synchronized (GenNotificationCenter.class) {
            if (sharedCenter == null) {
                sharedCenter = new GenNotificationCenter();
            }
            return sharedCenter;
        }
    }

    private GenNotificationCenter() {
    }

    /**
     * Nothing checks for duplicates: an observer added twice for the same name and sender is
     * called twice per post.
     */
    public void addObserver(String name, Object sender, Observer observer) {
        Registration registration = new Registration();
        registration.name = name;
        registration.sender = sender;
        registration.observer = observer;
        synchronized (registrations) {
            registrations.add(registration);
        }
    }

    /** Removes all the observer's registrations. */
    public void removeObserver(Observer observer) {
        removeObserver(observer, null, null);
    }

    /** Removes the observer's registrations for that name and sender (null = any). */
    public void removeObserver(Observer observer, String name, Object sender) {
        synchronized (registrations) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.observer == observer
                        && (name == null || name.equals(registration.name))
                        && (sender == null || sender == registration.sender)) {
                    registrations.remove(i);
                }
            }
        }
    }

    public void postNotification(String name, Object sender, Map userInfo) {
        ArrayList<Registration> copy;
        // Observers run on a copy, so they may add or remove observers themselves.
        synchronized (registrations) {
            copy = new ArrayList<>(registrations);
        }
        Notification notification = new Notification(name, userInfo);
        for (Registration registration : copy) {
            // A registration with a null sender accepts posts from any sender; otherwise the
            // poster must be the very same object.
            if (registration.name.equals(name)
                    && (registration.sender == null || registration.sender == sender)) {
                // An exception thrown by an observer stops delivery to the observers after it in
                // the copy.
                registration.observer.onNotification(notification);
            }
        }
    }
}
